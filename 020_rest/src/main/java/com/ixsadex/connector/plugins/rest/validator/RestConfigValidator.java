/*
 * Validates a REST connector configuration for the plugin validation API, running structural
 * checks before any network call. The structural checks cover conflicting authentication modes,
 * conflicting pagination on root requests, duplicate root or child requests, and the rules of
 * RequestPropertiesValidator. Only when all of them pass does it contact the service through
 * ConnectionVerifier, first with basic auth and then with OAuth. Each failure becomes a
 * ValidationError inside a result built from the config, and a result with no errors means the
 * config is accepted.
 */
package com.ixsadex.connector.plugins.rest.validator;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.rest.config.EndpointProperties;
import com.ixsadex.connector.plugins.rest.config.QueriesProperties;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.pagination.PaginationProperties;
import com.ixsadex.connector.plugins.rest.config.request.child.ChildRequestProperties;
import com.ixsadex.connector.plugins.rest.config.request.root.RootRequestProperties;
import com.ixsadex.connector.plugins.rest.exception.RestValidationException;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks run in a fixed order and the first failing check is returned alone; only the request
 * configuration check may report several errors.
 */
@Slf4j
public class RestConfigValidator implements ValidationComponent {

    /**
     * Read by every check, and also passed to RequestPropertiesValidator and to each result
     * builder.
     */
    private final RestConfig config;
    /**
     * Used only by the two credential checks, so the service is contacted only after the
     * structural checks pass.
     */
    private final ConnectionVerifier connectionVerifier;

    @Inject
    public RestConfigValidator(RestConfig config, ConnectionVerifier connectionVerifier) {
        this.config = config;
        this.connectionVerifier = connectionVerifier;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
        log.info("Validating configs");

        if(isTwoOrMoreAuthAtSameTime()) {
            return buildResult(getErrorResult("Basic Auth, Custom Auth, ", "Cannot have two types of auth at the same time"));
        }

        if(isTwoPaginationAtSameTime()) {
            return buildResult(getErrorResult("Pagination", "Cannot have two types of pagination at the same time"));
        }

        if(containsDuplicateEndpoints()) {
            return buildResult(getErrorResult("Service Endpoints", "Cannot have duplicate endpoints"));
        }
        // The request validator returns its errors as a set, and all of them are reported
        // together.
        Set<ValidationError> requestErrors = new RequestPropertiesValidator(config).validate();
        if(!requestErrors.isEmpty()) {
            return buildResult(requestErrors.toArray(new ValidationError[0]));
        }

        // Each credential check returns an empty result when its credential is not configured, so
        // a config without auth reaches the final success result.
        ConnectorConfigValidationResult basicAuthValidationResult = validateBasicAuthCredentials();
        if(basicAuthValidationResult.hasErrors()) {
            return basicAuthValidationResult;
        }

        ConnectorConfigValidationResult oAuthValidationResult = validateOAuthCredentials();
        if(oAuthValidationResult.hasErrors()) {
            return oAuthValidationResult;
        }

        return buildResult();
    }

    /**
     * Basic auth counts if either user or password is set, custom auth if authUrl is set, and
     * OAuth if oAuthServiceUrl is set, with null and empty treated alike. A user plus an authUrl
     * gives 2 and fails; a lone password gives 1 and passes.
     */
    private boolean isTwoOrMoreAuthAtSameTime() {
        int countOfAuths = 0;

        if(!Strings.isNullOrEmpty(config.properties().authenticationMode().basicAuth().user()) ||
                !Strings.isNullOrEmpty(config.properties().authenticationMode().basicAuth().password())) {
            countOfAuths++;
        }

        if(!Strings.isNullOrEmpty(config.properties().authenticationMode().customAuth().authUrl())) {
            countOfAuths++;
        }

        if(!Strings.isNullOrEmpty(config.properties().authenticationMode().oAuth().oAuthServiceUrl())) {
            countOfAuths++;
        }

        return countOfAuths >= 2;
    }

