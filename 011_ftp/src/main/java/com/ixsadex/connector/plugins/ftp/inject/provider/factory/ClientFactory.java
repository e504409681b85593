/*
 * Single-method contract for building a ready-to-use client of type T.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider.factory;

public interface ClientFactory<T> {
  T create();
}
