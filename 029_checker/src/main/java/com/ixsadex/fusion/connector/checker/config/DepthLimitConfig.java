package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.SchemaAnnotations;

/**
 * The depth limit section the connectors declare; it is the host's section, so its properties go
 * straight to {@link com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker}.
 */
public interface DepthLimitConfig extends com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig {

    @Override
    @SchemaAnnotations.Property(title = "Depth Limit Properties")
    Properties depthLimitConfig();

    interface Properties extends com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig.Properties {
    }
}
