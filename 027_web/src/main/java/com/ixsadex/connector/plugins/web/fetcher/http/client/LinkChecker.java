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

/**
 *
 * Handlings for exclude / include regexes, and tree restriction at the Link level.
 *
 */
public class LinkChecker {

  private static final Logger LOG = LoggerFactory.getLogger(LinkChecker.class);

  private final int linkCacheSize;
  private final boolean diagnosticMode;

  private final Set<String> excludeRegexes;
  
  private final Set<String> includeRegexes;
  
  private final Set<String> excludeExtRegexes;
  private final Set<String> includeExtRegexes;
  
  private final Set<String> treeRegexes;

  private final LRUSet<String> illegalLinksCache;
  private final LRUSet<String> legalLinksCache;

  private final WebConfig config;

  /**
   * Volatile because isLegalLink reads it through checkCompiled without holding the lock.
   */
  private volatile boolean compiled;

  // One set per thread, because Matcher instances aren't threadsafe.
  private ThreadLocal<Set<Matcher>> excludeMatchers;
  private ThreadLocal<Set<Matcher>> includeMatchers;
  private ThreadLocal<Set<Matcher>> excludeExtMatchers;
  private ThreadLocal<Set<Matcher>> includeExtMatchers;
  private ThreadLocal<Set<Matcher>> treeMatchers;

  boolean checkLinkLegality;

  @Inject
  public LinkChecker(WebConfig config) {
    this.linkCacheSize = 10000;
    this.diagnosticMode = config.diagnosticLogging();
    this.excludeExtRegexes = new HashSet<>();
    this.includeExtRegexes = new HashSet<>();
    this.excludeRegexes = new HashSet<>();
    this.includeRegexes = new HashSet<>();
    this.treeRegexes = new HashSet<>();

    this.illegalLinksCache = new LRUSet<>(this.linkCacheSize);
    this.legalLinksCache = new LRUSet<>(this.linkCacheSize);

    this.config = config;

    setupLinkLegality();
  }


  private void setupLinkLegality() {
    // Link exclusion
    boolean restrictToTree = config.properties().linkDiscoveryConfig().restrictToTree();

    List<String> excludeExt = config.properties().limitDocumentsConfig().excludeExtensions();
    List<String> includeExt = config.properties().limitDocumentsConfig().includeExtensions();
    List<String> excludeRegexes = config.properties().limitDocumentsConfig().excludeRegexes();
    List<String> includeRegexes = config.properties().limitDocumentsConfig().includeRegexes();

    // Legality checks are on only if some list is non-empty or tree restriction is set. Otherwise
    // compile() never runs and the matchers stay null, so isLegalLink must return before using
    // them.
    checkLinkLegality = !excludeExt.isEmpty()
      || !includeExt.isEmpty()
      || !excludeRegexes.isEmpty()
      || !includeRegexes.isEmpty()
      || restrictToTree;

    if (checkLinkLegality) {

      if (!excludeExt.isEmpty()) {
        this.addExcludeExtRegexes(
          this.makeExtRegexes(excludeExt.toArray(new String[]{}), false)
        );
      }
      if (!includeExt.isEmpty()) {
        this.addIncludeExtRegexes(makeExtRegexes(includeExt.toArray(new String[]{}), true));
      }

      if (null != excludeRegexes) {
        this.addExcludeRegexes(excludeRegexes.toArray(new String[]{}));
      }

      if (null != includeRegexes) {
        this.addIncludeRegexes(includeRegexes.toArray(new String[]{}));
      }

      if (restrictToTree) {
        try {
          this.addTreeRegexes(makeTreeRegexes(
            config.properties().startLinks().toArray(new String[]{}),
            config.properties().linkDiscoveryConfig().restrictToTreeIgnoredHostPrefixes().toArray(new String[]{}),
            config.properties().linkDiscoveryConfig().restrictToTreeAllowSubdomains(),
            config.properties().linkDiscoveryConfig().restrictToTreeUseHostAndPath()
          ));
        } catch (URISyntaxException e) {
          throw new WebConnectorException("Failed to initialize the LinkChecker", e);
        }
      }

      // Must follow every add* call, since each add* throws once compiled is true.
      compile();

      LOG.info("LinkChecker configuration: {}{} ", Utils.NEWLINE, Utils.addTabs(this.toString(), 1));
    }
  }


  /**
   * Adds one or more "exclude" regexes, applied once compiled. Any URLs matching
   * any of these regexes will not be crawled.
   *
   * @param regexStrs one or more exclude regex Strings
   * @throws IllegalStateException if already compiled
   */
  public synchronized void addExcludeRegexes(String... regexStrs) {
    this.checkCompiled(false);
    Collections.addAll(this.excludeRegexes, regexStrs);
  }

