package com.ixsadex.connector.plugins.solr.inputs;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Represents input data for Solr queries used in content fetching.
 * Encapsulates all information needed to execute a Solr query and track its progress.
 */
@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class SolrQueryInput implements SolrInput {
    
    /**
     * Unique identifier for this input
     */
    @NonNull
    String inputId;
    
    /**
     * The SolrQuery to execute
     */
    @NonNull
    SolrQuery query;
    
    /**
     * Name of the Solr collection to query
     */
    @NonNull
    String collection;
    
    /**
     * Parent ID for candidate processing
     */
    @NonNull
    String parentId;
    
    /**
     * Number of documents to process per batch
     */
    int batchSize;
    
    /**
     * Whether this is the first query for a collection
     */
    boolean isFirstQuery;
    
    /**
     * Whether this query uses cursor marks for pagination
     */
    boolean useCursorMark;
    
    /**
     * Maximum number of documents to process for this specific query
     * 0 means unlimited
     */
    int maxDocuments;
    
    /**
     * Number of documents processed so far for this query
     */
    int documentsProcessed;
    
    /**
     * Current cursor mark value
     */
    String cursorMark;
    
    /**
     * Current offset value
     */
    int offset;
    
    /**
     * Creates a new builder for SolrQueryInput
     * 
     * @param query The SolrQuery to execute
     * @param collection The collection name
     * @return Builder instance
     */
    public static SolrQueryInputBuilder builder(SolrQuery query, String collection) {
        // This is the only builder entry point, since the generated no-arg one is suppressed. A
        // null collection fails here on trim() with a NullPointerException. parentId defaults to
        // "root" and may be overridden.
        return new SolrQueryInputBuilder()
            .query(query)
            .collection(collection.trim())
            .parentId("root");
    }
    
    /**
     * Custom builder class to enable validation and automatic field generation
     */
    public static class SolrQueryInputBuilder {
        
        /**
         * Builds the SolrQueryInput with validation and automatic input ID generation
         * 
         * @return Validated SolrQueryInput instance
         */
        public SolrQueryInput build() {
            // Validate state before building
            validateBuilderState();
            
            // Auto-generate inputId if not provided
            if (inputId == null) {
                // Validation runs first, so a rejected builder never gets an id.
                long timestamp = System.currentTimeMillis();
                String queryType = useCursorMark ? "cursor" : "offset";
                // For example, collection "books" in offset mode at time 1234 gives
                // "solr-query-books-offset-1234". Two builds in the same millisecond with the same
                // collection and mode get equal ids.
                inputId = String.format("solr-query-%s-%s-%d", collection, queryType, timestamp);
            }
            
            // Arguments must follow field declaration order. The constructor's @NonNull checks
            // throw NullPointerException if query, collection or parentId is unset.
            return new SolrQueryInput(
                inputId, query, collection, parentId, batchSize, 
                isFirstQuery, useCursorMark, maxDocuments, documentsProcessed, 
                cursorMark, offset
            );
        }
        
        /**
         * Validates the internal state of the builder.
         * Throws IllegalArgumentException if validation fails.
         */
        private void validateBuilderState() {
            // Validate documentsProcessed
            if (documentsProcessed < 0) {
                throw new IllegalArgumentException(
                    "Documents processed cannot be negative, got: " + documentsProcessed);
            }
            
            // Validate offset
            if (offset < 0) {
                throw new IllegalArgumentException(
                    "Offset cannot be negative, got: " + offset);
            }
            
            // Validate maxDocuments
            if (maxDocuments > 0 && documentsProcessed >= maxDocuments) {
                // A maxDocuments of 0 means unlimited and skips this check. With max 100, a
                // processed count of 99 is accepted and 100 is rejected.
                throw new IllegalArgumentException(
                    String.format("Documents already processed (%d) exceeds or equals max documents limit (%d)",
                        documentsProcessed, maxDocuments));
            }
        }
    }
}
