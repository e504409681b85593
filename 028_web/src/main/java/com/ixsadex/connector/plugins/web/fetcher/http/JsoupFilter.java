/*
 * Prunes a parsed jsoup document in place, below every element whose tag is one of the configured
 * root tags. When include selectors exist, only those direct children of a root that match one, or
 * contain a match, are kept, and every other child is removed. Exclude selectors are then applied
 * to what remains and remove each matching element at any depth below the root. Filters and root
 * tags are held in insertion-ordered sets, so duplicates are ignored, and filter changes nothing
 * while no root tag is set.
 */
package com.ixsadex.connector.plugins.web.fetcher.http;

import com.ixsadex.connector.plugins.web.util.JsoupUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsoupFilter
{
  private static final Logger LOG = LoggerFactory.getLogger(JsoupFilter.class);

  private final Set<String> filteringRootTags = new LinkedHashSet<>();
  private final Set<String> includeFilters    = new LinkedHashSet<>();
  private final Set<String> excludeFilters    = new LinkedHashSet<>();

  /**
   * An inclusive filter matches the selector itself, its descendants and any element containing
   * it, so makeFilter("div.main", true) gives "div.main, div.main *, :has(div.main)". The :has
   * part lets filter keep a direct child whose match lies deeper; exclusive filters use the
   * selector unchanged.
   */
  public static String makeFilter(String selector, boolean inclusive)
  {
    return inclusive ? (selector + ", " + selector + " *, :has(" + selector + ")") : selector;
  }

  public void clearAllInclusiveFilters()
  {
    includeFilters.clear();
  }

  public void clearAllExclusiveFilters()
  {
    excludeFilters.clear();
  }

  public void clearAllFilters()
  {
    clearAllInclusiveFilters();
    clearAllExclusiveFilters();
  }

  public void addFilteringRootTags(String... filteringRootTags)
  {
    if (null != filteringRootTags) {
      Collections.addAll(this.filteringRootTags, filteringRootTags);
    }
  }

  /**
   * Replaces the current root tags instead of adding to them; passing null leaves the set empty.
   */
  public void setFilteringRootTags(String... filteringRootTags)
  {
    this.filteringRootTags.clear();
    addFilteringRootTags(filteringRootTags);
  }

  /**
   * Each selector is wrapped by makeFilter as inclusive before being stored, so callers pass plain
   * selectors.
   */
  public void addIncludedFilters(String... includedFilters)
  {
    if (null != includedFilters) {
      for (String includedFilter : includedFilters) {
        Collections.addAll(this.includeFilters, makeFilter(includedFilter, true));
      }
    }
  }

  public void addIncludedTags(String... includedTags)
  {
    if (null != includedTags) {
      for (String tag : includedTags) {
        includeFilters.add(makeFilter(JsoupUtil.makeTag(tag), true));
      }
    }
  }

  public void addIncludedTagClasses(String... includedTagClasses)
  {
    if (null != includedTagClasses) {
      for (String tagClass : includedTagClasses) {
        includeFilters.add(makeFilter(JsoupUtil.makeClassAttr(tagClass), true));
      }
    }
  }

  public void addIncludedTagIDs(String... includedTagIDs)
  {
    if (null != includedTagIDs) {
      for (String tagID : includedTagIDs) {
        includeFilters.add(makeFilter(JsoupUtil.makeIDAttr(tagID), true));
      }
    }
  }

  /**
   * Excluded selectors are stored unchanged, so they match only the elements themselves and not
   * their ancestors.
   */
  public void addExcludedFilters(String... excludedFilters)
  {
    if (null != excludedFilters) {
      for (String excludedFilter : excludedFilters) {
        Collections.addAll(this.excludeFilters, makeFilter(excludedFilter, false));
      }
    }
  }

  public void addExcludedTags(String... excludedTags)
  {
    if (null != excludedTags) {
      for (String tag : excludedTags) {
        excludeFilters.add(makeFilter(JsoupUtil.makeTag(tag), false));
      }
    }
  }

  public void addExcludedTagClasses(String... excludedTagClasses)
  {
    if (null != excludedTagClasses) {
      for (String tagClass : excludedTagClasses) {
        excludeFilters.add(makeFilter(JsoupUtil.makeClassAttr(tagClass), false));
      }
    }
  }

  public void addExcludedTagIDs(String... excludedTagIDs)
  {
    if (null != excludedTagIDs) {
      for (String tagID : excludedTagIDs) {
        excludeFilters.add(makeFilter(JsoupUtil.makeIDAttr(tagID), false));
      }
    }
  }

  public void filter(Document doc)
  {
    for (String filteringRootTag : filteringRootTags) {
      Elements rootElements = doc.getElementsByTag(filteringRootTag);
      if ((null != rootElements) && (rootElements.size() > 0)) {
        for (Element rootElement : rootElements) {
          // Without include filters, this pass keeps every child.
          if (includeFilters.size() > 0) {
            Elements childElements = rootElement.children();
            if ((null != childElements) && (childElements.size() > 0)) {
              // This list starts as all the children and loses each child that an include selector
              // matches; whatever is left at the end is removed from the document.
              Elements childElementsToRemove = childElements;
              for (String selector : includeFilters) {
                // Every child is already retained, so the remaining selectors need not run.
                if (0 == childElementsToRemove.size()) {
                  break;
                }

                // Selecting on the list also returns matching descendants; only the direct
                // children present in the list are affected by the removal below.
                Elements childElementsToRetain = childElementsToRemove.select(selector);
                for (Element childElementToRetain : childElementsToRetain) {
                  childElementsToRemove.remove(childElementToRetain);
                }
              }

              for (Element childElementToRemove : childElementsToRemove) {
                // Skips children that are already detached, for example by a removal under an
                // earlier root when root elements are nested.
                if (null != childElementToRemove.ownerDocument()) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing non-included element: {}", childElementToRemove.toString());
                  }
                  childElementToRemove.remove();
                }
              }
            }
          }

          if (excludeFilters.size() > 0) {
            // The children are read again, so elements removed by the include pass are not
            // visited.
            Elements childElements = rootElement.children();
            if ((null != childElements) && (childElements.size() > 0)) {
              for (String selector : excludeFilters) {
                // This matches among the remaining children and all their descendants, so excluded
                // elements are removed at any depth below the root, but never the root itself.
                Elements childElementsToRemove = childElements.select(selector);
                for (Element childElementToRemove : childElementsToRemove) {
                  // An element may already be detached when an earlier match in this selection was
                  // its ancestor.
                  if (null != childElementToRemove.ownerDocument()) {
                    if (LOG.isDebugEnabled()) {
                      LOG.debug("Removing excluded element: {}", childElementToRemove.toString());
                    }
                    childElementToRemove.remove();
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}