  /**
   * Adds one or more "include" regex Strings, applied once compiled. If any regexes
   * are specified, then URLs *must* match one of them in order to be crawled.
   *
   * @param regexStrs one or more include regex Strings
   * @throws IllegalStateException if already compiled
   */
  public synchronized void addIncludeRegexes(String... regexStrs) {
    this.checkCompiled(false);
    Collections.addAll(this.includeRegexes, regexStrs);
  }

  /**
   * Adds one or more "exclude" extension regexes, applied once compiled.
   * Any URLs matching any of these regexes will not be crawled
   *
   * @param regexStrs one or more exclude regex Strings
   * @throws IllegalStateException if already compiled
   */
  public synchronized void addExcludeExtRegexes(String... regexStrs) {
    this.checkCompiled(false);
    Collections.addAll(this.excludeExtRegexes, regexStrs);
  }

  /**
   * Adds one or more "include" extension regex Strings, applied once compiled.
   * If any regexes are specified, then the end of a URL *must* match one of them in order to be crawled.
   *
   * @param regexStrs one or more include regex Strings
   * @throws IllegalStateException if already compiled
   */
  public synchronized void addIncludeExtRegexes(String... regexStrs) {
    this.checkCompiled(false);
    Collections.addAll(this.includeExtRegexes, regexStrs);
  }

  /**
   * Adds one or more "tree" restriction regexes, applied once compiled. If any are specified,
   * then URLs *must* match one of them in order to be crawled.
   *
   * Tree regexes are typically derived from the start links.
   *
   * @param regexStrs one or more tree regex Strings
   * @throws IllegalStateException if already compiled
   */
  public synchronized void addTreeRegexes(String... regexStrs) {
    this.checkCompiled(false);
    Collections.addAll(this.treeRegexes, regexStrs);
  }


  /**
   * The getters return the backing sets themselves, not copies.
   */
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
   * Compiles the regexes.
   *
   * @throws IllegalStateException if already compiled
   */
  public synchronized void compile() {
    this.checkCompiled(false);
    
    excludeMatchers = Utils.makeThreadLocalMatchers(this.excludeRegexes);
    includeMatchers = Utils.makeThreadLocalMatchers(this.includeRegexes);
    // Extension and tree regexes match case-insensitively, while the plain include and exclude
    // regexes are case-sensitive.
    excludeExtMatchers = Utils.makeThreadLocalMatchers(this.excludeExtRegexes, Pattern.CASE_INSENSITIVE);
    includeExtMatchers = Utils.makeThreadLocalMatchers(this.includeExtRegexes, Pattern.CASE_INSENSITIVE);
    treeMatchers = Utils.makeThreadLocalMatchers(this.treeRegexes, Pattern.CASE_INSENSITIVE);
    this.compiled = true;
  }


