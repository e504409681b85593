/*
 * Sums the `maxSessions` of every node listed under `value.nodes` in the hub's `/status` JSON,
 * giving the total session count the pool sizes its global slots from.
 */
package com.ixsadex.connector.plugins.web.fetcher.webdriver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.extern.slf4j.Slf4j;

/**
 * Production impl — tally {@code maxSessions} across all nodes in {@code /status}.
 */
@Slf4j
public class HubStatusCapacityProvider implements GridCapacityProvider {

	private static final Gson GSON = new Gson();

	private final String hubUrl;

	public HubStatusCapacityProvider(String hubUrl) {
		this.hubUrl = hubUrl;
	}

	@Override
	public int currentCapacity() throws Exception {
		URL url = new URL(hubUrl + "/status");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		// These limits matter because the pool calls this while holding its monitor, so a hung hub
		// stalls other pool callers for up to about 15 seconds.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		try (InputStream responseStream = connection.getInputStream();
				InputStreamReader reader = new InputStreamReader(responseStream)) {
			JsonObject json = GSON.fromJson(reader, JsonObject.class);
			JsonArray nodes = json.getAsJsonObject("value").getAsJsonArray("nodes");
			int totalCapacity = 0;
			for (int i = 0; i < nodes.size(); i++) {
				JsonObject node = nodes.get(i).getAsJsonObject();
				log.debug("Selenium worker node found: {}", node);
				// An empty node list yields 0, which registration rejects; a node without
				// `maxSessions` throws to the caller.
				totalCapacity += node.get("maxSessions").getAsInt();
			}
			return totalCapacity;
		} finally {
			// Runs whether parsing succeeds or throws.
			connection.disconnect();
		}
	}

}
