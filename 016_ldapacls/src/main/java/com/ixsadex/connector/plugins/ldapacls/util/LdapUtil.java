/*
 * Holds the attribute names, filter templates and helpers used to query Active Directory over
 * LDAP. The filter builders turn DNs, SIDs and RIDs into filter strings and escape DN values
 * through ldapEscape, while SID strings go in as given. The SID helpers turn the binary objectSid
 * layout into its S-prefixed text form, or swap the final RID to reach a primary group's SID.
 */
package com.ixsadex.connector.plugins.ldapacls.util;

import java.time.format.DateTimeFormatter;
import java.util.Set;

public class LdapUtil {

	// format string: base DN
	public static final String PARTITIONS_DN_FORMAT = "CN=Partitions,CN=Configuration,%s";

	// format string: netbiosName, base DN
	public static final String PARTITIONS_DN_FOR_NETBIOS_FORMAT = "CN=%s,CN=Partitions,CN=Configuration,%s";

	// format string: objectSid
	public static final String OBJECT_SID_FORMAT = "(objectSid=%s)";

	// A filter that matches everything, basically.
	public static final String OBJECT_CLASS_WILDCARD = "(objectClass=*)";

	public static final String OBJECT_CLASS_USER = "(objectClass=user)";

	// format string ncname
	public static final String NCNAME_FILTER_FORMAT = "(ncname=%s)";

	public static final String NCNAME_ATTRIBUTE = "ncname";

	public static final String NETBIOS_NAME_WILCARD = "(nETBIOSName=*)";

	// format string dnsDomainName
	public static final String NETBIOS_FROM_FQDN_FILTER_FORMAT = "(&(nETBIOSName=*)(dnsRoot=%s))";

    public static final String TOKEN_GROUPS = "TOKEN_GROUPS";

    public static final String IN_CHAIN = "IN_CHAIN";

    public static final String RECURSIVE = "RECURSIVE";

	public static final String PRIMARY_GROUP_ID = "primaryGroupID";

	public static final String OBJECT_SID_BINARY = "objectSid;binary";

	public static final String OBJECT_SID = "objectSid";

	public static final String TOKEN_GROUPS_BINARY = "tokenGroups;binary";

	public static final String MEMBER_OF = "memberOf";

	public static final String MEMBER = "member";

	public static final String SAM_ACCOUNT_NAME = "sAMAccountName";

	public static final String USER_PRINCIPAL_NAME = "userPrincipalName";

	public static final String DISTINGUISHED_NAME = "distinguishedName";

	public static final String NETBIOS_NAME = "nETBIOSName";

	public static final String WHEN_CREATED = "whenCreated";

	public static final String WHEN_CHANGED = "whenChanged";

	public static final String OBJECT_CLASS = "objectClass";

	public static final String OBJECT_CATEGORY = "objectCategory";

	public static final String PERSON = "person";

	public static final String USER = "User";

	public static final String GROUP = "Group";

	/**
	 * The Z is matched as a literal and the fraction is an optional single digit, so parsing
	 * yields a value without any zone or offset.
	 */
	public static final DateTimeFormatter LDAP_DATETIME_FORMATTER = DateTimeFormatter.ofPattern("uuuuMMddHHmmss[.S]'Z'");

	public static final String LDAP_SERVER_SHOW_DELETED_OID = "1.2.840.113556.1.4.417";

	public static final String LDAP_SERVER_RANGE_OPTION_OID = "1.2.840.113556.1.4.802";

	public static final String IS_DELETED = "isDeleted";

	public static final String LAST_KNOWN_PARENT = "lastKnownParent";

	public static final String CN = "cn";

	public static final String ACL_FIELD = "_lw_acl_ss";

