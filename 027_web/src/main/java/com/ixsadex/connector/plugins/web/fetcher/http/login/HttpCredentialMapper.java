/*
 * Turns raw authentication config maps into HttpCredential objects, one public method per login
 * kind. Each method copies the config, applies the defaults and reshaping for its kind, and then
 * sets the type key that CredentialsWrapper and FormLogins test.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.login;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class HttpCredentialMapper {

  public static HttpCredential mapBasic(final Map<String, Object> config) {
    final Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put(HttpCredential.TYPE, HttpCredential.BASIC_TYPE);
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapDigest(final Map<String, Object> config) {
    final Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put(HttpCredential.TYPE, HttpCredential.DIGEST_TYPE);
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapNtlm(final Map<String, Object> config) {
    final Map<String, Object> data = mapForBasicOrDigestOrNtlm(config);
    data.put(HttpCredential.TYPE, HttpCredential.NTLM_TYPE);
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapForm(final Map<String, Object> config) {
    final Map<String, Object> data = mapFormOrSaml(config);
    data.put(HttpCredential.TYPE, HttpCredential.FORM_TYPE);
    return HttpCredential.getCredential(data);
  }

  public static HttpCredential mapSaml(final Map<String, Object> config) {
    final Map<String, Object> data = mapFormOrSaml(config);
    data.put(HttpCredential.TYPE, HttpCredential.SAML_TYPE);
    // Smart-form credentials read their URL through getLoginLink, so the action value moves to the
    // loginUrl key. With no action, the key holds null.
    data.put(HttpCredential.LOGIN_URL, data.remove(HttpCredential.ACTION));
    return HttpCredential.getCredential(data);
  }


  private static Map<String, Object> mapForBasicOrDigestOrNtlm(final Map<String, Object> config) {
    // The copy keeps the added defaults out of the caller's map; the port becomes 80 when absent.
    final Map<String, Object> data = Maps.newHashMap(config);
    if (!data.containsKey(HttpCredential.PORT)) {
      data.put(HttpCredential.PORT, 80);
    }
    return data;
  }

  private static Map<String, Object> mapFormOrSaml(final Map<String, Object> config) {
    final Map<String, Object> data = Maps.newHashMap(config);
    // The password and its field name leave the credential map and reappear only inside the form
    // parameters.
    final String pass = (String) data.remove(HttpCredential.PASSWORD);
    final String passProp = (String) data.remove(HttpCredential.PASSWORD_PARAM_NAME);
    @SuppressWarnings("unchecked")
    List<Map<String, String>> paramsList = (List<Map<String, String>>) data.get(HttpCredential.FORM_PARAMS);
    // A config without paramsList still gets an empty parameter map.
    paramsList = paramsList == null ? List.of() : paramsList;
    final Map<String, String> params = Maps.newHashMap();
    // Flattens key/value entries into one map. Example: [{key=user, value=u}] with
    // passwordParamName pwd and password p gives {user=u, pwd=p}. Among duplicate keys the later
    // entry wins, and the password replaces any entry of the same name.
    paramsList.forEach(param -> params.put(param.get("key"), param.get("value")));
    if (pass != null && passProp != null) {
      params.put(passProp, pass);
    }
    // Stores a single map in place of the list; getMultiFormParams wraps it into a one-element
    // list.
    data.put(HttpCredential.FORM_PARAMS, params);
    if (data.containsKey(HttpCredential.TTL)) {
      // Converted because getTTL casts to Double. The config may hold it as any number type.
      data.put(HttpCredential.TTL, ((Number) data.remove(HttpCredential.TTL)).doubleValue());
    } else {
      // getTTL needs a value: a config without one takes FormAuthConfig's default, 300000 ms.
      data.put(HttpCredential.TTL, 300000.0D);
    }
    return data;
  }
}
