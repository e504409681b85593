/*
 * Turns one share input into candidates for the fetcher. process first resolves the disk share
 * through the share entry client; if that fails, the error is emitted against the input and the
 * result carries no candidates. Otherwise the share ACLs are read through the remote protocol
 * client, falling back to empty ACLs, and the same ACL object is attached to every candidate. Then
 * either the share root is emitted as a folder, or, when the input lists paths, one path candidate
 * per listed path.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors;

import com.ixsadex.connector.plugins.smb.clients.DiskShareEntry;
import com.ixsadex.connector.plugins.smb.clients.RemoteProtocolClient;
import com.ixsadex.connector.plugins.smb.clients.ShareEntryClient;
import com.ixsadex.connector.plugins.smb.exception.SmbException;
import com.ixsadex.connector.plugins.smb.inputs.FolderInput;
import com.ixsadex.connector.plugins.smb.inputs.PathInput;
import com.ixsadex.connector.plugins.smb.inputs.ShareInput;
import com.ixsadex.connector.plugins.smb.metadata.ShareAclsMetadata;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.chained.ChainedContinueSupplier;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes a share input. Once the disk share is reachable, emits the root folder of the share,
 * or, if the input specifies particular paths, emits only those paths.
 */

public class ShareProcessor extends Processor<ShareInput>
{
  private static final Logger logger = LoggerFactory.getLogger(ShareProcessor.class);

  private final ShareEntryClient  sharedClient;
  private final RemoteProtocolClient remoteClient;

  @Inject
  public ShareProcessor(ShareEntryClient sharedClient, RemoteProtocolClient remoteClient)
  {
    this.sharedClient = sharedClient;
    this.remoteClient = remoteClient;
  }

  @Override
  public FetchResult process(TypedEmitter emitter, ShareInput input)
  {
    // Empty when the share could not be reached; the error has then already been emitted, so
    // nothing else happens for this input.
    Optional<DiskShareEntry> shareEntry = getDiskShare(emitter, input);
    shareEntry.ifPresent(m -> {
      ShareAclsMetadata acl = getShareAcl(input);
      // emitShareFolder's boolean decides whether the chain goes on to emitPaths; it is true only
      // when the input lists paths, the one case where emitPaths has paths to emit.
      ChainedContinueSupplier.chained(() -> emitShareFolder(emitter, input, acl)).ifContinue(() -> emitPaths(emitter, input, acl));
    });
    // Returned in every case, including when the share lookup failed and only an error was
    // emitted.
    return emitter.newResult();
  }

  private boolean emitShareFolder(TypedEmitter emitter, ShareInput shareInput, ShareAclsMetadata acl)
  {
    // If the input has specified particular paths, we don't need to return the root.
    if (shareInput.paths() != null && !shareInput.paths().isEmpty()) return true;
    emitter.emitCandidate(() ->
      FolderInput.builder()
        .uriMetadata(shareInput.uriMetadata())
        .parentId(shareInput.parentId())
        .modified(0)  // The share root is emitted with a zero modification time
        .shareAclsMetadata(acl)
        .build()
        .toCandidate()
    );
    return false;
  }

  private boolean emitPaths(TypedEmitter emitter, ShareInput shareInput, ShareAclsMetadata acl)
  {
    // Each listed path becomes a candidate on the input's server and share; the input's own
    // parentId is not carried over to these candidates.
    shareInput.paths().forEach(p -> emitter.emitCandidate(() ->
      PathInput.builder()
        .uriMetadata(
          URIMetadata.builder()
            .share(shareInput.uriMetadata().share())
            .server(shareInput.uriMetadata().server())
            .path(p)
            .build()
        )
        .parentId("")
        .shareAclsMetadata(acl)
        .build()
        .toCandidate()
    ));
    return false;
  }

  private Optional<DiskShareEntry> getDiskShare(TypedEmitter emitter, ShareInput input)
  {
    try {
      return Optional.of(sharedClient.getDiskShare(input.uriMetadata()));
    } catch (SmbException ex) {
      // Logged at error level with the exception, then emitted as an error for this input, so the
      // failure reaches the result instead of propagating out of process.
      logger.error("Problem getting the share manager to process input={}", input.inputId(), ex);
      emitter.emitError(input, ex.getMessage());
    }
    return Optional.empty();
  }

  private ShareAclsMetadata getShareAcl(ShareInput input)
  {
    try {
      return remoteClient.shareAcl(input.uriMetadata());
    } catch (SmbException ex) {
      // An ACL failure is only a warning: processing goes on with ShareAclsMetadata.empty(), so
      // candidates are still emitted, just without share ACLs.
      logger.warn("Problem getting acls from input={}", input.inputId(), ex);
    }
    return ShareAclsMetadata.empty();
  }
}
