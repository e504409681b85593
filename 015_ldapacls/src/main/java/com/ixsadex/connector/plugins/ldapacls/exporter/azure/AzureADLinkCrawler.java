/*
 * Follows Microsoft Graph paging: each page is fetched through AzureADClient and its entries go to
 * the consumer. The crawl then moves to nextLink until a page carries a deltaLink, which it
 * returns for a later incremental crawl.
 */
package com.ixsadex.connector.plugins.ldapacls.exporter.azure;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureADLinkCrawler {

  private static final Logger logger = LoggerFactory.getLogger(AzureADLinkCrawler.class);
  private final AzureADClient client;

  public AzureADLinkCrawler(AzureADClient client) {
    this.client = client;
  }

  /**
   * A blank or null start url returns null without any fetch. The same happens when the pages run
   * out without a delta link.
   */
  public String crawl(String url, Consumer<List<Map>> batchConsumer) throws IOException {
    while (StringUtils.isNotBlank(url)) {
      AzureADResult result = this.client.fetchUrl(url);
      batchConsumer.accept(result.value);

      // a delta link marks the last page
      if (result.deltaLink != null) {
        logger.info("Delta link found: {}", result.deltaLink);
        return result.deltaLink;
      }
      logger.info("Received next page of entries from ms graph api. entriesInPage={}, nextPageUrl={}", result.value.size(), result.nextLink);
      url = result.nextLink;
    }
    return null;
  }


}
