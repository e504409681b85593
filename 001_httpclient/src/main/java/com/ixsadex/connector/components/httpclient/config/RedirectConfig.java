/*
 * Schema model for redirect handling: an on/off switch enabled by default and a redirect limit
 * from 0 to 20, default 4.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface RedirectConfig extends Model {
  @Property(title = "Redirect Settings")
  Properties redirects();
  interface Properties extends Model {
    /**
     * Both values are Java primitives, so neither can come back null.
     */
    @Property
    @NumberSchema(defaultValue = 4, minimum = 0, maximum = 20)
    int maxRedirects();

    @Property
    @BooleanSchema(defaultValue = true)
    boolean enableRedirects();
  }
}
