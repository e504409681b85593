package com.ixsadex.connector.plugins.box.response;

/**
 * A user or group a collaboration is given to, or who made an event or owns an item.
 */
public class Collaborator {

    public String id;

    public String type;

    public String name;

    public String login;

    Collaborator() {

    }

    @Override
    public String toString() {
        return "Collaborator{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", login='" + login + '\'' +
                '}';
    }
}
