package com.ixsadex.connector.plugins.ldapacls;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Not all ldap vendors support the same ldap attributes. This is a best case class of attributes that we'll store
 * in the {@link LdapObject#additionalAttributes} attributes that we don't explicitly allow to be configured.
 *
 * memberOf attributes is there so that we can reverse the memberOf aka groups chain.
 */
public class LdapObject {
  /**
   * Every field starts null, including the collections, so readers must null-check anything the
   * producer did not set.
   */
  private LdapObjectIdentifier ldapObjectIdentifier;
  private Set<String> memberOf;
  private Set<String> members; // only groups will have this
  private Set<String> objectClasses;
  private Map<String, List<String>> additionalAttributes;
  /**
   * Boxed Boolean, so null means "not known", which is distinct from false.
   */
  private Boolean isDeleted;
  private String whenChanged; // ldap generalized time such as yyyyMMddHHmmss.0Z
  private String sid;

  public static LdapObject instance() {
    return new LdapObject();
  }

  public LdapObjectIdentifier getLdapObjectIdentifier() {
    return ldapObjectIdentifier;
  }

  /**
   * Setters return this for chaining and keep the caller's reference rather than a copy, so later
   * changes to a passed collection show here.
   */
  public LdapObject setLdapObjectIdentifier(LdapObjectIdentifier ldapObjectIdentifier) {
    this.ldapObjectIdentifier = ldapObjectIdentifier;
    return this;
  }

  public Set<String> getMemberOf() {
    return memberOf;
  }

  public LdapObject setMemberOf(Set<String> memberOf) {
    this.memberOf = memberOf;
    return this;
  }

  /**
   * Can return null when the deletion state was never set.
   */
  public Boolean getDeleted() {
    return isDeleted;
  }

  public LdapObject setDeleted(Boolean deleted) {
    isDeleted = deleted;
    return this;
  }

  public Set<String> getObjectClasses() {
    return objectClasses;
  }

  public LdapObject setObjectClasses(Set<String> objectClasses) {
    this.objectClasses = objectClasses;
    return this;
  }

  public Set<String> getMembers() { return members; }

  public LdapObject setMembers(Set<String> members) {
    this.members = members;
    return this;
  }

  public String getWhenChanged() {
    return whenChanged;
  }

  public LdapObject setWhenChanged(String whenChanged) {
    this.whenChanged = whenChanged;
    return this;
  }

  public String getSid() {
    return sid;
  }

  public LdapObject setSid(String sid) {
    this.sid = sid;
    return this;
  }

  public Map<String, List<String>> getAdditionalAttributes() {
    return additionalAttributes;
  }

  public LdapObject setAdditionalAttributes(Map<String, List<String>> additionalAttributes) {
    this.additionalAttributes = additionalAttributes;
    return this;
  }

  /**
   * The output includes every attribute and membership set, so it can be long for large groups.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("ldapObjectIdentifier", ldapObjectIdentifier)
        .add("memberOf", memberOf)
        .add("members", members)
        .add("objectClasses", objectClasses)
        .add("additionalAttributes", additionalAttributes)
        .add("isDeleted", isDeleted)
        .add("whenChanged", whenChanged)
        .add("sid", sid)
        .toString();
  }

}
