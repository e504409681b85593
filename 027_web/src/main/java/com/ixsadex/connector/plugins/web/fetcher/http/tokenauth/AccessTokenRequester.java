package com.ixsadex.connector.plugins.web.fetcher.http.tokenauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;

/**
 * Caches one access token from a form-encoded POST and fetches a new one only once the cached one
 * has expired.
 */
@Slf4j
public class AccessTokenRequester {

	private static final ObjectMapper objectMapper = new ObjectMapper();
	private CloseableHttpClient client;
	private final String url;
	private final String body;
	private volatile String accessToken = "";
	/**
	 * Starts at 0, so the first getAccessToken call always requests a token.
	 */
	private volatile long tokenExpirationTime;

	public AccessTokenRequester(CloseableHttpClient client, String url, String body) {
		this.client = client;
		this.url = url;
		this.body = body;
	}
	public String getUrl(){
		return this.url;
	}

	public String getBody(){
		return this.body;
	}

	/**
	 * Get the current Access Token. If expired, will request a new one
	 * @return Valid Access Token
	 */
	public String getAccessToken(){
		// Several threads can see expiry at once; requestToken is synchronized and drops the
		// duplicate requests.
		if (this.tokenExpirationTime < System.currentTimeMillis()){
			log.info("Access token expired.");
			return this.getNewAccessToken();
		}
		return this.accessToken;
	}

	/**
	 * Send a request to the configured URL for a new access token
	 * @return An Access Token
	 */
	public String getNewAccessToken(){
		// Passes the token seen now, so requestToken can tell whether another thread has already
		// replaced it.
		return requestToken(this.accessToken);
	}

	/**
	 * Request an Access Token from the configured URL
	 * @param oldToken the token the caller last saw
	 * @return the current access token
	 */
	private synchronized String requestToken(String oldToken){

		//If the old token is different then another worker must have already requested a new token
		if (!oldToken.equals(this.accessToken)){
			return this.accessToken;
		}

		log.info("Requesting new access token");

		log.debug("Requesting new access token from: {} ", this.url);
		//HttpPost Request
		HttpPost request = new HttpPost(this.url);
		request.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
		request.setProtocolVersion(HttpVersion.HTTP_1_1);
		final StringEntity params = new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED);
		request.setEntity(params);

		// try-with-resources closes the response on both success and failure.
		try (CloseableHttpResponse response = client.execute(request)){
			final String responseStr = new String(response.getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);

			final Map<String, Object> result = objectMapper.readValue(responseStr, Map.class);
			log.debug("Access token request response received.");
			// The response must be JSON with access_token and an integer expires_in in seconds;
			// expires_in 3600 moves the expiry 3,599,000 ms ahead.
			final String newToken = (String) result.get("access_token");
			if (StringUtils.isBlank(newToken)){
				throw new AccessTokenException("Could not get access token. Request response: " + responseStr);
			}
			accessToken = newToken;
			//Expire the cache 1 seconds before the actual expiration
			final Integer expiresIn = ((Integer)result.get("expires_in")) - 1;
			//After getting the token, set the expiration time
			this.tokenExpirationTime = System.currentTimeMillis() + (expiresIn * 1000L);
		} catch (IOException e){
			// Network and JSON parse errors reach callers only as AccessTokenException.
			throw new AccessTokenException("Access token request failed.", e);
		}
        return this.accessToken;
	}


}
