// Stand-in for the connector host's plugin API: the immutable description of a connector plugin.
package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.google.inject.Module;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ConnectorPlugin {

  /** A fetcher class with the Guice modules its injector is built from. */
  public record FetcherSpec(Class<? extends ContentFetcher> fetcherClass, List<Module> modules) {}

  private final Class<? extends ConnectorConfig<?>> configClass;
  private final Map<String, FetcherSpec> fetchers;
  private final Class<? extends ValidationComponent> validatorClass;
  private final List<Module> validatorModules;
  private final StaticSecuritySpec securitySpec;

  private ConnectorPlugin(Builder b) {
    this.configClass = b.configClass;
    this.fetchers = Collections.unmodifiableMap(new LinkedHashMap<>(b.fetchers));
    this.validatorClass = b.validatorClass;
    this.validatorModules = List.copyOf(b.validatorModules);
    this.securitySpec = b.securitySpec;
  }

  public static <C extends ConnectorConfig<?>> Builder builder(Class<C> configClass) {
    return new Builder(configClass);
  }

  public Class<? extends ConnectorConfig<?>> getConfigClass() {
    return configClass;
  }

  /** Fetcher id to fetcher class and modules, in the order they were added. */
  public Map<String, FetcherSpec> getFetchers() {
    return fetchers;
  }

  public Class<? extends ValidationComponent> getValidatorClass() {
    return validatorClass;
  }

  public List<Module> getValidatorModules() {
    return validatorModules;
  }

  /** The static security spec, or null when the plugin gives none. */
  public StaticSecuritySpec getSecuritySpec() {
    return securitySpec;
  }

  public static final class Builder {
    private final Class<? extends ConnectorConfig<?>> configClass;
    private final Map<String, FetcherSpec> fetchers = new LinkedHashMap<>();
    private Class<? extends ValidationComponent> validatorClass;
    private List<Module> validatorModules = List.of();
    private StaticSecuritySpec securitySpec;

    private Builder(Class<? extends ConnectorConfig<?>> configClass) {
      this.configClass = configClass;
    }

    public Builder withFetcher(String fetcherId, Class<? extends ContentFetcher> fetcherClass, Module... modules) {
      fetchers.put(fetcherId, new FetcherSpec(fetcherClass, List.of(modules)));
      return this;
    }

    public Builder withValidator(Class<? extends ValidationComponent> validatorClass, Module... modules) {
      this.validatorClass = validatorClass;
      this.validatorModules = List.of(modules);
      return this;
    }

    public Builder withSecuritySpec(Consumer<SecuritySpecFactory> spec) {
      spec.accept(new SecuritySpecFactory(this));
      return this;
    }

    public ConnectorPlugin build() {
      return new ConnectorPlugin(this);
    }
  }

  public static final class SecuritySpecFactory {
    private final Builder builder;

    private SecuritySpecFactory(Builder builder) {
      this.builder = builder;
    }

    public SecuritySpecFactory staticSpec(Consumer<StaticSecuritySpec> spec) {
      StaticSecuritySpec s = new StaticSecuritySpec();
      spec.accept(s);
      builder.securitySpec = s;
      return this;
    }
  }

  /** Where the host finds the principal and the ACL fields for security trimming. */
  public static final class StaticSecuritySpec {
    private String principal;
    private String accessControlField;
    private final List<String> documentAclFields = new ArrayList<>();
    private boolean lowerCaseUserPrincipal;

    public StaticSecuritySpec withPrincipal(String principal) {
      this.principal = principal;
      return this;
    }

    public StaticSecuritySpec withAccessControlField(String field) {
      this.accessControlField = field;
      return this;
    }

    public StaticSecuritySpec withDocumentAclField(String field) {
      documentAclFields.add(field);
      return this;
    }

    public StaticSecuritySpec withLowerCaseUserPrincipal() {
      this.lowerCaseUserPrincipal = true;
      return this;
    }

    public String getPrincipal() {
      return principal;
    }

    public String getAccessControlField() {
      return accessControlField;
    }

    public List<String> getDocumentAclFields() {
      return Collections.unmodifiableList(documentAclFields);
    }

    public boolean isLowerCaseUserPrincipal() {
      return lowerCaseUserPrincipal;
    }

    @Override
    public String toString() {
      return "StaticSecuritySpec{principal=" + principal + ", accessControlField=" + accessControlField
          + ", documentAclFields=" + documentAclFields + ", lowerCaseUserPrincipal=" + lowerCaseUserPrincipal + "}";
    }
  }
}
