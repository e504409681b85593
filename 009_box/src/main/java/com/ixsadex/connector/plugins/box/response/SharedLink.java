/*
 * Shared-link settings of an item as parsed from JSON: its URLs, password state, unshare time,
 * download and preview counts, requested and effective access levels, and its own permissions.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SharedLink {

    public String url;

    public String downloadUrl;

    public String vanityUrl;

    public boolean isPasswordEnabled;

    public String password;

    public Date unsharedAt;

    public long downloadCount;

    public long previewCount;

    public Access access;

    public Access effectiveAccess;

    public Permissions permissions;

    public enum Access {
        /**
         * DEFAULT has no annotation, so Gson matches it only by its constant name. Its value is
         * null.
         */
        DEFAULT(null),

        @SerializedName("open")
        OPEN("open"),

        @SerializedName("company")
        COMPANY("company"),

        @SerializedName("collaborators")
        COLLABORATORS("collaborators");

        public final String value;

        Access(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * This is a non-static inner class, so each instance belongs to an enclosing SharedLink. It is
     * separate from the top-level Permissions class of the same name.
     */
    public class Permissions {
        @SerializedName(value = "can_download")
        public boolean canDownload;

        @SerializedName(value = "can_preview")
        public boolean canPreview;

        Permissions() {

        }
    }

    SharedLink() {

    }

}
