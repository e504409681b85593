// Stand-in for the connector host's plugin API: names the fields used for security filtering.
package com.ixsadex.fusion.connector.plugin.api.security;

import java.util.List;

public interface SecurityFilterFieldsComponent {

  List<String> getSecurityFilterFields();
}
