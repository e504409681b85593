/*
 * Builds the AccessTokenRequester used for token-based crawl authentication from the web config.
 * get() reads the access-token settings, and only when a request URL is set does it encode all
 * plain and secret parameters into one form-urlencoded body for the requester to POST.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.AccessTokenConfig;
import com.ixsadex.connector.plugins.web.config.WebConfig;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class AccessTokenRequesterProvider implements Provider<AccessTokenRequester> {

    private final WebConfig config;
    private final CloseableHttpClient httpClient;

    @Inject
    public AccessTokenRequesterProvider(WebConfig config, CloseableHttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
    }

    @Override
    public AccessTokenRequester get() {
        AccessTokenConfig accessTokenConfig = config.properties().crawlAuthenticationConfig().accessTokenConfig();
        if (!StringUtils.isBlank(accessTokenConfig.requestUrl())) {
            return new AccessTokenRequester(HttpClients.createDefault(),
                    accessTokenConfig.requestUrl(),
                    buildAccessTokenRequestBody(accessTokenConfig));
        }
        // No request URL configured means no token auth, so callers get null and must check for
        // it.
        return null;
    }

    private String buildAccessTokenRequestBody(AccessTokenConfig accessTokenConfig) {
        List<NameValuePair> params = new ArrayList<>();
        // Plain params are added before secret params, so a name present in both appears twice in
        // the body, with the plain value first.
        accessTokenConfig.params().forEach(p -> params.add(new BasicNameValuePair(p.name(), p.value())));
        accessTokenConfig.secretParams().forEach(p -> params.add(new BasicNameValuePair(p.name(), p.value())));

        try {
            // URIBuilder percent-encodes names and values, and getRawQuery returns the encoded
            // a=1&b=2 form without a leading question mark.
            return new URIBuilder()
                    .addParameters(params)
                    .build().getRawQuery();
        } catch (URISyntaxException e) {
            throw new WebConnectorException("Unable to configure Access Token Request", e);
        }
    }
}
