/*
 * Gives one typed method per Kaltura list or get call. Each list method builds the service's list
 * request from the filter and hands it to ListRetriever.collect. That call pages through the
 * results, maps each object with the given function and throws DataRetrievalException on any page
 * error or count mismatch. mediaEntry instead runs a single get through ItemRetriever and returns
 * the response's results.
 */
package com.ixsadex.connector.plugins.kaltura.retrievers;

import com.google.inject.Inject;
import com.kaltura.client.services.CategoryEntryService;
import com.kaltura.client.services.CategoryService;
import com.kaltura.client.services.CategoryUserService;
import com.kaltura.client.services.MediaService;
import com.kaltura.client.services.MetadataService;
import com.kaltura.client.services.UserRoleService;
import com.kaltura.client.services.UserService;
import com.kaltura.client.types.APIException;
import com.kaltura.client.types.Category;
import com.kaltura.client.types.CategoryEntry;
import com.kaltura.client.types.CategoryEntryFilter;
import com.kaltura.client.types.CategoryFilter;
import com.kaltura.client.types.CategoryUser;
import com.kaltura.client.types.CategoryUserFilter;
import com.kaltura.client.types.MediaEntry;
import com.kaltura.client.types.MediaEntryFilter;
import com.kaltura.client.types.Metadata;
import com.kaltura.client.types.MetadataFilter;
import com.kaltura.client.types.User;
import com.kaltura.client.types.UserFilter;
import com.kaltura.client.types.UserRole;
import com.kaltura.client.types.UserRoleFilter;
import com.ixsadex.connector.plugins.kaltura.data.DataRetrievalException;

import java.util.List;
import java.util.function.Function;

public class Retrievers {

    private final ListRetriever listRetriever;
    private final ItemRetriever itemRetriever;


    @Inject
    public Retrievers(ListRetriever listRetriever, ItemRetriever itemRetriever) {
        this.listRetriever = listRetriever;
        this.itemRetriever = itemRetriever;
    }

    // Medias
    public <T> List<T> mediaList(MediaEntryFilter filter, Function<MediaEntry, T> map, int limit)
            throws DataRetrievalException {
        // Only this list method takes a limit: a negative one fetches every entry, zero fetches
        // none without a request, and a positive one caps how many are collected.
        return listRetriever.collect(MediaService.list(filter), map, limit);
    }

    /**
     * Like the other list methods below it, fetches every matching item with no limit.
     */
    public <T> List<T> userList(UserFilter filter, Function<User, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(UserService.list(filter), map);
    }

    public <T> List<T> userRoleList(UserRoleFilter filter, Function<UserRole, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(UserRoleService.list(filter), map);
    }

    public <T> List<T> categoryUserList(CategoryUserFilter filter, Function<CategoryUser, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(CategoryUserService.list(filter), map);
    }

    public <T> List<T> categoryEntryList(CategoryEntryFilter filter, Function<CategoryEntry, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(CategoryEntryService.list(filter), map);
    }

    public <T> List<T> categoryList(CategoryFilter filter, Function<Category, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(CategoryService.list(filter), map);
    }

    public <T> List<T> metadataList(MetadataFilter filter, Function<Metadata, T> map)
            throws DataRetrievalException {
        return listRetriever.collect(MetadataService.list(filter), map);
    }

    /**
     * An error carried in the response is thrown as APIException by ItemRetriever.
     */
    public MediaEntry mediaEntry(String entryId) throws APIException {
        return itemRetriever.get(MediaService.get(entryId)).results;
    }
}
