// Stand-in for the connector host's schema API: the annotations that describe a configuration schema.
package com.ixsadex.fusion.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SchemaAnnotations {

  /** The default of StringSchema.defaultValue: no default value. */
  public static final String NO_DEFAULT = "\u0000no-default";

  private SchemaAnnotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Property {
    String name() default "";

    String title() default "";

    String description() default "";

    boolean required() default false;

    int order() default 0;

    String[] hints() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface StringSchema {
    String defaultValue() default NO_DEFAULT;

    int minLength() default 0;

    int maxLength() default Integer.MAX_VALUE;

    String[] allowedValues() default {};

    boolean encrypted() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface NumberSchema {
    /** NaN: no default value. */
    double defaultValue() default Double.NaN;

    double minimum() default Double.NEGATIVE_INFINITY;

    double maximum() default Double.POSITIVE_INFINITY;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface BooleanSchema {
    boolean defaultValue() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface ArraySchema {
    /** A JSON array; empty: no default value. */
    String defaultValue() default "";

    int minItems() default 0;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface ObjectSchema {
    String title() default "";

    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface RootSchema {
    String title() default "";

    String description() default "";

    String category() default "";
  }
}
