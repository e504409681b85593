/*
 * Mutable holder for the LDAP connection and search settings, kept in one nested Properties object
 * reached through activeDirectoryLdapSettings. Every field has an accessor named after it and a
 * fluent setter returning this, so settings are built by chaining. Fields are package-private, so
 * classes in this package can also set them directly. Field-initializer defaults apply until a
 * setter replaces them, and no setter validates or derives anything from another field.
 */
package com.ixsadex.connector.plugins.ldapacls.config;

import java.util.List;

public class LDAPConfig {

  /**
   * Initialized eagerly, so the accessor returns an object already holding the defaults unless the
   * setter is later given null.
   */
  public Properties activeDirectoryLdapSettings = new Properties();

  /**
   * Replaces the whole Properties object rather than merging. Any field the new object leaves
   * unset keeps that object's own default, not a value from the old one.
   */
  public LDAPConfig setActiveDirectoryLdapSettings(Properties activeDirectoryLdapSettings) {
    this.activeDirectoryLdapSettings = activeDirectoryLdapSettings;
    return this;
  }

  public Properties activeDirectoryLdapSettings() {
    return activeDirectoryLdapSettings;
  }

  public static class Properties {
    String ldapHost;
    boolean useLdaps;
    /**
     * 389 is the standard LDAP port; setUseLdaps does not change it, so the port must be set
     * separately.
     */
    int ldapPort = 389;
    String userPrincipal;
    String password;
    /**
     * No unit is fixed here for these timeouts. Both default to 500000 and, being Integer, can be
     * set to null, which the accessor then returns as is.
     */
    Integer readTimeout = 500000;
    Integer connectTimeout = 500000;
    /**
     * The connection pool starts at 1 and is capped at 10 by default.
     */
    Integer connectionPoolInitial = 1;
    Integer connectionPoolMax = 10;
    String base64SSLCertificate;

    /**
     * userBaseDn and groupBaseDn default to null, and nothing in this class falls back from them
     * to baseDn.
     */
    String baseDn;
    String userBaseDn;
    /**
     * Matches user objects with any sAMAccountName value; the group filter below matches every
     * object of class group.
     */
    String userFilter = "(&(objectclass=user)(sAMAccountName=*))";
    String groupBaseDn;
    String groupFilter = "(&(objectclass=group))";
    /**
     * Active Directory mode and global catalog use are on by default; 3268 is the standard Active
     * Directory global catalog port.
     */
    boolean activeDirectory = true;
    String adNetbiosDomain;
    boolean followReferrals;
    boolean useGlobalCatalog = true;
    int globalCatalogPort = 3268;

    /**
     * Left null by default rather than empty, so callers of additionalAttributes() must handle
     * null.
     */
    List<String> additionalAttributes;

    public String ldapHost() {
      return ldapHost;
    }

    public Properties setLdapHost(String ldapHost) {
      this.ldapHost = ldapHost;
      return this;
    }

    public boolean useLdaps() {
      return useLdaps;
    }

    public Properties setUseLdaps(boolean useLdaps) {
      this.useLdaps = useLdaps;
      return this;
    }

    public int ldapPort() {
      return ldapPort;
    }

    public Properties setLdapPort(int ldapPort) {
      this.ldapPort = ldapPort;
      return this;
    }

    public String userPrincipal() {
      return userPrincipal;
    }

    public Properties setUserPrincipal(String userPrincipal) {
      this.userPrincipal = userPrincipal;
      return this;
    }

    public String password() {
      return password;
    }

    public Properties setPassword(String password) {
      this.password = password;
      return this;
    }

    public Integer readTimeout() {
      return readTimeout;
    }

    public Properties setReadTimeout(Integer readTimeout) {
      this.readTimeout = readTimeout;
      return this;
    }

    public Integer connectTimeout() {
      return connectTimeout;
    }

    public Properties setConnectTimeout(Integer connectTimeout) {
      this.connectTimeout = connectTimeout;
      return this;
    }

    public Integer connectionPoolInitial() {
      return connectionPoolInitial;
    }

    public Properties setConnectionPoolInitial(Integer connectionPoolInitial) {
      this.connectionPoolInitial = connectionPoolInitial;
      return this;
    }

    public Integer connectionPoolMax() {
      return connectionPoolMax;
    }

    public Properties setConnectionPoolMax(Integer connectionPoolMax) {
      this.connectionPoolMax = connectionPoolMax;
      return this;
    }

    public String base64SSLCertificate() {
      return base64SSLCertificate;
    }

    public Properties setBase64SSLCertificate(String base64SSLCertificate) {
      this.base64SSLCertificate = base64SSLCertificate;
      return this;
    }

    public String baseDn() {
      return baseDn;
    }

    public Properties setBaseDn(String baseDn) {
      this.baseDn = baseDn;
      return this;
    }

    public String userBaseDn() {
      return userBaseDn;
    }

    public Properties setUserBaseDn(String userBaseDn) {
      this.userBaseDn = userBaseDn;
      return this;
    }

    public String userFilter() {
      return userFilter;
    }

    public Properties setUserFilter(String userFilter) {
      this.userFilter = userFilter;
      return this;
    }

    public String groupBaseDn() {
      return groupBaseDn;
    }

    public Properties setGroupBaseDn(String groupBaseDn) {
      this.groupBaseDn = groupBaseDn;
      return this;
    }

    public String groupFilter() {
      return groupFilter;
    }

    public Properties setGroupFilter(String groupFilter) {
      this.groupFilter = groupFilter;
      return this;
    }

    public boolean activeDirectory() {
      return activeDirectory;
    }

    public Properties setActiveDirectory(boolean activeDirectory) {
      this.activeDirectory = activeDirectory;
      return this;
    }

    public String adNetbiosDomain() {
      return adNetbiosDomain;
    }

    public Properties setAdNetbiosDomain(String adNetbiosDomain) {
      this.adNetbiosDomain = adNetbiosDomain;
      return this;
    }

    public boolean followReferrals() {
      return followReferrals;
    }

    public Properties setFollowReferrals(boolean followReferrals) {
      this.followReferrals = followReferrals;
      return this;
    }

    public boolean useGlobalCatalog() {
      return useGlobalCatalog;
    }

    public Properties setUseGlobalCatalog(boolean useGlobalCatalog) {
      this.useGlobalCatalog = useGlobalCatalog;
      return this;
    }

    public int globalCatalogPort() {
      return globalCatalogPort;
    }

    public Properties setGlobalCatalogPort(int globalCatalogPort) {
      this.globalCatalogPort = globalCatalogPort;
      return this;
    }

    public List<String> additionalAttributes() {
      return additionalAttributes;
    }

    public Properties setAdditionalAttributes(List<String> additionalAttributes) {
      this.additionalAttributes = additionalAttributes;
      return this;
    }
  }

}
