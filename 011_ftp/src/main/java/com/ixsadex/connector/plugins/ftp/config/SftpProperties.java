/*
 * Holds the optional SSH host key fingerprint for SFTP in MD5 or SHA256 form; the secret hint
 * marks it as sensitive, and no default is declared.
 */
package com.ixsadex.connector.plugins.ftp.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SftpProperties extends Model {

  @Property(
      title = "Trusted SSH Host Key Fingerprint",
      description = "SSH host key fingerprint to verify server identity. "
          + "Supports MD5 (MD5:xx:xx:...) and SHA256 (SHA256:xxx...) formats. "
          + "If empty, verification is disabled (not recommended for production). "
          + "Get fingerprint: ssh-keyscan hostname | ssh-keygen -E md5 -lf -",
      order = 1,
      hints = "secret"
  )
  String trustedHostKey();
}
