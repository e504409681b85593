package com.ixsadex.connector.plugins.web.fetcher.web;

/**
 * What the fetcher emits for one fetched URL: a new document, a delete, a skip or an error.
 */
public interface DataToEmit {
}
