package com.ixsadex.connector.plugins.solr.util;

import com.ixsadex.connector.plugins.solr.config.AdvancedSolrQueryProperties;
import com.ixsadex.connector.plugins.solr.config.SolrQueryProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import lombok.extern.slf4j.Slf4j;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Builder for constructing SolrQuery objects based on plugin configuration.
 * <p>
 * It handles:
 * <ul>
 *   <li>Query string configuration</li>
 *   <li>Filter query application</li>
 *   <li>Sort field configuration</li>
 *   <li>Field list specification</li>
 *   <li>Query parser configuration</li>
 *   <li>Pagination setup (cursor mark vs offset-based)</li>
 * </ul>
 * </p>
 *
 */
@Singleton
@Slf4j
public class SolrQueryBuilder {
  public static final boolean DEFAULT_USE_CURSOR_MARK = true;

  /**
   * Build a complete SolrQuery with basic configuration.
   * This is a convenience method that applies all common settings.
   * Uses default pagination strategy (cursor mark enabled).
   *
   * @param qProps Query properties containing all query settings
   * @return Configured SolrQuery ready for execution
   */
  public SolrQuery buildInitialQuery(SolrQueryProperties qProps) {
    // A null advanced config means cursor mark paging, per DEFAULT_USE_CURSOR_MARK.
    return buildInitialQuery(qProps, null);
  }

  /**
   * Build a complete SolrQuery with advanced configuration options.
   * This method applies all query settings plus advanced options like pagination strategy.
   *
   * @param qProps Query properties containing all query settings
   * @param advancedProps Optional advanced properties (cursor mark setting, etc.)
   * @return Configured SolrQuery ready for execution
   */
  public SolrQuery buildInitialQuery(SolrQueryProperties qProps, AdvancedSolrQueryProperties advancedProps) {
    SolrQuery query = new SolrQuery();

    // Apply all query settings (private methods with null checks internally)
    query.setQuery(qProps.query());

    // Set filter queries (fq)
    addFilterQueries(query, qProps.filterQueries());

    // Set sort
    applySort(query, qProps.sort());

    // Set field list
    applyFieldList(query, qProps.fieldList());

    // Set query parser
    applyQueryParser(query, qProps.queryParser());

    // Set batch size
    query.setRows(qProps.batchSize());

    // Set request handler
    query.setRequestHandler(qProps.requestHandler());

    // Configure pagination (cursor mark vs offset)
    configurePagination(query, qProps, advancedProps);

    log.info("Built Solr query: {}", query.toString());
    return query;
  }

  /**
   * Add filter queries (fq parameters) to the query.
   * Filters are applied AFTER the main query and are cached separately.
   *
   * @param query SolrQuery to modify
   * @param filterQueries List of filter queries
   */
  private void addFilterQueries(SolrQuery query, List<String> filterQueries) {
    if (filterQueries == null || filterQueries.isEmpty()) {
      return;
    }

    // Null and blank entries are skipped, and each filter is trimmed before it is added.
    for (String fq : filterQueries) {
      if (fq != null && !fq.trim().isEmpty()) {
        query.addFilterQuery(fq.trim());
      }
    }
  }

  /**
   * Apply sort configuration to the query.
   * <p>
   * If no sort is specified, <b>no sort clause is applied</b>. This is the expected behavior:
   * <ul>
   *   <li><b>Without cursor mark:</b> Uses offset-based pagination (rows + start) without sorting.
   *       Results may be inconsistent if documents are added/removed during iteration.</li>
   *   <li><b>With cursor mark:</b> Cursor mark configuration will automatically ensure 'id asc'
   *       is added to make the query deterministic. See {@link #ensureUniqueKeyInSort} for details.</li>
   * </ul>
   * </p>
   *
   * @param query SolrQuery to modify
   * @param sort Sort expression (null if no sort is specified)
   */
  private void applySort(SolrQuery query, String sort) {
    if (sort == null || sort.trim().isEmpty()) {
      // No sort specified - field will be omitted (not set to null/empty)
      return;
    }

    // Parse and apply sort
    applySortToQuery(query, sort.trim());
  }

  /**
   * Apply field list specification to the query.
   * Specifies which fields to return in the response.
   *
   * @param query SolrQuery to modify
   * @param fieldList Comma-separated list of field names (null or empty = all fields)
   */
  private void applyFieldList(SolrQuery query, String fieldList) {
    if (fieldList == null || fieldList.trim().isEmpty()) {
      return; // Return all fields by default
    }

    // Trim the field list
    String trimmedFieldList = fieldList.trim();

    // Ensure "id" field is included (if not "*")
    String correctedFieldList = ensureIdFieldInList(trimmedFieldList);

    query.setFields(correctedFieldList);
  }

