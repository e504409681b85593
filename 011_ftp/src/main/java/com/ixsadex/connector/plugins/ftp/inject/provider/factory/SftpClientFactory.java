/*
 * Opens an authenticated SFTP session with sshj and returns it wrapped together with its SSH
 * connection. create() sets up host key verification and timeouts on a new SSHClient and connects.
 * It then authenticates by password or private key, as the auth configuration selects, and opens
 * the SFTP channel. If anything fails after the socket is open, the SSH connection is closed
 * before the error propagates. getFileKeyProvider turns a private key held as text into an sshj
 * key provider, detecting its format and applying a passphrase when one is configured.
 */
package com.ixsadex.connector.plugins.ftp.inject.provider.factory;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.ftp.client.sftp.SftpWrappedClient;
import com.ixsadex.connector.plugins.ftp.exceptions.AuthenticationException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionRuntimeException;
import com.ixsadex.connector.plugins.ftp.wrapper.AuthConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ConnectionConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.PublicKeyConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.Factory;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.FingerprintVerifier;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;

import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.FileKeyProvider;
import net.schmizz.sshj.userauth.keyprovider.KeyFormat;
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;

@Slf4j
public class SftpClientFactory implements ClientFactory<SftpWrappedClient> {
  private final ServerConfigWrapper serverWrapper;
  private final AuthConfigWrapper authWrapper;
  private final ConnectionConfigWrapper connectionWrapper;

  @Inject
  public SftpClientFactory(
      ConnectionConfigWrapper connectionWrapper,
      ServerConfigWrapper serverWrapper,
      AuthConfigWrapper authWrapper
  ) {
    this.serverWrapper = serverWrapper;
    this.authWrapper = authWrapper;
    this.connectionWrapper = connectionWrapper;
  }

  @Override
  public SftpWrappedClient create() {
    try {
      SSHClient ssh = new SSHClient();
      
      // Configure host key verifier for security
      configureHostKeyVerifier(ssh);
      
      // Set connection and data timeouts
      ssh.setConnectTimeout(connectionWrapper.connectionTimeout());
      // dataTimeout becomes the socket read timeout for the whole SSH session, not only for file
      // transfers.
      ssh.setTimeout(connectionWrapper.dataTimeout());
      
      // The verifier and timeouts are set first because connect() performs the handshake in which
      // sshj checks the host key.
      connect(ssh);
      try {
        authenticate(ssh);
        // The SFTP subsystem is opened only after authentication succeeds. A failure here also
        // falls into the disconnect below.
        SFTPClient sftp = ssh.newSFTPClient();
        log.info("SFTP client successfully initialized");
        return new SftpWrappedClient(ssh, sftp);
      } catch (Exception e) {
        try {
          ssh.disconnect();
        } catch (IOException suppressed) {
          // A failing disconnect is attached as suppressed, so the original authentication or
          // channel error stays the one thrown.
          e.addSuppressed(suppressed);
        }
        throw e;
      }
    } catch (FtpConnectionException | IOException e) {
      log.error("Failed to connect to server: {}", serverWrapper.serverUrl(), e);
      // Only the message and the cause of the caught exception are carried into the runtime
      // exception, not the exception itself.
      throw new FtpConnectionRuntimeException(e.getMessage(), e.getCause());
    }
  }

  /**
   * Configures the host key verifier based on whether a trusted host key is provided.
   * If a trusted host key fingerprint is configured, it will be used for verification.
   * Otherwise, falls back to the host keys listed in the user's known_hosts files.
   */
  private void configureHostKeyVerifier(SSHClient ssh) {
    String trustedHostKey = serverWrapper.trustedHostKey();
    
    // Null and empty both count as no fingerprint, so either one falls through to known_hosts
    // verification.
    if (!Strings.isNullOrEmpty(trustedHostKey)) {
      // Use FingerprintVerifier to verify against the trusted host key
      log.info("Using trusted host key fingerprint verification for SFTP connection");
      HostKeyVerifier verifier = FingerprintVerifier.getInstance(trustedHostKey);
      ssh.addHostKeyVerifier(verifier);
    } else {
      // No trusted host key configured - verify against the known_hosts files
      log.info("No trusted host key configured. Verifying host key against known_hosts files.");
      try {
        // The loaded known_hosts entries become the verifier set. A host key not matching them
        // fails the handshake inside connect().
        ssh.loadKnownHosts();
      } catch (IOException e) {
        log.warn("Could not load known_hosts files; host key cannot be verified without a trusted host key: {}",
            e.getMessage());
      }
    }
  }

