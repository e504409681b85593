/*
 * Holds one collaboration record as Gson fills it from Box JSON, mapping snake_case keys onto
 * fields through serialized-name annotations. The record covers who created it and when, its
 * expiry and acknowledgement times, its status, who it grants access to and with what role, and
 * the invite email. Status and Role are parsed from their lowercase JSON strings. Under Gson's
 * default enum handling, a string that matches no constant leaves the field null.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Collaboration {
    public String id;

    @SerializedName("created_by")
    public User createdBy;

    @SerializedName("created_at")
    public Date createdAt;

    @SerializedName("modified_at")
    public Date modifiedAt;

    @SerializedName("expires_at")
    public Date expiresAt;

    public Status status;

    @SerializedName("accessible_by")
    public Collaborator accessibleBy;

    public Role role;
    @SerializedName("acknowledged_at")
    public Date acknowledgedAt;

    @SerializedName("invite_email")
    public String inviteEmail;

    /**
     * Constants are matched to JSON by the lowercase strings in their serialized-name annotations.
     */
    public enum Status {
        @SerializedName("accepted") ACCEPTED,
        @SerializedName("pending") PENDING,
        @SerializedName("rejected") REJECTED
    }

    /**
     * Constants are matched to JSON by the lowercase strings given in their serialized-name
     * annotations, which mirror the values stored here.
     */
    public enum Role {
        @SerializedName("editor") EDITOR("editor"),
        @SerializedName("viewer") VIEWER("viewer"),
        @SerializedName("previewer") PREVIEWER("previewer"),
        @SerializedName("uploader") UPLOADER("uploader"),
        /**
         * The JSON value contains a space, not an underscore, so the annotation, not the constant
         * name, decides the match: "previewer uploader" parses to PREVIEWER_UPLOADER.
         */
        @SerializedName("previewer uploader") PREVIEWER_UPLOADER("previewer uploader"),
        @SerializedName("viewer uploader") VIEWER_UPLOADER("viewer uploader"),
        @SerializedName("co-owner") CO_OWNER("co-owner"),
        @SerializedName("owner") OWNER("owner");

        private final String jsonValue;

        Role(String jsonValue) {
            this.jsonValue = jsonValue;
        }
    }

    /**
     * The constructor is package-private because instances are built by Gson through reflection
     * rather than by callers.
     */
    Collaboration() {

    }

    /**
     * Dates and nested objects print through their own toString, and unset fields print as null.
     */
    public String toString() {
        return "BoxCollaboration{"
                + "id='"
                + this.id
                + '\''
                + ", createdBy="
                + this.createdBy
                + ", createdAt="
                + this.createdAt
                + ", modifiedAt="
                + this.modifiedAt
                + ", expiresAt="
                + this.expiresAt
                + ", status="
                + this.status
                + ", accessibleBy="
                + this.accessibleBy
                + ", role="
                + this.role
                + ", acknowledgedAt="
                + this.acknowledgedAt
                + ", inviteEmail='"
                + this.inviteEmail
                + '\''
                + '}';
    }
}
