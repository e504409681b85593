package com.ixsadex.connector.plugins.ftp.config.auth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Interface representing different authentication methods for FTP connections.
 *
 * Supports multiple authentication methods:
 * - Password Auth - Username/password authentication
 * - SSH Key Auth - Public key authentication (for SFTP)
 */

public interface AuthenticationMethods extends Model {
  /**
   * Kept outside both auth blocks, so password and key login share this one username. An empty
   * value is described as anonymous login for FTP/FTPS only.
   */
  @Property(
      title = "Username",
      description = "Username to authenticate to the FTP/FTPS/SFTP server. Leave empty for anonymous FTP/FTPS login.",
      order = 1
  )
  @StringSchema
  String username();

  @Property(
      title = "Password Authentication",
      description = "Supported for all protocols. Leave empty for anonymous login with FTP/FTPS.",
      order = 2
  )
  PasswordAuthProperties passwordAuth();

  /**
   * Key login is described as SFTP only; password login covers all protocols.
   */
  @Property(
      title = "SSH Public Key Authentication",
      description = "SSH key-based authentication for SFTP. Provide private key (with optional passphrase).",
      order = 3
  )
  PublicKeyAuthProperties publicKeyAuth();
}
