/*
 * Starts a crawl. With no object keys configured, it emits one BucketInput candidate for a full
 * listing; otherwise it emits one ContentTypeInput per configured key, paired with the configured
 * bucket. When stray-content deletion is off, a checkpoint is emitted after those candidates to
 * mark the end of initial discovery.
 */
package com.ixsadex.connector.plugins.s3.fetcher.processor;

import com.google.inject.Inject;
import com.ixsadex.connector.plugins.s3.config.S3Application;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.input.BucketInput;
import com.ixsadex.connector.plugins.s3.input.CheckpointInput;
import com.ixsadex.connector.plugins.s3.input.ContentTypeInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processors.InitialInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Optional;

public class InitialProcessor extends Processor<InitialInput> {

    private final S3Application application;

    /**
     * A null config value becomes false, so the flag is always set.
     */
    private final boolean enableStrayDeletion;

    @Inject
    public InitialProcessor(S3Config config) {
        this.application = config.properties().application();
        this.enableStrayDeletion = Optional.ofNullable(config.properties().enableStrayContentDeletion()).orElse(false);
    }

    @Override
    public FetchResult process(final TypedEmitter ctx, final InitialInput input) {

        // If specific object keys are configured then use them otherwise do default full discovery
        if (null == application.objectKeys() || application.objectKeys().isEmpty()) {

            // Initial S3 object listing using BucketInput
            BucketInput bucketInput = BucketInput.builder()
                    .enableStrayDeletion(enableStrayDeletion).build();
            // The bucket input carries only the stray-deletion flag; no bucket name is set here.
            ctx.emitCandidate(bucketInput::toCandidate);

        } else {

            // With specific object keys configured we only care about the explicitly listed object keys
            application.objectKeys().forEach(objectKey -> {
                // Each listed key, including a repeated one, produces its own candidate in list
                // order.
                ContentTypeInput contentTypeInput = ContentTypeInput.builder().bucketName(application.bucketName()).objectKey(objectKey).build();
                ctx.emitCandidate(contentTypeInput::toCandidate);
            });
        }

        // With stray deletion on, no checkpoint is emitted; otherwise it follows all candidates.
        if (!enableStrayDeletion) {
            // Checkpoint event to mark end of initial discovery
            CheckpointInput checkpointInput = CheckpointInput.builder().build();
            ctx.emitCheckpoint(checkpointInput::toCheckpoint);
        }

        return ctx.newResult();
    }
}
