/*
 * Tells whether the proxy settings are complete.
 */
package com.ixsadex.connector.plugins.box.helper;

import com.ixsadex.connector.plugins.box.config.BoxProxyProperties;

import java.util.Objects;
import java.util.stream.Stream;

public class BoxProxyHelper {

  public static boolean isEnabled(BoxProxyProperties properties) {
    // Returns true only when type, host and port are all non-null, so a null port alone yields
    // false.
    return Stream.of(properties.proxyType(), properties.proxyHost(), properties.proxyPort())
        .allMatch(Objects::nonNull);
  }
}
