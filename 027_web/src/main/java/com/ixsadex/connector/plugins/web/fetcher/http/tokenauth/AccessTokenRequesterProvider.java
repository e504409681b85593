/*
 * Builds the token requester from the crawl authentication's access token settings, or gives null
 * when no request URL is set. The POST body is the configured plain and secret parameters, joined
 * into one form-encoded query string through an otherwise empty URI builder.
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
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class AccessTokenRequesterProvider implements Provider<AccessTokenRequester> {
	private final WebConfig config;

	@Inject
	public AccessTokenRequesterProvider(final WebConfig config) {
		this.config = config;
	}

	@Override
	public AccessTokenRequester get() {
		final AccessTokenConfig accessTokenConfig = config.properties().crawlAuthenticationConfig().accessTokenConfig();
		// A blank request URL means token authentication is off, so callers of get() must handle a
		// null requester.
		if (!StringUtils.isBlank(accessTokenConfig.requestUrl())){
			// Each call creates a new default HTTP client for the requester it returns.
			return new AccessTokenRequester(HttpClients.createDefault(), accessTokenConfig.requestUrl(),
					buildAccessTokenRequestBody(accessTokenConfig));
		}
		return null;
	}

	private String buildAccessTokenRequestBody(AccessTokenConfig accessTokenConfig){
		List<NameValuePair> params = new ArrayList<>();
		accessTokenConfig.params().forEach(p -> params.add(new BasicNameValuePair(p.name(), p.value())));
		// Secret parameters follow the plain ones, so the body lists plain parameters first.
		accessTokenConfig.secretParams().forEach(p ->  params.add(new BasicNameValuePair(p.name(), p.value())));

		URIBuilder builder;
		try {
			builder = new URIBuilder();
			// The raw query keeps the encoding, so name grant_type with value client_credentials
			// yields grant_type=client_credentials.
			return builder.addParameters(params).build().getRawQuery();
		} catch (URISyntaxException e) {
			throw new WebConnectorException("Unable to configure Access Token Request", e);
		}
	}
}
