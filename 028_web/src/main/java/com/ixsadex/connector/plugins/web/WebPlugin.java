/*
 * Builds the connector plugin. A Guice module wires the HTTP, robots, sitemap, token, login,
 * recrawl and delay components as singletons. The plugin builder then registers the fetcher and
 * the validator against the WebConfig schema and hands each of them the same module. Within one
 * injector, every consumer shares one HTTP client, one cookie store and one access-token
 * requester.
 */
package com.ixsadex.connector.plugins.web;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.FetchDelay;
import com.ixsadex.connector.plugins.web.fetcher.LinkRewriter;
import com.ixsadex.connector.plugins.web.fetcher.WebContentProcessor;
import com.ixsadex.connector.plugins.web.fetcher.WebFetcher;
import com.ixsadex.connector.plugins.web.fetcher.http.HttpLinkNormalizer;
import com.ixsadex.connector.plugins.web.fetcher.http.RobotsTxt;
import com.ixsadex.connector.plugins.web.fetcher.http.client.HttpClientProvider;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LinkValidator;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LocalExecutor;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequester;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequesterProvider;
import com.ixsadex.connector.plugins.web.fetcher.recrawl.RecrawlRules;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapClient;
import com.ixsadex.connector.plugins.web.fetcher.sitemap.SitemapLinks;
import com.ixsadex.connector.plugins.web.validator.WebValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class WebPlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {

    // Every bind here uses Singleton scope, so an injector built from this module hands out one
    // instance per type. Classes bound without a target are built through their own injectable
    // constructors.
    final Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(WebClient.class).in(Singleton.class);
        // The HTTP client is not constructed directly: HttpClientProvider supplies it. Singleton
        // scope makes that provider run once per injector, so every injected CloseableHttpClient
        // is the same object.
        bind(CloseableHttpClient.class).toProvider(HttpClientProvider.class).in(Singleton.class);
        bind(LinkValidator.class).in(Singleton.class);
        bind(HttpLinkNormalizer.class).in(Singleton.class);
        bind(RobotsTxt.class).in(Singleton.class);
        bind(AccessTokenRequester.class).toProvider(AccessTokenRequesterProvider.class).in(Singleton.class);
        bind(WebContentProcessor.class).in(Singleton.class);
        bind(CredentialsWrapper.class).in(Singleton.class);
        bind(CrawlDaemon.class).in(Singleton.class);
        bind(RecrawlRules.class).in(Singleton.class);
        bind(FetchDelay.class).in(Singleton.class);
        bind(LocalExecutor.class).in(Singleton.class);
        bind(SitemapClient.class).in(Singleton.class);
        bind(SitemapLinks.class).in(Singleton.class);
        bind(LinkRewriter.class).in(Singleton.class);
        // The cookie store is created with its no-argument constructor, once per injector, and is
        // shared by every class that injects it.
        bind(BasicCookieStore.class).toProvider(BasicCookieStore::new).in(Singleton.class);
      }
    };

    return ConnectorPlugin
        .builder(WebConfig.class)
        .withFetcher("content", WebFetcher.class, fetchModule)
        .withValidator(WebValidator.class, fetchModule)
        .build();
  }
}
