/*
 * Immutable GraphQL input object for an item whose name is required and whose four other fields
 * are optional Input wrappers. The builder starts every optional field as absent, and calling its
 * setter, even with null, marks that field defined. Marshalling always writes the name, then
 * writes each optional field only when it is defined, so an absent field is left out of the
 * request while a defined null is passed to the writer as null. fillingDate goes out under the key
 * "filling_date" as the custom Date scalar.
 */
package app.model;

import java.io.IOException;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

@SuppressWarnings("WeakerAccess")
public final class Item implements InputType {
  private final String name;

  private final Input<String> kind;

  private final Input<String> volume;

  private final Input<String> material;

  private final Input<Object> fillingDate;

  Item(String name, Input<String> kind, Input<String> volume,
      Input<String> material, Input<Object> fillingDate) {

    this.name = name;

    this.kind = kind;

    this.volume = volume;

    this.material = material;

    this.fillingDate = fillingDate;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof Item) {
      Item that = (Item) other;

      return this.name.equals(that.name)
      && this.kind.equals(that.kind)
      && this.volume.equals(that.volume)
      && this.material.equals(that.material)
      && this.fillingDate.equals(that.fillingDate)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (!hashComputed) {
      int h = 1000003;
      h ^= name.hashCode();
      h *= 1000003;
      h ^= kind.hashCode();
      h *= 1000003;
      h ^= volume.hashCode();
      h *= 1000003;
      h ^= material.hashCode();
      h *= 1000003;
      h ^= fillingDate.hashCode();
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
        writer.writeString("name", name);

        // The defined flag, not the value, decides whether the key is emitted, so setting a field
        // to null still emits it.
        if (kind.defined) {
          writer.writeString("kind", Item.this.kind.value);
        }

        if (volume.defined) {
          writer.writeString("volume", Item.this.volume.value);
        }

        if (material.defined) {
          writer.writeString("material", Item.this.material.value);
        }

        if (fillingDate.defined) {
          writer.writeCustom("filling_date", FieldType.DATE, fillingDate.value != null ? 
            fillingDate.value : null);
        }
      }
    };
  }

  /**
	Builder for {@link Item}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String name;

    private Input<String> kind;

    private Input<String> volume;

    private Input<String> material;

    private Input<Object> fillingDate;

    Builder() {

      // Absent defaults keep unset optional fields out of the marshalled output, and they keep
      // these fields from being null, which matters because equals, hashCode and marshal
      // dereference them.
      kind = Input.absent();

      volume = Input.absent();

      material = Input.absent();

      fillingDate = Input.absent();
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder kind(String kind) {
      this.kind = Input.fromNullable(kind);
      return this;
    }

    public Builder volume(String volume) {
      this.volume = Input.fromNullable(volume);
      return this;
    }

    public Builder material(String material) {
      this.material = Input.fromNullable(material);
      return this;
    }

    public Builder fillingDate(Object fillingDate) {
      this.fillingDate = Input.fromNullable(fillingDate);
      return this;
    }

    public Item build() {
      // Only name is checked; optional fields never fail here.
      Utils.checkNotNull(name, "name == null");

      return new Item(
        name,
        kind,
        volume,
        material,
        fillingDate);
    }
  }
}
