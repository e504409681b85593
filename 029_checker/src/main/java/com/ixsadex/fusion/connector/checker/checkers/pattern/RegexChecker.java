/*
 * Fails a name that fully matches any configured exclusion regex, or that matches none of the
 * inclusion regexes when some are configured. The configured sets are compiled without flags, so
 * matching is case-sensitive, and specificCheck records each outcome in the inherited caches.
 */
package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;

import java.util.Set;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checker implementation that allows for matched named inputs to be included or excluded
 * based on the inclusive or exclusive regular expressions identified in the configuration.
 */
public class RegexChecker extends AbstractPatternChecker<RegexConfig> {
  private static final Logger logger = LoggerFactory.getLogger(RegexChecker.class);

  public static final String MATCHES_EXCLUSION_REGEX = "matches-exclusion-regex";
  public static final String DOES_NOT_MATCH_INCLUSIVE_REGEX = "does-not-match-inclusive-regex";

  private final Set<String> excludeRegexes;
  private final Set<String> includeRegexes;
  private ThreadLocal<Set<Matcher>> excludeMatchers;
  private ThreadLocal<Set<Matcher>> includeMatchers;

  public RegexChecker(RegexConfig.Properties regexConfig) {
    super(regexConfig.regexCacheSize());
    excludeRegexes = regexConfig.exclusiveRegexes();
    includeRegexes = regexConfig.inclusiveRegexes();
    // Because matches() must cover the whole name, an exclusion "tmp" does not reject "a/tmp/b",
    // while ".*tmp.*" does.
    excludeMatchers = makeThreadLocalMatchers(excludeRegexes);
    includeMatchers = makeThreadLocalMatchers(includeRegexes);
  }

  @Override
  protected CheckerResult specificCheck(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();

    // Exclusions are tested first, so a name matching both an exclusion and an inclusion fails
    // with the exclusion reason.
    for (Matcher excludeMatcher : excludeMatchers.get()) {
      if (excludeMatcher.reset(name).matches()) {
        illegalLinksCache.ifPresent(stringStringCache -> stringStringCache.put(name, MATCHES_EXCLUSION_REGEX));
        logger.debug("Name matches exclude pattern: '{}'", name);
        return FailedCheckerResult.failedResult(MATCHES_EXCLUSION_REGEX);
      }
    }

    // An empty inclusion set passes every name that is not excluded.
    if (!checkInclusion(name, includeMatchers.get())) {
      illegalLinksCache.ifPresent(stringStringCache -> stringStringCache.put(name, DOES_NOT_MATCH_INCLUSIVE_REGEX));
      logger.debug("Name does not match any include regex: '{}'", name);
      return FailedCheckerResult.failedResult(DOES_NOT_MATCH_INCLUSIVE_REGEX);
    }

    // Passes are stored under the name alone, so a later input with the same name gets this result
    // without running the matchers again.
    legalLinksCache.ifPresent(stringBooleanCache -> stringBooleanCache.put(name, true));
    return new PassedCheckerResult();
  }
}
