/*
 * Sorts an HTTP status code into one of five groups, each covering a hundred codes from 100 to
 * 599, with both ends included.
 */
package com.ixsadex.connector.components.httpclient.apache.status;

public enum DefaultHttpStatusGroup implements HttpStatusGroup {

    INFORMATIONAL_RESPONSE_1XX {
        @Override
        public boolean inRange(int status) {
            return status >= 100 && status <= 199;
        }
    },
    SUCCESS_2XX {
        @Override
        public boolean inRange(int status) {
            return status >= 200 && status <= 299;
        }
    },
    REDIRECTION_3XX {
        @Override
        public boolean inRange(int status) {
            return status >= 300 && status <= 399;
        }
    },
    CLIENT_ERROR_4XX {
        @Override
        public boolean inRange(int status) {
            return status >= 400 && status <= 499;
        }
    },
    /**
     * Codes outside 100 to 599, such as 0 or 600, belong to no group, so every constant's inRange
     * returns false for them.
     */
    SERVER_ERROR_5XX {
        @Override
        public boolean inRange(int status) {
            return status >= 500 && status <= 599;
        }
    }
}
