/*
 * Turns one fetched web response into a crawl outcome (delete, skip, error, or a new document with
 * fields and metadata), and extracts outgoing links from parsed HTML responses. The constructor
 * reads the config once, builds an optional shared JsoupFilter and a list of field selectors, and
 * process and getLinks both reuse that state afterwards. process checks the HTTP status, then
 * whether the page is unchanged since the last fetch, then robots noindex directives, and only
 * then filters a cloned document, selects fields from it and re-encodes it as the content stream.
 * getLinks checks nofollow directives, may filter a clone, collects anchor, frame, iframe, feed
 * and custom XPath links, and passes each one through LinkValidator.
 */
package com.ixsadex.connector.plugins.web.fetcher;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.web.WebConnectorException;
import com.ixsadex.connector.plugins.web.config.WebConfig;
import com.ixsadex.connector.plugins.web.fetcher.http.JsoupFilter;
import com.ixsadex.connector.plugins.web.fetcher.http.client.LinkValidator;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClient;
import com.ixsadex.connector.plugins.web.fetcher.http.client.WebClientResponse;
import com.ixsadex.connector.plugins.web.fetcher.web.DataToEmit;
import com.ixsadex.connector.plugins.web.fetcher.web.DeleteDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.ErrorDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.NewDocument;
import com.ixsadex.connector.plugins.web.fetcher.web.SkipDocument;
import com.ixsadex.connector.plugins.web.util.JsoupUtil;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import us.codecraft.xsoup.Xsoup;

/**
 * Holds no per-request state; every field is set in the constructor or in the setup methods it
 * calls.
 */
public class WebContentProcessor
{
	private static final Logger logger = LoggerFactory.getLogger(WebContentProcessor.class);

	/**
	 * Keys under which previous-fetch metadata is read from FetchInput and new metadata is
	 * written; SIGNATURE and LAST_MODIFIED written now are what the next fetch compares against to
	 * detect an unchanged page.
	 */
	public static final String SIGNATURE = "signature";
	public static final String LAST_MODIFIED = "lastModified";
	public static final String LAST_FETCHED = "lastFetched";
	public static final String FETCHED_DATE = "fetchedDate";
	public static final String ID = "id";

	private final LinkValidator linkValidator;
	private final WebConfig config;
	private final Boolean diagnosticMode;
	private final List<String> customLinkSelectors;
	private final String defaultCharSet;
	private final Boolean obeyLinkNofollow;
	private final String defaultMimeType;
	/**
	 * Stays null unless at least one include or exclude rule is configured; it is created on first
	 * need in setupContentFiltering and shared by process and getLinks.
	 */
	private JsoupFilter filter;

	/**
	 * True only once setupContentFiltering has built a filter; scrapeLinksBeforeFiltering is
	 * assigned only in that same case.
	 */
	private boolean doContentFiltering;
	private Boolean scrapeLinksBeforeFiltering;
	/**
	 * Selectors whose matched text becomes document fields, each keyed by the selector string
	 * itself.
	 */
	private List<String> fieldSelectors;
	private boolean doContentSelection;

	@Inject
	public WebContentProcessor(WebConfig config, LinkValidator linkValidator) {
		this.config = config;
		this.linkValidator = linkValidator;
		this.diagnosticMode = config.diagnosticLogging();
		this.customLinkSelectors = config.properties().documentParsingConfig().customLinkSelectors();
		this.defaultCharSet = config.properties().documentParsingConfig().defaultCharSet();
		this.defaultMimeType = config.properties().documentParsingConfig().defaultMIMEType();
		this.obeyLinkNofollow = config.properties().crawlAuthenticationConfig().obeyLinkNofollow();

		// Both setup steps read only the config, so the fields they set are fixed once
		// construction finishes.
		setupContentFiltering();
		setupContentSelection();
	}

