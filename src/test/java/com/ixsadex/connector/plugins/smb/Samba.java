/*
 * Starts smbd and samba-dcerpcd as child processes against a generated smb.conf whose lock, state,
 * cache, private, pid and password-database settings all point into one run folder under dir, so
 * the server's state stays inside that folder. The constructor creates the share folder and
 * config, registers the user's password and the share's deny entry with the command-line tools,
 * refuses to go on if port 445 already answers, then launches both daemons and polls the port
 * until it accepts a connection. close stops both daemons and waits for the port to stop
 * answering, so a later start does not meet the old listener.
 */
package com.ixsadex.connector.plugins.smb;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

/**
 * Debian's samba on 127.0.0.1:445 (the connector has no port setting) with a private smb.conf in a
 * folder of its own: one share "share1" on {@code <dir>/share1} holding NT ACLs (acl_xattr), user root,
 * a share ACL that denies {@link #SHARE_DENIED_SID}, and samba-dcerpcd for the SRVSVC pipe. Needs root.
 * The daemons make process groups of their own (no --no-process-group): on exit they signal their group.
 */
final class Samba implements AutoCloseable {

  static final String SHARE = "share1";
  static final String USER = "root";
  static final String PASSWORD = "secret";
  static final String SHARE_DENIED_SID = "S-1-5-21-1-2-3-1001";

  private final Path dir;
  private final Path shareDir;
  private final Process smbd;
  private final Process dcerpcd;

  private Samba(Path dir) throws IOException, InterruptedException {
    this.dir = dir;
    this.shareDir = Files.createDirectories(dir.resolve(SHARE));
    // createDirectories on run/ncalrpc also creates run; getParent gives the run folder that every
    // state setting below points at.
    Path run = Files.createDirectories(dir.resolve("run/ncalrpc")).getParent();
    // samba-dcerpcd refuses an ncalrpc folder that is not 0755 (as under umask 077)
    Files.setPosixFilePermissions(run.resolve("ncalrpc"), PosixFilePermissions.fromString("rwxr-xr-x"));
    Path conf = dir.resolve("smb.conf");
    Files.writeString(conf, String.join("\n",
        "[global]",
        "server role = standalone server",
        "interfaces = 127.0.0.1",
        "bind interfaces only = yes",
        "smb ports = 445",
        "disable netbios = yes",
        "lock directory = " + run, "state directory = " + run, "cache directory = " + run,
        "private dir = " + run, "pid directory = " + run, "ncalrpc dir = " + run.resolve("ncalrpc"),
        "passdb backend = tdbsam:" + run.resolve("passdb.tdb"),
        "rpc start on demand helpers = no",
        "load printers = no", "printing = bsd", "printcap name = /dev/null", "disable spoolss = yes",
        "[" + SHARE + "]",
        "path = " + shareDir,
        "read only = no",
        "vfs objects = acl_xattr",
        ""));
    run(List.of("smbpasswd", "-c", conf.toString(), "-a", "-s", USER), PASSWORD + "\n" + PASSWORD + "\n");
    run(List.of("sharesec", "-s", conf.toString(), SHARE, "--add", SHARE_DENIED_SID + ":DENIED/0/FULL"), "");
    // The check comes after the tools have run but before the daemons start: if another server
    // already listened, the polling loop below would succeed at once against it.
    if (reachable()) {
      throw new IllegalStateException("127.0.0.1:445 is taken already: stop the smbd that listens there");
    }
    smbd = start(List.of("smbd", "-F", "--debug-stdout", "-s", conf.toString()), "smbd.log");
    dcerpcd = start(List.of("/usr/libexec/samba/samba-dcerpcd", "-F", "--debug-stdout",
        "--libexec-rpcds", "-s", conf.toString()), "samba-dcerpcd.log");
    // Polls every 200 ms for up to 30 seconds; each probe may add up to its own 500 ms connect
    // timeout, so the real wait can be longer.
    long deadline = System.currentTimeMillis() + 30_000;
    while (!reachable()) {
      if (!smbd.isAlive() || System.currentTimeMillis() > deadline) {
        // The caller never receives the half-built object and so cannot close it; both daemons are
        // stopped here before the log is reported.
        close();
        throw new IllegalStateException("smbd did not start: " + Files.readString(dir.resolve("smbd.log")));
      }
      Thread.sleep(200);
    }
  }

  /** Starts samba on a share folder under {@code dir}. */
  static Samba start(Path dir) throws IOException, InterruptedException {
    return new Samba(dir);
  }

  Path shareDir() {
    return shareDir;
  }

  /**
   * The input is written to the tool's stdin and the stream closed so the tool sees end of input;
   * smbpasswd -s reads the password twice from there, sharesec gets an empty input. Output goes to
   * a log named after the command, which is read back into the exception on a nonzero exit.
   */
  private void run(List<String> command, String input) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(dir.resolve(command.get(0) + ".log").toFile()).start();
    p.getOutputStream().write(input.getBytes());
    p.getOutputStream().close();
    if (p.waitFor() != 0) {
      throw new IllegalStateException(command + " failed: " + Files.readString(dir.resolve(command.get(0) + ".log")));
    }
  }

  private Process start(List<String> command, String log) throws IOException {
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
  }

  private static boolean reachable() {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", 445), 500);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void close() throws InterruptedException {
    // Each process is destroyed and then awaited before the next, samba-dcerpcd first and smbd
    // last.
    for (Process p : new Process[] {dcerpcd, smbd}) {
      if (p != null) {
        p.destroy();
        p.waitFor();
      }
    }
    // After the processes exit the port can keep answering for a moment; this waits at most 50 ×
    // 200 ms = 10 s for it to close, so a following constructor's reachable check does not report
    // it as taken.
    for (int i = 0; i < 50 && reachable(); i++) {
      Thread.sleep(200);
    }
  }
}
