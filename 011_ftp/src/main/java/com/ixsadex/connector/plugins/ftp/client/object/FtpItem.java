/*
 * Holds one remote entry's metadata in a single shape for both FTP and SFTP, with one constructor
 * per source type and fluent getters generated by Lombok.
 */
package com.ixsadex.connector.plugins.ftp.client.object;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.FileMode;

import org.apache.commons.net.ftp.FTPFile;

@Getter
@Accessors(fluent = true)
public class FtpItem {
  private String path;
  private String name;
  private long lastModified;
  private String owner;
  private String group;
  private Set<String> acls;
  private long size;
  private boolean isDirectory;

  /**
   * Path-only item marked as a directory; name, owner, group and acls stay null and the numeric
   * fields zero.
   */
  public FtpItem(String path) {
    this.path = path;
    this.isDirectory = true;
  }

  public FtpItem(String path, String name, FileAttributes attrs) {
    this.path = path;
    this.name = name;
    // SFTP mtime is in seconds, so a value of 1 becomes 1000 ms, matching the millisecond FTP
    // timestamps.
    this.lastModified = attrs.getMtime() * 1000L;
    this.isDirectory = attrs.getType() == FileMode.Type.DIRECTORY;
    this.size = attrs.getSize();
    this.owner = String.valueOf(attrs.getUID());
    this.group = String.valueOf(attrs.getGID());
    this.acls = attrs.getPermissions().stream().map(p -> p.name()).collect(Collectors.toSet());
  }

  public FtpItem(String path, String name, FTPFile item) {
    this.path = path;
    this.name = name;
    this.lastModified = item.getTimestamp() == null ? 0 : item.getTimestamp().getTimeInMillis();
    this.size = item.getSize();
    this.owner = item.getUser();
    this.group = item.getGroup();
    this.isDirectory = item.isDirectory();

    // parses acls from raw listing if available, otherwise empty set
    final String acls = item.getRawListing();
    // Only the first space-separated token is kept, so a Unix listing line starting with
    // -rw-r--r-- yields the set {-rw-r--r--}.
    this.acls = acls != null ? Collections.singleton(acls.split(" ")[0]) : Collections.emptySet();
  }
}