	/**
	 * Checks run in a fixed order: 404/410, other non-2xx statuses, 304 or length_l, missing
	 * content, unchanged page, noindex. For example, status 301 gives an ErrorDocument "Non-OK
	 * HTTP status: 301", and 404 with delete404 off gives a SkipDocument.
	 */
	public DataToEmit process(WebClientResponse webResponse, FetchInput input) {
		int status = webResponse.getStatus();
		Map<String, Object> respMetadata = webResponse.getRespMetadata();
		boolean delete404 = config.properties().recrawlRulesConfig().delete404();
		if (status == 404 || status == 410) {
			return delete404 ? new DeleteDocument() : new SkipDocument();
		}
		// A 304 is let through this check only so that the next check can turn it into a skip
		// rather than an error.
		if ((status < 200 || status >= 300) && status != 304) {
			return new ErrorDocument((String.format("Non-OK HTTP status: %s", status)));
		}
		// A response whose metadata carries the length_l key is skipped in the same way as a 304.
		if (status == 304 || respMetadata.containsKey("length_l")) {
			return new SkipDocument();
		}
		if (webResponse.getContent() == null) {
			return new ErrorDocument("No content");
		} else {
			InputStream content = null;
			Map<String, Object> fields = new HashMap<>();
			Map<String, Object> metadata = new HashMap<>();
			String charset = (String)respMetadata.getOrDefault("charSet", defaultCharSet);
			String fetchedID = (String)respMetadata.get("fetchedID");
			String newSignature = (String)respMetadata.get("etag");
			// Zero stands for an unknown modification time; the unchanged check below ignores it.
			long newLastModified = (Long)respMetadata.getOrDefault("lastModified", 0L);
			try {
				String inputSignature = (String)input.getMetadata().getOrDefault(SIGNATURE, "");
				long inputLastModified = (Long)input.getMetadata().getOrDefault(LAST_MODIFIED, 0L);
				String origID = input.getId();
				boolean forceRecrawl = config.properties().recrawlRulesConfig().forceRefresh();
				boolean clearSignatures = config.properties().recrawlRulesConfig().forceRefreshClearSignatures();

				// Unchanged since the last fetch (same modification time or same signature)
				if (fetchedID.equals(origID) && ((!forceRecrawl && newLastModified != 0L && newLastModified == inputLastModified)
						|| (!clearSignatures && !inputSignature.isEmpty() && inputSignature.equals(newSignature)))) {
					return new SkipDocument();
				}

				Document document = null;
				if (webResponse.getContent() instanceof Document) {
					// Cloning keeps filtering from changing the response's shared Document, which
					// getLinks reads separately.
					document = ((Document)webResponse.getContent()).clone();
					if (doContentFiltering) {
						this.filter.filter(document);
					}

					if (doContentSelection) {
						// Runs after filtering, so field selectors see only the content the filter
						// kept.
						doContentSelection(document, fields);
					}

					// The filtered document is re-serialized using a supported charset; if even
					// the default charset is unsupported, the UnsupportedEncodingException is
					// rethrown as WebConnectorException.
					content = new ByteArrayInputStream(document.toString().getBytes(getParseCharSet(charset)));
				} else if (webResponse.getContent() instanceof InputStream) {
					content = (InputStream)webResponse.getContent();
				}

				List<Header> headers = (List<Header>)respMetadata.get("headers");
				if (hasDirective("noindex", headers, document)) {
					return new SkipDocument();
				}

				ZonedDateTime fetchedDate = ZonedDateTime.now();
				fields.put(ID, respMetadata.get("fetchedID"));
				fields.put("mimeType", respMetadata.get("mimeType"));
				fields.put("charSet", respMetadata.get("charSet"));
				// The same instant is also stored in epoch seconds as LAST_FETCHED, so the field
				// and the metadata agree.
				fields.put(FETCHED_DATE, fetchedDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)));
				fields.put("parent", input.getMetadata().get("parent"));
				// Removing null values through the values view drops their keys too, so a missing
				// mimeType, charSet or parent is simply not emitted.
				fields.values().removeIf(Objects::isNull);

				// The response ETag becomes the stored signature that the next fetch compares.
				metadata.put(SIGNATURE, newSignature);
				metadata.put(LAST_MODIFIED, newLastModified);
				metadata.put(LAST_FETCHED, fetchedDate.toInstant().getEpochSecond());
				metadata.values().removeIf(Objects::isNull);

				return new NewDocument(content, fields, metadata);
			} catch (UnsupportedEncodingException e) {
				throw new WebConnectorException("Cloud not process web data", e);
			}
		}
	}

	/**
	 * Only a parsed Document yields links; null or stream content gives an empty set.
	 */
	public Set<String> getLinks(WebClientResponse webResponse) {
		if (webResponse.getContent() == null) {
			return Set.of();
		} else if (!(webResponse.getContent() instanceof Document)) {
			return Set.of();
		} else {
			Map<String, Object> respMetadata = webResponse.getRespMetadata();
			List<Header> headers = (List<Header>)respMetadata.get("headers");
			Document document = ((Document)webResponse.getContent()).clone();
			if (hasDirective("nofollow", headers, document)) {
				return Set.of();
			} else {
				String fetchedID = (String)respMetadata.get("fetchedID");
				String charset = (String)respMetadata.getOrDefault("charSet", defaultCharSet);
				String mimeType = (String)respMetadata.getOrDefault("mimeType", defaultMimeType);
				// When links are not scraped before filtering, the clone is filtered first, so
				// only links inside kept content are collected.
				if (!scrapeLinksBeforeFiltering) {
					this.filter.filter(document);
				}
				return getLinks(fetchedID, document, getParseCharSet(charset), mimeType, obeyLinkNofollow);
			}
		}
	}

	/**
	 * With obeyRobotsMeta off, no directive is ever reported. Otherwise the X-Robots-Tag headers
	 * are always checked, and meta robots tags only when a parsed document exists.
	 */
	private boolean hasDirective(String directive, List<Header> headers, Document content) {
		if (!config.properties().crawlAuthenticationConfig().obeyRobotsMeta()) {
			return false;
		} else if (content != null) {
			return hasHeaderDirective(directive, headers) || hasMetaDirective(directive, content);
		} else {
			return hasHeaderDirective(directive, headers);
		}
	}

	private boolean hasHeaderDirective(String directive, List<Header> headers) {
		if (headers == null) {
			return false;
		} else {
			// Header names must match X-Robots-Tag exactly, including case. Example: the value
			// "NoIndex, nofollow" splits into noindex and nofollow, which matches either
			// directive; the value none matches every directive.
			return headers.stream()
					.filter(h -> h.getName().equals("X-Robots-Tag"))
					.map(NameValuePair::getValue)
					.flatMap(this::robotsDirectivesSplit)
					.anyMatch(d -> d.equals(directive) || d.equals("none"));
		}
	}

	private boolean hasMetaDirective(String directive, Document content) {
		Elements elements = content.select("meta[name=robots]");
		return elements.stream()
				.map(e -> e.attr("content"))
				.flatMap(this::robotsDirectivesSplit)
				.anyMatch(d -> d.equals(directive) || d.equals("none"));
	}

	/**
	 * Values are lowercased and trimmed so that "NoIndex " and "noindex" compare equal.
	 */
	private Stream<String> robotsDirectivesSplit(String robotsMeta) {
		return Arrays.stream(robotsMeta.split(",")).map(c -> c.trim().toLowerCase());
	}

	/**
	 * Example: "UTF-8" is supported and kept; an unknown name falls back to the configured
	 * default.
	 */
	private String getParseCharSet(String charSet) {
		return Charset.isSupported(charSet) ? charSet : this.defaultCharSet;
	}

	/**
	 * Raw links are collected first, then each is validated; the set removes duplicates both
	 * before and after validation.
	 */
	private Set<String> getLinks(String origURL, Document doc, String charSet, String mimeType, boolean obeyLinkNofollow) {
		Set<String> links = new HashSet<>();
		for (String link : getRawLinks(origURL, doc, mimeType, obeyLinkNofollow)) {
			addLinkIfValid(link, links, charSet);
		}
		return links;
	}

	private void addLinkIfValid(String link, Set<String> links, String charSet) {
		// Blank strings, such as the empty result absUrl gives when an href cannot be resolved,
		// never reach the validator; a null result from the validator means the link is rejected.
		if (null != link && link.trim().length() > 0) {
			String validLink = this.linkValidator.validate(link, charSet);
			if (validLink != null) {
				links.add(validLink);
			}
		}
	}

	private Set<String> getRawLinks(String origURL, Document doc, String mimeType, boolean obeyLinkNofollow) {
		Set<String> links = new HashSet<>();
		Elements aLinks = doc.select("a");
		for (Element aLink : aLinks) {
			String rel = aLink.hasAttr("rel") ? aLink.attr("rel") : "";
			// Only a rel value exactly equal to nofollow, ignoring case and surrounding spaces, is
			// skipped; "nofollow noopener" is still followed.
			if (obeyLinkNofollow && rel.trim().equalsIgnoreCase("nofollow")) {
				if (this.diagnosticMode) {
					logger.info("Skipping link to " + aLink.absUrl("href") + " due to rel='nofollow'");
				}
				continue;
			}
			links.add(aLink.absUrl("href"));
		}
		Elements frameLinks = doc.select("frame");
		for (Element frameLink : frameLinks) {
			links.add(frameLink.absUrl("src"));
		}
		Elements iframeLinks = doc.select("iframe");
		for (Element iframeLink : iframeLinks) {
			links.add(iframeLink.absUrl("src"));
		}
		// For XML types, feed link elements give either their href attribute or, as in RSS, their
		// text; these values are not made absolute.
		if (WebClient.XML_MIMETYPES.contains(mimeType)) {
			Elements rssLinks = doc.select("link");
			for (Element rssLink : rssLinks) {
				links.add(rssLink.hasAttr("href") ? rssLink.attr("href") : rssLink.text());
			}
		}
		addLinksFromCustomSelectors(origURL, this.customLinkSelectors, doc, links);
		return links;
	}

	private void addLinksFromCustomSelectors(String url, List<String> customLinkSelectors, Document doc, Set<String> links) {
		try {
			URI uri = new URI(url);
			URI parentUri = uri.resolve(".");
			String parentUriStr = parentUri.toString();
			// The trailing slash makes plain concatenation produce a path segment instead of
			// merging into the last one.
			if (!parentUriStr.endsWith("/")) parentUriStr += "/";

			for (String customLinkSelector : customLinkSelectors) {
				for (String linkTxt : Xsoup.compile(customLinkSelector).evaluate(doc).list()) {
					if (this.diagnosticMode) logger.info("Custom link xpath selector {} for url {} result {}", customLinkSelector, url, linkTxt);

					if (StringUtils.startsWithIgnoreCase(linkTxt, "http://")
							|| StringUtils.startsWithIgnoreCase(linkTxt, "https://")) {
						links.add(linkTxt);
					} else {
						links.add(parentUriStr + linkTxt);
					}
				}
			}
		} catch (URISyntaxException e) {
			logger.error("Could not convert URL {} to a URI", url, e);
		}
	}

	/**
	 * Each configured include or exclude list adds its rules to one shared JsoupFilter, which is
	 * created the first time any list needs it.
	 */
	private void setupContentFiltering() {
		List<String> includeSelectors = this.config.properties().documentParsingConfig().includeSelectors();
		if (!includeSelectors.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addIncludedFilters(includeSelectors.toArray(new String[0]));
		}

		List<String> includedIDs = this.config.properties().documentParsingConfig().includeTagIDs();
		if (!includedIDs.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addIncludedTagIDs(includedIDs.toArray(new String[0]));
		}

		List<String> includedClasses = this.config.properties().documentParsingConfig().includeTagClasses();
		if (!includedClasses.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addIncludedTagClasses(includedClasses.toArray(new String[0]));
		}

		List<String> includedTags = this.config.properties().documentParsingConfig().includeTags();
		if (null != includedTags) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addIncludedTags(includedTags.toArray(new String[0]));
		}

		List<String> excludeSelectors = this.config.properties().documentParsingConfig().excludeSelectors();
		if (!excludeSelectors.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addExcludedFilters(excludeSelectors.toArray(new String[0]));
		}

		List<String> excludedIDs = this.config.properties().documentParsingConfig().excludeTagIDs();
		if (!excludedIDs.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addExcludedTagIDs(excludedIDs.toArray(new String[0]));
		}

		List<String> excludedClasses = this.config.properties().documentParsingConfig().excludeTagClasses();
		if (!excludedClasses.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addExcludedTagClasses(excludedClasses.toArray(new String[0]));
		}
		List<String> excludedTags = this.config.properties().documentParsingConfig().excludeTags();
		if (!excludedTags.isEmpty()) {
			JsoupFilter filter;
			if (null == this.filter) {
				this.filter = filter = new JsoupFilter();
			} else {
				filter = this.filter;
			}
			filter.addExcludedTags(excludedTags.toArray(new String[0]));
		}

		// html is always the first filtering root, followed by any configured root tags.
		if (null != this.filter) {
			this.doContentFiltering = true;
			this.scrapeLinksBeforeFiltering = this.config.properties().documentParsingConfig().scrapeLinksBeforeFiltering();
			List<String> filteringRootTags = new ArrayList<>();
			filteringRootTags.add("html");
			filteringRootTags.addAll(config.properties().documentParsingConfig().filteringRootTags());
			this.filter.setFilteringRootTags(filteringRootTags.toArray(new String[0]));
		}
	}

	/**
	 * Tag, ID and class names are turned into selectors through JsoupUtil and placed before the
	 * raw selector strings; field selection runs only if the resulting list is non-empty.
	 */
	private void setupContentSelection() {
		this.fieldSelectors = new ArrayList<>();

		config.properties().documentParsingConfig().tagFields().forEach((t) -> fieldSelectors.add(JsoupUtil.makeTag(t)));
		config.properties().documentParsingConfig().tagIDFields().forEach(t -> fieldSelectors.add(JsoupUtil.makeIDAttr(t)));
		config.properties().documentParsingConfig().tagClassFields().forEach((t) -> fieldSelectors.add(JsoupUtil.makeClassAttr(t)));
		fieldSelectors.addAll(config.properties().documentParsingConfig().selectorFields());

		this.doContentSelection = !this.fieldSelectors.isEmpty();
	}

	/**
	 * A selector that matches nothing adds no field. A match yields a list with one string per
	 * element, and a repeated selector overwrites the same key.
	 */
	private void doContentSelection(Document doc, Map<String, Object> fields) {
		for (String fieldSelector : fieldSelectors) {
			Elements fieldSelectionElements = doc.select(fieldSelector);

			if (!fieldSelectionElements.isEmpty()) {
				// These may be single or multi-valued
				List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
				for (Element fieldSelectionElement : fieldSelectionElements) {
					// Script elements give their raw contents through data(), which text() does
					// not return for them.
					if (fieldSelectionElement.tagName().equalsIgnoreCase("script")) {
						fieldSelectionStrs.add(fieldSelectionElement.data());
					} else {
						fieldSelectionStrs.add(fieldSelectionElement.text());
					}
				}

				fields.put(fieldSelector, fieldSelectionStrs);
			}
		}
	}

}
