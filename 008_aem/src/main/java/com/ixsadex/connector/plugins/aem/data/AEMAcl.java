/*
 * Holds the allow and deny principal sets of one node and reduces them to a SHA-256 hex digest
 * that does not depend on insertion order. getLegacyDigest gives the older form of the same
 * digest.
 */
package com.ixsadex.connector.plugins.aem.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class AEMAcl {

  private final Set<String> allow;
  private final Set<String> deny;

  public AEMAcl(Set<String> allow, Set<String> deny) {
    this.allow = allow;
    this.deny = deny;
  }

  /**
   * Returns a new LinkedHashSet each time, so callers can change the result without touching this
   * ACL.
   */
  public Set<String> getAllow() {
    return Sets.newLinkedHashSet(allow);
  }

  public Set<String> getDeny() {
    return Sets.newLinkedHashSet(deny);
  }

  public String getDigest() {
    StringBuilder concat = new StringBuilder();
    List<String> allowList = Lists.newArrayList(allow);
    List<String> denyList = Lists.newArrayList(deny);
    Collections.sort(allowList);
    Collections.sort(denyList);

    // Prefixes each name with its length and puts "|" between the two lists. With allow {b, a} and
    // deny {c}, the hashed text is "1:a1:b|1:c", so ["ab", "c"] and ["a", "bc"] hash differently.
    allowList.forEach(s -> concat.append(s.length()).append(':').append(s));
    concat.append('|');
    denyList.forEach(s -> concat.append(s.length()).append(':').append(s));
    return DigestUtils.sha256Hex(concat.toString());
  }

  /**
   * The digest that checkpoints written before the separators hold: the sorted names joined as
   * they are. It is still accepted, so those checkpoints stay valid.
   */
  public String getLegacyDigest() {
    List<String> allowList = Lists.newArrayList(allow);
    List<String> denyList = Lists.newArrayList(deny);
    Collections.sort(allowList);
    Collections.sort(denyList);
    return DigestUtils.sha256Hex(String.join("", allowList) + String.join("", denyList));
  }
}
