/*
 * Carries one resolved node: its flattened fields, ACL, outgoing links, id and last-update time.
 * getContentStream picks the body to index. It tries the jcr:data download first when the hit had
 * that key, then a raw download if the config marks the id downloadable, and otherwise falls back
 * to the content_txt text. It writes file_size into the shared fields map as it goes.
 */
package com.ixsadex.connector.plugins.aem.data;

import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class AEMData {

  public static final String PAGE_TYPE = "cq:Page";
  private final Map<String, Object> fields;
  private final AEMAcl acls;
  private final List<String> links;
  private final String id;
  private final Long lastUpdate;
  private final Boolean hasJcrData;


  public Map<String, Object> getFields() {
    return fields;
  }

  public AEMAcl getAcls() {
    return acls;
  }

  public List<String> getLinks() {
    return links;
  }

  public String getId() {
    return id;
  }

  public Long getLastUpdate() {
    return lastUpdate;
  }

  public AEMData(String id, Map<String, Object> fields, List<String> links, Long lastUpdate, Boolean hasJcrData, AEMAcl acls) {
    this.fields = fields;
    this.acls = acls;
    this.links = links;
    this.id = id;
    this.hasJcrData = hasJcrData;
    this.lastUpdate = lastUpdate;
  }

  public InputStream getContentStream(AEMService service, ConfigWrapper config) throws AEMServiceException {
    InputStream is = null;

    // Records the hit's ":jcr:data" value as file_size. A null stream, from a 403, 404 or empty
    // body, falls through to the next source.
    if (shouldGetJcrData()) {
      is = service.fetchJcrData((String) fields.get("id"));
      fields.put("file_size", fields.get(":jcr:data"));
    }

    // Runs only when no jcr:data stream was obtained. In that case file_size is replaced with
    // dam:size.
    if (is == null && shouldGetRaw(config)) {
      String rawDataUrl = getRawDataUrl((String) fields.get("id"));

      is = service.fetchRaw(rawDataUrl);

      fields.put("file_size", fields.get("dam:size"));
    }

    if (is == null) {
      // Did not download any file so index metadata as raw file
      is = new ByteArrayInputStream(defaultRawData(fields));
    }

    return is;
  }

  private String getRawDataUrl(String path) {
    // A cq:Page node is fetched as "<path>.html"; any other type uses the path unchanged.
    if (PAGE_TYPE.equals(fields.get("jcr:primaryType"))) {
      // if data is a PAGE, then use .html url
      return path + ".html";
    }

    return path;
  }

  public static byte[] defaultRawData(Map<String, Object> fields) {
    return ((String) fields.get("content_txt")).getBytes(StandardCharsets.UTF_8);
  }


  private boolean shouldGetJcrData() {
    return hasJcrData;
  }

  private boolean shouldGetRaw(ConfigWrapper config) {
    return config.isDownloadable((String) fields.get("id"));
  }
}
