/*
 * Pairs one on-premises domain name, as reported by the Graph API, with the name to use in its
 * place. Both strings have a minimum length of 1, so the schema rejects an empty value on either
 * side.
 */
package com.ixsadex.connector.plugins.ldapacls.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface OnPremisesDomainMapping extends Model {
    @SchemaAnnotations.Property(title = "On premises domain name", description = "The full onPremisesDomainName as returned from MS Graph API. Will look something like: \"emea.corp.example\"", order = 1)
    @SchemaAnnotations.StringSchema(minLength = 1)
    String onPremisesDomainName();

    @SchemaAnnotations.Property(title = "Map to domain name", description = "What to replace this domain name with. For example, in your setup you have \"emea.corp.example\" but you want to use the netbios-style domain \"emea\". So in that case you would specify \"emea\" in this field.", order = 2)
    @SchemaAnnotations.StringSchema(minLength = 1)
    String mapToDomainName();
}
