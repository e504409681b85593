package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.JsEvaluator;
import com.ixsadex.connector.plugins.web.fetcher.http.RobotsTxt;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequester;
import com.ixsadex.connector.plugins.web.util.DateUtil;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches one URL and follows canonical-link and meta-refresh redirects by calling itself. HTML
 * and XML bodies come back as a parsed jsoup Document; any other type comes back as the raw entity
 * stream.
 */
public class WebClient {

    private static final Logger logger = LoggerFactory.getLogger(WebClient.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // HTTP dates are written in the RFC2822 format
            return DateUtil.getRFC2822DateFormatter();
        }
    };

    // Example: 'http-equiv="refresh" content="0; url=http://www.site.example/"' -- > 0, http...
    private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {
        @Override
        protected Matcher initialValue() {
            return Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE).matcher("");
        }
    };

    /**
     * Types in this set use jsoup's XML parser. Together with text/html, they are the only types
     * that get parsed at all.
     */
    public static final Set<String> XML_MIMETYPES = new HashSet<String>() {
        {
            add("text/xml");
            add("application/xml");
            add("application/xhtml+xml");
            add("application/atom+xml");
            add("application/rss+xml");
            add("application/rdf+xml");
        }
    };
    private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {
        {
            add("text/html");
            addAll(XML_MIMETYPES);
        }
    };
    private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";
    public static final String LENGTH_L = "length_l";

    private final WebConfig config;
    private final CloseableHttpClient httpClient;
    private final BasicCookieStore sharedCookieStore;
    private final CredentialsWrapper credentialsWrapper;
    private final RobotsTxt robotsTXT;
    private final JsEvaluator jsEvaluator;
    private final LinkValidator linkValidator;
    private final LocalExecutor exec;
    private final AccessTokenRequester tokenRequester;

    // Common properties
    private final Integer timeout;
    private final Boolean jsEnabledAuth;
    private final Boolean maintainCookies;
    private final Boolean diagnosticMode;
    private final String defaultCharSet;

    // Redirect handling
    private final Boolean followCanonicalTags; // Whether to handle the 'canonical' tags
    private final Integer canonicalTagsRedirectLimit; // How many times to follow the tag
    private final Boolean respectMetaEquivRedirects; // Whether to handle the 'http-equiv' tags


    @Inject
    public WebClient(WebConfig config,
                     CloseableHttpClient httpClient,
                     CredentialsWrapper credentialsWrapper,
                     @Nullable AccessTokenRequester tokenRequester,
                     RobotsTxt robotsTXT,
                     LinkValidator linkValidator,
                     LocalExecutor executor,
                     JsEvaluator jsEvaluator,
                     BasicCookieStore sharedCookieStore) {

        this.config = config;
        this.httpClient = httpClient;
        this.credentialsWrapper = credentialsWrapper;
        this.tokenRequester = tokenRequester;
        this.robotsTXT = robotsTXT;

        this.jsEnabledAuth = config.properties().javascriptEvaluationConfig().jsEnabledAuth();
        this.maintainCookies = config.properties().crawlAuthenticationConfig().maintainCookies();
        this.sharedCookieStore = sharedCookieStore;

        this.timeout = config.properties().crawlPerformanceConfig().timeoutMS();

        this.linkValidator = linkValidator;
      
        this.followCanonicalTags = config.properties().dedupeConfig().followCanonicalTags();
        this.canonicalTagsRedirectLimit = config.properties().dedupeConfig().canonicalTagsRedirectLimit();
        this.diagnosticMode = config.diagnosticLogging();
        this.respectMetaEquivRedirects = config.properties().linkDiscoveryConfig().respectMetaEquivRedirects();
        this.defaultCharSet = config.properties().documentParsingConfig().defaultCharSet();

        this.exec = executor;

        this.jsEvaluator = jsEvaluator;
    }

    /**
     * Metadata values must be a String and a Long, or the casts fail. If they are missing, the
     * request uses an empty signature and 0, and 0 sends no If-Modified-Since.
     */
    public WebClientResponse fetch(final FetchInput input) {
        String signature = (String) input.getMetadata().getOrDefault("signature", "");
        Long lastModified = (Long) input.getMetadata().getOrDefault("lastModified", 0L);
        return fetchWithRedirects(input.getId(), lastModified, signature, 0);
    }

    /**
     * Used for canonical and meta-refresh hops. These hops never send conditional headers.
     */
    public WebClientResponse fetchWithRedirects(final String origID, int redirectCounter) {
        return fetchWithRedirects(origID, 0L, null, redirectCounter);
    }

    /**
     * redirectCounter counts canonical and meta-refresh hops. A hop is followed while the counter
     * is at most canonicalTagsRedirectLimit. With a limit of 2, hops happen at counts 0, 1 and 2,
     * so three hops in total. HTTP 3xx redirects are handled by the client itself and are not
     * counted.
     */
    public WebClientResponse fetchWithRedirects(final String origID, final long lastModified, final String signature, int redirectCounter) {

        final HttpGet req = new HttpGet();

        try {
            // Setup context (cookies, add the special headers, etc.) and the request
            HttpContext context = setupRequest(origID, lastModified, signature, req);

            // Obey delay, if active
            if (getObeyRobotsDelay()) {
                robotsTXT.delay(origID, httpClient, exec.get(), timeout);
            }

            // Actually run the request
            HttpResponse resp = runRequest(req, context);

            int status = resp.getStatusLine().getStatusCode();

            // 200 to 300 inclusive counts as success. Every other status, 304 included, returns
            // null metadata and no content.
            if (status >= HttpStatus.SC_OK && status <= HttpStatus.SC_MULTIPLE_CHOICES) {

                // Parse metadata
                Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);

                // Redirect (301/302) handled by the client
                String fetchedID = (String) respMetadata.get("fetchedID");

                // The mime type was not readable: use the default from configuration
                String mimeType =
                        respMetadata.containsKey("mimeType") ? (String) respMetadata.get("mimeType") : config.properties().documentParsingConfig().defaultMIMEType();

                // Interpret the character set
                String charSet = (String) respMetadata.getOrDefault("charSet", defaultCharSet);

                String parseCharSet = getParseCharSet(charSet);

                // A missing length counts as 0, so such a response always passes the size check. A
                // maxSizeBytes of 0 or less turns the check off.
                Long contentLength = respMetadata.containsKey("contentLength") ? (Long) respMetadata.get("contentLength") : 0L;
                int maxSizeBytes = config.properties().limitDocumentsConfig().maxSizeBytes();

                // Check the content length: if it exceeds the limit then ignore this item
                if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
                    // The length is recorded so the caller can see why the response has metadata
                    // but no content.
                    respMetadata.put(LENGTH_L, contentLength);
                    if (diagnosticMode) {
                        logger.info("Discarded Content due maxSizeBytes={}", maxSizeBytes);
                    }
                    req.abort();
                    return new WebClientResponse(status, respMetadata);

                } else if (!fetchedID.equals(origID)) {
                    // The URL changed (redirect) and needs to be validated again.
                    // Redirects are by default preserved & checked by HttpCLient
                    String nFetchedID = linkValidator.validate(fetchedID, parseCharSet);
                    if (null == nFetchedID) {
                        // Redirect not allowed: we cannot redirect (it's the first hop from the browser)
                        req.abort();
                        throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
                    }
                    fetchedID = nFetchedID;
                }

                // Check the MIME type
                if (PARSEABLE_MIME_TYPES.contains(mimeType)) {
                    byte[] rawContent = HttpClientUtil.readEntity(req, resp, exec.get(), timeout);
                    // Auto close the connection if possible
                    EntityUtils.consume(resp.getEntity());
                    Document document = getDocument(fetchedID, mimeType, parseCharSet, rawContent);
                    // Check if the file has a canonical tag
                    Elements elements = document.select("link[rel=canonical]");
                    // If canonical tag is being followed and there's some canonical links present
                    if (followCanonicalTags && !elements.isEmpty() &&
                            canonicalTagsRedirectLimit >= redirectCounter) {
                        String newFetchedId = elements.first().absUrl("href");
                        // A page whose canonical link points to itself is not followed. Without
                        // this check it would fetch itself again until the limit ran out.
                        if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
                            try {
                                // Validate the url from canonical tag
                                String nRedirect = linkValidator.validate(newFetchedId, parseCharSet);
                                if (null != nRedirect) {
                                    redirectCounter++; // Increase the redirect counter
                                    return fetchWithRedirects(nRedirect, redirectCounter);
                                } else {
                                    // Redirect not allowed: caught below, the current page is used instead
                                    throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
                                }
                            } catch (Exception ex) {
                                logger.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}", fetchedID, ex);
                            }
                        }
                    }
                    // Shares the canonical limit and the same counter. Unlike the canonical case,
                    // an invalid target here fails the whole fetch.
                    if (respectMetaEquivRedirects && canonicalTagsRedirectLimit >= redirectCounter) {
                        // Check meta redirect
                        String redirect = getMetaEquivRedirect(document);
                        if (null != redirect) {
                            // Validate the redirect
                            String nRedirect = linkValidator.validate(redirect, parseCharSet);
                            if (null == nRedirect) {
                                throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
                            }
                            redirectCounter++;
                            return fetchWithRedirects(nRedirect, redirectCounter);
                        }
                    }
                    // There are no redirects and no canonical tag: finish with this value (cannot change it!)
                    if (config.properties().javascriptEvaluationConfig().crawlJS()) {
                        String pageSource = jsEvaluator.evaluateJs(fetchedID);
                        document = getDocument(fetchedID, mimeType, parseCharSet, pageSource.getBytes(parseCharSet));
                        return new WebClientResponse(status, respMetadata, document);
                    } else {
                        return new WebClientResponse(status, respMetadata, document);
                    }
                } else { // Not readable by JSoup
                    // Just put the content stream back
                    Object content = resp.getEntity() != null ? resp.getEntity().getContent() : null;
                    return new WebClientResponse(status, respMetadata, content);
                }
            } else {
                EntityUtils.consume(resp.getEntity());
                return new WebClientResponse(status, null);
            }
        } catch (URISyntaxException | IOException | ExecutionException
                | InterruptedException | TimeoutException e) {
            // Only checked exceptions are wrapped. Runtime exceptions from validation or parsing
            // pass through as they are.
            throw new WebConnectorException("Could not fetch " + origID, e);
        }
    }

    @NotNull
    private Document getDocument(String fetchedID, String mimeType, String parseCharSet, byte[] rawContent) throws UnsupportedEncodingException {
        Parser parser = XML_MIMETYPES.contains(mimeType) ?
                Parser.xmlParser() :
                Parser.htmlParser();
        // getParseCharSet keeps the charset name supported unless defaultCharSet itself is not. An
        // unsupported name throws UnsupportedEncodingException.
        Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
        // Force set char set: the XML parser sometimes disregards it
        document.outputSettings().charset(parseCharSet);
        // Setup the base
        document.setBaseUri(fetchedID);
        // Setup escaping
        document.outputSettings().escapeMode(Entities.EscapeMode.extended);
        return document;
    }

    /**
     * Whether we are honoring the crawl delays between two consecutive requests
     */
    private Boolean getObeyRobotsDelay() {
        return config.properties().crawlPerformanceConfig().obeyRobotsDelay();
    }

    /**
     * Check if the document has a refresh tag and return its absolute redirect url, or null
     */
    private String getMetaEquivRedirect(Document doc) {
        String redirect = null;
        // Only the first refresh tag is considered.
        Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
        if (!elements.isEmpty()) {
            Element e = elements.first();
            // Use regexp to find the 'url=' part
            Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
            // A refresh without 'url=' only reloads the page: nothing to follow
            if (m.find() && null != m.group(1)) {
                // Set the attribute as a relative URI then interpret it as absolute
                redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
                if (diagnosticMode) {
                    logger.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
                }
            }
        }
        return redirect;
    }

    /**
     * Make sure to use a valid character set (even in case of errors)
     */
    private String getParseCharSet(String charSet) {
        // A null or unsupported name falls back to defaultCharSet, which is not checked itself.
        return null != charSet && Charset.isSupported(charSet) ? charSet : defaultCharSet;
    }

    private HttpResponse runRequest(HttpGet req, HttpContext context) throws TimeoutException, InterruptedException, ExecutionException {
        HttpResponse resp;

        if (tokenRequester != null) {
            // A token is sent on the first attempt too, not only after a 401.
            req.addHeader(getAuthorizationHeader(tokenRequester.getAccessToken()));
        }

        resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeout);

        int status = resp.getStatusLine().getStatusCode();

        // On a 401 with a token requester, retry once with a new access token
        if (status == HttpStatus.SC_UNAUTHORIZED && tokenRequester != null) {
            logger.warn("Request unauthorized - trying with new access token");
            EntityUtils.consumeQuietly(resp.getEntity());
            // setHeader replaces the earlier Authorization header instead of adding a second one.
            // There is only one retry, and a second 401 is returned as it is.
            req.setHeader(getAuthorizationHeader(tokenRequester.getNewAccessToken()));

            resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeout);
        }
        return resp;
    }

    @NotNull
    private BasicHeader getAuthorizationHeader(String accessToken) {
        return new BasicHeader("Authorization", "Bearer " + accessToken);
    }

    /**
     * Setup the HTTP context to handle cookies, also the login
     */
    private HttpContext setupRequest(final String origID, final long lastModified, final String signature, HttpGet req) throws URISyntaxException, IOException {

        // Setup context
        BasicHttpContext context = new BasicHttpContext();

        // Login if needed
        // This only handles the web form-based logins (+ basic auth which is
        // handled directly inside default implementation of HttpClient)
        if (credentialsWrapper.hasFormLogins()) {
            // Logins run before every request this client makes.
            credentialsWrapper.getFormLogins().login(httpClient);
        }

        if (credentialsWrapper.hasSmartFormLogins()) {
            // Handle non-JS forms via the smart form logins
            if (!jsEnabledAuth) {
                credentialsWrapper.getSmartFormLogins().login(httpClient, sharedCookieStore);
            } else {
                // Handle JS-enabled forms via the JS evaluator
                jsEvaluator.login();
            }
        }

        // If not signaled otherwise, clear cookies
        if (!maintainCookies && !credentialsWrapper.hasFormLogins() && !credentialsWrapper.hasHttpLogins() && !credentialsWrapper.hasSmartFormLogins()) {
            // The code is only reached when the config does not require to use existing cookies for the crawl
            sharedCookieStore.clear();
        }

        // Set the request URI
        req.setURI(URIUtils.resolve(new URI(origID), ""));

        // If we have the signature or last modified, then use them
        if (lastModified > 0) {
            // lastModified is in epoch milliseconds.
            req.addHeader(HttpHeaders.IF_MODIFIED_SINCE, HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
        }
        if (null != signature) {
            req.addHeader(HttpHeaders.IF_NONE_MATCH, signature);
        }

        // Configured extra headers are applied last, after the conditional headers.
        String addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();
        HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);

        return context;
    }

    /**
     * Shutdown
    */
    public void close() throws IOException {
        httpClient.close();
        jsEvaluator.close();
        exec.shutdown();
    }
}
