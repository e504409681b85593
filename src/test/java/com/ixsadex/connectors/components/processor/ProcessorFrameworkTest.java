/*
 * Runs the sample plugin once through the Host, keeping blobs in a temp directory and discarding
 * host output, then checks the emitted lines by id. Candidate lines are set aside, so each id maps
 * to what the processors finally made of that candidate: a document for the item, and errors for
 * the two inputs no processor can take.
 */
package com.ixsadex.connectors.components.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.connectors.components.processor.sample.ItemInput;
import com.ixsadex.connectors.components.processor.sample.SamplePlugin;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessorFrameworkTest {

  static Map<String, Map<String, Object>> items;

  @BeforeAll
  static void crawl(@TempDir Path blobs) {
    List<Map<String, Object>> lines = new Host(SamplePlugin.class, Map.of("id", "sample", "properties", Map.of()),
        new LocalBlobResourceClient(blobs), null, new PrintStream(OutputStream.nullOutputStream())).run();
    // Each candidate shares its id with the document or error it later yields, and
    // Collectors.toMap throws on a duplicate key, so candidate lines must be filtered out; lines
    // without an id are left out too.
    items = lines.stream().filter(l -> !"candidate".equals(l.get("kind")) && l.get("id") != null)
        .collect(Collectors.toMap(l -> (String) l.get("id"), l -> l));
  }

  @Test
  void typedInputSurvivesTheTripThroughCandidateMetadata() {
    Map<String, Object> document = items.get("item-1");
    assertEquals("document", document.get("kind"));
    // sameInput is true only when ItemProcessor received an input equal to
    // SampleInitialProcessor.ITEM, including its large long.
    assertEquals(Map.of("sameInput", true), document.get("fields"));
    assertEquals(ItemInput.class.getCanonicalName(),
        ((Map<?, ?>) document.get("metadata")).get("_input_type_"));
  }

  @Test
  void inputsWithoutProcessorBecomeErrors() {
    Map<String, Object> orphan = items.get("orphan");
    assertEquals("error", orphan.get("kind"));
    assertTrue(((String) orphan.get("error")).contains("OrphanInput"), orphan.toString());

    Map<String, Object> lost = items.get("lost");
    assertEquals("error", lost.get("kind"));
    assertTrue(((String) lost.get("error")).contains("com.example.NoSuchInput"), lost.toString());
  }
}
