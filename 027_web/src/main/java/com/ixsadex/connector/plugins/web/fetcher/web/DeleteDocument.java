package com.ixsadex.connector.plugins.web.fetcher.web;

/**
 * The URL is gone (404/410 with delete404): its document is deleted.
 */
public class DeleteDocument implements DataToEmit {
}
