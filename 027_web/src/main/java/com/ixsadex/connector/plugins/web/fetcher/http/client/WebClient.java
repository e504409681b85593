/*
 * Fetches one URL with an HTTP GET and returns its status, selected response metadata and either a
 * parsed jsoup Document or the raw body bytes. fetch reads the stored signature and last-modified
 * time and calls fetchWithRedirects, which runs setupRequest (logins, cookie reset, conditional
 * and configured headers), applyRobotsDelay, runRequest (bearer token with one retry on 401) and
 * then processSuccessfulResponse. Parsed HTML or XML may trigger a canonical-tag or meta-refresh
 * redirect, which calls fetchWithRedirects again with the counter raised by one, bounded by
 * canonicalTagsRedirectLimit. Every fetch shares the HTTP client, cookie store, executor and
 * per-thread date formatter and regex matcher, and close shuts down the client, the JS evaluator
 * and the executor.
 */
package com.ixsadex.connector.plugins.web.fetcher.http.client;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.JsEvaluator;
import com.ixsadex.connector.plugins.web.fetcher.http.RobotsTxt;
import com.ixsadex.connector.plugins.web.fetcher.http.login.CredentialsWrapper;
import com.ixsadex.connector.plugins.web.fetcher.http.login.WebCookieStore;
import com.ixsadex.connector.plugins.web.fetcher.http.tokenauth.AccessTokenRequester;
import com.ixsadex.connector.plugins.web.util.DateUtil;
import com.ixsadex.connector.plugins.web.util.HttpClientUtil;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient {

    private static final Logger logger = LoggerFactory.getLogger(WebClient.class);

    /**
     * SimpleDateFormat keeps internal state, so each thread gets its own formatter instead of
     * sharing one across concurrent fetches.
     */
    private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return DateUtil.getRFC2822DateFormatter();
        }
    };
    /**
     * Group 1 captures the URL after "N;url=", and the second alternative matches a bare delay
     * with group 1 null; for example "5; url=/next" yields "/next" and "5" yields no redirect. The
     * Matcher is stateful, so it is per thread and reset before each use.
     */
    private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {
        @Override
        protected Matcher initialValue() {
            return Pattern.compile("(?si)\\d+;\\s*url=(.+)|\\d+", Pattern.CASE_INSENSITIVE).matcher("");
        }
    };
    /**
     * Membership selects jsoup's XML parser and xhtml escaping in getDocument, and makes a
     * response parseable.
     */
    public static final Set<String> XML_MIMETYPES = new HashSet<String>() {{
        add("text/xml");
        add("application/xml");
        add("application/xhtml+xml");
        add("application/atom+xml");
        add("application/rss+xml");
        add("application/rdf+xml");
    }};
    /**
     * Only these types are parsed into a Document and checked for redirects; every other type is
     * returned as raw bytes.
     */
    private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {{
        add("text/html");
        addAll(XML_MIMETYPES);
    }};
    /**
     * Only refresh meta tags inside head are considered.
     */
    private static final String META_EQUIV_REFRESH_SELECTOR = "head meta[http-equiv=refresh]";

    /**
     * Metadata key set only when a response is discarded for exceeding maxSizeBytes, carrying the
     * declared length.
     */
    public static final String LENGTH_L = "length_l";
    private final Boolean jsEnabledAuth;
    private final Boolean maintainCookies;
    private final WebConfig config;
    private final CloseableHttpClient httpClient;
    private final CredentialsWrapper credentialsWrapper;
    /**
     * The smart form login writes into this store, and setupRequest clears it when no cookies need
     * to be kept.
     */
    private final WebCookieStore sharedCookieStore;
    private final RobotsTxt robotsTXT;
    /**
     * Milliseconds passed to every timed operation; 0 when infiniteTimeout is set.
     */
    private final Integer timeout;
    private final Boolean infiniteTimeout;
    private final LinkValidator linkValidator;
    private final Boolean followCanonicalTags;
    /**
     * One limit shared by canonical and meta-refresh redirects, compared against the same counter.
     */
    private final Integer canonicalTagsRedirectLimit;

    private final Boolean diagnosticMode;
    private final Boolean respectMetaEquivRedirects;
    private final String defaultCharSet;

    private final RequestExecutor exec;
    /**
     * May be null; then no Authorization header is sent and a 401 is not retried.
     */
    private final AccessTokenRequester tokenRequester;
    private final JsEvaluator jsEvaluator;

    @Inject
    public WebClient(WebConfig config, CloseableHttpClient httpClient, CredentialsWrapper credentialsWrapper,
                     @Nullable AccessTokenRequester tokenRequester, RobotsTxt robotsTXT, LinkValidator linkValidator,
                     RequestExecutor executor, JsEvaluator jsEvaluator, WebCookieStore sharedCookieStore) {
        this.config = config;
        this.httpClient = httpClient;
        this.credentialsWrapper = credentialsWrapper;
        this.tokenRequester = tokenRequester;
        this.robotsTXT = robotsTXT;
        this.jsEnabledAuth = config.properties().javascriptEvaluationConfig().jsEnabledAuth();
        this.maintainCookies = config.properties().crawlAuthenticationConfig().maintainCookies();
        this.sharedCookieStore = sharedCookieStore;
        this.infiniteTimeout = config.properties().crawlPerformanceConfig().infiniteTimeout();
        // timeoutMS is truncated to an int.
        this.timeout = infiniteTimeout ? 0 : config.properties().crawlPerformanceConfig().timeoutMS().intValue();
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
     * The metadata values must be a String and a Long when present; the defaults "" and 0 make
     * setupRequest send no conditional headers. The redirect count starts at 0.
     */
    public WebClientResponse fetch(FetchInput input) {
        String signature = (String) input.getMetadata().getOrDefault("signature", "");
        Long lastModified = (Long) input.getMetadata().getOrDefault("lastModified", 0L);
        return fetchWithRedirects(input.getId(), lastModified, signature, 0);
    }

    public WebClientResponse fetchWithRedirects(String origID, int redirectCounter) {
        // Redirect follow-ups pass 0 and null, so they are fetched without conditional headers.
        return fetchWithRedirects(origID, 0L, null, redirectCounter);
    }

    public WebClientResponse fetchWithRedirects(String origID, long lastModified, String signature, int redirectCounter) {
        HttpGet req = new HttpGet();
        try {

            // Setup runs before the robots delay, so logins and cookie clearing happen even while
            // waiting.
            HttpContext context = setupRequest(origID, lastModified, signature, req);
            applyRobotsDelay(origID);

            HttpResponse resp = runRequest(req, context);
            int status = resp.getStatusLine().getStatusCode();
            // Statuses 200 through 300 are processed; anything else, for example 304 after a
            // conditional request, returns just the status with null metadata and content.
            if (status < 200 || status > 300) {
                return new WebClientResponse(status, null, null);
            }
            return processSuccessfulResponse(req, resp, context, origID, redirectCounter);

        } catch (URISyntaxException | IOException | ExecutionException | InterruptedException | TimeoutException e) {
            // Checked failures are wrapped here, but IllegalArgumentException from URL validation
            // is not in this catch and reaches the caller unwrapped.
            throw new WebConnectorException("Could not fetch " + origID, e);
        } finally {
            // Runs on every path; parseable bodies are already consumed before any redirect
            // recursion starts.
            req.releaseConnection();
        }
    }

    @Nonnull
    private Document getDocument(String fetchedID, String mimeType, String parseCharSet, byte[] rawContent) throws UnsupportedEncodingException {
        Parser parser = (XML_MIMETYPES.contains(mimeType)) ? Parser.xmlParser() : Parser.htmlParser();
        // The bytes are decoded with parseCharSet, and the same charset is set for output.
        Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID, parser);
        document.outputSettings().charset(parseCharSet);
        // The base URI is the fetched URL, so absUrl in the redirect checks resolves relative
        // hrefs against it.
        document.setBaseUri(fetchedID);
        if(XML_MIMETYPES.contains(mimeType)) {
            document.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        }
        else {
            document.outputSettings().escapeMode(Entities.EscapeMode.extended);
        }
        return document;
    }

    private Boolean getObeyRobotsDelay() {
        return config.properties().crawlPerformanceConfig().obeyRobotsDelay();
    }

    private String getMetaEquivRedirect(Document doc) {
        String redirect = null;
        Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
        if(!elements.isEmpty()) {
            Element e = elements.first();
            Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
            // A refresh without a url part only reloads the same page
            if(m.find() && m.group(1) != null) {
                redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
                if (diagnosticMode)
                    logger.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
            }
        }
        return redirect;
    }

    private void applyRobotsDelay(String origID) throws InterruptedException, MalformedURLException {
        // The delay gets the shared executor and timeout, so waiting for robots rules is bounded
        // like a request.
        if(getObeyRobotsDelay())
            robotsTXT.delay(origID, httpClient, exec.get(), timeout);
    }
    /**
     * Order matters: redirect validation and the size check both run before the body is read, so a
     * rejected or oversized response is never downloaded.
     */
    private WebClientResponse processSuccessfulResponse(HttpGet req, HttpResponse resp, HttpContext context,
                                                        String origID, int redirectCounter) throws IOException, InterruptedException,
            ExecutionException, TimeoutException, URISyntaxException {
        Map<String, Object> respMetadata = HttpClientUtil.parseResponseMetadata(req, resp, context);
        // The metadata's fetchedID may differ from origID; validateRedirection treats that
        // difference as a redirect.
        ResponseMetadata metadata = extractResponseMetadata(respMetadata, resp.getStatusLine().getStatusCode());

        // Validate redirection
        String validatedFetchedID = validateRedirection(metadata.fetchedID, origID, metadata.parseCharSet);

        // Check content size
        WebClientResponse sizeCheckResult = checkContentSize(metadata, respMetadata);
        // A non-null result means the body was discarded for size and fetching stops here.
        if (sizeCheckResult != null) return sizeCheckResult;

        // Process based on content type
        if (PARSEABLE_MIME_TYPES.contains(metadata.mimeType)) {
            // Only this path receives the validated URL; the non-parseable path returns the parsed
            // metadata map unchanged.
            return processParseableContent(req, resp, validatedFetchedID, metadata, redirectCounter, respMetadata);
        } else {
            return processNonParseableContent(req, resp, metadata.status, respMetadata);
        }
    }

    private ResponseMetadata extractResponseMetadata(Map<String, Object> respMetadata, int status) {
        String fetchedID = (String) respMetadata.get("fetchedID");
        String mimeType = respMetadata.containsKey("mimeType") ?
                (String) respMetadata.get("mimeType") :
                config.properties().documentParsingConfig().defaultMIMEType();
        // If the charSet key is present with a null value, getOrDefault returns null, and
        // getParseCharSet then falls back to the default.
        String charSet = (String) respMetadata.getOrDefault("charSet", defaultCharSet);
        String parseCharSet = getParseCharSet(charSet);
        // A missing length becomes 0, which never exceeds the size limit, so responses without a
        // declared length are always kept.
        Long contentLength = respMetadata.containsKey("contentLength") ?
                (Long) respMetadata.get("contentLength") : 0L;

        return new ResponseMetadata(fetchedID, mimeType, parseCharSet, contentLength, status);
    }

    private String validateRedirection(String fetchedID, String origID, String parseCharSet) {
        if (!fetchedID.equals(origID) && !isUrlNormalization(fetchedID, origID)) {
            // The validator returns the URL to use or null; null aborts the fetch with
            // IllegalArgumentException.
            String nFetchedID = linkValidator.validate(fetchedID, parseCharSet);
            if (null == nFetchedID) {
                throw new IllegalArgumentException("Redirect to invalid URL: " + fetchedID);
            }
            return nFetchedID;
        }
        return fetchedID;
    }

    private boolean isUrlNormalization(String fetchedID, String origID) {
        return (origID + "/").equals(fetchedID) || origID.equals(fetchedID + "/");
    }

    private WebClientResponse checkContentSize(ResponseMetadata metadata, Map<String, Object> respMetadata) {
        int maxSizeBytes = config.properties().limitDocumentsConfig().maxSizeBytes();
        // A limit of 0 or less disables the check. With a limit of 1000 and a declared length of
        // 1500, the result carries the status, the metadata with length_l=1500 and null content.
        if (maxSizeBytes > 0 && metadata.contentLength > maxSizeBytes) {
            respMetadata.put(LENGTH_L, metadata.contentLength);
            if (diagnosticMode) {
                logger.info("Discarded Content due maxSizeBytes={}", maxSizeBytes);
            }
            return new WebClientResponse(metadata.status, respMetadata, null);
        }
        return null;
    }

    private WebClientResponse processParseableContent(HttpGet req, HttpResponse resp, String fetchedID,
                                                      ResponseMetadata metadata, int redirectCounter,
                                                      Map<String, Object> originalRespMetadata) throws IOException,
            InterruptedException, ExecutionException, TimeoutException {
        // The body is read under the same timeout as the request and consumed so the connection is
        // free before a redirect starts a new request.
        byte[] rawContent = HttpClientUtil.readEntity(req, resp, exec.get(), timeout, infiniteTimeout);
        EntityUtils.consume(resp.getEntity());

        Document document = getDocument(fetchedID, metadata.mimeType, metadata.parseCharSet, rawContent);

        // Handle redirects (canonical and meta refresh)
        WebClientResponse redirectResult = handleRedirects(document, fetchedID, metadata.parseCharSet, redirectCounter);
        // A followed redirect's result replaces this page entirely.
        if (redirectResult != null) {
            return redirectResult;
        }

        // Process with JavaScript if enabled
        if (config.properties().javascriptEvaluationConfig().crawlJS()) {
            // The evaluator loads the page by URL on its own and its source replaces the
            // HTTP-parsed document; the redirect checks have already run on the HTTP version. The
            // source is encoded and decoded with the same charset, so no characters change.
            String pageSource = jsEvaluator.evaluateJs(fetchedID);
            document = getDocument(fetchedID, metadata.mimeType, metadata.parseCharSet, pageSource.getBytes(metadata.parseCharSet));
        }

        // Only these keys reach the caller. etag and lastModified are kept so a later fetch can
        // send conditional headers; the headers carry X-Robots-Tag for the noindex/nofollow checks.
        Map<String, Object> respMetadata = new HashMap<>();
        // The validated URL is reported, not the one from the raw metadata.
        respMetadata.put("fetchedID", fetchedID);
        respMetadata.put("mimeType", metadata.mimeType);
        respMetadata.put("charSet", metadata.parseCharSet);
        if (originalRespMetadata.containsKey("etag"))
            respMetadata.put("etag", originalRespMetadata.get("etag"));
        if (originalRespMetadata.containsKey("lastModified"))
            respMetadata.put("lastModified", originalRespMetadata.get("lastModified"));
        if (originalRespMetadata.containsKey("headers"))
            respMetadata.put("headers", originalRespMetadata.get("headers"));
        return new WebClientResponse(metadata.status, respMetadata, document);
    }

    /**
     * A meta refresh is checked only when the canonical step returns null, which includes a
     * canonical redirect that failed and fell back to this page.
     */
    private WebClientResponse handleRedirects(Document document, String fetchedID, String parseCharSet, int redirectCounter) {
        // Check for canonical redirect first
        WebClientResponse canonicalRedirect = handleCanonicalRedirect(document, fetchedID, parseCharSet, redirectCounter);
        if (canonicalRedirect != null) {
            return canonicalRedirect;
        }

        // Check for meta refresh redirect
        return handleMetaEquivRedirect(document, parseCharSet, redirectCounter);
    }

    private WebClientResponse handleCanonicalRedirect(Document document, String fetchedID, String parseCharSet, int redirectCounter) {
        Elements elements = document.select("link[rel=canonical]");
        // The check uses >=, so with a limit of 2 the counters 0, 1 and 2 each still follow,
        // allowing three hops before a page at counter 3 is kept.
        if (followCanonicalTags && !elements.isEmpty() && canonicalTagsRedirectLimit >= redirectCounter) {
            String newFetchedId = elements.first().absUrl("href");

            // The comparison ignores case, so a page whose canonical link points to itself does
            // not fetch itself again.
            if (!StringUtils.equalsIgnoreCase(fetchedID, newFetchedId)) {
                try {
                    String nRedirect = linkValidator.validate(newFetchedId, parseCharSet);
                    if (null == nRedirect) {
                        throw new IllegalArgumentException("Invalid URL found from canonical tag: " + newFetchedId);
                    }
                    redirectCounter++;
                    return fetchWithRedirects(nRedirect, redirectCounter);
                } catch (Exception ex) {
                    logger.warn("Invalid canonical link or problem fetching the page. Using current page with url {} instead. Reason: {}", fetchedID, ex);
                    return null;
                }
            }
        }
        return null;
    }

    private WebClientResponse handleMetaEquivRedirect(Document document, String parseCharSet, int redirectCounter) {
        // Unlike the canonical path, an invalid refresh URL or a failed nested fetch propagates
        // out of the whole fetch.
        if (respectMetaEquivRedirects && canonicalTagsRedirectLimit >= redirectCounter) {
            String redirect = getMetaEquivRedirect(document);
            if (null != redirect) {
                String nRedirect = linkValidator.validate(redirect, parseCharSet);
                if (null == nRedirect) {
                    throw new IllegalArgumentException("Redirect to invalid URL: " + redirect);
                }
                redirectCounter++;
                return fetchWithRedirects(nRedirect, redirectCounter);
            }
        }
        return null;
    }

    private WebClientResponse processNonParseableContent(HttpGet req, HttpResponse resp, int status,
                                                         Map<String, Object> respMetadata) throws IOException,
            InterruptedException, ExecutionException, TimeoutException {
        // Without an entity the content is null; otherwise the whole body is read into memory and
        // returned as a stream, sized only by the declared-length check made earlier.
        Object content = resp.getEntity() != null
                ? new ByteArrayInputStream(HttpClientUtil.readEntity(req, resp, exec.get(), timeout, infiniteTimeout))
                : null;
        return new WebClientResponse(status, respMetadata, content);
    }

    /**
     * Values taken from the parsed response metadata, with defaults already applied, passed
     * between the processing steps.
     */
    private static class ResponseMetadata {
        final String fetchedID;
        final String mimeType;
        final String parseCharSet;
        final Long contentLength;
        final int status;

        ResponseMetadata(String fetchedID, String mimeType, String parseCharSet, Long contentLength, int status) {
            this.fetchedID = fetchedID;
            this.mimeType = mimeType;
            this.parseCharSet = parseCharSet;
            this.contentLength = contentLength;
            this.status = status;
        }
    }
    private String getParseCharSet(String charSet) {
        // A null or unsupported name falls back to the configured default, for example "x-unknown"
        // becomes defaultCharSet.
        return null != charSet && Charset.isSupported(charSet) ? charSet : defaultCharSet;
    }

    private HttpResponse runRequest(HttpGet req, HttpContext context) throws TimeoutException, InterruptedException, ExecutionException{
        if(tokenRequester != null) {
            // The cached token is tried first; a fresh one is requested only after a 401.
            req.addHeader(getAuthorizationHeader(tokenRequester.getAccessToken()));
        }
        HttpResponse resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeout, infiniteTimeout);
        int status = resp.getStatusLine().getStatusCode();
        if(status == 401 && tokenRequester != null) { //Unauthorized
            logger.warn("Request unauthorized - trying with new access token");
            // The first body is drained so the connection can carry the retry.
            EntityUtils.consumeQuietly(resp.getEntity());
            // setHeader replaces the earlier Authorization header instead of adding a second one.
            // A second 401 is returned as is and fetchWithRedirects reports it as a non-success
            // status.
            req.setHeader(getAuthorizationHeader(tokenRequester.getNewAccessToken()));
            resp = HttpClientUtil.request(httpClient, req, context, exec.get(), timeout, infiniteTimeout);
        }
        return resp;
    }

    @Nonnull
    private BasicHeader getAuthorizationHeader(String accessToken) {
        return new BasicHeader("Authorization", "Bearer " + accessToken);
    }

    private HttpContext setupRequest(String origID, long lastModified, String signature, HttpGet req) throws URISyntaxException, IOException {
        BasicHttpContext context = new BasicHttpContext();

        // The form and smart form logins run before every request, not just the first.
        if (credentialsWrapper.hasFormLogins()) {
            credentialsWrapper.getFormLogins().login(httpClient);
        }
        if(credentialsWrapper.hasSmartFormLogins()) {
            if (!jsEnabledAuth)
                credentialsWrapper.getSmartFormLogins().login(httpClient, sharedCookieStore);
            else
                jsEvaluator.authenticate();
        }

        // With cookie maintenance off and no login of any kind configured, each fetch starts with
        // an empty shared store.
        if(!maintainCookies &&
                !credentialsWrapper.hasFormLogins() &&
                !credentialsWrapper.hasHttpLogins() &&
                !credentialsWrapper.hasSmartFormLogins())
            sharedCookieStore.clear();

        // new URI throws URISyntaxException for a malformed ID, which fetchWithRedirects wraps in
        // WebConnectorException.
        req.setURI(URIUtils.resolve(new URI(origID), ""));
        if (lastModified > 0) {
            // lastModified is in epoch milliseconds and is formatted with the per-thread RFC 2822
            // formatter; 0 or less sends no header.
            req.addHeader("If-Modified-Since", HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
        }

        // fetch passes "" when no signature is stored; an empty If-None-Match would make the server
        // ignore If-Modified-Since.
        if (StringUtils.isNotEmpty(signature)) {
            req.addHeader("If-None-Match", signature);
        }

        String addedHeaders = config.properties().linkDiscoveryConfig().addedHeaders();
        // Configured headers are added after the conditional headers.
        HttpClientUtil.putAddedHeadersIntoHttpGet(req, addedHeaders);
        return context;
    }
    /**
     * The executor is shut down last, after the client and evaluator; the instance cannot fetch
     * afterwards.
     */
    public void close() throws IOException {
        httpClient.close();
        jsEvaluator.close();
        exec.shutdown();
    }
}
