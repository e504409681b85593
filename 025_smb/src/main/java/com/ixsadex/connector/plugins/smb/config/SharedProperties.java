/*
 * Describes one share to crawl: its name and, optionally, the paths inside it to restrict fetching
 * to.
 */
package com.ixsadex.connector.plugins.smb.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.List;

public interface SharedProperties extends Model {

    @Property(title = "Share Name", description = "The name of the Share, e.g: testShare", order = 1, required = true)
    @StringSchema
    String shareName();

    /**
     * The description says that leaving this out fetches every item in the share.
     */
    @Property(title = "Folder/File path inside a share", description = "File/Folder path inside a share, e.g: folder/subfolder , folder/subfolder/file.txt. " +
            "If not specified, all the items in the share will be fetch", order = 2)
    @ArraySchema
    List<String> paths();
}
