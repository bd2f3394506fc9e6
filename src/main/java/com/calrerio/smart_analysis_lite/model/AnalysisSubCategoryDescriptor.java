/*
 * Describes one analysis sub-category by its internal id, parent category id, name, description
 * and duration text. It also maps the five fixed sub-category ids to the analysis name constants
 * kept in AnalysisDescriptor. The fields are mutable and unchecked.
 */
package com.calrerio.smart_analysis_lite.model;

import android.content.Context;

public class AnalysisSubCategoryDescriptor {
    /**
     * Ids 0 to 4 are the keys of getSubCategoryNameById; a new id needs its own case there or it
     * resolves to null.
     */
    public static final int SUB_CATEGORY_SO2_TOT_ID = 0;
    public static final int SUB_CATEGORY_GLUCOSIO_ID = 1;
    public static final int SUB_CATEGORY_SO2_LIB_ID = 2;
    public static final int SUB_CATEGORY_ETANOLO_ID = 3;
    public static final int SUB_CATEGORY_ACIDO_ACETICO_ID = 4;

    private int internalId;
    private String name;
    private String description;
    private String durationInfo;
    private int categoryId;

    /**
     * categoryId is the second argument though it is declared as the last field; both ids are
     * ints, so swapping them still compiles.
     */
    public AnalysisSubCategoryDescriptor(int internalId, int categoryId, String name, String description, String durationInfo) {
        this.internalId = internalId;
        this.name = name;
        this.description = description;
        this.durationInfo = durationInfo;
        this.categoryId = categoryId;
    }

    /**
     * Looks the name up from the id alone. For example, id 2 returns
     * AnalysisDescriptor.SO2_LIB_ANALYSIS, and any id without a case, such as 5 or -1, falls
     * through to null, which callers must handle.
     */
    public static String getSubCategoryNameById(Context ctx, int id) {
        switch(id) {
            case SUB_CATEGORY_SO2_TOT_ID:
                return AnalysisDescriptor.SO2_TOT_ANALYSIS;
            case SUB_CATEGORY_GLUCOSIO_ID:
                return AnalysisDescriptor.GLUCOSIO_ANALYSIS;
            case SUB_CATEGORY_SO2_LIB_ID:
                return AnalysisDescriptor.SO2_LIB_ANALYSIS;
            case SUB_CATEGORY_ETANOLO_ID:
                return AnalysisDescriptor.ETANOLO_ANALYSIS;
            case SUB_CATEGORY_ACIDO_ACETICO_ID:
                return AnalysisDescriptor.ACIDO_ACETICO_ANALYSIS;
        }
        return null;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public String getDurationInfo() {
        return durationInfo;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDurationInfo(String durationInfo) {
        this.durationInfo = durationInfo;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