  /**
   * Checks to see if a link is "legal" by the current configuration.
   * This entails, is it:
   * - Not represented by any exclude extension regexes
   * - Represented by any include extension regexes
   * - Not represented by any exclude URL regexes
   * - Represented by any include URL regexes
   * - Under the original URL's "tree", host and path, if applicable
   *
   * @param link The string representation of the link
   *
   * @return true if the link is legal according to the above statements; otherwise, false
   */
  public boolean isLegalLink(final String link) {
    // When legality checks are off, every link passes and compile() is not required.
    if (!checkLinkLegality) {
        return true;
    }

    this.checkCompiled(true);

    // Each verdict is cached after the first full check. This holds only because the regexes
    // cannot change once compiled. Each cache holds at most 10000 links.
    if (null != this.illegalLinksCache && this.illegalLinksCache.contains(link)) {
        return false;

    } else if (null != this.legalLinksCache && this.legalLinksCache.contains(link)) {
        return true;

    }

    // check the links by ext
    for (Matcher excludeExtMatcher : this.excludeExtMatchers.get()) {
        // matches() needs the whole input to match, which is why the extension regexes begin with
        // ".*". Exclude-extension regexes see the full link, while include-extension regexes see
        // only the last segment.
        if (excludeExtMatcher.reset(link).matches()) {
            if (null != this.illegalLinksCache) {
                this.illegalLinksCache.add(link);
            }

            if (this.diagnosticMode) {
                LOG.info("Link matches exclude-extension pattern: '{}'", link);
            }

            return false;

        }
    }

    final String linkEnd = getEndOfLink(link);
    
    if (!checkLinkInclusion(linkEnd, this.includeExtMatchers.get())) {
        if (null != this.illegalLinksCache) {
            this.illegalLinksCache.add(link);
        }

        if (this.diagnosticMode) {
            LOG.info("Link does not match any include-extension pattern: '{}'", link);
        }

        return false;
    }

    // check the included/excluded links
    for (Matcher excludeMatcher : this.excludeMatchers.get()) {
        if (excludeMatcher.reset(link).matches()) {
            if (null != this.illegalLinksCache) {
                this.illegalLinksCache.add(link);
            }

            if (this.diagnosticMode) {
                LOG.info("Link matches exclude pattern: '{}'", link);
            }

            return false;
        }
    }
    
    // Unlike the extension check, include regexes must match the entire link.
    if (!checkLinkInclusion(link, this.includeMatchers.get())) {
        if (null != this.illegalLinksCache) {
            this.illegalLinksCache.add(link);
        }

        if (this.diagnosticMode) {
            LOG.info("Link does not match any include pattern: '{}'", link);
        }

        return false;
    }

    // check the tree links
    if (!checkLinkInclusion(link, this.treeMatchers.get())) {
        if (null != this.illegalLinksCache) {
            this.illegalLinksCache.add(link);
        }

        if (this.diagnosticMode) {
            LOG.info("Link is outside of the tree: '{}'", link);
        }

        return false;
    }
    
    if (null != this.legalLinksCache) {
        this.legalLinksCache.add(link);
    }
    
    return true;
  } 
  

  
  /**
   * Clears the legal and illegal links caches if applicable.
   */
  public void clearCaches() {
    if (null != this.legalLinksCache) {
      this.legalLinksCache.clear();
    }

    if (null != this.illegalLinksCache) {
      this.illegalLinksCache.clear();
    }
  }


  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();
    str.append("linkCacheSize: ").append(this.linkCacheSize).append(Utils.NEWLINE);
    str.append("excludeExtRegexes:").append(Utils.NEWLINE);
    for (String excludeExtRegex : this.excludeExtRegexes) {
      str.append("\t").append("\"").append(excludeExtRegex).append("\"").append(Utils.NEWLINE);
    }

    str.append("includeExtRegexes:").append(Utils.NEWLINE);
    for (String includeExtRegex : this.includeExtRegexes) {
      str.append("\t").append("\"").append(includeExtRegex).append("\"").append(Utils.NEWLINE);
    }

    str.append("excludeRegexes:").append(Utils.NEWLINE);
    for (String excludeRegex : this.excludeRegexes) {
      str.append("\t").append("\"").append(excludeRegex).append("\"").append(Utils.NEWLINE);
    }

    str.append("includeRegexes:").append(Utils.NEWLINE);
    for (String includeRegex : this.includeRegexes) {
      str.append("\t").append("\"").append(includeRegex).append("\"").append(Utils.NEWLINE);
    }

    str.append("treeRegexes:").append(Utils.NEWLINE);
    for (String treeRegex : this.treeRegexes) {
      str.append("\t").append("\"").append(treeRegex).append("\"").append(Utils.NEWLINE);
    }

