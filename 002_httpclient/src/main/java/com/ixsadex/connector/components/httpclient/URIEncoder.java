package com.ixsadex.connector.components.httpclient;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/*
    Percent-encodes characters in the path of unencoded URLs that would otherwise make network clients
    throw "Illegal character in path" exceptions.

    Example for encoding URL:-
    http://docs.example/files/BG.html;Test.txt -> http://docs.example/files/BG.html%3BTest.txt

    Current mapping:-
    %    %25
    &    %26
    :    %3A
    ;    %3B
    @    %40
    <    %3C
    >    %3E
    =    %3D
    $    %24
    #    %23
    +    %2B
    ,    %2C
    ?    %3F
    [    %5B
    ]    %5D
    {    %7B
    }    %7D
         %20 (space)
    `    %60
    ^    %5E
*/
public class URIEncoder {

    private URIEncoder() {}

    /**
     * ImmutableMap keeps insertion order, and "%" must stay first. Encoding it later would
     * re-encode the escapes already produced, e.g. ";" -> "%3B" -> "%253B".
     */
    private static final Map<String,String> mappings = ImmutableMap.<String,String>builder()
            .put("%", "%25")
            .put("&", "%26")
            .put(":", "%3A")
            .put(";", "%3B")
            .put("@", "%40")
            .put("<", "%3C")
            .put(">", "%3E")
            .put("=", "%3D")
            .put("$", "%24")
            .put("#", "%23")
            .put("+", "%2B")
            .put(",", "%2C")
            .put("?", "%3F")
            .put("[", "%5B")
            .put("]", "%5D")
            .put("{", "%7B")
            .put("}", "%7D")
            .put(" ", "%20")
            .put("`", "%60")
            .put("^", "%5E")
            .build();

    /**
     * Encodes only the path section of the url, keeping the host unchanged and dropping any query.
     * In case the url has no host, then it encodes the full url.
     */
    public static String percentEncodeURL(String url) {
        String path = getPath(url);
        String host = getHost(url);

        path = percentEncodePath(path);
        return String.format("%s%s", host, path);
    }

    /**
     * Encodes all mapped characters of the given path.
     */
    public static String percentEncodePath(String path) {
        // Null returns null, since StringUtils.replace passes it through. Unlike percentEncodeURL,
        // a '?' here is encoded rather than cut off.
        String response = path;
        for(Map.Entry<String, String> entry : mappings.entrySet()) {
            response = StringUtils.replace(response, entry.getKey(), entry.getValue());
        }
        return response;
    }

    /**
     * Decodes only the path section of the url, keeping the host unchanged and dropping any query.
     * In case the url has no host, then it decodes the full url.
     */
    public static String percentDecodeURL(String url) {
        String path = getPath(url);
        String host = getHost(url);

        path = percentDecodePath(path);
        return String.format("%s%s", host, path);
    }

    /**
     * Decodes all mapped encodings of the given path.
     */
    public static String percentDecodePath(String path) {
        // Runs in the reverse order of encoding, so "%25" is decoded last. Matching is case-sensitive,
        // so "%3b" is left as it is.
        String response = path;
        for(Map.Entry<String, String> entry : ImmutableList.copyOf(mappings.entrySet()).reverse()) {
            response = StringUtils.replace(response, entry.getValue(), entry.getKey());
        }
        return response;
    }

    /**
     * Full URLs have the form <scheme>:[//<host>]/<path>.
     * For absolute URLs - this returns <scheme>:[//<host>], for relative URLs just returns the <host> of the URL.
     */
    static String getHost(String url) {
        // The first "//" anywhere in the url counts, not only one that follows a scheme. url must
        // not be null.
        int schemeDelimiter = url.indexOf("//");
        if (-1 != schemeDelimiter) {
            int hostnameDelimiter = url.indexOf('/', schemeDelimiter + 2);
            if (-1 != hostnameDelimiter) {
                return url.substring(0, hostnameDelimiter);
            }
            return url;
        }

        // Without "//", a leading '/' gives an empty host, e.g. "/a/b" -> "", while "docs/a" ->
        // "docs".
        int hostnameDelimiter = url.indexOf('/');
        if (-1 != hostnameDelimiter) {
            return url.substring(0, hostnameDelimiter);
        }

        return url;
    }

    /**
     * Returns the <path>portion of the url from a full absolute url.
     * Full URLs have the form <scheme>:[//<host>]/<path>
     */
    static String getPath(String url) {
        String host = getHost(url);

        // the host is always a prefix of the url
        String response = url.substring(host.length());

        // Everything from the first '?' onward is dropped.
        int queryDelimiter = response.indexOf('?');
        if (-1 != queryDelimiter) {
            return response.substring(0, queryDelimiter);
        }

        return response;
    }

}
