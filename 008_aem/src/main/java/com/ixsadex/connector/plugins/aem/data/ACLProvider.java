/*
 * Works out the effective allow and deny principal sets for a node. resolve takes the node's own
 * rep:policy from the hit, builds the inherited ACL by walking the parent path from the root down,
 * and lets the node's own entries override what it inherits. Each ancestor's policy is fetched
 * once through AEMService and kept in a shared cache keyed by path. extractAclFromPolicy turns a
 * policy map into principal sets, and resolveInheritance merges one level into the next.
 */
package com.ixsadex.connector.plugins.aem.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.connector.plugins.aem.exceptions.AEMServiceException;
import com.ixsadex.connector.plugins.aem.response.AEMResponse;
import com.ixsadex.connector.plugins.aem.response.AEMResponse.Hit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class ACLProvider {

  public static final String REP_POLICY = "rep:policy";
  /**
   * Keyed by a plain path such as "/content". Holds up to 5000 entries, and an entry is dropped 10
   * minutes after it is written or last read, so policy changes show up after that delay.
   */
  private final Cache<String, AEMAcl> cache;
  private final AEMService service;

  @Inject
  public ACLProvider(AEMService service) {
    this.service = service;
    cache = CacheBuilder.newBuilder()
        .maximumSize(5000) // 0 = disables cache
        .expireAfterWrite(10, TimeUnit.MINUTES)
        .expireAfterAccess(10, TimeUnit.MINUTES)
        .build();
  }

  /**
   * The node's own policy comes from the hit itself, not from a query. Only its ancestors,
   * starting at the parent path, go through the cache.
   */
  public AEMAcl resolve(Hit hit) throws AEMServiceException {
    AEMAcl acl = extractAclFromPolicy((Map<String, Object>)hit.get(REP_POLICY));
    AEMAcl parentAcls =  getAcl(new AEMPath(hit.getPath()).getParent());

    acl = resolveInheritance(parentAcls, acl);
    return acl;
  }

  private AEMAcl getAcl(String path) throws AEMServiceException {
    File pathToQuery = new AEMPath(path);
    List<String> paths = new ArrayList<>();
    // Collects the path and every ancestor up to the root. For "/content/dam" the list is
    // ["/content/dam", "/content", "/"].
    do {
      paths.add(pathToQuery.getPath());
    } while ((pathToQuery = pathToQuery.getParentFile()) != null);

    AEMAcl effectiveAcl = new AEMAcl(Sets.newLinkedHashSet(), Sets.newLinkedHashSet());
    for (int i = paths.size() - 1; i >= 0; i--) { // from the root down: for /content/dam ==> /, /content, /content/dam
      String subPath = paths.get(i);
      try {
        // Loads the level through the cache on a miss. A loader failure arrives wrapped in
        // ExecutionException and is rethrown as AEMServiceException.
        effectiveAcl = resolveInheritance(effectiveAcl, cache.get(subPath, () -> queryAclForPath(subPath)));
      } catch (ExecutionException e) {
        throw new AEMServiceException(e);
      }
    }
    return effectiveAcl;
  }

  private AEMAcl queryAclForPath(String path) throws AEMServiceException {
    // Queries the "<path>/rep:policy" node exactly. The first hit is read as the policy map, and
    // no hit gives an empty ACL, which is cached like any other.
    AEMResponse response = service.queryForAcl(new AEMPath(path, REP_POLICY).getPath());
    if (response != null &&  response.getHits() != null && !response.getHits().isEmpty()) {
      return extractAclFromPolicy((Map<String, Object>)(response.getHits().get(0)));
    }
    return new AEMAcl(Sets.newLinkedHashSet(), Sets.newLinkedHashSet());
  }

  public AEMAcl extractAclFromPolicy(Map<String, Object> policy) {
    LinkedHashSet<String> allowSet = Sets.newLinkedHashSet();
    LinkedHashSet<String> denySet = Sets.newLinkedHashSet();
    if (policy != null) {
      policy.entrySet().stream().filter(e -> e.getKey().startsWith("allow")).forEach(e -> {
        allowSet.addAll(collectPrincipalName(e.getValue()));
      });
      policy.entrySet().stream().filter(e -> e.getKey().startsWith("deny")).forEach(e -> {
        denySet.addAll(collectPrincipalName(e.getValue()));
      });
    }

    // A principal named under both kinds of entry counts as allowed. With allow {a} and deny {a,
    // b}, the result is allow {a} and deny {b}.
    denySet.removeAll(allowSet);

    return new AEMAcl(allowSet, denySet);
  }

  /**
   * Reads rep:principalName from a map entry, whether it holds a single string or a collection.
   * Any other shape yields an empty set.
   */
  private LinkedHashSet<String> collectPrincipalName(Object permission) {
    Object allowPrincipal = null;
    LinkedHashSet<String> allowSet = Sets.newLinkedHashSet();
    if (permission instanceof Map) {
      allowPrincipal = ((Map) permission).get("rep:principalName");
    }
    if (allowPrincipal instanceof Collection) {
      allowSet.addAll((Collection) allowPrincipal);
    } else if (allowPrincipal instanceof String) {
      allowSet.add((String) allowPrincipal);
    }
    return allowSet;
  }

  /**
   * The child wins over the parent. Parent allow {a, b}, deny {c} with child allow {c}, deny {a}
   * gives allow {b, c}, deny {a}. It works on the copies the getters return, so the parent and any
   * cached child stay unchanged.
   */
  public AEMAcl resolveInheritance(AEMAcl parent, AEMAcl child) {
    Set<String> allow = parent.getAllow();
    allow.removeAll(child.getDeny());
    allow.addAll(child.getAllow());

    Set<String> deny = parent.getDeny();
    deny.removeAll(child.getAllow());
    deny.addAll(child.getDeny());

    return new AEMAcl(allow, deny);
  }
}
