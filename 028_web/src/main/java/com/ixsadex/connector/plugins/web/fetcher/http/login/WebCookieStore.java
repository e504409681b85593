/*
 * Apache BasicCookieStore that also holds a login timestamp, starting at 0, and a URL string.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.login;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.impl.client.BasicCookieStore;

@Slf4j
public class WebCookieStore extends BasicCookieStore {
    @Getter
    @Setter
    private long latestLogin = 0;

    @Getter
    @Setter
    private String accessibleUrl;
}
