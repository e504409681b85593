// Stand-in for the Kaltura Java client library (not served here): an error the API answered (or the transport failed with).
package com.kaltura.client.types;

/** An API error: its code (e.g. ENTRY_ID_NOT_FOUND, INVALID_KS) and message. */
public class APIException extends Exception {

  private String code;
  private String message;

  public APIException() {
  }

  public APIException(String code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
