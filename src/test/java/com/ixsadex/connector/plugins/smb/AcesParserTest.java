package com.ixsadex.connector.plugins.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SID;
import com.hierynomus.msdtyp.ace.ACE;
import com.hierynomus.msdtyp.ace.AceFlags;
import com.hierynomus.msdtyp.ace.AceTypes;
import com.ixsadex.connector.plugins.smb.clients.AcesParser;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The allow and deny SIDs read from a DACL: read access only, explicit ACEs override inherited ones. */
class AcesParserTest {

  private static final EnumSet<AceFlags> EXPLICIT = EnumSet.noneOf(AceFlags.class);
  private static final EnumSet<AceFlags> INHERITED = EnumSet.of(AceFlags.INHERITED_ACE);

  private static ACE allow(EnumSet<AceFlags> flags, AccessMask mask, String sid) {
    return AceTypes.accessAllowedAce(flags, EnumSet.of(mask), SID.fromString(sid));
  }

  private static ACE deny(EnumSet<AceFlags> flags, AccessMask mask, String sid) {
    return AceTypes.accessDeniedAce(flags, EnumSet.of(mask), SID.fromString(sid));
  }

  @Test
  void explicitAcesOverrideInheritedOnesAndOnlyReadAccessCounts() {
    AcesParser parser = new AcesParser(List.of(
        // inherited allow, explicit deny: denied only
        allow(INHERITED, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1001"),
        deny(EXPLICIT, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1001"),
        // explicit allow and explicit deny: both kept
        allow(EXPLICIT, AccessMask.FILE_LIST_DIRECTORY, "S-1-5-21-9-9-9-1002"),
        deny(EXPLICIT, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1002"),
        // inherited deny, explicit allow: allowed only
        deny(INHERITED, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1003"),
        allow(EXPLICIT, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1003"),
        // inherited deny, explicit allow that propagates to children: allowed only
        deny(INHERITED, AccessMask.FILE_READ_DATA, "S-1-5-21-9-9-9-1005"),
        allow(EnumSet.of(AceFlags.OBJECT_INHERIT_ACE, AceFlags.CONTAINER_INHERIT_ACE), AccessMask.FILE_READ_DATA,
            "S-1-5-21-9-9-9-1005"),
        // no read access: neither
        allow(EXPLICIT, AccessMask.FILE_WRITE_DATA, "S-1-5-21-9-9-9-1004"),
        deny(EXPLICIT, AccessMask.FILE_WRITE_DATA, "S-1-5-21-9-9-9-1004")));

    assertEquals(Set.of("s-1-5-21-9-9-9-1002", "s-1-5-21-9-9-9-1003", "s-1-5-21-9-9-9-1005"), parser.parseAllow());
    assertEquals(Set.of("s-1-5-21-9-9-9-1001", "s-1-5-21-9-9-9-1002"), parser.parseDeny());
  }
}
