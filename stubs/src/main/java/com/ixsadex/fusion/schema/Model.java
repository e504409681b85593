// Stand-in for the connector host's schema API: the base of every configuration model interface.
package com.ixsadex.fusion.schema;

import java.util.Map;

public interface Model {

  /** The model interface this instance was made for. */
  Class<? extends Model> _type();

  /** The raw key/value data behind this instance. */
  Map<String, Object> _data();
}
