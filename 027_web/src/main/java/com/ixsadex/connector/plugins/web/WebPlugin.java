/*
 * Builds the connector plugin for web crawling, using WebConfig as its settings schema and one
 * Guice module that says how the crawling parts are created. The same module object is handed to
 * both the content fetcher registration and the validator registration, so both resolve their
 * dependencies through identical bindings, such as the HTTP client, the web driver pool and the
 * cookie store. Every binding is scoped as a singleton, so within one injector each part is built
 * once and shared by everything that injects it.
 */
package com.ixsadex.connector.plugins.web;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.FetchDelay;
import com.ixsadex.connector.plugins.web.fetcher.JsEvaluator;
import com.ixsadex.connector.plugins.web.fetcher.LinkRewriter;
import com.ixsadex.connector.plugins.web.fetcher.WebContentProcessor;
import com.ixsadex.connector.plugins.web.fetcher.WebFetcher;
import com.ixsadex.connector.plugins.web.fetcher.http.HttpLinkNormalizer;
import com.ixsadex.connector.plugins.web.fetcher.http.RobotsTxt;
import com.ixsadex.connector.plugins.web.fetcher.http.client.HttpClientProvider;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LinkValidator;
import com.ixsadex.connector.plugins.web.fetcher.http.client.RequestExecutor;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.login.WebCookieStore;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequester;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequesterProvider;
import com.ixsadex.connector.plugins.web.fetcher.recrawl.RecrawlRules;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapClient;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLinks;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.DefaultWebDriverPool;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.SeleniumSessionCleanUp;
import com.ixsadex.connector.plugins.web.fetcher.webdriver.WebDriverPool;
import com.ixsadex.connector.plugins.web.validator.WebValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.apache.http.impl.client.CloseableHttpClient;

public class WebPlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    // An anonymous module is enough because the bindings need no outside values, and Guice runs
    // configure() when an injector is created from it, not when get() returns.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(WebClient.class).in(Singleton.class);
        bind(JsEvaluator.class).in(Singleton.class);
        // The client comes from HttpClientProvider rather than a constructor, and the singleton
        // scope means that provider is asked only once per injector.
        bind(CloseableHttpClient.class).toProvider(HttpClientProvider.class).in(Singleton.class);
        bind(LinkValidator.class).in(Singleton.class);
        bind(HttpLinkNormalizer.class).in(Singleton.class);
        bind(RobotsTxt.class).in(Singleton.class);
        // Also built by a provider, so how the requester is constructed is decided in
        // AccessTokenRequesterProvider and not here.
        bind(AccessTokenRequester.class).toProvider(AccessTokenRequesterProvider.class).in(Singleton.class);
        bind(WebContentProcessor.class).in(Singleton.class);
        bind(CredentialsWrapper.class).in(Singleton.class);
        bind(RecrawlRules.class).in(Singleton.class);
        bind(FetchDelay.class).in(Singleton.class);
        bind(RequestExecutor.class).in(Singleton.class);
        bind(SitemapClient.class).in(Singleton.class);
        bind(SitemapLinks.class).in(Singleton.class);
        bind(LinkRewriter.class).in(Singleton.class);
        // The method reference serves as the provider, so the store comes from its no-argument
        // constructor instead of Guice constructor injection, and the scope keeps one shared store
        // per injector.
        bind(WebCookieStore.class).toProvider(WebCookieStore::new).in(Singleton.class);
        bind(SeleniumSessionCleanUp.class).in(Singleton.class);
        // Callers depend on the WebDriverPool interface, and this maps it to DefaultWebDriverPool,
        // so changing the implementation only means changing this line.
        bind(WebDriverPool.class).to(DefaultWebDriverPool.class).in(Singleton.class);
      }
    };

    // The fetcher is registered under the name "content", and the config class, fetcher and
    // validator are joined into one plugin only when build() runs.
    return ConnectorPlugin.builder(WebConfig.class).
        withFetcher("content", WebFetcher.class, fetchModule).
        withValidator(WebValidator.class, fetchModule).
        build();
  }
}
