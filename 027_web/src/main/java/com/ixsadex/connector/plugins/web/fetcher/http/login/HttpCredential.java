/*
 * Wraps a configuration map as a login credential whose getters read and cast fixed keys.
 * getCredential keeps the given map itself, so later changes to that map show through the getters.
 * The type key decides which login path uses the credential. Form parameters may be held either as
 * one map or as a list of maps.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.login;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpCredential {

  public static final String BASIC_TYPE = "basic";

  public static final String DIGEST_TYPE = "digest";

  public static final String NTLM_TYPE = "ntlm";

  public static final String SAML_TYPE = "smartForm";

  public static final String FORM_TYPE = "form";

  public static final String TYPE = "type";

  public static final String HOST = "host";

  public static final String PORT = "port";

  public static final String USER_NAME = "username";

  public static final String PASSWORD = "password";

  public static final String PASSWORD_PARAM_NAME = "passwordParamName";

  public static final String REALM = "realm";

  public static final String DOMAIN = "domain";

  public static final String WORK_STATION = "workstation";

  public static final String ACTION = "action";

  public static final String TTL = "ttl";

  public static final String FORM_PARAMS = "paramsList";

  public static final String LOGIN_URL = "loginUrl";

  /**
   * No setters exist; every value comes from the map passed to getCredential.
   */
  private Map<String, Object> credential;

  public String getType() {
    return (String)this.credential.get("type");
  }

  public String getHost() {
    return (String)this.credential.get("host");
  }

  public int getPort() {
    // Read as any Number, so an Integer such as the mapper's default port 80 works.
    return ((Number)this.credential.get("port")).intValue();
  }

  public String getRealm() {
    return (String)this.credential.get("realm");
  }

  public String getUserName() {
    return (String)this.credential.get("username");
  }

  public String getPassword() {
    return (String)this.credential.get("password");
  }

  public String getDomain() {
    return (String)this.credential.get("domain");
  }

  public String getWorkstation() {
    return (String)this.credential.get("workstation");
  }

  public String getAction() {
    return (String)this.credential.get("action");
  }

  /**
   * Expects a Double. HttpCredentialMapper converts an Integer ttl, or sets the default for a
   * missing one, for form and smart-form credentials. A missing key throws NullPointerException.
   */
  public double getTTL() {
    return ((Double)this.credential.get("ttl")).doubleValue();
  }

  public String getLoginLink() {
    return (String)this.credential.get("loginUrl");
  }

  public Map<String, String> getFormParams() {
    List<Map<String, String>> list = getMultiFormParams();

    // Only the first parameter map is used. With no paramsList key the result is an empty map.
    return list.isEmpty() ? Collections.emptyMap() : list.get(0);
  }

  public List<Map<String, String>> getMultiFormParams() {
    if (!this.credential.containsKey("paramsList"))
      return Collections.emptyList();
    // A List value is returned as is. Any other value is taken as a single Map and wrapped in a
    // one-element list, which is the shape the mapper stores.
    if (this.credential.get("paramsList") instanceof List) {
      return (List)this.credential.get("paramsList");
    }
    return Arrays.asList(new Map[] { (Map)this.credential.get("paramsList") });
  }

  @Override
  public int hashCode()
  {
    // Joins the string form of every value in the map's iteration order, so credentials with the
    // same values in the same order hash alike.
    StringBuilder hashStr = new StringBuilder();
    for (Object param : this.credential.values())
      hashStr.append(param.toString());
    return hashStr.toString().hashCode();
  }

  public static HttpCredential getCredential(Map<String, Object> map)
  {
    HttpCredential httpCredential = new HttpCredential();
    httpCredential.credential = map;
    return httpCredential;
  }
}
