package com.ixsadex.fusion.connector.checker.config;

import com.ixsadex.fusion.schema.SchemaAnnotations;

/**
 * The size limit section the connectors declare; it is the host's section, so its properties go
 * straight to {@link com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker}.
 */
public interface SizeLimitConfig extends com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig {

    @Override
    @SchemaAnnotations.Property(title = "Size Limit Properties")
    Properties sizeLimitProperties();

    interface Properties extends com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig.Properties {
    }
}
