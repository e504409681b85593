/*
 * Empty marker Model extended by the basic, OAuth and custom auth types.
 */
package com.ixsadex.connector.plugins.rest.config.auth;

import com.ixsadex.fusion.schema.Model;

public interface RestAuth extends Model {

}
