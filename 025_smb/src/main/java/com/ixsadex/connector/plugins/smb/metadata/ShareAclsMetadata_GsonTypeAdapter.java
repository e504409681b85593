/*
 * Converts ShareAclsMetadata to and from a JSON object with "allowShareAcl" and "denyShareAcl"
 * members, handing each set to Gson's adapter for Set<String>. That adapter is looked up on first
 * use and cached in a volatile field shared by write and read, so concurrent first calls may each
 * fetch it but later calls reuse the cached one. Reading fills a ShareAclsMetadata builder and
 * ends with build, so a JSON object missing either member fails there with IllegalStateException.
 */
package com.ixsadex.connector.plugins.smb.metadata;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Set;

final class ShareAclsMetadata_GsonTypeAdapter extends TypeAdapter<ShareAclsMetadata> {
  private final Gson gson;
  /**
   * Lazily filled cache for the Set<String> adapter; it stays null until the first non-null set is
   * written or read.
   */
  private volatile TypeAdapter<Set<String>> set__string_adapter;

  ShareAclsMetadata_GsonTypeAdapter(Gson gson) {
    this.gson = gson;
  }
  @Override
  @SuppressWarnings("unchecked")
  public void write(JsonWriter jsonWriter, ShareAclsMetadata object) throws IOException {
    // A null record is written as JSON null, and read turns JSON null back into null.
    if (object == null) {
      jsonWriter.nullValue();
      return;
    }
    jsonWriter.beginObject();
    jsonWriter.name("allowShareAcl");
    // A null set is written as an explicit JSON null rather than left out; on read, that member is
    // skipped and its builder field stays unset.
    if (object.allowShareAcl() == null) {
      jsonWriter.nullValue();
    } else {
      // Reads the volatile field once into a local, so the null check and the write use the same
      // reference.
      TypeAdapter<Set<String>> set__string_adapter = this.set__string_adapter;
      if (set__string_adapter == null) {
        this.set__string_adapter = set__string_adapter = (TypeAdapter<Set<String>>) gson.getAdapter(TypeToken.getParameterized(Set.class, String.class));
      }
      set__string_adapter.write(jsonWriter, object.allowShareAcl());
    }
    jsonWriter.name("denyShareAcl");
    if (object.denyShareAcl() == null) {
      jsonWriter.nullValue();
    } else {
      TypeAdapter<Set<String>> set__string_adapter = this.set__string_adapter;
      if (set__string_adapter == null) {
        this.set__string_adapter = set__string_adapter = (TypeAdapter<Set<String>>) gson.getAdapter(TypeToken.getParameterized(Set.class, String.class));
      }
      set__string_adapter.write(jsonWriter, object.denyShareAcl());
    }
    jsonWriter.endObject();
  }
  @Override
  @SuppressWarnings("unchecked")
  public ShareAclsMetadata read(JsonReader jsonReader) throws IOException {
    if (jsonReader.peek() == JsonToken.NULL) {
      jsonReader.nextNull();
      return null;
    }

    jsonReader.beginObject();
    ShareAclsMetadata.Builder builder = ShareAclsMetadata.builder();
    while (jsonReader.hasNext()) {
      String _name = jsonReader.nextName();
      // A member whose value is null is consumed and ignored, which leaves that builder field
      // unset; e.g. {"allowShareAcl":null,"denyShareAcl":[]} then fails in build with
      // allowShareAcl missing.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        continue;
      }
      // The switch has only a default branch, so the member names are matched by the string
      // comparisons inside it.
      switch (_name) {
        default: {
          if ("allowShareAcl".equals(_name)) {
            TypeAdapter<Set<String>> set__string_adapter = this.set__string_adapter;
            if (set__string_adapter == null) {
              this.set__string_adapter = set__string_adapter = (TypeAdapter<Set<String>>) gson.getAdapter(TypeToken.getParameterized(Set.class, String.class));
            }
            builder.allowShareAcl(set__string_adapter.read(jsonReader));
            continue;
          }
          if ("denyShareAcl".equals(_name)) {
            TypeAdapter<Set<String>> set__string_adapter = this.set__string_adapter;
            if (set__string_adapter == null) {
              this.set__string_adapter = set__string_adapter = (TypeAdapter<Set<String>>) gson.getAdapter(TypeToken.getParameterized(Set.class, String.class));
            }
            builder.denyShareAcl(set__string_adapter.read(jsonReader));
            continue;
          }
          // Values under unknown member names are skipped, so extra fields in the JSON cause no
          // error.
          jsonReader.skipValue();
        }
      }
    }
    // The closing brace is consumed before building, which leaves the reader positioned after this
    // object.
    jsonReader.endObject();
    return builder.build();
  }
  @Override
  public String toString() {
    return new StringBuilder("TypeAdapter(").append("ShareAclsMetadata").append(")").toString();
  }
}
