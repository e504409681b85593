/*
 * Declares the required server block of the schema: the host name, given as an FQDN or IP address,
 * and the list of shares to crawl.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface ServerConfig extends Model {
    @Property(title = "Windows Share Application Properties", required = true)
    Properties server();

    interface Properties extends Model {
        @Property(title = "Host Name (Windows share Server Name)", description = "The Windows share server name. (FQDN or IP)",
            order = 1, required = true)
        @StringSchema
        String serverName();

        /**
         * minItems 1 means a valid configuration names at least one share.
         */
        @Property(title = "Share properties", required = true, description = "List of Windows 'Shares' to be crawled", order = 2)
        @ArraySchema(minItems = 1)
        List<SharedProperties> shares();
    }
}
