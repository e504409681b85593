package com.ixsadex.connector.plugins.kaltura.utils;

import com.kaltura.client.types.APIException;
import com.kaltura.client.utils.GsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Safe wrapper for Gson parsing that handles reflection issues gracefully.
 * 
 * This utility catches reflection errors that occur when Gson tries to access
 * private fields in exception objects.
 */
public class SafeGsonParser {
    private static final Logger logger = LoggerFactory.getLogger(SafeGsonParser.class);
    
    /**
     * Safely parse an exception response, handling reflection errors gracefully.
     * 
     * @param response The JSON response string to parse
     * @return A parsed APIException, or a simple fallback exception if parsing fails
     */
    public static APIException parseException(String response) {
        try {
            // Any exception from GsonParser, including runtime reflection failures, leads to the
            // manual fallback below.
            return GsonParser.parseException(response);
        } catch (Exception e) {
            logger.warn("Failed to parse exception using GsonParser, creating simple APIException: {}", e.getMessage());
            
            // Extract basic information manually as a fallback
            String message = "API Error";
            // These defaults are returned when the response is null or has no quoted value for the
            // key.
            String code = "UNKNOWN";
            
            try {
                // Try to extract message from JSON manually
                if (response != null && response.contains("\"message\"")) {
                    // Skips the 9-character key plus one character, normally the colon. For
                    // {"message":"Bad id"} the key is at 1, the search starts at 11, and "Bad id"
                    // is extracted.
                    int start = response.indexOf("\"message\"") + 10;
                    int messageStart = response.indexOf("\"", start) + 1;
                    int messageEnd = response.indexOf("\"", messageStart);
                    // A missing closing quote gives -1, so the default message is kept.
                    if (messageEnd > messageStart) {
                        message = response.substring(messageStart, messageEnd);
                    }
                }
                
                // Try to extract code from JSON manually
                if (response != null && response.contains("\"code\"")) {
                    // Same scheme as for message: the 6-character key plus one character.
                    int start = response.indexOf("\"code\"") + 7;
                    int codeStart = response.indexOf("\"", start) + 1;
                    int codeEnd = response.indexOf("\"", codeStart);
                    // Only a quoted value directly after the key is used; a number or null keeps the default.
                    if (codeEnd > codeStart && codeStart > start
                            && response.substring(start, codeStart - 1).replace(":", "").trim().isEmpty()) {
                        code = response.substring(codeStart, codeEnd);
                    }
                }
            } catch (Exception parseEx) {
                logger.debug("Could not extract error details from response", parseEx);
            }
            
            // Create a simple APIException instance for fallback
            APIException apiException = new APIException();
            apiException.setMessage(message);
            apiException.setCode(code);
            return apiException;
        }
    }
}
