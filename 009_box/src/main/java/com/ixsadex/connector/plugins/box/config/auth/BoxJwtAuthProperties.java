/*
 * Holds the Box JWT app credentials: the entity ID, the key pair details, the signing algorithm,
 * the account type and the token cache size.
 */
package com.ixsadex.connector.plugins.box.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface BoxJwtAuthProperties extends Model {

  /**
   * The system user manager takes this value as the system principal when the JWT and user-account
   * checks pass.
   */
  @SchemaAnnotations.Property(
          title = "App Entity ID",
          description = "The JWT App User ID or JWT App Enterprise ID with access to crawl.",
          order = 1
  )
  @SchemaAnnotations.StringSchema
  String appEntityId();

  @SchemaAnnotations.Property(
          title = "Public Key Id",
          description = "The public key prefix from the box.com public keys",
          order = 2
  )
  @SchemaAnnotations.StringSchema
  String publicKeyId();

  /**
   * Expects the whole key file, including its first and last lines, encoded as one base64 string,
   * and is flagged encrypted.
   */
  @SchemaAnnotations.Property(
          title = "Private Key (Base64)",
          description = "Content of the private key. To get this value, open your key file and convert its content (including first and last line) to base64" +
                  " string.",
          order = 3
  )
  @SchemaAnnotations.StringSchema(encrypted = true)
  String privateKeyBase64();

 /**
  * Encrypted like the key itself.
  */
 @SchemaAnnotations.Property(
          title = "Private Key Password",
          description = "The password you entered for the private key file.",
         order = 4
  )
  @SchemaAnnotations.StringSchema(encrypted = true)
  String privateKeyPassword();

  /**
   * Limited to three RSA SHA variants, with RSA_SHA_256 as the default.
   */
  @SchemaAnnotations.Property(
      title = "Encryption Algorithm",
      description = "Encryption Algorithm.",
      order = 5
  )
  @SchemaAnnotations.StringSchema(allowedValues = {"RSA_SHA_256", "RSA_SHA_384", "RSA_SHA_512"}, defaultValue = "RSA_SHA_256")
  String encryptionAlgorithm();

  /**
   * Defaults to USER, the other allowed value being ENTERPRISE.
   */
  @SchemaAnnotations.Property(
      title = "Account type",
      description = "App account type.",
      order = 6
  )
  @SchemaAnnotations.StringSchema(allowedValues = {"USER","ENTERPRISE"}, defaultValue = "USER")
  String accountType();

  /**
   * Defaults to 512 entries.
   */
  @SchemaAnnotations.Property(
      order = 7,
      title = "Max Token Cache Entries",
      description = "Max Token Cache Entries")
  @SchemaAnnotations.NumberSchema(defaultValue = 512)
  Integer tokenCacheEntries();
}
