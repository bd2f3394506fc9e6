/*
 * Holds one acquired sample: its read and reference values, sample and block identifiers, optical
 * path, dilution factor, timestamps, temperatures and battery readings for the reference and the
 * sample acquisition, plus a list of keyed tags. Both constructors set every field except
 * refForDeltaEId, which only the first one sets; the second leaves it at 0. Tags start empty, and
 * addTag replaces a tag with the same key instead of adding a second one, while deleteTag removes
 * by key. The remaining members are getters and setters with no checks.
 */
package app.analysis;

import java.util.ArrayList;

/**
 * Sample data class. Contains the acquired values and the set of parameters.
 */
public class SampleRecord {

    private String sampleName;

    private String batch;

    private String blockId;

    private String blockType;

    private String readValues;

    private String x;

    /**
     * Both constructors set this to a new empty list, so it is only null if setTags is given null.
     */
    private ArrayList<SampleTag> tags = null;

    private String refValues;
    /**
     * The only float among the measurement settings; the dilution factor is kept as a string.
     */
    private float opticalPath;
    private String dilutionFactor;

    private String sampleId;
    /**
     * Only the first constructor sets this; the second leaves the default 0.
     */
    private long refForDeltaEId = 0;

    /**
     * Both constructors overwrite these -1 defaults with their arguments, so -1 only appears when
     * a caller passes it.
     */
    private long refAcquisitionTimestamp = -1;
    private long acquisitionTimestamp = -1;
    private long sampleStartingTimestamp = -1;
    private long sampleEndingTimestamp = -1;

    /**
     * Temperatures and battery levels are kept as strings, one of each for the reference
     * acquisition and one for the sample acquisition.
     */
    private String refAcquisitionTemperature1;
    private String acquisitionTemperature1;

    private String refAcquisitionTemperature2;
    private String acquisitionTemperature2;

    private String refAcquisitionBattery;
    private String acquisitionBattery;

    /**
     * Full constructor, the only one that takes refForDeltaEId.
     */
    public SampleRecord(String x, String readValues, String sampleName, String blockId, String blockType, String batch, String refValues, float opticalPath, String dilutionFactor, String sampleId, long refForDeltaEId, long refAcquisitionTimestamp,
                        long acquisitionTimestamp, String refAcquisitionTemperature1, String acquisitionTemperature1, String refAcquisitionTemperature2, String acquisitionTemperature2, long sampleStartingTimestamp, long sampleEndingTimestamp,
                        String refAcquisitionBattery, String acquisitionBattery) {

        this.x = x;
        this.readValues = readValues;
        this.sampleName = sampleName;

        this.blockId = blockId;
        this.blockType = blockType;
        this.batch = batch;

        // Each record gets its own tag list, not shared with other records.
        this.tags = new ArrayList<>();

        this.refValues = refValues;
        this.opticalPath = opticalPath;
        this.dilutionFactor = dilutionFactor;
        this.sampleId = sampleId;
        this.refForDeltaEId = refForDeltaEId;

        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
        this.acquisitionTimestamp = acquisitionTimestamp;

        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
        this.acquisitionTemperature1 = acquisitionTemperature1;

        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
        this.acquisitionTemperature2 = acquisitionTemperature2;

        this.sampleStartingTimestamp = sampleStartingTimestamp;
        this.sampleEndingTimestamp = sampleEndingTimestamp;

        this.refAcquisitionBattery = refAcquisitionBattery;
        this.acquisitionBattery = acquisitionBattery;

    }

    /**
     * Same as the first constructor without refForDeltaEId, which stays 0.
     */
    public SampleRecord(String x, String readValues, String sampleName, String blockId, String blockType, String batch, String refValues, float opticalPath, String dilutionFactor, String sampleId, long refAcquisitionTimestamp,
                        long acquisitionTimestamp, String refAcquisitionTemperature1, String acquisitionTemperature1, String refAcquisitionTemperature2, String acquisitionTemperature2, long sampleStartingTimestamp, long sampleEndingTimestamp,
                        String refAcquisitionBattery, String acquisitionBattery) {

        this.x = x;
        this.readValues = readValues;
        this.sampleName = sampleName;

        this.blockId = blockId;
        this.blockType = blockType;
        this.batch = batch;

        this.tags = new ArrayList<>();

        this.refValues = refValues;
        this.opticalPath = opticalPath;
        this.dilutionFactor = dilutionFactor;
        this.sampleId = sampleId;

        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
        this.acquisitionTimestamp = acquisitionTimestamp;

        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
        this.acquisitionTemperature1 = acquisitionTemperature1;

        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
        this.acquisitionTemperature2 = acquisitionTemperature2;

        this.sampleStartingTimestamp = sampleStartingTimestamp;
        this.sampleEndingTimestamp = sampleEndingTimestamp;

        this.refAcquisitionBattery = refAcquisitionBattery;
        this.acquisitionBattery = acquisitionBattery;

    }

