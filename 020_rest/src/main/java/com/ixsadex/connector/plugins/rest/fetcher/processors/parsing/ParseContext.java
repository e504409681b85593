/*
 * Immutable input for the response parser: the stream to read, a data id and a data path.
 */
package com.ixsadex.connector.plugins.rest.fetcher.processors.parsing;

import java.io.InputStream;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ParseContext {

    InputStream inputStream;

    String dataId;

    String dataPath;
}
