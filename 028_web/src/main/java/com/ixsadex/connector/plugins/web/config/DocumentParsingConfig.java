/*
 * Declares the settings that control how fetched web documents are parsed. These cover fallback
 * charset and MIME type, link-scraping switches, and lists of tags, IDs, classes and selectors.
 * Some lists route element content into its own index field; others include elements in, or
 * exclude them from, the crawled content. Each accessor's @Property order fixes its place among
 * the nineteen settings, and the schema annotation beside it gives the type and any default. Most
 * entries carry the "advanced" hint, obeyCharSet carries "hidden", and customLinkSelectors carries
 * none.
 */
package com.ixsadex.connector.plugins.web.config;

import com.google.auto.value.AutoValue;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

import java.util.List;

/**
 * Every accessor takes no arguments, so settings are read through this interface; types and
 * defaults live in the schema annotations, not in method bodies.
 */
@AutoValue.Builder
public interface DocumentParsingConfig extends Model {

  /**
   * Pairs with obeyCharSet below: this value is the fallback, while that flag decides whether a
   * server-declared charset is used in the first place.
   */
  @Property(
      title = "Default character set",
      description = "Default character set to use when one is not declared in the HTTP headers.",
      order = 1,
      hints = { "advanced" }
  )
  @StringSchema(defaultValue = "UTF-8")
  String defaultCharSet();

  /**
   * The only boolean in this interface that declares a default, which is true;
   * appendTrailingSlashToLinks and scrapeLinksBeforeFiltering declare none.
   */
  @Property(
      title = "Obey server-supplied charset",
      description =
          "Use the encoding sent by the web server (if any) when parsing content. If " +
              "unset, Fusion will try to guess the character set when parsing.",
      order = 2,
      hints = { "hidden" }
  )
  @BooleanSchema(defaultValue = true)
  Boolean obeyCharSet();

  /**
   * The default application/octet-stream is the generic binary media type from the HTTP standards,
   * used here when a response names no Content-Type.
   */
  @Property(
      title = "Default MIME type",
      description = "Default MIME type to use when one is not declared in the HTTP headers.",
      order = 3,
      hints = { "advanced" }
  )
  @StringSchema(defaultValue = "application/octet-stream")
  String defaultMIMEType();

  /**
   * With this flag set, a link ending in /docs would become /docs/; the description exempts links
   * whose last character is a dot, and no default is declared.
   */
  @Property(
      title = "Add trailing slash to link URLs",
      description = "If true, a trailing '/' will be added to link URLs when the URL does not end in a " +
          "dot ('.').",
      order = 4,
      hints = { "advanced" }
  )
  @BooleanSchema
  Boolean appendTrailingSlashToLinks();

  /**
   * Sets when links are taken relative to the other processing steps: when set, links come from
   * the document before the include and exclude lists below can drop elements.
   */
  @Property(
      title = "Scrape links before filtering",
      description = "If true, links will be extracted from documents before any other document " +
          "processing has ocurred. By default, links are extracted after all other document " +
          "processing.",
      order = 5,
      hints = { "advanced" }
  )
  @BooleanSchema
  Boolean scrapeLinksBeforeFiltering();

  // Content extraction parameters.
  @Property(
      title = "Tag fields",
      description = "HTML tags of elements to put into their own field in the index. The field will " +
          "have the same name as the tag.",
      order = 6,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> tagFields();

  /**
   * Sibling of tagFields above: that list matches by element name, this one by the id attribute,
   * and tagClassFields by class, with each field name taken from the entry itself.
   */
  @Property(
      title = "Tag-ID fields", description = "HTML tag IDs of elements to put into their own field in the index. " +
          "The field will have the same name as the tag ID.",
      order = 7,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> tagIDFields();

  /**
   * A class can appear on many elements of an HTML page, unlike an id, so one entry here can match
   * several elements.
   */
  @Property(
      title = "Tag-class fields",
      description = "HTML tag classes of elements to put into their own field in the index. The field " +
          "will have the same name as the tag class.",
      order = 8,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> tagClassFields();

  /**
   * A selector can combine the conditions of the three lists above in one entry, for example tag,
   * class and id together as div.news#top.
   */
  @Property(
      title = "Jsoup selector fields",
      description = "List of Jsoup selectors for elements to put into their separate field in the " +
          "index. The field will have the same name as the element. Syntax for jsoup " +
          "selectors is available at " +
          "http://jsoup.org/apidocs/org/jsoup/select/Selector.html.",
      order = 9,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> selectorFields();

  /**
   * Bounds where the include and exclude lists look: only children of these roots are considered,
   * and the description counts body and head even when the list is empty.
   */
  @Property(
      title = "Root elements to filter",
      description = "Root HTML elements whose child elements will be used to extract content. By " +
          "default 'body' and 'head' elements are already included.",
      order = 10,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> filteringRootTags();

  /**
   * Orders 11 to 14 form the inclusion half of a matching set with orders 15 to 18: selectors, tag
   * names, classes and IDs, in the same sequence on both sides.
   */
  @Property(
      title = "Jsoup inclusive selectors",
      description = "Jsoup-formatted selectors for elements to include in the crawled content.",
      order = 11,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> includeSelectors();

  /**
   * Matches by element name, for example p or article, rather than by attribute.
   */
  @Property(
      title = "Included tags",
      description = "HTML tag names of elements to include in the crawled content.",
      order = 12,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> includeTags();

  /**
   * Counterpart of excludeTagClasses at order 17.
   */
  @Property(
      title = "Included tag classes",
      description = "HTML tag classes of elements to include in the crawled content.",
      order = 13,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> includeTagClasses();

  /**
   * Counterpart of excludeTagIDs at order 18.
   */
  @Property(
      title = "Included tag IDs",
      description = "HTML tag IDs of elements to include in the crawled content.",
      order = 14,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> includeTagIDs();

  /**
   * Mirrors includeSelectors at order 11 and takes the same selector syntax.
   */
  @Property(
      title = "Jsoup exclusive selectors",
      description = "Jsoup-formatted selectors for elements to exclude from the crawled content. " +
          "Syntax for jsoup selectors is available at " +
          "http://jsoup.org/apidocs/org/jsoup/select/Selector.html.",
      order = 15,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> excludeSelectors();

  /**
   * Counterpart of includeTags at order 12.
   */
  @Property(
      title = "Excluded tags",
      description = "HTML tag names of elements to exclude from the crawled content.",
      order = 16,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> excludeTags();

  /**
   * Counterpart of includeTagClasses at order 13.
   */
  @Property(
      title = "Excluded tag classes",
      description = "HTML tag classes of elements to exclude from the crawled content.",
      order = 17,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> excludeTagClasses();

  /**
   * Counterpart of includeTagIDs at order 14.
   */
  @Property(
      title = "Excluded tag IDs",
      description = "HTML tag IDs of elements to exclude from the crawled content.",
      order = 18,
      hints = { "advanced" }
  )
  @ArraySchema
  @StringSchema
  List<String> excludeTagIDs();

  @Property(
      title = "Custom XPath Link Selectors",
      description = "By default, only standard anchor tags, iframe tags, frame tags, and link tags are " +
          "fetched. This allows you to use one or more XPath expressions to parse links from " +
          "custom places. Such as //option/@value",
      order = 19
  )
  @ArraySchema
  @StringSchema
  List<String> customLinkSelectors();

}
