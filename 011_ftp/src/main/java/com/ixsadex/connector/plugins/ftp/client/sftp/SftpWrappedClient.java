package com.ixsadex.connector.plugins.ftp.client.sftp;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

/**
 * Holds an SSH client together with the SFTP client opened on it
 */
@Slf4j
@Data
@Accessors(fluent = true)
public final class SftpWrappedClient {
  private final SSHClient ssh;
  private final SFTPClient sftp;
}
