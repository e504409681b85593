/*
 * Mutable holder for one page of results of type T, plus the next link and delta link strings.
 * Each field stays null until its setter runs, and each getter returns exactly the object that was
 * set, with no copy of the list.
 */
package com.ixsadex.connector.plugins.onedrive.model;

import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;

import java.util.List;

public abstract class OneDrivePage<T extends MsGraphObject> {

    private String nextLink;
    private String deltatLink;
    private List<T> items;

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }

    public void setDeltatLink(String deltatLink) {
        this.deltatLink = deltatLink;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public String getNextLink() {
        return nextLink;
    }

    public String getDeltatLink() {
        return deltatLink;
    }

    public List<T> getItems() {
        return items;
    }
}
