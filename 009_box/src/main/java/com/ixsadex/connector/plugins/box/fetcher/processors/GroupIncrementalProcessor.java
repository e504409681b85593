/*
 * Handles one group change event. A partial index re-fetches the group's metadata and emits it as
 * a GroupInput candidate, and a delete emits an access-control delete for the group ID. Every
 * other event type is logged as a warning and emitted as a skip, and fetch failures are reported
 * as an emitted error.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.GroupClient;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.GroupIncrementalInput;
import com.ixsadex.connector.plugins.box.input.GroupInput;
import com.ixsadex.connector.plugins.box.response.Group;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupIncrementalProcessor extends Processor<GroupIncrementalInput> {
  private static final Logger logger = LoggerFactory.getLogger(GroupIncrementalProcessor.class);

  private final GroupClient client;

  @Inject
  public GroupIncrementalProcessor(
      final GroupClient client
  ) {
    this.client = client;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final GroupIncrementalInput input) {
    logger.info("Processing [{}] with group ID [{}]", input.eventType(), input.groupId());
    switch (input.eventType()) {
      // Only PARTIAL_INDEX fetches from the API; any other index-type event reaches the default
      // branch and is skipped.
      case PARTIAL_INDEX:
        try {
          final Group group = client.getGroupMetadata(input.groupId());
          final GroupInput groupInput = group.toInput();
          ctx.emitCandidate(groupInput::toCandidate);
        } catch (final Exception e) {
          logger.error("Error while getting metadata of group [{}]", input.groupId(), e);
          ctx.emitError(input, e.getMessage());
        }
        break;
      case DELETE:
        // The delete is made from the group ID alone, with no call to the API.
        ctx.emitDeleteAccessControl(InputHelper.createDeleteAccessControl(input.groupId()));
        break;
      default:
        final String message = String.format("Skipping event type [%s] since it's not supported by this processor", input.eventType().toString());
        logger.warn(message);
        // The skip is built lazily through a supplier from the same message that was logged.
        ctx.emitSkip(() -> InputHelper.createSkip(input, message));
        break;
    }

    return ctx.newResult();
  }
}
