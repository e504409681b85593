// Stand-in for the Kaltura Java client library (not served here): the kinds of session (KS).
package com.kaltura.client.enums;

public enum SessionType {
  USER(0), ADMIN(2);

  private final int value;

  SessionType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
