/*
 * Wraps a Graph group as an id, a removal flag and a map of fields copied from its raw JSON.
 */
package com.ixsadex.fusion.connector.msgraph.model;

import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.microsoft.graph.models.extensions.Group;

@Deprecated
public class MsGraphGroup extends MsGraphObject {

  public MsGraphGroup(String id) {
    super(id, false);
  }

  public MsGraphGroup(String id, boolean removed) {
    super(id, removed);
  }

  public static MsGraphGroup create(Group group) {
    // Any @removed key in the raw object, whatever its value, marks the group as removed.
    final boolean removed = group.getRawObject().has("@removed");
    MsGraphGroup odGroup = new MsGraphGroup(group.id, removed);

    group.getRawObject().entrySet()
          .forEach(entry -> MsGraphUtils.processElement(odGroup, entry.getKey(), entry.getValue()));
    return odGroup;
  }
}
