/*
 * Turns one AEM path into an AEMData. fetch queries the exact node and, when configured, all nodes
 * beneath it. resolveMetadata then builds a flat field map from the node and its children,
 * resolves the ACL through ACLProvider when security trimming is on, and extracts the links to
 * follow. Values repeated across the node and its children are merged into de-duplicated lists by
 * mergeHits. The last-update time is the latest modification date found at the top level or inside
 * jcr:content.
 */
package com.ixsadex.connector.plugins.aem.data;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.config.ConfigWrapper;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;
import com.ixsadex.connector.plugins.aem.response.AEMResponse.Hit;
import com.ixsadex.connector.plugins.aem.utils.AEMUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class DataResolver {

  public static final String LW_ACL_FIELD = "_lw_acl_ss";
  public static final String LW_DENY_ACL_FIELD = "_lw_deny_acl_ss";

  private final AEMService service;

  private final ACLProvider aclProvider;

  private final ConfigWrapper config;

  @Inject
  public DataResolver(AEMService service, ACLProvider aclProvider, ConfigWrapper config) {
    this.service = service;
    this.aclProvider = aclProvider;
    this.config = config;
  }

  /**
   * An empty result means the path did not match a node. Child hits come from the paged queryPath,
   * so every page is loaded before the data is built.
   */
  public Optional<AEMData> fetch(String path) throws AEMServiceException {
    Optional<Hit> result = service.queryExactPath(path);

    if (result.isEmpty()) {
      return Optional.empty();
    }

    List<Hit> childHits = new ArrayList<>();
    if (config.getIndexChildData()) {
      childHits = service.queryPath(path);
    }

    AEMData data = resolveMetadata(result.get(), childHits);
    return Optional.of(data);
  }

  private List<String> extractAttachmentLinks(Hit hit) {
    // Uses the hit's documents value. Duplicates and excluded paths are dropped before the links
    // are made relative, and when attachment types are configured, only links ending in one of
    // them are kept.
    Stream<String> paths = AEMUtils.toStringCollection(Collections.singletonList(hit.get("documents"))).stream().distinct()
        .filter(f -> !config.isExcludedPath(f)).map(this::getRelUrl);
    if(!config.getAttachmentTypes().isEmpty()) {
      paths = paths.filter(f -> config.getAttachmentTypes().stream().anyMatch(f::endsWith));
    }
    return paths.collect(Collectors.toList());
  }

  private List<String> extractLinks(Hit hit) {
    Collection<String> links = new ArrayList<>();
    links.addAll(AEMUtils.toStringCollection(Collections.singletonList(hit.get("seeMoreLink"))));
    links.addAll(AEMUtils.toStringCollection(Collections.singletonList(hit.get("linkURL"))));
    links.addAll(AEMUtils.toStringCollection(Collections.singletonList(hit.get("link"))));

    // Gathers seeMoreLink, linkURL and link. The exclusion and download checks run on the full
    // link, before it is made relative, and duplicates are not removed.
    return links.stream().filter(l -> !config.isExcludedPath(l) && config.isDownloadable(l)).map(this::getRelUrl).collect(Collectors.toList());
  }

  private AEMData resolveMetadata(Hit hit, List<Hit> childHits) throws AEMServiceException {
    final String id = hit.getPath();
    final Map<String, Object> fields = new LinkedHashMap<>();
    AEMAcl acls = new AEMAcl(Set.of(), Set.of());
    List<String> links = new LinkedList<>();

    fields.put("id", id);
    fields.put("author", hit.getCreatedBy());
    fields.put("type", hit.getPrimaryType());
    if (StringUtils.trimToNull(hit.getCreated()) != null) {
      fields.put("created_dt", AEMUtils.stringDateToDate(hit.getCreated()));
    }
    // Without trimming, the ACL stays empty on both sides.
    if(config.getSecurityTrimmingEnabled()) {
        acls = aclProvider.resolve(hit);
    }

    Map<String, Object> mergedHits = new HashMap<>(hit);
    // Copies each top-level collection so that mergeHits can append to it without changing the hit
    // itself.
    mergedHits.replaceAll((k, v) -> v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v);
    mergeHits(mergedHits, childHits);

    // Keeps only flat values: maps are dropped, as are collections holding a map or a collection.
    // Keys taken from the hit replace "id", "author" or "type" if it has them.
    mergedHits.entrySet().stream().filter(e -> !(e.getValue() instanceof Map)).filter(e -> !hasMapOrList(e)).
        forEach(e -> fields.put(e.getKey(), e.getValue()));

    List<Hit> contentTxt = new ArrayList<>();
    contentTxt.add(hit);
    contentTxt.addAll(childHits);
    // The text of the node and all its children, built from the hits' toString. AEMData falls back
    // to it as the body.
    fields.put("content_txt", contentTxt.toString());
    long lastUpdate = getLastUpdate(mergedHits);

    links.addAll(extractLinks(hit));
    links.addAll(extractAttachmentLinks(hit));

    // Links come only from the node's own hit, not from its children.
    return new AEMData(id, fields, links, lastUpdate, hit.containsKey(":jcr:data"), acls);
  }

  private boolean hasMapOrList(Map.Entry<String, Object> e) {
    return e.getValue() instanceof Collection &&
        ((Collection<?>) e.getValue()).stream().anyMatch(v -> v instanceof Map || v instanceof Collection);
  }

  @SuppressWarnings("unchecked")
  private void addValue(Collection<Object> oldValue, Object newValue) {
    Collection<Object> collectionNew = null;
    if (newValue instanceof Collection) {
      collectionNew = (Collection) newValue;
    } else {
      // Wraps a single value so it is appended like a one-element collection. Items already
      // present are skipped.
      collectionNew = Arrays.asList(newValue);
    }
    collectionNew.forEach(o -> {
      if (!oldValue.contains(o)) {
        oldValue.add(o);
      }
    });

  }

  /**
   * Puts missing keys directly, copying collections. A key already present becomes a list of
   * distinct values. Old "a" plus new "b" gives ["a", "b"], old "a" plus new "a" gives ["a"], and
   * an old array becomes a list. An existing collection is extended in place and returned as is.
   */
  public void mergeHits(Map<String, Object> fields, Iterable<Hit> hits) {
    for (Hit hit : hits) {
      hit.forEach((key, value) -> fields.merge(key,
          value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value, (oldValue, newValue) -> {
        if (oldValue instanceof Collection) {
          addValue((Collection<Object>) oldValue, newValue);
        } else if (oldValue instanceof Object[]) {
          List<Object> arrayVal = new ArrayList<>(Arrays.asList((Object[]) oldValue));
          addValue(arrayVal, newValue);
          return arrayVal;
        } else {
          List<Object> listVal = new ArrayList<>();
          listVal.add(oldValue);
          addValue(listVal, newValue);
          return listVal;
        }
        return oldValue;
      }));
    }
  }


  Object getLastModified(Map<String, Object> fields) {
    Object lastModified = null;
    // cq:lastModified is preferred. jcr:lastModified is read only when the cq key is absent.
    if (fields.containsKey("cq:lastModified")) {
      lastModified = fields.get("cq:lastModified");
    } else if (fields.containsKey("jcr:lastModified")) {
      lastModified = fields.get("jcr:lastModified");
    }
    return lastModified;
  }


  /**
   * Returns epoch milliseconds, or 0 when no date is found at the top level or inside jcr:content.
   * jcr:content may be a map or a list of maps.
   */
  protected long getLastUpdate(Map<String, Object> fields) {
    // Search for the first available last modified date in the fields
    Object modDate;
    long lastUpdate = 0;

    // If anywhere that the field is populated use this first
    modDate = getLastModified(fields);

    // If the date was not found in the above, look for last modified inside the jcr:content node of the returned map
    if (modDate == null && fields.containsKey("jcr:content")) {
      Object jcrContent = fields.get("jcr:content");
      if (jcrContent instanceof Collection) {
        // When jcr:content is a list, the dates of all its map elements are flattened into one
        // list with nulls removed, so parseLastModified can pick the latest. An empty list counts
        // as no date.
        List<Object> dates = ((Collection<?>) jcrContent).stream().filter(c -> c instanceof Map)
            .map(c -> getLastModified((Map<String, Object>) c))
            .flatMap(d -> d instanceof List ? ((List<Object>) d).stream() : Stream.<Object>of(d))
            .filter(d -> d != null).collect(Collectors.toList());
        modDate = dates.isEmpty() ? null : dates;
      } else {
        Map<String, Object> jcrContentMap = (Map<String, Object>) jcrContent;

        modDate = getLastModified(jcrContentMap);
      }
    }

    // If we can't find a date at this point, just return the default date, don't try to resolve further
    if (modDate == null) {
      return lastUpdate;
    }

    // Parse the date and set the time update
    Date lastModified = parseLastModified(modDate);
    // Dates at or before the epoch leave the result at 0.
    if (lastModified != null && lastUpdate < lastModified.getTime()) {
      lastUpdate = lastModified.getTime();
    }

    return lastUpdate;
  }


  /**
   * Takes a single value or a list and returns the latest date. Strings are parsed by AEMUtils,
   * Longs are read as epoch milliseconds, and other types are skipped. For [1000L, 5000L] the
   * result is the date at 5000 ms. A top-level date can be a list after mergeHits has merged in
   * the children's dates.
   */
  private static Date parseLastModified(Object modDate) {
    Date lastModified = null;

    // If the date object is NOT a List then wrap it
    if (!(modDate instanceof List)) {
      modDate = List.of(modDate);
    }

    // Loop the list parsing each date, either from a String or from epoch milliseconds
    for (Object o : (List<Object>) modDate) {
      Date d = null;

      if(o instanceof String) {
        d = AEMUtils.stringDateToDate((String) o);
      } else if (o instanceof Long) {
        d = new Date((Long) o);
      }

      // Keep track of the latest date of all the data to return
      if (lastModified == null || (d != null && d.compareTo(lastModified) > 0)) {
        lastModified = d;
      }
    }

    return lastModified;
  }


  private String getRelUrl(String link) {
    // Cuts everything up to and including the first occurrence of the base URL. With base "BASE",
    // "BASE/content/a.pdf" becomes "/content/a.pdf"; a link without the base is returned
    // unchanged.
    if (link.contains(config.getAemBaseUrl())) {
      link = link.substring(link.indexOf(config.getAemBaseUrl()) + config.getAemBaseUrl().length());
    }
    return link;
  }
}
