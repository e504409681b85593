/*
 * Checks each field processor directly on raw Sitecore string values, including the empty and
 * unparseable inputs that yield false or null. The last test builds a Guice injector with the
 * plugin's field processor bindings and an assisted factory. That factory makes the item
 * processor, which picks a processor per field from the Type given in the item's metadata section
 * and returns the processed field map.
 */
package com.ixsadex.connector.plugins.sitecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.Guice;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.processor.DefaultSiteCoreItemProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.SiteCoreItemProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.factory.SiteCoreItemProcessorFactory;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreCheckboxProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreDateProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreIDProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreIntegerProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreNumberProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCorePairProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreTristageProcessor;
import com.ixsadex.fusion.schema.ModelGenerator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The field processors' rules, and the item processor picking one per field type. */
class SiteCoreFieldProcessorsTest {

  @Test
  void checkboxAndTristateValues() {
    // Only "1" is true; the empty string, "0" and null all give false.
    SiteCoreCheckboxProcessor checkbox = new SiteCoreCheckboxProcessor();
    assertEquals(true, checkbox.process("1"));
    assertEquals(false, checkbox.process(""));
    assertEquals(false, checkbox.process("0"));
    assertEquals(false, checkbox.process(null));
    // Unlike the checkbox, the tristate keeps an empty value unset and returns null instead of
    // false.
    SiteCoreTristageProcessor tristate = new SiteCoreTristageProcessor();
    assertEquals(true, tristate.process("1"));
    assertEquals(false, tristate.process("0"));
    assertNull(tristate.process(""));
  }

  @Test
  void datesBecomeIsoInstants() {
    // Accepts the compact basic form with or without a trailing Z, treating a value without a zone
    // as UTC, and a date alone becomes midnight UTC. Empty or unparseable text gives null rather
    // than an error.
    SiteCoreDateProcessor date = new SiteCoreDateProcessor();
    assertEquals("2024-05-01T09:30:00Z", date.process("20240501T093000Z"));
    assertEquals("2024-05-01T09:30:00Z", date.process("20240501T093000"));
    assertEquals("2020-01-15T00:00:00Z", date.process("20200115"));
    assertNull(date.process(""));
    assertNull(date.process("yesterday"));
  }

  @Test
  void idListsBecomeDocumentIds() {
    // The value is split on the pipe, each braced uppercase id becomes lowercase without braces,
    // and the trailing empty piece after the last pipe is dropped.
    SiteCoreIDProcessor ids = new SiteCoreIDProcessor();
    assertEquals(List.of("6f0e1b9a-2c44-4b7e-9d53-0a1b2c3d4e5f", "7a1b2c3d-4e5f-4061-8293-a4b5c6d7e8f9"),
        ids.process("{6F0E1B9A-2C44-4B7E-9D53-0A1B2C3D4E5F}|{7A1B2C3D-4E5F-4061-8293-A4B5C6D7E8F9}|"));
    // An empty list value is null, not an empty list.
    assertNull(ids.process(""));
  }

  @Test
  void numbersAndNameValueLists() {
    // Surrounding spaces are trimmed and the result is a Long, while a decimal is rejected with
    // null rather than truncated.
    assertEquals(42L, new SiteCoreIntegerProcessor().process(" 42 "));
    assertNull(new SiteCoreIntegerProcessor().process("4.2"));
    assertEquals(-0.5, new SiteCoreNumberProcessor().process("-0.5"));
    assertNull(new SiteCoreNumberProcessor().process("n/a"));
    Map<String, Object> pairs = new LinkedHashMap<>();
    pairs.put("twitter", "@example");
    pairs.put("empty", "");
    pairs.put("a b", "x=y");
    // Parsed as URL form encoding: "+" becomes a space, %40 and %3D decode to "@" and "=", and an
    // empty value stays an empty string.
    assertEquals(pairs, new SiteCorePairProcessor().process("twitter=%40example&empty=&a+b=x%3Dy"));
    assertNull(new SiteCorePairProcessor().process(""));
  }

  @Test
  void eachFieldGoesToTheProcessorOfItsTypeUnknownTypesAsTheyAre() {
    SiteCoreConfig config = ModelGenerator.generate(SiteCoreConfig.class,
        Map.of("properties", Map.of("indexMetadata", true)));
    // The injector holds exactly what the item processor needs: the config instance, the plugin's
    // own field processor bindings, and an assisted factory that builds a
    // DefaultSiteCoreItemProcessor for each SiteCoreItem.
    SiteCoreItemProcessorFactory factory = Guice.createInjector(binder -> {
      binder.bind(SiteCoreConfig.class).toInstance(config);
      SiteCorePlugin.bindFieldProcessors(binder);
      binder.install(new FactoryModuleBuilder()
          .implement(SiteCoreItemProcessor.class, DefaultSiteCoreItemProcessor.class)
          .build(SiteCoreItemProcessorFactory.class));
    }).getInstance(SiteCoreItemProcessorFactory.class);

    // The metadata maps each field name to its Type; ItemID has no entry, so it shows how untyped
    // fields pass through.
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("Show", Map.of("Type", "Checkbox"));
    metadata.put("Count", Map.of("Type", "Integer"));
    metadata.put("Secret", Map.of("Type", "Password"));
    metadata.put("Odd", Map.of("Type", "Some Custom Type"));
    metadata.put("Lower", Map.of("Type", "checkbox"));
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("ItemID", "abc");
    json.put("Show", "1");
    json.put("Count", "7");
    json.put("Secret", "hunter2");
    json.put("Odd", "1");
    json.put("Lower", "");
    json.put("metadata", metadata);

    // An empty second map means no extra values such as ContentLength are supplied.
    Map<String, Object> processed = factory.create(SiteCoreItem.transform(json, Map.of())).process();

    // ItemID keeps its raw string, and the Checkbox and Integer fields become true and 7L.
    assertEquals("abc", processed.get("ItemID"));
    assertEquals(true, processed.get("Show"));
    assertEquals(7L, processed.get("Count"));
    // A Password field is left out of the result, so get returns null.
    assertNull(processed.get("Secret"));
    // A type with no bound processor keeps the raw string "1".
    assertEquals("1", processed.get("Odd"));
    // The lowercase "checkbox" type still reaches the checkbox processor, and its empty value
    // becomes false.
    assertEquals(false, processed.get("Lower"));
    // indexMetadata: the metadata section comes along (flattened by the fetcher).
    assertEquals(metadata, processed.get("metadata"));
  }
}
