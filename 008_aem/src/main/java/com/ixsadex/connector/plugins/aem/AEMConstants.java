/*
 * Collects JCR, CQ and rep property names, plus an "id" key, as shared string constants so every
 * class uses one spelling for each name.
 */
package com.ixsadex.connector.plugins.aem;

/**
 * Fixed AEM property names and other constants.
 */
public class AEMConstants {
    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private AEMConstants() {
    }

    public static final String PRINCIPAL_NAME = "rep:principalName";
    public static final String PATH = "jcr:path";
    public static final String ID = "id";
    public static final String PRIMARY_TYPE = "jcr:primaryType";
    public static final String CREATED_BY = "jcr:createdBy";
    public static final String CREATED = "jcr:created";
    public static final String CQ_LAST_MODIFIED = "cq:lastModified";
    public static final String JCR_LAST_MODIFIED = "jcr:lastModified";
    public static final String JCR_CONTENT = "jcr:content";
    public static final String JCR_DATA = ":jcr:data";
}
