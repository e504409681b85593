/*
 * Immutable snapshot of one file or folder, filled step by step from SMB information classes. Each
 * with* method reads one source, and FileDiskEntry and FolderDiskEntry call all four before
 * build(). Any field left unset keeps its builder default: empty name, hidden, zero time and
 * length, and empty ACL sets.
 */
package com.ixsadex.connector.plugins.smb.clients;

import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.ace.ACE;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.protocol.commons.EnumWithValue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Name, hidden flag, latest timestamp, byte length and read ACL SIDs of one file or folder.
 */
public class EntryMetadata {
  private final String name;
  private final boolean isHidden;
  private final long lastModified;
  private final long length;
  private final Set<String> allowAcls;
  private final Set<String> denyAcls;

  private EntryMetadata(Builder builder) {

    isHidden = builder.isHidden;
    lastModified = builder.lastModified;
    length = builder.length;
    name = builder.name;
    allowAcls = builder.allowAcls;
    denyAcls = builder.denyAcls;
  }

  public String getName() {
    return name;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public long getLastModified() {
    return lastModified;
  }

  public long getLength() {
    return length;
  }

  public Set<String> getAllowAcls() {
    return allowAcls;
  }

  public Set<String> getDenyAcls() {
    return denyAcls;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    private String name = "";
    /**
     * Defaults to true, so an entry built without basic information is treated as hidden.
     */
    private boolean isHidden = true;
    private long lastModified = 0;
    private long length = 0;
    /**
     * Both defaults are the shared immutable empty set, so the sets stay empty until a security
     * descriptor is applied.
     */
    private Set<String> allowAcls = Collections.emptySet();
    private Set<String> denyAcls = Collections.emptySet();

    public EntryMetadata.Builder withFileNamesInformation(String name) {
      this.name = name;
      return this;
    }

    public EntryMetadata.Builder withStandardInformation(FileStandardInformation fileStandardInformation) {
      // The end of file is the content's byte length (the allocation size is the space reserved on disk).
      length = fileStandardInformation.getEndOfFile();
      return this;
    }

    public EntryMetadata.Builder withBasicInformation(FileBasicInformation basicInformation) {
      // Tests the hidden bit within the attribute bit mask; all other attributes are ignored.
      isHidden =
          EnumWithValue.EnumUtils.isSet(basicInformation.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_HIDDEN);
      // Takes the latest of write, change and creation times in epoch milliseconds. Example: write
      // 1000, change 1500, creation 2000 gives 2000, so a freshly copied file whose creation time
      // is later than its write time reports the copy time.
      lastModified = NumberUtils.max(
          basicInformation.getLastWriteTime().toEpochMillis(),
          basicInformation.getChangeTime().toEpochMillis(),
          basicInformation.getCreationTime().toEpochMillis()
      );

      return this;
    }

    public EntryMetadata.Builder withSecurityDescriptor(SecurityDescriptor securityDescriptor) {
      // Only the DACL's ACEs are used; the owner returned in the same descriptor is not read here.
      List<ACE> aces = securityDescriptor.getDacl().getAces();
      AcesParser acesParser = new AcesParser(aces);
      allowAcls = acesParser.parseAllow();
      denyAcls = acesParser.parseDeny();

      return this;
    }

    public EntryMetadata build() {
      return new EntryMetadata(this);
    }
  }
}
