/*
 * Parses an LDAP ranged attribute name such as "member;range=0-1499" into its base name and page
 * size, then builds the names for later pages.
 */
package com.ixsadex.connector.plugins.ldapacls;

import org.apache.commons.lang3.StringUtils;

public class LdapAttributeRange {
  private final static String RANGE_SPLIT = ";range=";
  private final String dn;
  private final int rangePageSize;
  private final String attributeName;

  /**
   * Example: "member;range=0-1499" gives attributeName "member" and rangePageSize 1500. The size
   * is the upper bound plus one, so it assumes the first range starts at 0, and a non-numeric
   * upper bound makes parseInt throw.
   */
  public LdapAttributeRange(String dn, String attributeNameWithRange) {
    String[] rangeVal = attributeNameWithRange.substring(attributeNameWithRange.indexOf(RANGE_SPLIT) + RANGE_SPLIT.length())
        .split("-");
    this.dn = dn;
    this.rangePageSize = Integer.parseInt(rangeVal[1]) + 1;
    this.attributeName = attributeNameWithRange.substring(0, attributeNameWithRange.indexOf(RANGE_SPLIT));
  }

  public static boolean isRangedAttribute(String nameOfAttributeThatMightBeRanged) {
    return StringUtils.containsIgnoreCase(nameOfAttributeThatMightBeRanged, RANGE_SPLIT);
  }

  /**
   * The page index is zero-based: with a size of 1500, index 1 yields "member;range=1500-2999".
   */
  public static String getNextAttributeName(LdapAttributeRange ldapAttributeRange, int pageIndex) {
    return String.format(
        "%s%s%d-%d",
        ldapAttributeRange.attributeName,
        RANGE_SPLIT,
        pageIndex*ldapAttributeRange.rangePageSize,
        ((pageIndex+1)*ldapAttributeRange.rangePageSize) - 1
    );
  }

  public String getDn() {
    return dn;
  }

  public int getRangePageSize() {
    return rangePageSize;
  }

  public String getAttributeName() {
    return attributeName;
  }

  @Override
  public String toString() {
    return "LdapAttributeRange{" +
        "dn='" + dn + '\'' +
        ", rangePageSize=" + rangePageSize +
        ", attributeName='" + attributeName + '\'' +
        '}';
  }
}
