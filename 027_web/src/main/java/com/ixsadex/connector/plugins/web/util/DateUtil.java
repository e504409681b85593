package com.ixsadex.connector.plugins.web.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import lombok.experimental.UtilityClass;

/**
 * Date formats of the HTTP headers the crawler reads and writes.
 */
@UtilityClass
public final class DateUtil {

  /**
   * The RFC 2822 / RFC 1123 form of Last-Modified and If-Modified-Since, e.g.
   * "Tue, 15 Nov 1994 08:12:31 GMT". A new instance each call, as SimpleDateFormat is not
   * thread-safe.
   */
  public static SimpleDateFormat getRFC2822DateFormatter() {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }
}
