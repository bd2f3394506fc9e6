/*
 * Immutable GraphQL input object with five required strings, three of them written under the keys
 * "A420", "A520" and "A620", plus intensity and tone. The Builder collects them and build rejects
 * any that is null. The object then serves equality, a lazily cached hash and marshalling over the
 * same five fields in the same order.
 */
package app.model;

import java.io.IOException;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.Utils;

@SuppressWarnings("WeakerAccess")
public final class Spectrum implements InputType {
  private final String a420;

  private final String a520;

  private final String a620;

  private final String intensity;

  private final String tone;

  Spectrum(String a420, String a520, String a620, String intensity,
      String tone) {

    this.a420 = a420;

    this.a520 = a520;

    this.a620 = a620;

    this.intensity = intensity;

    this.tone = tone;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof Spectrum) {
      Spectrum that = (Spectrum) other;

      // All five fields are non-null after build, so each equals call is made directly, without a
      // null check.
      return this.a420.equals(that.a420)
      && this.a520.equals(that.a520)
      && this.a620.equals(that.a620)
      && this.intensity.equals(that.intensity)
      && this.tone.equals(that.tone)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (!hashComputed) {
      // Starts at 1000003, XORs in a420's hash, multiplies by 1000003 with wrapping int overflow,
      // and repeats this for each later field; reordering these steps yields a different hash for
      // the same object.
      int h = 1000003;
      h ^= a420.hashCode();
      h *= 1000003;
      h ^= a520.hashCode();
      h *= 1000003;
      h ^= a620.hashCode();
      h *= 1000003;
      h ^= intensity.hashCode();
      h *= 1000003;
      h ^= tone.hashCode();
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
        // The wire keys are upper-case while the Java fields are lower-case; changing a key here
        // changes the request without touching any field.
        writer.writeString("A420", a420);

        writer.writeString("A520", a520);

        writer.writeString("A620", a620);

        writer.writeString("intensity", intensity);

        writer.writeString("tone", tone);
      }
    };
  }

  /**
	Builder for {@link Spectrum}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    private String a420;

    private String a520;

    private String a620;

    private String intensity;

    private String tone;

    Builder() {

    }

    public Builder a420(String a420) {
      this.a420 = a420;
      return this;
    }

    public Builder a520(String a520) {
      this.a520 = a520;
      return this;
    }

    public Builder a620(String a620) {
      this.a620 = a620;
      return this;
    }

    public Builder intensity(String intensity) {
      this.intensity = intensity;
      return this;
    }

    public Builder tone(String tone) {
      this.tone = tone;
      return this;
    }

    public Spectrum build() {
      // Each check throws on the first null field in this order and names that field in the
      // message.
      Utils.checkNotNull(a420, "a420 == null");

      Utils.checkNotNull(a520, "a520 == null");

      Utils.checkNotNull(a620, "a620 == null");

      Utils.checkNotNull(intensity, "intensity == null");

      Utils.checkNotNull(tone, "tone == null");

      return new Spectrum(
        a420,
        a520,
        a620,
        intensity,
        tone);
    }
  }
}
