/*
 * Checks a Solr connector configuration and collects each problem it finds as a field-keyed
 * ValidationError in one shared result builder, instead of stopping at the first problem.
 * validateConfig runs three stages in a fixed order: static checks on the connection properties,
 * static checks on the query properties, then a live test through ConnectionVerifier. All stages
 * read the same injected SolrConfig and append to the same builder. Some findings, such as an
 * unknown query parser name, are only logged as warnings and never become errors.
 */
package com.ixsadex.connector.plugins.solr.validation;

import com.ixsadex.connector.plugins.solr.client.ConnectionVerifier;
import com.ixsadex.connector.plugins.solr.config.AdvancedSolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.config.SolrConfig;
import com.ixsadex.connector.plugins.solr.config.SolrConnectionProperties;
import com.ixsadex.connector.plugins.solr.config.SolrQueryProperties;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds only the two injected collaborators, both assigned once in the constructor, so each
 * validateConfig call re-reads whatever the config currently holds.
 */
@Slf4j
public class SolrConfigurationValidator implements ValidationComponent {

    private final SolrConfig config;
    /**
     * Used only by the live test stage; the static checks never touch it.
     */
    private final ConnectionVerifier connectionVerifier;

    @Inject
    public SolrConfigurationValidator(SolrConfig config, ConnectionVerifier connectionVerifier) {
        this.config = config;
        this.connectionVerifier = connectionVerifier;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext context) {
        // The builder is seeded with the config being validated, and every stage below adds its
        // errors to it.
        var resultBuilder = ConnectorConfigValidationResult.builder(config);

        // An exception thrown by an earlier stage skips the later stages, but errors already added
        // to the builder are kept and still returned.
        try {
            validateConnectionProperties(resultBuilder);
            validateQueryProperties(resultBuilder);
            testConnectionAndQuery(resultBuilder);
        } catch (Exception e) {
            log.error("Unexpected error during validation", e);
            // Unexpected failures are reported under the generic "connection" key; getMessage may
            // be null for some exceptions, which would then appear as the text "null".
            resultBuilder.withErrors(
                new ValidationError(
                    "connection",
                    "",
                    "value-not-allowed",
                    "Validation failed due to unexpected error: " + e.getMessage()
                )
            );
        }

        return resultBuilder.build();
    }

    private void validateConnectionProperties(
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        SolrConnectionProperties connection = config.properties().connection();

        // Validate that exactly one connection method is specified
        boolean hasZkHosts = connection.zkHosts() != null && !connection.zkHosts().trim().isEmpty();
        // A value made only of whitespace counts as absent, exactly like null.
        boolean hasSolrUrl = connection.solrUrl() != null && !connection.solrUrl().trim().isEmpty();

        // The exactly-one rule is independent of connectionType. For example, SOLRCLOUD with only
        // solrUrl set passes this rule but fails the zkHosts check below, giving one error.
        if (!hasZkHosts && !hasSolrUrl) {
            resultBuilder.withErrors(
                new ValidationError(
                    "connection",
                    "",
                    "value-required",
                    "Exactly one of ZooKeeper hosts or Solr URL must be specified"
                )
            );
        } else if (hasZkHosts && hasSolrUrl) {
            resultBuilder.withErrors(
                new ValidationError(
                    "connection",
                    "",
                    "value-not-allowed",
                    "Cannot specify both ZooKeeper hosts and Solr URL - choose one connection method"
                )
            );
        }

        // Validate based on connection type
        String connectionType = connection.connectionType();
        // The comparison is exact and case-sensitive; any other value, including null or
        // "solrcloud", skips all type-specific checks.
        if ("SOLRCLOUD".equals(connectionType)) {
            if (!hasZkHosts) {
                resultBuilder.withErrors(
                    new ValidationError(
                        "connection.zkHosts",
                        "",
                        "value-required",
                        "ZooKeeper hosts are required for SolrCloud connections"
                    )
                );
            }

            // A collection name is demanded only for SOLRCLOUD; standalone connections are not
            // checked for it.
            if (connection.collection() == null || connection.collection().trim().isEmpty()) {
                resultBuilder.withErrors(
                    new ValidationError(
                        "connection.collection",
                        "",
                        "value-required",
                        "Collection name is required for SolrCloud"
                    )
                );
            }
        } else if ("STANDALONE".equals(connectionType)) {
            if (!hasSolrUrl) {
                resultBuilder.withErrors(
                    new ValidationError(
                        "connection.solrUrl",
                        "",
                        "value-required",
                        "Solr URL is required for standalone connections"
                    )
                );
            } else {
                // Only URI syntax is checked here, and no scheme or reachable host is required.
                // The raw, untrimmed value is parsed, so a URL with a leading space passes the
                // blank check above but fails here as invalid-url.
                try {
                    new URI(connection.solrUrl());
                } catch (URISyntaxException e) {
                    resultBuilder.withErrors(
                        new ValidationError(
                            "connection.solrUrl",
                            connection.solrUrl(),
                            "invalid-url",
                            "Invalid Solr server URL: " + e.getMessage()
                        )
                    );
                }
            }
        }

        // Validate advanced connection properties
        AdvancedSolrConnectionProperties advancedConnection = config.properties().advancedConnection();
        // The timeouts are compared only when both are set. For example, 30000 against 10000 adds
        // an error, while equal values pass.
        if (
            advancedConnection.connectionTimeoutMs() != null &&
            advancedConnection.socketTimeoutMs() != null &&
            advancedConnection.connectionTimeoutMs() > advancedConnection.socketTimeoutMs()
        ) {
            resultBuilder.withErrors(
                new ValidationError(
                    "advancedConnection.connectionTimeoutMs",
                    advancedConnection.connectionTimeoutMs().toString(),
                    "number-too-large",
                    "Connection timeout should not be greater than socket timeout"
                )
            );
        }
    }

