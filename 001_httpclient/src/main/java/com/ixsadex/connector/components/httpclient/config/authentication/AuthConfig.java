/*
 * Common base whose empty Properties type is extended by the basic, digest and NTLM credential
 * properties.
 */
package com.ixsadex.connector.components.httpclient.config.authentication;

import com.ixsadex.fusion.schema.Model;

public interface AuthConfig extends Model {
  interface Properties extends Model {

  }
}
