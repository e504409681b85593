/*
 * At injector configuration time, scans the class path under one package with Guava's ClassPath
 * and builds a map from input-type name to processor class. The key is the resolved type argument
 * of Processor, so a subclass that fixes it through an intermediate generic class still gets its
 * concrete input type.
 */
package com.ixsadex.connectors.components.injector;

import com.google.common.reflect.ClassPath;
import com.google.common.reflect.TypeToken;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.connectors.components.processor.Processor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;

/**
 * Binds every concrete {@link Processor} found in a package and its subpackages, keyed by the
 * canonical name of the input type it handles, as ProcessorRunner looks them up.
 */
public class ProcessorModule extends AbstractModule {

  private final String processorPackage;

  public ProcessorModule(String processorPackage) {
    this.processorPackage = processorPackage;
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  protected void configure() {
    MapBinder<String, Processor> processors = MapBinder.newMapBinder(binder(), String.class, Processor.class);
    ClassLoader loader = getClass().getClassLoader();
    try {
      // Only top-level classes are scanned, so a nested processor class is not bound. A failure to
      // read the class path becomes an UncheckedIOException.
      for (ClassPath.ClassInfo info : ClassPath.from(loader).getTopLevelClassesRecursive(processorPackage)) {
        Class<?> clazz = info.load();
        if (Processor.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
          Class<?> inputType = TypeToken.of(clazz).resolveType(Processor.class.getTypeParameters()[0]).getRawType();
          // Two processors for the same input type give a duplicate key, which MapBinder rejects
          // when the injector is created.
          processors.addBinding(inputType.getCanonicalName()).to((Class<? extends Processor>) clazz);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
