// Stand-in for the Kaltura Java client library (not served here): the client, its session (KS) and the signing of one.
package com.kaltura.client;

import com.kaltura.client.enums.SessionType;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds the configuration and the session every request built with it carries. A session signed here is
 * {@code v2|<partner id>|<base64url of "<hex HMAC-SHA256 of the payload with the secret>|<payload>">}, the payload
 * being {@code <partner id>;<user id>;<session type>;<expiry, epoch seconds>;<privileges>}; the Kaltura stand-in
 * server checks it against the partner's secret in its data file.
 */
public class Client {

  private final Configuration configuration;
  private String sessionId;

  public Client(Configuration configuration) {
    this.configuration = configuration;
  }

  public Configuration getConnectionConfiguration() {
    return configuration;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String generateSessionV2(String secret, String userId, SessionType type, int partnerId, int expiry,
      String privileges) throws Exception {
    String payload = partnerId + ";" + (userId == null ? "" : userId) + ";" + type.getValue() + ";"
        + (System.currentTimeMillis() / 1000 + expiry) + ";" + (privileges == null ? "" : privileges);
    String signed = sign(secret, payload) + "|" + payload;
    return "v2|" + partnerId + "|"
        + Base64.getUrlEncoder().withoutPadding().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
  }

  /** Hex HMAC-SHA256 of the payload keyed with the secret. */
  public static String sign(String secret, String payload) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
