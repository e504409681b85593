package com.ixsadex.connector.plugins.s3.helper;

import java.util.regex.Pattern;

/**
 * Sanitizes AWS SDK exception messages for safe log emission. The raw {@code AwsServiceException#toString()}
 * output frequently concatenates the service error message with the request-ID block, signature,
 * and extended request ID, e.g.:
 * <pre>
 *   S3Exception: Forbidden (Service: S3, Status Code: 403, Request ID: 3DPC8..., Extended Request ID: +t...=)
 *   S3Exception: Access Denied (Service: S3, Status Code: 403, Request ID: 5KX85...)
 * </pre>
 * This wire-correlation metadata is trimmed here. Any potential access-key-shaped tokens are also
 * redacted as defense in depth.
 *
 * <p>If the exception carries no message at all, the exception simple-name is returned
 * so callers still see something actionable.
 */
public final class SdkMessageSanitizer {

    /**
     * A match is one of the listed four-letter prefixes plus exactly 16 uppercase letters or
     * digits (20 characters); the replacement keeps the prefix, so "AKIA" plus 16 characters
     * becomes "AKIA****REDACTED****".
     */
    private static final Pattern ACCESS_KEY = Pattern.compile(
        "(AKIA|ASIA|AROA|AIDA|AIPA|ANPA|ANVA|ASCA|AGPA)[A-Z0-9]{16}");
    /** Marker substring inside the AWS SDK's standard trailing metadata block. */
    private static final String AWS_METADATA_OPEN = "(Service:";
    /**
     * The strip only happens when this text appears between the last "(Service:" and the final
     * closing parenthesis.
     */
    private static final String AWS_METADATA_MARKER = "Request ID:";
    /**
     * Defense-in-depth cap on emitted message size. AWS messages are short in practice; this only
     * guards against an unexpectedly large or pathological {@link Throwable#getMessage()} value.
     */
    private static final int MAX_LENGTH = 500;
    /** Used when there is no throwable to describe. */
    private static final String FALLBACK = "(no error detail available)";

    private SdkMessageSanitizer() {
    }

    /**
     * Returns a log-safe representation of {@code cause}'s message: strips AWS metadata blocks,
     * redacts access-key-shaped tokens, caps length and trims surrounding whitespace.
     */
    public static String sanitize(Throwable cause) {
        if (cause == null) {
            return FALLBACK;
        }
        String msg = cause.getMessage();
        // An empty message is treated like a missing one, so the caller always gets a non-empty
        // string.
        if (msg == null || msg.isEmpty()) {
            return cause.getClass().getSimpleName();
        }
        // Redaction runs before the length cap. If a key straddled the 500-character cut,
        // truncating first would leave a partial key that no longer matches the 20-character
        // pattern.
        msg = stripAwsMetadataSuffix(msg);
        msg = ACCESS_KEY.matcher(msg).replaceAll("$1****REDACTED****");
        if (msg.length() > MAX_LENGTH) {
            // The result can be up to 503 characters because the ellipsis is added after the cut.
            msg = msg.substring(0, MAX_LENGTH) + "...";
        }
        return msg.trim();
    }

    /**
     * Strips a trailing AWS metadata block of the form {@code " (Service: ..., Request ID: ...)"}.
     * Only fires when the message ends with {@code )} AND the last {@code "(Service:"} marker
     * before it also contains {@code "Request ID:"}. If the open/close pairing is unexpected
     * (no marker, no close paren) the message is returned unchanged.
     */
    private static String stripAwsMetadataSuffix(String msg) {
        // Strip trailing whitespace first so it does not hide the closing parenthesis
        String trimmed = stripTrailingWhitespace(msg);
        if (!trimmed.endsWith(")")) {
            // Returns the untrimmed input; trailing whitespace is removed only when a block is
            // stripped.
            return msg;
        }
        // The last occurrence is used, so an earlier parenthesised "(Service:" in the body is not
        // taken as the block start.
        int open = trimmed.lastIndexOf(AWS_METADATA_OPEN);
        if (open < 0) {
            return msg;
        }
        String inside = trimmed.substring(open, trimmed.length() - 1);
        if (!inside.contains(AWS_METADATA_MARKER)) {
            return msg;
        }
        // For example, "Access Denied (Service: S3, Status Code: 403, Request ID: X)" becomes
        // "Access Denied".
        return stripTrailingWhitespace(trimmed.substring(0, open));
    }

    /** Strips ALL trailing whitespace characters (spaces, tabs, newlines, etc.). */
    private static String stripTrailingWhitespace(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return end == s.length() ? s : s.substring(0, end);
    }
}
