package com.ixsadex.connector.plugins.kaltura.data;

/**
 * A Kaltura call, or the handling of its answer, failed while retrieving data.
 */
public class DataRetrievalException extends Exception {

  public DataRetrievalException(String message) {
    super(message);
  }

  public DataRetrievalException(String message, Throwable cause) {
    super(message, cause);
  }

}
