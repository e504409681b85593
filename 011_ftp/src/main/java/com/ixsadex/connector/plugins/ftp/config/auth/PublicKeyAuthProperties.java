package com.ixsadex.connector.plugins.ftp.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Configuration properties for public key authentication (SSH).
 *
 * Used primarily for SFTP connections. The username is configured
 * separately in the AuthenticationMethods interface.
 */
public interface PublicKeyAuthProperties extends Model {

  /**
   * The only required field here; an enabled key block must supply a key. Both fields carry the
   * secret hint.
   */
  @Property(
      title = "SSH Private Key",
      description = "SSH private key for authentication (PEM format). Supports RSA, DSA, ECDSA, and Ed25519 keys. This value is stored as a secret.",
      hints = "secret",
      required = true,
      order = 1
  )
  @StringSchema
  String privateKey();

  /**
   * Optional; leave empty when the key is not encrypted.
   */
  @Property(
      title = "Passphrase",
      description = "Optional passphrase to decrypt the private key if it is encrypted. Leave empty if the private key is not encrypted. This value is stored as a secret.",
      hints = "secret",
      order = 2
  )
  @StringSchema
  String passphrase();
}
