/*
 * Rewrites absolute http and https links into one canonical string so that equivalent URLs compare
 * equal. It can add a trailing slash, drops a default port, sorts the query parameters, and keeps
 * or discards the query and the fragment according to flags set at construction. Links that start
 * with '#' or do not start with "http" yield null. A command-line entry point prints the
 * normalized form of each line of a file.
 */
package com.ixsadex.connector.plugins.web.fetcher.http;

import com.ixsadex.connector.plugins.web.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpLinkNormalizer
{
  private final boolean appendTrailingSlash;
  private final boolean discardLinkURLQueries;
  private final boolean discardLinkURLAnchors;

  /**
   * By default no trailing slash is added, queries are kept and fragments are discarded.
   */
  public HttpLinkNormalizer() {
    this(false, false, true);
  }

  public HttpLinkNormalizer(boolean appendTrailingSlash, boolean discardLinkURLQueries, boolean discardLinkURLAnchors)
  {
    this.appendTrailingSlash   = appendTrailingSlash;
    this.discardLinkURLQueries = discardLinkURLQueries;
    this.discardLinkURLAnchors = discardLinkURLAnchors;
  }

  public boolean isDiscardLinkURLQueries()
  {
    return discardLinkURLQueries;
  }

  public boolean isDiscardLinkURLAnchors()
  {
    return discardLinkURLAnchors;
  }

  public String normalize(String origURL, String charSet) throws MalformedURLException, UnsupportedEncodingException
  {
    int anchorIndex = origURL.indexOf('#');
    // A link starting with '#' is a same-page anchor. The "http" prefix also covers "https", and
    // any other link returns null.
    if (((anchorIndex != 0)) && ((origURL.startsWith("http"))  || (origURL.startsWith("https")))) {
      if (appendTrailingSlash && !origURL.endsWith("/")) {
        int dotIndex = origURL.lastIndexOf('.');
        int slashIndex = origURL.lastIndexOf('/');
        int varIndex = Math.max(origURL.lastIndexOf('?'), origURL.lastIndexOf('&'));
        if (dotIndex == -1 && varIndex == -1) {
          origURL = origURL + "/";
        } else if (slashIndex == -1 && varIndex == -1) {
          origURL = origURL + "/";
        } else if (dotIndex < slashIndex && varIndex < slashIndex) {
          origURL = origURL + "/";
        }
      }
      URL url = new URL(origURL);
      boolean needsPort = false;
      if (url.getProtocol().equalsIgnoreCase("http")) {
        if (url.getPort() != -1 && url.getPort() != 80) {
          needsPort = true;
        }
      } else if (url.getProtocol().equalsIgnoreCase("https")) {
        if (url.getPort() != -1 && url.getPort() != 443) {
          needsPort = true;
        }
      } else if (url.getPort() != -1) {
        needsPort = true;
      }
      String query;
      if (null == url.getQuery()) {
        query = "";
      } else {
        String sortQuery = sortQuery(url.getQuery(), charSet);
        // When sortQuery drops every pair, no bare '?' is left on the link.
        if (sortQuery.isEmpty()) {
          query = "";
        } else {
          query = "?" + sortQuery;
        }
      }
      // Only protocol, host, port, path, query and fragment are reassembled, so any user info in
      // the original link is dropped.
      return url.getProtocol() + "://" + url.getHost() + (needsPort ? ":" + url.getPort() : "") + Utils.encodeURL(url.getPath()) + (this.discardLinkURLQueries ? "" : Utils.encodeURL(query)) + (!this.discardLinkURLAnchors && (null != url.getRef()) ? "#" + Utils.encodeURL(url.getRef()) : "");
    }
    return null;
  }

  public static String sortQuery(String query, String charSet) throws UnsupportedEncodingException
  {
    // Pairs are decoded and grouped by name in a TreeMap to get name order, and pairs with a null
    // name or value are discarded. Each name's values are then sorted and re-encoded, so
    // "b=2&a=3&a=1" becomes "a=1&a=3&b=2".
    List<NameValuePair> nvps = URLEncodedUtils.parse(query, Charset.forName(charSet));
    Map<String, List<String>> params = new TreeMap<>();
    for (NameValuePair nvp : nvps) {
      String name = nvp.getName();
      String value = nvp.getValue();
      if ((null != name) && (null != value)) {
        if (!params.containsKey(name)) {
          params.put(name, new ArrayList<>());
        }
        params.get(name).add(value);
      }
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (Map.Entry<String, List<String>> param : params.entrySet()) {
      String name = URLEncoder.encode(param.getKey(), charSet);
      List<String> values = param.getValue();
      Collections.sort(values);
      for (int j = 0; j < values.size(); j++) {
        String value = values.get(j);
        if (null != value) {
          sb.append(name).append("=").append(URLEncoder.encode(value, charSet));
          if (j < values.size() - 1) {
            sb.append("&");
          }
        }
      }
      // Separates name groups; the values inside a group were already joined by '&' above.
      if (i < params.size() - 1) {
        sb.append("&");
      }
      i++;
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1) {
      System.out.println("usage: java " + HttpLinkNormalizer.class.getName() + " <file-name>");
      System.exit(1);
    }
    // With every flag off, queries and fragments are kept and no slash is added; lines that are
    // not http links print as "null".
    HttpLinkNormalizer n = new HttpLinkNormalizer(false, false, false);
    try (BufferedReader br = new BufferedReader(new FileReader(args[0]))) {
      String link;
      while (null != (link = br.readLine())) {
        System.out.println(n.normalize(link, "UTF-8"));
      }
    }
  }
}
