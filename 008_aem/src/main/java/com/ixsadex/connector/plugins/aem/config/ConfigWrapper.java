/*
 * Flattens an injected AEMConfig into ready-to-use fields, all computed once in the constructor.
 * It picks the credential pair, trims the base URL and derives the query-builder URL and the HTTP
 * host from it. It also trims the search paths and compiles the exclusion regexes. There are no
 * setters, so every getter returns the values fixed at construction. isExcludedPath and
 * isDownloadable apply the compiled patterns and attachment suffixes to paths that the crawler
 * supplies.
 */
package com.ixsadex.connector.plugins.aem.config;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;

public class ConfigWrapper {

  private static final String QUERY_BUILDER_PATH = "/bin/querybuilder.json";

  private final int pageSize;
  private final List<String> aemTypes;
  private final Collection<String> paths;
  private final String username;
  private final String password;
  private final String qbURL;
  private final HttpHost target;
  private final Pattern aemHTTPHostRegex = Pattern.compile("^(http|https)://(.*?\\.*):(\\d+)");
  private final int threadWait;
  private final int maxRetries;
  private final int retryDelay;
  private final boolean allowAllCertificates;
  private final long maxSizeBytes;
  private final int nodeDepth;
  private final Collection<String> attachmentTypes;
  private final AEMConfig config;
  private final boolean securityTrimmingEnabled;
  private final Integer requestTimeout;
  private final Integer socketTimeout;
  private final Integer connectTimeout;
  private final String clientId;
  private final String clientSecret;
  private final Boolean indexChildData;
  /**
   * Stays null when no exclusion regexes are configured, and isExcludedPath treats null as
   * "nothing excluded".
   */
  private Collection<Pattern> pathExcludePatterns;
  private String aemBaseUrl;
  private final String accessToken;
  private final String refreshToken;
  private final String redirectUri;
  private String jwtToken;

