/*
 * Schema model for one plain name/value pair sent with an access-token request; the order values
 * place Name before Value when the form is shown.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AccessTokenRequestParam extends Model {

    @SchemaAnnotations.Property(title = "Name", description = "Parameter Name", order = 1)
    @SchemaAnnotations.StringSchema
    String name();

    @SchemaAnnotations.Property(title = "Value", description = "Parameter Value", order = 2)
    @SchemaAnnotations.StringSchema
    String value();
}
