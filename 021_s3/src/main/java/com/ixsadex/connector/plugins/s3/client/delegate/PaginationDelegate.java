/*
 * Lists one page of a bucket's immediate children under a prefix and maps them into the
 * connector's File and Folder items. The page size and the stray-content-deletion flag are read
 * from the injected S3Config on each call. Paging state lives only in the continuation token that
 * callers pass back in, so the delegate holds nothing between calls. Any failure, whether in the
 * request or in the mapping, is rethrown as an S3Exception with LIST_OBJECTS_ERROR.
 */
package com.ixsadex.connector.plugins.s3.client.delegate;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.exception.S3ExceptionBuilder;
import com.ixsadex.connector.plugins.s3.exception.errorcode.PaginationErrorCode;
import com.ixsadex.connector.plugins.s3.response.File;
import com.ixsadex.connector.plugins.s3.response.Folder;
import com.ixsadex.connector.plugins.s3.response.ObjectItem;
import com.ixsadex.connector.plugins.s3.response.PaginationResponse;

import java.util.List;

import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

public class PaginationDelegate extends Delegate {
    private final S3Config config;

    @Inject
    public PaginationDelegate(Client client, S3Config config) {
        super(client);
        this.config = config;
    }

    public PaginationResponse list(String bucket, String prefix, String continuationToken) throws S3Exception {
        try {

            // With delimiter "/", S3 returns in contents only the keys directly under the prefix
            // and rolls deeper keys into common prefixes. For example, prefix "a/" with keys "a/x"
            // and "a/b/y" gives file "a/x" and folder "a/b/". A null continuation token asks for
            // the first page.
            ListObjectsV2Request request = ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .prefix(prefix)
                    .continuationToken(continuationToken)
                    .delimiter("/")
                    .maxKeys(config.properties().requestConfig().pageSize())
                    .build();
            ListObjectsV2Response result = getClient().listObjectsV2(request);
            List<S3Object> objects = result.contents();
            List<CommonPrefix> commonPrefixes = result.commonPrefixes();
            List<ObjectItem> s3Items = Lists.newArrayList();

            // Every item gets 0L as its third argument, whatever size the listing reports.
            objects.stream()
                    .map(object ->
                            File.create(request.bucket(),
                                    object.key(),
                                    0L,
                                    config.properties().enableStrayContentDeletion()))
                    .forEach(s3Items::add);
            commonPrefixes.stream()
                    .map(object ->
                            Folder.create(request.bucket(),
                                    object.prefix(),
                                    0L,
                                    config.properties().enableStrayContentDeletion()))
                    .forEach(s3Items::add);
            // Files come before folders in the list; the token is null on the last page, which
            // tells the caller to stop.
            return PaginationResponse.create(result.nextContinuationToken(), s3Items);
        } catch (Exception e) {
            throw S3ExceptionBuilder.builder()
                    .throwable(e)
                    .message(e.getMessage())
                    .errorCode(PaginationErrorCode.LIST_OBJECTS_ERROR)
                    .buildException();
        }
    }
}
