/*
 * Builds a checker from its configuration by looking up the configuration's type, as returned by
 * _type(), in a fixed table and calling the mapped class's constructor reflectively with the
 * configuration itself. An unmapped type gives an empty Optional and a warning, while any failure
 * during reflective construction is rethrown as IllegalStateException.
 */
package com.ixsadex.fusion.connector.checker.checkers.factory;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.checkers.depth.DepthChecker;
import com.ixsadex.fusion.connector.checker.checkers.mimetype.MimeTypeChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.checkers.size.SizeChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.Model;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link CheckerFactory} implementation, able to provide an instance of a {@link Checker}
 * for all known {@link Model} configurations.
 */
public class DefaultCheckerFactory implements CheckerFactory {

  private static final Logger logger = LoggerFactory.getLogger(DefaultCheckerFactory.class);

  /**
   * Keys are matched by exact class, so a subclass of a listed configuration type finds no entry;
   * registering a new checker needs an entry here and a public constructor taking exactly the key
   * type.
   */
  @SuppressWarnings("UnstableApiUsage")
  private static final Map<Class<? extends Model>, Class<? extends Checker>> MAPPINGS =
      ImmutableMap.<Class<? extends Model>, Class<? extends Checker>>builder()
              .put(SizeLimitConfig.Properties.class, SizeChecker.class)
              .put(DepthLimitConfig.Properties.class, DepthChecker.class)
              .put(MimeTypeConfig.Properties.class, MimeTypeChecker.class)
              .put(ExtensionConfig.Properties.class, ExtensionChecker.class)
              .put(RegexConfig.Properties.class, RegexChecker.class)
              .build();

  @Override
  public <C extends Model, CHECKER extends Checker> Optional<CHECKER> create(C config) {
    try {
      //noinspection unchecked
      Class<? extends Checker<?, C>> stageClass = (Class<? extends Checker<?, C>>) MAPPINGS.get(config._type());
      if (stageClass == null) {
        logger.warn("Couldn't find a Checker implementation for configuration type: [{}]", config._type());
        return Optional.empty();
      }

      // getConstructor only finds public constructors whose single parameter type equals the
      // configuration class; if there is none, it throws NoSuchMethodException, which the catch
      // below wraps.
      Constructor<? extends Checker<?, C>> constructor = stageClass.getConstructor(config._type());
      return Optional.of((CHECKER) constructor.newInstance(config));
    } catch (Exception e) {
      // An exception thrown inside a checker constructor reaches here wrapped in
      // InvocationTargetException and becomes the cause of the IllegalStateException.
      throw new IllegalStateException("Can not instantiate Checker from configuration: [" + config._type() + "]", e);
    }
  }
}
