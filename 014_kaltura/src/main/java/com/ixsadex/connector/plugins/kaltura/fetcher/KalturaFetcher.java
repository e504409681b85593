/*
 * Drives crawling in two phases for the connector framework. A fetch without an id emits one seed
 * candidate, flagged in its metadata. When that seed is fetched, the flag routes it to
 * KalturaProcessor.findCandidates, which emits one candidate per discovered id. Every other id
 * goes to processItem, which emits, deletes or skips it. Retrieval failures in either branch are
 * logged and reported as an error for the id instead of being thrown. start and stop only log and
 * return a new result.
 */
package com.ixsadex.connector.plugins.kaltura.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.kaltura.data.DataRetrievalException;
import com.ixsadex.connector.plugins.kaltura.processors.KalturaProcessor;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KalturaFetcher implements ContentFetcher {

  private static final Logger logger = LoggerFactory.getLogger(KalturaFetcher.class);

  /**
   * Serves both as the seed candidate's id and as the metadata key that marks it.
   */
  public static final String FETCH_INITIAL_CANDIDATES = "fetch-initial-candidates";
  private KalturaProcessor mediaProcessor;

  @Inject
  public KalturaFetcher(KalturaProcessor mediaProcessor) {
    this.mediaProcessor = mediaProcessor;
  }


  @Override
  public StartResult start(StartContext context) {
    logger.info("Starting fetcher context={}", context);
    return context.newResult();
  }

  /**
   * Turns off external general and parameter entities on the supplied factory before building; a
   * ParserConfigurationException surfaces as the unchecked FetcherException.
   */
  public static DocumentBuilder getXmlParser(DocumentBuilderFactory factory) {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new FetcherException("Unable to initialize XML parser", e);
    }
  }

  @Override
  public StopResult stop(StopContext context) {
    logger.info("Stopping fetcher context={}", context);
    return context.newResult();
  }

  @Override
  public FetchResult fetch(FetchContext context) {
    FetchInput input = context.getFetchInput();
    if (!input.hasId()) {
      context.newCandidate(FETCH_INITIAL_CANDIDATES)
              .metadata(m -> m.setBoolean(FETCH_INITIAL_CANDIDATES, Boolean.TRUE))
              .emit();
      return context.newResult();
    }

    String id = context.getFetchInput().getId();
    logger.info("Processing id: {}", id);
    Map<String, Object> metadata = context.getFetchInput().getMetadata();
    try {
      // Any non-null value under the key routes here; with null metadata the id is processed as an
      // ordinary item.
      if (metadata != null && metadata.get(FETCH_INITIAL_CANDIDATES) != null) {
        logger.info("fetching new candidates");
        processCandidates(context);
        return context.newResult();
      }
    } catch (DataRetrievalException e) {
      String message = "Error while discovering new items.";
      logger.error(message, e);
      context.newError(id, message)
              .emit();
      return context.newResult();
    }

    // Every path returns a new result, so failures reach the framework only through the emitted
    // error.
    try {
      processItem(context);
    } catch (DataRetrievalException e) {
      String message = "Error while processing id: " + id;
      logger.error(message, e);
      context.newError(id, message)
              .emit();
    }

    return context.newResult();
  }


  private void processItem(FetchContext context) throws DataRetrievalException {
    mediaProcessor.processItem(context);
  }

  private void processCandidates(ContentFetcher.FetchContext context) throws DataRetrievalException {
    mediaProcessor.findCandidates(context);
  }


}
