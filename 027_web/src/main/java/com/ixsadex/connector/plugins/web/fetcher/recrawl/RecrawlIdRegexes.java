package com.ixsadex.connector.plugins.web.fetcher.recrawl;

import com.ixsadex.connector.plugins.web.config.RecrawlRulesConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Recrawls an input when its ID fully matches any configured regex; matches() needs the whole ID
 * to match.
 */
public class RecrawlIdRegexes implements RecrawlRule {

	private final ThreadLocal<Set<Matcher>> matchers;

	public RecrawlIdRegexes(RecrawlRulesConfig config) {

		// The regexes keep their case: lowercasing would turn an escape such as \D or \S into
		// its opposite class. Matching is case-insensitive anyway.
		final Set<String> regexes = config.refreshIDRegexes().stream()
								.collect(Collectors.toSet());
		this.matchers = makeThreadLocalMatchers(regexes);
	}

	@Override
	public boolean shouldRecrawl(FetchInput input) {
		// Inputs without an ID are never recrawled by this rule.
		return input.hasId() && recrawlIDRegex(input.getId());
	}

	// re-crawl if the ID matches any of the refresh ID regexes
	private boolean recrawlIDRegex(final String id) {

		// These matcher objects are not thread-safe.
		for (final Matcher m : this.matchers.get()) {
			if (m.reset(id).matches()) return true;
		}
		return false;
	}

	/**
	 * Matcher keeps state between calls, so each thread compiles its own set.
	 */
	private ThreadLocal<Set<Matcher>> makeThreadLocalMatchers(Set<String> regexes) {

		// one set of matchers per thread
		return ThreadLocal.withInitial(() -> {
			Set<Matcher> localMatchers = new LinkedHashSet<>(regexes.size());
			for (final String regex : regexes) {
				localMatchers.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(""));
			}
			return localMatchers;
		});
	}
}
