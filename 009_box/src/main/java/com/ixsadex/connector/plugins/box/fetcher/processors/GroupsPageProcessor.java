/*
 * Fetches one offset-based page of groups and emits each group as a GroupInput candidate. When the
 * response reports another page, it emits a GroupsPageInput for the next offset, so all groups are
 * read one page per call. Paging starts from offset 0, set by InitialProcessor.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.GroupClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.input.GroupInput;
import com.ixsadex.connector.plugins.box.input.GroupsPageInput;
import com.ixsadex.connector.plugins.box.response.Group;
import com.ixsadex.connector.plugins.box.response.PaginatedOffsetResponse;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupsPageProcessor extends Processor<GroupsPageInput> {
  private static final Logger logger = LoggerFactory.getLogger(GroupsPageProcessor.class);
  private final GroupClient client;

  @Inject
  public GroupsPageProcessor(final GroupClient client) {
    this.client = client;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final GroupsPageInput input) {
    logger.info("Getting groups with offset [{}]", input.offset());
    try {
      // Groups are listed by offset alone, without the per-user input that folder listing passes.
      final PaginatedOffsetResponse<Group> response = client.getGroupsPage(input.offset());
      response.entries.forEach(group -> {
        final GroupInput groupInput = group.toInput();
        ctx.emitCandidate(groupInput::toCandidate);
      });

      if (response.hasNextPage()) {
        // The next input carries only the offset from the response. For example, a run begins at 0
        // and continues at whatever nextOffset returns until hasNextPage is false.
        GroupsPageInput nextPageInput = GroupsPageInput.builder()
            .offset(response.nextOffset())
            .build();
        ctx.emitCandidate(nextPageInput::toCandidate);
      }
    } catch (BoxException e) {
      // A failed page emits an error and no next-page candidate, so paging stops at that offset.
      logger.error("Error while getting groups page", e);
      ctx.emitError(input, e.getMessage());
    }

    return ctx.newResult();
  }
}
