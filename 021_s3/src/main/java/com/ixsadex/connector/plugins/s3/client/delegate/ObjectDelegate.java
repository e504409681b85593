/*
 * Reads single S3 objects through the S3Client taken from the shared Client. One call streams an
 * object's content, and the other fetches its metadata with a HEAD request and wraps it in
 * ObjectMetadata. Each call builds its request, runs it, and turns any exception into an
 * S3Exception that carries an object error code and the cause's message.
 */
package com.ixsadex.connector.plugins.s3.client.delegate;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.ObjectErrorCode;
import com.ixsadex.connector.plugins.s3.response.ObjectMetadata;

import java.io.InputStream;

import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;

public class ObjectDelegate extends Delegate {

    @Inject
    public ObjectDelegate(Client client) {
        super(client);
    }

    /**
     * The stream comes straight from the SDK's getObject and stays tied to the open HTTP response,
     * so the caller must read and close it.
     */
    public InputStream download(String objectLambdaARNOrBucket, String key) throws S3Exception {
        try {
            GetObjectRequest request = GetObjectRequest.builder().bucket(objectLambdaARNOrBucket).key(key).build();
            return getClient().getObject(request);
        } catch (Exception e) {
            throw S3ExceptionBuilder.builder()
                    .throwable(e)
                    .message(e.getMessage())
                    .errorCode(ObjectErrorCode.DOWNLOAD_ERROR)
                    .buildException();
        }
    }

    public ObjectMetadata getObjectMetadata(String bucket, String key) throws S3Exception {
        try {
            HeadObjectRequest request = HeadObjectRequest.builder().bucket(bucket).key(key).build();
            return new ObjectMetadata(getClient().headObject(request));
        } catch (Exception e) {
            throw S3ExceptionBuilder.builder()
                    .throwable(e)
                    .message(e.getMessage())
                    .errorCode(ObjectErrorCode.GET_METADATA_ERROR)
                    .buildException();
        }
    }
}
