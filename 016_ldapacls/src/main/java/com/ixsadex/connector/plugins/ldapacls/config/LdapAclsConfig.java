/*
 * Declares the connector's configuration as interfaces whose schema annotations give each field a
 * title, position, default and hints. The root type has a single required member, a nested
 * properties type. That nested type adds directory connection, credential, search, attribute and
 * collection settings on top of the inherited plugin, graph security and retry settings. Required
 * flags and defaults live in the annotations, not in code. Hints mark fields such as the password
 * as secret and the collection settings as advanced.
 */
package com.ixsadex.connector.plugins.ldapacls.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.GraphSecurityConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

@SchemaAnnotations.RootSchema(
        title = "LDAP and Azure Acls Connector (v2)",
        description = "The LDAP acls connector can crawl Active Directory, Azure Active Directory and OpenLDAP.",
        category = "LDAP"
)
public interface LdapAclsConfig extends ConnectorConfig<LdapAclsConfig.Properties> {
    @Override
    @SchemaAnnotations.Property(title = "Properties", required = true)
    Properties properties();

    /**
     * Order values run from 1 to 16 with no gaps. A new field takes its position from the order
     * value it is given.
     */
    interface Properties extends ConnectorPluginProperties, GraphSecurityConfig, RetryConfig {
        @SchemaAnnotations.Property(title = "LDAP host", description = "LDAP host.", order = 1)
        @SchemaAnnotations.StringSchema
        String ldapHost();

        /**
         * Required, with a schema default of 389. Because it is declared as a primitive int, the
         * accessor cannot return null.
         */
        @SchemaAnnotations.Property(title = "LDAP port", description = "LDAP port.", order = 2, required = true)
        @SchemaAnnotations.NumberSchema(defaultValue = 389d)
        int ldapPort();

        /**
         * Required, with a default of false. The port is a separate setting, so turning this on
         * does not change the port value.
         */
        @SchemaAnnotations.Property(title = "Enable SSL (LDAPS)", description = "Use LDAPS to secure communication to the LDAP server.", order = 3, required = true)
        @SchemaAnnotations.BooleanSchema(defaultValue = false)
        boolean ldaps();

        @SchemaAnnotations.Property(title = "Login User Principal", description = "The Crawl account user principal name of which to authenticate to LDAP.", order = 4)
        @SchemaAnnotations.StringSchema
        String loginUserPrincipal();

        /**
         * The only field here with the secret hint. It pairs with the principal above as the login
         * credentials.
         */
        @SchemaAnnotations.Property(title = "Login Password", description = "The Crawl account user password of which to authenticate to LDAP.", hints = {"secret"}, order = 5)
        @SchemaAnnotations.StringSchema
        String loginPassword();

        @SchemaAnnotations.Property(title = "Base DN", description = "Base DN.", order = 6)
        @SchemaAnnotations.StringSchema
        String baseDn();

        @SchemaAnnotations.Property(title = "User Search Base DN", description = "User Search Base DN.", order = 7)
        @SchemaAnnotations.StringSchema
        String userSearchBaseDn();

        @SchemaAnnotations.Property(title = "Group Search Base DN", description = "Group Search Base DN.", order = 8)
        @SchemaAnnotations.StringSchema
        String groupSearchBaseDn();

        /**
         * The default matches entries of class user that have any sAMAccountName. The group filter
         * below defaults to entries of class group.
         */
        @SchemaAnnotations.Property(title = "User Search Filter", description = "User Search Filter.", order = 9)
        @SchemaAnnotations.StringSchema(defaultValue = "(&(objectclass=user)(sAMAccountName=*))")
        String userSearchFilter();

        @SchemaAnnotations.Property(title = "Group Search Filter", description = "Group Search Filter.", order = 10)
        @SchemaAnnotations.StringSchema(defaultValue = "(&(objectclass=group))")
        String groupSearchFilter();

        /**
         * Optional in the schema, and no default is given.
         */
        @SchemaAnnotations.Property(title = "AD Netbios Domain", description = "AD Netbios domain name.", order = 11)
        @SchemaAnnotations.StringSchema
        String adNetbiosDomain();

        /**
         * Required and placed twelfth, even though the properties type also extends the graph
         * security interface directly.
         */
        @SchemaAnnotations.Property(required = true, order = 12)
        GraphSecurityConfig.Properties security();

        /**
         * Both the string and array schema annotations apply, so this is a list of attribute
         * names.
         */
        @SchemaAnnotations.Property(title = "Additional LDAP Attributes", description = "When fetching LDAP users, you can request additional attributes "
                + "to be indexed as fields such as manager, mail, phonenumber, etc.", order = 13)
        @SchemaAnnotations.StringSchema
        @SchemaAnnotations.ArraySchema
        List<String> additionalAttributes();

        /**
         * A nested object described by its own type rather than by a flat string field.
         */
        @SchemaAnnotations.Property(title = "Azure AD Properties", description = "Properties that should be set when "
                + "want to crawl Azure AD instances for additional group definitions", order = 14)
        AzureAuthenticationConfig azureProperties();

        /**
         * Both collection settings carry the advanced hint, and neither has a default.
         */
        @SchemaAnnotations.Property(title = "ACL zk hosts string", description = "ACL colleciton solr zk hosts string.", order = 15, hints = {"advanced"})
        @SchemaAnnotations.StringSchema
        String aclZkHosts();

        @SchemaAnnotations.Property(title = "ACL zk chroot string", description = "ACL colleciton solr zk hosts chroot string.", order = 16, hints = {"advanced"})
        @SchemaAnnotations.StringSchema
        String aclZkChroot();
    }
}
