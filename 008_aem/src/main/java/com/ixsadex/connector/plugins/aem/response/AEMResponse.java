package com.ixsadex.connector.plugins.aem.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixsadex.connector.plugins.aem.AEMConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of a query builder answer: the hits of the page, how many there are, and where the page
 * stands in the whole result (offset and total).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AEMResponse {

  private List<Hit> hits = new ArrayList<>();
  private int results;
  private long total;
  private long offset;

  public List<Hit> getHits() {
    return hits;
  }

  public void setHits(List<Hit> hits) {
    this.hits = hits == null ? new ArrayList<>() : hits;
  }

  public int getResults() {
    return results;
  }

  public void setResults(int results) {
    this.results = results;
  }

  public long getTotal() {
    return total;
  }

  public void setTotal(long total) {
    this.total = total;
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  /**
   * True when hits follow this page. An empty page ends the paging.
   */
  public boolean hasData() {
    return results > 0 && offset + results < total;
  }

  /**
   * The properties of one hit, by name. Nested nodes are maps, multi-valued properties are lists.
   */
  public static class Hit extends HashMap<String, Object> {

    /**
     * The property under the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
      return (T) super.get(key);
    }

    public String getPath() {
      return get(AEMConstants.PATH);
    }

    public String getCreatedBy() {
      return get(AEMConstants.CREATED_BY);
    }

    public String getPrimaryType() {
      return get(AEMConstants.PRIMARY_TYPE);
    }

    public String getCreated() {
      return get(AEMConstants.CREATED);
    }
  }
}