  @Inject
  public ConfigWrapper(AEMConfig config) {
    this.config = config;
    // isBlank treats null, empty and whitespace-only strings as blank, so a username of "  " falls
    // back to the top-level pair.
    if (!StringUtils.isBlank(config.properties().authConfig().loginAuthentication().username())) {
      // Login settings take precedence over the deprecated top-level credentials
      username = config.properties().authConfig().loginAuthentication().username();
      password = config.properties().authConfig().loginAuthentication().password();
    } else {
      username = config.properties().username();
      password = config.properties().password();
    }

    // allowAllCertificates, pageSize, threadWait, the retry values, maxSizeBytes and nodeDepth are
    // unboxed into primitives, so a null value throws NullPointerException here. The timeouts and
    // indexChildData stay boxed and may be null.
    allowAllCertificates = config.properties().allowAllCertificates();
    pageSize = config.properties().pageSize();
    threadWait = config.properties().threadWait();
    maxRetries = config.properties().retryProperties().maxRetries();
    retryDelay = config.properties().retryProperties().retryDelay();
    requestTimeout = config.properties().requestProperties().requestTimeout();
    socketTimeout = config.properties().requestProperties().socketTimeout();
    connectTimeout = config.properties().requestProperties().connectTimeout();
    aemTypes = config.properties().aemTypes();
    attachmentTypes = config.properties().attachmentTypes();
    maxSizeBytes = config.properties().maxSizeBytes();
    nodeDepth = config.properties().nodeDepth();
    indexChildData = config.properties().indexChildPathData();
    securityTrimmingEnabled = config.properties().security().enabled();
    aemBaseUrl = config.properties().aemBaseUrl();
    if (getAemBaseUrl().endsWith("/")) {
      aemBaseUrl = getAemBaseUrl().substring(0, getAemBaseUrl().length() - 1);
    }
    qbURL = getAemBaseUrl() + QUERY_BUILDER_PATH;
    Matcher matcher = getAemHTTPHostRegex().matcher(getAemBaseUrl());
    if (matcher.find()) {
      target = new HttpHost(matcher.group(2), Integer.parseInt(matcher.group(3)), matcher.group(1));
    } else {
      // Without an explicit port, the host is everything after "://" and port -1 means HttpHost
      // uses the scheme's default. A URL lacking "://" makes url[1] throw
      // ArrayIndexOutOfBoundsException.
      String[] url = getAemBaseUrl().split("://");
      target = new HttpHost(url[1], -1, url[0]);
    }
    paths = config.properties().paths().stream()
        .map(it -> it.endsWith("/") ? it.substring(0, it.length() - 1) : it)
        .collect(Collectors.toList());
    // Any exception in this block is rethrown as IllegalArgumentException, including
    // PatternSyntaxException from a bad regex or a null list.
    try {
      if (!config.properties().excludePathRegexes().isEmpty()) {
        pathExcludePatterns = config.properties().excludePathRegexes().stream()
            .map(it -> Pattern.compile(it.endsWith("/") ? it.substring(0, it.length() - 1) : it))
            .collect(Collectors.toList());
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to compile regular expressions", e);
    }
    // The OAuth values are read regardless of which credential pair was chosen above, so the oAuth
    // group must be present.
    accessToken = config.properties().authConfig().oAuth().accessToken();
    refreshToken = config.properties().authConfig().oAuth().oAuthRefreshToken();
    clientId = config.properties().authConfig().oAuth().clientId();
    clientSecret = config.properties().authConfig().oAuth().clientSecret();
    redirectUri = config.properties().authConfig().oAuth().redirectUri();
    jwtToken = config.properties().authConfig().oAuth().jwtToken();
  }

  public int getPageSize() {
    return pageSize;
  }

  public List<String> getAemTypes() {
    return aemTypes;
  }

  public Collection<String> getPaths() {
    return paths;
  }

  public String getQbURL() {
    return qbURL;
  }

  public String getAemBaseUrl() {
    return aemBaseUrl;
  }

  public HttpHost getTarget() {
    return target;
  }

  public Pattern getAemHTTPHostRegex() {
    return aemHTTPHostRegex;
  }

  public int getThreadWait() {
    return threadWait;
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public int getRetryDelay() {
    return retryDelay;
  }

  public Integer getRequestTimeout() {
    return requestTimeout;
  }

  public Integer getSocketTimeout() {
    return socketTimeout;
  }

  public Integer getConnectTimeout() {
    return connectTimeout;
  }
  
  public long getMaxSizeBytes() {
    return maxSizeBytes;
  }

  public Collection<String> getAttachmentTypes() {
    return attachmentTypes;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public AEMConfig getConfig() {
    return config;
  }

  public boolean isAllowAllCertificates() {
    return allowAllCertificates;
  }

  public int getNodeDepth() {
    return nodeDepth;
  }

  public Boolean getIndexChildData() {
    return indexChildData;
  }

  /**
   * Each pattern must match the entire path. "/content/private/.*" excludes "/content/private/a"
   * but not "/content/privateX".
   */
  public boolean isExcludedPath(String path) {
    if (pathExcludePatterns != null) {
      return pathExcludePatterns.stream().anyMatch(p -> p.matcher(path).matches());
    } else {
      return false;
    }
  }

  /**
   * A link is false only when it ends in "/jcr:content" and matches no attachment suffix.
   * "/content/a.pdf" is always true, and "/content/page/jcr:content" is false unless a suffix
   * matches. With an empty list, the second test alone decides.
   */
  public boolean isDownloadable(String link) {
    return attachmentTypes.stream().anyMatch(link::endsWith)
        || !link.endsWith("/jcr:content");
  }

  public boolean getSecurityTrimmingEnabled() {
    return securityTrimmingEnabled;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getRedirectUri() {
    return redirectUri;
  }

  public String getJwtToken() {
    return jwtToken;
  }
}
