/*
 * Schema model for retry timing and limits: a starting delay, a growth factor, a cap on each
 * delay, a retry count, a total time limit and error patterns that stop retrying. The descriptions
 * set out the intended rules: delays grow by the factor up to the cap, and a retry count, when
 * given, takes precedence over the time limit.
 */
package com.ixsadex.connector.components.httpclient.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

import java.util.Set;

public interface HttpRetryConfig extends Model {
  @Property()
  Properties retryProperties();

  @ObjectSchema(title = "Retry Options", description = "A set of options for configuring retry behavior.")
  interface Properties extends Model {

    /**
     * With defaults 100 ms and factor 2, the delays run 100, 200, 400, 800, 1600, 3200, 6400;
     * those seven default retries total 12700 ms, under both the 30000 ms cap and the 60000 ms
     * limit.
     */
    @Property(title = "Retry Delay",
        description = "Sets the delay between retries, exponentially backing off to the maxDelayTimeMs and multiplying successive delays by the delayFactor",
        required = true)
    @NumberSchema(defaultValue = 100, minimum = 1)
    long delayMs();

    /**
     * Bounded 1 to 9999; a factor of 1 keeps every delay equal to delayMs.
     */
    @Property(title = "Delay Factor",
        description = "The retryer will retry failed operations in the case that they might succeed if attempted again. " +
            "The retryer will sleep an exponential amount of time after the first failed attempt and retry in exponentially incrementing amounts after each failed attempt up to the maximumTime. nextWaitTime = exponentialIncrement * multiplier.",
        required = true)
    @NumberSchema(defaultValue = 2, minimum = 1, maximum = 9999)
    double delayFactor();

    /**
     * With factor 2 and delay 100, the cap of 30000 is first reached at the tenth delay, since 100
     * times 2 to the 9th is 51200.
     */
    @Property(title = "Maximum Delay Time",
        description = "The maximum time wait time between successive retries.",
        required = true)
    @NumberSchema(defaultValue = 30000, minimum = 1, maximum = 600000)
    long maxDelayTimeMs();

    /**
     * Bounded 0 to 100, default 7; a primitive int, so it always has a value.
     */
    @Property(title = "Maximum Retries",
        description = "The retryer will retry failed operations in the case that they might succeed if attempted again. This parameter states the number of attempts to retry until giving up. This parameter, if specified, will override the \"Stop retrying after time (milliseconds)\" parameter.")
    @NumberSchema(defaultValue = 7, minimum = 0, maximum = 100)
    int maxRetries();

    /**
     * Upper bound 28800000 ms is eight hours.
     */
    @Property(title = "Maximum Time Limit", description = "This setting is used to limit the maximum amount of time spent on retries. Note: this will be ignored if \"Maximum Retries\" is specified.")
    @NumberSchema(defaultValue = 60000, minimum = 1, maximum = 28800000)
    long maxTimeLimitMs();

    /**
     * Each pattern must be 1 to 256 characters; per the description, any match against the
     * exception class or message ends retrying for that request.
     */
    @Property(title = "Error Exclusions",
        description = "Optional regex list that will be matched against failed attempts exception class and message. If any regex matches, do not retry this request. This is needed to prevent the retryer from retrying non-recoverable errors that were not already ignored by the connector implementation.")
    @StringSchema(minLength = 1, maxLength = 256)
    Set<String> errorExclusions();
  }
}
