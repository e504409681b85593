package com.ixsadex.connector.plugins.jdbc.fetcher.paginator;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.jdbc.client.Client;
import com.ixsadex.connector.plugins.jdbc.config.JdbcConfig;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Paginator {

    private static final double IBM_DB2_VERSION_WITH_DEFAULT_PAGINATION_SUPPORT = 11.5;
    private final Client client;

    @Inject
    public Paginator(Client client) {
        this.client = client;
    }

    public String getPaginatedQueryIfAvailable(JdbcConfig.Properties properties) {
        if(shouldAddPagination(properties)){
            return getPaginatedQuery(properties);
        }
        return properties.query();
    }

    public boolean shouldAddPagination(JdbcConfig.Properties properties) {
        // The null and empty check must come first, because isQueryAlreadyPaginated calls
        // toUpperCase on the query.
        boolean shouldAddPagination = !Strings.isNullOrEmpty(properties.query()) && !isQueryAlreadyPaginated(properties.query()) && properties.enableAutomaticPagination();

        log.info("Automatic pagination is going to be added = [{}]", shouldAddPagination);

        return shouldAddPagination;
    }

    public boolean isQueryAlreadyPaginated(String query) {
        String queryUpperCase = query.toUpperCase();

        // Keywords count only when padded by spaces, so a keyword next to a newline or at the end
        // of the text is not detected.
        boolean isQueryAlreadyPaginated = queryUpperCase.contains(" OFFSET ") || queryUpperCase.contains(" LIMIT ") || queryUpperCase.contains(" ROW ONLY") || queryUpperCase.contains(" ROWS ONLY");

        log.info("Pagination detected in original query = [{}]", isQueryAlreadyPaginated);

        return isQueryAlreadyPaginated;
    }

    public String getPaginatedQuery(JdbcConfig.Properties properties) {
        // we removed the --subquery if found, so that it will not be on the paginated query
        String paginatedQuery = removeSubqueryComment(properties.query());

        // Every semicolon is removed, not only a trailing one, because a terminator left in place
        // would end the statement before the appended clause.
        paginatedQuery = paginatedQuery.replace(";", "");

        // With an empty driver, an unsupported driver or an unknown DB2 version, the query comes
        // back with its marker and semicolons removed but no paging clause.
        if (!Strings.isNullOrEmpty(properties.driver())) {
            if (properties.driver().toLowerCase().contains("mysql") || properties.driver().toLowerCase().contains("postgres")) {
                // The ${limit} and ${offset} placeholders are kept as literal text.
                paginatedQuery = paginatedQuery + String.format(" LIMIT %s OFFSET %s", "${limit}", "${offset}");
            } else if (properties.driver().toLowerCase().contains("sqlserver")) {
                // SQL Server accepts OFFSET only after ORDER BY, so the primary key supplies the
                // row order.
                paginatedQuery = paginatedQuery + String.format(" ORDER BY %s OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", properties.primaryKey(), "${offset}", "${limit}");
            } else if (properties.driver().toLowerCase().contains("oracle")) {
                paginatedQuery = paginatedQuery + String.format(" OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", "${offset}", "${limit}");
            } else if (properties.driver().toLowerCase().contains("db2")) {
                // get the version of the db2 so it is determined which query to use (if it has OFFSET support for returning rows)
                Double databaseVersion = null;

                databaseVersion = getDatabaseVersion();

                if (databaseVersion != null) {
                    if (shouldPaginateUsingSubquery(databaseVersion, properties.query())) {
                        paginatedQuery = getPaginatedQueryForOlderIBMDB2(paginatedQuery);
                    } else {
                        paginatedQuery = getPaginatedQueryForNewerIBMDB2(paginatedQuery);
                    }
                } else {
                    log.info("Will NOT paginate query because failed to get IBM DB2 database version to determine the supported query format to use");
                }
            } else {
                log.info("Automatic pagination NOT supported for Driver [{}], will not paginate query", properties.driver());
            }
        }

        log.info("Final resulting paginated query [{}]", paginatedQuery);

        return paginatedQuery;
    }

    /**
     * Any client failure yields null instead of an exception, and the DB2 branch then skips
     * pagination.
     */
    public Double getDatabaseVersion() {
        Double databaseVersion = null;

        try {
            databaseVersion = client.getDatabaseVersion();
        } catch (Exception exception) {
            log.error("Error while getting database version", exception);
        }

        log.info("Database version = {}", databaseVersion);

        return databaseVersion;
    }

    /**
     * The query is split at the first " FROM ", matched case-insensitively. With offset 20 and
     * limit 10, rows 21 to 30 are returned. A query with no " FROM " makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public String getPaginatedQueryForOlderIBMDB2(String originalQuery) {
        log.info("Pagination will be done using a subquery");

        // for queries with table alias like [SELECT r.RETURN_ID FROM returns AS r], we only need the part [r.RETURN_ID] so we remove the [FROM]
        String originalQueryWithoutTable = originalQuery.substring(0, originalQuery.toUpperCase().indexOf(" FROM "));

        // we only need the [FROM returns AS r] part, [ROW_NUMBER() OVER () AS row_num] (subquery part) will be added before the [FROM] in next step
        String originalQueryTablePortion = originalQuery.substring(originalQuery.toUpperCase().indexOf(" FROM "));

        // create a query that will return the data we want using subquery with [row_num], we need this subquery because pre IBM DB2 11.5 does not have offset and cannot return rows using offset
        // [${offset} + 1] is because offset is first row in result, first row is row_num [1]
        return String.format("SELECT * FROM (%s , ROW_NUMBER() OVER () AS row_num %s) AS subquery WHERE row_num BETWEEN (%s + 1) AND (%s + %s)", originalQueryWithoutTable, originalQueryTablePortion, "${offset}", "${offset}", "${limit}");
    }

    public String getPaginatedQueryForNewerIBMDB2(String originalQuery) {
        log.info("Pagination will be done using OFFSET and ROWS ONLY");

        return originalQuery + String.format(" OFFSET %s ROWS FETCH NEXT %s ROWS ONLY", "${offset}", "${limit}");
    }

    /**
     * older IBM DB2 (version before 11.5) does not support OFFSET when returning rows, will need to use a subquery with [row_num] to instead get the rows with offset
     *
     * newer IBM DB2 supports OFFSET when returning rows, will use that instead of a query with subquery
     */
    public boolean shouldPaginateUsingSubquery(double databaseVersion, String originalQuery) {
        // The original query is checked here because getPaginatedQuery has already stripped the
        // marker from its working copy. Any version below 11.5, such as 11.1, takes the subquery
        // path.
        return databaseVersion < IBM_DB2_VERSION_WITH_DEFAULT_PAGINATION_SUPPORT || originalQuery.toLowerCase().contains("--subquery") || originalQuery.toLowerCase().contains("-- subquery");
    }

    public String removeSubqueryComment(String query) {
        return query.replace("--subquery", "").replace("-- subquery", "");
    }

}