    private void validateQueryProperties(ConnectorConfigValidationResult.Builder resultBuilder) {
        SolrQueryProperties query = config.properties().query();

        // Validate sort property
        if (query.sort() != null && !query.sort().trim().isEmpty()) {
            // Sort syntax is checked on its own first, and checked again against the field list
            // only when that list is also non-blank.
            validateSortSpecification(query.sort(), resultBuilder);
        }

        if (query.sort() != null && !query.sort().trim().isEmpty() && query.fieldList() != null && !query.fieldList().trim().isEmpty()) {
                validateSortFieldsInFieldList(query.sort(), query.fieldList(), resultBuilder);
            }

        // Validate filterQueries property
        if (query.filterQueries() != null && !query.filterQueries().isEmpty()) {
            validateFilterQueries(query.filterQueries(), resultBuilder);
        }

        // Validate queryParser property
        if (query.queryParser() != null && !query.queryParser().trim().isEmpty()) {
            // This warning is logged whenever any parser is set, whatever the sort value contains.
            log.warn("If a relevancy query parser is used, ensure score desc is included in sort to avoid unexpected ranking.");
            // No builder is passed, so parser checking can only log and never fails validation.
            validateQueryParser(query.queryParser());
        }

        // Validate requestHandler property
        if (query.requestHandler() != null && !query.requestHandler().trim().isEmpty()) {
            validateRequestHandler(query.requestHandler(), resultBuilder);
        }
    }

    private void validateSortSpecification(
        String sortSpec,
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        // Splitting on commas and skipping blank pieces lets inputs like "a,,b" or "a, b," pass
        // without an error for the empty clause.
        String[] sortClauses = sortSpec.split(",");

        for (String clause : sortClauses) {
            String trimmed = clause.trim();
            if (!trimmed.isEmpty()) {
                validateSortClause(trimmed, resultBuilder);
            }
        }
    }

    private void validateSortClause(String trimmed, ConnectorConfigValidationResult.Builder resultBuilder) {
        // Splitting on runs of whitespace gives, for example, "price" as 1 part with no further
        // check, "price desc" as 2 parts with the direction checked, and "price desc x" as 3
        // parts, which is rejected.
        String[] parts = trimmed.split("\\s+");

        if (parts.length > 2) {
            resultBuilder.withErrors(
                new ValidationError(
                    "query.sort",
                    trimmed,
                    "value-not-allowed",
                    "Invalid sort clause: '" + trimmed + "'. Expected format: 'field' or 'field asc|desc'"
                )
            );
        } else if (parts.length == 2) {
            validateSortDirection(trimmed, parts[1], resultBuilder);
        }
    }

    private void validateSortDirection(String trimmed, String direction, ConnectorConfigValidationResult.Builder resultBuilder) {
        // Lowercasing makes the direction case-insensitive, so "DESC" and "Ascending" are
        // accepted.
        String lowerDirection = direction.toLowerCase();
        boolean isValid = "asc".equals(lowerDirection) || "desc".equals(lowerDirection) ||
                         "ascending".equals(lowerDirection) || "descending".equals(lowerDirection);

        if (!isValid) {
            resultBuilder.withErrors(
                new ValidationError(
                    "query.sort",
                    trimmed,
                    "value-not-allowed",
                    "Invalid sort direction: '" + direction + "'. Use 'asc', 'desc', 'ascending', or 'descending'"
                )
            );
        }
    }

    private void validateSortFieldsInFieldList(
        String sortSpec,
        String fieldList,
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        // A wildcard field list returns all fields, including the sort fields
        if (fieldList.contains("*")) {
            return;
        }

        // Membership is exact and case-sensitive after trimming; duplicate entries collapse in the
        // set.
        Set<String> fields = Arrays.stream(fieldList.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toSet());

        // Parse sort fields and find missing ones
        List<String> missingSortFields = findMissingSortFields(sortSpec, fields);

        if (!missingSortFields.isEmpty()) {
            resultBuilder.withErrors(
                new ValidationError(
                    "query.sort",
                    sortSpec,
                    "value-not-allowed",
                    String.format("Sort fields must be included in field list. Missing fields: %s. Either add these fields to 'Field List To Retrieve' or use '*' to return all fields.", 
                        String.join(", ", missingSortFields))
                )
            );
        }
    }

