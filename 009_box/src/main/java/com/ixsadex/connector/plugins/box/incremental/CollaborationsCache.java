/*
 * Serves folder ACL sets from a shared Guava cache and loads missing entries through the folder
 * client. get hands getAndPut to the cache as its loader; the loader fetches collaborations, turns
 * them into ACL IDs plus the requesting user's ID, and stores them. Client failures leave the
 * loader as BoxRuntimeException, and get unwraps them back into BoxException.
 */
package com.ixsadex.connector.plugins.box.incremental;

import com.google.common.cache.Cache;
import com.ixsadex.connector.plugins.box.client.FolderClient;
import com.ixsadex.connector.plugins.box.exception.BoxException;
import com.ixsadex.connector.plugins.box.exception.BoxRuntimeException;
import com.ixsadex.connector.plugins.box.exception.code.RequestErrorCode;
import com.ixsadex.connector.plugins.box.helper.InputHelper;
import com.ixsadex.connector.plugins.box.input.UserConnectionInput;
import com.ixsadex.connector.plugins.box.response.Collaboration;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

public class CollaborationsCache {

    private final FolderClient client;
    /**
     * Keyed by folder ID only, so a hit returns the set built for the user whose input loaded it.
     */
    private final Cache<String, Set<String>> cache;

    @Inject
    public CollaborationsCache(FolderClient client, Cache<String, Set<String>> cache) {
        this.client = client;
        this.cache = cache;
    }

    /**
     * Retrieves ACLs of the folder.
     */
    public Set<String> get(UserConnectionInput input, String folderId) throws BoxException {
        // Failures from the loader reach here wrapped by the cache; a client failure is rethrown as
        // the client's BoxException, any other exception becomes a BoxException carrying the
        // wrapper's message.
        try {
            return cache.get(folderId, () -> getAndPut(input, folderId));
        } catch (Exception e) {
            Throwable cause = e.getCause();
            if (cause != null && cause.getCause() instanceof BoxException) {
                throw (BoxException) cause.getCause();
            }
            throw BoxException.builder().exception(e).message(e.getMessage()).build();
        }
    }

    private Set<String> getAndPut(UserConnectionInput input, String folderId) {
        return Optional.of(getFolderCollaborations(input, folderId))
                .map(it -> convertAndPut(folderId, input.userId(), it))
                .orElseThrow(
                        () -> BoxRuntimeException.builder().message("Collaborations of folder with ID [%] were not found")
                                .errorCode(RequestErrorCode.NOT_FOUND).build()
                );
    }

    private Set<String> convertAndPut(String folderId, String userId, Iterable<Collaboration> iterable) {
        // The requesting user's ID is added like an owner, so the set is never empty.
        Set<String> acls = InputHelper.collaborationsToACLs(iterable, userId);
        cache.put(folderId, acls);
        return acls;
    }

    private Iterable<Collaboration> getFolderCollaborations(UserConnectionInput input, String folderId) {
        // Folder ID "0" skips the client call, so its ACL holds only the user's ID.
        if ("0".equals(folderId)) {
            return Collections.emptyList();
        }
        try {
            return client.getFolderCollaborations(input, folderId);
        } catch (BoxException e) {
            // Made unchecked so it can leave the loader; the original exception and its error code
            // travel along for get to unwrap.
            throw BoxRuntimeException.builder().exception(e).message(e.getMessage()).errorCode(e.errorCode()).build();
        }
    }
}
