// Stand-in for the connector host's plugin API: the access control (ACL collection) mixin.
package com.ixsadex.fusion.connector.plugin.api.config.security;

import com.ixsadex.fusion.schema.Model;

public interface AccessControlConfig extends Model {

  Properties security();

  interface Properties extends Model {

    /** The ACL collection. */
    String collectionId();
  }
}
