/*
 * Holds the chain of folders Box lists as an item's path, read from the entries array.
 */
package com.ixsadex.connector.plugins.box.response;

import java.util.List;

public class PathCollection {

    public List<Folder> entries;

    PathCollection() {

    }

}
