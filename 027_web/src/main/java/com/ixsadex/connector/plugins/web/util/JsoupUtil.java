/*
 * Builds jsoup selector pieces: tag names are lowercased, and class and ID names gain a leading
 * dot or hash only when it is missing.
 */
package com.ixsadex.connector.plugins.web.util;

import lombok.experimental.UtilityClass;

/**
 * Collection of utility methods for working with JSoup library.
 *
 */
@UtilityClass
public final class JsoupUtil {

  public static String makeTag(String tag) {
    return tag.toLowerCase();
  }

  public static String makeClassAttr(String classAttr) {
    // For example, "nav" becomes ".nav", while ".nav" stays unchanged.
    return classAttr.startsWith(".") ? classAttr : "." + classAttr;
  }

  public static String makeIDAttr(String idAttr) {
    return idAttr.startsWith("#") ? idAttr : "#" + idAttr;
  }
}
