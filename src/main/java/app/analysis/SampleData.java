/*
 * Carries the values of one colour sample together with the session it came from, as a read-only
 * object filled once through its constructor. Gson writes the fields by name, so renaming one
 * changes the JSON key that the backup sends.
 */
package app.analysis;

/**
 * One colour sample (or a delta-E reference): the colour indexes of a sample and its CIELAB
 * values, with the session it belongs to. Stored in table_delta_e_references and sent as JSON in
 * the history backup (Gson), so the field names are the JSON keys.
 */
public class SampleData {

    private long sampleIdInDb;
    private long sessionIdInDb;
    private String sessionName;
    private String sessionDate;
    private String sampleName;
    /**
     * Kept as text exactly as given: nothing here parses or checks these values, unlike the five
     * float values below.
     */
    private String a420;
    private String a520;
    private String a620;
    private String intensity;
    private String tone;
    /**
     * These are floats, so Gson writes them as JSON numbers while the text values above go out as
     * strings. Being primitives, they can never appear as null in the JSON.
     */
    private float chroma;
    private float hue;
    private float l;
    private float a;
    private float b;
    private String description;
    private String userProvidedSampleId;

    /**
     * After the first parameter, the parameters follow the column order of
     * table_delta_e_references from session_id_in_db to user_provided_sample_id. Only id comes
     * first and user_id is left out, so a positional reader can pass its columns straight through
     * in order.
     */
    public SampleData(long sampleIdInDb, long sessionIdInDb, String sessionName, String sessionDate, String sampleName,
                      String a420, String a520, String a620, String intensity, String tone,
                      float chroma, float hue, float l, float a, float b, String description, String userProvidedSampleId) {
        this.sampleIdInDb = sampleIdInDb;
        this.sessionIdInDb = sessionIdInDb;
        this.sessionName = sessionName;
        this.sessionDate = sessionDate;
        this.sampleName = sampleName;
        this.a420 = a420;
        this.a520 = a520;
        this.a620 = a620;
        this.intensity = intensity;
        this.tone = tone;
        this.chroma = chroma;
        this.hue = hue;
        this.l = l;
        this.a = a;
        this.b = b;
        this.description = description;
        this.userProvidedSampleId = userProvidedSampleId;
    }

    public long getSampleIdInDb() {
        return sampleIdInDb;
    }

    public long getSessionIdInDb() {
        return sessionIdInDb;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getSessionDate() {
        return sessionDate;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getA420() {
        return a420;
    }

    public String getA520() {
        return a520;
    }

    public String getA620() {
        return a620;
    }

    public String getIntensity() {
        return intensity;
    }

    public String getTone() {
        return tone;
    }

    public float getChroma() {
        return chroma;
    }

    public float getHue() {
        return hue;
    }

    public float getL() {
        return l;
    }

    public float getA() {
        return a;
    }

    public float getB() {
        return b;
    }

    public String getDescription() {
        return description;
    }

    public String getUserProvidedSampleId() {
        return userProvidedSampleId;
    }
}
