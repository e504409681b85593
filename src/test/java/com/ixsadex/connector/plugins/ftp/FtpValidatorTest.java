/*
 * Builds the plugin's validator in a Guice injector made from its own validator modules plus a
 * binding of the FtpConfig generated from the fixture's config, then runs it over each protocol. A
 * wrong password must give exactly one connection error. A list of start paths must give exactly
 * one path-not-found error, for the only path that doesn't exist.
 */
package com.ixsadex.connector.plugins.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Module;
import com.ixsadex.connector.plugins.ftp.config.FtpConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.ValidationError;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin's validator, in an injector of its own modules and the config as the host builds it:
 * a wrong password and a path that doesn't exist, over each protocol.
 */
class FtpValidatorTest {

  @TempDir
  static Path dir;
  static FtpFixture fixture;

  @BeforeAll
  static void start() throws Exception {
    fixture = new FtpFixture(dir);
  }

  @AfterAll
  static void stop() throws Exception {
    fixture.close();
  }

  @Test
  void ftpReportsWrongPasswordAndMissingPath() throws Exception {
    reportsWrongPasswordAndMissingPath("FTP");
  }

  @Test
  void sftpReportsWrongPasswordAndMissingPath() throws Exception {
    reportsWrongPasswordAndMissingPath("SFTP");
  }

  private void reportsWrongPasswordAndMissingPath(String protocol) throws Exception {
    // Only the password is wrong, and the single error must say so in its message.
    List<ValidationError> wrongPassword = validate(protocol, "wrong", "\"paths\": [\"/docs\"]").getErrors();
    assertEquals(1, wrongPassword.size(), wrongPassword::toString);
    assertEquals("connection-error", wrongPassword.get(0).getCode());
    assertTrue(wrongPassword.get(0).getMessage().contains("Authentication failure"), wrongPassword::toString);

    List<ValidationError> missingPath = validate(protocol, FtpFixture.PASSWORD,
        "\"paths\": [\"/docs\", \"/docs/a.txt\", \"/nope\"]").getErrors();
    assertEquals(1, missingPath.size(), missingPath::toString);
    assertEquals("path-not-found", missingPath.get(0).getCode());
    assertEquals("/nope", missingPath.get(0).getValue());
  }

  private ConnectorConfigValidationResult validate(String protocol, String password, String rest) throws Exception {
    ConnectorPlugin plugin = new FTPConnectorPlugin().get();
    FtpConfig config = ModelGenerator.generate(FtpConfig.class, fixture.config(protocol, password, rest));
    // The modules are copied into a new list so the config binding can be added next to them.
    List<Module> modules = new ArrayList<>(plugin.getValidatorModules());
    modules.add(binder -> binder.bind(FtpConfig.class).toInstance(config));
    // The validator class comes from the injector, so it gets the bound FtpConfig and whatever
    // else the plugin's modules provide.
    return Guice.createInjector(modules).getInstance(plugin.getValidatorClass()).validateConfig(() -> true);
  }
}
