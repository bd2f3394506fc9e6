/*
 * Holds a labelled series as two parallel float lists plus a label, all set once by the
 * constructor; the getters return the stored lists themselves, so changing them changes this
 * series.
 */
package app.analysis;

import java.util.ArrayList;

/**
 * Class to store a reading series with its label and values.
 */
public class ReadingSeries {

    private ArrayList<Float> firstValues = null;
    private ArrayList<Float> secondValues =  null;

    private String label="";


    public ReadingSeries(ArrayList<Float> firstValues, ArrayList<Float> secondValues, String label) {
        this.firstValues = firstValues;
        this.secondValues = secondValues;

        this.label = label;
    }

    public ArrayList<Float> getSecondValues() {
        return secondValues;
    }

    public ArrayList<Float> getFirstValues() {
        return firstValues;
    }

    public String getLabel() {
        return label;
    }


}
