package com.ixsadex.connector.plugins.ftp.fetcher.filter;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.wrapper.LimitDocumentWrapper;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Filters FTP files based on size constraints (min/max bytes).
 */
@Slf4j
public class FileSizeFilter {

  /**
   * These limits are ints while fileSize is a long, so the long comparison cannot overflow.
   */
  private final int minSizeBytes;
  private final int maxSizeBytes;

  @Inject
  public FileSizeFilter(final LimitDocumentWrapper limitDocumentWrapper) {
    this.minSizeBytes = limitDocumentWrapper.minSizeBytes();
    this.maxSizeBytes = limitDocumentWrapper.maxSizeBytes();
  }

  /**
   * Check if the file should be included based on size constraints.
   *
   * Files are filtered if their size is:
   * - Below minimum: size < minSizeBytes
   * - Above maximum: size > maxSizeBytes
   *
   * Special case: maxSizeBytes = 0 means no upper limit (all large files pass).
   *
   * @param ftpItem The FTP item to check
   * @return true if the file should be included, false if it should be filtered
   */
  public boolean shouldInclude(final FtpItem ftpItem) {
    // Zero or negative limits disable that bound, and a size equal to a limit passes. Example:
    // with min 100 and max 0, a 5 MB file is kept and a 50-byte file is dropped.
    final long fileSize = ftpItem.size();

    // Check minimum size constraint
    if (minSizeBytes > 0 && fileSize < minSizeBytes) {
      log.debug("Skipping file {} (size: {} bytes) - below minimum size of {} bytes",
                ftpItem.path(), fileSize, minSizeBytes);
      return false;
    }

    // Check maximum size constraint (0 means unlimited)
    if (maxSizeBytes > 0 && fileSize > maxSizeBytes) {
      log.debug("Skipping file {} (size: {} bytes) - exceeds maximum size of {} bytes",
                ftpItem.path(), fileSize, maxSizeBytes);
      return false;
    }

    return true;
  }
}