    /**
     * Only the root request of each service endpoint is inspected. An endpoint conflicts when it
     * has a next-URL pagination key and a batch size above zero, so a key with batch size 0 or
     * null passes.
     */
    private boolean isTwoPaginationAtSameTime() {
        List<EndpointProperties> endpointProperties = config.properties().serviceEndpoints();

        for(EndpointProperties properties : endpointProperties) {
            PaginationProperties pagination = properties.rootRequest().dataRequest().pagination();

            if(!Strings.isNullOrEmpty(pagination.paginationByNextUrl().paginationKey()) &&
                    pagination.paginationByBatchSize().batchSize() != null && pagination.paginationByBatchSize().batchSize() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Root request signatures share one set across all endpoints, while child signatures are
     * compared only within their own endpoint, so an identical child under two endpoints is not
     * reported.
     */
    private boolean containsDuplicateEndpoints() {
        HashSet<String> uniqueMainRequestProperties = new HashSet<>();

        for(EndpointProperties properties : config.properties().serviceEndpoints()) {
            // HashSet.add returns false when an equal signature is already present, which marks
            // the duplicate.
            if(!uniqueMainRequestProperties.add(getMainRequestDetail(properties.rootRequest()))) {
                return true;
            }

            if(containsDuplicateAdditionalLoopEndpoints(properties.childrenRequests())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The probe runs only when both user and password are set; with just one of them nothing is
     * contacted and this check passes. Only RestValidationException is caught here, so any other
     * exception from the verifier reaches the caller of validateConfig.
     */
    private ConnectorConfigValidationResult validateBasicAuthCredentials() {
        try {
            if (!Strings.isNullOrEmpty(config.properties().authenticationMode().basicAuth().user()) &&
                    !Strings.isNullOrEmpty(config.properties().authenticationMode().basicAuth().password())) {
                connectionVerifier.verifyBasicAuthConnection(config);
            }
        } catch (RestValidationException exception) {
            log.error("Invalid basic auth credentials", exception);
            return buildResult(getErrorResult("Credentials", "Invalid basic auth credentials"));
        }

        return buildResult();
    }

    /**
     * Catching Exception maps every OAuth failure to the same error, whether the verifier reports
     * an empty token or the token fetch itself throws.
     */
    private ConnectorConfigValidationResult validateOAuthCredentials() {
        try {
            if(!Strings.isNullOrEmpty(config.properties().authenticationMode().oAuth().oAuthServiceUrl())) {
                connectionVerifier.verifyOAuthConnection(config.properties().authenticationMode().oAuth());
            }
        } catch (Exception exception) {
            log.error("Error with OAuth validation", exception);
            return buildResult(getErrorResult("OAuth validation", "Error with OAuth validation"));
        }

        return buildResult();
    }

    /**
     * Each query key is kept with its value and the pairs are sorted, so query order does not
     * change the result, while a=1&b=2 and a=2&b=1 stay distinct. Null fields appear as "null" in
     * the string.
     */
    private String getMainRequestDetail(RootRequestProperties mainRequestProperties) {
        String httpMethod = mainRequestProperties.dataRequest().httpMethod();
        String endpoint = mainRequestProperties.dataRequest().endpoint();
        String bodyRequest = mainRequestProperties.dataRequest().bodyRequest();

        List<String> queryKeys = mainRequestProperties.dataRequest().queries().stream().map(query -> Arrays.asList(query.queryKey(), query.queryValue()).toString()).collect(Collectors.toList());
        List<String> queryValues = mainRequestProperties.dataRequest().queries().stream().map(QueriesProperties::queryValue).collect(Collectors.toList());

        Collections.sort(queryKeys);
        Collections.sort(queryValues);

        return httpMethod + endpoint + bodyRequest + Arrays.toString(queryKeys.toArray()) + Arrays.toString(queryValues.toArray());
    }

    private boolean containsDuplicateAdditionalLoopEndpoints(List<ChildRequestProperties> childRequestProperties) {
        HashSet<String> uniqueAdditionalLoopRequestProperties = new HashSet<>();

        for(ChildRequestProperties properties : childRequestProperties) {
            if(!uniqueAdditionalLoopRequestProperties.add(getLoopAdditionalRequestDetail(properties))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a child's signature from the same request fields as a root request, plus parentIdKey
     * and customSolrField, so two children that send the same request but are mapped differently
     * are distinct. Keys and values are sorted in separate lists: queries b=2 and a=1 give [a,
     * b][1, 2].
     */
    private String getLoopAdditionalRequestDetail(ChildRequestProperties childRequestProperties) {
        String httpMethod = childRequestProperties.dataRequest().httpMethod();
        String endpoint = childRequestProperties.dataRequest().endpoint();
        String bodyRequest = childRequestProperties.dataRequest().bodyRequest();

        List<String> queryKeys = childRequestProperties.dataRequest().queries().stream().map(QueriesProperties::queryKey).collect(Collectors.toList());
        List<String> queryValues = childRequestProperties.dataRequest().queries().stream().map(QueriesProperties::queryValue).collect(Collectors.toList());

        String additionalMappingQueryKey = childRequestProperties.childResponseMapping().parentIdKey();
        String additionalMappingDestinationKey = childRequestProperties.childResponseMapping().customSolrField();

        Collections.sort(queryKeys);
        Collections.sort(queryValues);

        return httpMethod + endpoint + bodyRequest + Arrays.toString(queryKeys.toArray()) + Arrays.toString(queryValues.toArray()) +
                additionalMappingQueryKey + additionalMappingDestinationKey;
    }

    /**
     * With no arguments the result carries no errors, which is how validateConfig and both
     * credential checks report success.
     */
    private ConnectorConfigValidationResult buildResult(ValidationError... errors) {
        return ConnectorConfigValidationResult.builder(config)
                .withErrors(errors)
                .build();
    }

    /**
     * Only the field and message are filled; the two middle arguments stay empty.
     */
    private ValidationError getErrorResult(String field, String message) {
        return new ValidationError(field, "", "", message);
    }
}
