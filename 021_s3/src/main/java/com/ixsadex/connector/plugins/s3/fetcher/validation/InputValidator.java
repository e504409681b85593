/*
 * Builds the extension, regex and size checkers from config and returns each checker's
 * CheckerResult unchanged. InputValidatorEmitter turns a failed result into a skip.
 */
package com.ixsadex.connector.plugins.s3.fetcher.validation;

import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;

import javax.inject.Inject;

public class InputValidator {

    private final ExtensionChecker extensionChecker;

    private final RegexChecker regexChecker;

    private final SizeChecker sizeLimitValidator;

    /**
     * All three checkers are built once per instance from the config sections read here.
     */
    @Inject
    public InputValidator(final S3Config config) {
        this.extensionChecker = new ExtensionChecker(config.properties().extensionConfig());
        this.regexChecker = new RegexChecker(config.properties().regexConfig());
        this.sizeLimitValidator = new SizeChecker(config.properties().sizeLimitProperties());
    }

    /**
     * Checks an item's name against the configured extensions.
     */
    public CheckerResult extensionCheck(NamedCheckerInput input) {
        return extensionChecker.apply(input);
    }

    /**
     * Checks an item's name against the configured patterns.
     */
    public CheckerResult regexCheck(NamedCheckerInput input) {
        return regexChecker.apply(input);
    }

    /**
     * Checks an item's size against the configured limits.
     */
    public CheckerResult sizeCheck(SizedCheckerInput input) {
        return sizeLimitValidator.apply(input);
    }
}
