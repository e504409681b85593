package com.ixsadex.connector.plugins.s3.stream;

import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.StreamErrorCode;
import com.ixsadex.connector.plugins.s3.exception.stream.StreamIOException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.ApiCallAttemptTimeoutException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

/**
 * Wrapper around S3 ResponseInputStream that provides:
 * - Proper resource cleanup via close() and abort()
 * - S3-specific exception translation to StreamIOException
 * - Thread-safe cleanup guarantees with atomic operations
 * - Socket timeout, API call timeout, SDK error, and IO error mapping
 */
public class S3ResponseInputStream extends FilterInputStream {

    private static final Logger logger = LoggerFactory.getLogger(S3ResponseInputStream.class);

    private final ResponseInputStream<GetObjectResponse> s3Stream;
    private final String objectKey;
    /**
     * aborted and closed are separate flags. abort() never sets closed, so a close() after abort()
     * still runs super.close() once.
     */
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public S3ResponseInputStream(ResponseInputStream<GetObjectResponse> s3Stream, String objectKey) {
        // FilterInputStream delegates reads to s3Stream. The typed field is kept separately
        // because abort() is only available on ResponseInputStream.
        super(s3Stream);
        this.s3Stream = s3Stream;
        this.objectKey = objectKey;
    }

    @Override
    public int read() throws IOException {
        // A read after abort fails fast instead of touching a released connection. This check is
        // not atomic with the read that follows.
        if (aborted.get()) {
            throw buildStreamError("Stream has been aborted for object: " + objectKey, StreamErrorCode.STREAM_CLOSED_DURING_CLEANUP,null);
        }

        return handleReadExceptions(() -> super.read());
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (aborted.get()) {
            throw buildStreamError("Stream has been aborted for object: " + objectKey, StreamErrorCode.STREAM_CLOSED_DURING_CLEANUP,null);
        }

        return handleReadExceptions(() -> super.read(b, off, len));
    }

    /**
     * Aborts the underlying S3 stream connection.
     * This immediately closes the HTTP connection to S3 and is useful for
     * error scenarios or when the full stream is not needed.
     * Uses atomic operations to ensure the underlying abort is called at most once.
     */
    public void abort() {
        // The flag is set before s3Stream.abort(). If that call throws, later abort() calls return
        // quietly without retrying.
        if (!aborted.compareAndSet(false, true)) {
            logger.debug("Stream already aborted by another thread for object: {}", objectKey);
            return;
        }

        try {
            s3Stream.abort();

            logger.debug("Successfully aborted stream for object: {}", objectKey);
        } catch (Exception e) {

            // abort() declares no checked exception, so the failure is wrapped in a runtime
            // exception.
            throw S3ExceptionBuilder.builder().message("Failed to abort stream for object: " + objectKey + ". Connection may leak: " + e.getMessage())
                    .errorCode(StreamErrorCode.STREAM_ABORT_ERROR)
                    .throwable(e)
                    .buildRuntimeException();
        }
    }

    /**
     * Closes the stream, with automatic fallback to abort() if close() fails.
     * This ensures the connection is always released even if graceful close fails.
     * If abort() was already called, any error from super.close() is logged and swallowed.
     * Uses atomic operations to prevent double-close.
     */
    @Override
    public void close() throws IOException {
        // Use compareAndSet to ensure close() is only called once
        if (!closed.compareAndSet(false, true)) {
            // Already closed by another thread
            logger.debug("Stream already closed by another thread for object: {}", objectKey);
            // close() runs at most once. A second call returns silently even if the first one
            // threw.
            return;
        }

        // If abort() was called, the connection is already released; ignore close errors
        if (aborted.get()) {
            try {
                // abort() has already released the connection, so any failure here carries no leak
                // risk and is only logged.
                super.close();
            } catch (Exception e) {

                logger.debug("super.close() after abort() threw for object [{}] -- connection was already released by abort, swallowing: {}", objectKey, e.getMessage());
            }
            return;
        }

        try {
            // Try graceful close first
            super.close();
        } catch (Exception e) {
            logger.warn("Error during stream close for object [{}], attempting abort as fallback: {}", objectKey, e.getMessage());

            // If another thread aborted after the earlier check, abort() returns without throwing,
            // and the close failure is still treated as resolved.
            try {
                // Fallback: abort the connection to ensure it's released
                abort();
                // If abort succeeds, don't throw exception - connection was released
                logger.info("Stream close failed for object [{}], but abort succeeded. Connection released.", objectKey);
            } catch (Exception abortError) {
                // Critical failure - both close and abort failed
                IOException ioException = new IOException("CRITICAL: Both close() and abort() failed for object: " + objectKey + ". Connection leak likely.", e);

                // The close failure stays the cause and the abort failure is kept as suppressed,
                // so both stack traces survive.
                ioException.addSuppressed(abortError);

                throw ioException;
            }
        }
    }

