/*
 * Holds result values in an insertion-ordered map keyed by String; the no-argument constructor
 * creates the map, the other constructor and setDataMap adopt the caller's map.
 */
package com.calrerio.smart_analysis_lite.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class AnalysisResultData implements Serializable {

    private static final long serialVersionUID = -7060210544600464481L;

    private LinkedHashMap<String, Object> dataMap = null;

    public AnalysisResultData() {
        dataMap = new LinkedHashMap<>();
    }

    /**
     * Returns the previous value for key, or null; throws NullPointerException if the map was set
     * to null.
     */
    public Object addDataToMap(String key, Object data) {
        return dataMap.put(key, data);
    }

    public LinkedHashMap<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(LinkedHashMap<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public AnalysisResultData(LinkedHashMap<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

}
