package com.ixsadex.connector.plugins.rest.fetcher;

import com.ixsadex.connector.plugins.rest.inject.HttpClientCloseableManager;
import com.ixsadex.connectors.components.processor.ProcessorRunner;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General purpose fetcher aimed to process input data in a unified way. Every fetch input is handed to the
 * {@link com.ixsadex.connectors.components.processor.ProcessorRunner}, which produces the fetch result. The
 * objects being processed are of type {@link com.ixsadex.connector.plugins.rest.input.ObjectInput}. The HTTP
 * clients are closed when the fetcher stops.
 */
public class RestFetcher implements ContentFetcher {

	private static final Logger logger = LoggerFactory.getLogger(RestFetcher.class);

	public static final String NAME = "content";

	private final ProcessorRunner processorRunner;
	private final HttpClientCloseableManager closeableManager;

	@Inject
	public RestFetcher(final ProcessorRunner processorRunner, final HttpClientCloseableManager closeableManager) {
		this.processorRunner = processorRunner;
		this.closeableManager = closeableManager;
	}

	@Override
	public StartResult start(final StartContext context) {

		logger.debug("Starting fetcher context={}", context);

		// Start does no setup and returns the context's default result.
		return context.newResult();
	}

	@SuppressWarnings("checkstyle:AvoidInlineConditionalsCheck")
	@Override
	public FetchResult fetch(final FetchContext ctx) {

		final FetchInput input = ctx.getFetchInput();

		logger.trace("Fetching input={}", input);

		// All per-input work, including building the result, is handed to the runner. This method
		// adds only the trace log.
		return processorRunner.process(ctx, input);
	}

	@Override
	public StopResult stop(final StopContext context) {

		logger.info("Stopping fetcher context={}", context);

		// Stop is the only place this class releases the HTTP clients held by the manager, so they
		// stay open for every fetch until the fetcher stops.
		closeableManager.close();

		return context.newResult();
	}
}
