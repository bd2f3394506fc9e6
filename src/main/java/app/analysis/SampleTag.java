package app.analysis;

/**
 * A tag of a sample: a key and its value. Gson writes it as {"key":..,"value":..} in the
 * sample's "tags" array.
 */
public class SampleTag {

    /**
     * Renaming key or value changes the keys of every tag in the JSON.
     */
    private String key;
    private String value;

    public SampleTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
