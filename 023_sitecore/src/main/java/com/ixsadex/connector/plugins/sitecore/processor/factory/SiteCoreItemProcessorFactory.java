package com.ixsadex.connector.plugins.sitecore.processor.factory;

import com.ixsadex.connector.plugins.sitecore.model.SiteCoreItem;
import com.ixsadex.connector.plugins.sitecore.processor.SiteCoreItemProcessor;

/**
 * Assisted-inject factory: the item comes from the call, the rest from the injector.
 */
public interface SiteCoreItemProcessorFactory {
  SiteCoreItemProcessor create(SiteCoreItem item);
}
