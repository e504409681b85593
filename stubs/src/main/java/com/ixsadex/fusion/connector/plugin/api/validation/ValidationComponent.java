// Stand-in for the connector host's plugin API: a plugin's datasource configuration validator.
package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

public interface ValidationComponent {

  ConnectorConfigValidationResult validateConfig(ValidationContext ctx);
}
