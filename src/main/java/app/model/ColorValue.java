/*
 * Immutable GraphQL input object holding five required colour components as strings, created only
 * through its Builder, which rejects any null component. The marshaller writes each component
 * under its wire key, so lightness, labA and labB go out as "L", "a" and "b" rather than under
 * their Java names. Equality compares all five strings, and the hash over the same five is
 * computed once on first use and then reused.
 */
package app.model;

import java.io.IOException;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

@SuppressWarnings("WeakerAccess")
public final class ColorValue implements InputType {
  private final String chroma;

  private final String hue;

  private final String lightness;

  private final String labA;

  private final String labB;

  ColorValue(String chroma, String hue, String lightness, String labA,
      String labB) {

    this.chroma = chroma;

    this.hue = hue;

    this.lightness = lightness;

    this.labA = labA;

    this.labB = labB;
  }

  /**
   * Set only after hash has been stored, and both are volatile, so a thread that reads true also
   * sees the stored hash; two threads racing may both compute it, which does no harm because they
   * get the same result.
   */
  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof ColorValue) {
      ColorValue that = (ColorValue) other;

      return this.chroma.equals(that.chroma)
      && this.hue.equals(that.hue)
      && this.lightness.equals(that.lightness)
      && this.labA.equals(that.labA)
      && this.labB.equals(that.labB)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (!hashComputed) {
      // Starts at 1000003, then for each field XORs in that field's hash and multiplies by
      // 1000003, letting int overflow wrap; field order matters, so swapping two component values
      // changes the result.
      int h = 1000003;
      h ^= chroma.hashCode();
      h *= 1000003;
      h ^= hue.hashCode();
      h *= 1000003;
      h ^= lightness.hashCode();
      h *= 1000003;
      h ^= labA.hashCode();
      h *= 1000003;
      h ^= labB.hashCode();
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
        writer.writeString("chroma", chroma);

        writer.writeString("hue", hue);

        writer.writeString("L", lightness);

        writer.writeString("a", labA);

        writer.writeString("b", labB);
      }
    };
  }

  /**
	Builder for {@link ColorValue}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String chroma;

    private String hue;

    private String lightness;

    private String labA;

    private String labB;

    Builder() {

    }

    public Builder chroma(String chroma) {
      this.chroma = chroma;
      return this;
    }

    public Builder hue(String hue) {
      this.hue = hue;
      return this;
    }

    public Builder lightness(String lightness) {
      this.lightness = lightness;
      return this;
    }

    public Builder labA(String labA) {
      this.labA = labA;
      return this;
    }

    public Builder labB(String labB) {
      this.labB = labB;
      return this;
    }

    public ColorValue build() {
      // The checks run in field order, so the first null field decides the exception message;
      // lightness reports "l == null".
      Utils.checkNotNull(chroma, "chroma == null");

      Utils.checkNotNull(hue, "hue == null");

      Utils.checkNotNull(lightness, "l == null");

      Utils.checkNotNull(labA, "a == null");

      Utils.checkNotNull(labB, "b == null");

      return new ColorValue(
        chroma,
        hue,
        lightness,
        labA,
        labB);
    }
  }
}
