/*
 * Immutable GraphQL input object for a plant, with a required state string and five optional
 * string fields wrapped in Input. Values flow from the Builder, which checks only state, into the
 * final fields. They leave through the marshaller, which always writes state and writes each
 * optional field under its own name only when it has been set. Equality and the cached hash both
 * cover all six fields in declaration order.
 */
package app.model;

import java.io.IOException;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

@SuppressWarnings("WeakerAccess")
public final class Plant implements InputType {
  private final String state;

  private final Input<String> color;

  private final Input<String> kind;

  private final Input<String> variety;

  private final Input<String> quantity;

  private final Input<String> year;

  Plant(String state, Input<String> color, Input<String> kind,
      Input<String> variety, Input<String> quantity, Input<String> year) {

    this.state = state;

    this.color = color;

    this.kind = kind;

    this.variety = variety;

    this.quantity = quantity;

    this.year = year;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof Plant) {
      Plant that = (Plant) other;

      return this.state.equals(that.state)
      && this.color.equals(that.color)
      && this.kind.equals(that.kind)
      && this.variety.equals(that.variety)
      && this.quantity.equals(that.quantity)
      && this.year.equals(that.year)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    // Computed on the first call and then reused; the flag is written after hash, so a thread that
    // reads true also sees the stored value.
    if (!hashComputed) {
      int h = 1000003;
      h ^= state.hashCode();
      h *= 1000003;
      h ^= color.hashCode();
      h *= 1000003;
      h ^= kind.hashCode();
      h *= 1000003;
      h ^= variety.hashCode();
      h *= 1000003;
      h ^= quantity.hashCode();
      h *= 1000003;
      h ^= year.hashCode();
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
        writer.writeString("state", state);

        // Skipped when the builder's setter was never called; a call with null makes the field
        // defined, so the key is still written, with a null value.
        if (color.defined) {
          writer.writeString("color", Plant.this.color.value);
        }

        if (kind.defined) {
          writer.writeString("kind", Plant.this.kind.value);
        }

        if (variety.defined) {
          writer.writeString("variety", Plant.this.variety.value);
        }

        if (quantity.defined) {
          writer.writeString("quantity", Plant.this.quantity.value);
        }

        if (year.defined) {
          writer.writeString("year", Plant.this.year.value);
        }
      }
    };
  }

  /**
	Builder for {@link Plant}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String state;

    private Input<String> color;

    private Input<String> kind;

    private Input<String> variety;

    private Input<String> quantity;

    private Input<String> year;

    Builder() {

      // Every optional field starts absent rather than null, which keeps equals, hashCode and
      // marshal from dereferencing null and keeps unset fields out of the output.
      color = Input.absent();

      kind = Input.absent();

      variety = Input.absent();

      quantity = Input.absent();

      year = Input.absent();
    }

    public Builder state(String state) {
      this.state = state;
      return this;
    }

    // Input.fromNullable marks the field as defined even when color is null, so calling this
    // setter cannot return the field to absent.
    public Builder color(String color) {
      this.color = Input.fromNullable(color);
      return this;
    }

    public Builder kind(String kind) {
      this.kind = Input.fromNullable(kind);
      return this;
    }

    public Builder variety(String variety) {
      this.variety = Input.fromNullable(variety);
      return this;
    }

    public Builder quantity(String quantity) {
      this.quantity = Input.fromNullable(quantity);
      return this;
    }

    public Builder year(String year) {
      this.year = Input.fromNullable(year);
      return this;
    }

    public Plant build() {
      // Only state is required; leaving it unset makes build fail before any Plant exists.
      Utils.checkNotNull(state, "state == null");

      return new Plant(
        state,
        color,
        kind,
        variety,
        quantity,
        year);
    }
  }
}
