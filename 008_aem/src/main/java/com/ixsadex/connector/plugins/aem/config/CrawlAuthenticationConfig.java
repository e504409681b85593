/*
 * Bundles the two credential groups a crawl can use. ConfigWrapper reads both and prefers a
 * non-blank login username over the deprecated top-level pair.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface CrawlAuthenticationConfig extends Model {

  @Property(title = "Login Settings", order = 1)
  LoginAuthConfig loginAuthentication();

  @Property(title = "OAuth Settings", order = 2)
  AEMOauthConfig oAuth();

}
