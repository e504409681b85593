package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows Graph paging links and streams each page of entities to a consumer.
 */
public class AzureADLinkCrawler {
    
    private static final Logger logger = LoggerFactory.getLogger(AzureADLinkCrawler.class);
    
    private final AzureADClient client;
    
    @Inject
    public AzureADLinkCrawler(final AzureADClient client) {
        this.client = client;
    }
    
    /**
     * Crawls MS Graph api to fetch entities by following 'nextLink's.
     *
     * @return deltaLink to fetch the most up-to-date version of this AD object, or null if none was returned
     */
    public String crawl(String url, Consumer<List<Map>> batchConsumer) throws IOException {
        String currentUrl = url;
        
        // A blank or null nextLink ends the crawl without a delta link.
        while (StringUtils.isNotBlank(currentUrl)) {
            final AzureADResult result = client.fetchUrl(currentUrl);
            // The page is consumed before the deltaLink check, so the final page's entries are
            // never dropped.
            batchConsumer.accept(result.value);
            if (result.deltaLink != null) {
                logger.info("Delta link found: {}", result.deltaLink);
                // A deltaLink marks the last page, and returning here ends the crawl.
                return result.deltaLink;
            }
            logger.info("Received next page of entries from ms graph api. entriesInPage={}, nextPageUrl={}", result.value.size(), result.nextLink);
            currentUrl = result.nextLink;
        }
        return null;
    }
    
}
