/*
 * Validation gets a fresh client from the provider, initializes it and verifies each configured
 * path, and closes the client whatever happens. A connection exception or any runtime exception,
 * whether from building, initializing or checking paths, ends validation with one
 * "connection-error" on the server url. Path failures are instead collected, so one bad path does
 * not hide the others. Error texts join the messages of the whole cause chain.
 */
package com.ixsadex.connector.plugins.ftp.validation;

import com.ixsadex.connector.plugins.ftp.client.Client;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpClientException;
import com.ixsadex.connector.plugins.ftp.exceptions.FtpConnectionException;
import com.ixsadex.connector.plugins.ftp.inject.provider.ValidationClientProvider;
import com.ixsadex.connector.plugins.ftp.wrapper.FtpConfigWrapper;
import com.ixsadex.connector.plugins.ftp.wrapper.ServerConfigWrapper;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Connects and logs in with a client that does not retry, then checks that every configured path
 * exists. A failed login gives one connection error; each missing path gives its own error.
 */
@Slf4j
public class ConfigurationValidator implements ValidationComponent {

  private final FtpConfig config;
  private final ValidationClientProvider clientProvider;
  private final FtpConfigWrapper ftpConfig;
  private final ServerConfigWrapper serverConfig;

  @Inject
  public ConfigurationValidator(FtpConfig config, ValidationClientProvider clientProvider,
                                FtpConfigWrapper ftpConfig, ServerConfigWrapper serverConfig) {
    this.config = config;
    this.clientProvider = clientProvider;
    this.ftpConfig = ftpConfig;
    this.serverConfig = serverConfig;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    // Stays null if the provider throws, so the finally block closes only a client that was
    // obtained.
    Client client = null;
    try {
      // The SFTP client connects when it is built, the FTP client in initClient.
      client = clientProvider.get();
      client.initClient();
      // Paths are checked only after initClient succeeds; a failed path adds an error but does not
      // fail the result by itself.
      return buildResult().withErrors(validatePaths(client)).build();
    } catch (FtpConnectionException | RuntimeException e) {
      log.error("Unable to connect to {}", serverConfig.serverUrl(), e);
      return buildResult().withErrors(new ValidationError("server", serverConfig.serverUrl(), "connection-error",
          "Unable to connect to the server - " + messages(e))).build();
    } finally {
      if (client != null) {
        client.close();
      }
    }
  }

  private List<ValidationError> validatePaths(Client client) {
    final List<ValidationError> errors = new ArrayList<>();
    for (String path : ftpConfig.paths()) {
      try {
        // Only the checked FtpClientException is caught here, so the loop moves on to the next
        // path; a runtime exception leaves the loop and becomes the connection error.
        client.verifyPath(path);
      } catch (FtpClientException e) {
        log.error("Path {} could not be verified", path, e);
        errors.add(new ValidationError("paths", path, "path-not-found", messages(e)));
      }
    }
    return errors;
  }

  /**
   * The messages of the exception and its causes, each one only once.
   */
  private static String messages(Throwable e) {
    final StringBuilder text = new StringBuilder();
    for (Throwable t = e; t != null; t = t.getCause()) {
      // Messages are stripped first, and blank or null ones are skipped.
      final String message = t.getMessage() == null ? null : t.getMessage().strip();
      // This is a substring test, so a cause already quoted by its wrapper is dropped. For
      // example, "list failed: Connection refused" caused by "Connection refused" gives just "list
      // failed: Connection refused".
      if (message != null && !message.isEmpty() && text.indexOf(message) < 0) {
        text.append(text.length() == 0 ? "" : ": ").append(message);
      }
    }
    return text.toString();
  }

  /**
   * Every result, with or without errors, is built against the validated config.
   */
  private ConnectorConfigValidationResult.Builder buildResult() {
    return ConnectorConfigValidationResult.builder(config);
  }
}
