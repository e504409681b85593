/*
 * Builds the chain of checks run against each SiteCoreItem: size, file extension, path regex, path
 * depth and mime type, each configured from the connector properties. Each checker is paired with
 * a function that turns an item into the input type that checker reads. The extension and
 * mime-type checkers also get a predicate that limits them to media items without children. Guice
 * calls get() to supply the CheckerProcessor<SiteCoreItem> binding.
 */
package com.ixsadex.connector.plugins.sitecore;

import com.ixsadex.connector.plugins.sitecore.config.SiteCoreConfig;
import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.util.SiteCoreHelper;
import com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker;
import com.ixsadex.fusion.connector.checker.checkers.factory.CheckerFactory;
import com.ixsadex.fusion.connector.checker.checkers.mimetype.MimeTypeChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.input.MimeTypeCheckerInput;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.input.PathCheckerInput;
import com.ixsadex.fusion.connector.checker.input.SizedCheckerInput;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.checker.processor.DefaultCheckerProcessor;
import com.ixsadex.fusion.connector.checker.provider.CheckerProcessorProvider;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.inject.Inject;

public class SiteCoreCheckerProcessorProvider extends CheckerProcessorProvider<SiteCoreItem> {

  private final SiteCoreConfig config;

  @Inject
  public SiteCoreCheckerProcessorProvider(SiteCoreConfig config, CheckerFactory checkerFactory) {
    super(checkerFactory);
    this.config = config;
  }

  @Override
  public CheckerProcessor<SiteCoreItem> get() {
    DefaultCheckerProcessor checkerProcessor = new DefaultCheckerProcessor(checkerFactory);
    // Each adapter returns a method reference or lambda bound to the item, so the value is read
    // only when the checker calls the input, not when the adapter runs.
    Function<SiteCoreItem, SizedCheckerInput> sizeFunction = s -> s::getSize;
    // The extension checker reads a name built by SiteCoreHelper, not the item path, so extension
    // rules are matched against the media item name.
    Function<SiteCoreItem, NamedCheckerInput> extensionFunction = s -> () -> SiteCoreHelper.buildMediaItemName(s);
    Predicate<SiteCoreItem> extensionInputTest = s -> SiteCoreHelper.isMediaItem(s) && !s.hasChildren();
    // The regex and depth checkers both read the item path, through two different input types.
    Function<SiteCoreItem, NamedCheckerInput> regexFunction = s -> s::getItemPath;
    Function<SiteCoreItem, PathCheckerInput> depthFunction = s -> s::getItemPath;

    Function<SiteCoreItem, MimeTypeCheckerInput> mimeTypeFunction = s -> s::getMimeType;
    Predicate<SiteCoreItem> mimeTypeInputTest = s -> SiteCoreHelper.isMediaItem(s) && !s.hasChildren();

    // Size, regex and depth checkers are added without a predicate, unlike the extension and
    // mime-type checkers, which share the same media-item-without-children test.
    checkerProcessor.add(new SizeChecker(config.properties().sizeLimitProperties()), sizeFunction);
    checkerProcessor.add(new ExtensionChecker(config.properties().extensionConfig()), extensionInputTest, extensionFunction);
    checkerProcessor.add(new RegexChecker(config.properties().regexConfig()), regexFunction);
    checkerProcessor.add(new DepthChecker(config.properties().depthLimitConfig()), depthFunction);

    // Mime type checks apply only to media items without children
    checkerProcessor.add(new MimeTypeChecker(config.properties().mimeTypeProperties()), mimeTypeInputTest, mimeTypeFunction);

    return checkerProcessor;
  }
}
