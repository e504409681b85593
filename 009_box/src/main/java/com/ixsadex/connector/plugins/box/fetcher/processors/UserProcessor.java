/*
 * Decides whether a single user produces an access-control record or a skip. A user whose status
 * is not ACTIVE is logged and skipped with a message. For an active user, the user's group
 * memberships are fetched from the client and reduced to a list of group ids. That list is emitted
 * as the outbound links of an access-control item keyed by the user id. A BoxException from the
 * membership call becomes an error emission for the input, and a fresh result from the emitter is
 * returned in every branch.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.ixsadex.connector.plugins.box.client.UserClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.UserInput;
import com.ixsadex.connector.plugins.box.response.GroupMembership;
import com.ixsadex.connector.plugins.box.response.User;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProcessor extends Processor<UserInput> {

  private static final Logger logger = LoggerFactory.getLogger(UserProcessor.class);
  /**
   * Reduces a membership to the id of the group it belongs to, so the membership iterable becomes
   * a list of group ids.
   */
  private static final Function<GroupMembership, String> MEMBERSHIP_CONVERTER =
      membership -> membership.group.id;

  private final UserClient client;

  @Inject
  public UserProcessor(final UserClient client) {
    this.client = client;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final UserInput input) {
    try {
      // The constant is on the left, so a null status counts as not active instead of throwing.
      if (!User.Status.ACTIVE.equals(input.status())) {
        final String message =
            String.format(
                "Skipping user [%s] because it's not active, current status [%s]",
                input.principal(), input.status());
        logger.warn(message);
        ctx.emitSkip(() -> InputHelper.createSkip(input, message));
      } else {
        final Iterable<GroupMembership> memberships = client.getUserMemberships(input.userId());
        final List<String> parentGroups =
            ImmutableList.copyOf(Iterators.transform(memberships.iterator(), MEMBERSHIP_CONVERTER));
        ctx.emitAccessControl(() -> accessControl(input, parentGroups));
      }
    } catch (final BoxException e) {
      // The exception is passed as the last argument after the placeholder value, so the stack
      // trace is logged along with the principal.
      logger.error("Error while getting memberships of user [{}]", input.principal(), e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  /**
   * Item metadata and fields are taken unchanged from the input, the id is the user id, and the
   * outbounds are the group ids gathered in process.
   */
  private TypedAccessControl accessControl(
      final UserInput input, final List<String> parentGroups) {
    return new TypedAccessControl() {
      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return input.toItemFields();
      }

      @Override
      public String getId() {
        return input.userId();
      }

      @Override
      public List<String> outbounds() {
        return parentGroups;
      }
    };
  }
}
