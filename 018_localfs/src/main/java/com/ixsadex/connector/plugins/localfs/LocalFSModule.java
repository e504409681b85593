/*
 * Guice module that maps the validator types to their local file system implementations. The
 * plugin installs a new instance with the content fetcher and another with the validation
 * component, so each gets the same three bindings.
 */
package com.ixsadex.connector.plugins.localfs;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.ixsadex.connector.plugins.localfs.fs.FSFile;
import com.ixsadex.connector.plugins.localfs.validation.FSDepthLimitValidator;
import com.ixsadex.connector.plugins.localfs.validation.FSFetchInputValidator;
import com.ixsadex.connector.plugins.localfs.validation.LocalFSConnectorConfigValidator;
import com.ixsadex.connector.plugins.localfs.validation.LocalFSDepthLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

/**
 * Binds the validators the fetcher and the validation component inject. The host binds the config.
 */
public class LocalFSModule extends AbstractModule {

  @Override
  protected void configure() {
    // A TypeLiteral is needed to bind a generic type. A class literal would drop the FSFile and
    // result type arguments, and injection points asking for this exact Validator type would find
    // no binding.
    bind(new TypeLiteral<Validator<FSFile, FetchInputValidationResult>>() {}).to(FSFetchInputValidator.class);
    // Injecting FSDepthLimitValidator yields a LocalFSDepthLimitValidator.
    bind(FSDepthLimitValidator.class).to(LocalFSDepthLimitValidator.class);
    // Also keyed on the full generic type: the config validator for LocalFSConfig with its
    // connector config result.
    bind(new TypeLiteral<Validator<LocalFSConfig, ConnectorConfigValidationResult>>() {})
        .to(LocalFSConnectorConfigValidator.class);
  }
}
