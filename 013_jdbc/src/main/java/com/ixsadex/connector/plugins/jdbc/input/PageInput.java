package com.ixsadex.connector.plugins.jdbc.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;

@AutoValue
public abstract class PageInput implements JdbcInput {

  public abstract String query();

  public abstract int offset();

  /**
   * The time the crawl's first page was queued, in PageProcessor's format. Every page carries it
   * on, and the last page's checkpoint holds it.
   */
  public abstract String created();

  public static Builder builder() {
    return new AutoValue_PageInput.Builder();
  }

  @Override
  public TypedCandidate toCandidate() {
    return toCandidate(this, true);
  }

  @AutoValue.Builder
  public abstract static class Builder {

    abstract Builder inputId(String inputId);

    public abstract Builder parentId(String parentId);

    public abstract Builder query(String query);

    public abstract Builder offset(int offset);

    public abstract Builder created(String created);

    abstract int offset();

    abstract PageInput autoBuild();

    public PageInput build() {

      // The id is derived from the offset, so offset must be set before build(); for example,
      // offset 200 gives "page-200". Pages with equal offsets share an id.
      inputId(String.format("page-%d", offset()));

      return autoBuild();
    }

  }
}
