/*
 * Seeds a crawl from configuration. It emits one share candidate per configured share, each
 * carrying the configured server name, the share name and that share's path list. The initial
 * input itself is not read.
 */
package com.ixsadex.connector.plugins.smb.fetcher.processors;

import com.ixsadex.connector.plugins.smb.config.SharedProperties;
import com.ixsadex.connector.plugins.smb.config.WindowsShareConfig;
import com.ixsadex.connector.plugins.smb.inputs.ShareInput;
import com.ixsadex.connector.plugins.smb.metadata.URIMetadata;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitialProcessor extends Processor<InitialInput> {
    private static final Logger logger = LoggerFactory.getLogger(InitialProcessor.class);

    private final WindowsShareConfig config;

    @Inject
    public InitialProcessor(WindowsShareConfig config) {
        this.config = config;
    }

    @Override
    public FetchResult process(TypedEmitter emitter, InitialInput input) {
        List<SharedProperties> shares = config.properties().server().shares();

        // The candidates follow the order of the configured list; an empty list emits nothing but
        // still returns a result.
        shares.forEach(s -> emitShares(emitter, s.shareName(), s.paths()));

        return emitter.newResult();
    }

    private void emitShares(TypedEmitter emitter, String share, List<String> paths) {
        // The server name is read again for each share; all candidates get the same server value.
        String server = config.properties().server().serverName();

        ShareInput shareInput = ShareInput.builder()
            .uriMetadata(URIMetadata.builder()
                .share(share)
                .server(server)
                .build())
            .paths(paths)
            .parentId("")
            .build();

        // The method reference defers toCandidate until the emitter asks for it.
        emitter.emitCandidate(shareInput::toCandidate);
    }
}