    /**
     * Handles read exceptions by mapping AWS SDK exceptions to S3-specific stream exceptions.
     * Also ensures stream is aborted on errors to prevent connection leaks.
     *
     * <p>Exception mapping:</p>
     * <ul>
     *   <li>{@link SocketTimeoutException} -> {@link StreamIOException} with SOCKET_TIMEOUT error code</li>
     *   <li>{@link ApiCallAttemptTimeoutException} -> {@link StreamIOException} with API_TIMEOUT error code</li>
     *   <li>{@link SdkClientException} -> {@link StreamIOException} with SDK_ERROR error code</li>
     *   <li>{@link IOException} -> {@link StreamIOException} with IO_ERROR error code</li>
     * </ul>
     *
     * @param operation the operation to execute that may throw read exceptions
     * @param <T>       the return type of the operation
     * @return the result of the operation
     * @throws StreamIOException if any read error occurs
     */
    private <T> T handleReadExceptions(IOSupplier<T> operation) throws IOException {
        // The catch order matters. SocketTimeoutException is an IOException, and
        // ApiCallAttemptTimeoutException is an SdkClientException, so each must come before its
        // parent. Other runtime exceptions pass through unmapped and without abort.
        try {
            return operation.get();
        } catch (SocketTimeoutException e) {
            // Abort stream on socket timeout to prevent connection leak
            abortOrThrow("Failed to abort stream after socket timeout for object: ");

            // This exception is reached only after a successful abort. If the abort fails,
            // abortOrThrow's exception propagates instead.
            throw buildStreamError("Socket timeout reading object: " + objectKey + ". " + e.getMessage(), StreamErrorCode.STREAM_SOCKET_TIMEOUT_ERROR, e);
        } catch (ApiCallAttemptTimeoutException e) {
            // Abort stream on API timeout to prevent connection leak
            abortOrThrow("Failed to abort stream after API timeout for object: ");

            throw buildStreamError("API call attempt timeout reading object: " + objectKey + ". " + e.getMessage(),StreamErrorCode.STREAM_API_TIMEOUT_ERROR, e);
        } catch (SdkClientException e) {
            // Abort stream on SDK error to prevent connection leak
            abortOrThrow("Failed to abort stream after SDK error for object: ");

            throw buildStreamError("SDK client error reading object: " + objectKey + ". " + e.getMessage(), StreamErrorCode.STREAM_SDK_ERROR, e);
        } catch (IOException e) {
            // Abort stream on IO error to prevent connection leak
            abortOrThrow("Failed to abort stream after IO error for object: ");

            throw buildStreamError("IO error reading object: " + objectKey + ". " + e.getMessage(), StreamErrorCode.STREAM_IO_ERROR, e);
        }
    }

    /**
     * Aborts the stream and throws a StreamIOException if abort fails.
     * This ensures connection leaks are detected and reported.
     *
     * @param errorMessage the error message to use if abort fails
     * @throws StreamIOException if abort() fails
     */
    private void abortOrThrow(String errorMessage) throws StreamIOException {
        try {
            // abort() is a no-op after the first call, so repeated read errors do not abort twice.
            abort();
        } catch (Exception abortError) {

            throw buildStreamError(errorMessage + objectKey + ": " + abortError.getMessage(), StreamErrorCode.STREAM_ABORT_FAILED_ERROR, abortError);
        }
    }

    /**
     * cause may be null, as for reads rejected after abort.
     */
    private StreamIOException buildStreamError(String errorMessage, StreamErrorCode errorCode, Throwable cause){
        return S3ExceptionBuilder.builder().message(errorMessage).
                errorCode(errorCode).throwable(cause).buildStreamException();
    }
    /**
     * Functional interface for IO operations that may throw IOException.
     *
     * @param <T> the return type of the operation
     */
    @FunctionalInterface
    private interface IOSupplier<T> {
        /**
         * This interface lets both read overloads share one exception-mapping path despite
         * throwing checked IOException.
         */
        T get() throws IOException;
    }
}
