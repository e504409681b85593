// Stand-in for the connector host: loads a plugin, materialises its config, runs its validator and drives its fetchers.
package com.ixsadex.fusion.connector.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.AccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.GraphAccessControlBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginProvider;
import com.ixsadex.fusion.connector.plugin.api.resource.BlobResourceClient;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.ModelGenerator;
import com.ixsadex.fusion.schema.ValidationError;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One run: the validator (isRun true), then per fetcher start, a fetch per checkpoint kept in the
 * state file by the previous run (or, when it kept none, a fetch with no id), a fetch per item it kept,
 * a fetch per candidate emitted (the same id and metadata only once; a candidate for an item handed
 * back from the previous run is that item, which keeps its stored metadata, as in the crawl
 * database; a stored checkpoint stands in for the candidate of the same id), then stop. What is
 * emitted later for a kept item is merged into its stored metadata. Every
 * emitted item is printed as one JSON line.
 */
public class Host {

  private static final Logger log = LoggerFactory.getLogger(Host.class);
  private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
      .serializeSpecialFloatingPointValues().create();
  private static final Gson STATE_JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .disableHtmlEscaping().serializeSpecialFloatingPointValues().setPrettyPrinting().create();

  private final ConnectorPlugin plugin;
  private final PluginWrapper wrapper;
  private final ConnectorConfig<?> config;
  private final BlobResourceClient blobs;
  private final Path stateFile;
  private final PrintStream out;
  private final List<Map<String, Object>> lines = new ArrayList<>();

  /** What the state file keeps per fetcher: checkpoints (id to metadata) and items (id to kind and metadata). */
  static class FetcherState {
    Map<String, Map<String, Object>> checkpoints = new LinkedHashMap<>();
    Map<String, StoredItem> items = new LinkedHashMap<>();
  }

  record StoredItem(String kind, Map<String, Object> metadata) {}

  /**
   * @param providerClass a ConnectorPluginProvider or ConnectorPluginModule class
   * @param configData    the whole datasource config, e.g. {"id": "ds1", "properties": {...}}
   * @param stateFile     where the checkpoints and items are kept between runs; null: none
   * @param out           where the JSON lines go
   */
  public Host(Class<?> providerClass, Map<String, Object> configData, BlobResourceClient blobs, Path stateFile,
      PrintStream out) {
    if (ConnectorPluginModule.class.isAssignableFrom(providerClass)) {
      this.wrapper = new PluginWrapper(new DefaultPluginManager(), new DefaultPluginDescriptor(providerClass.getSimpleName(), "",
          providerClass.getName(), "0.0.0", "", "", ""), null, providerClass.getClassLoader());
      this.plugin = ((ConnectorPluginModule) Guice.createInjector(b -> b.bind(PluginWrapper.class).toInstance(wrapper))
          .getInstance(providerClass)).getConnectorPlugin();
    } else {
      this.wrapper = null;
      this.plugin = ((ConnectorPluginProvider) Guice.createInjector().getInstance(providerClass)).get();
    }
    this.config = ModelGenerator.generate(plugin.getConfigClass(), configData);
    this.blobs = blobs;
    this.stateFile = stateFile;
    this.out = out;
  }

  /**
   * The runner's way: the state file is the system property host.stateFile (default
   * {@code <config file>.state.json}), the blob folder host.blobDir (default "blobs" beside the config file).
   */
  public static Host fromFiles(String providerClass, Path configFile) throws ClassNotFoundException {
    Path dir = configFile.toAbsolutePath().getParent();
    Path blobDir = Path.of(System.getProperty("host.blobDir", dir.resolve("blobs").toString()));
    Path state = Path.of(System.getProperty("host.stateFile", configFile + ".state.json"));
    return new Host(Class.forName(providerClass), readJson(configFile), new LocalBlobResourceClient(blobDir), state,
        System.out);
  }

