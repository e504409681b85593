/*
 * Excludes a parsed object when the value at any configured path does not pass that path's
 * checker. At construction the exclusion entries are grouped by path, and each group becomes one
 * RegexChecker configured with exclusive regexes. The map is only read afterwards. Paths that are
 * missing or fail to resolve never cause exclusion.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.resolver;

import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.limit.ExclusionVariables;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.JsonPathParser;
import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.schema.Builder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RegexFilterer {

  private Map<String, RegexChecker> regexCheckerMap;

  @Inject
  public RegexFilterer(final RestConfig config) {
    buildRegexCheckerMap(config);

  }

  private Map<String, Set<String>> buildMapOfExcludedPaths(final RestConfig config) {
    final Map<String, Set<String>> excludedPaths = new HashMap<>();
    final List<ExclusionVariables> exclusionConfigList = config.properties().limitDocuments().excludeByRegex();

    for (final ExclusionVariables exclusionVariable : exclusionConfigList) {
      // Entries sharing a path are merged; e.g. (name, "a.*") and (name, "b.*") give {name:
      // {"a.*", "b.*"}}, and a repeated regex for the same path collapses in the set.
      if (excludedPaths.containsKey(exclusionVariable.key())) {
        excludedPaths.get(exclusionVariable.key()).add(exclusionVariable.value());
      } else {
        excludedPaths.put(exclusionVariable.key(), new HashSet<>(Collections.singleton(exclusionVariable.value())));
      }
    }
    return excludedPaths;
  }

  private void buildRegexCheckerMap(final RestConfig config) {
    this.regexCheckerMap = new HashMap<>();

    final Map<String, Set<String>> excludedPaths = buildMapOfExcludedPaths(config);
    // One checker per distinct path, so an object is tested once per path regardless of how many
    // regexes it has.
    excludedPaths.forEach((key, value) -> regexCheckerMap.put(key, configureRegex(value)));
  }

  private RegexChecker configureRegex(final Set<String> regularExpressions) {
    final RegexConfig regexConfig = Builder.create(RegexConfig.class)
        .set(RegexConfig::regexConfig,
            Builder.create(RegexConfig.Properties.class)
                .set(RegexConfig.Properties::exclusiveRegexes, regularExpressions)
                .get())
        .get();

    // The checker takes only the inner properties, which carry the grouped regexes as exclusive
    // patterns.
    return new RegexChecker(regexConfig.regexConfig());
  }

  public boolean isExcluded(final ParsedObject parsedObject) {
    // anyMatch stops at the first path whose value fails; with no configured paths it returns
    // false. HashMap order is unspecified, which changes only which paths get looked up before the
    // stop, not the result.
    return this.regexCheckerMap.entrySet().stream().anyMatch(regexCheckerEntry -> {
      final String key = regexCheckerEntry.getKey();
      final Object responseValue = parseObject(parsedObject, key);
      if (responseValue != null) {
        final RegexChecker checker = regexCheckerEntry.getValue();
        // The value is checked through its toString form, so numbers and nested structures are
        // matched as text; a failed check means the object is excluded.
        return !checker.apply(responseValue::toString).passed();
      }
      return false;
    });
  }

  /**
   * The same error handling as in the size filterer: a lookup failure is logged and the path is
   * skipped.
   */
  private Object parseObject(final ParsedObject parsedObject, final String key) {
    try {
      return JsonPathParser.parseObject(parsedObject.mapObject(), key);
    } catch (Exception exception) {
      log.error("Error checking response for exclusion key {} for object id {} - {}", key, parsedObject.objectId(),
          exception.getMessage());
      return null;
    }
  }
}