  private void connect(SSHClient ssh) throws FtpConnectionException {
    try {
      // Unlike the FTP path there is no reply code to check. sshj raises an IOException for
      // refused connections or a failed key exchange, including a rejected host key.
      ssh.connect(serverWrapper.hostname(), serverWrapper.port());
      log.info("Successfully connected to the server: {}", serverWrapper.serverUrl());
    } catch (UnknownHostException e) {
      throw new FtpConnectionException("UnknownHost", e);
    } catch (IOException e) {
      throw new FtpConnectionException("Connection failure. " + e.getMessage(), e);
    }
  }

  public void authenticate(SSHClient ssh) throws AuthenticationException, IOException {
    try {
      if (authWrapper.usePublicKeyAuth()) {
        authenticateWithPublicKey(ssh);
      } else {
        authenticateWithPassword(ssh);
      }
      // The explicit check covers auth calls that return without throwing but leave the session
      // unauthenticated.
      if (!ssh.isAuthenticated()) {
        throw new AuthenticationException();
      }
      log.info("Successfully authenticated to the server: {}", serverWrapper.serverUrl());
    } catch (UserAuthException e) {
      log.error("Authentication failed for server: {}", serverWrapper.serverUrl());
      // Callers receive an AuthenticationException built with no arguments. The log line above
      // records only the server URL.
      throw new AuthenticationException();
    }
  }

  /**
   * Authenticates using password-based authentication.
   */
  private void authenticateWithPassword(SSHClient ssh) throws IOException {
    String username = authWrapper.passAuthWrapper().username();
    String password = authWrapper.passAuthWrapper().password();
    // Only the username is logged; the password is passed straight to sshj.
    log.info("Authenticating with password for user: {}", username);
    ssh.authPassword(username, password);
  }

    protected void authenticateWithPublicKey(SSHClient ssh) throws IOException {
        PublicKeyConfigWrapper publicKeyConfig = authWrapper.publicKeyAuthWrapper();
        String username = publicKeyConfig.username();

        FileKeyProvider keyProvider = getFileKeyProvider(ssh, publicKeyConfig, username);

        ssh.authPublickey(username, keyProvider);
    }

    FileKeyProvider getFileKeyProvider(SSHClient ssh, PublicKeyConfigWrapper publicKeyConfig, String username) throws IOException {
        // Load the private key
        String privateKey = publicKeyConfig.privateKey();

        log.info("Authenticating with SSH public key for user: {}", username);

        // Handle escaped newlines in the key (convert literal \n sequences to actual newlines)
        if (privateKey.contains("\\n")) {
            log.debug("Converting escaped newlines to actual newlines in private key");
            privateKey = privateKey.replace("\\n", "\n");
        }

        // Auto-detect the key format
        KeyFormat format = KeyProviderUtil.detectKeyFileFormat(privateKey, false);
        log.debug("Detected private key format: {}", format);

        // Get the appropriate FileKeyProvider for the detected format
        FileKeyProvider keyProvider = Factory.Named.Util.create(
                ssh.getTransport().getConfig().getFileKeyProviderFactories(),
                format.toString());

        // The provider is looked up by name, using the detected format's string, among the key
        // provider factories in the transport config. A format with no registered factory ends
        // here with an SSHException.
        if (keyProvider == null) {
            throw new SSHException("No provider available for " + format + " key format");
        }

        // Handle passphrase for encrypted private keys
        if (publicKeyConfig.hasPassphrase()) {
            log.debug("Private key is encrypted, using passphrase");
            // createOneOff hands over the passphrase once, with no retry if it is wrong.
            PasswordFinder passwordFinder = PasswordUtils.createOneOff(publicKeyConfig.passphrase().toCharArray());
            keyProvider.init(new StringReader(privateKey), passwordFinder);
        } else {
            log.debug("Private key is not encrypted");
            keyProvider.init(new StringReader(privateKey));
        }

        return keyProvider;
    }
}
