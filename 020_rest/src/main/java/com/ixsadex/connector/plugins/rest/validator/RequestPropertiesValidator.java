/*
 * Checks the request section of a REST connector configuration and returns validation errors, with
 * an empty set meaning valid. The checks run in stages and stop at the first stage that fails:
 * exactly one of the new or deprecated request lists must be configured, then object types must be
 * unique and parent references must resolve, and only then is each request in the new list checked
 * against its own rules. Object types are compared after null-to-empty, lower-casing and
 * stripping.
 */
package com.ixsadex.connector.plugins.rest.validator;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.ixsadex.connector.plugins.rest.config.EndpointProperties;
import com.ixsadex.connector.plugins.rest.config.RestConfig;
import com.ixsadex.connector.plugins.rest.config.pagination.PaginationProperties;
import com.ixsadex.connector.plugins.rest.config.request.HierarchyRequestProperties;
import com.ixsadex.connector.plugins.rest.config.request.RequestLinkConfig;
import com.ixsadex.connector.plugins.rest.config.request.RequestProperties;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RequestPropertiesValidator {

  private static final String LIST_REQUEST_CONFIGURATIONS = "List of Requests Configuration";
  private static final String REQUEST_CONFIGURATION = "Request Configuration";
  private final List<HierarchyRequestProperties> requestsList;
  private final List<EndpointProperties> deprecatedRequestList;

  public RequestPropertiesValidator(RestConfig config) {
    // A null list is treated as empty, so the later checks never see a null list.
    this.requestsList = Optional.ofNullable(config.properties().requestConfigurations())
        .orElseGet(Collections::emptyList);
    this.deprecatedRequestList = Optional.ofNullable(config.properties().serviceEndpoints())
        .orElseGet(Collections::emptyList);
  }

  public Set<ValidationError> validate() {
    Set<ValidationError> errors = validateRequestList();
    if (!errors.isEmpty()) {
      return errors;
    }
    return validateRequestConfig();
  }

  private Set<ValidationError> validateRequestList() {
    if (!deprecatedRequestList.isEmpty() && !requestsList.isEmpty()) {
      return Set.of(new ValidationError(LIST_REQUEST_CONFIGURATIONS, "", "",
          "Both 'List of Requests Configuration' and 'Service Endpoints (deprecated)' were configured. " +
          "Please, configure only one of them."));
    }
    if (deprecatedRequestList.isEmpty() && requestsList.isEmpty()) {
      return Set.of(new ValidationError(LIST_REQUEST_CONFIGURATIONS, "", "",
          "None 'List of Requests Configuration' or 'Service Endpoints (deprecated)' were configured. " +
          "Please, configure at least one of them."));
    }
    return Collections.emptySet();
  }

  private Set<ValidationError> validateRequestConfig() {
    // The per-request checks run only when object types are unique and every parent reference
    // resolves.
    Set<ValidationError> errors = validateRequestAgainstMultipleRequestProperties();
    if (!errors.isEmpty()) {
      return errors;
    }
    return requestsList.stream()
        .flatMap(r -> validateRequest(r.request()).stream())
        .collect(Collectors.toSet());
  }

  private Set<ValidationError> validateRequestAgainstMultipleRequestProperties() {
    Set<String> uniqueObjectTypes = Sets.newHashSet();
    // Set.add returns false for a value already seen, so the filter keeps every repeat after the
    // first: types "Users", " users " and "USERS" yield [users, users]. Requests with no object
    // type all normalize to "" and so also count as duplicates of each other.
    List<String> duplicates = requestsList.stream()
        .map(objectType -> Strings.nullToEmpty(objectType.request().linkRequest().objectType()).toLowerCase().strip())
        .filter(objectType -> !uniqueObjectTypes.add(objectType))
        .collect(Collectors.toList());
    if (!duplicates.isEmpty()) {
      return Set.of(new ValidationError(REQUEST_CONFIGURATION, "", "",
          String.format("Multiple Request Configurations have the same Object Types %s " +
              "Please, use different object types per request (case-insensitive).", duplicates)));
    }

    // Relies on uniqueObjectTypes having been filled by the completed stream above, so it now
    // holds every normalized object type; a parent of "Users" therefore matches a request typed
    // "users".
    return requestsList.stream()
        .map(req -> req.request().linkRequest())
        .filter(link -> !Strings.nullToEmpty(link.parentObjectType()).isBlank())
        .filter(link -> !uniqueObjectTypes.contains(link.parentObjectType().toLowerCase().strip()))
        .map(link -> new ValidationError(REQUEST_CONFIGURATION, "", "",
            String.format("The Request with Object Type '%s' is referencing a Parent Request '%s' which was not " +
                "configured. Please, reference an existent Parent Request.",
                Strings.nullToEmpty(link.objectType()).toLowerCase().strip(), link.parentObjectType().toLowerCase().strip())))
        .collect(Collectors.toSet());
  }

  /**
   * Unlike the earlier stages, every rule here is checked and all errors found are returned
   * together.
   */
  private Set<ValidationError> validateRequest(RequestProperties request) {
    RequestLinkConfig link = request.linkRequest();
    Set<ValidationError> errors = Sets.newHashSet();
    String objectType = Strings.nullToEmpty(link.objectType()).toLowerCase().strip();
    String parentObjectType = Strings.nullToEmpty(link.parentObjectType()).toLowerCase().strip();
    // The response configuration and pagination objects are dereferenced without null checks, so
    // each request must carry them.
    String parentIdKey = Strings.nullToEmpty(request.responseConfiguration().parentIdKey()).strip();
    // This also fires when both values are blank, so a root request without an object type is
    // rejected here.
    if (objectType.equalsIgnoreCase(parentObjectType)) {
      errors.add(new ValidationError(REQUEST_CONFIGURATION, "", "",
          String.format("The Request '%s' has the same value in both properties 'Object Type' and 'Parent Object Type'. " +
              "Please, use different values for them (case-insensitive).", objectType)));
    }
    // A request with a parent must set the response configuration's parentIdKey; whitespace alone
    // counts as unset.
    if (!parentObjectType.isBlank() && parentIdKey.isBlank()) {
      errors.add(new ValidationError(REQUEST_CONFIGURATION, "", "",
          String.format("The Request with Object Type '%s' must configure the property " +
              "'Response Handling -> Parent Data Key'", link.objectType())));
    }

    // Invalid: two pagination values configured
    PaginationProperties pagination = request.requestConfiguration().pagination();
    // The batch size counts only when it is positive, so a null or zero batch size alongside a
    // next-url key is accepted.
    if (!Strings.isNullOrEmpty(pagination.paginationByNextUrl().paginationKey())
        && pagination.paginationByBatchSize().batchSize() != null
        && pagination.paginationByBatchSize().batchSize() > 0) {
      errors.add(new ValidationError(REQUEST_CONFIGURATION, "", "",
          String.format("The Request with Object Type '%s' must not have multiple kind of pagination configured. " +
                  "Please, configure only one.", objectType)));
    }
    // Invalid: any root requests with attribute 'recursive' enabled
    if (parentObjectType.isBlank() && request.recursiveRequest()) {
      errors.add(new ValidationError(REQUEST_CONFIGURATION, "",
          "", String.format("The Root Request with Object Type '%s' does not allow to enable the property " +
          "'Recursive Request'. Please, disable this.", link.objectType())));
    }

    return errors;
  }
}
