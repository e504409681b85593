/*
 * One membership in a group as Box returns it: the group, the member's role in it, and when the
 * membership was created and modified.
 */
package com.ixsadex.connector.plugins.box.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class GroupMembership {

    public Group group;

    public Role role;

    @SerializedName(value = "created_at")
    public Date createdAt;

    @SerializedName(value = "modified_at")
    public Date modifiedAt;

    /**
     * Role parses from lowercase JSON strings, and getValue returns the same string: "submaster"
     * parses to SUBMASTER, and SUBMASTER gives "submaster" back.
     */
    public enum Role {
        @SerializedName("admin")
        ADMIN("admin"),

        @SerializedName("submaster")
        SUBMASTER("submaster"),

        @SerializedName("member")
        MEMBER("member");


        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    GroupMembership() {

    }

    /**
     * The group prints through its own toString, and unset fields print as null.
     */
    @Override
    public String toString() {
        return "GroupMembership{" +
                ", group=" + group +
                ", role=" + role +
                ", createdAt=" + createdAt +
                ", modifiedAt=" + modifiedAt +
                '}';
    }
}
