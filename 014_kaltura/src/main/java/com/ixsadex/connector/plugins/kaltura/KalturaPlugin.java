/*
 * Registers the Kaltura connector with the plugin framework: a content fetcher and a configuration
 * validator, both built from the same Guice module. The module makes the configuration wrapper,
 * processor, retrievers, data collector and client wrapper singletons. It also gives the request
 * executor and the XML parser singleton providers, so everything injected from one injector shares
 * a single client, one executor and one parser.
 */
package com.ixsadex.connector.plugins.kaltura;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.RequestQueue;
import com.ixsadex.connector.plugins.kaltura.config.ConfigWrapper;
import com.ixsadex.connector.plugins.kaltura.config.KalturaConfig;
import com.ixsadex.connector.plugins.kaltura.data.MediaDataCollector;
import com.ixsadex.connector.plugins.kaltura.fetcher.KalturaFetcher;
import com.ixsadex.connector.plugins.kaltura.processors.KalturaProcessor;
import com.ixsadex.connector.plugins.kaltura.retrievers.ItemRetriever;
import com.ixsadex.connector.plugins.kaltura.retrievers.ListRetriever;
import com.ixsadex.connector.plugins.kaltura.retrievers.Retrievers;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import javax.inject.Singleton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class KalturaPlugin implements ConnectorPluginProvider {
  @Override
  public ConnectorPlugin get() {
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // Singleton scope means each injector builds one instance. For example, the
        // MediaDataCollector keeps its cached publisher admin set across every entry that injector
        // fetches.
        bind(ConfigWrapper.class).in(Singleton.class);
        bind(KalturaProcessor.class).in(Singleton.class);
        bind(Retrievers.class).in(Singleton.class);
        bind(ItemRetriever.class).in(Singleton.class);
        bind(ListRetriever.class).in(Singleton.class);
        bind(MediaDataCollector.class).in(Singleton.class);
        bind(ClientWrapper.class).in(Singleton.class);
        // RequestQueue comes from APIOkRequestsExecutor.getExecutor rather than a constructor, so
        // ConfigurationValidator and any other consumer receive that executor.
        bind(RequestQueue.class).toProvider(APIOkRequestsExecutor::getExecutor).in(Singleton.class);
        // The DocumentBuilder is built once by KalturaFetcher.getXmlParser from a fresh factory,
        // and MediaDataCollector reuses it to parse every metadata XML document.
        bind(DocumentBuilder.class).toProvider(() -> KalturaFetcher.getXmlParser(DocumentBuilderFactory.newInstance())).in(Singleton.class);
      }
    };

    return ConnectorPlugin
        .builder(KalturaConfig.class)
        .withFetcher("content", KalturaFetcher.class, fetchModule)
        .withValidator(ConfigurationValidator.class, fetchModule)
        .build();
  }
}
