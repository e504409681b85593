/*
 * Handles one user change event. A partial index re-fetches the user's metadata and emits it as a
 * UserInput candidate, and a delete emits an access-control delete for the user ID. Any other
 * event type is logged as a warning and emitted as a skip, and fetch failures become an emitted
 * error rather than an exception.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.UserIncrementalInput;
import com.ixsadex.connector.plugins.box.input.UserInput;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserIncrementalProcessor extends Processor<UserIncrementalInput> {
  private static final Logger logger = LoggerFactory.getLogger(UserIncrementalProcessor.class);

  private final UserClient client;

  @Inject
  public UserIncrementalProcessor(
      final UserClient client
  ) {
    this.client = client;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final UserIncrementalInput input) {
    logger.info("Processing [{}] with user ID [{}]", input.eventType(), input.userId());
    switch (input.eventType()) {
      case PARTIAL_INDEX:
        try {
          // Metadata is read fresh from the client by user ID; nothing else from the event is
          // used.
          final User user = client.getUserMetadata(input.userId());
          final UserInput userInput = user.toInput();
          ctx.emitCandidate(userInput::toCandidate);
        } catch (final Exception e) {
          logger.error("Error while getting metadata of user [{}]", input.userId(), e);
          ctx.emitError(input, e.getMessage());
        }
        break;
      case DELETE:
        // No API call is made, so this branch does not depend on the user still being fetchable.
        ctx.emitDeleteAccessControl(InputHelper.createDeleteAccessControl(input.userId()));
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
