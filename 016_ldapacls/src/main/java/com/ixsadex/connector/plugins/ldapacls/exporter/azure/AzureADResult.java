/*
 * Holds one Microsoft Graph page: its entries and continuation links.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import java.util.List;
import java.util.Map;

public class AzureADResult {
    public List<Map> value;
    public String nextLink;
    public String deltaLink;
}
