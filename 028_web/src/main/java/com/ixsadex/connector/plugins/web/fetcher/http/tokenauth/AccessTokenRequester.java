package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one access token and fetches a new one with a form-encoded POST of body to url once the
 * cached token is past its expiry time.
 */
public class AccessTokenRequester {

    private static final Logger LOG = LoggerFactory.getLogger(AccessTokenRequester.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private CloseableHttpClient client;
    private final String url;
    private final String body;

    private volatile String accessToken = "";
    /**
     * Epoch millis after which the token is refetched. It starts at 0, so the first getAccessToken
     * call always requests a token.
     */
    private volatile long tokenExpirationTime;

    public AccessTokenRequester(CloseableHttpClient client, String url, String body) {
        this.client = client;
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public String getAccessToken() {
        if (tokenExpirationTime < System.currentTimeMillis()) {
            LOG.info("Access token expired.");
            return getNewAccessToken();
        }
        return accessToken;
    }

    /**
     * Gets new access token by making a request to {@link #url} with {@link #body} and returns it.
     */
    public String getNewAccessToken() {
        // Passes the token seen before taking the lock. If another thread replaced it in the
        // meantime, requestToken returns that token instead of fetching again.
        return requestToken(accessToken);
    }

    /**
     * Request token from the config's auth server url. Synchronized, so that only one thread can be making actual
     * request, while all others simply use the already newly acquired token.
     *
     * @param currentToken This is the value of a "current" access token from the shared storage. If it differs from
     *                     accessToken, then some other thread already acquired a newer token and set it to
     *                     accessToken. In that case, the request for a new token is skipped.
     * @return AccessToken
     */
    @SuppressWarnings("unchecked")
    private synchronized String requestToken(String currentToken) {
        if (!currentToken.equals(accessToken)) {
            // token is already set
            return accessToken;
        }

        LOG.info("Requesting new access token");
        LOG.debug("Requesting new access token from: " + url);

        HttpPost request = new HttpPost(url);
        request.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
        request.setProtocolVersion(HttpVersion.HTTP_1_1);
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED));

        try (CloseableHttpResponse response = client.execute(request)) {
            // Decoded with the platform default charset.
            String responseStr = new String(response.getEntity().getContent().readAllBytes());
            Map result = objectMapper.readValue(responseStr, Map.class);

            LOG.debug("Access token request response received with fields: {}", result.keySet());

            String newToken = (String) result.get("access_token");
            // A blank or missing access_token fails the request, with the raw response in the
            // message.
            if (StringUtils.isBlank(newToken)) {
                throw new AccessTokenException("Could not get access token. Request response: " + responseStr);
            }

            // expires_in must be present and read as an Integer. Example: 3600 gives an expiry of
            // now + 3,599,000 ms.
            Integer expiresIn = (Integer) result.get("expires_in");
            this.accessToken = newToken;
            // expire the token a second earlier than reported
            this.tokenExpirationTime = System.currentTimeMillis() + (--expiresIn * 1000L);

        } catch (IOException e) {
            // Network and JSON parse failures both surface as AccessTokenException.
            throw new AccessTokenException("Access token request failed.", e);
        }

        return accessToken;
    }
}