    /**
     * Replaces the tag with the same key in place, keeping its position, or appends it when no key
     * matches. Example: with keys A and B stored, adding a new B tag puts it at index 1 and the
     * size stays 2.
     */
    public void addTag(SampleTag tag) {

        boolean replaced = false;

        for (int i = 0; i < tags.size(); i++) {

            if (tags.get(i).getKey().equals(tag.getKey())) {
                tags.set(i, tag);
                replaced = true;
                break;
            }
        }

        if (replaced==false){
            tags.add(tag);
        }
    }

    /**
     * Empties the current list in place, which also empties a list that was passed to setTags or
     * taken from getTags.
     */
    public void clearTags() {
        tags.clear();
    }

    /**
     * Removes the first tag whose key equals the given tag's key; nothing else of the given tag is
     * compared, and nothing happens when no key matches.
     */
    public void deleteTag(SampleTag tag) {

        for (SampleTag st : this.tags) {
            if (st.getKey().equals(tag.getKey())) {
                // Leaving the loop right after the removal keeps the for-each iterator from being
                // used again on the changed list, which would throw
                // ConcurrentModificationException.
                this.tags.remove(st);
                break;
            }
        }


    }

    /**
     * Getters return the stored values and references directly.
     */
    public String getAcquisitionBattery() {
        return acquisitionBattery;
    }

    public String getAcquisitionTemperature1() {
        return acquisitionTemperature1;
    }

    public String getAcquisitionTemperature2() {
        return acquisitionTemperature2;
    }

    public long getAcquisitionTimestamp() {
        return acquisitionTimestamp;
    }

    public String getBatch() {
        return batch;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getBlockType() {
        return blockType;
    }

    public String getDilutionFactor() {
        return dilutionFactor;
    }

    public float getOpticalPath() {
        return opticalPath;
    }

    public String getReadValues() {
        return readValues;
    }

    public String getRefAcquisitionBattery() {
        return refAcquisitionBattery;
    }

    public String getRefAcquisitionTemperature1() {
        return refAcquisitionTemperature1;
    }

    public String getRefAcquisitionTemperature2() {
        return refAcquisitionTemperature2;
    }

    public long getRefAcquisitionTimestamp() {
        return refAcquisitionTimestamp;
    }

    /**
     * Stays 0 when the record came from the second constructor and the setter was not called
     * since.
     */
    public long getRefForDeltaEId() {
        return refForDeltaEId;
    }

    public String getRefValues() {
        return refValues;
    }

    public long getSampleEndingTimestamp() {
        return sampleEndingTimestamp;
    }

    public String getSampleId() {
        return sampleId;
    }

    public String getSampleName() {
        return sampleName;
    }

    public long getSampleStartingTimestamp() {
        return sampleStartingTimestamp;
    }

    /**
     * Returns the live list, so changes the caller makes are changes to this record's tags.
     */
    public ArrayList<SampleTag> getTags() {
        return tags;
    }

    public String getX() {
        return x;
    }

    /**
     * Setters store the given values without checks or conversion.
     */
    public void setAcquisitionBattery(String acquisitionBattery) {
        this.acquisitionBattery = acquisitionBattery;
    }

    public void setAcquisitionTemperature1(String acquisitionTemperature1) {
        this.acquisitionTemperature1 = acquisitionTemperature1;
    }

    public void setAcquisitionTemperature2(String acquisitionTemperature2) {
        this.acquisitionTemperature2 = acquisitionTemperature2;
    }

    public void setAcquisitionTimestamp(long acquisitionTimestamp) {
        this.acquisitionTimestamp = acquisitionTimestamp;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setBlockType(String blockType) {
        this.blockType = blockType;
    }

    public void setDilutionFactor(String dilutionFactor) {
        this.dilutionFactor = dilutionFactor;
    }

    public void setOpticalPath(float opticalPath) {
        this.opticalPath = opticalPath;
    }

    public void setReadValues(String readValues) {
        this.readValues = readValues;
    }

    public void setRefAcquisitionBattery(String refAcquisitionBattery) {
        this.refAcquisitionBattery = refAcquisitionBattery;
    }

    public void setRefAcquisitionTemperature1(String refAcquisitionTemperature1) {
        this.refAcquisitionTemperature1 = refAcquisitionTemperature1;
    }

    public void setRefAcquisitionTemperature2(String refAcquisitionTemperature2) {
        this.refAcquisitionTemperature2 = refAcquisitionTemperature2;
    }

    public void setRefAcquisitionTimestamp(long refAcquisitionTimestamp) {
        this.refAcquisitionTimestamp = refAcquisitionTimestamp;
    }

    public void setRefForDeltaEId(long refForDeltaEId) {
        this.refForDeltaEId = refForDeltaEId;
    }

    public void setRefValues(String refValues) {
        this.refValues = refValues;
    }

    public void setSampleEndingTimestamp(long sampleEndingTimestamp) {
        this.sampleEndingTimestamp = sampleEndingTimestamp;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public void setSampleStartingTimestamp(long sampleStartingTimestamp) {
        this.sampleStartingTimestamp = sampleStartingTimestamp;
    }

    /**
     * Keeps the given list itself, so addTag and deleteTag then change the caller's list; a null
     * here makes later tag calls throw.
     */
    public void setTags(ArrayList<SampleTag> tags) {
        this.tags = tags;
    }

    public void setX(String x) {
        this.x = x;
    }
}
