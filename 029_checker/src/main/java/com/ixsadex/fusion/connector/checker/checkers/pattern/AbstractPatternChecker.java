/*
 * Shared base for name-based checkers: apply rejects a null name, answers from two optional caches
 * keyed by the name, and otherwise calls the subclass's specificCheck, which records its outcome
 * in those caches. Subclasses build per-thread matcher sets with makeThreadLocalMatchers and test
 * inclusion with checkInclusion.
 */
package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;
import com.ixsadex.fusion.schema.Model;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The abstract class for pattern checker.
 * It provides the basic functionality to process the input values and caching.
 */
public abstract class AbstractPatternChecker<C extends Model> implements Checker<NamedCheckerInput, C> {

  // Name -> Reason for failed check.
  protected final Optional<Cache<String, String>> illegalLinksCache;
  /**
   * Holds names that previously passed; only the value true counts as a hit.
   */
  protected final Optional<Cache<String, Boolean>> legalLinksCache;

  /**
   * A cache size of zero or less leaves both caches empty, so every call reaches specificCheck.
   */
  public AbstractPatternChecker(int cacheSize) {
    legalLinksCache = createCache(cacheSize);
    illegalLinksCache = createCache(cacheSize);
  }

  protected static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes) {
    return makeThreadLocalMatchers(regexes, 0);
  }
  
  protected static ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes, int flags) {
    // Matcher objects are stateful and not thread-safe, so each thread compiles its own set on its
    // first get(); the empty input is a placeholder that reset replaces. The LinkedHashSet keeps
    // the configured iteration order.
    return ThreadLocal.withInitial(() -> {
      Set<Matcher> matchers = new LinkedHashSet<>(regexes.size());
      for (String regex : regexes) {
        matchers.add(Pattern.compile(regex, flags).matcher(""));
      }
      return matchers;
    });
  }

  /**
   * matches() requires the whole id to match a pattern, not just a substring; an empty set admits
   * every id.
   */
  protected static boolean checkInclusion(String id, Set<Matcher> inclusiveMatchers) {
    if (!inclusiveMatchers.isEmpty()) {
      for (Matcher inclusiveMatcher : inclusiveMatchers) {
        if (inclusiveMatcher.reset(id).matches()) {
          return true;
        }
      }
      return false;
    }
    // no inclusive regex's were defined.
    return true;
  }

  @SuppressWarnings("UnstableApiUsage")
  private <K, V> Optional<Cache<K, V>> createCache(int cacheSize) {
    return cacheSize > 0 ? Optional.of(CacheBuilder.newBuilder().maximumSize(cacheSize).build()) : Optional.empty();
  }

  protected abstract CheckerResult specificCheck(NamedCheckerInput namedCheckerInput);

  @Override
  public CheckerResult apply(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();
    // if the name is null, we can't match. return with failed check
    if (null == name) {
      return FailedCheckerResult.failedResult(INVALID_ITEM);
    }
    // check if we have the given link cached
    String illegalReason = illegalLinksCache.isPresent() ? illegalLinksCache.get().getIfPresent(name) : null;
    // The failure cache is checked before the pass cache, and a cached reason is returned as is,
    // so the result for a name stays fixed until its entry is evicted.
    if (null != illegalReason) {
      return FailedCheckerResult.failedResult(illegalReason);
    } else if (legalLinksCache.isPresent() && Boolean.TRUE.equals(legalLinksCache.get().getIfPresent(name))) {
      return new PassedCheckerResult();
    }
    // run custom check
    return specificCheck(namedCheckerInput);
  }
}
