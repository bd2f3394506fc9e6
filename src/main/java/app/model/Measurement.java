/*
 * Immutable holder of one measurement's value, unit and wavelength, all kept as text and created
 * through Builder.
 */
package app.model;

/**
 * A numerical result of one sample as the cloud upload describes it: value, unit and wavelength.
 */
public final class Measurement {
  private final String value;

  private final String unit;

  private final String lambda;

  /**
   * Package-private, so code outside app.model must go through builder().
   */
  Measurement(String value, String unit, String lambda) {
    this.value = value;
    this.unit = unit;
    this.lambda = lambda;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String value() {
    return value;
  }

  public String unit() {
    return unit;
  }

  public String lambda() {
    return lambda;
  }

  public static final class Builder {
    private String value;

    private String unit;

    private String lambda;

    Builder() {
    }

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    public Builder unit(String unit) {
      this.unit = unit;
      return this;
    }

    public Builder lambda(String lambda) {
      this.lambda = lambda;
      return this;
    }

    /**
     * Nothing is checked here: any setter that was not called leaves its field null. One Builder
     * can build several equal Measurements.
     */
    public Measurement build() {
      return new Measurement(value, unit, lambda);
    }
  }
}
