package com.ixsadex.connector.plugins.kaltura.utils;

import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.utils.request.RequestElement;
import com.kaltura.client.utils.response.base.Response;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe wrapper for APIOkRequestsExecutor that handles reflection issues gracefully.
 * 
 * This class wraps the Kaltura API executor to catch reflection errors that occur
 * when Gson tries to access private fields in exception objects.
 */
public class SafeRequestExecutor extends APIOkRequestsExecutor {
    private static final Logger logger = LoggerFactory.getLogger(SafeRequestExecutor.class);
    
    // Thread-safe counter for generating unique request IDs
    private static final AtomicLong idCounter = new AtomicLong(0);

    @Override
    public Response<?> execute(RequestElement request) {
        try {
            return super.execute(request);
        } catch (Exception e) {
            if (isGsonReflectionError(e)) {
                logger.warn("Gson reflection error detected, handling gracefully: {}", e.getMessage());
                // Return a safe error response using SafeGsonParser
                return new Response<>(null, SafeGsonParser.parseException("{}"));
            }
            // Other exceptions propagate unchanged. No throws clause is needed because the try
            // body throws only unchecked exceptions.
            throw e;
        }
    }

    @Override
    public String queue(RequestElement request) {
        try {
            return super.queue(request);
        } catch (Exception e) {
            if (isGsonReflectionError(e)) {
                logger.warn("Gson reflection error in queue operation: {}", e.getMessage());
                // Create a safe response for the callback
                request.onComplete(new Response<>(null, SafeGsonParser.parseException("{}")));
                // Return a unique placeholder request ID
                return "safe_request_" + System.currentTimeMillis() + "_" + idCounter.incrementAndGet();
            }
            throw e;
        }
    }

    /**
     * Checks if the exception is related to Gson reflection issues.
     *
     * @param e the exception to check
     * @return true if this is a known reflection issue with Gson
     */
    public static boolean isGsonReflectionError(Exception e) {
        String message = e.getMessage();
        if (message == null) return false;
        
        // Matching relies only on the message text. The negated phrases stop other messages that
        // mention detailMessage or Throwable from matching.
        return message.contains("InaccessibleObjectException") ||
               message.contains("Failed making field") ||
               (message.contains("detailMessage") && (message.contains("accessible") || 
                message.contains("field") || message.length() < 50) && !message.contains("but not in the right context")) ||
               (message.contains("java.lang.Throwable") && message.contains("accessible") && !message.contains("without accessible") && !message.contains("accessible without"));
    }
}
