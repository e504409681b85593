/*
 * A generic page of Box results; Gson reads the entries array into a list of T.
 */
package com.ixsadex.connector.plugins.box.response;

import java.util.List;

public class EntriesResponse<T> {

    public List<T> entries;

    EntriesResponse() {

    }
}
