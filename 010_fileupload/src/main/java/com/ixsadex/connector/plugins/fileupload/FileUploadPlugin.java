/*
 * Builds the connector plugin for a single uploaded file. A Guice module binds the config wrapper,
 * the blob store path, the downloader and the validator as singletons. The builder then registers
 * one content fetcher and the validator, and both use that module. At fetch time the fetcher gets
 * the downloader and config wrapper injected from these bindings.
 */
package com.ixsadex.connector.plugins.fileupload;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.ixsadex.connector.plugins.fileupload.config.ConfigWrapper;
import com.ixsadex.connector.plugins.fileupload.config.FileUploadConfig;
import com.ixsadex.connector.plugins.fileupload.fetcher.FileUploadFetcher;
import com.ixsadex.connector.plugins.fileupload.inject.DownloadFile;
import com.ixsadex.connector.plugins.fileupload.provider.BlobStorePath;
import com.ixsadex.connector.plugins.fileupload.provider.BlobStoreProvider;
import com.ixsadex.connector.plugins.fileupload.validator.FileUploadConfigValidator;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileUploadPlugin implements ConnectorPluginProvider {

  @Override
  public ConnectorPlugin get() {
    log.info("Creating ConnectorPlugin Instance");
        Module fetchModule = new AbstractModule() {
          @Override
          protected void configure() {
            bind(ConfigWrapper.class)
                .in(Singleton.class);
            // The blob store path comes from its provider rather than from a constructor, and the
            // singleton scope means the provider runs once per injector.
            bind(BlobStorePath.class)
                .toProvider(BlobStoreProvider.class)
                .in(Singleton.class);
            bind(DownloadFile.class)
                .in(Singleton.class);
            bind(FileUploadConfigValidator.class)
                .in(Singleton.class);

          }
        };
    return ConnectorPlugin.builder(FileUploadConfig.class)
      .withFetcher("content", FileUploadFetcher.class, fetchModule)
      .withValidator(FileUploadConfigValidator.class, fetchModule)
      .build();
  }
}
