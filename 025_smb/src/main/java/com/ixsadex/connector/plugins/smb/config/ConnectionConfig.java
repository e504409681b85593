/*
 * Declares the optional connection block of the configuration schema: timeouts in seconds, DFS
 * support, multi-protocol negotiation and server-side encryption. Each field carries a schema
 * default, so a stored configuration can leave the block out.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

public interface ConnectionConfig extends Model {
    @SchemaAnnotations.Property(title = "Windows Share Connection Properties", required = true)
    Properties connection();

    interface Properties extends Model {

        /**
         * The one value covers read, write and transact timeouts, with a schema default of 120.
         */
        @SchemaAnnotations.Property(title = "Connection Timeout (seconds)", description = "Timeout sets Read, Write, and Transact timeouts (default is 120 seconds)", order = 1)
        @SchemaAnnotations.NumberSchema(defaultValue = 120)
        Integer connectTimeout();

        /**
         * The schema default is 180, whatever the description text says.
         */
        @SchemaAnnotations.Property(title = "Socket Timeout (seconds)", description = "Socket Timeout (default is 0 seconds, " +
            "blocks forever)", order = 2)
        @SchemaAnnotations.NumberSchema(defaultValue = 180)
        Integer socketTimeout();

        @SchemaAnnotations.Property(title = "Enable DFS", description = "Whether or not to enable distributed windows file shares.", order = 3)
        @SchemaAnnotations.BooleanSchema(defaultValue = true)
        Boolean enableDfs();

        /**
         * This is the only field in the block flagged as required, and it defaults to true.
         */
        @SchemaAnnotations.Property(title = "Enable multi protocol negotiate", description = "Enable multi protocol negotiate", required = true, order = 4)
        @SchemaAnnotations.BooleanSchema(defaultValue = true)
        Boolean multiProtocolNegotiate();
        
        /**
         * Turned off by default in the schema.
         */
        @SchemaAnnotations.Property(title = "Enable Encrypted Data Crawl", description = "Enable to crawl encrypted data from the server side", order = 5)
        @SchemaAnnotations.BooleanSchema(defaultValue = false)
        Boolean enableDataEncryption();
    }
}
