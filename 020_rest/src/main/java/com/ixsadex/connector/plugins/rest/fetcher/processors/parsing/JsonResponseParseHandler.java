/*
 * Turns JSON into lists of ParsedObject, each holding an id and a field map, for both full HTTP
 * responses and already parsed objects. For a full response, the stream is read, records are taken
 * at the data path, and pagination values are read from the whole response through
 * JsonPaginationParser. Map values become parsed objects as they are, while other values are
 * wrapped in a one-entry map. Ids come from the data-id path or are generated at random.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.rest.exception.RestParserException;
import com.ixsadex.connector.plugins.rest.fetcher.wrapper.DataRequestWrapper;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonResponseParseHandler {

    private final JsonPaginationParser jsonPaginationParser;

    @Inject
    public JsonResponseParseHandler(JsonPaginationParser jsonPaginationParser) {
        this.jsonPaginationParser = jsonPaginationParser;
    }

    public ParsedResponse parseResponse(ParseContext parseContext,
                                        DataRequestWrapper wrapper) throws RestParserException {

        Object parsedResponse = JsonPathParser.parseInputStream(parseContext.inputStream());
        Object extractedObject = JsonPathParser.parseObject(parsedResponse, parseContext.dataPath());

        List<ParsedObject> entries = parseObjects(extractedObject, parseContext.dataId(), parseContext.dataPath());

        // Pagination is read from the full response, not from the extracted records, so pagination
        // and stop keys are paths from the response root.
        PageValues pageValues = jsonPaginationParser.parsePaginationValues(parsedResponse, wrapper);
        return ParsedResponse.builder()
                .pageValues(pageValues)
                .parsedObjects(entries)
                .build();
    }

    public List<ParsedObject> parseObject(Object objectData,
                                          String dataId,
                                          String dataPath) throws RestParserException {
        // With no data path, the given data is used as is rather than read through JsonPath.
        if (Strings.isNullOrEmpty(dataPath)) {
            return parseObjects(objectData, dataId, dataPath);
        }
        Object extractedObject = JsonPathParser.parseObject(objectData, dataPath);
        return parseObjects(extractedObject, dataId, dataPath);
    }

    private List<ParsedObject> parseObjects(Object extractedData,
                                            String dataId,
                                            String dataPath) {
        // A null value, which an absent path produces, gives an empty list, so callers then act on
        // no objects.
        if (extractedData == null) {
            log.warn("The response for the dataPath {} is null", dataPath);
            return Collections.emptyList();
        } else if (extractedData instanceof Collection) {
            List<Object> objects = (List<Object>) extractedData;
            // Each list element becomes one ParsedObject, in order. Maps keep their own fields and
            // other elements are wrapped. For example, path "$.tags" reading ["a","b"] gives two
            // objects, {"$.tags":"a"} and {"$.tags":"b"}, with random ids.
            return objects.stream()
                    .map(object -> {
                        if (!(object instanceof Map)) {
                            log.trace("The extracted data is not an object map - {} - {}", dataPath, extractedData);
                            return parseNoMapObject(object, dataPath);
                        } else {
                            log.trace("The extracted data is an object map - {} - {}", dataPath, extractedData);
                            Map<String, Object> mapObject = (Map<String, Object>) object;
                            return ParsedObject.builder()
                                    .objectId(objectId(mapObject, dataId))
                                    .mapObject(mapObject)
                                    .build();
                        }
                    }).collect(Collectors.toList());
        } else if (extractedData instanceof Map) {
            // A single map yields a one-element list whose id is read from that map.
            Map<String, Object> mapObject = (Map<String, Object>) extractedData;
            log.trace("The extracted data is an object map - {} - {}", dataPath, extractedData);
            return Collections.singletonList(
                    ParsedObject.builder()
                            .objectId(objectId(mapObject, dataId))
                            .mapObject(mapObject)
                            .build());
        } else if (!(extractedData instanceof Map)) {
            // Scalars such as a string or a number are wrapped into a single object.
            log.trace("The extracted data is not an object map - {} - {}", dataPath, extractedData);
            return Collections.singletonList(parseNoMapObject(extractedData, dataPath));
        } else {
            log.warn("The object was not parsed {} - dataPath {}", extractedData, dataPath);
            return Collections.emptyList();
        }
    }

    /**
     * The value is stored with the data path itself as its key, which is null when no path was
     * given. The object gets a random id because there are no fields to read one from.
     */
    private ParsedObject parseNoMapObject(Object extractedData, String dataPath) {
        Map<String, Object> mapObject = new HashMap<>();
        mapObject.put(dataPath, extractedData);
        return ParsedObject.builder()
                .objectId(ModelGenerator.randomId())
                .mapObject(mapObject)
                .build();
    }

    private String objectId(Map<String, Object> mapEntry, String dataID) {
        // The id falls back to a random one when dataId is null or empty, when its path is absent,
        // or when reading fails. An absent path makes parseObject return null, which empties the
        // Optional. A found value is turned into text, so "$.id" on {"id": 42} gives "42".
        return Optional.ofNullable(dataID).map(e -> {
            try {
                if (Strings.isNullOrEmpty(dataID)) {
                    return ModelGenerator.randomId();
                }
                return JsonPathParser.parseObject(mapEntry, dataID);
            } catch (RestParserException ex) {
                log.warn("Error extracting dataId {}, {}. RandomID will be generated.", dataID, ex.getMessage());
                return null;
            }
        }).map(String::valueOf).orElse(ModelGenerator.randomId());
    }

}
