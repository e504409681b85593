package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Collaboration record as deserialized from JSON; the package-private constructor leaves creation
 * to the deserializer.
 */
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

    /**
     * The user or group that the collaboration grants access to.
     */
    @SerializedName("accessible_by")
    public Collaborator accessibleBy;

    public Role role;
    @SerializedName("acknowledged_at")
    public Date acknowledgedAt;

    @SerializedName("invite_email")
    public String inviteEmail;

    /**
     * Constants are matched to JSON by their exact names, since they carry no serialized-name
     * annotations.
     */
    public enum Status {
        ACCEPTED,
        PENDING,
        REJECTED
    }

    /**
     * The lowercase strings stored here are not used for deserialization; constants are matched by
     * their Java names.
     */
    public enum Role {
        EDITOR("editor"),
        VIEWER("viewer"),
        PREVIEWER("previewer"),
        UPLOADER("uploader"),
        PREVIEWER_UPLOADER("previewer uploader"),
        VIEWER_UPLOADER("viewer uploader"),
        CO_OWNER("co-owner"),
        OWNER("owner");

        private final String jsonValue;

        Role(String jsonValue) {
            this.jsonValue = jsonValue;
        }
    }

    Collaboration() {

    }

    public String toString() {
        // Labelled BoxCollaboration in log output.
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
