/*
 * Assembles the connector plugin. One Guice module binds the HTTP client, the SiteCore client, a
 * shared retryer, a field-processor map, an item-processor factory, the checker processor and the
 * SQL connection provider. The plugin builder attaches that module to both the "content" fetcher
 * and the validator. The field-processor map links each field type name to the processor class for
 * values of that type. Keys are exact strings, so several types appear in more than one spelling.
 */
package com.ixsadex.connector.plugins.sitecore;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.connector.plugins.sitecore.client.DefaultSiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.client.SiteCoreClient;
import com.ixsadex.connector.plugins.sitecore.client.http.SiteCoreHttpClientProvider;
import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.fetcher.SiteCoreFetcher;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.processor.DefaultSiteCoreItemProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.SiteCoreItemProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.factory.SiteCoreItemProcessorFactory;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreCheckboxProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreDateProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreDefaultProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreFieldProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreIDProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreIntegerProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreNumberProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCorePairProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCorePasswordProcessor;
import com.ixsadex.connector.plugins.sitecore.processor.processors.SiteCoreTristageProcessor;
import com.ixsadex.connector.plugins.sitecore.retryer.SiteCoreFailsafeRetryerProvider;
import com.ixsadex.connector.plugins.sitecore.sql.ConnectionProvider;
import com.ixsadex.connector.plugins.sitecore.sql.DefaultConnectionProvider;
import com.ixsadex.connector.plugins.sitecore.validation.SiteCoreValidationComponent;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import javax.ws.rs.client.Client;

public class SiteCorePlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    // A single module instance holds all bindings and is passed to both the fetcher and the
    // validator, so both resolve the same implementations.
    Module fetchModule = new AbstractModule() {
      @Override
      protected void configure() {
        // No scope is set on this binding, so Guice calls the provider for each injection of
        // Client.
        bind(Client.class).toProvider(SiteCoreHttpClientProvider.class);
        bind(SiteCoreClient.class).to(DefaultSiteCoreClient.class);
        // asEagerSingleton creates the retryer when the injector is built and shares that one
        // instance with every class that injects Retryer, so a failing provider shows up at
        // startup.
        bind(Retryer.class).toProvider(SiteCoreFailsafeRetryerProvider.class).asEagerSingleton();
        // Registers the field-type-to-processor MapBinder in this module. It runs inside configure
        // because it needs this module's binder().
        bindFieldProcessors(binder());

        // Assisted inject generates the SiteCoreItemProcessorFactory implementation. Each factory
        // call creates a DefaultSiteCoreItemProcessor, combining the call's arguments with
        // injected dependencies.
        install(new FactoryModuleBuilder()
                    .implement(SiteCoreItemProcessor.class, DefaultSiteCoreItemProcessor.class)
                      .build(SiteCoreItemProcessorFactory.class));

        // A TypeLiteral is needed to bind the generic key CheckerProcessor<SiteCoreItem>, because
        // a plain class literal loses the type argument to erasure. With no scope, every injection
        // calls get() on the provider and receives a newly built checker processor.
        bind(new TypeLiteral<CheckerProcessor<SiteCoreItem>>() {}).toProvider(new TypeLiteral<SiteCoreCheckerProcessorProvider>() {});;
        bind(ConnectionProvider.class).to(DefaultConnectionProvider.class);
      }
    };

    // SiteCoreConfig is the configuration type for the whole plugin, and the fetcher is registered
    // under the name "content".
    return ConnectorPlugin.builder(SiteCoreConfig.class)
                          .withFetcher("content", SiteCoreFetcher.class, fetchModule)
                          .withValidator(SiteCoreValidationComponent.class, fetchModule)

                          .build();
  }

  /**
   * The method is static and takes a Binder so it can be called from any module's configure; here
   * the fetch module calls it once. MapBinder rejects duplicate keys when the injector is built,
   * so each field type name may be added only once.
   */
  public static void bindFieldProcessors(Binder binder) {
    // MapBinder exposes these bindings as an injectable Map<String, SiteCoreFieldProcessor> keyed
    // by the strings below.
    MapBinder<String, SiteCoreFieldProcessor> processorMap = MapBinder.newMapBinder(binder, String.class, SiteCoreFieldProcessor.class);

    // Checkbox + Date Processors
    processorMap.addBinding("Checkbox").to(SiteCoreCheckboxProcessor.class);
    // Keys are case-sensitive, so lowercase spellings need their own bindings alongside the
    // capitalised ones.
    processorMap.addBinding("checkbox").to(SiteCoreCheckboxProcessor.class);
    processorMap.addBinding("Date").to(SiteCoreDateProcessor.class);
    processorMap.addBinding("Datetime").to(SiteCoreDateProcessor.class);
    processorMap.addBinding("datetime").to(SiteCoreDateProcessor.class);
    // The literal key "unknown" is bound to the default processor like any other type name.
    processorMap.addBinding("unknown").to(SiteCoreDefaultProcessor.class);

    // ID Processors
    processorMap.addBinding("Checklist").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Grouped Droplink").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Multilist").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Multilist with Search").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Treelist").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("TreelistEx").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Droplink").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Droptree").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("reference").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("tree").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("tree list").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("Treelist with Search").to(SiteCoreIDProcessor.class);
    processorMap.addBinding("checklist").to(SiteCoreIDProcessor.class);
    // Lowercase "attachment" goes to the ID processor, while "Attachment" further down goes to the
    // default processor, so letter case decides which processor handles these values.
    processorMap.addBinding("attachment").to(SiteCoreIDProcessor.class);

    // Integer, Number and Password Processors
    processorMap.addBinding("Integer").to(SiteCoreIntegerProcessor.class);
    processorMap.addBinding("Number").to(SiteCoreNumberProcessor.class);
    // Each of these three types has its own processor class, unlike the shared ID and default
    // groups.
    processorMap.addBinding("Password").to(SiteCorePasswordProcessor.class);

    // DefaultProcessor
    processorMap.addBinding("Rich Text").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Single-Line Text").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Droplist").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Grouped Droplist").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("General Link").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("General Link with Search").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Icon").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("JSON").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Sitecore User").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Datasource").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Internal Link").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Page Preview").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Query Builder").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Query Datasource").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Template Field Source").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Thumbnail").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Message Text").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Message Text Line").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("html").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("link").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("memo").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("server file").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("text").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("File Drop Area").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("File").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Image").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Multi-Line Text").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Version Identity").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Version Link").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("IFrame").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Attachment").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Custom").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Rendering Datasource").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Rules").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Security").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("lookup").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("valuelookup").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Collection Multilist").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Word Document").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("Tracking").to(SiteCoreDefaultProcessor.class);
    // Layout and Security are bound in both capitalisations, and both spellings map to the default
    // processor.
    processorMap.addBinding("Layout").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("layout").to(SiteCoreDefaultProcessor.class);
    processorMap.addBinding("security").to(SiteCoreDefaultProcessor.class);

    // Tristate Processor
    processorMap.addBinding("Tristate").to(SiteCoreTristageProcessor.class);

    // Name Lookup value list/Name Value List
    processorMap.addBinding("Name Lookup Value List").to(SiteCorePairProcessor.class);
    processorMap.addBinding("Name Value List").to(SiteCorePairProcessor.class);
  }
}
