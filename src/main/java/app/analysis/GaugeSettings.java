/*
 * Holds a gauge's text settings and a list of SampleTag entries. Two names are fixed by the
 * constructor, every other string field starts null and is set on its own, and entries only grow
 * through addEntry. Values are stored as given, with no parsing or checks, so any conversion is up
 * to whoever reads them.
 */
package app.analysis;

import java.util.ArrayList;

public class GaugeSettings {
    private String tickStep;
    private String startValue,endValue;
    private String minValue;
    private String header;
    private String footer;
    private String tag;
    private String title;
    private String description;
    private String note;
    private String primaryName;
    private String secondaryName;
    private String subtitle;
    private String colorName;
    private String extra,hint,altText,footnote;
    private String label,caption,unit,source;
    private String legend;

    /**
     * Created in the constructor and never replaced, so it is never null. It keeps insertion order
     * and keeps duplicates.
     */
    private ArrayList<SampleTag> entries;

    /**
     * Either name may be null. Every other string stays null until its setter is called.
     */
    public GaugeSettings(String prim, String sec){
        this.primaryName=prim;
        this.secondaryName=sec;
        entries=new ArrayList<>();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public void setFootnote(String footnote) {
        this.footnote = footnote;
    }

    /**
     * Stored as text exactly as passed; this class never checks it against the end, minimum or
     * tick step.
     */
    public void setStartValue(String startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(String endValue) {
        this.endValue = endValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Kept as a string like the other numeric-looking settings, so nothing here checks that it is
     * positive or parses it.
     */
    public void setTickStep(String tickStep) {
        this.tickStep = tickStep;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Appends to the end, so repeated adds of the same entry appear more than once.
     */
    public void addEntry(SampleTag entry) {
        this.entries.add(entry);
    }

    public String getHeader() {
        return header;
    }

    public String getStartValue() {
        return startValue;
    }

    public String getEndValue() {
        return endValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getFooter() {
        return footer;
    }

    public String getColorName() {
        return colorName;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getTickStep() {
        return tickStep;
    }


    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public String getCaption() {
        return caption;
    }



    public String getSecondaryName() {
        return this.secondaryName;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes to it also change these
     * settings.
     */
    public ArrayList<SampleTag> getEntries() {
        return entries;
    }

    public String getUnit() {
        return unit;
    }
}
