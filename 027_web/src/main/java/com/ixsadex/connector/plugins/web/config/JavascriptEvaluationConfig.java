/*
 * Declares the settings for rendering pages in a browser during a crawl: whether JavaScript runs
 * at all, how long each stage of loading may take, how readiness is judged from pending AJAX
 * requests, window and screenshot options, and the address of the remote Selenium hub. Timeouts
 * are in milliseconds and are split by stage: page load, script run, element lookup, AJAX, the
 * optional extra wait after load, and browser quit. Several browser options describe themselves as
 * applying only when crawlJS is set. The request counter settings work together, with the min and
 * max waits bounding how long the pending-request count is awaited.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface JavascriptEvaluationConfig extends Model {

  /**
   * No default is declared, and options that mention Evaluate JavaScript in their descriptions
   * depend on this being set.
   */
  @SchemaAnnotations.Property(order = 1, title = "Evaluate Javascript", description = "Evaluate JavaScript on web pages when crawling. This " +
      "makes it possible for the Web fetcher to extract content from pages that is only available after JavaScript has prepared the " +
      "document, but it may make the crawl slower because JavaScript loading can be time consuming.")
  @SchemaAnnotations.BooleanSchema
  public Boolean crawlJS();

  /**
   * This is a separate switch from crawlJS, so login pages and ordinary pages can be set
   * independently for JavaScript.
   */
  @SchemaAnnotations.Property(order = 2, title = "Evaluate JavaScript during SmartForms/SAML Login", description = "Evaluate JavaScript " +
      "when doing SAML/SmartForm authentication. This is only applicable if you have specified a SmartForms/SAML Authentication element " +
      "in the \"Crawl Authentication\" area.")
  @SchemaAnnotations.BooleanSchema
  public Boolean jsEnabledAuth();

  /**
   * By its description the valid range runs from -1, meaning no limit, up to 180000, and the
   * default 15000 allows fifteen seconds per page load.
   */
  @SchemaAnnotations.Property(order = 3, title = "Timeout", description = "The time to wait in milliseconds for a page load" +
      " to complete. If the timeout is -1, page loads can be indefinite. Maximum: 180,000ms i.e. 3 minutes")
  @SchemaAnnotations.NumberSchema(defaultValue = 15000)
  public Integer jsPageLoadTimeout();

  /**
   * The default 30000 matches the suggestion for standard sites, and the suggested values range
   * from 15000 for fast sites to 180000 for very slow ones.
   */
  @SchemaAnnotations.Property(order = 4, title = "Script Timeout", description = "The time to wait in milliseconds for " +
      "JavaScript code execution to complete. Controls how long the connector waits for complex scripts to finish running. " +
      "Suggested timeouts: Standard / Basic websites (30000ms), Complex JS applications / SPA (60000ms), Very slow and Legacy sites (up to 180000ms), Fast/simple sites (15000ms)")
  @SchemaAnnotations.NumberSchema(defaultValue = 30000)
  public Integer jsScriptTimeout();

  /**
   * This applies while searching for elements, not to the whole page, so with the default 5000 an
   * element that has not appeared yet is waited for up to five seconds.
   */
  @SchemaAnnotations.Property(order = 5, title = "Implicit Wait Timeout", description = "The time to wait in milliseconds for " +
      "web elements to become available. This timeout is used when searching for elements on the page. For customers with slow-loading " +
      "JavaScript content, consider increasing from the default.")
  @SchemaAnnotations.NumberSchema(defaultValue = 5000)
  public Integer jsImplicitWaitTimeout();

  /**
   * This is not a total wait: an AJAX request that runs longer than this, 20000 ms by default, is
   * left out when deciding whether all requests have finished.
   */
  @SchemaAnnotations.Property(order = 6, title = "AJAX Timeout", description = "The time in milliseconds after which an AJAX request will be ignored when considering whether all AJAX requests have" +
      " completed. Maximum: 180,000ms i.e. 3 minutes")
  @SchemaAnnotations.NumberSchema(defaultValue = 20000)
  public Integer jsAjaxTimeout();

  /**
   * Hidden, and it only starts once readyState is complete and no AJAX is pending, so with the
   * default 250 each rendered page can take up to a quarter second longer before its content is
   * emitted.
   */
  @SchemaAnnotations.Property(order = 7, title = "Extra time to wait for content after page load (ms)",
      description = "The JavaScript evaluation process will first wait for the DOM 'document.readyState' to be set to 'complete'; " +
          "then it will wait until there are no more pending Ajax before emitting the page\u2019s contents. " +
          "Use this property to wait an additional number of milliseconds before emitting the contents. " +
          "This gives background JavaScript routines a chance to finish rendering the page before the contents is emitted.",
      hints={"hidden"})
  @SchemaAnnotations.NumberSchema(defaultValue = 250)
  public Integer extraLoadTimeMs();

  /**
   * This cuts the extra wait short: with the value 500, a page that grows by 300 characters keeps
   * waiting and one that grows by 600 stops, and with the default 0 any growth stops the wait.
   */
  @SchemaAnnotations.Property(order = 8, title = "Stop waiting for extraLoadTimeMs if page size increases by this many bytes.",
      description = "This parameter is used when the \"Extra time to wait for content after page load (ms)\" parameter is > 0. It will stop the additional wait time if it sees the web page's content grows by at least this many characters. If set to 0 (the default) any increase in character count indicates the page load is finished.",
      hints={"hidden"})
  @SchemaAnnotations.NumberSchema(defaultValue = 0)
  public Integer extraPageLoadDeltaChars();

  /**
   * This bounds browser shutdown, so after 5000 ms by default the browser process is killed
   * instead of being waited on further.
   */
  @SchemaAnnotations.Property(order = 9, title = "Web Driver Quit Timeout (milliseconds)",
      description = "The amount of time to wait for a web browser to quit before killing the browser process.",
      hints={"hidden"})
  @SchemaAnnotations.NumberSchema(defaultValue = 5000)
  public Integer quitTimeoutMs();

  /**
   * Hidden and true by default, and the counter min and max waits below describe themselves as
   * working with this counter.
   */
  @SchemaAnnotations.Property(order = 10, title = "Use Request Counter", description = "Use the request counter plugin to wait for " +
      "all pending ajax requests to be complete before loading the page contents.", hints={"hidden"})
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean useRequestCounter();

  /**
   * Defaults to false, and unlike most of the counter-related settings it is not hidden.
   */
  @SchemaAnnotations.Property(order = 11, title = "Wait for late AJAX requests", description = "Wait for late AJAX requests to be completed before loading the page contents.")
  @SchemaAnnotations.BooleanSchema(defaultValue = false)
  public Boolean waitForLateAjaxRequests();

  /**
   * This protects against a zero count read before any AJAX has started: for 500 ms by default the
   * wait continues for a non-zero count, and once a non-zero count has been seen the next zero
   * marks the page as loaded.
   */
  @SchemaAnnotations.Property(order = 12, title = "Request counter min wait (ms)", description = "When the requestcounter is enabled, often early on the requestcount may say there are 0 pending requests... but there may still be ajax requests that haven't run yet. This parameter provides a certain time in milliseconds to wait for a non-zero count to be returned. If a requestcount is non-zero at any point, then the next requestcount = 0 is assumed to signify this page is done loading.")
  @SchemaAnnotations.NumberSchema(defaultValue = 500)
  public Integer requestCounterMinWaitMs();

  /**
   * This is the upper limit on waiting for the count to reach 0, so with the defaults the counter
   * wait ends by 3000 ms even if requests are still pending.
   */
  @SchemaAnnotations.Property(order = 13, title = "Request counter max wait (ms)", description = "The request counter plugin counts active ajax requests after a page was loaded until there are no more pending ajax requests. This parameter says how long to wait in milliseconds for the requestcount to go to 0 before giving up.")
  @SchemaAnnotations.NumberSchema(defaultValue = 3000)
  public Integer requestCounterMaxWaitMs();

  @SchemaAnnotations.Property(order = 14, title = "High Performance Mode", description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.", hints={"hidden"})
  @SchemaAnnotations.BooleanSchema
  public Boolean useHighPerfJsEval();

  /**
   * Defaults to true, and by its description it must stay true on a server with no desktop, since
   * visible windows need a display.
   */
  @SchemaAnnotations.Property(order = 15, title = "Headless Browser", description = "Applicable only when \"Evaluate JavaScript\"  is selected, " +
          "deselect this checkbox if you want to actually see browser windows display while fetchers process web pages. Otherwise, if selected, " +
          "browsers will run in \"headless\" mode which means they will run in the background. If running on a server with no desktop interface, this must stay selected.")
  @SchemaAnnotations.BooleanSchema(defaultValue = true)
  public Boolean headlessBrowser();

  /**
   * Hidden with no default, and when set the image goes into screenshot_bin, which must be a
   * binary field in the index schema or indexing fails.
   */
  @SchemaAnnotations.Property(order = 16, title = "Index a screenshot of rendered page", description = "Applicable only when \"Evaluate JavaScript\"  is selected, " +
          "take a screenshot of the fully rendered page and index it. Screenshots will be indexed in a field called \"screenshot_bin\". " +
          "You must make sure your schema specifies this field as a binary field or indexing will fail. To add this, go to " +
          "System -> Solr Config -> Managed Schema then add <dynamicField indexed=\"true\" name=\"*_bin\" stored=\"true\" type=\"binary\"/>", hints = {"hidden"})
  @SchemaAnnotations.BooleanSchema
  public Boolean takeScreenshot();

  /**
   * Only relevant while takeScreenshot causes a screenshot to be taken.
   */
  @SchemaAnnotations.Property(order = 17, title = "Screenshots Full Screen", description = "When taking a screenshot, capture the full screen.", hints = {"hidden"})
  @SchemaAnnotations.BooleanSchema
  public Boolean screenshotFullscreen();

  /**
   * With the defaults of 800 by 600 and a screen factor of 1, pages render in an 800x600 viewport
   * with no scaling.
   */
  @SchemaAnnotations.Property(order = 18, title = "Viewport Width", description = "Set an optional browser viewport width. If not specified, will default to 800.")
  @SchemaAnnotations.NumberSchema(defaultValue = 800)
  public Integer viewportWidth();

  @SchemaAnnotations.Property(order = 19, title = "Viewport Height", description = "Set an optional browser viewport height. If not specified, will default to 600.")
  @SchemaAnnotations.NumberSchema(defaultValue = 600)
  public Integer viewportHeight();

  /**
   * This is an Integer, so only whole scaling factors can be given, such as 2 for a double-density
   * screen.
   */
  @SchemaAnnotations.Property(order = 20, title = "Device Screen Factor", description = "Set an optional browser device screen factor. " +
          " If not specified, will default to 1 (no scaling).")
  @SchemaAnnotations.NumberSchema(defaultValue = 1)
  public Integer deviceScreenFactor();

  /**
   * Hidden with no default, and the two mobile screen sizes below are described as used only when
   * it is set.
   */
  @SchemaAnnotations.Property(order = 21, title = "Simulate mobile", description = "Simulate a mobile device", hints={"hidden"})
  @SchemaAnnotations.BooleanSchema
  public Boolean simulateMobile();

  /**
   * Unlike the viewport sizes above, neither mobile dimension declares a default value.
   */
  @SchemaAnnotations.Property(order = 22, title = "Mobile screen width (Only used for simulate mobile)", description = "If simulate mobile is checked, this species the device's emulated screen width.", hints={"hidden"})
  @SchemaAnnotations.NumberSchema
  public Integer mobileScreenWidth();

  @SchemaAnnotations.Property(order = 23, title = "Mobile screen height (Only used for simulate mobile)", description = "If simulate mobile is checked, this species the device's emulated screen height.", hints={"hidden"})
  @SchemaAnnotations.NumberSchema
  public Integer mobileScreenHeight();

  @SchemaAnnotations.Property(order = 24, title = "chromeBinaryPath", description = "This property is no longer in use, and is only in place due to backwards compatible configuration validation purposes.", hints={"hidden"})
  @SchemaAnnotations.StringSchema
  public String chromeBinaryPath();

  /**
   * All extra arguments are given together as a single string.
   */
  @SchemaAnnotations.Property(order = 25, title = "Google Chrome Extra Command Line Options", description = "Specify additional command line arguments to add to the chromium executable when it is run.", hints={"advanced"})
  @SchemaAnnotations.StringSchema(defaultValue = "")
  public String chromeExtraCommandLineArgs();

  /**
   * Where the Selenium hub answers; the default is the hub's name in the deployment.
   */
  @SchemaAnnotations.Property(order = 26, title = "Selenium Hub URL", description = "The URL of the Selenium hub that runs the browsers.", hints={"hidden"})
  @SchemaAnnotations.StringSchema(defaultValue = "http://selenium-hub:4444/wd/hub")
  public String seleniumHubUrl();

}
