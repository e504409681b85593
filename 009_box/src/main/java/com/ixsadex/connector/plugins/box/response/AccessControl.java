package com.ixsadex.connector.plugins.box.response;

import com.ixsadex.connector.plugins.box.input.AccessControlInput;

/**
 *
 * Implemented by classes that include access control information, like 
 * for specifying shares and access permissions.
 * 
 * @param <T>
 *                The type of the access control input class.
 */
public interface AccessControl<T extends AccessControlInput> {

    /**
     * Gets an {@link AccessControlInput} instance from this instance of the access controls;
     *
     * @return a new instance of {@link AccessControlInput} with same data.
     */
    T toInput();
}
