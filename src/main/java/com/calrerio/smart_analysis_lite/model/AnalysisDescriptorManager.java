/*
 * Builds and holds the fixed catalogue of analysis categories for one Android context. The
 * constructor fills the list once, in the order general (id 1), calibration (0), wine (2), oil
 * (3), beer (4), stressed cows (5), and lookups scan that list. Ids 0 to 2 take their texts from
 * string resources; the others use literal names with empty description and extra text.
 */
package com.calrerio.smart_analysis_lite.model;

import android.content.Context;

import com.calrerio.smart_analysis_lite.R;

import java.util.ArrayList;

public class AnalysisDescriptorManager {
    private Context mContext;
    private static AnalysisDescriptorManager instance;
    private ArrayList<AnalysisCategoryDescriptor> analysisCategoryList = null;

    /**
     * The context must be able to read resources, because initialization calls getResources() at
     * once; each new manager builds its own separate list.
     */
    public AnalysisDescriptorManager(Context context){
        mContext = context;
        analysisCategoryList = new ArrayList<AnalysisCategoryDescriptor>();

        initAnalysisCategoryList();
    }

    private void initAnalysisCategoryList(){
        //general category descriptor
        AnalysisCategoryDescriptor descr = new AnalysisCategoryDescriptor(1,
                mContext.getResources().getString(R.string.experiment_general_category_name),
                mContext.getResources().getString(R.string.general_analysis_category_descr),
                mContext.getResources().getString(R.string.general_analysis_category_addinfo));
        analysisCategoryList.add(descr);


        //calibration category descriptor
        descr = new AnalysisCategoryDescriptor(0,
                mContext.getResources().getString(R.string.calibration_running),
                mContext.getResources().getString(R.string.calibration_category_descr),
                mContext.getResources().getString(R.string.calibration_category_addinfo));
        analysisCategoryList.add(descr);

        //wine category descriptor
        descr = new AnalysisCategoryDescriptor(2,
                mContext.getResources().getString(R.string.experiment_wine_category_name),
                mContext.getResources().getString(R.string.wine_analysis_category_descr),
                mContext.getResources().getString(R.string.wine_analysis_category_addinfo));
        analysisCategoryList.add(descr);

        //oil category descriptor
        descr = new AnalysisCategoryDescriptor(3, "Olio", "", "");
        analysisCategoryList.add(descr);

        //beer category descriptor
        descr = new AnalysisCategoryDescriptor(4, "Birra", "", "");
        analysisCategoryList.add(descr);

        //stressed cows category descriptor
        descr = new AnalysisCategoryDescriptor(5, "Mucche stressate", "", "");
        analysisCategoryList.add(descr);

    }

    /**
     * Linear scan that returns the first descriptor with a matching id, or null when none matches,
     * for example id 6; the built ids are distinct, so a match is unique.
     */
    public AnalysisCategoryDescriptor getAnalysisCategoryDescriptorByInternalId(int internalId){
        for(AnalysisCategoryDescriptor descr : analysisCategoryList){
            if(descr.getInternalId() == internalId)
                return descr;
        }
        return null;
    }

    /**
     * Returns the live list, so a caller who changes it changes the catalogue and later lookups.
     */
    public ArrayList<AnalysisCategoryDescriptor> getAnalysisCategoryList(){
        return this.analysisCategoryList;
    }
}
