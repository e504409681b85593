/*
 * Builds Box developer-edition (JWT) connections that are configured but not yet authenticated.
 * The JWT encryption preferences are assembled once in the constructor from the configured key id,
 * Base64 private key, key password and algorithm name, and every connection that create() returns
 * shares them. Each create() call returns a new connection carrying the app entity id, account
 * type, API key and secret, the shared preferences and the injected token cache.
 * ConnectionConfigurator then applies the proxy and timeout settings to it.
 */
package com.ixsadex.connector.plugins.box.client.connection;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxDeveloperEditionAPIConnection;
import com.box.sdk.DeveloperEditionEntityType;
import com.box.sdk.EncryptionAlgorithm;
import com.box.sdk.IAccessTokenCache;
import com.box.sdk.JWTEncryptionPreferences;
import com.ixsadex.connector.plugins.box.client.connection.configurator.ConnectionConfigurator;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.config.auth.BoxJwtAuthProperties;

import java.util.Optional;

import org.jose4j.base64url.internal.apache.commons.codec.binary.Base64;

/**
 * API connection factory built on Box JWT authentication service.
 */
public class JwtConnectionFactory implements BoxConnectionFactory {
  private final BoxConfig config;
  private final BoxJwtAuthProperties jwtAuthProperties;
  private final IAccessTokenCache tokenCache;
  private final JWTEncryptionPreferences encryptionPref;

  public JwtConnectionFactory(BoxConfig config, IAccessTokenCache tokenCache) {
    this.config = config;
    this.jwtAuthProperties = config.properties().authenticationProperties().jwtProperties();
    this.tokenCache = tokenCache;
    // Built eagerly, so an algorithm name that matches no EncryptionAlgorithm constant makes
    // construction fail, not the first create() call.
    this.encryptionPref = encryptionPreferences(jwtAuthProperties);
  }

  @Override
  public BoxAPIConnection create() {
    // The account type must be the exact name of a DeveloperEditionEntityType constant, such as
    // ENTERPRISE; any other value makes valueOf throw IllegalArgumentException.
    BoxDeveloperEditionAPIConnection connection = new BoxDeveloperEditionAPIConnection(
        jwtAuthProperties.appEntityId(),
        DeveloperEditionEntityType.valueOf(jwtAuthProperties.accountType()),
        config.properties().authenticationProperties().apiKey(),
        config.properties().authenticationProperties().apiSecret(),
        encryptionPref,
        tokenCache
    );

    ConnectionConfigurator.setupProxyIfNeeded(connection, config.properties().proxyProperties());
    ConnectionConfigurator.setupConnectionProperties(connection, config.properties().connectionsConfig());

    return connection;
  }

  private static JWTEncryptionPreferences encryptionPreferences(BoxJwtAuthProperties jwtAuthProperties) {
    JWTEncryptionPreferences encryptionPref = new JWTEncryptionPreferences();
    encryptionPref.setPublicKeyID(jwtAuthProperties.publicKeyId());
    encryptionPref.setPrivateKey(decodePrivateKey(jwtAuthProperties.privateKeyBase64()));
    encryptionPref.setPrivateKeyPassword(jwtAuthProperties.privateKeyPassword());
    encryptionPref.setEncryptionAlgorithm(EncryptionAlgorithm.valueOf(jwtAuthProperties.encryptionAlgorithm()));
    return encryptionPref;
  }

  /**
   * A null input stays null; otherwise the decoded bytes become a String using the platform
   * default charset.
   */
  private static String decodePrivateKey(String privateKeyBase64) {
    return Optional.ofNullable(privateKeyBase64)
        .map(Base64::decodeBase64)
        .map(String::new)
        .orElse(null);
  }
}
