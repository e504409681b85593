/*
 * Defines the connector's configuration as annotated interfaces: LdapAclsConfig exposes one
 * required Properties block, and each getter in it carries @Property metadata (title, display
 * order, required flag, hints) plus a schema annotation giving its type and any default.
 * Properties also inherits the general plugin, access-control and retry settings from the
 * interfaces it extends.
 */
package com.ixsadex.connector.plugins.ldapacls.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.RetryConfig;
import com.ixsadex.fusion.connector.plugin.api.config.security.AccessControlConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

@RootSchema(title = "LDAP and Azure Acls Connector (v2)", description = "The LDAP acls connector can crawl Active Directory, Azure Active Directory and OpenLDAP.", category = "LDAP")
public interface LdapAclsConfig
    extends ConnectorConfig<LdapAclsConfig.Properties> {

  @Override
  @Property(title = "Properties", required = true)
  Properties properties();

  /**
   * The order values run from 1 to 16 with no gaps or repeats, so a new setting needs its own
   * number to keep its place in that sequence.
   */
  interface Properties extends ConnectorPluginProperties, AccessControlConfig, RetryConfig {
    @Property(title = "LDAP host", description = "LDAP host.", order = 1)
    @StringSchema
    String ldapHost();

    /**
     * Within Properties, only port, LDAPS and security are marked required; port defaults to 389
     * and LDAPS to false, and the two defaults are independent, so enabling LDAPS leaves the port
     * at 389 unless it is changed too.
     */
    @Property(title = "LDAP port", description = "LDAP port.", order = 2, required = true)
    @NumberSchema(defaultValue = 389)
    int ldapPort();

    @Property(title = "Enable SSL (LDAPS)", description = "Use LDAPS to secure communication to the LDAP server.", order = 3, required = true)
    @BooleanSchema(defaultValue = false)
    boolean ldaps();

    @Property(title = "Login User Principal", description = "The Crawl account user principal name of which to authenticate to LDAP.", order = 4)
    @StringSchema
    String loginUserPrincipal();

    /**
     * Only this setting carries the secret hint; the principal above is a plain string.
     */
    @Property(title = "Login Password", description = "The Crawl account user password of which to authenticate to LDAP.", hints = "secret", order = 5)
    @StringSchema
    String loginPassword();

    @Property(title = "Base DN", description = "Base DN.", order = 6)
    @StringSchema
    String baseDn();

    @Property(title = "User Search Base DN", description = "User Search Base DN.", order = 7)
    @StringSchema
    String userSearchBaseDn();

    @Property(title = "Group Search Base DN", description = "Group Search Base DN.", order = 8)
    @StringSchema
    String groupSearchBaseDn();

    /**
     * The default filter matches objects of class user that have any sAMAccountName value; the
     * group default below matches every object of class group.
     */
    @Property(title = "User Search Filter", description = "User Search Filter.", order = 9)
    @StringSchema(defaultValue = "(&(objectclass=user)(sAMAccountName=*))")
    String userSearchFilter();

    @Property(title = "Group Search Filter", description = "Group Search Filter.", order = 10)
    @StringSchema(defaultValue = "(&(objectclass=group))")
    String groupSearchFilter();

    @Property(title = "AD Netbios Domain", description = "AD Netbios domain name.", order = 11)
    @StringSchema
    String adNetbiosDomain();

    @Property(required = true, order = 12)
    AccessControlConfig.Properties security();

    /**
     * Pairing StringSchema with ArraySchema makes this a list of strings, for example manager and
     * mail, each requested as an extra attribute on fetched users.
     */
    @Property(
        title = "Additional LDAP Attributes",
        description = "When fetching LDAP users, you can request additional attributes to be indexed as fields such as manager, mail, phonenumber, etc.",
        order = 13
    )
    @StringSchema
    @ArraySchema
    List<String> additionalAttributes();

    @Property(
        title = "Azure AD Properties",
        description = "Properties that should be set when want to crawl Azure AD instances for additional group definitions",
        order = 14
    )
    AzureAuthenticationConfig azureProperties();

    /**
     * This and the chroot setting below are hinted advanced and have no defaults.
     */
    @Property(
        title = "ACL zk hosts string",
        description = "ACL colleciton solr zk hosts string.",
        order = 15,
        hints = "advanced"
    )
    @StringSchema
    String aclZkHosts();

    @Property(
        title = "ACL zk chroot string",
        description = "ACL colleciton solr zk hosts chroot string.",
        order = 16,
        hints = "advanced"
    )
    @StringSchema
    String aclZkChroot();

  }
}
