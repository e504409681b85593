package com.ixsadex.connector.plugins.web.util;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

/**
 * Small helpers shared by the crawler: text layout, URL encoding, regex matchers and waiting.
 */
@UtilityClass
public final class Utils {

  public static final String NEWLINE = System.lineSeparator();

  /** Characters a URL may hold as they are (RFC 3986 unreserved and reserved). */
  private static final String URL_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

  /**
   * Waits until the head of the queue is due and takes it off. An interrupt ends the wait and is
   * kept on the thread.
   */
  public static <T extends Delayed> void dequeue(DelayQueue<T> queue) {
    try {
      queue.take();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Percent-encodes (as UTF-8) the characters a URL can't hold, such as spaces; legal characters
   * and existing %XX escapes stay, so encoding twice changes nothing. null gives "".
   */
  public static String encodeURL(String url) {
    if (url == null) {
      return "";
    }
    StringBuilder out = new StringBuilder(url.length());
    for (int i = 0; i < url.length(); i++) {
      char c = url.charAt(i);
      if (URL_CHARS.indexOf(c) >= 0
          || (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2)))) {
        out.append(c);
      } else {
        int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
        for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
          out.append('%').append(String.format("%02X", b & 0xff));
        }
        i = end - 1;
      }
    }
    return out.toString();
  }

  private static boolean isHex(char c) {
    return Character.digit(c, 16) >= 0;
  }

  /** Indents every line of the text by the given number of tabs. */
  public static String addTabs(String text, int tabs) {
    String indent = "\t".repeat(Math.max(0, tabs));
    return indent + text.replace("\n", "\n" + indent);
  }

  /** Same as {@link #addTabs(String, int)}. */
  public static String tab(String text, int tabs) {
    return addTabs(text, tabs);
  }

  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes) {
    return makeThreadLocalMatchers(regexes, 0);
  }

  /** One set of matchers per thread (a Matcher is not thread-safe), compiled with the given flags. */
  public static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes, int flags) {
    return ThreadLocal.withInitial(() -> {
      Set<Matcher> matchers = new HashSet<>();
      regexes.forEach(regex -> matchers.add(Pattern.compile(regex, flags).matcher("")));
      return matchers;
    });
  }
}
