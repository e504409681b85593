package com.ixsadex.connector.plugins.web.fetcher.http.login;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A simple object to represent an HTML form, only concerned with creating entities representing the values of the form
 * fields. This class does not represent the full definition of a given form element.
 */
@Slf4j
public class Form implements Iterable<Map.Entry<String, String>> {

  private final String action;

  private final String method;

  public String getAction() {
    return action;
  }

  public String getMethod() {
    return method;
  }

  public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS
  }

  /**
   * Keyed by input name, so a name that repeats keeps only the last value set.
   */
  private Map<String, String> fields = new HashMap<>();

  private URI actionURI;

  /**
   * Creates a new form with a given action and method.
   *
   * @param action
   *          The post/get action.
   * @param method
   *          The method (e.g. get, post, put, etc).
   */
  public Form(String action, String method) {
    this.action = action;
    this.method = method;
  }

  /**
   * Converts this instance to an entity that can be used as form content.
   *
   * @return The form entity.
   * @throws UnsupportedEncodingException
   */
  public UrlEncodedFormEntity toFormEntity() throws UnsupportedEncodingException {
    // Pairs come from HashMap iteration, so their order in the encoded body need not follow the
    // page order.
    return new UrlEncodedFormEntity(fields.entrySet().stream().map(e -> new BasicNameValuePair(e.getKey(), e.getValue()))
        .collect(Collectors.toList()));
  }

  public void setField(String key, String value) {
    fields.put(key, value);
  }

  public String getField(String key) {
    return fields.get(key);
  }

  public boolean hasField(String key) {
    return fields.containsKey(key);
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return fields.entrySet().iterator();
  }

  /**
   * True only if every named field exists, even with an empty value. With no arguments it returns
   * true.
   */
  public boolean hasInputs(String... params) {
    for (String param : params) {
      boolean hasVal = hasField(param);
      if (!hasVal) {
        return false;
      }
    }

    return true;
  }

  public void setActionURI(URI actionURI) {
    this.actionURI = actionURI;
  }

  /**
   * A URI set explicitly wins. Otherwise one is built from the raw action on each call, and this
   * returns null when the action is not a valid URI.
   */
  public URI getActionURI() {
    if (actionURI != null) {
      return actionURI;
    }

    try {
      URIBuilder b = new URIBuilder(action);
      return b.build();
    } catch (URISyntaxException e) {
      log.warn("Exception building actionURI for action {}, {} ", action, e.getMessage());
      return null;
    }
  }

  @Override
  public String toString() {
    return "[ actionURI:" + actionURI + ", action:" + action + ", method:" + method + ", fields=" + fields + " ]";
  }

  /**
   * Returns one Form per form element, in document order, or an empty list when the HTML has none.
   */
  public static final List<Form> parse(String html) {
    List<Form> forms = new ArrayList<Form>();

    Document d = Jsoup.parse(html);
    Elements formsEle = d.select("form");
    for (Element element : formsEle) {
      String action = element.attr("action");
      // A missing or empty method defaults to POST. Any other method is upper-cased, so "get"
      // becomes "GET".
      String method = element.attr("method").isEmpty() ? HttpMethod.POST.name() : element.attr("method").toUpperCase();

      Form form = new Form(action, method);
      forms.add(form);

      // Finds input elements at any depth inside the form. Other field elements are not collected.
      Elements inputs = element.select("input");
      for (Element input : inputs) {
        String name = input.attr("name");
        String value = input.attr("value");
        if ((value == null) && (input.hasText())) {
          value = input.text();
        }

        // Inputs without a name attribute are not stored.
        if ((name != null) && (!name.isEmpty())) {
          form.setField(name, value);
        }
      }
    }

    return forms;
  }
}
