/*
 * Validates connector settings in two steps and stops at the first failure. First the
 * authentication type must not resolve to UNKNOWN. Then a listing with zero keys must succeed
 * against either the Object Lambda access point ARN or the bucket name. Each failure yields a
 * result with a single ValidationError, and passing both yields a result with no errors.
 */
package com.ixsadex.connector.plugins.s3.fetcher.validation;

import com.ixsadex.connector.plugins.s3.client.Client;
import com.ixsadex.connector.plugins.s3.config.S3AuthenticationConfig;
import com.ixsadex.connector.plugins.s3.config.S3Config;
import com.ixsadex.connector.plugins.s3.config.S3ConfigHelper;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;

public class ConfigurationValidator implements ValidationComponent {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationValidator.class);
    private final S3Config config;
    /**
     * A provider, so the client is built only once the auth type check has passed.
     */
    private final Provider<Client> client;

    @Inject
    public ConfigurationValidator(S3Config config, Provider<Client> client) {
        this.config = config;
        this.client = client;
    }

    @Override
    public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {

        // The nested orElseGet runs validateAccess only when the auth check returned empty. For
        // example, an UNKNOWN auth type returns the "authentication" error without building a
        // client or making a request.
        return validateAuthConfig()
                .orElseGet(() -> validateAccess().orElseGet(() -> buildResult().build()));
    }

    private Optional<ConnectorConfigValidationResult> validateAuthConfig() {

        if (S3ConfigHelper.authType(config) == S3AuthenticationConfig.AuthType.UNKNOWN) {
            // The error names the field "authentication" with the code "value-required".
            return buildWithErrorResponse(new ValidationError(
                    "authentication", null, "value-required", "You must specify exactly one authentication type"
            ));
        }

        return Optional.empty();
    }

    private Optional<ConnectorConfigValidationResult> validateAccess() {

        // Starts as null so the catch block can still log and report if reading the config fails
        // before assignment.
        String bucketOrLambda = null;
        boolean isLambdaARN = false;

        try {

            // A non-blank ARN takes precedence over the bucket name; a blank or whitespace-only
            // ARN falls back to the bucket.
            if (StringUtils.isNotBlank(config.properties().application().objectLambdaAccessPointARNGetObject())) {
                logger.info("Validating access with Object Lambda Access Point ARN");

                bucketOrLambda = config.properties().application().objectLambdaAccessPointARNGetObject();
                isLambdaARN = true;
            } else {
                logger.info("Validating access with Bucket Name");
                bucketOrLambda = config.properties().application().bucketName();
            }

            // Test listing bucket objects
            client.get().get().listObjectsV2(ListObjectsV2Request.builder().bucket(bucketOrLambda).maxKeys(0).build());

            // Reaching here means listObjectsV2 with maxKeys(0) returned, which checks access
            // without asking for any keys.
            return Optional.empty();
        } catch (Exception e) {

            // Any exception is caught, including one thrown while the provider builds the client.
            // The error field is "object-lambda-arn" or "bucket-name", and the message adds the
            // exception text, e.g. "Unable to access the specified bucket with the credentials
            // provided, <message>".
            logger.error("problem listing bucket/lambda-ARN={}", bucketOrLambda, e);
            return buildWithErrorResponse(new ValidationError(
                    String.format("%s", isLambdaARN ? "object-lambda-arn" : "bucket-name"), null, "connection-error",
                    String.format("Unable to access the specified %s with the credentials provided, %s", isLambdaARN ? "object-lambda-arn" : "bucket", e.getMessage())));
        }
    }

    private Optional<ConnectorConfigValidationResult> buildWithErrorResponse(ValidationError validationError) {
        // Wraps a single error in a built result so both checks share the Optional shape.
        return Optional.of(buildResult().withErrors(validationError).build());
    }

    private ConnectorConfigValidationResult.Builder buildResult() {
        // Each result builder is seeded with the config under validation.
        return ConnectorConfigValidationResult.builder(config);
    }
}
