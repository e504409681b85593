/*
 * Runs the SMB connector plugin through Host against one Samba server started for the whole class,
 * and checks the lines Host returns: the validation line first, then content, document, skip and
 * delete lines with their ids, sizes, ACL fields and conditions. The whole-share test runs the
 * crawl twice with one state file, so the second run shows unchanged files skipped and removed
 * ones deleted. All tests share the one share folder, so files written by one test are seen by
 * another's crawl unless removed. denyRead edits a file's NT ACL over SMB with smbj, giving the
 * connector an explicit file-level deny to read.
 */
package com.ixsadex.connector.plugins.smb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hierynomus.msdtyp.ACL;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.SID;
import com.hierynomus.msdtyp.SecurityDescriptor;
import com.hierynomus.msdtyp.SecurityInformation;
import com.hierynomus.msdtyp.ace.ACE;
import com.hierynomus.msdtyp.ace.AceFlags;
import com.hierynomus.msdtyp.ace.AceTypes;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskShare;
import com.ixsadex.fusion.connector.host.Host;
import com.ixsadex.fusion.connector.host.LocalBlobResourceClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crawl job and the validator through the host stand-in, against samba on loopback. */
class WindowsSharePluginTest {

  /**
   * The SID denyRead puts on a.txt; it differs from Samba.SHARE_DENIED_SID so the file-level and
   * share-level sources of deny entries can be told apart in denyAcls.
   */
  private static final String FILE_DENIED_SID = "S-1-5-21-1-2-3-1002";

  @TempDir
  static Path dir;

  private static Samba samba;

  @BeforeAll
  static void startSamba() throws Exception {
    samba = Samba.start(dir.resolve("samba"));
  }

  @AfterAll
  static void stopSamba() throws Exception {
    samba.close();
  }

  /**
   * shares and limitDocument are spliced in as raw JSON text, so callers must pass well-formed
   * JSON fragments.
   */
  private static String config(String shares, String limitDocument) {
    return """
        {"id": "smb", "properties": {
          "authentication": {"username": "%s", "password": "%s"},
          "server": {"serverName": "127.0.0.1", "shares": %s},
          "connection": {"connectTimeout": 30},
          "security": {"enabled": true},
          "limitDocument": %s}}
        """.formatted(Samba.USER, Samba.PASSWORD, shares, limitDocument);
  }

  /**
   * Gson parses the JSON into nested maps with numbers as Double. Host runs the plugin once with
   * blobs under dir and returns every emitted line, the validation line first; a null state path
   * runs without saved state.
   */
  private static List<Map<String, Object>> run(String config, Path state) {
    Map<String, Object> data = new Gson().fromJson(config, new TypeToken<Map<String, Object>>() {}.getType());
    return new Host(WindowsSharePlugin.class, data, new LocalBlobResourceClient(dir.resolve("blobs")), state,
        System.out).run();
  }

  private static String file(String path) {
    return "file-smb://127.0.0.1/" + Samba.SHARE + "/" + path;
  }

  private static String folder(String path) {
    return "folder-smb://127.0.0.1/" + Samba.SHARE + "/" + path;
  }

  /**
   * Returns the first line of that kind and id; the failure message carries every line, so a
   * missing item shows what was emitted instead.
   */
  private static Map<String, Object> item(List<Map<String, Object>> lines, String kind, String id) {
    return lines.stream().filter(l -> kind.equals(l.get("kind")) && id.equals(l.get("id"))).findFirst()
        .orElseThrow(() -> new AssertionError("no " + kind + " " + id + " in " + lines));
  }

