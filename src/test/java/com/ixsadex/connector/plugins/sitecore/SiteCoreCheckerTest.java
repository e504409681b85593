/*
 * Builds one checker processor from a config that sets a 5000-byte size limit, an excluded exe
 * extension, a Drafts exclusion regex, a maximum depth of 5 and an excluded image/png MIME type.
 * Each assertion then sends one item, made from a small field map, through it. The reasons helper
 * turns the result into a set of failure names, and that set is empty when the item passes.
 */
package com.ixsadex.connector.plugins.sitecore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.fusion.connector.checker.checkers.factory.DefaultCheckerFactory;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.schema.ModelGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The checks an item goes through before it is emitted (skips): which apply to which items, what size an item
 * has, and which reason wins.
 */
class SiteCoreCheckerTest {

  private static final String MEDIA = "/sitecore/media library/Files";

  /**
   * JUnit makes a new instance for each test method, so each test gets a processor freshly built
   * by the provider from the generated config and the default checker factory.
   */
  private final CheckerProcessor<SiteCoreItem> checker = new SiteCoreCheckerProcessorProvider(
      ModelGenerator.generate(SiteCoreConfig.class, Map.of("properties", Map.of(
          "sizeLimitProperties", Map.of("maxSizeBytes", 5000),
          "extensionConfig", Map.of("excludedFileExtensions", List.of("exe")),
          "regexConfig", Map.of("exclusiveRegexes", List.of(".*/Drafts(/.*)?")),
          "depthLimitConfig", Map.of("maxDepth", 5),
          "mimeTypeProperties", Map.of("excludedMimeTypes", List.of("image/png"))))),
      new DefaultCheckerFactory()).get();

  /**
   * The path goes into ItemPath and the flag becomes the string True or False in HasChildren. The
   * other fields come from more, and contentLength is passed as ContentLength in the second map
   * given to SiteCoreItem.transform.
   */
  private Set<String> reasons(String path, boolean children, Map<String, Object> more, long contentLength) {
    // Copied because the Map.of arguments are immutable, and the path keys still have to be added.
    Map<String, Object> json = new HashMap<>(more);
    json.put("ItemPath", path);
    json.put("HasChildren", children ? "True" : "False");
    CheckerResult result = checker.process(SiteCoreItem.transform(json, Map.of("ContentLength", contentLength)));
    // A passing item has no failed result, which maps to an empty set.
    return result.getFailedResult().map(FailedCheckerResult::getFailures).orElse(Set.of());
  }

  @Test
  void extensionAndMimeTypeApplyToMediaItemsWithoutChildrenOnly() {
    Map<String, Object> exe = Map.of("DisplayName", "setup", "Extension", "exe", "Mime Type", "application/x-msdownload");
    Map<String, Object> png = Map.of("DisplayName", "logo", "Extension", "png", "Mime Type", "image/png");
    assertEquals(Set.of("excluded-extension"), reasons(MEDIA + "/setup", false, exe, 100));
    assertEquals(Set.of("excluded-mime-type"), reasons(MEDIA + "/logo", false, png, 100));
    // The extension and MIME checks reach only media library items whose HasChildren is False. The
    // png item with children passes, and so does the exe item under content.
    assertEquals(Set.of(), reasons(MEDIA + "/logo", true, png, 100));
    assertEquals(Set.of(), reasons("/sitecore/content/setup", false, exe, 100));
  }

  @Test
  void aMediaItemIsAsBigAsItsMediaOtherItemsAsTheirResponse() {
    // For a media item the Size field is measured, not ContentLength: 6000 exceeds 5000 although
    // ContentLength is 900, while Size 10 passes with ContentLength 6000.
    assertEquals(Set.of("too-large"), reasons(MEDIA + "/big", false, Map.of("Size", "6000"), 900));
    assertEquals(Set.of(), reasons(MEDIA + "/small", false, Map.of("Size", "10"), 6000));
    // Outside the media library ContentLength is the size, and a ContentLength of -1 passes the
    // limit.
    assertEquals(Set.of("too-large"), reasons("/sitecore/content/Home", true, Map.of(), 6000));
    assertEquals(Set.of(), reasons("/sitecore/content/Home", true, Map.of(), -1));
  }

  @Test
  void depthCountsThePathsNamesAndTheFirstFailingCheckGivesTheReason() {
    // Five names (sitecore, content, Home, Archive, 2023) are within maxDepth 5, and Q1 makes six.
    // The Drafts path below is seven deep, yet only the regex reason is reported.
    assertEquals(Set.of(), reasons("/sitecore/content/Home/Archive/2023", true, Map.of(), 100));
    assertEquals(Set.of("too-deep"), reasons("/sitecore/content/Home/Archive/2023/Q1", false, Map.of(), 100));
    // The regex check comes before the depth check.
    assertEquals(Set.of("matches-exclusion-regex"), reasons("/sitecore/content/Home/Drafts/a/b", false, Map.of(), 100));
  }
}
