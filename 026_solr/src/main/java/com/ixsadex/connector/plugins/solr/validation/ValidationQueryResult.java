package com.ixsadex.connector.plugins.solr.validation;

/**
 * Result class for query validation operations.
 * Encapsulates success/failure state and optional error message.
 */
public class ValidationQueryResult {
    private final boolean success;
    private final String errorMessage;

    /**
     * The constructor is private, so instances come only from the factories. Success always has a
     * null message; failure carries whatever message it was given.
     */
    private ValidationQueryResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    /**
     * Creates a successful validation result.
     *
     * @return successful ValidationQueryResult instance
     */
    public static ValidationQueryResult success() {
        return new ValidationQueryResult(true, null);
    }

    /**
     * Creates a failed validation result with error message.
     *
     * @param errorMessage detailed error description
     * @return failed ValidationQueryResult instance
     */
    public static ValidationQueryResult failure(String errorMessage) {
        return new ValidationQueryResult(false, errorMessage);
    }

    /**
     * Checks if the validation operation was successful.
     *
     * @return true if validation succeeded, false otherwise
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Gets the error message if validation failed.
     *
     * @return error message or null if successful
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