  /**
   * Ensure the "id" field is included in the field list.
   *
   * @param fieldList User-specified field list (comma-separated or "*")
   * @return Field list guaranteed to include "id" field
   */
  private String ensureIdFieldInList(String fieldList) {
    // "*" means all fields - id is included automatically
    if (Arrays.stream(fieldList.split("[\\s,]+")).anyMatch("*"::equals)) {
      return fieldList;
    }

    // Parse field list and check if "id" is present
    Set<String> fields = Arrays.stream(fieldList.split(","))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toSet());

    // If id is already in the list, return as-is
    if (fields.contains("id")) {
      return fieldList;
    }

    // Auto-add "id" field to the comma-delimited list
    log.debug("Auto-added 'id' field to field list: {}", fieldList);
    // Example: "title, author" becomes "title, author,id". The original spacing is kept.
    return fieldList + ",id";
  }

  /**
   * Apply query parser specification to the query.
   * <p>
   * Query parsers define how the query string is interpreted:
   * <ul>
   *   <li><b>edismax</b> - Extended DisMax parser for user-friendly search syntax</li>
   *   <li><b>lucene</b> - Standard Lucene query syntax (field:value, AND, OR, etc.)</li>
   *   <li><b>dismax</b> - DisMax parser (simpler than edismax, no field-specific searches)</li>
   *   <li>Custom parsers - Any parser registered in your Solr schema</li>
   * </ul>
   * </p>
   *
   * @param query SolrQuery to modify
   * @param queryParser Query parser name (null = use Solr default)
   */
  private void applyQueryParser(SolrQuery query, String queryParser) {
    if (queryParser == null || queryParser.trim().isEmpty()) {
      return; // Use Solr's default query parser
    }

    // Set query parser via the 'defType' parameter (standard Solr convention)
    query.set("defType", queryParser.trim());
    log.debug("Set query parser: {}", queryParser);
  }

  /**
   * Configure pagination strategy (cursor mark vs offset-based).
   * <p>
   * Strategy Selection:
   * - Uses cursor mark if enabled in the advanced properties, or by default when not configured
   * - Uses offset-based pagination if cursor mark is explicitly disabled
   * </p>
   *
   * @param query SolrQuery to modify
   * @param qProps Query properties containing the sort configuration
   * @param advancedProps Advanced properties (may be null, will use defaults)
   */
  private void configurePagination(SolrQuery query, SolrQueryProperties qProps,
      AdvancedSolrQueryProperties advancedProps) {
    boolean useCursorMark = shouldUseCursorMark(advancedProps);

    if (useCursorMark) {
      configureCursorMarkPagination(query, qProps);
    } else {
      configureOffsetPagination(query);
    }
  }

  /**
   * Determine if cursor mark pagination should be used based on configuration.
   * Cursor mark requires a "id" field that is unique across the index for deterministic pagination.
   *
   * @param advancedProps Advanced properties (may be null)
   * @return true if cursor mark should be used
   */
  private boolean shouldUseCursorMark(AdvancedSolrQueryProperties advancedProps) {
    // Use provided value or default
    if (advancedProps != null && advancedProps.useCursorMark() != null) {
      // Boolean is unboxed here; only a non-null value overrides the default.
      return advancedProps.useCursorMark();
    }
    return DEFAULT_USE_CURSOR_MARK;
  }

  /**
   * Configure cursor mark-based pagination.
   * Cursor marks require:
   * 1. A sort clause must exist (enforced by ensureUniqueKeyInSort)
   * 2. The initial cursor mark value of "*"
   *
   * @param query SolrQuery to modify
   * @param qProps Query properties (for the sort configuration)
   */
  private void configureCursorMarkPagination(SolrQuery query, SolrQueryProperties qProps) {
    // Ensure unique key field is in the sort (required for cursor mark)
    ensureUniqueKeyInSort(query, qProps);

    // Set initial cursor mark value
    query.set("cursorMark", "*");

    log.info("Initialized cursor mark pagination");
  }

  /**
   * Ensure the unique key field is included in the sort clause when cursor mark pagination is used.
   * <p>
   * Automatic Behavior:
   * <ul>
   *   <li><b>No sort specified:</b> Adds 'id asc' as the default sort</li>
   *   <li><b>Sort specified without unique key:</b> Appends 'id asc' to the existing sort</li>
   *   <li><b>Sort already includes unique key:</b> No modification needed</li>
   * </ul>
   * </p>
   * <p>
   * Why this is necessary:
   * Solr cursor mark requires a deterministic sort order for consistent pagination.
   * Without a unique key in the sort, Solr cannot reliably return subsequent pages,
   * leading to inconsistent or incomplete results as documents might move positions
   * between pagination requests.
   * </p>
   * <p>
   * The sort property is optional for cursor mark queries.
   * If it is omitted, this method will add 'id asc' automatically.
   * </p>
   *
   * @param query The SolrQuery to modify
   * @param qProps Query properties containing the sort configuration
   */
  private void ensureUniqueKeyInSort(SolrQuery query, SolrQueryProperties qProps) {
    // Check if sort was specified in the configuration properties
    String sort = qProps.sort();
    boolean hasSortSpecified = sort != null && !sort.trim().isEmpty();

    // Case 1: No sort specified at all - add default 'id asc'
    if (!hasSortSpecified) {
      // With no user sort the query has no clauses yet, so id asc becomes the only sort.
      query.addSort("id", SolrQuery.ORDER.asc);
      log.info("Cursor mark pagination requires sort - added default: id asc");
      return;
    }

    // Case 2: Sort specified but might not include "id" - check and append if needed
    // Check if the query already has a sort that includes this field
    if (!sortContainsUniqueKey(query)) {
      // Sort exists but doesn't include unique key - append it
      query.addSort("id", SolrQuery.ORDER.asc);
      log.info("Added 'id asc' to user-specified sort '{}' to ensure cursor mark compatibility", sort);
    }
    // Case 3: Sort already includes unique key - no action needed
  }

  /**
   * Configure offset-based pagination.
   * This is the traditional Solr pagination approach using 'rows' and 'start' parameters.
   * <p>
   * Note: If a sort clause was provided, it has already been applied by applySort().
   * If no sort was provided, the query will have no sort clause (field omitted).
   * This is valid for offset-based pagination.
   * </p>
   *
   * @param query SolrQuery to modify
   */
  private void configureOffsetPagination(SolrQuery query) {
    // Offset paging starts explicitly at row 0; the caller advances start by rows.
    query.setStart(0);
    log.info("Initialized offset pagination");
  }

  /**
   * Parse and apply sort clause to the query.
   * Supports multiple formats:
   * - "field" (defaults to ascending)
   * - "field asc" or "field desc"
   * - "field1 asc,field2 desc" (multiple fields)
   *
   * @param query SolrQuery to modify
   * @param sortSpec Sort specification string
   */
  private void applySortToQuery(SolrQuery query, String sortSpec) {
    // Split into multiple sort clauses if needed
    String[] sortClauses = sortSpec.split(",");

    for (String sortClause : sortClauses) {
      String trimmedClause = sortClause.trim();
      // Skips empty pieces from input such as "a asc,,b desc".
      if (trimmedClause.isEmpty()) {
        continue;
      }

      // Check if we have an explicit ASC or DESC modifier by splitting on whitespace
      String[] sortParts = trimmedClause.split("\\s+");

      // The clause is trimmed and non-empty, so the split always gives at least one token.
      if (sortParts.length == 1) {
        // Single field with no direction - default to ascending
        query.addSort(sortParts[0], SolrQuery.ORDER.asc);
      } else if (sortParts.length >= 2) {
        // Field with explicit direction
        String field = sortParts[0];
        // Direction matching is case-insensitive. "DESC" or "descending" sort descending. Any
        // other word, including a misspelling, sorts ascending, and tokens after the second are
        // ignored. For example, "price desc extra" sorts price descending.
        String direction = sortParts[1].toLowerCase();

        if ("desc".equals(direction) || "descending".equals(direction)) {
          query.addSort(field, SolrQuery.ORDER.desc);
        } else {
          // Default to ascending for any other value (including "asc")
          query.addSort(field, SolrQuery.ORDER.asc);
        }
      }
    }
  }


  /**
   * Check if the query's sort clause already includes the unique key field.
   *
   * @param query The SolrQuery to check
   * @return true if "id" is in the sort clause
   */
  private boolean sortContainsUniqueKey(SolrQuery query) {
    List<SolrQuery.SortClause> sortClauses = query.getSorts();
    if (sortClauses == null || sortClauses.isEmpty()) {
      return false;
    }

    for (SolrQuery.SortClause sortClause : sortClauses) {
      String sortField = sortClause.getItem();
      // Compares only the field name, case-sensitively, so a sort on "ID" is not treated as the
      // unique key.
      if ("id".equals(sortField)) {
        return true;
      }
    }

    return false;
  }
}
