/*
 * Exposes a record's fields and ACL user ids and derives an MD5 hex digest of both, which is used
 * to detect changes.
 */
package com.ixsadex.connector.plugins.kaltura.data.entity;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public interface Data {

  Map<String, Object> getFields();
  String[] getAcls();

  default String getDigest() {
    StringBuilder concat = new StringBuilder();
    // Sorting the keys keeps the digest independent of map order, and a null ACL array adds
    // nothing to it.
    getFields().keySet().stream().sorted().forEach(k -> concat.append(k).append(getFields().get(k)));
    String[] acls = getAcls();
    if (acls != null) {
      Arrays.stream(acls).sorted().forEach(concat::append);
    }
    return DigestUtils.md5Hex(concat.toString());
  }

}
