/*
 * A Box user parsed from JSON, with id, name, login, role and status, which toInput turns into a
 * UserInput for access control. Role and Status are read from their lowercase JSON strings through
 * serialized names, and getValue returns those strings.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.box.input.UserInput;

public class User implements AccessControl<UserInput> {

    public String id;

    public String name;

    public String login;

    public Role role;

    public Status status;

    public enum Role {

        @SerializedName(value = "admin")
        ADMIN("admin"),

        @SerializedName(value = "coadmin")
        COADMIN("coadmin"),

        @SerializedName(value = "user")
        USER("user");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }

    public enum Status {

        @SerializedName(value = "active")
        ACTIVE("active"),

        @SerializedName(value = "inactive")
        INACTIVE("inactive"),

        /**
         * These strings use underscores and must match the JSON exactly:
         * "cannot_delete_edit_upload" parses to CANNOT_DELETE_EDIT_UPLOAD.
         */
        @SerializedName(value = "cannot_delete_edit")
        CANNOT_DELETE_EDIT("cannot_delete_edit"),

        @SerializedName(value = "cannot_delete_edit_upload")
        CANNOT_DELETE_EDIT_UPLOAD("cannot_delete_edit_upload");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    User() {

    }

    /**
     * The login becomes the principal. Role and status are passed as enum constants, not strings,
     * and are null when the JSON lacked them or held an unknown value.
     */
    @Override
    public UserInput toInput() {
        return UserInput.builder()
                .userId(this.id)
                .principal(this.login)
                .name(this.name)
                .role(this.role)
                .status(this.status)
                .build();
    }

    /**
     * Prints id, name and login in quotes, and the enum fields by their constant names.
     */
    public String toString() {
        return "BoxUser{"
                + "id='"
                + this.id
                + '\''
                + ", name='"
                + this.name
                + '\''
                + ", login='"
                + this.login
                + '\''
                + ", role="
                + this.role
                + ", status="
                + this.status
                + '}';
    }

}
