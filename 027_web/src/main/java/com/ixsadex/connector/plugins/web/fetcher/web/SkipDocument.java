package com.ixsadex.connector.plugins.web.fetcher.web;

/**
 * Nothing to index for the URL this time (not modified, noindex, or gone without delete404).
 */
public class SkipDocument implements DataToEmit {
}
