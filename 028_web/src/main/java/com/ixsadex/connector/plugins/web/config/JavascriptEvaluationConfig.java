/*
 * Declares the settings for rendering pages in a browser before extraction. They cover switches
 * for page and login evaluation, millisecond timeouts and waits, screenshot and viewport options,
 * mobile emulation, and extra browser arguments. Per the descriptions, the waits run in sequence:
 * first until the document reaches a complete ready state, then until pending Ajax is done,
 * optionally tracked by the request counter between its minimum and maximum waits. After that
 * comes extraLoadTimeMs, which extraPageLoadDeltaChars can cut short. The descriptions of
 * useHighPerfJsEval and chromeBinaryPath state that they remain only so older configurations still
 * validate.
 */
package com.ixsadex.connector.plugins.web.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.*;

public interface JavascriptEvaluationConfig extends Model {

  /**
   * headlessBrowser and takeScreenshot state that they apply only when this is selected; no
   * default is declared.
   */
  @Property(
      title = "Evaluate Javascript",
      description =
          "Evaluate JavaScript on web pages when crawling. This makes it possible for the Web " +
              "fetcher to extract content from pages that is only available after JavaScript " +
              "has prepared the document, but it may make the crawl slower because JavaScript " +
              "loading can be time consuming.",
      order = 1
  )
  @BooleanSchema
  Boolean crawlJS();

  /**
   * Separate from crawlJS in the schema; its description ties it to a SmartForms/SAML
   * authentication element being configured.
   */
  @Property(
      title = "Evaluate JavaScript during SmartForms/SAML Login",
      description =
          "Evaluate JavaScript when doing SAML/SmartForm authentication. This is only " +
              "applicable if you have specified a SmartForms/SAML Authentication element in " +
              "the \"Crawl Authentication\" area.",
      order = 2
  )
  @BooleanSchema
  Boolean jsEnabledAuth();

  /**
   * 20000 ms is 20 seconds. The description allows -1 for no limit and gives 180000 ms, three
   * minutes, as the ceiling; the annotation itself declares only the default.
   */
  @Property(
      title = "Timeout",
      description = "The time to wait in milliseconds for a page load to complete. If the timeout is " +
          "-1, page loads can be indefinite. Maximum: 180,000ms i.e. 3 minutes",
      order = 3,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 20000)
  Integer jsPageLoadTimeout();

  /**
   * Shares the 20 second default with the page load timeout, but its stated ceiling is lower:
   * 30000 ms, against 180000 ms for page loads and Ajax.
   */
  @Property(
      title = "Script Timeout",
      description = "The time to wait in milliseconds wait for an asynchronous script to finish " +
          "execution. If the timeout is -1, then the script will be allowed to run " +
          "indefinitely. Maximum: 30,000ms",
      order = 4
  )
  @NumberSchema(defaultValue = 20000)
  Integer jsScriptTimeout();

  /**
   * An Ajax request still open after this many milliseconds is left out when judging whether all
   * Ajax is finished, so with the default, one request hanging past 20 seconds does not count
   * against completion.
   */
  @Property(
      title = "AJAX Timeout",
      description = "The time in milliseconds after which an AJAX request will be ignored when " +
          "considering whether all AJAX requests have completed. Maximum: 180,000ms i.e. " +
          "3 minutes",
      order = 5
  )
  @NumberSchema(defaultValue = 20000)
  Integer jsAjaxTimeout();

  /**
   * With the 250 ms default, a page whose document and Ajax have settled is held another quarter
   * of a second before its contents are emitted.
   */
  @Property(
      title = "Extra time to wait for content after page load (ms)",
      description = "The JavaScript evaluation process will first wait for the DOM 'document" +
          ".readyState' to be set to 'complete'; then it will wait until there are no more pending " +
          "Ajax before emitting the page\u2019s contents. Use this property to wait an " +
          "additional number of milliseconds before emitting the contents. This gives " +
          "background JavaScript routines a chance to finish rendering the page before the " +
          "contents is emitted.",
      order = 6,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 250)
  Integer extraLoadTimeMs();

  /**
   * With the default 0, any growth ends the extra wait early. Set to 500, the page must grow by at
   * least 500 characters before the wait is cut short.
   */
  @Property(
      title = "Stop waiting for extraLoadTimeMs if page size increases by this many bytes.",
      description = "This parameter is used when the \"Extra time to wait for content after page " +
          "load (ms)\" parameter is > 0. It will stop the additional wait time if it sees " +
          "the web page's content grows by at least this many characters. If set to 0 (the " +
          "default) any increase in character count indicates the page load is finished.",
      order = 7,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 0)
  Integer extraPageLoadDeltaChars();

  /**
   * The 5000 ms default gives the browser five seconds to quit on its own before its process is
   * killed.
   */
  @Property(
      title = "Web Driver Quit Timeout (milliseconds)",
      description = "The amount of time to wait for a web browser to quit before killing the browser process.",
      order = 8,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 5000)
  Integer quitTimeoutMs();

  /**
   * Defaults to true; the two request counter waits that follow only take effect while it is on.
   */
  @Property(
      title = "Use Request Counter",
      description = "Use the request counter plugin to wait for all pending ajax requests to be complete before loading " +
          "the page contents.",
      order = 9,
      hints = { "hidden" }
  )
  @BooleanSchema(defaultValue = true)
  Boolean useRequestCounter();

