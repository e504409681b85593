/*
 * Handles one group-change input. It looks up the SharePoint group in its site collection and
 * passes it to GroupSharedProcessor for indexing. process wraps processGroup so that a client
 * failure becomes an emitted error for this input rather than a thrown exception, and it returns a
 * result in both cases. Nothing is fetched or emitted when ACL fetching is disabled in config.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls.GroupSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.changes.GroupChangeInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointGroup;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupChangeProcessor extends Processor<GroupChangeInput> {

  private final ACLsClient acLsClient;
  private final GroupSharedProcessor groupSharedProcessor;
  private final SharepointConfig config;
  private final boolean aclFetchingEnabled;

  @Inject
  public GroupChangeProcessor(final ACLsClient acLsClient,
                              final GroupSharedProcessor groupSharedProcessor,
                              final SharepointConfig config) {
    this.acLsClient = acLsClient;
    this.groupSharedProcessor = groupSharedProcessor;
    this.config = config;
    // Read once here; processGroup checks it before any client call.
    this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final GroupChangeInput input) {
    try {
      processGroup(ctx, input);
    } catch (final SharePointClientException e) {
      log.error("Problem getting group change url={}, input={}", input.siteCollectionPath(), input, e);
      // The error is tied to the input itself, so the failure is reported for this group change
      // only.
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  public void processGroup(final TypedEmitter ctx, final GroupChangeInput input) throws SharePointClientException {
    // Skip group processing if ACL fetching is disabled
    if (!aclFetchingEnabled) {
      return;
    }
    final CheckPointInput checkPointInput = input.checkPointInput();
    final Optional<SharepointGroup> group = acLsClient.getGroup(checkPointInput.siteCollectionUrl(), input.groupId());
    // A group that can't be found in the site collection is logged and skipped; nothing is emitted
    // for it, neither a delete nor an error.
    if (group.isEmpty()) {
      log.error("Could not find group with ID " + input.groupId() + " in site collection " + checkPointInput.siteCollectionUrl());
    } else {
      // Indexing is keyed by the site collection's object identity, not by its URL.
      groupSharedProcessor.indexSharepointGroup(ctx, checkPointInput.siteCollectionObjectIdentity(), group.get());
    }
  }
}
