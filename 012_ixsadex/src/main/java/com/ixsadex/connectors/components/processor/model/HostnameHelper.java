package com.ixsadex.connectors.components.processor.model;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name of the machine that crawls, written on each item's fields.
 */
final class HostnameHelper {

  static final String HOST_NAME = hostName();

  private HostnameHelper() {
  }

  private static String hostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }
}
