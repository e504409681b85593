/*
 * Immutable value holding a blob's ids, bucket, name, path, generation, update time and size, with
 * value-based equality, hashing and a readable toString. Instances come only from the nested
 * Builder. Its setters reject null strings, and its autoBuild refuses to create an instance until
 * all eight properties are set, which is why equals and hashCode call methods on the string fields
 * without null checks.
 */
package com.ixsadex.connector.plugins.gcs.inputs;

final class AutoValue_BlobInput extends BlobInput {

  private final String inputId;

  private final String parentId;

  private final String bucket;

  private final String name;

  private final String filePath;

  private final long generation;

  private final long updateTime;

  private final long size;

  /**
   * Private, so the Builder's autoBuild is the only way to create an instance, and every field is
   * non-null when this runs.
   */
  private AutoValue_BlobInput(
      String inputId,
      String parentId,
      String bucket,
      String name,
      String filePath,
      long generation,
      long updateTime,
      long size) {
    this.inputId = inputId;
    this.parentId = parentId;
    this.bucket = bucket;
    this.name = name;
    this.filePath = filePath;
    this.generation = generation;
    this.updateTime = updateTime;
    this.size = size;
  }

  @Override
  public String inputId() {
    return inputId;
  }

  @Override
  public String parentId() {
    return parentId;
  }

  @Override
  public String bucket() {
    return bucket;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String filePath() {
    return filePath;
  }

  @Override
  public long generation() {
    return generation;
  }

  @Override
  public long updateTime() {
    return updateTime;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public String toString() {
    return "BlobInput{"
        + "inputId=" + inputId + ", "
        + "parentId=" + parentId + ", "
        + "bucket=" + bucket + ", "
        + "name=" + name + ", "
        + "filePath=" + filePath + ", "
        + "generation=" + generation + ", "
        + "updateTime=" + updateTime + ", "
        + "size=" + size
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any BlobInput, not just this class, and reads the other side through its accessors.
    if (o instanceof BlobInput) {
      BlobInput that = (BlobInput) o;
      return inputId.equals(that.inputId())
          && parentId.equals(that.parentId())
          && bucket.equals(that.bucket())
          && name.equals(that.name())
          && filePath.equals(that.filePath())
          && generation == that.generation()
          && updateTime == that.updateTime()
          && size == that.size();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for each field in declaration order, multiplies by 1000003 and xors in
    // that field's hash. Equal objects therefore give equal hashes, and the order of the fields
    // affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= parentId.hashCode();
    h$ *= 1000003;
    h$ ^= bucket.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= filePath.hashCode();
    h$ *= 1000003;
    // A long is folded to an int by xoring its high 32 bits into its low 32 bits, the same way
    // Long.hashCode does.
    h$ ^= (int) ((generation >>> 32) ^ generation);
    h$ *= 1000003;
    h$ ^= (int) ((updateTime >>> 32) ^ updateTime);
    h$ *= 1000003;
    h$ ^= (int) ((size >>> 32) ^ size);
    return h$;
  }

  static final class Builder extends BlobInput.Builder {
    private String inputId;
    private String parentId;
    private String bucket;
    private String name;
    private String filePath;
    /**
     * The long properties are held boxed so that null can mean not yet set, and autoBuild checks
     * for that before unboxing them.
     */
    private Long generation;
    private Long updateTime;
    private Long size;
    Builder() {
    }
    @Override
    BlobInput.Builder inputId(String inputId) {
      // Setters throw NullPointerException at once, so a null string never reaches autoBuild's
      // missing-property check.
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    BlobInput.Builder parentId(String parentId) {
      if (parentId == null) {
        throw new NullPointerException("Null parentId");
      }
      this.parentId = parentId;
      return this;
    }
    @Override
    BlobInput.Builder bucket(String bucket) {
      if (bucket == null) {
        throw new NullPointerException("Null bucket");
      }
      this.bucket = bucket;
      return this;
    }
    /**
     * Getter that BlobInput.Builder.build uses to derive other properties. It throws instead of
     * returning null when bucket is unset.
     */
    @Override
    String bucket() {
      if (bucket == null) {
        throw new IllegalStateException("Property \"bucket\" has not been set");
      }
      return bucket;
    }
    @Override
    BlobInput.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    String name() {
      if (name == null) {
        throw new IllegalStateException("Property \"name\" has not been set");
      }
      return name;
    }
    @Override
    BlobInput.Builder filePath(String filePath) {
      if (filePath == null) {
        throw new NullPointerException("Null filePath");
      }
      this.filePath = filePath;
      return this;
    }
    /**
     * Primitive setters need no null check, and any long, including zero or a negative value, is
     * accepted.
     */
    @Override
    BlobInput.Builder generation(long generation) {
      this.generation = generation;
      return this;
    }
    @Override
    public BlobInput.Builder updateTime(long updateTime) {
      this.updateTime = updateTime;
      return this;
    }
    @Override
    public BlobInput.Builder size(long size) {
      this.size = size;
      return this;
    }
    @Override
    BlobInput autoBuild() {
      // Collects every unset property name, each with a leading space, so one exception lists them
      // all. For example, with only size and updateTime unset, the message is "Missing required
      // properties: updateTime size".
      String missing = "";
      if (inputId == null) {
        missing += " inputId";
      }
      if (parentId == null) {
        missing += " parentId";
      }
      if (bucket == null) {
        missing += " bucket";
      }
      if (name == null) {
        missing += " name";
      }
      if (filePath == null) {
        missing += " filePath";
      }
      if (generation == null) {
        missing += " generation";
      }
      if (updateTime == null) {
        missing += " updateTime";
      }
      if (size == null) {
        missing += " size";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The three Long fields are unboxed here, and the missing-property check above ensures none
      // of them is null.
      return new AutoValue_BlobInput(
          this.inputId,
          this.parentId,
          this.bucket,
          this.name,
          this.filePath,
          this.generation,
          this.updateTime,
          this.size);
    }
  }

}
