// Stand-in for the connector host's item emitters: one class behind every new* builder of the fetch context.
package com.ixsadex.fusion.connector.host;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.GraphAccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** An emitted item: its kind, id, fields, metadata and the other builder settings, handed to the sink on emit(). */
public class EmittedItem implements Candidate.Emitter, Document.Emitter, Content.Emitter, Checkpoint.Emitter,
    Delete.Emitter, Skip.Emitter, ContentFetcher.FetchContext.ErrorEmitter, AccessControlBuilder,
    GraphAccessControlBuilder, DeleteAccessControlItem.Emitter {

  final String kind;
  final String id;
  final ValueMap fields = new ValueMap();
  final ValueMap metadata = new ValueMap();
  /** Every other setting, by name, in the order set (lists and sets accumulate). */
  final Map<String, Object> settings = new LinkedHashMap<>();
  Supplier<InputStream> content;
  private final Consumer<EmittedItem> sink;

  EmittedItem(String kind, String id, Consumer<EmittedItem> sink) {
    this.kind = kind;
    this.id = id;
    this.sink = sink;
  }

  private EmittedItem set(String name, Object value) {
    settings.put(name, value);
    return this;
  }

  @SuppressWarnings("unchecked")
  private EmittedItem add(String name, Collection<?> values, boolean unique) {
    Collection<Object> all = (Collection<Object>) settings.computeIfAbsent(name,
        k -> unique ? new LinkedHashSet<>() : new ArrayList<>());
    if (values != null) {
      all.addAll(values);
    }
    return this;
  }

  @Override
  public EmittedItem fields(Consumer<MapBuilder> fields) {
    if (fields != null) {
      fields.accept(this.fields);
    }
    return this;
  }

  @Override
  public EmittedItem metadata(Consumer<MapBuilder> metadata) {
    if (metadata != null) {
      metadata.accept(this.metadata);
    }
    return this;
  }

  @Override
  public EmittedItem withFields(Map<String, Object> fields) {
    this.fields.merge(fields);
    return this;
  }

  @Override
  public EmittedItem withMetadata(Map<String, Object> metadata) {
    this.metadata.merge(metadata);
    return this;
  }

  @Override
  public EmittedItem withTransient(boolean isTransient) {
    return set("transient", isTransient);
  }

  @Override
  public EmittedItem withAffinityKey(String affinityKey) {
    return set("affinityKey", affinityKey);
  }

  @Override
  public EmittedItem withIsLeafNode(boolean leafNode) {
    return set("leafNode", leafNode);
  }

  @Override
  public EmittedItem withLastModified(Long lastModified) {
    return set("lastModified", lastModified);
  }

  @Override
  public EmittedItem withParentId(String parentId) {
    return set("parentId", parentId);
  }

  @Override
  public EmittedItem withSignature(String signature) {
    return set("signature", signature);
  }

  @Override
  public EmittedItem withTargetPhase(String targetPhase) {
    return set("targetPhase", targetPhase);
  }

  @Override
  public EmittedItem withACLs(Collection<String> acls) {
    return add("acls", acls, false);
  }

  @Override
  public EmittedItem withACLs(String... acls) {
    return add("acls", acls == null ? null : Arrays.asList(acls), false);
  }

  @Override
  public EmittedItem withDenyACLs(String... acls) {
    return add("denyAcls", acls == null ? null : Arrays.asList(acls), false);
  }

  @Override
  public EmittedItem withContentType(String contentType) {
    return set("contentType", contentType);
  }

  @Override
  public EmittedItem withConditions(Set<String> conditions) {
    return add("conditions", conditions, true);
  }

  @Override
  public EmittedItem addCondition(String condition) {
    return add("conditions", List.of(condition), true);
  }

  @Override
  public EmittedItem withQuery(Map<String, Object> query, boolean matchAll) {
    set("query", query);
    return set("matchAll", matchAll);
  }

  @Override
  public EmittedItem withError(String message) {
    return set("error", message);
  }

  @Override
  public EmittedItem addAllInbound(List<String> inbound) {
    return add("inbound", inbound, false);
  }

  @Override
  public EmittedItem addAllOutbound(List<String> outbound) {
    return add("outbound", outbound, false);
  }

  @Override
  public EmittedItem addToOutbound(String outbound) {
    return add("outbound", List.of(outbound), false);
  }

  @Override
  public EmittedItem withDeleteChildrenFromInbound(int depth) {
    return set("deleteChildrenFromInbound", depth);
  }

  @Override
  public EmittedItem withDeleteChildrenFromOutbound(int depth) {
    return set("deleteChildrenFromOutbound", depth);
  }

  @Override
  public EmittedItem withDeleteInCascadeFromInbound() {
    return set("deleteInCascadeFromInbound", true);
  }

  @Override
  public EmittedItem withDeleteInCascadeFromOutbound() {
    return set("deleteInCascadeFromOutbound", true);
  }

  @Override
  public EmittedItem withDeleteReferenceFromInbound() {
    return set("deleteReferenceFromInbound", true);
  }

  @Override
  public EmittedItem withDeleteReferenceFromOutbound() {
    return set("deleteReferenceFromOutbound", true);
  }

  @Override
  public EmittedItem withSkipDeleteItem() {
    return set("skipDeleteItem", true);
  }

  @Override
  public void emit() {
    sink.accept(this);
  }
}