  /**
   * Ids are sorted, so assertions compare against sorted lists whatever order the plugin emitted
   * them in.
   */
  private static List<String> ids(List<Map<String, Object>> lines, String kind) {
    return lines.stream().filter(l -> kind.equals(l.get("kind"))).map(l -> (String) l.get("id"))
        .sorted().collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> fields(Map<String, Object> line) {
    return (Map<String, Object>) line.get("fields");
  }

  /** Adds an explicit deny-read ACE for the SID to the file's NT ACL, as a Windows admin would. */
  private static void denyRead(String path, String sid) throws Exception {
    // The new deny ACE goes first, ahead of the ACEs read back from the file, and the whole DACL
    // is written again; only DACL security information is asked for and set, so owner and group
    // are not touched, and DP marks the descriptor as carrying a DACL.
    try (SMBClient client = new SMBClient(); Connection connection = client.connect("127.0.0.1")) {
      DiskShare share = (DiskShare) connection.authenticate(
          new AuthenticationContext(Samba.USER, Samba.PASSWORD.toCharArray(), null)).connectShare(Samba.SHARE);
      EnumSet<SecurityInformation> dacl = EnumSet.of(SecurityInformation.DACL_SECURITY_INFORMATION);
      List<ACE> aces = new ArrayList<>();
      aces.add(AceTypes.accessDeniedAce(EnumSet.noneOf(AceFlags.class), EnumSet.of(AccessMask.FILE_READ_DATA),
          SID.fromString(sid)));
      aces.addAll(share.getSecurityInfo(path, dacl).getDacl().getAces());
      share.setSecurityInfo(path, dacl, new SecurityDescriptor(EnumSet.of(SecurityDescriptor.Control.DP),
          null, null, null, new ACL(ACL.ACL_REVISION, aces)));
    }
  }

  @Test
  void crawlsTheShareThenSkipsUnchangedFilesAndDeletesRemovedOnes() throws Exception {
    Path share = samba.shareDir();
    Files.writeString(share.resolve("a.txt"), "hello\n");
    // Gives others read access whatever the umask, which the Everyone (s-1-1-0) check on a.txt's
    // acls below relies on.
    Files.setPosixFilePermissions(share.resolve("a.txt"), PosixFilePermissions.fromString("rw-r--r--"));
    Files.createDirectories(share.resolve("docs/sub"));
    Files.writeString(share.resolve("docs/keep.txt"), "keep");
    Files.write(share.resolve("docs/big.bin"), new byte[5000]);
    Files.writeString(share.resolve("docs/sub/notes.md"), "# notes");
    Files.createDirectories(share.resolve("old"));
    Files.writeString(share.resolve("old/gone.txt"), "gone");
    denyRead("a.txt", FILE_DENIED_SID);
    // With maxSizeBytes 4096 the 5000-byte big.bin becomes a too-large skip, the md exclusion
    // turns notes.md into an excluded-extension skip, and indexFolderMetadata makes each folder a
    // document line.
    String config = config("[{\"shareName\": \"" + Samba.SHARE + "\"}]",
        "{\"maxSizeBytes\": 4096, \"excludedFileExtensions\": [\"md\"], \"indexFolderMetadata\": true}");
    Path state = dir.resolve("crawl.state.json");

    // First run with a fresh state file: only a.txt, keep.txt and gone.txt pass the limits and
    // become content.
    List<Map<String, Object>> first = run(config, state);
    assertEquals(List.of(), first.get(0).get("errors"));
    assertEquals(List.of("file-smb://127.0.0.1/share1/a.txt", "file-smb://127.0.0.1/share1/docs/keep.txt",
        "file-smb://127.0.0.1/share1/old/gone.txt"), ids(first, "content"));
    Map<String, Object> a = item(first, "content", file("a.txt"));
    assertEquals(6, a.get("size"));
    assertEquals("hello\n", a.get("head"));
    assertEquals(6.0, ((Number) fields(a).get("size")).doubleValue());
    assertTrue(((List<?>) a.get("acls")).contains("s-1-1-0"), "Everyone may read: " + a.get("acls"));
    // a.txt carries both the share's deny SID and the file's own, lower-cased; sorted, the share
    // SID ending in 1001 comes before the file SID ending in 1002.
    assertEquals(List.of(Samba.SHARE_DENIED_SID.toLowerCase(), FILE_DENIED_SID.toLowerCase()),
        ((List<?>) a.get("denyAcls")).stream().map(String::valueOf).sorted().toList());
    assertEquals(List.of("s-1-1-0"), fields(a).get("_lw_share_acl_ss"));
    assertEquals(List.of(Samba.SHARE_DENIED_SID.toLowerCase()), item(first, "content", file("docs/keep.txt")).get("denyAcls"));
    assertEquals(List.of("s-1-1-0"), fields(item(first, "document", folder("docs/sub"))).get("_lw_share_acl_ss"));
    assertEquals(List.of("too-large"), item(first, "skip", file("docs/big.bin")).get("conditions"));
    assertEquals(List.of("excluded-extension"), item(first, "skip", file("docs/sub/notes.md")).get("conditions"));

    // Removes a file at the top and a whole folder, then runs again with the same state file so
    // the plugin can compare against the first run.
    Files.delete(share.resolve("a.txt"));
    Files.delete(share.resolve("old/gone.txt"));
    Files.delete(share.resolve("old"));
    List<Map<String, Object>> second = run(config, state);
    // Nothing is new or changed since the first run, so the second run emits no content at all.
    assertEquals(List.of(), ids(second, "content"));
    assertEquals(List.of("not_modified"), item(second, "skip", file("docs/keep.txt")).get("conditions"));
    // (the path input of the removed folder also ends as a file input, so "file-smb://.../old" is deleted too)
    assertTrue(ids(second, "delete").containsAll(List.of("file-smb://127.0.0.1/share1/a.txt",
        "file-smb://127.0.0.1/share1/old/gone.txt", "folder-smb://127.0.0.1/share1/old")), ids(second, "delete").toString());
  }

  @Test
  void configuredPathsAreCrawledAndFoldersSkippedWhenFolderMetadataIsNotIndexed() throws Exception {
    Files.createDirectories(samba.shareDir().resolve("only/inner"));
    Files.writeString(samba.shareDir().resolve("only/inner/x.txt"), "x");
    Files.writeString(samba.shareDir().resolve("outside.txt"), "outside");
    try {
      // paths limits the crawl to the folder only, so outside.txt yields no line; with
      // indexFolderMetadata false each folder becomes a skip line rather than a document.
      List<Map<String, Object>> lines = run(config("[{\"shareName\": \"share1\", \"paths\": [\"only\"]}]",
          "{\"indexFolderMetadata\": false}"), null);
      assertEquals(List.of(file("only/inner/x.txt")), ids(lines, "content"));
      assertEquals(List.of(), ids(lines, "document"));
      assertEquals(List.of("Skip folder indexation"), item(lines, "skip", folder("only")).get("conditions"));
      assertEquals(List.of("Skip folder indexation"), item(lines, "skip", folder("only/inner")).get("conditions"));
    } finally {
      // the whole-share crawl of the other test must not meet these
      Files.delete(samba.shareDir().resolve("only/inner/x.txt"));
      Files.delete(samba.shareDir().resolve("only/inner"));
      Files.delete(samba.shareDir().resolve("only"));
      Files.delete(samba.shareDir().resolve("outside.txt"));
    }
  }

  @Test
  void validatorReportsAnEmptyShareListAndAShareThatDoesNotExist() {
    // The first line is the validation result: an empty share list fails on field
    // shared-properties with value-required, while a share that does not exist fails to connect
    // and the message carries the SMB status STATUS_BAD_NETWORK_NAME.
    Map<String, Object> empty = run(config("[]", "{}"), null).get(0);
    assertEquals("validation", empty.get("kind"));
    assertEquals(List.of(Map.of("field", "shared-properties", "code", "value-required")),
        errors(empty, "field", "code"));
    Map<String, Object> missing = run(config("[{\"shareName\": \"nosuch\"}]", "{}"), null).get(0);
    assertEquals(List.of(Map.of("code", "connection-error")), errors(missing, "code"));
    assertTrue(String.valueOf(missing.get("errors")).contains("STATUS_BAD_NETWORK_NAME"), missing.toString());
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> errors(Map<String, Object> validation, String... keys) {
    return ((List<Map<String, Object>>) validation.get("errors")).stream()
        .map(e -> List.of(keys).stream().collect(Collectors.toMap(k -> k, e::get)))
        .collect(Collectors.toList());
  }
}
