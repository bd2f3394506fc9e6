/*
 * Immutable GraphQL input object pairing a required type string and a required list of doubles
 * with an optional integer version. The builder defaults version to absent and checks type and
 * params. marshal writes type, then version only when it is defined, then every element of params
 * in list order.
 */
package app.model;

import java.io.IOException;
import java.util.List;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

public final class TypedParams implements InputType {
  private final String type;

  private final Input<java.lang.Integer> version;

  /**
   * Stored as the caller's list, not a copy, so later changes to it show up in equals and in
   * marshal output but not in a hash that has already been cached.
   */
  private final List<Double> params;

  TypedParams(String type, Input<java.lang.Integer> version, List<Double> params) {

    this.type = type;

    this.version = version;

    this.params = params;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof TypedParams) {
      TypedParams that = (TypedParams) other;

      return this.type.equals(that.type)
      && this.version.equals(that.version)
      && this.params.equals(that.params)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (!hashComputed) {
      int h = 1000003;
      h ^= type.hashCode();
      h *= 1000003;
      h ^= version.hashCode();
      h *= 1000003;
      h ^= params.hashCode();
      hash = h;
      hashComputed = true;
    }
    return hash;
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        writer.writeString("type", type);

        if (version.defined) {
          // A version set to null through the builder is still defined and reaches writeInt as
          // null.
          writer.writeInt("version", TypedParams.this.version.value);
        }

        // params is required, so there is no defined or null check here; for example [1.5, 2.0]
        // writes two double items, and an empty list writes a list with no items.
        writer.writeList("params", new InputFieldWriter.ListWriter() {
          @Override
          public void write(InputFieldWriter.ListItemWriter sink) throws IOException {
            for (Double item : params) {
              sink.writeDouble(item);
            }
          }
        });
      }
    };
  }

  /**
	Builder for {@link TypedParams}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String type;

    private Input<java.lang.Integer> version;

    private List<Double> params;

    Builder() {

      version = Input.absent();
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder version(java.lang.Integer version) {
      this.version = Input.fromNullable(version);
      return this;
    }

    public Builder params(List<Double> params) {
      this.params = params;
      return this;
    }

    public TypedParams build() {
      Utils.checkNotNull(type, "type == null");

      // Checked here because marshal iterates params without a null check.
      Utils.checkNotNull(params, "params == null");

      return new TypedParams(
        type,
        version,
        params);
    }
  }
}
