/*
 * Helpers for S3 inputs: a factory for lazily built deletes by id, and a test for an S3Exception
 * caused by a missing key.
 */
package com.ixsadex.connector.plugins.s3.helper;

import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connectors.components.processor.model.TypedDelete;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

public class InputHelper {
    private InputHelper() {}

    /**
     * Each get() builds a new TypedDelete reporting the captured id and an empty query map.
     */
    public static final Supplier<TypedDelete> createDelete(String id) {
        return () -> new TypedDelete() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Map<String, Object> query() {
                return Collections.emptyMap();
            }
        };
    }

    public static final Predicate<S3Exception> DELETE_OBJECT_PREDICATE = exception -> {
        // True only for a NoSuchKeyException cause with status 404; any other or absent cause
        // gives false.
        if (exception.getCause() instanceof NoSuchKeyException) {
            NoSuchKeyException noSuchKeyException = (NoSuchKeyException) exception.getCause();
            return noSuchKeyException.statusCode() == 404;
        }
        return false;
    };
}
