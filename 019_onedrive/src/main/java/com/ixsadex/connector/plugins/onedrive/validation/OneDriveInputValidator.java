/*
 * Applies name and size checks to items, using checkers built once from OneDriveConfig when this
 * object is constructed. The extension and regex checkers both read the same name pattern
 * settings, and the size checker reads the size limit settings. Each public method runs a single
 * checker and returns its failed result, or an empty Optional when the input passes. No method
 * combines the checks, so callers choose which ones to run and in what order.
 */
package com.ixsadex.connector.plugins.onedrive.validation;

import com.ixsadex.connector.plugins.onedrive.config.OneDriveConfig;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;

import java.util.Optional;

import javax.inject.Inject;

public class OneDriveInputValidator {

    private final ExtensionChecker extensionChecker;
    private final RegexChecker regexChecker;
    private final SizeChecker sizeChecker;

    @Inject
    public OneDriveInputValidator(OneDriveConfig config) {
        this.extensionChecker = new ExtensionChecker(config.properties().namePatternConfig());
        this.regexChecker = new RegexChecker(config.properties().namePatternConfig());
        this.sizeChecker = new SizeChecker(config.properties().sizeLimitProperties());
    }

    public Optional<FailedCheckerResult> regexChecker(NamedCheckerInput name) {
        final CheckerResult result = regexChecker.apply(name);
        return result.getFailedResult();
    }

    public Optional<FailedCheckerResult> extensionChecker(NamedCheckerInput name) {
        final CheckerResult result = extensionChecker.apply(name);
        return result.getFailedResult();
    }

    public Optional<FailedCheckerResult> sizeChecker(SizedCheckerInput size) {
        final CheckerResult result = sizeChecker.apply(size);
        return result.getFailedResult();
    }

}
