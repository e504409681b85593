/*
 * Exposes three document checks (extension, name pattern and size), each built from the same
 * document-limit settings of the share configuration, so callers can test a candidate document's
 * name or size and get back a checker result.
 */
package com.ixsadex.connector.plugins.smb.validation;

import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;

import javax.inject.Inject;

public class InputValidator {

    private final RegexChecker regexChecker;

    private final ExtensionChecker extensionChecker;

    private final SizeChecker sizeChecker;

    /**
     * The three checkers are created once here from one limitDocument value and kept for the life
     * of this validator.
     */
    @Inject
    public InputValidator(WindowsShareConfig config) {
        this.regexChecker = new RegexChecker(config.properties().limitDocument());
        this.extensionChecker = new ExtensionChecker(config.properties().limitDocument());
        this.sizeChecker = new SizeChecker(config.properties().limitDocument());
    }

    public CheckerResult extensionChecker (NamedCheckerInput input) {
        return extensionChecker.apply(input);
    }

    public CheckerResult regexChecker (NamedCheckerInput input) {
        return regexChecker.apply(input);
    }

    /**
     * Unlike the two name-based checks, this one takes a sized input.
     */
    public CheckerResult sizeChecker (SizedCheckerInput input) {
        return sizeChecker.apply(input);
    }

}
