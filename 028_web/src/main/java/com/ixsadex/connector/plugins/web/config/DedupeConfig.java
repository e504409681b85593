/*
 * Schema for duplicate detection: a hidden switch and three choices of signature source, plus
 * canonical-tag deduplication with a cap on the requests spent resolving canonical URLs.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface DedupeConfig extends Model {
  /**
   * Per the descriptions, the signature comes from dedupeField or dedupeScript when one of them is
   * set, and otherwise from the full raw content. For example, with neither defined, two pages
   * with identical raw content share a signature.
   */
  @SchemaAnnotations.Property(
      title = "Dedupe documents",
      description = "If true, documents will be deduplicated. Deduplication can be done " +
          "based on an analysis of the content, on the content of a specific field, or by " +
          "a JavaScript function. If neither a field nor a script are defined, content analysis " +
          "will be used.",
      order = 1,
      hints = "hidden"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean dedupe();

  @SchemaAnnotations.Property(
      title = "Dedupe field",
      description = "Field to be used for dedupe. " +
          "Define either a field or a dedupe script, otherwise the full raw content " +
          "of each document will be used.",
      order = 2,
      hints = "hidden"
  )
  @SchemaAnnotations.StringSchema
  String dedupeField();

  /**
   * The script must define genSignature(content), and that function must return a string.
   */
  @SchemaAnnotations.Property(
      title = "Dedupe script",
      description = "Custom javascript to dedupe documents. The script must define a 'genSignature(content){}' " +
          "function, but can use any combination of document fields. " +
          "The function must return a string.",
      order = 3,
      hints = {"hidden", "code", "javascript"}
  )
  @SchemaAnnotations.StringSchema
  String dedupeScript();

  /**
   * When true, the signature is written to a dedupeSignature_s field, which the description warns
   * may raise immense-term errors.
   */
  @SchemaAnnotations.Property(
      title = "Save dedupe signature",
      description = "If true," +
          "the signature used for dedupe will be stored in a " +
          "'dedupeSignature_s' field. " +
          "Note this may cause errors about 'immense terms' in that field.",
      order = 4,
      hints = "hidden"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean dedupeSaveSignature();

  /**
   * Only the page at the URL named in its canonical tag is indexed.
   */
  @SchemaAnnotations.Property(
      title = "Deduplication via canonical tag",
      description = "Deduplicate, by only indexing the document at the URL specified in the canonical tag. " +
          "https://en.wikipedia.org/wiki/Canonical_link_element",
      order = 5,
      hints = "advanced"
  )
  @SchemaAnnotations.BooleanSchema
  Boolean followCanonicalTags();

  /**
   * Caps the requests spent chasing canonical links, because those links can form cycles. With the
   * default of 4, a cycle such as A naming B and B naming A ends after four requests.
   */
  @SchemaAnnotations.Property(
      title = "The maximum number of requests to perform while resolving the canonical URL for a page.",
      description = "Because canonical tag resolution may be cyclical, a limit must be applied to the total number " +
          "of requests. This value ensures that the resolution finishes in a reasonable amount of time.",
      order = 6,
      hints = "advanced"
  )
  @SchemaAnnotations.NumberSchema(defaultValue = 4d)
  Integer canonicalTagsRedirectLimit();
}
