package com.ixsadex.connector.plugins.ftp.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface ServerProperties extends Model {

  @Property(
      title = "Protocol",
      description = "Protocol types allowed:  FTP, FTPS and SFTP",
      order = 1,
      required = true
  )
  @StringSchema(allowedValues = {"FTP", "FTPS", "SFTP"}, defaultValue = "FTP")
  String protocols();

  @Property(
      title = "Hostname",
      description = "The Server Hostname",
      required = true,
      order = 2
  )
  @StringSchema(defaultValue = "127.0.0.1")
  String host();

  /**
   * The default of 21 does not follow the chosen protocol, so an SFTP setup has to set 22 itself.
   */
  @Property(
      title = "Port",
      description = "The Server port. Use 21 for FTP/FTPS (default). Use 22 for SFTP.",
      required = true,
      order = 3
  )
  @NumberSchema(defaultValue = 21)
  Integer port();
}
