/*
 * Indexes one folder in up to three chained steps. First its relative path goes through the regex
 * validator, then a first page of its children is emitted as a FolderPageInput candidate, and only
 * when folder metadata indexing is on is the folder itself emitted as a document. The ACL set is
 * worked out once, before the chain, and shared by the child page and the document. It comes
 * either from the folder's own collaborations or from its parent's ACLs. A BoxException while
 * getting collaborations stops all three steps and emits an error instead.
 */
package com.ixsadex.connector.plugins.box.fetcher.processors;

import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.config.BoxApplicationProperties;
import com.ixsadex.connector.plugins.box.config.BoxConfig;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.fetcher.validation.InputValidatorEmitter;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.FolderInput;
import com.ixsadex.connector.plugins.box.input.FolderPageInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProcessor extends Processor<FolderInput> {
  private static final Logger logger = LoggerFactory.getLogger(FolderProcessor.class);

  private final FolderClient client;
  /**
   * Only the application section of the config is kept; it supplies the indexFolderMetadata switch
   * read in paginateFolder.
   */
  private final BoxApplicationProperties properties;
  private final InputValidatorEmitter validator;

  @Inject
  public FolderProcessor(
      final FolderClient client,
      final BoxConfig config,
      final InputValidatorEmitter validator
  ) {
    this.client = client;
    this.properties = config.properties().application();
    this.validator = validator;
  }

  @Override
  public FetchResult process(final TypedEmitter ctx, final FolderInput input) {
    try {
      // This runs before the chain, so a collaboration lookup failure means no regex check, no
      // paging and no document for this folder.
      final Set<String> acls = getAcls(input);
      // Each ifContinue step runs only after the previous one returned true, so a regex rejection
      // ends the chain before any children are listed.
      ChainedContinueSupplier.chained(() -> validator.regexChecker(ctx, input, input::relativePath))
          .ifContinue(() -> paginateFolder(ctx, input, acls))
          .ifContinue(() -> {
            ctx.emitDocument(() -> document(input, acls));
            return false; // nothing else to do
          });
    } catch (BoxException e) {
      logger.error("Error while getting folder collaborations", e);
      ctx.emitError(input, e.getMessage());
    }
    return ctx.newResult();
  }

  /**
   * Children are emitted whatever the setting, and the return value decides whether the chain goes
   * on to the folder document. For example, with indexFolderMetadata false the children are still
   * paged but the folder gets no document of its own.
   */
  private boolean paginateFolder(final TypedEmitter ctx, final FolderInput input, final Set<String> acls) {
    // No next marker is set, so listing starts from the beginning; later pages are emitted with a
    // marker by FoldersPageProcessor, which hands these ACLs to every child.
    final FolderPageInput folderPageInput = FolderPageInput.builder()
        .folderId(input.folderId())
        .userId(input.userId())
        .userPrincipal(input.userPrincipal())
        .parentAcls(acls)
        .build();
    ctx.emitCandidate(folderPageInput::toCandidate);
    return properties.indexFolderMetadata();
  }

  private Set<String> getAcls(final FolderInput input) throws BoxException {
    // A folder with its own collaborations gets ACLs built from them and the input's user ID;
    // otherwise it takes the parent's set unchanged.
    if (input.hasCollaborations()) {
      return InputHelper.collaborationsToACLs(client.getFolderCollaborations(input, input.folderId()), input.userId());
    } else {
      return input.parentAcls();
    }
  }

  private TypedDocument document(final FolderInput input, final Set<String> acls) {
    return new TypedDocument() {
      @Override
      public Consumer<MapBuilder> metadata() {
        return input.toItemMetadata();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return input.toItemFields();
      }

      @Override
      public String parentId() {
        return input.parentId();
      }

      @Override
      public String getId() {
        return input.folderId();
      }

      @Override
      public List<String> acls() {
        // A new list is built on each call, in the set's iteration order.
        return acls.stream().collect(Collectors.toList());
      }
    };
  }
}
