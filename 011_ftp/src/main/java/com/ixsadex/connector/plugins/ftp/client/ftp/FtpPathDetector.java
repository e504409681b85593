/*
 * Resolves a remote path to a file FtpItem, or returns the caller's default item when the path
 * cannot be confirmed as a file. detect takes the MLST route when the server advertises that
 * feature and otherwise falls back to LIST calls, all on the connected FTPClient passed in.
 */
package com.ixsadex.connector.plugins.ftp.client.ftp;

import com.ixsadex.connector.plugins.ftp.client.object.FtpItem;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.helper.PathHelper;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

@Slf4j
public class FtpPathDetector {

  public FtpItem detect(FTPClient ftpClient, String path, FtpItem defaultInfo) throws IOException, FtpConnectionException {
    if (ftpClient.hasFeature("MLST")) {
      return retrieveItemWithMlst(ftpClient, path, defaultInfo);
    } else {
      return retrieveItemWithList(ftpClient, path, defaultInfo);
    }
  }

  private FtpItem retrieveItemWithMlst(FTPClient ftpClient, String path, FtpItem defaultInfo)
      throws FtpConnectionException, IOException {
    FTPFile file = ftpClient.mlistFile(path);
    if (file != null) {
      return new FtpItem(path, PathHelper.getFileName(path), file);
    } else {
      // When mlistFile returns null, the reply code decides: a 4xx code such as 450 is a transient
      // failure and throws so the caller can retry, while a permanent one such as 550 is only
      // logged and defaultInfo is returned.
      int replyCode = ftpClient.getReplyCode();
      String replyString = ftpClient.getReplyString();

      log.info("Path {} was not verified - {} ({}). It does not exist or does not have permissions", path, replyString,
          replyCode);

      if (replyCode >= 400 && replyCode < 500) {
        throw new FtpConnectionException(
            "Temporary failure accessing path: " + path + " - " + replyString, replyCode);
      }

      return defaultInfo;
    }
  }

  private FtpItem retrieveItemWithList(FTPClient ftpClient, String path, FtpItem defaultInfo) throws IOException {
    log.info("MLST not supported for path {}. Using LIST fallback.", path);
    String fileName = PathHelper.getFileName(path);
    FTPFile[] directList = ftpClient.listFiles(path);
    // A LIST on a directory holding a single file with the directory's own name, for example
    // /data/report containing report, also yields one matching file entry; the parent listing
    // check confirms the name really is a file in its parent.
    if (directList != null && directList.length == 1 &&
        fileName.equals(directList[0].getName()) &&
        directList[0].isFile() &&
        isInParentList(ftpClient, fileName, PathHelper.getParentPath(path))) {
      log.info("Path {} detected as FILE", path);
      return new FtpItem(path, fileName, directList[0]);
    } else {
      log.info("Path {} is not detected as FILE. MLST not supported.", path);
      return defaultInfo;
    }
  }

  private boolean isInParentList(FTPClient ftpClient, String fileName, String parentPath) throws IOException {
    FTPFile[] parentList = ftpClient.listFiles(parentPath);
    if (parentList != null) {
      for (FTPFile f : parentList) {
        if (fileName.equals(f.getName()) && f.isFile()) {
          log.info("File name {} found in parent directory listing as FILE", fileName);
          return true;
        }
      }
    }
    return false;
  }

}
