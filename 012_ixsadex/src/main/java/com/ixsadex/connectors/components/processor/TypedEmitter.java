/*
 * Adapts the connector's FetchContext to typed model objects. Each emit method calls its supplier
 * once, copies the model's id and properties onto the matching context builder, and calls emit.
 * Processor.startProcess wraps each fetch context in one emitter, and every emission goes through
 * that context. Overloads that take an input build the model through TypedOutputs before
 * delegating. Access control emissions also add the optional directory identity values under fixed
 * field names.
 */
package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processor.model.TypedAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.connectors.components.processor.model.TypedCheckpoint;
import com.ixsadex.connectors.components.processor.model.TypedContent;
import com.ixsadex.connectors.components.processor.model.TypedDelete;
import com.ixsadex.connectors.components.processor.model.TypedDeleteAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedDocument;
import com.ixsadex.connectors.components.processor.model.TypedError;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.connectors.components.processor.model.TypedInputStreamContent;
import com.ixsadex.connectors.components.processor.model.TypedSkip;
import com.ixsadex.fusion.connector.plugin.api.exceptions.ContentEmitException;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class TypedEmitter {

  /**
   * These are the field names under which aclFields stores the optional DN, UPN, SAM and SID
   * values of an access control item.
   */
  private static final String DN_FIELD = "AC_DN";

  private static final String UPN_FIELD = "AC_UPN";

  private static final String SAM_FIELD = "AC_SAM";

  private static final String SID_FIELD = "AC_SID";

  private final ContentFetcher.FetchContext ctx;

  public TypedEmitter(ContentFetcher.FetchContext ctx) {
    this.ctx = ctx;
  }

  public FetchResult newResult() {
    return ctx.newResult();
  }

  public String getJobRunId() {
    return ctx.getJobRunInfo().getId();
  }

  @Deprecated
  public FetchInput getFetchInput() {
    return ctx.getFetchInput();
  }

  /**
   * The supplier is called once here, and the model's id and error text become an error item on
   * the context.
   */
  public void emitError(Supplier<TypedError> supplier) {
    TypedError emitted = supplier.get();
    ctx.newError(emitted.getId()).withError(emitted.error()).emit();
  }

  public void emitError(GsonModel.TypedInput input, String error) {
    // Builds the error model from the input through TypedOutputs, then emits it the same way as
    // the supplier form.
    emitError(() -> TypedOutputs.emittedError(input, error));
  }

  public void emitCheckpoint(Supplier<TypedCheckpoint> supplier) {
    TypedCheckpoint emitted = supplier.get();
    ctx.newCheckpoint(emitted.getId())
        .withParentId(emitted.parentId())
        .withTargetPhase(emitted.targetPhase())
        .metadata(emitted.metadata())
        .emit();
  }

  public void emitSkip(Supplier<TypedSkip> supplier) {
    TypedSkip emitted = supplier.get();
    ctx.newSkip(emitted.getId())
        .withConditions(emitted.conditions())
        .fields(emitted.fields())
        .emit();
  }

  /**
   * Emits with no extra fields, because the no-op consumer adds nothing to the candidate's field
   * map.
   */
  public void emitCandidate(Supplier<TypedCandidate> supplier) {
    emitCandidate(supplier, m -> {});
  }

  /**
   * The candidate's fields come only from the caller's consumer; the model supplies the id, flags,
   * parent, signature, phase and metadata.
   */
  public void emitCandidate(Supplier<TypedCandidate> supplier, Consumer<MapBuilder> fields) {
    TypedCandidate emitted = supplier.get();

    ctx.newCandidate(emitted.getId())
        .withTransient(emitted.isTransient())
        .withAffinityKey(emitted.affinityKey())
        .withIsLeafNode(emitted.isLeafNode())
        .withLastModified(emitted.lastModified())
        .withParentId(emitted.parentId())
        .withSignature(emitted.signature())
        .withTargetPhase(emitted.targetPhase())
        .metadata(emitted.metadata())
        .fields(fields)
        .emit();
  }

  public void emitSkip(GsonModel.TypedInput input, Set<String> conditions) {
    emitSkip(() -> TypedOutputs.emittedSkip(input, conditions));
  }

  /**
   * Collects the conditions into a set that always holds at least one entry, so a repeated
   * condition appears once and a null varargs array adds nothing. For example, emitSkip(in, "a",
   * "b", "a") yields the set {a, b}.
   */
  public void emitSkip(GsonModel.TypedInput input, String condition, String... conditions) {
    Set<String> c = new HashSet<>();
    c.add(condition);
    if (conditions != null) c.addAll(Arrays.asList(conditions));

    emitSkip(() -> TypedOutputs.emittedSkip(input, c));
  }

  /**
   * Deletes by id with the model's conditions, and by query with the matchAll flag passed
   * alongside it.
   */
  public void emitDelete(Supplier<TypedDelete> supplier) {
    TypedDelete emitted = supplier.get();
    ctx.newDelete(emitted.getId())
        .withConditions(emitted.conditions())
        .withQuery(emitted.query(), emitted.matchAll())
        .emit();
  }

  /**
   * Deny ACLs arrive as a collection and are converted to a String array for the builder.
   */
  public void emitDocument(Supplier<TypedDocument> supplier) {
    TypedDocument emitted = supplier.get();
    ctx.newDocument(emitted.getId())
        .withACLs(emitted.acls())
        .withDenyACLs(emitted.denyAcls().toArray(String[]::new))
        .withParentId(emitted.parentId())
        .fields(emitted.fields())
        .metadata(emitted.metadata())
        .emit();
  }

  /**
   * Unlike emitContentOrThrow, this passes a supplier of the stream rather than an already open
   * stream.
   */
  public void emitContent(Supplier<TypedContent> supplier) {
    TypedContent emitted = supplier.get();
    ctx.newContent(emitted.getId(), emitted.getInputStreamSupplier())
        .withACLs(emitted.acls())
        .withDenyACLs(emitted.denyAcls().toArray(String[]::new))
        .withParentId(emitted.parentId())
        .fields(emitted.fields())
        .metadata(emitted.metadata())
        .emit();
  }

  /**
   * Emits content whose stream is already open; a failure to emit it reaches the caller.
   */
  public void emitContentOrThrow(Supplier<TypedInputStreamContent> supplier) throws ContentEmitException {
    TypedInputStreamContent emitted = supplier.get();
    var content = ctx.newContent(emitted.getId(), emitted.getInputStream())
        .withACLs(emitted.acls())
        .withParentId(emitted.parentId())
        .fields(emitted.fields())
        .metadata(emitted.metadata());
    // A content type is set only when the model has one.
    emitted.contentType().ifPresent(content::withContentType);
    content.emit();
  }

  /**
   * Graph access control carries fields plus inbound and outbound links; no metadata is copied.
   */
  public void emitGraphAccessControl(Supplier<TypedGraphAccessControl> supplier) {
    TypedGraphAccessControl emitted = supplier.get();
    ctx.newGraphAccessControl(emitted.getId())
        .fields(emitted.fields())
        .addAllInbound(emitted.inbounds())
        .addAllOutbound(emitted.outbounds())
        .emit();
  }

  public void emitDeleteAccessControl(Supplier<TypedDeleteAccessControl> supplier) {
    TypedDeleteAccessControl emitted = supplier.get();

    DeleteAccessControlItem.Emitter emitter =
        ctx.newDeleteAccessControlItem(emitted.getId())
            .withConditions(emitted.conditions())
            .withQuery(emitted.query(), emitted.matchAll());

    // A value of -1 leaves the inbound children option unset. Any other value, 0 included, is
    // passed as the depth.
    if (emitted.inboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromInbound(emitted.inboundDepthLimit());
    }
    if (emitted.outboundDepthLimit() != -1) {
      emitter.withDeleteChildrenFromOutbound(emitted.outboundDepthLimit());
    }
    // Each true flag turns on one builder option, and each false flag leaves the builder
    // unchanged.
    if (emitted.deleteInCascadeFromInbound()) emitter.withDeleteInCascadeFromInbound();
    if (emitted.deleteInCascadeFromOutbound()) emitter.withDeleteInCascadeFromOutbound();
    if (emitted.deleteReferenceFromInbound()) emitter.withDeleteReferenceFromInbound();
    if (emitted.deleteReferenceFromOutbound()) emitter.withDeleteReferenceFromOutbound();
    if (emitted.skipDelete()) emitter.withSkipDeleteItem();

    emitter.emit();
  }

  public void emitAccessControl(Supplier<TypedAccessControl> supplier) {
    // Delegates with a no-op consumer, so only the model's fields and its identity values are set.
    emitAccessControl(supplier, m -> {});
  }

  public void emitAccessControl(
      Supplier<TypedAccessControl> supplier, Consumer<MapBuilder> additionalFields) {
    TypedAccessControl emitted = supplier.get();
    Consumer<MapBuilder> fromEmitted = emitted.fields();
    // The field writers run in order: the model's own, then the caller's, then the identity fields
    // from aclFields.
    Consumer<MapBuilder> fields =
        fromEmitted.andThen(additionalFields).andThen(aclFields(emitted));

    ctx.newAccessControl(emitted.getId())
        .metadata(emitted.metadata())
        .fields(fields)
        .addAllInbound(emitted.inbounds())
        .addAllOutbound(emitted.outbounds())
        .withIsLeafNode(emitted.isLeafNode())
        .emit();
  }

  /**
   * Builds a writer that sets each present identity value under its constant field name and skips
   * absent ones. For example, with only a SID present, the map gets just AC_SID.
   */
  private static Consumer<MapBuilder> aclFields(TypedAccessControl emitted) {
    return m -> {
      emitted.withDN().ifPresent(v -> m.setString(DN_FIELD, v));
      emitted.withSAM().ifPresent(v -> m.setString(SAM_FIELD, v));
      emitted.withSID().ifPresent(v -> m.setString(SID_FIELD, v));
      emitted.withUPN().ifPresent(v -> m.setString(UPN_FIELD, v));
    };
  }
}
