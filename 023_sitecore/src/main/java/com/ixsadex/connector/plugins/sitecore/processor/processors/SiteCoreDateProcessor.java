package com.ixsadex.connector.plugins.sitecore.processor.processors;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Dates are stored as "yyyyMMddTHHmmssZ" (UTC), "yyyyMMddTHHmmss" (taken as UTC) or "yyyyMMdd":
 * an ISO-8601 instant such as "2024-05-01T09:30:00Z". A blank or unreadable value gives no value.
 */
public class SiteCoreDateProcessor implements SiteCoreFieldProcessor {

  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

  @Override
  public Object process(Object value) {
    String text = SiteCoreFieldProcessor.text(value);
    if (text == null) {
      return null;
    }
    try {
      if (text.indexOf('T') == 8) {
        String dateTime = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        return LocalDateTime.parse(dateTime, DATE_TIME).toInstant(ZoneOffset.UTC).toString();
      }
      return LocalDate.parse(text, DATE).atStartOfDay().toInstant(ZoneOffset.UTC).toString();
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
