/*
 * Describes one analysis category by an integer id, a display name, a description and extra text,
 * and maps some ids straight to display names. Equality depends only on the id, so two descriptors
 * with different texts but the same id compare equal.
 */
package com.calrerio.smart_analysis_lite.model;

import android.content.Context;

import com.calrerio.smart_analysis_lite.R;

public class AnalysisCategoryDescriptor {
    private int internalId;
    private String name;
    private String description;
    private String additionalInfo;

    public AnalysisCategoryDescriptor(int internalId, String name, String description,
                                      String additionalInfo){
        this.internalId = internalId;
        this.name = name;
        this.description = description;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Resolves a name without a descriptor instance: only id 2 uses the context, to read a
     * localized string resource; ids 3 to 5 return fixed literals, and any other id, including 0
     * and 1, leaves the result null. For example, getCategoryNameById(ctx, 4) returns "Birra".
     */
    public static String getCategoryNameById(Context context, int categoryId){
        String categoryName = null;
        switch (categoryId){
            case 2:
                categoryName = context.getString(R.string.experiment_wine_category_name);
                break;
            case 3:
                categoryName = "Olio";
                break;
            case 4:
                categoryName = "Birra";
                break;
            case 5:
                categoryName = "Mucche stressate";
                break;

        }

        return categoryName;
    }

    /**
     * Only internalId is compared; name, description and additionalInfo play no part in equality.
     */
    @Override
    public boolean equals(Object obj) {
        AnalysisCategoryDescriptor descr = (AnalysisCategoryDescriptor) obj;
        if (this.internalId == descr.getInternalId())
            return true;
        else
            return false;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getDescription() {
        return description;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getName() {
        return name;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
