/*
 * Immutable GraphQL input object carrying a latitude and a longitude as doubles, written under the
 * keys "lat" and "lon".
 */
package app.model;

import java.io.IOException;

import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;

@SuppressWarnings("WeakerAccess")
public final class GeoPoint implements InputType {
  private final double lat;

  private final double lon;

  GeoPoint(double lat, double lon) {

    this.lat = lat;

    this.lon = lon;
  }

  private transient volatile boolean hashComputed;

  private transient volatile int hash;

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;

    if (other instanceof GeoPoint) {
      GeoPoint that = (GeoPoint) other;

      // Compares bit patterns rather than using ==, so NaN equals NaN and 0.0 differs from -0.0,
      // which matches the Double hash values used in hashCode.
      return Double.doubleToLongBits(this.lat) == Double.doubleToLongBits(that.lat)
      && Double.doubleToLongBits(this.lon) == Double.doubleToLongBits(that.lon)
      ;
    }

    return false;
  }

  @Override
  public int hashCode() {
    if (!hashComputed) {
      int h = 1000003;
      h ^= Double.valueOf(lat).hashCode();
      h *= 1000003;
      h ^= Double.valueOf(lon).hashCode();
      // hash is stored before the volatile flag is set, so a reader that sees the flag also sees
      // the value.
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
        writer.writeDouble("lat", lat);

        writer.writeDouble("lon", lon);
      }
    };
  }

  /**
	Builder for {@link GeoPoint}.
	*/

  @SuppressWarnings({"WeakerAccess", "unused"})
  public static final class Builder {
    // Unset coordinates stay at 0.0, and build performs no checks, so a builder with nothing set
    // yields the point (0.0, 0.0).
    private double lat;

    private double lon;

    Builder() {

    }

    public Builder lat(double lat) {
      this.lat = lat;
      return this;
    }

    public Builder lon(double lon) {
      this.lon = lon;
      return this;
    }

    public GeoPoint build() {

      return new GeoPoint(
        lat,
        lon);
    }
  }
}