	/**
	 * Each backslash, asterisk, parenthesis, NUL or forward slash becomes a backslash plus two hex
	 * digits, with a 0 padded in below 0x10: '(' gives \28, '*' gives \2a and NUL gives \00. Every
	 * other character is copied unchanged, and a null literal throws on length().
	 */
	public static String ldapEscape(String literal) {
		final StringBuilder buffer = new StringBuilder(literal.length() * 2);
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			// Special characters are replaced by a backslash and their two-digit hex code.
			if ("\\*()\0/".indexOf(c) == -1) {
				buffer.append(c);
			} else {
				String escape = c < 0x10 ? "\\0" : "\\";
				buffer.append(escape).append(Integer.toHexString(c));
			}
		}
		return buffer.toString();
	}

	/**
	 * Builds an OR of objectSid equality clauses, one per element in the set's iteration order,
	 * without escaping: {S-1-5-32-544} yields (|(objectSid=S-1-5-32-544)), and an empty set yields
	 * (|).
	 */
	public static String createSidFilter(Set<String> sids) {
        StringBuilder groupsSearchFilter = new StringBuilder();
        groupsSearchFilter.append("(|");
        for (String sid : sids) {
            groupsSearchFilter.append(String.format(OBJECT_SID_FORMAT, sid));
        }

        groupsSearchFilter.append(")");
        return groupsSearchFilter.toString();
    }

	public static String createSearchFilterForGroupsWithDN(String groupDn) {
        StringBuilder filter = new StringBuilder()
                .append("(&(objectClass=group)(distinguishedName=")
                .append(ldapEscape(groupDn))
                .append("))");
        return filter.toString();
    }

    /**
     * Despite the parameter name, this takes a group DN and matches users whose memberOf value
     * equals it.
     */
    public static String createSearchFilterForUsersWithDN(String groupDn) {
        StringBuilder filter = new StringBuilder()
                .append("(&(objectClass=user)(memberOf=")
                .append(ldapEscape(groupDn))
                .append("))");
        return filter.toString();
    }

    /**
     * Writes the RID into the last four bytes of the caller's array in little-endian order, so the
     * passed array is changed in place. It then renders every byte as a \hh escape for a binary
     * objectSid match. With primaryGroupId 513 (0x201) the tail becomes 01 02 00 00 and prints as
     * \01\02\00\00. A non-numeric id throws NumberFormatException, and the array needs at least
     * four bytes.
     */
    public static String createSearchFilterForPrimaryGroup(byte[] sid, String primaryGroupId) {
        long primaryGroup = Long.parseLong(primaryGroupId);
        // replace the last sub-authority (little-endian) with the primary group RID
        sid[sid.length - 1] = (byte) ((primaryGroup >> 24) & 0xff);
        sid[sid.length - 2] = (byte) ((primaryGroup >> 16) & 0xff);
        sid[sid.length - 3] = (byte) ((primaryGroup >> 8) & 0xff);
        sid[sid.length - 4] = (byte) (primaryGroup & 0xff);

        StringBuilder primaryGroupSid = new StringBuilder();
        primaryGroupSid.append("(objectSid=");
        for (int i = 0; i < sid.length; i++) {
            int unsignedByte = sid[i] & 0xff;
            // Pads a leading 0 so every byte takes exactly two hex digits; for example, 5 prints
            // as \05.
            if (unsignedByte < 0x10) {
                primaryGroupSid.append("\\0");
            } else {
                primaryGroupSid.append("\\");
            }
            primaryGroupSid.append(Integer.toHexString(unsignedByte));
        }
        primaryGroupSid.append(")");

        return primaryGroupSid.toString();
    }

    /**
     * Matches entries whose member attribute reaches userDn through the extensible-match rule
     * named in the filter, with the DN escaped as in the other builders.
     */
    public static String createSearchFilterForInChainQuery(String userDn) {
        return new StringBuilder()
                .append("(member:1.2.840.113556.1.4.1941:=")
                .append(ldapEscape(userDn))
                .append(")")
                .toString();
    }

    /**
     * Escapes the forward slashes in a DN.
     *
     * @param searchBase the search base string
     * @return the escaped search base string
     */
    public static String escapeRemainingCharsFromDN(String searchBase) {
        // The replacement is regex syntax, where the four source backslashes yield one literal
        // backslash before the slash: OU=a/b becomes OU=a\/b.
        searchBase = searchBase.replaceAll("/", "\\\\/");
        return searchBase;
    }

    /**
     * Convert binary SID to string SID.
     *
     * @param SID binary SID
     * @return string SID
     */
    public static String binarySidToStringSid(byte[] SID) {
        if (SID == null) {
            return null;
        }

        // For bytes 01 02 00 00 00 00 00 05 20 00 00 00 20 02 00 00, this gives revision 1,
        // authority 5 and count 2, then sub-authorities 32 and 544, so the result is S-1-5-32-544.
        String strSID = "S";

        // bytes[0] : SID revision
        long version = SID[0];
        strSID = strSID + "-" + version;

        // identifier authority (big-endian)
        long authority = SID[4];
        // The value starts as byte 4 and then shifts in bytes 4 through 7, so when byte 4 is zero
        // the result is the big-endian value of bytes 4 to 7, e.g. 5 for 00 00 00 05.
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += SID[4 + i] & 0xFF;
        }
        strSID = strSID + "-" + authority;

        // sub-authority count
        long count = SID[2];
        count <<= 8;
        // The count is read little-endian from bytes 1 and 2.
        count += SID[1] & 0xFF;

        // bytes[8..end] : subauthorities (little-endian)
        for (int j = 0; j < count; j++) {
            // Sub-authority j spans bytes 8+4j to 11+4j; reading from the highest index down gives
            // the little-endian value, so 20 02 00 00 becomes 0x220 = 544.
            long rid = SID[11 + (j * 4)] & 0xFF;
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += SID[11 - k + (j * 4)] & 0xFF;
            }
            strSID = strSID + "-" + rid;
        }
        return strSID;
    }

    /**
     * Generate PrimaryGroup SID.
     *
     * @param sid user SID
     * @param rid primary group RID
     * @return primary group SID
     */
    public static String getPrimaryGroupSid(String sid, String rid) {
        // Swaps the text after the last hyphen for the RID: S-1-5-21-1-2-3-1105 with rid 513 gives
        // S-1-5-21-1-2-3-513. A string without any hyphen throws.
        int i = sid.lastIndexOf("-");
        if (i == -1) {
            throw new RuntimeException("Illegal sid: " + sid);
        }

        StringBuilder groupSid = new StringBuilder(sid.substring(0, i + 1));
        groupSid.append(rid);

        return groupSid.toString();
    }
}
