/*
 * Fails a name whose file extension is excluded, or that has no included extension when inclusions
 * are configured, matching without regard to case. makeExtRegexes turns each configured extension
 * into one regular expression, and specificCheck tests exclusions first, so exclusion wins, then
 * records the outcome in the inherited caches.
 */
package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checker implementation that allows for matched named inputs to be included or excluded
 * based on the inclusive or exclusive extensions identified in the configuration.
 */
public class ExtensionChecker extends AbstractPatternChecker<ExtensionConfig> {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionChecker.class);

  public static final String EXCLUDED_EXTENSION = "excluded-extension";
  public static final String NOT_INCLUDED_EXTENSION = "not-included-extension";

  private final Set<String> excludeExtRegexes;
  private final Set<String> includeExtRegexes;
  private ThreadLocal<Set<Matcher>> excludeExtMatchers;
  private ThreadLocal<Set<Matcher>> includeExtMatchers;

  public ExtensionChecker(ExtensionConfig.Properties extensionConfig) {
    super(extensionConfig.regexCacheSize());
    includeExtRegexes = makeExtRegexes(extensionConfig.includedFileExtensions(), true);
    excludeExtRegexes = makeExtRegexes(extensionConfig.excludedFileExtensions(), false);
    excludeExtMatchers = makeThreadLocalMatchers(excludeExtRegexes, Pattern.CASE_INSENSITIVE);
    includeExtMatchers = makeThreadLocalMatchers(includeExtRegexes, Pattern.CASE_INSENSITIVE);
  }

  /**
   * A single leading dot is stripped and the rest is quoted literally. The exclusive form matches
   * only a name ending in the extension: "log" matches "app.log" but not "app.log1". The inclusive
   * form also allows trailing characters after the extension that are not whitespace, '^',
   * backslash or dot, so "txt" matches "a.txt" and "a.txt2" but not "a.txt.bak".
   */
  public static Set<String> makeExtRegexes(Set<String> extensions, boolean inclusive) {
    final Set<String> extRegexes = new HashSet<>(extensions.size());
    extensions.forEach(ext -> extRegexes.add(inclusive ?
        ".*[\\.]((" + Pattern.quote(ext.startsWith(".") ? ext.substring(1) : ext) + ")$|(" +
            Pattern.quote(ext.startsWith(".") ? ext.substring(1) : ext) + ")[^\\s^\\\\.]*$)" :
        ".*[\\.]((" + Pattern.quote(ext.startsWith(".") ? ext.substring(1) : ext) + ")$)"));
    return extRegexes;
  }

  @Override
  protected CheckerResult specificCheck(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();

    // An exclusion match ends the check before inclusions are tested, and its reason is cached for
    // the name.
    for (Matcher excludeExtMatcher : excludeExtMatchers.get()) {
      if (excludeExtMatcher.reset(name).matches()) {
        illegalLinksCache.ifPresent(stringStringCache -> stringStringCache.put(name, EXCLUDED_EXTENSION));
        logger.debug("Name matches exclude-extension pattern: '{}'", name);
        return FailedCheckerResult.failedResult(EXCLUDED_EXTENSION);
      }
    }

    // With no included extensions configured, checkInclusion lets every name that is not already
    // excluded pass.
    if (!checkInclusion(name, includeExtMatchers.get())) {
      illegalLinksCache.ifPresent(stringStringCache -> stringStringCache.put(name, NOT_INCLUDED_EXTENSION));
      logger.debug("Name does not match any include-extension pattern: '{}'", name);
      return FailedCheckerResult.failedResult(NOT_INCLUDED_EXTENSION);
    }

    // Only names that pass both stages are remembered as legal.
    legalLinksCache.ifPresent(stringBooleanCache -> stringBooleanCache.put(name, true));
    return new PassedCheckerResult();
  }
}
