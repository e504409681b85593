/*
 * Runs each configured nested SQL query for one primary-key value on a pooled worker thread and
 * merges the rows they return into one map. Queries are submitted in list order and numbered from
 * 1, and that number forms each query's field prefix. The caller then waits on each result in
 * turn, up to the configured timeout in minutes. The key is either written into the SQL text or
 * bound as a parameter. The pool lives as long as the resolver, so close must be called to release
 * its threads.
 */
package com.ixsadex.connector.plugins.jdbc.client.nestedquery;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.jdbc.client.Client;
import com.ixsadex.connector.plugins.jdbc.client.row.JdbcRows;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcException;
import com.ixsadex.connector.plugins.jdbc.exception.JdbcRuntimeException;
import com.ixsadex.connector.plugins.jdbc.fetcher.configurator.ConfigWrapper;
import com.ixsadex.connector.plugins.jdbc.input.JdbcNestedQuery;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes nested queries and allows parallel processing.
 */
public class DefaultNestedQueryResolver implements NestedQueryResolver {
  private static final Logger logger = LoggerFactory.getLogger(DefaultNestedQueryResolver.class);

  private final Client client;
  private final ConfigWrapper configWrapper;
  private final ExecutorService executorService;

  @Inject
  public DefaultNestedQueryResolver(final Client client,
                                    final ConfigWrapper configWrapper) {
    this.client = client;
    this.configWrapper = configWrapper;
    // The pool holds maxConnections() + 1 threads, so with the default of 20 up to 21 nested
    // queries run at once and any further tasks queue.
    this.executorService = Executors.newFixedThreadPool(configWrapper.maxConnections() + 1);
  }

  @Override
  public Map<String, List<Object>> getNestedQueries(final String primaryKey,
                                                    final Set<String> knownColumns) throws JdbcException {
    // fast-fail
    if (!configWrapper.hasNestedQueries()) {
      // When no nested queries are configured, no task is submitted and no builder is made.
      return Collections.emptyMap();
    }

    try {
      final ImmutableMap.Builder<String, List<Object>> results = ImmutableMap.builder();
      // The mapping lambda shares this counter, and incrementAndGet makes the first index 1, so
      // prefixes run nestedField1, nestedField2 and so on.
      final AtomicInteger counter = new AtomicInteger(0);

      // Collecting all futures before waiting on any lets the queries run in parallel; a single
      // lazy stream that submitted and then waited on each element would run them one after
      // another.
      final List<Future<Map<String, List<Object>>>> tasks =
          configWrapper.nestedQueries().stream()
              .map(query -> {
                final int index = counter.incrementAndGet();
                return executorService.submit(() -> executeAndFetchRows(query, primaryKey, knownColumns, index));
              })
              .collect(Collectors.toList());

      tasks
          .stream()
          .map(future -> {
            try {
              // The timeout applies to each wait separately, so a later query gets its own full
              // timeout after earlier waits end.
              return future.get(configWrapper.nestedQueryTimeOut(), TimeUnit.MINUTES);
            } catch (final Exception e1) {
              // A lambda can't throw checked exceptions, so a timeout, interruption or task
              // failure is wrapped here and then rewrapped as JdbcException by the outer catch.
              throw JdbcRuntimeException.create(e1.getMessage(), e1);
            }
          }).forEach(results::putAll);

      // Guava's builder throws if two results share a key, and that error also ends as a
      // JdbcException.
      return results.build();

    } catch (final Exception e) {
      throw JdbcException.create(e.getMessage(), e);
    }
  }

  private Map<String, List<Object>> executeAndFetchRows(final String query,
                                                        final String primaryKey,
                                                        final Set<String> knownColumns,
                                                        final int index) throws Exception {
    final String nestedFieldPrefix = String.format("nestedField%s", index);
    // A key of digits alone can't change the SQL, so it stays in the text, where every database
    // reads it as a number. Any other key is bound as a parameter to the ? marker that stands for
    // each ${id}, quoted or not, so its text never becomes SQL.
    final boolean bound = !primaryKey.matches("-?\\d+");
    // For example, key abc and the condition a='${id}' OR b=${id} give a=? OR b=? with parameters
    // [abc, abc], while key 42 gives a='42' OR b=42.
    final String nestedQuery = bound
        ? query.replace("'${id}'", "?").replace("${id}", "?") : query.replace("${id}", primaryKey);
    // The count is taken on the original text, where each ${id}, quoted or not, became exactly one
    // ?, so it matches the number of markers.
    final List<String> parameters =
        Collections.nCopies(bound ? StringUtils.countMatches(query, "${id}") : 0, primaryKey);

    final JdbcNestedQuery jdbcNestedQuery =
        JdbcNestedQuery.builder()
            .query(nestedQuery)
            .parameters(parameters)
            .fetchSize(configWrapper.batchSize())
            .knownColumns(knownColumns)
            .fieldPrefix(nestedFieldPrefix)
            .build();

    // Try-with-resources closes the rows even when fetch throws.
    try (final JdbcRows jdbcRows = client.executeNestedQuery(jdbcNestedQuery)) {
      return jdbcRows.fetch();
    }
  }

  @Override
  public void close() {
    try {
      executorService.shutdown();
      // shutdown lets running queries finish, and after waiting up to one minute shutdownNow
      // interrupts whatever is left; any error, such as interruption while waiting, is only
      // logged.
      executorService.awaitTermination(1, TimeUnit.MINUTES);
      executorService.shutdownNow();
    } catch (final Exception e) {
      logger.error("Error while shutting down executor service", e);
    }
  }
}
