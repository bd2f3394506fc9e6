/*
 * Immutable description of one sample's results for an upload, built by setting fields on a
 * Builder and then calling build. Any of the result kinds can be absent, and nothing here requires
 * one of them or checks which one is set.
 */
package app.model;

import com.google.gson.JsonArray;

import java.util.Date;

/**
 * The results of one sample in a cloud upload: numerical measurement, or CIELAB and spectrum values,
 * with its tags, date and dilution factor.
 */
public final class SampleResults {
  private final String sampleId;

  private final String sampleName;

  private final Measurement numerical;

  private final ColorValue cielab;

  private final Spectrum spectrum;

  private final JsonArray tags;

  private final Date date;

  private final String dilutionFactor;

  /**
   * Takes the builder's values once, so later setter calls on the same Builder don't change this
   * object. tags and date are held by reference, so changing that JsonArray or Date afterwards
   * also changes this result.
   */
  SampleResults(Builder b) {
    this.sampleId = b.sampleId;
    this.sampleName = b.sampleName;
    this.numerical = b.numerical;
    this.cielab = b.cielab;
    this.spectrum = b.spectrum;
    this.tags = b.tags;
    this.date = b.date;
    this.dilutionFactor = b.dilutionFactor;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String sampleId() {
    return sampleId;
  }

  public String sampleName() {
    return sampleName;
  }

  public Measurement numerical() {
    return numerical;
  }

  public ColorValue cielab() {
    return cielab;
  }

  public Spectrum spectrum() {
    return spectrum;
  }

  public JsonArray tags() {
    return tags;
  }

  public Date date() {
    return date;
  }

  public String dilutionFactor() {
    return dilutionFactor;
  }

  public static final class Builder {
    private String sampleId;

    private String sampleName;

    private Measurement numerical;

    private ColorValue cielab;

    private Spectrum spectrum;

    private JsonArray tags;

    private Date date;

    private String dilutionFactor;

    Builder() {
    }

    public Builder setSampleId(String sampleId) {
      this.sampleId = sampleId;
      return this;
    }

    public Builder setSampleName(String sampleName) {
      this.sampleName = sampleName;
      return this;
    }

    public Builder setNumerical(Measurement numerical) {
      this.numerical = numerical;
      return this;
    }

    public Builder setCielab(ColorValue cielab) {
      this.cielab = cielab;
      return this;
    }

    public Builder setSpectrum(Spectrum spectrum) {
      this.spectrum = spectrum;
      return this;
    }

    public Builder setTags(JsonArray tags) {
      this.tags = tags;
      return this;
    }

    public Builder setDate(Date date) {
      this.date = date;
      return this;
    }

    public Builder setDilutionFactor(String dilutionFactor) {
      this.dilutionFactor = dilutionFactor;
      return this;
    }

    /**
     * build checks nothing, so fields whose setter was not called stay null. One Builder can
     * produce several results that share the same tags and date objects.
     */
    public SampleResults build() {
      return new SampleResults(this);
    }
  }
}