    return str.toString();
  }

  /**
   * For "pdf" (or ".pdf", which is not doubled) the exclusive form is ".*\Q.pdf\E$". The inclusive
   * form also accepts a last segment whose text after a dot is at least max(6, ext length)
   * characters, so "pdf" needs 6 or more, e.g. "/story.abcdefg". It also accepts a segment with no
   * dot at all, e.g. "/about".
   */
  public String[] makeExtRegexes(String[] extensions, boolean inclusive) {
    final String[] extRegexes = new String[extensions.length];

    for (int i = 0; i < extRegexes.length; i++) {
      final String ext = extensions[i];
      extRegexes[i] = inclusive ?
        ".*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$" + // ends with the extension
          "|.*\\.+[^\\.]{" + Math.max(6, ext.length()) + "}[^\\.]*$" + // text after the last dot too long to be an extension
          "|[^\\.]*$" :  // no dot at all, e.g. a path ending in /
        ".*" + Pattern.quote(ext.startsWith(".") ? ext : "." + ext) + "$";
    }

    return extRegexes;
  }

  private void checkCompiled(boolean shouldBeCompiled) {
    if (this.compiled != shouldBeCompiled) {
      throw new IllegalStateException(shouldBeCompiled ?
        "Not compiled yet, call compile()" :
        "Already compiled, make a new " + this.getClass().getSimpleName());
    }
  }


  /**
   * Derives treeRegexes to include in the crawl (effectively a smaller crawl-specific include regex set).
   *
   * @param startLinks The starting links of the crawl
   * @param ignoredHostPrefixes Any prefixes of the host within the URI to ignore, such as 'www'
   * @param allowSubdomains Whether subdomains of the host should be included
   * @param useHostAndPath Whether or not to use both host and path, or just host, in treeRegexes
   *
   * @throws URISyntaxException if a start link is not a valid URI
   */
  public static String[] makeTreeRegexes(final String[] startLinks, final String[] ignoredHostPrefixes,
                                         final boolean allowSubdomains, final boolean useHostAndPath) throws URISyntaxException {
    final Set<String> treeRegexes = new HashSet<>();

    for (String startLink : startLinks) {
      final URI uri = new URI(Utils.encodeURL(startLink));
      String host = makeTreeRegexHost(uri.getHost(), ignoredHostPrefixes, allowSubdomains);
      final int port = uri.getPort();
      final String path = null == uri.getPath() ? ""
          : uri.getPath().isEmpty() ? "(?:/|$)" : Pattern.quote(uri.getPath());
      final String scheme = uri.getScheme();

      treeRegexes.add(
        (null == scheme ? "" : scheme + "://") // initial scheme:// join
          + (null == host ? path : // initial
          host // host
            + (port > 0 ? ":" + port : "(?::[0-9]{1,5})?") // ignoreable : port join
            + (useHostAndPath ? path : "(?:/|$)") // middle join
            + ".*" // final path wildcard
      ));
    }

    return treeRegexes.toArray(new String[treeRegexes.size()]);
  }

  /**
   * Strips off ignoredHostPrefixes and potentially prepend allowSubdomains regex
   *
   * @param host The host of the original Start Link
   * @param ignoredHostPrefixes The prefixes to be ignored
   * @param allowSubdomains Whether or not to allow subdomains
   *
   * @return the host regex, or null if the host is null
   */
  private static String makeTreeRegexHost(String host, final String[] ignoredHostPrefixes,
                                          final boolean allowSubdomains) {

    if (null != host) {

      if (null == ignoredHostPrefixes || 0 == ignoredHostPrefixes.length) {
        host = Pattern.quote(host);

      } else {
        boolean didReplace = false;

        final StringBuilder ihpQuoted = new StringBuilder();
        for (int i = 0; i < ignoredHostPrefixes.length; i++) {
          final String ignoredHostPrefix = ignoredHostPrefixes[i];

          // prevents unnecessary replacement if more than one prefix matches
          if (!didReplace && host.startsWith(ignoredHostPrefix)) {
            // startsWith guarantees the quoted prefix is removed only from the front. Only the
            // first matching prefix is stripped, but every prefix becomes an optional alternative
            // in front of the remaining host.
            host = host.replaceFirst(Pattern.quote(ignoredHostPrefix), "");
            didReplace = true;
          }

          ihpQuoted.append(Pattern.quote(ignoredHostPrefix));

          if (i < ignoredHostPrefixes.length - 1) {
            ihpQuoted.append("|");
          }
        }

        host = "(?:" + ihpQuoted.toString() + ")?" + Pattern.quote(host);
      }

      if (allowSubdomains) {
        // Allows zero or more leading labels, so "example.com" also admits "a.b.example.com".
        host = "(?:[a-zA-Z0-9\\-]+\\.)*" + host;
      }
    }

    return host;
  }


  /**
   * Gets the end part of the link, from the last / or \ (e.g. "http://yahoo.org/news.html" -> "/news.html"),
   * or "/" when that slash ends the "://" after a scheme (e.g. "http://yahoo.org" -> "/")
   *
   * @param link The original link
   *
   * @return the end of the link
   */
  private static String getEndOfLink(final String link) {
    int start = 0;
    final char[] linkC = link.toCharArray();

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
   * Returns true if there are no inclusiveMatchers or if the linkEnd matches one of the inclusiveMatchers
   *
   * @param linkEnd     The end of the link
   * @param inclusiveMatchers The inclusive Matchers to check
   *
   * @return if the link is included per the above rules
   */
  private static boolean checkLinkInclusion(final String linkEnd, final Set<Matcher> inclusiveMatchers) {
    // check the link end if there are inclusives
    if (!inclusiveMatchers.isEmpty()) {

      for (Matcher inclusiveMatcher : inclusiveMatchers) {
        if (inclusiveMatcher.reset(linkEnd).matches()) {
          return true;
        }
      }

      return false;
    }

    else {
      return true;
    }
  }

}
