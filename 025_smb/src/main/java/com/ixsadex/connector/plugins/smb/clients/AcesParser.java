/*
 * Reduces a list of ACEs to two sets of lowercased SID strings, one for SIDs allowed to read and
 * one for SIDs denied read. The constructor splits the ACEs once into allow and deny maps keyed by
 * SID, keeping only ACEs whose mask carries a read bit. parseAllow and parseDeny run the same
 * filter with the two maps' roles swapped. An ACE is kept if it is explicit, or if it is inherited
 * and the opposite map holds no explicit ACE for the same SID.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.ace.ACE;
import com.hierynomus.msdtyp.ace.AceFlags;
import com.hierynomus.msdtyp.ace.AceType;
import com.hierynomus.protocol.commons.EnumWithValue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AcesParser {
  /**
   * Keys are lowercased SIDs; each value holds every read-granting ACE of that kind for the SID,
   * so one SID can appear in both maps.
   */
  private Map<String, List<ACE>> allowAces;
  private Map<String, List<ACE>> denyAces;

  private static final Set<AccessMask> READ_ACCESS_MASKS =
      Set.of(AccessMask.FILE_READ_DATA, AccessMask.FILE_LIST_DIRECTORY);

  private static final Set<AceFlags> INHERITANCE_ACE_FLAGS =
      Set.of(AceFlags.INHERITED_ACE);

  public AcesParser(List<ACE> aces) {
    preParse(aces);
  }

  public Set<String> parseAllow() {
    return parse(allowAces, denyAces);
  }

  public Set<String> parseDeny() {
    return parse(denyAces, allowAces);
  }

  private void preParse(List<ACE> aces) {
    // Only ACCESS_ALLOWED and ACCESS_DENIED types are kept, and a null type matches neither, so
    // other ACE types never reach either set.
    allowAces = aces.stream()
        .filter(ace -> isAllow(ace.getAceHeader().getAceType()))
        .filter(ace -> isRead(ace.getAccessMask()))
        .collect(Collectors.groupingBy(this::stringifySid));

    denyAces = aces.stream()
        .filter(ace -> isDeny(ace.getAceHeader().getAceType()))
        .filter(ace -> isRead(ace.getAccessMask()))
        .collect(Collectors.groupingBy(this::stringifySid));
  }

  private Set<String> parse(
      Map<String, List<ACE>> aces,
      Map<String, List<ACE>> counterAces) {

    return aces
        .entrySet()
        .stream()
        .flatMap(this::flattenEntry)
        .filter(entry -> isNotExplicitlyOverridden(entry, counterAces))
        .map(Map.Entry::getKey)
        .collect(Collectors.toSet());
  }

  private Stream<Map.Entry<String, ACE>> flattenEntry(Map.Entry<String, List<ACE>> entry) {
    return entry.getValue().stream().map(ace -> Map.entry(entry.getKey(), ace));
  }

  private String stringifySid(ACE ace) {
    return ace.getSid().toString().toLowerCase();
  }

  private boolean isNotExplicitlyOverridden(
      Map.Entry<String, ACE> entry,
      Map<String, List<ACE>> counterAces) {

    // Example: SID S has an inherited allow and an explicit deny, so S is left out of parseAllow
    // but included in parseDeny; if both ACEs were explicit, S would appear in both sets.
    if (isExplicit(entry.getValue())) {
      return true;
    }

    // This scans every counter entry for one key, which acts like a map lookup; an inherited ACE
    // survives when no counter entry exists or all counter ACEs are inherited.
    return counterAces
        .entrySet()
        .stream()
        .filter(counterEntry -> sidsMatch(entry, counterEntry))
        .noneMatch(this::isAnyAceExplicit);
  }

  private boolean sidsMatch(
      Map.Entry<String, ACE> entry,
      Map.Entry<String, List<ACE>> counterEntry) {

    return counterEntry.getKey().equals(entry.getKey());
  }

  /**
   * An ACE is explicit only when it does not carry INHERITED_ACE.
   */
  private boolean isExplicit(ACE ace) {
    return ace.getAceHeader().getAceFlags().stream().noneMatch(INHERITANCE_ACE_FLAGS::contains);
  }

  private boolean isAnyAceExplicit(Map.Entry<String, List<ACE>> entry) {
    return entry.getValue().stream().anyMatch(this::isExplicit);
  }

  private boolean isRead(long accessMask) {
    // The raw mask is turned into enum flags, and only FILE_READ_DATA or FILE_LIST_DIRECTORY
    // qualify; other bits in the mask are not considered.
    EnumSet<AccessMask> accessMasks = EnumWithValue.EnumUtils.toEnumSet(accessMask, AccessMask.class);
    return accessMasks.stream().anyMatch(READ_ACCESS_MASKS::contains);
  }

  private boolean isAllow(AceType aceType) {
    return Objects.nonNull(aceType) && aceType.equals(AceType.ACCESS_ALLOWED_ACE_TYPE);
  }

  private boolean isDeny(AceType aceType) {
    return Objects.nonNull(aceType) && aceType.equals(AceType.ACCESS_DENIED_ACE_TYPE);
  }
}
