// Stands in for a Solr server to try the Solr connector (026_solr) on: starts a real one-node SolrCloud
// (solr-test-framework's MiniSolrCloudCluster), SolrLauncher <port> <data folder>.
package com.ixsadex.stubs.solr;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.embedded.JettyConfig;

/**
 * The data folder holds the config set in {@code conf/} and one {@code <collection>.json} file per
 * collection: a JSON array of documents. Solr listens on {@code http://127.0.0.1:<port>/solr/}, its
 * ZooKeeper on {@code 127.0.0.1:<port + 1000>/solr} (port 0: both on free ports).
 */
public final class SolrLauncher {

  private SolrLauncher() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: SolrLauncher <port> <data folder>");
      System.exit(2);
    }
    MiniSolrCloudCluster cluster = start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("Solr URL: " + cluster.getJettySolrRunner(0).getBaseUrl() + "/");
    System.out.println("ZooKeeper hosts: " + cluster.getZkServer().getZkAddress());
    System.out.println("Ctrl-C stops it.");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        cluster.shutdown();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    Thread.currentThread().join();
  }

  /** Starts Solr and its ZooKeeper, creates and fills the data folder's collections; shutdown() stops both. */
  public static MiniSolrCloudCluster start(int port, Path dataFolder) throws Exception {
    Path work = Files.createTempDirectory("solr-launcher");
    ZkTestServer zk = new ZkTestServer(work.resolve("zookeeper"), port == 0 ? 0 : port + 1000);
    zk.run();
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, work, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML,
        JettyConfig.builder().setPort(port).build(), zk, true);
    cluster.uploadConfigSet(dataFolder.resolve("conf"), "conf");
    try (Stream<Path> files = Files.list(dataFolder)) {
      for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
        String collection = file.getFileName().toString().replaceFirst("\\.json$", "");
        CollectionAdminRequest.createCollection(collection, "conf", 1, 1).process(cluster.getSolrClient());
        cluster.waitForActiveCollection(collection, 30, TimeUnit.SECONDS, 1, 1);
        cluster.getSolrClient().add(collection, documents(file));
        cluster.getSolrClient().commit(collection);
      }
    }
    return cluster;
  }

  private static List<SolrInputDocument> documents(Path file) throws IOException {
    List<Map<String, Object>> docs = new Gson().fromJson(Files.readString(file),
        new TypeToken<List<Map<String, Object>>>() {}.getType());
    List<SolrInputDocument> out = new ArrayList<>();
    for (Map<String, Object> doc : docs) {
      SolrInputDocument d = new SolrInputDocument();
      doc.forEach((name, value) -> d.addField(name,
          value instanceof Double n && n == Math.rint(n) ? (Object) n.longValue() : value));
      out.add(d);
    }
    return out;
  }
}
