/*
 * Classifies one bucket and key pair as a folder or a file input and emits it as a candidate.
 * Every emitted input carries the fixed parent id "content-input", a last-modified of 0 and the
 * stray-content-deletion flag from config. If the metadata read fails, a key ending in "/" falls
 * back to a folder, and any other key becomes an error for the input.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.client.delegate.ObjectDelegate;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.exception.S3Exception;
import com.ixsadex.connector.plugins.s3.input.ContentTypeInput;
import com.ixsadex.connector.plugins.s3.input.FileInput;
import com.ixsadex.connector.plugins.s3.input.FolderInput;
import com.ixsadex.connector.plugins.s3.input.ObjectInput;
import com.ixsadex.connector.plugins.s3.response.ObjectMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * We use the Content-Type coming from the object metadata to decide whether
 * the input is Folder or File. If the metadata cannot be read, a key ending
 * with "/" is crawled as a folder.
 *
 */
public class ContentTypeProcessor extends Processor<ContentTypeInput> {

  private static final String DIRECTORY_CONTENT_TYPE = "application/x-directory";
  public static final String CONTENT_INPUT = "content-input";
  /**
   * A last-modified of 0 makes FileProcessor treat the object as new. An object whose metadata
   * time is 5000 epoch millis passes its greater-than check against 0.
   */
  public static final long LAST_MODIFIED = 0;
  private final ObjectDelegate delegate;
  private final Boolean enableStrayContentDeletion;
  private static final Logger logger = LoggerFactory.getLogger(ContentTypeProcessor.class);

  @Inject
  public ContentTypeProcessor(ObjectDelegate delegate, S3Config config) {
    this.delegate = delegate;
    this.enableStrayContentDeletion = config.properties().enableStrayContentDeletion();
  }

  @Override
  public FetchResult process(TypedEmitter ctx, ContentTypeInput input) {
    try {
      ObjectMetadata metadata = delegate.getObjectMetadata(input.bucketName(), input.objectKey());

      logger.debug("ContentType {} for input {}", metadata.response.contentType(), input);

      ObjectInput objectInput;
      // Both branches copy the same fields, and only the input type differs, which decides whether
      // the key is crawled as a folder or fetched as a file.
      if(isFolder(metadata.response.contentType())) {
        objectInput = FolderInput.builder()
            .bucketName(input.bucketName())
            .objectKey(input.objectKey())
            .parentId(CONTENT_INPUT)
            .lastModified(LAST_MODIFIED)
            .enableStrayContentDeletion(enableStrayContentDeletion)
            .build();
      } else {
        objectInput = FileInput.builder()
            .bucketName(input.bucketName())
            .objectKey(input.objectKey())
            .parentId(CONTENT_INPUT)
            .lastModified(LAST_MODIFIED)
            .enableStrayContentDeletion(enableStrayContentDeletion)
            .build();
      }
      ctx.emitCandidate(objectInput::toCandidate);

    } catch (S3Exception e) {
      // Trimming first lets a key like "docs/ " count as a prefix. A null key is reported by
      // StringUtils as not ending in "/", so it takes the error path.
      if (StringUtils.endsWith(StringUtils.trim(input.objectKey()), "/")) {
        logger.info("Detected input [bucket={},objectKey={}] is a key prefix. We will crawl it as a folder.", input.bucketName(), input.objectKey());
        ObjectInput objectInput = FolderInput.builder()
            .bucketName(input.bucketName())
            .objectKey(input.objectKey())
            .parentId(CONTENT_INPUT)
            .lastModified(LAST_MODIFIED)
            .enableStrayContentDeletion(enableStrayContentDeletion)
            .build();
        ctx.emitCandidate(objectInput::toCandidate);

      } else {
        logger.error("Error processing input {}", input, e);
        // The error is emitted against the original input, and no candidate is produced for it.
        ctx.emitError(input, e.getMessage());
      }
    }
    return ctx.newResult();
  }

  private boolean isFolder(String contentType) {

    // A null content type becomes empty and so counts as a file. The lowercase prefix match also
    // accepts values with parameters, such as "Application/X-Directory; charset=utf-8".
    return Optional.ofNullable(contentType)
        .orElse(StringUtils.EMPTY)
        .toLowerCase()
        .startsWith(DIRECTORY_CONTENT_TYPE);
  }
}
