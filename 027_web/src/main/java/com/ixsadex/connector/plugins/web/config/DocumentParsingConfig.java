/*
 * Declares how fetched documents are parsed: the charset and MIME type to fall back on when HTTP
 * headers give none, how links are handled, and which HTML parts get their own index field, are
 * kept, or are dropped from the crawled content. Element matching comes in parallel groups by tag
 * name, tag ID, tag class and Jsoup selector, each a list of strings, used for three purposes:
 * separate fields, inclusion and exclusion. Boolean switches such as the trailing-slash and early
 * link-scraping options declare no default.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

public interface DocumentParsingConfig extends Model {

  /**
   * UTF-8 is the default, used only when the HTTP headers declare no charset.
   */
  @SchemaAnnotations.Property(order = 1, title = "Default character set", description = "Default character set to use when one is not declared in the " +
      "HTTP headers.", hints = {"advanced"})
  @SchemaAnnotations.StringSchema(defaultValue = "UTF-8")
  public String defaultCharSet();

  /**
   * This is hidden and defaults to true, so a charset sent by the server is used instead of a
   * guess unless the setting is turned off.
   */
  @SchemaAnnotations.Property(order = 2, title = "Obey server-supplied charset", description = "Use the encoding sent by the web server (if any) when parsing content. If unset, " +
      "Fusion will try to guess the character set when parsing.", hints = {"hidden"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean obeyCharSet();

  /**
   * A response that declares no type is treated as application/octet-stream, the generic binary
   * type, unless this value is changed.
   */
  @SchemaAnnotations.Property(order = 3, title = "Default MIME type", description = "Default MIME type to use when one is not declared in the HTTP " +
      "headers.", hints = {"advanced"})
  @SchemaAnnotations.StringSchema(defaultValue = "application/octet-stream")
  public String defaultMIMEType();

  @SchemaAnnotations.Property(
      order = 4,
      title = "Add trailing slash to link URLs",
      description = "If true, a trailing '/' will be added to link URLs when the URL does not end in a dot ('.').", hints = {"advanced"}
  )
  @SchemaAnnotations.BooleanSchema
  public Boolean appendTrailingSlashToLinks();

  /**
   * This changes the order of steps: when true, links are read from the unprocessed document, so
   * links inside elements that exclusion rules later remove are still found.
   */
  @SchemaAnnotations.Property(order = 5, title = "Scrape links before filtering", description = "If true, links will be extracted from documents before any other document processing has ocurred. By default, links " +
      "are extracted after all other document processing.", hints = {"advanced"})
  @SchemaAnnotations.BooleanSchema
  public Boolean scrapeLinksBeforeFiltering();

  /**
   * Each tag name listed here becomes an index field with the same name, so listing div puts the
   * content of matching div elements into a field called div.
   */
  @SchemaAnnotations.Property(
      order = 6, title = "Tag fields", description = "HTML tags of elements to put into their own field in the index. The " +
      "field will have the same name as the tag.", hints = {"advanced"}
  )
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> tagFields();

  @SchemaAnnotations.Property(order = 7, title = "Tag-ID fields", description = "HTML tag IDs of elements to put into their own field in the index. The " +
      "field will have the same name as the tag ID.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> tagIDFields();

  @SchemaAnnotations.Property(order = 8, title = "Tag-class fields", description = "HTML tag classes of elements to put into their own field in the index. The " +
      "field will have the same name as the tag class.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> tagClassFields();

  /**
   * The field naming rule is the same as for the other lists, but elements are matched by Jsoup
   * selector, so one entry can combine tag, class and attribute conditions.
   */
  @SchemaAnnotations.Property(order = 9, title = "Jsoup selector fields", description = "List of Jsoup selectors for elements to put into their separate " +
      "field in the index. The field will have the same name as the element. Syntax " +
      "for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> selectorFields();

  /**
   * These are added to body and head, which are already included, so those two never need to be
   * listed.
   */
  @SchemaAnnotations.Property(order = 10, title = "Root elements to filter", description = "Root HTML elements whose child elements will be used to extract " +
      "content. By default 'body' and 'head' elements are already included.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> filteringRootTags();

  /**
   * This list and the next three choose what to keep, and the four exclusion lists after them
   * mirror them by selector, tag, class and ID.
   */
  @SchemaAnnotations.Property(order = 11, title = "Jsoup inclusive selectors", description = "Jsoup-formatted selectors for elements to include in the " +
      "crawled content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> includeSelectors();

  @SchemaAnnotations.Property(order = 12, title = "Included tags", description = "HTML tag names of elements to include in the crawled content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> includeTags();

  @SchemaAnnotations.Property(order = 13, title = "Included tag classes", description = "HTML tag classes of elements to include in the crawled " +
      "content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> includeTagClasses();

  @SchemaAnnotations.Property(order = 14, title = "Included tag IDs", description = "HTML tag IDs of elements to include in the crawled content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> includeTagIDs();

  @SchemaAnnotations.Property(order = 15, title = "Jsoup exclusive selectors", description = "Jsoup-formatted selectors for elements to exclude " +
      "from the crawled content. Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> excludeSelectors();

  @SchemaAnnotations.Property(order = 16, title = "Excluded tags", description = "HTML tag names of elements to exclude from the crawled content.", hints = { "advanced" })
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> excludeTags();

  @SchemaAnnotations.Property(order = 17, title = "Excluded tag classes", description = "HTML tag classes of elements to exclude from the crawled " +
      "content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> excludeTagClasses();

  @SchemaAnnotations.Property(order = 18, title = "Excluded tag IDs", description = "HTML tag IDs of elements to exclude from the crawled content.", hints = {"advanced"})
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> excludeTagIDs();

  @SchemaAnnotations.Property(order = 19, title = "Custom XPath Link Selectors",
      description = "By default, only standard anchor tags, iframe tags, frame tags, and link tags are fetched. " +
        "This allows you to use one or more XPath expressions to parse links from custom places. " +
        "Such as //option/@value")
  @SchemaAnnotations.ArraySchema
  @SchemaAnnotations.StringSchema
  public List<String> customLinkSelectors();
}
