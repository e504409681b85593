/*
 * Builds one validator for FSFile inputs out of file-system checks and the plugin API's size,
 * extension and regex validators. The constructor wraps each delegate in a lambda that passes it
 * the file's length, name or full path, and adds existence and type checks. Directories get only
 * the common checks (existence, type and injected depth limit). Regular files get those checks
 * plus the size and name-pattern checks.
 */
package com.ixsadex.connector.plugins.localfs.validation;

import com.ixsadex.connector.plugins.localfs.fs.FSFile;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.RegexPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.SizeLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

public class FSFetchInputValidator extends Validator.AbstractFetchInputValidator<FSFile> {

  private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> commonValidators;
  private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> itemValidators;


  @Inject
  public FSFetchInputValidator(ConnectorConfig config, FSDepthLimitValidator depthLimitValidator) {
    // The same properties object is cast to both SizeLimitConfig and NamePatternConfig, so a
    // properties type that lacks either interface makes construction fail with a
    // ClassCastException.
    SizeLimitConfig.Properties sizeLimitConfig = ((SizeLimitConfig) config.properties()).sizeLimitProperties();
    NamePatternConfig.Properties namePatternConfig = ((NamePatternConfig) config.properties()).namePatternConfig();

    SizeLimitValidator delegateSizeLimitValidator = new SizeLimitValidator(sizeLimitConfig);
    ExtensionPatternValidator delegateExtValidator = new ExtensionPatternValidator(namePatternConfig);
    RegexPatternValidator delegateRegexValidator = new RegexPatternValidator(namePatternConfig);

    // Build functional validators that can generate FS specific errors
    Validator<FSFile, FetchInputValidationResult> sizeLimitValidator = (input) ->
        delegateSizeLimitValidator.validate(input.getLength());

    Validator<FSFile, FetchInputValidationResult> extPatternValidator = (input) ->
        delegateExtValidator.validate(input.getName());

    Validator<FSFile, FetchInputValidationResult> regexPatternValidator = (input) ->
        delegateRegexValidator.validate(input.getPath());

    // The does-not-exist error is the one FileSystemFetcher.validate turns into a delete instead
    // of a skip.
    Validator<FSFile, FetchInputValidationResult> existValidator = (input) ->
        !input.exists() ? FetchInputValidationResult.builder().withErrors("does-not-exist").build()
                        : FetchInputValidationResult.builder().build();

    // Anything that is neither a directory nor a regular file is reported as not-file-or-dir.
    Validator<FSFile, FetchInputValidationResult> typeValidator = (input) ->
        !input.isDirectory() && !input.isFile() ? FetchInputValidationResult.builder().withErrors("not-file-or-dir").build()
            : FetchInputValidationResult.builder().build();

    // Both fields hold suppliers so that each get builds a fresh stream, because a Java stream can
    // be consumed only once.
    this.commonValidators = () -> Stream.of(existValidator, typeValidator, depthLimitValidator);

    this.itemValidators = () -> Stream.concat(
        commonValidators.get(), Stream.of(sizeLimitValidator, extPatternValidator, regexPatternValidator)
    );
  }

  @Override
  public Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> validators(FSFile input) {
    // The directory test runs when the returned supplier is called, not when validators itself is
    // called.
    return () -> input.isDirectory() ? this.commonValidators.get() : this.itemValidators.get();
  }
}
