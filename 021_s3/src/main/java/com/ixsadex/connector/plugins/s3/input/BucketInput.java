/*
 * Value type for a whole bucket input, whose parent is always "root" and whose id is generated by
 * build().
 */
package com.ixsadex.connector.plugins.s3.input;

import com.google.auto.value.AutoValue;
import com.ixsadex.connectors.components.processor.model.TypedCandidate;
import com.ixsadex.fusion.schema.ModelGenerator;

@AutoValue
public abstract class BucketInput implements S3Input {

    @Override
    public String parentId() {
        return "root";
    }


    public abstract boolean enableStrayDeletion();

    public TypedCandidate toCandidate() {
        // Passes the negated flag, so enableStrayDeletion true sends false to the two-argument
        // toCandidate.
        return toCandidate(this, !enableStrayDeletion());
    }

    public static Builder builder() {
        return new AutoValue_BucketInput.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        abstract Builder inputId(String result);

        public abstract Builder enableStrayDeletion(boolean deleteStrayContent);

        abstract BucketInput autoBuild();

        public BucketInput build() {
            // Overwrites inputId on every call, so callers never supply it.
            inputId(String.format("bucket-input-%s", ModelGenerator.randomId()));
            return autoBuild();
        }
    }
}
