/*
 * Decides whether a crawled link passes the configured document limits: excluded and included
 * extensions, excluded and included regexes, and an optional restriction to the tree below the
 * start links. The constructor turns the configuration into regex strings, adds them to five sets
 * and compiles them into per-thread matcher sets. Once compiled, the sets reject further
 * additions, so every add call must come before compile. isLegalLink then runs a link through the
 * matchers in a fixed order and remembers each verdict in one of two bounded caches. When no limit
 * is configured, compiling is skipped and every link is accepted.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.util.LRUSet;
import com.ixsadex.connector.plugins.web.util.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkChecker {
  private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

  private final int linkCacheSize;
  private final boolean diagnosticMode;
  private final Set<String> excludeRegexes;
  private final Set<String> includeRegexes;
  private final Set<String> excludeExtRegexes;
  private final Set<String> includeExtRegexes;
  private final Set<String> treeRegexes;
  /**
   * Both verdict caches are keyed by the exact link string and built with capacity linkCacheSize.
   * isLegalLink looks a link up here before any matcher runs.
   */
  private final LRUSet<String> illegalLinksCache; // links we know are bad
  private final LRUSet<String> legalLinksCache; // links we know are good
  private final WebConfig config;
  /**
   * Set once by compile. It is volatile, so a thread that reads it as true in isLegalLink also
   * sees the matcher fields written before it.
   */
  private volatile boolean compiled;
  /**
   * Each thread gets its own matcher set per rule group, because a Matcher keeps state while
   * matching and must not be shared between threads. These stay null until compile runs.
   */
  private ThreadLocal<Set<Matcher>> excludeMatchers,
      includeMatchers, excludeExtMatchers, includeExtMatchers, treeMatchers;
  /**
   * False when no extension, regex or tree limit is configured. isLegalLink then returns true at
   * once, without checking compilation or the caches.
   */
  boolean checkLinkLegality;

  @Inject
  public LinkChecker(WebConfig config) {
    linkCacheSize = 10000;
    diagnosticMode = config.diagnosticLogging();
    excludeExtRegexes = new HashSet<>();
    includeExtRegexes = new HashSet<>();
    excludeRegexes = new HashSet<>();
    includeRegexes = new HashSet<>();
    treeRegexes = new HashSet<>();
    illegalLinksCache = new LRUSet<String>(linkCacheSize);
    legalLinksCache = new LRUSet<String>(linkCacheSize);
    this.config = config;
    setupLinkLegality();// initializes checkLinkLegality with the appropriate value
  }

  private void setupLinkLegality() {
    boolean restrictToTree = config.properties().linkDiscoveryConfig().restrictToTree();
    List<String> excludeExt = config.properties().limitDocumentsConfig().excludeExtensions();
    List<String> includeExt = config.properties().limitDocumentsConfig().includeExtensions();
    List<String> excludeRegexes = config.properties().limitDocumentsConfig().excludeRegexes();
    List<String> includeRegexes = config.properties().limitDocumentsConfig().includeRegexes();
    // One non-empty list, or the tree flag, is enough to turn checking on. With all lists empty
    // and the flag off, nothing below runs and compiled stays false.
    checkLinkLegality =
        !excludeExt.isEmpty()
            || !includeExt.isEmpty()
            || !excludeRegexes.isEmpty()
            || !includeRegexes.isEmpty()
            || restrictToTree;

    if (checkLinkLegality) {
      if (!excludeExt.isEmpty()) {
        addExcludeExtRegexes(makeExtRegexes(excludeExt.toArray(new String[0]), false));
      }
      if (!includeExt.isEmpty()) {
        addIncludeExtRegexes(makeExtRegexes(includeExt.toArray(new String[0]), true));
      }
      if (null != excludeRegexes) {
        addExcludeRegexes(excludeRegexes.toArray(new String[0]));
      }
      if (null != includeRegexes) {
        addIncludeRegexes(includeRegexes.toArray(new String[0]));
      }
      if (restrictToTree) {
        try {
          // One tree regex is built per start link. A start link that is not a valid URI stops
          // construction with a WebConnectorException.
          addTreeRegexes(
              makeTreeRegexes(
                  config.properties().startLinks().toArray(new String[0]),
                  config
                      .properties()
                      .linkDiscoveryConfig()
                      .restrictToTreeIgnoredHostPrefixes()
                      .toArray(new String[0]),
                  config.properties().linkDiscoveryConfig().restrictToTreeAllowSubdomains(),
                  config.properties().linkDiscoveryConfig().restrictToTreeUseHostAndPath()));
        } catch (URISyntaxException e) {
          throw new WebConnectorException("Failed to initialize the LinkChecker", e);
        }
      }
      // Compiling here freezes the rule sets, so any later add call on this instance throws
      // IllegalStateException.
      compile();
      LOG.info("LinkChecker configuration: {}{} ", Utils.NEWLINE, Utils.tab(toString(), 1));
    }
  }

  /**
   * Each add method only works before compile. Duplicate patterns collapse because the targets are
   * hash sets.
   */
  public synchronized void addExcludeRegexes(String... regexStrs) {
    checkCompiled(false);
    Collections.addAll(excludeRegexes, regexStrs);
  }

  public synchronized void addIncludeRegexes(String... regexStrs) {
    checkCompiled(false);
    Collections.addAll(includeRegexes, regexStrs);
  }

  public synchronized void addExcludeExtRegexes(String... regexStrs) {
    checkCompiled(false);
    Collections.addAll(excludeExtRegexes, regexStrs);
  }

  public synchronized void addIncludeExtRegexes(String... regexStrs) {
    checkCompiled(false);
    Collections.addAll(includeExtRegexes, regexStrs);
  }

  public synchronized void addTreeRegexes(String... regexStrs) {
    checkCompiled(false);
    Collections.addAll(treeRegexes, regexStrs);
  }

  public Set<String> getExcludeRegexes() {
    return excludeRegexes;
  }

  public Set<String> getIncludeRegexes() {
    return includeRegexes;
  }

  public Set<String> getExcludeExtRegexes() {
    return excludeExtRegexes;
  }

  public Set<String> getIncludeExtRegexes() {
    return includeExtRegexes;
  }

  public Set<String> getTreeRegexes() {
    return treeRegexes;
  }

  /**
   * Can run only once per instance, because a second call fails the checkCompiled(false) test.
   * Extension and tree patterns match case-insensitively; the general include and exclude patterns
   * do not.
   */
  public synchronized void compile() {
    checkCompiled(false);
    excludeMatchers = Utils.makeThreadLocalMatchers(excludeRegexes);
    includeMatchers = Utils.makeThreadLocalMatchers(includeRegexes);
    excludeExtMatchers = Utils.makeThreadLocalMatchers(excludeExtRegexes, Pattern.CASE_INSENSITIVE);
    includeExtMatchers = Utils.makeThreadLocalMatchers(includeExtRegexes, Pattern.CASE_INSENSITIVE);
    treeMatchers = Utils.makeThreadLocalMatchers(treeRegexes, Pattern.CASE_INSENSITIVE);
    compiled = true;
  }

  /**
   * Checks run in this order: cached verdicts, exclude extensions on the whole link, include
   * extensions on the tail from the last slash only, exclude regexes, include regexes, then the
   * tree. The first failing step caches the link as illegal and returns false; a link that passes
   * every step is cached as legal. An exclude group fails on any full match, and an include group
   * passes when it is empty or when any pattern fully matches.
   */
  public boolean isLegalLink(String link) {
    if (!checkLinkLegality) {
      return true;
    }
    // Throws IllegalStateException if checking is on but compile has not run.
    checkCompiled(true);
    // A cache hit skips all matching, and the illegal cache is read first.
    if (null != illegalLinksCache && illegalLinksCache.contains(link)) {
      return false;
    } else if (null != legalLinksCache && legalLinksCache.contains(link)) {
      return true;
    }
    for (Matcher excludeExtMatcher : excludeExtMatchers.get()) {
      if (excludeExtMatcher.reset(link).matches()) {
        if (null != illegalLinksCache) illegalLinksCache.add(link);
        if (diagnosticMode) LOG.info("Link matches exclude-extension pattern: '{}'", link);
        return false;
      }
    }
    if (!checkLinkInclusion(getEndOfLink(link), includeExtMatchers.get())) {
      if (null != illegalLinksCache) illegalLinksCache.add(link);
      if (diagnosticMode) LOG.info("Link does not match any include-extension pattern: '{}'", link);
      return false;
    }
    for (Matcher excludeMatcher : excludeMatchers.get()) {
      if (excludeMatcher.reset(link).matches()) {
        if (null != illegalLinksCache) illegalLinksCache.add(link);
        if (diagnosticMode) LOG.info("Link matches exclude pattern: '{}'", link);
        return false;
      }
    }
    if (!checkLinkInclusion(link, includeMatchers.get())) {
      if (null != illegalLinksCache) illegalLinksCache.add(link);
      if (diagnosticMode) LOG.info("Link does not match any include pattern: '{}'", link);
      return false;
    }
    // Tree patterns built with a host end in .*, so any link under a start link's scheme, host,
    // port and optional path prefix passes.
    if (!checkLinkInclusion(link, treeMatchers.get())) {
      if (null != illegalLinksCache) illegalLinksCache.add(link);
      if (diagnosticMode) LOG.info("Link is outside of the tree: '{}'", link);
      return false;
    }
    if (null != legalLinksCache) legalLinksCache.add(link);
    return true;
  }

  /**
   * Drops every remembered verdict, so the next isLegalLink call for each link recomputes it from
   * the matchers.
   */
  public void clearCaches() {
    if (null != legalLinksCache) legalLinksCache.clear();
    if (null != illegalLinksCache) illegalLinksCache.clear();
  }

  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append("linkCacheSize: ").append(linkCacheSize).append(Utils.NEWLINE);
    str.append("excludeExtRegexes:").append(Utils.NEWLINE);
    for (String excludeExtRegex : excludeExtRegexes) {
      str.append("\t").append("\"").append(excludeExtRegex).append("\"").append(Utils.NEWLINE);
    }
    str.append("includeExtRegexes:").append(Utils.NEWLINE);
    for (String includeExtRegex : includeExtRegexes) {
      str.append("\t").append("\"").append(includeExtRegex).append("\"").append(Utils.NEWLINE);
    }
    str.append("excludeRegexes:").append(Utils.NEWLINE);
    for (String excludeRegex : excludeRegexes) {
      str.append("\t").append("\"").append(excludeRegex).append("\"").append(Utils.NEWLINE);
    }
    str.append("includeRegexes:").append(Utils.NEWLINE);
    for (String includeRegex : includeRegexes) {
      str.append("\t").append("\"").append(includeRegex).append("\"").append(Utils.NEWLINE);
    }
    str.append("treeRegexes:").append(Utils.NEWLINE);
    for (String treeRegex : treeRegexes) {
      str.append("\t").append("\"").append(treeRegex).append("\"").append(Utils.NEWLINE);
    }
    return str.toString();
  }

  /**
   * Builds one full-match regex per extension, adding a leading dot when it is absent and quoting
   * the result. Exclusive example: "pdf" gives .*\Q.pdf\E$. Inclusive mode adds two more
   * alternatives: text whose part after its last dot has at least max(6, ext length) characters,
   * and text with no dot at all. So with include "pdf", /report.pdf and /about pass, /index.html
   * fails because html has only four characters, and /a.download passes by its eight-character
   * suffix.
   */
  public String[] makeExtRegexes(String[] extensions, boolean inclusive) {
    String[] extRegexes = new String[extensions.length];
    for (int i = 0; i < extRegexes.length; i++) {
      String ext = extensions[i];
      extRegexes[i] =
          (inclusive
              ? ".*"
                  + Pattern.quote(ext.startsWith(".") ? ext : "." + ext)
                  + "$|"
                  + ".*\\.+[^\\.]{"
                  + Math.max(6, ext.length())
                  + "}[^\\.]*$|"
                  + "[^\\.]*$"
              : ".*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$");
    }
    return extRegexes;
  }

  /**
   * Guards the two phases. Mutators pass false because they need an uncompiled instance;
   * isLegalLink passes true because it needs compiled matchers.
   */
  private void checkCompiled(boolean shouldBeCompiled) {
    if (compiled != shouldBeCompiled) {
      throw new IllegalStateException(
          shouldBeCompiled
              ? "Not compiled yet, call compile()"
              : "Already compiled, make a new " + getClass().getSimpleName());
    }
  }

  public static String[] makeTreeRegexes(
      String[] startLinks,
      String[] ignoredHostPrefixes,
      boolean allowSubdomains,
      boolean useHostAndPath)
      throws URISyntaxException {
    Set<String> treeRegexes = new HashSet<>();
    for (String startLink : startLinks) {
      URI uri = new URI(Utils.encodeURL(startLink));
      String host =
          makeTreeRegexHost(uri.getHost(), ignoredHostPrefixes, allowSubdomains);
      int port = uri.getPort();
      String path =
          (null == uri.getPath()
              ? ""
              : (uri.getPath().isEmpty() ? "(?:/|$)" : Pattern.quote(uri.getPath())));
      String scheme = uri.getScheme();
      // Without a host, only the scheme and the quoted path are used, with no trailing .*, so such
      // a regex matches only that exact link text.
      treeRegexes.add(
          ((scheme == null) ? "" : (scheme + "://"))
              + (null == host ? path : (host
                  + ((port > 0) ? (":" + port) : "(?::[0-9]{1,5})?")
                  + (useHostAndPath ? path : "(?:/|$)")
                  + ".*")));
    }
    return treeRegexes.toArray(new String[treeRegexes.size()]);
  }

  private static String makeTreeRegexHost(
      String host, String[] ignoredHostPrefixes, boolean allowSubdomains) {
    if (null != host) {
      if (null == ignoredHostPrefixes || 0 == ignoredHostPrefixes.length) {
        host = Pattern.quote(host);
      } else {
        boolean didReplace = false;
        StringBuilder ihpQuoted = new StringBuilder();
        for (int i = 0; i < ignoredHostPrefixes.length; i++) {
          String ignoredHostPrefix = ignoredHostPrefixes[i];
          // remove the first occurrence of this prefix in the start url
          if (!didReplace && host.startsWith(ignoredHostPrefix)) {
            host = host.replaceFirst(Pattern.quote(ignoredHostPrefix), "");
            didReplace = true;
          }
          ihpQuoted.append(Pattern.quote(ignoredHostPrefix));
          if (i < ignoredHostPrefixes.length - 1) ihpQuoted.append("|");
        }
        host = "(?:" + ihpQuoted.toString() + ")?" + Pattern.quote(host);
      }
      if (allowSubdomains) {
        host = "(?:[a-zA-Z0-9\\-]+\\.)*" + host;
      }
    }
    return host;
  }

  /**
   * Returns the link from its last '/' or '\\', keeping that slash, or "/" when that slash ends the
   * "://" after a scheme. With no slash, the whole link is returned.
   */
  private static String getEndOfLink(String link) {
    int start = 0;
    char[] linkC = link.toCharArray();
    for (int i = linkC.length - 1; i >= 0; i--) {
      if (linkC[i] == '/' || linkC[i] == '\\') {
        if (i >= 2 && linkC[i - 1] == '/' && linkC[i - 2] == ':') return "/";
        start = i;
        break;
      }
    }
    return link.substring(start);
  }

  /**
   * An empty matcher set imposes no restriction and returns true; otherwise one full match is
   * enough.
   */
  private static boolean checkLinkInclusion(String link, Set<Matcher> inclusiveMatchers) {
    if (!inclusiveMatchers.isEmpty()) {
      for (Matcher inclusiveMatcher : inclusiveMatchers) {
        if (inclusiveMatcher.reset(link).matches()) {
          return true;
        }
      }
      return false;
    }
    return true;
  }
}