  /** A JSON object file as a map (numbers are doubles). */
  public static Map<String, Object> readJson(Path file) {
    try {
      return new Gson().fromJson(Files.readString(file), new TypeToken<Map<String, Object>>() {}.getType());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public ConnectorPlugin getPlugin() {
    return plugin;
  }

  public ConnectorConfig<?> getConfig() {
    return config;
  }

  /** Runs the validator and every fetcher; returns the lines printed, as maps. */
  public List<Map<String, Object>> run() {
    lines.clear();
    String runId = UUID.randomUUID().toString();
    log.info("Run {} of {} (security spec: {})", runId, plugin.getConfigClass().getName(), plugin.getSecuritySpec());
    validate();
    Map<String, FetcherState> state = readState();
    plugin.getFetchers().forEach((fetcherId, spec) -> crawl(fetcherId, spec,
        state.computeIfAbsent(fetcherId, k -> new FetcherState()), runId));
    writeState(state);
    return new ArrayList<>(lines);
  }

  private void validate() {
    if (plugin.getValidatorClass() == null) {
      return;
    }
    ValidationComponent validator = injector(plugin.getValidatorModules()).getInstance(plugin.getValidatorClass());
    ConnectorConfigValidationResult result = validator.validateConfig(() -> true);
    List<Object> errors = new ArrayList<>();
    for (ValidationError e : result.getErrors()) {
      Map<String, Object> error = new LinkedHashMap<>();
      error.put("field", e.getField());
      error.put("value", plain(e.getValue()));
      error.put("code", e.getCode());
      error.put("message", e.getMessage());
      errors.add(error);
    }
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("kind", "validation");
    line.put("errors", errors);
    line.put("warnings", result.getWarnings());
    print(line);
  }

  private void crawl(String fetcherId, ConnectorPlugin.FetcherSpec spec, FetcherState state, String runId) {
    ContentFetcher fetcher = injector(spec.modules()).getInstance(spec.fetcherClass());
    log.info("Starting fetcher {} ({})", fetcherId, spec.fetcherClass().getName());
    fetcher.start(StartResult::new);
    Deque<FetchInput> queue = new ArrayDeque<>();
    Set<String> seen = new HashSet<>();
    Set<String> handedBack = new HashSet<>(state.items.keySet());
    if (state.checkpoints.isEmpty()) {
      queue.add(new FetchInput.Builder(null).build());
    }
    // A crawl resumes from its checkpoints: they stand for the fetch with no id.
    new LinkedHashMap<>(state.checkpoints).forEach((id, metadata) -> offer(queue, seen, id, metadata, Map.of()));
    new LinkedHashMap<>(state.items).forEach((id, item) -> offer(queue, seen, id, item.metadata(), Map.of()));
    while (true) {
      FetchInput input;
      synchronized (this) {
        input = queue.poll();
      }
      if (input == null) {
        break;
      }
      try {
        fetcher.fetch(new Context(input, runId, item -> emitted(fetcherId, item, state, queue, seen, handedBack)));
      } catch (RuntimeException e) {
        log.error("Fetcher {} failed on {}", fetcherId, input, e);
      }
    }
    fetcher.stop(StopResult::new);
    log.info("Stopped fetcher {}", fetcherId);
  }

  private void offer(Deque<FetchInput> queue, Set<String> seen, String id, Map<String, Object> metadata,
      Map<String, Object> fields) {
    if (seen.add(id + "\u0000" + JSON.toJson(metadata))) {
      queue.add(new FetchInput.Builder(id).metadata(metadata).fields(fields).build());
    }
  }

  @SuppressWarnings("unchecked")
  private synchronized void emitted(String fetcherId, EmittedItem item, FetcherState state, Deque<FetchInput> queue,
      Set<String> seen, Set<String> handedBack) {
    Map<String, Object> fields = (Map<String, Object>) plain(item.fields.map);
    Map<String, Object> metadata = (Map<String, Object>) plain(item.metadata.map);
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("kind", item.kind);
    line.put("fetcher", fetcherId);
    line.put("id", item.id);
    line.put("fields", fields);
    line.put("metadata", metadata);
    item.settings.forEach((k, v) -> line.put(k, plain(v)));
    if (item.content != null) {
      readContent(item.content, line);
    }
    print(line);

    boolean isTransient = Boolean.TRUE.equals(item.settings.get("transient"));
    boolean known = item.kind.equals("candidate") && handedBack.contains(item.id);
    switch (item.kind) {
      case "checkpoint" -> {
        state.checkpoints.put(item.id, metadata);
        state.items.remove(item.id);
      }
      case "delete" -> {
        if (item.id != null) {
          state.items.remove(item.id);
          state.checkpoints.remove(item.id);
        }
      }
      case "delete-access-control" -> { }
      default -> {
        // The crawl database holds what came in as a (non-transient) candidate; what is emitted for
        // such an item later (its content, document, skip...) updates it: the new keys are merged
        // into what it kept (new keys win).
        StoredItem previous = item.id == null ? null : state.items.get(item.id);
        boolean newItem = item.kind.equals("candidate") && !isTransient && !known;
        if (item.id != null && (newItem || previous != null && !known) && !state.checkpoints.containsKey(item.id)) {
          Map<String, Object> kept = new LinkedHashMap<>(previous != null ? previous.metadata() : Map.of());
          kept.putAll(metadata);
          state.items.put(item.id, new StoredItem(item.kind, kept));
        }
      }
    }
    // A stored checkpoint stands in for a candidate of the same id (the crawl resumes from it).
    if (item.kind.equals("candidate") && !known && !state.checkpoints.containsKey(item.id)) {
      offer(queue, seen, item.id, metadata, fields);
    }
  }

  private static void readContent(Supplier<InputStream> content, Map<String, Object> line) {
    try (InputStream in = content.get()) {
      byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
      line.put("size", bytes.length);
      line.put("head", new String(bytes, 0, Math.min(64, bytes.length), StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      line.put("contentError", e.toString());
    }
  }

  private void print(Map<String, Object> line) {
    out.println(JSON.toJson(line));
    out.flush();
    lines.add(line);
  }

  @SuppressWarnings("unchecked")
  private Injector injector(List<Module> modules) {
    List<Module> all = new ArrayList<>(modules);
    all.add(new AbstractModule() {
      @Override
      protected void configure() {
        Class<Object> configClass = (Class<Object>) (Class<?>) plugin.getConfigClass();
        bind(configClass).toInstance(config);
        if (configClass != (Class<?>) ConnectorConfig.class) {
          bind(ConnectorConfig.class).toInstance(config);
        }
        bind(BlobResourceClient.class).toInstance(blobs);
        if (wrapper != null) {
          bind(PluginWrapper.class).toInstance(wrapper);
        }
      }
    });
    return Guice.createInjector(all);
  }

  /** Values as JSON has them: maps, lists, strings, numbers, booleans; models as their data; dates as ISO text. */
  static Object plain(Object v) {
    if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
      return v;
    } else if (v instanceof Model m) {
      return plain(m._data());
    } else if (v instanceof Map<?, ?> map) {
      Map<String, Object> out = new LinkedHashMap<>();
      map.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
      return out;
    } else if (v instanceof Collection<?> c) {
      List<Object> out = new ArrayList<>();
      c.forEach(x -> out.add(plain(x)));
      return out;
    } else if (v instanceof Object[] a) {
      return plain(Arrays.asList(a));
    } else if (v instanceof Date d) {
      return d.toInstant().toString();
    }
    return v.toString();
  }

  private Map<String, FetcherState> readState() {
    if (stateFile == null || !Files.isRegularFile(stateFile)) {
      return new LinkedHashMap<>();
    }
    try {
      Map<String, FetcherState> state = STATE_JSON.fromJson(Files.readString(stateFile),
          new TypeToken<LinkedHashMap<String, FetcherState>>() {}.getType());
      return state == null ? new LinkedHashMap<>() : state;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void writeState(Map<String, FetcherState> state) {
    if (stateFile == null) {
      return;
    }
    try {
      Files.writeString(stateFile, STATE_JSON.toJson(state));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The fetch context of one fetch call. */
  private static final class Context implements ContentFetcher.FetchContext {
    private final FetchInput input;
    private final String runId;
    private final Consumer<EmittedItem> sink;

    Context(FetchInput input, String runId, Consumer<EmittedItem> sink) {
      this.input = input;
      this.runId = runId;
      this.sink = sink;
    }

    private EmittedItem item(String kind, String id) {
      return new EmittedItem(kind, id, sink);
    }

    @Override
    public FetchInput getFetchInput() {
      return input;
    }

    @Override
    public JobRunInfo getJobRunInfo() {
      return () -> runId;
    }

    @Override
    public FetchResult newResult() {
      return new FetchResult();
    }

    @Override
    public Candidate.Emitter newCandidate(String id) {
      return item("candidate", id);
    }

    @Override
    public Document.Emitter newDocument(String id) {
      return item("document", id);
    }

    @Override
    public Content.Emitter newContent(String id, InputStream content) {
      return newContent(id, () -> content);
    }

    @Override
    public Content.Emitter newContent(String id, Supplier<InputStream> content) {
      EmittedItem item = item("content", id);
      item.content = content;
      return item;
    }

    @Override
    public Delete.Emitter newDelete(String id) {
      return item("delete", id);
    }

    @Override
    public Skip.Emitter newSkip(String id) {
      return item("skip", id);
    }

    @Override
    public ErrorEmitter newError(String id) {
      return item("error", id);
    }

    @Override
    public Checkpoint.Emitter newCheckpoint(String id) {
      return item("checkpoint", id);
    }

    @Override
    public AccessControlBuilder newAccessControl(String id) {
      return item("access-control", id);
    }

    @Override
    public GraphAccessControlBuilder newGraphAccessControl(String id) {
      return item("graph-access-control", id);
    }

    @Override
    public DeleteAccessControlItem.Emitter newDeleteAccessControlItem(String id) {
      return item("delete-access-control", id);
    }
  }
}
