/*
 * Turns collector output into emissions on the fetch context. findCandidates emits each id
 * reported by the MediaDataCollector as a candidate. processItem loads one id and emits a delete,
 * a document or nothing. Change detection depends on the digest: emitNew stores the fetched digest
 * in the document metadata, and processItem compares a fresh digest with the one found in the
 * fetch input's metadata. Each emitted document is followed by one access-control record per ACL
 * user.
 */
package com.ixsadex.connector.plugins.kaltura.processors;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.kaltura.data.DataRetrievalException;
import com.ixsadex.connector.plugins.kaltura.data.MediaDataCollector;
import com.ixsadex.connector.plugins.kaltura.data.entity.Data;
import com.ixsadex.connector.plugins.kaltura.data.entity.DataFiltered;
import com.ixsadex.connector.plugins.kaltura.data.entity.DataNotFound;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KalturaProcessor {

  private static final Logger logger = LoggerFactory.getLogger(KalturaProcessor.class);

  private final MediaDataCollector dataCollector;

  @Inject
  public KalturaProcessor(MediaDataCollector dataCollector) {
    this.dataCollector = dataCollector;
  }

  public void findCandidates(ContentFetcher.FetchContext context) throws DataRetrievalException {

    // True only when the fetch input has no id; it is copied onto each candidate as from-root.
    final boolean fromConfig = !context.getFetchInput().hasId();

    dataCollector.processIds(id -> {
      logger.info("Emitting candidate id: {} from root={}", id, fromConfig);
      context.newCandidate(id)
              .metadata(m -> m.setBoolean("from-root", fromConfig))
              .emit();
    });
  }

  public void processItem(ContentFetcher.FetchContext context) throws DataRetrievalException {
    String id = context.getFetchInput().getId();
    Data kalturaData = dataCollector.getData(id);

    // Both marker types return before getDigest, whose accessors would throw IllegalAccessError on
    // them.
    if(kalturaData instanceof DataNotFound) {
      logger.debug("Deleting id: {} due to data not found", id);
      context.newDelete(id).emit();
      return;
    }

    if(kalturaData instanceof DataFiltered) {
      logger.debug("Deleting id: {} due to filtering", id);
      context.newDelete(id).emit();
      return;
    }

    Map<String, Object> meta = context.getFetchInput().getMetadata();
    String digestFetched = kalturaData.getDigest();

    // With null metadata nothing is emitted. Otherwise a missing stored digest, or one unequal to
    // the fetched digest, triggers emitNew, and an equal one falls through to the skip.
    if(meta != null) {
        String digestExisting = (String) meta.get("digest");
        if(digestExisting == null || !digestExisting.equals(digestFetched)) {
            logger.debug("Emitting id: {}", id);
            emitNew(context, kalturaData, digestFetched);
            return;
        }
    }

    logger.debug("Skipping id: {}", id);
  }

  /**
   * Copies the fields before adding the document-type marker, so the record's own map stays
   * unchanged; a null fields map makes the HashMap constructor throw NullPointerException.
   */
  @VisibleForTesting
  public void emitNew(ContentFetcher.FetchContext context, Data data, String digest) {
    String id = context.getFetchInput().getId();
    Map<String, Object> additionalFields = new HashMap<>(data.getFields());
    additionalFields.put("_lw_document_type_s", "contentDocument");

    Document.Emitter emitter = context.newDocument(id)
            .fields(f -> f.merge(additionalFields))
            .metadata(f -> f.setString("digest", digest));

    Optional.ofNullable(data.getAcls()).ifPresent(emitter::withACLs);
    emitter.emit();

    // One map is shared by all users; userId_s is overwritten on each pass before that user's
    // access-control record is emitted.
    Map<String, Object> additionalAclFields = new HashMap<>();
    additionalAclFields.put("type_s", "kaltura-user");
    additionalAclFields.put("_lw_document_type_s", "aclDocument");

    Optional.ofNullable(data.getAcls()).ifPresent(x -> Arrays.stream(x).sequential().forEach(u -> {
      additionalAclFields.put("userId_s", u);
      context.newGraphAccessControl(u)
              .fields(f -> f.merge(additionalAclFields))
              .emit();
    }));

  }

}
