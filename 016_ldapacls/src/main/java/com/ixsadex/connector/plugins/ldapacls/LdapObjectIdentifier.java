/*
 * Holds up to four names an LDAP object can be known by. Static factories fill in the pair a
 * caller has and leave the rest null. Setters return this, so missing parts can be filled in later
 * by chaining, and equality covers all four fields.
 */
package com.ixsadex.connector.plugins.ldapacls;

import java.util.Objects;

/**
 * Identifies an ldap object by any of netbios domain, sAMAccountName, DN and UPN.
 */
public class LdapObjectIdentifier {
  private String netbiosDomain; // the thing before the slash  EG: DOMAIN\\user  the netbiosDomain = DOMAIN
  private String samAccountName; // the thing after the slash  EG: DOMAIN\\user  the samaccountname = user
  private String dn; // the distinguished name
  /**
   * User principal name; only the four-argument constructor or setUpn sets it, and no factory
   * fills it.
   */
  private String upn;

  public LdapObjectIdentifier(String netbiosDomain, String samAccountName, String dn, String upn) {
    this.netbiosDomain = netbiosDomain;
    this.samAccountName = samAccountName;
    this.dn = dn;
    this.upn = upn;
  }

  public static LdapObjectIdentifier createFromDomainSam(String netbiosDomain, String samAccountName) {
    return new LdapObjectIdentifier(netbiosDomain, samAccountName, null, null);
  }

  public static LdapObjectIdentifier createFromDomainDn(String netbiosDomain, String dn) {
    return new LdapObjectIdentifier(netbiosDomain, null, dn, null);
  }

  public static LdapObjectIdentifier createFromDomainSamString(String netbiosDomainBackslashSamAccountName) {
    String netbiosDomain = netbiosDomainBackslashSamAccountName.split("\\\\")[0];
    String samAccountName = netbiosDomainBackslashSamAccountName.split("\\\\")[1];
    return new LdapObjectIdentifier(netbiosDomain, samAccountName, null, null);
  }

  public static LdapObjectIdentifier createFromDn(String dn) {
    return new LdapObjectIdentifier(null, null, dn, null);
  }

  public String getNetbiosDomain() {
    return netbiosDomain;
  }

  public LdapObjectIdentifier setNetbiosDomain(String netbiosDomain) {
    this.netbiosDomain = netbiosDomain;
    return this;
  }

  public String getSamAccountName() {
    return samAccountName;
  }

  public LdapObjectIdentifier setSamAccountName(String samAccountName) {
    this.samAccountName = samAccountName;
    return this;
  }

  public String getDn() {
    return dn;
  }

  public LdapObjectIdentifier setDn(String dn) {
    this.dn = dn;
    return this;
  }

  public String getUpn() {
    return upn;
  }

  public LdapObjectIdentifier setUpn(String upn) {
    this.upn = upn;
    return this;
  }

  /**
   * Null fields compare equal to null, and all four fields must match. So an identifier from
   * createFromDn and one from createFromDomainSam for the same object are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LdapObjectIdentifier that = (LdapObjectIdentifier) o;
    return Objects.equals(netbiosDomain, that.netbiosDomain) &&
        Objects.equals(samAccountName, that.samAccountName) &&
        Objects.equals(dn, that.dn) &&
        Objects.equals(upn, that.upn);
  }

  /**
   * Uses the same four fields as equals, so changing any of them through a setter while the
   * identifier is a HashSet member or HashMap key changes its hash.
   */
  @Override
  public int hashCode() {

    return Objects.hash(netbiosDomain, samAccountName, dn, upn);
  }

  @Override
  public String toString() {
    return "LdapObjectIdentifier{" +
        "netbiosDomain='" + netbiosDomain + '\'' +
        ", samAccountName='" + samAccountName + '\'' +
        ", dn='" + dn + '\'' +
        ", upn='" + upn + '\'' +
        '}';
  }

}
