/*
 * Schema model like the plain token-request parameter, except that its Value carries the secret
 * hint; both kinds end up in the same form-encoded request body.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface AccessTokenRequestSecretParam extends Model {

    @SchemaAnnotations.Property(title = "Name", description = "Parameter Name", order = 1)
    @SchemaAnnotations.StringSchema
    String name();

    @SchemaAnnotations.Property(title = "Value", description = "Parameter Value", order = 2, hints = "secret")
    @SchemaAnnotations.StringSchema
    String value();
}