  /**
   * Guards against an early zero count. For example, a count of 0 read at 200 ms is not trusted.
   * If the count becomes 2 at 400 ms, the next reading of 0 is taken as the page being loaded.
   */
  @Property(
      title = "Request counter min wait (ms)",
      description = "When the requestcounter is enabled, often early on the requestcount may say " +
          "there are 0 pending requests... but there may still be ajax requests that haven't run yet. " +
          "This parameter provides a certain time in milliseconds to wait for a non-zero count to be returned. " +
          "If a requestcount is non-zero at any point, then the next requestcount = 0 is assumed to signify " +
          "this page is done loading.",
      order = 10,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 750)
  Integer requestCounterMinWaitMs();

  /**
   * Upper bound of the counter wait. Its 20000 ms default matches the Ajax timeout default, so
   * with defaults the counter wait is bracketed by 750 ms and 20000 ms.
   */
  @Property(
      title = "Request counter max wait (ms)",
      description = "The request counter plugin counts active ajax requests after a page was loaded until there " +
          "are no more pending ajax requests. This parameter says how long to wait in milliseconds for the requestcount " +
          "to go to 0 before giving up.",
      order = 11,
      hints = { "hidden" }
  )
  @NumberSchema(defaultValue = 20000)
  Integer requestCounterMaxWaitMs();

  @Property(
      title = "High Performance Mode",
      description = "This property is no longer in use, and is only in place due " +
          "to backwards compatible configuration validation purposes.",
      order = 12,
      hints = { "hidden" }
  )
  @BooleanSchema
  Boolean useHighPerfJsEval();

  /**
   * Defaults to true; the description requires it to stay selected on a server without a desktop
   * interface.
   */
  @Property(
      title = "Headless Browser",
      description = "Applicable only when \"Evaluate JavaScript\"  is selected, deselect this " +
          "checkbox if you want to actually see browser windows display while fetchers process " +
          "web pages. Otherwise, if selected, browsers will run in \"headless\" mode which " +
          "means they will run in the background. If running on a server with no desktop " +
          "interface, this must stay selected.",
      order = 13
  )
  @BooleanSchema(defaultValue = true)
  Boolean headlessBrowser();

  /**
   * The image is stored in a field named screenshot_bin, which the description says must be
   * declared binary in the index schema or indexing fails.
   */
  @Property(
      title = "Index a screenshot of rendered page",
      description = "Applicable only when \"Evaluate JavaScript\"  is selected, take a screenshot of the fully " +
          "rendered page and index it. Screenshots will be indexed in a field called \"screenshot_bin\". You " +
          "must make sure your schema specifies this field as a binary field or indexing will fail. To add " +
          "this, go to System -> Solr Config -> Managed Schema then add <dynamicField indexed=\"true\" " +
          "name=\"*_bin\" stored=\"true\" type=\"binary\"/>",
      order = 14,
      hints = { "hidden" }
  )
  @BooleanSchema
  Boolean takeScreenshot();

  /**
   * Applies when a screenshot is taken; no default is declared.
   */
  @Property(
      title = "Screenshots Full Screen",
      description = "When taking a screenshot, capture the full screen.",
      order = 15,
      hints = { "hidden" }
  )
  @BooleanSchema
  Boolean screenshotFullscreen();

  @Property(
      title = "Viewport Width",
      description = "Set an optional browser viewport width. If not specified, will default to 800.",
      order = 16
  )
  @NumberSchema
  Integer viewportWidth();

  @Property(
      title = "Viewport Height",
      description = "Set an optional browser viewport height. If not specified, will default to 600.",
      order = 17
  )
  @NumberSchema
  Integer viewportHeight();

  /**
   * An Integer, so only whole scale factors such as 1 or 2 can be expressed.
   */
  @Property(
      title = "Device Screen Factor",
      description = "Set an optional browser device screen factor.  If not specified, " +
          "will default to 1 (no scaling).",
      order = 18
  )
  @NumberSchema
  Integer deviceScreenFactor();

  /**
   * Turns on mobile emulation, whose screen size comes from mobileScreenWidth and
   * mobileScreenHeight.
   */
  @Property(
      title = "Simulate mobile",
      description = "Simulate a mobile device",
      order = 19,
      hints = { "hidden" }
  )
  @BooleanSchema
  Boolean simulateMobile();

  /**
   * Read only when simulateMobile is checked, like mobileScreenHeight below.
   */
  @Property(
      title = "Mobile screen width (Only used for simulate mobile)",
      description = "If simulate mobile is checked, this species the device's emulated screen width.",
      order = 20,
      hints = { "hidden" }
  )
  @NumberSchema
  Integer mobileScreenWidth();

  @Property(
      title = "Mobile screen height (Only used for simulate mobile)",
      description = "If simulate mobile is checked, this species the device's emulated screen height.",
      order = 21,
      hints = { "hidden" }
  )
  @NumberSchema
  Integer mobileScreenHeight();

  @Property(
      title = "chromeBinaryPath",
      description = "This property is no longer in use, and is only in place due " +
          "to backwards compatible configuration validation purposes.",
      order = 22,
      hints = { "hidden" }
  )
  @StringSchema
  String chromeBinaryPath();

  /**
   * A single string rather than a list, so several arguments share one value.
   */
  @Property(
      title = "Google Chrome Extra Command Line Options",
      description = "Specify additional command line arguments to add to the chromium executable when it is run.",
      order = 23,
      hints = { "advanced" }
  )
  @StringSchema
  String chromeExtraCommandLineArgs();

}
