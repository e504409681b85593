package com.ixsadex.connector.plugins.web.fetcher.http;

/**
 * The crawler's identity: a name such as "Ixsadex-Anda/2.0", an email and a web address.
 */
public class UserAgent {

  private final String name;

  /** Only the name is read: robots.txt groups are matched by its product token. */
  public UserAgent(String name, String email, String webAddr) {
    this.name = name;
  }

  /**
   * The product token without its version ("Ixsadex-Anda" for "Ixsadex-Anda/2.0"), as robots.txt
   * User-agent lines name a crawler.
   */
  public String getAgentName() {
    if (name == null) {
      return "";
    }
    String token = name.trim();
    int space = token.indexOf(' ');
    if (space > 0) {
      token = token.substring(0, space);
    }
    int slash = token.indexOf('/');
    return slash > 0 ? token.substring(0, slash) : token;
  }
}
