/*
 * Reads the SharePoint change log of one site collection, starting from the change token in the
 * previous checkpoint, and turns the reduced changes into deletes and candidates. It then emits a
 * new checkpoint that holds the last token reached. process hands off to processEvents.
 * processEvents first runs emitEventsAndGetToken, which pages through the changes and emits
 * events. Only if that call returns does it run emitCheckpointAndSiteAdmin. A single EventsReducer
 * per run gathers the events, and they are emitted whenever EVENTS_COUNT raw changes have piled
 * up, and once more at the end. When ACL fetching is off, group changes other than deletes are
 * dropped and no site-admin candidate is emitted.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.google.common.collect.Iterables;
import com.ixsadex.connector.plugins.sharepoint.client.ChangesClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.acls.SiteAdminInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.ChangesInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.event.ChangeGroup;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.events.EventContext;
import com.ixsadex.connectors.components.events.EventsReducer;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangesProcessor extends Processor<ChangesInput> {

  /**
   * Number of raw change items, added up across pages, at which the reduced events are emitted
   * early and cleared before paging goes on.
   */
  private static final int EVENTS_COUNT = 50_000;
  private final ChangesClient changesClient;
  private final SharepointConfig config;
  private final boolean aclFetchingEnabled;

  @Inject
  public ChangesProcessor(final ChangesClient changesClient, final SharepointConfig config) {
    this.changesClient = changesClient;
    this.config = config;
    // Computed once at construction. It both filters group changes and decides whether a
    // site-admin candidate is emitted.
    this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final ChangesInput input) {
    final String inputId = input.inputId();
    log.trace("Processing input.id={}", inputId);
    processEvents(ctx, input);
    return ctx.newResult();
  }

  public void processEvents(final TypedEmitter ctx, final ChangesInput changesInput) {
    final CheckPointInput previousCheckpoint = changesInput.checkPointInput();
    try {
      // If getChanges throws part way through, the catch below emits an error and no new
      // checkpoint is emitted, but any batches emitted before the failure have already gone out.
      final String lastChangeToken = emitEventsAndGetToken(previousCheckpoint, ctx);
      emitCheckpointAndSiteAdmin(ctx, previousCheckpoint, lastChangeToken);
    } catch (final SharePointClientException e) {
      log.error("Error while processing processQueryGetChanges with url [{}]", previousCheckpoint.siteCollectionUrl(), e);
      ctx.emitError(changesInput, e.getMessage());
    }
  }

  private String emitEventsAndGetToken(final CheckPointInput previousCheckpoint, final TypedEmitter ctx) throws SharePointClientException {
    String token = previousCheckpoint.changeToken();
    final EventsReducer eventsReducer = EventsReducer.create();
    int eventCounter = 0;

    boolean keepPaging;
    do {
      final ChangeCollection changeCollection = changesClient.getChanges(previousCheckpoint.siteCollectionUrl(), token);
      // A page's new token is the change token of its last item. A null or empty page keeps the
      // current token, and that ends the loop below.
      final String currentToken = Optional.ofNullable(changeCollection.changeItems())
          .filter(items -> !items.isEmpty())
          .map(items -> {
            eventsReducer.reduceEvents(items);
            return Iterables.getLast(items).changeToken.stringValue;
          })
          .orElse(token);
      // Counts raw items, not reduced events, so the threshold follows how many changes were read.
      eventCounter += changeCollection.changeItems() == null ? 0 : changeCollection.changeItems().size();

      if (eventCounter >= EVENTS_COUNT) {
        emitEvents(ctx, previousCheckpoint, eventsReducer);
        // Clearing here keeps these events from being emitted again by the final emitEvents call
        // after the loop.
        eventsReducer.relevantEvents().clear();//clear relevant events
        eventCounter = 0;
      }
      // Paging stops once a page leaves the token unchanged. From token A, a page ending at B
      // moves on with B; an empty next page gives B again, so the loop ends and B is returned.
      keepPaging = !token.equals(currentToken);
      token = currentToken;
    } while (keepPaging);

    // Emits whatever was reduced since the last batch, which is every event when the threshold was
    // never reached.
    emitEvents(ctx, previousCheckpoint, eventsReducer);

    return token;
  }

  private void emitEvents(final TypedEmitter ctx, final CheckPointInput input, final EventsReducer eventsReducer) {
    // Only TypedDelete and TypedCandidate are emitted; any other Identifiable is ignored.
    final Consumer<Identifiable> identifiableConsumer = identifiable -> {
      if (identifiable instanceof TypedDelete) {
        ctx.emitDelete(() -> (TypedDelete)identifiable);
      } else if (identifiable instanceof TypedCandidate) {
        ctx.emitCandidate(() -> (TypedCandidate)identifiable);
      }
    };

    log.info("Relevant events for {} - {} - {}", input.inputId(), input.siteCollectionUrl(), eventsReducer.relevantEvents().size());

    eventsReducer.processEvents(event -> {
      final ChangeItemsTypes change = (ChangeItemsTypes)event;

      // Skip non-delete group events if ACL fetching is disabled
      if (change instanceof ChangeGroup && !aclFetchingEnabled && change.type() != EventContext.EventType.DELETE) {
        log.debug("Skipping ChangeGroup event because ACL fetching is disabled: {}", change.objectId());
        return;
      }

      // One change can expand into several identifiables. Each is tagged with the job run ID and
      // emitted in order.
      change
          .identifiable(input, ctx.getJobRunId())
          .forEach(identifiable -> {
            log.info("Emitting event [{}] for object ID [{}] - [{}]", change.type(), identifiable.getId(), change.objectId());
            identifiableConsumer.accept(identifiable);
          });
    });
  }

  private void emitCheckpointAndSiteAdmin(final TypedEmitter ctx, final CheckPointInput checkPointInput, final String changeToken) {
    // The new checkpoint copies the previous one and replaces only the change token, so the next
    // run resumes after the last change seen here.
    final CheckPointInput newCheckpoint = CheckPointInput.builder(checkPointInput)
        .changeToken(changeToken)
        .build();
    ctx.emitCheckpoint(newCheckpoint::toCheckpoint);
    
    // Only create SiteAdminInput if ACL fetching is enabled
    if (aclFetchingEnabled) {
      // Built from the new checkpoint rather than the previous one.
      final SiteAdminInput siteAdminInput = SiteAdminInput.builder(newCheckpoint).build();
      ctx.emitCandidate(siteAdminInput::toCandidate);
    }
  }

}
