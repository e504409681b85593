// Not a stand-in: a launcher of UnboundID's in-memory directory server (a real LDAP server) on loopback, loaded from an LDIF file, for trying the LDAP ACLs connector.
package com.ixsadex.stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;
import java.net.InetAddress;

/**
 * {@code LdapLauncher <port> <LDIF file>}: serves the LDIF's entries on 127.0.0.1:port, its first
 * entry's DN as the base DN, with no schema checks (Active Directory's object classes and
 * attributes are taken as they are). Entries with a userPassword can bind with it.
 */
public class LdapLauncher {

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: LdapLauncher <port> <LDIF file>");
      System.exit(2);
    }
    String baseDn;
    try (LDIFReader reader = new LDIFReader(args[1])) {
      baseDn = reader.readEntry().getDN();
    }
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
        Integer.parseInt(args[0]), null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    int entries = server.importFromLDIF(true, args[1]);
    server.startListening();
    System.out.println("LDAP server on ldap://127.0.0.1:" + server.getListenPort() + ", base " + baseDn + ", " + entries
        + " entries");
  }
}
