/*
 * Immutable GraphQL input object for a product with four required values (type, batch, box and
 * bestBefore) and seven optional ones wrapped in Input. The Builder starts the optional values as
 * absent and checks the required ones in build. marshal then writes the required keys
 * unconditionally and the optional keys only when defined, interleaved in declaration order. Some
 * wire keys differ from the Java names: upTh and lowTh go out as "up_th" and "low_th". bestBefore
 * is sent as the custom Date scalar, timers as a list of ints and format as an int.
 */
package app.model;

import java.io.IOException;
import java.util.List;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

@SuppressWarnings("WeakerAccess")
public final class Product implements InputType {
  private final String type;

  private final Input<String> description;

  private final String batch;

  private final String box;

  private final Input<String> ref;

  /**
   * Held as a plain Object because the Date scalar maps to java.lang.Object, so equals and
   * hashCode depend on the class the caller supplies implementing them consistently.
   */
  private final Object bestBefore;

  private final Input<String> upTh;

  private final Input<String> lowTh;

  private final Input<String> unit;

  private final Input<List<Integer>> timers;

  private final Input<Integer> format;

  Product(String type, Input<String> description, String batch, String box,
      Input<String> ref, Object bestBefore, Input<String> upTh,
      Input<String> lowTh, Input<String> unit, Input<List<Integer>> timers,
      Input<Integer> format) {

    this.type = type;

    this.description = description;

    this.batch = batch;

    this.box = box;

    this.ref = ref;

    this.bestBefore = bestBefore;

    this.upTh = upTh;

    this.lowTh = lowTh;

    this.unit = unit;

    this.timers = timers;

    this.format = format;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof Product) {
      Product that = (Product) other;

      // Any Product made through the Builder has every field non-null (required ones are checked
      // and optional ones are at least absent), so each equals call is made without a null check.
      return this.type.equals(that.type)
      && this.description.equals(that.description)
      && this.batch.equals(that.batch)
      && this.box.equals(that.box)
      && this.ref.equals(that.ref)
      && this.bestBefore.equals(that.bestBefore)
      && this.upTh.equals(that.upTh)
      && this.lowTh.equals(that.lowTh)
      && this.unit.equals(that.unit)
      && this.timers.equals(that.timers)
      && this.format.equals(that.format)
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
      h ^= description.hashCode();
      h *= 1000003;
      h ^= batch.hashCode();
      h *= 1000003;
      h ^= box.hashCode();
      h *= 1000003;
      h ^= ref.hashCode();
      h *= 1000003;
      h ^= bestBefore.hashCode();
      h *= 1000003;
      h ^= upTh.hashCode();
      h *= 1000003;
      h ^= lowTh.hashCode();
      h *= 1000003;
      h ^= unit.hashCode();
      h *= 1000003;
      h ^= timers.hashCode();
      h *= 1000003;
      h ^= format.hashCode();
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

        if (description.defined) {
          writer.writeString("description", Product.this.description.value);
        }

        writer.writeString("batch", batch);

        writer.writeString("box", box);

        if (ref.defined) {
          writer.writeString("ref", Product.this.ref.value);
        }

        // Written without a defined check, since build has already required a non-null value.
        writer.writeCustom("bestBefore", FieldType.DATE, bestBefore);

        if (upTh.defined) {
          writer.writeString("up_th", Product.this.upTh.value);
        }

        if (lowTh.defined) {
          writer.writeString("low_th", Product.this.lowTh.value);
        }

        if (unit.defined) {
          writer.writeString("unit", Product.this.unit.value);
        }

        if (timers.defined) {
          // A defined null list hands the writer a null ListWriter; otherwise each element is
          // written in list order, for example [30, 60] becomes two int items.
          writer.writeList("timers", timers.value == null ? null : new InputFieldWriter.ListWriter() {
            @Override
            public void write(InputFieldWriter.ListItemWriter sink) throws IOException {
              for (Integer item : timers.value) {
                sink.writeInt(item);
              }
            }
          });
        }

        if (format.defined) {
          // Reached only when format was set; a null passed to the builder reaches writeInt as
          // null.
          writer.writeInt("format", Product.this.format.value);
        }
      }
    };
  }

  /**
	Builder for {@link Product}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String type;

    private Input<String> description;

    private String batch;

    private String box;

    private Input<String> ref;

    private Object bestBefore;

    private Input<String> upTh;

    private Input<String> lowTh;

    private Input<String> unit;

    private Input<List<Integer>> timers;

    private Input<Integer> format;

    // Required fields get no default and stay null until set, while optional ones start absent.
    Builder() {

      description = Input.absent();

      ref = Input.absent();

      upTh = Input.absent();

      lowTh = Input.absent();

      unit = Input.absent();

      timers = Input.absent();

      format = Input.absent();
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder description(String description) {
      this.description = Input.fromNullable(description);
      return this;
    }

    public Builder batch(String batch) {
      this.batch = batch;
      return this;
    }

    public Builder box(String box) {
      this.box = box;
      return this;
    }

    public Builder ref(String ref) {
      this.ref = Input.fromNullable(ref);
      return this;
    }

    public Builder bestBefore(Object bestBefore) {
      this.bestBefore = bestBefore;
      return this;
    }

    public Builder upTh(String upTh) {
      this.upTh = Input.fromNullable(upTh);
      return this;
    }

    public Builder lowTh(String lowTh) {
      this.lowTh = Input.fromNullable(lowTh);
      return this;
    }

    public Builder unit(String unit) {
      this.unit = Input.fromNullable(unit);
      return this;
    }

    // The list reference is stored as given, so later changes to it appear in marshal output but
    // not in a hash that has already been cached.
    public Builder timers(List<Integer> timers) {
      this.timers = Input.fromNullable(timers);
      return this;
    }

    public Builder format(Integer format) {
      this.format = Input.fromNullable(format);
      return this;
    }

    public Product build() {
      // The checks run in the order type, batch, box, bestBefore, so when several are unset only
      // the first missing one is named in the message.
      Utils.checkNotNull(type, "type == null");

      Utils.checkNotNull(batch, "batch == null");

      Utils.checkNotNull(box, "box == null");

      Utils.checkNotNull(bestBefore, "bestBefore == null");

      return new Product(
        type,
        description,
        batch,
        box,
        ref,
        bestBefore,
        upTh,
        lowTh,
        unit,
        timers,
        format);
    }
  }
}
