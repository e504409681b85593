package com.ixsadex.connector.plugins.sitecore.sql;

import java.sql.Connection;

import javax.inject.Provider;

/**
 * Interface for providing SQL Connection
 */
public interface ConnectionProvider extends Provider<Connection> {

}
