/*
 * Immutable description of one binary-data fetch, created through two builder entry points: one
 * seeded from an API endpoint, the other from a parent object input and request values. Build
 * always derives the input id itself.
 */
package com.ixsadex.connector.plugins.rest.input;

import com.ixsadex.connector.plugins.rest.fetcher.processors.parsing.ParsedObject;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.RequestValues;

import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * The BinaryDataInput identifies each element required to fetch the binary data from the REST web
 * service.
 */
@Value
@Accessors(fluent = true)
@Builder
public class BinaryDataInput implements RestInput {
  String inputId;
  String parentId;
  String serviceUrl;
  String uniqueEndpointKey;
  ParsedObject parsedObject;
  RequestValues requestValues;
  Set<String> parentObjectId;

  /**
   * Replaces the generated accessor: when no parsed object was given, returns a new one with an
   * empty map and the input id as object id, so callers never get null.
   */
  public ParsedObject parsedObject() {
    if (parsedObject == null) {
      return ParsedObject.builder()
          .mapObject(Collections.emptyMap())
          .objectId(this.inputId)
          .build();
    }
    return parsedObject;
  }

  /** Prepares the input using `apiEndpoint`. */
  public static BinaryDataInputBuilder builder(String apiEndpoint) {
    return new BinaryDataInputBuilder()
        .uniqueEndpointKey(apiEndpoint)
        .parentId(apiEndpoint)
        .parentObjectId(Collections.emptySet());
  }

  /** Prepares the input using `parentObjectInput` and `requestValues`. */
  public static BinaryDataInputBuilder builder(
      ParentObjectInput parentObjectInput, RequestValues requestValues) {
    return new BinaryDataInputBuilder()
        .serviceUrl(parentObjectInput.serviceUrl())
        .uniqueEndpointKey(parentObjectInput.uniqueEndpointKey())
        .parentId(parentObjectInput.inputId())
        .requestValues(requestValues);
  }

  public static class BinaryDataInputBuilder {

    public BinaryDataInput build() {
      // Overwrites any input id set earlier. Example: service URL "svc", endpoint "files" and
      // object id "42" give "svc_files_42_binary", or "svc_files_binary" without a parsed object.
      // The request values must be set first, since their endpoint is read here.
      var objectIdPortion = parsedObject != null ? "_" + parsedObject.objectId() : "";
      inputId(String.format("%s_%s%s_binary", this.serviceUrl, requestValues.endpoint(), objectIdPortion));
      return new BinaryDataInput(inputId,parentId,serviceUrl,uniqueEndpointKey,parsedObject,requestValues,parentObjectId);
    }
  }
}