    /**
     * Takes the first whitespace-separated token of each clause as the field name. For example,
     * sort "score desc, price asc, id" with fields {id} returns [price], because score is exempt
     * and id is present.
     */
    private List<String> findMissingSortFields(String sortSpec, Set<String> fields) {
        List<String> missingSortFields = new ArrayList<>();
        String[] sortClauses = sortSpec.split(",");

        for (String clause : sortClauses) {
            String trimmed = clause.trim();
            if (!trimmed.isEmpty()) {
                // Extract field name (first part before whitespace)
                String sortField = trimmed.split("\\s+")[0];

                // Skip special fields like 'score' that are always available
                boolean isSpecialField = "score".equals(sortField);
                boolean isFieldMissing = !fields.contains(sortField);
                
                // A field missing several times in the sort is added once for each occurrence,
                // because a list is used rather than a set.
                if (!isSpecialField && isFieldMissing) {
                    missingSortFields.add(sortField);
                }
            }
        }

        return missingSortFields;
    }

    private void validateFilterQueries(
        List<String> filterQueries,
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        // The loop index is kept even for skipped blank entries, so the third entry is always
        // reported as "query.filterQueries[2]".
        for (int i = 0; i < filterQueries.size(); i++) {
            String fq = filterQueries.get(i);
            if (fq != null && !fq.trim().isEmpty()) {
                validateSingleFilterQuery(fq, i, resultBuilder);
            }
        }
    }

    private void validateSingleFilterQuery(String fq, int index, ConnectorConfigValidationResult.Builder resultBuilder) {
        String trimmed = fq.trim();
        // Only a bare "*" is rejected; every other filter syntax is left for the live test. The
        // error records the original, untrimmed entry.
        if ("*".equals(trimmed)) {
            resultBuilder.withErrors(
                new ValidationError(
                    "query.filterQueries[" + index + "]",
                    fq,
                    "value-not-allowed",
                    "Invalid filter query syntax of '*'. Use field:value format"
                )
            );
        }
    }

    private void validateQueryParser(String queryParser) {
        // Known/common query parsers
        String trimmed = queryParser.trim().toLowerCase();
        if (!isValidQueryParser(trimmed)) {
            // This is not a hard error - new parsers might be added
            // Just log a warning rather than failing validation
            log.warn("Unknown query parser: {}. Common parsers: lucene, dismax, edismax, boost, simple", queryParser);
        }
    }

    private void validateRequestHandler(
        String requestHandler,
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        String trimmed = requestHandler.trim();
        // The check uses the trimmed value, so " /select" passes, while the error message shows
        // the original text.
        if (!trimmed.startsWith("/")) {
            resultBuilder.withErrors(
                new ValidationError(
                    "query.requestHandler",
                    requestHandler,
                    "value-not-allowed",
                    "Request handler must start with '/': " + requestHandler
                )
            );
        }
    }

    /**
     * Exact match against fourteen lowercase names; it relies on the caller having already trimmed
     * and lowercased the input.
     */
    private boolean isValidQueryParser(String queryParser) {
        return (
            "lucene".equals(queryParser) ||
            "complexphrase".equals(queryParser) ||
            "dismax".equals(queryParser) ||
            "edismax".equals(queryParser) ||
            "boost".equals(queryParser) ||
            "simple".equals(queryParser) ||
            "func".equals(queryParser) ||
            "frange".equals(queryParser) ||
            "prefix".equals(queryParser) ||
            "raw".equals(queryParser) ||
            "term".equals(queryParser) ||
            "nested".equals(queryParser) ||
            "parent".equals(queryParser) ||
            "child".equals(queryParser)
        );
    }

    /**
     * Runs even when the static checks have already added errors, so a broken config can report
     * both static and live failures.
     */
    private void testConnectionAndQuery(
        ConnectorConfigValidationResult.Builder resultBuilder
    ) {
        log.info("Testing Solr connection and query configuration...");

        SolrConnectionProperties connectionProps = config.properties().connection();
        SolrQueryProperties queryProps = config.properties().query();

        try {
            log.debug("Created validation client with 10-second timeout");

            // Connection and query properties are passed separately; the verifier's result decides
            // which of the two error shapes below is used.
            ValidationQueryResult result = connectionVerifier.validateQuery(connectionProps, queryProps);

            // A reported failure goes under the "query" key with the verifier's own message, while
            // a thrown exception below goes under "connection".
            if (!result.isSuccess()) {
                resultBuilder.withErrors(
                    new ValidationError(
                        "query",
                        "",
                        "value-not-allowed",
                        result.getErrorMessage()
                    )
                );
            } else {
                log.info("Solr connection and query validation successful");
            }

        } catch (Exception e) {
            log.error("Connection and query test failed", e);
            resultBuilder.withErrors(
                new ValidationError(
                    "connection",
                    "",
                    "value-not-allowed",
                    "Connection or query test failed: " + e.getMessage()
                )
            );
        }
    }
}
