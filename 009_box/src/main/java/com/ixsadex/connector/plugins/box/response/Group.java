/*
 * Holds a group's id, name and description as read from a response. toInput copies all three into
 * a group input, and toString leaves the description out.
 */
package com.ixsadex.connector.plugins.box.response;

import com.ixsadex.connector.plugins.box.input.GroupInput;

/**
 * Box group; converts to GroupInput for access control.
 */
public class Group implements AccessControl<GroupInput> {

    public String id;

    public String name;

    public String description;

    Group() {

    }

    @Override
    public GroupInput toInput() {
        return GroupInput.builder()
                .groupId(this.id)
                .name(this.name)
                .description(this.description)
                .build();
    }

    @Override
    public String toString() {
        return "BoxGroup{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
