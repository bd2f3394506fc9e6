package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.s2_2;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import com.calrerio.smart_analysis_lite.R;

import callbacks.FragmentCallback;
import analysis.AnalysisUtils;
import analysis.Spectrum;
import analysis.DataChartRow;
import analysis.SpectrumTypes;
import analysis.Tag;
import analysis.LogUtils;

// Shows the stored result of a history experiment. The helper class below computes
// absorbance values from the stored spectra and lays out the sample tags on screen.
public class HistoryExperimentResultFragment extends Fragment implements FragmentCallback {
    static String logTag = "HistoryExperimentResFrg";

    private LinearLayout bottomLayout2;

    private RelativeLayout headerLayout2;

    private TextView cielabAnalysisTitle;

    private LinearLayout tagContainer;

    private LinearLayout legendContainer;

    Typeface labelTypeface;

    /**
     * Holds -1 until a sample spectrum sets it from its optical path.
     */
    float baseValue=-1;

    private String colVineyard;

    private String colContentColor;

    private float density;

    ArrayList<Spectrum> samples=new ArrayList<>();
    private ArrayList<ArrayList<Float>> valueGroups=new ArrayList<>();
    private ArrayList<DataChartRow> chartRows=new ArrayList<>();
    ArrayList<ArrayList<Tag>>sampleTags=new ArrayList<>();
    ArrayList<String>sampleNames=new ArrayList<>();
    ArrayList<String>analysisModes;

    ArrayList<String>hues=new ArrayList<>();

    private ArrayList<ArrayList<Float>> cielabValues=new ArrayList<>();
    private ArrayList<ArrayList<Float>> labValues=new ArrayList<>();
    Context context;

    SharedPreferences preferences;

    /**
     * Turns the stored spectra in samples into absorbance groups, chart rows, tag views and CIELAB
     * values. It fills the outer class's lists and appends to them without clearing them first.
     */
    class AbsorbanceCalculator {
        ProgressDialog progressDialog;


        /**
         * Sorts the stored spectra by type, then computes per-sample absorbance as log10((ref -
         * dark) / (sample - dark)). When a blank is present, the blank's own absorbance is
         * subtracted at each index. A dark spectrum must be present, because its values are read
         * without a null check. Every read-values string must be a comma-separated list of floats,
         * so an empty string throws NumberFormatException.
         */
        private void computeAbsorbances(){
            //Get samples
            ArrayList<Spectrum> onlySamples=new ArrayList<>();
            Spectrum darkSpectrum=null;
            Spectrum refSpectrum=null;
            Spectrum blankSpectrum=null;

            for (int i = 0; i <  samples.size(); i++) {
                Spectrum tmpSamp= samples.get(i);

                String spectrumType=tmpSamp.getX();
                String READ_VALUES=tmpSamp.getReadValues();

                if(spectrumType.equals(SpectrumTypes.darkSpectrumType)){
                    LogUtils.logDebug(logTag,"**************************************\n" +
                            "Spectrum DARK: ("+spectrumType+") values: "+READ_VALUES +
                            "\n**************************************");
                    darkSpectrum=tmpSamp;
                }else if(spectrumType.equals(SpectrumTypes.refSpectrumType)){
                    LogUtils.logDebug(logTag,"**************************************\n" +
                            "Spectrum REF: ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    refSpectrum=tmpSamp;
                }else if(spectrumType.equals(SpectrumTypes.blankSpectrumType)){
                    LogUtils.logDebug(logTag,"**************************************\n" +
                            "Spectrum BLANK: ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    blankSpectrum=tmpSamp;
                }
                else{
                    LogUtils.logDebug(logTag,"**************************************\n" +
                            "Spectrum sample "+(i-3)+": ("+spectrumType+") values: "+READ_VALUES+
                            "\n**************************************");
                    onlySamples.add(tmpSamp);
                    // Each sample overwrites this value, so baseValue ends up as the optical path
                    // of the last sample in the list. It stays -1 when there are no samples.
                    baseValue =tmpSamp.getOpticalPath();
                }
            }




            //Parse dark values and compute their average
            String[] stringDarks=darkSpectrum.getReadValues().split(",");
            ArrayList<Float> darks=new ArrayList<>();

            // These maxima start at 0, so a list of only negative readings leaves the maximum at
            // 0.
            float maxDark=0;
            float avgDarks=0;

            for (String sT : stringDarks) {
                darks.add(Float.parseFloat(sT));

                //Store max dark
                if(Float.parseFloat(sT)>maxDark){
                    maxDark = Float.parseFloat(sT);
                }
            }

            for (int i = 0; i <  darks.size(); i++) {
                avgDarks=avgDarks+darks.get(i);
            }
            // This average is only used when the per-index dark option is off.
            avgDarks=avgDarks/ darks.size();




            //Compute Reference values list
            ArrayList<Float> refs=new ArrayList<>();
            float maxRef=0;

            if(refSpectrum!=null){
                String[] stringRefs= refSpectrum.getReadValues().split(",");

                for (String sT : stringRefs) {
                    refs.add(Float.parseFloat(sT));
                    //Store max ref
                    if(Float.parseFloat(sT)>maxRef){
                        maxRef = Float.parseFloat(sT);
                    }
                }
            }



            //Get samples References from spectrum object
            ArrayList<ArrayList<Float>> samplesReferences=new ArrayList<>();
            for (int i = 0; i <  onlySamples.size(); i++) {
                Spectrum s =onlySamples.get(i);
                ArrayList<Float> refValues=new ArrayList<>();
                //If sample has reference values attached ignore default refs list and use those
                if(!"".equals(s.getRefValues())){
                    String[] stringrefValues= s.getRefValues().split(",");

                    for (String sT : stringrefValues) {
                        refValues.add(Float.parseFloat(sT));
                    }
                    samplesReferences.add(refValues);
                }else{
                    ArrayList<Float> tmpRefs=new ArrayList<>();
                    tmpRefs.addAll(refs);
                    samplesReferences.add(tmpRefs);
                }




            }

            //Compute blank sample ref
            ArrayList<Float> blankRefValues=new ArrayList<>();
            ArrayList<Float> blankAbsorbances=new ArrayList<>();

            if(blankSpectrum!=null){
                String[] stringrefValues= blankSpectrum.getReadValues().split(",");
                float maxBlankRef=0;


                for (String sT : stringrefValues) {
                    blankRefValues.add(Float.parseFloat(sT));
                    //Store max ref
                    if(Float.parseFloat(sT)>maxBlankRef){
                        maxBlankRef = Float.parseFloat(sT);
                    }
                }

                // Blank absorbances are computed only when the reference and blank have the same
                // length. The loop runs to darks.size(), so both lists must also be at least as
                // long as the dark list.
                if(refs.size()==blankRefValues.size()){
                    //Compute blank absorbances here
                    for (int i = 0; i <darks.size(); i++) {
                        float currentBlankAbsorbance=0;
                        float refC;
                        float blankRefC;
                        // The preference is read again for every index. With "new dark" on, each
                        // wavelength subtracts the dark reading at that same index. With it off,
                        // every wavelength subtracts the mean dark value.
                        if(preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                                AnalysisUtils.DEFAULT_NEW_DARK)){
                            //Use differential dark
                            refC=refs.get(i)-darks.get(i);

                            blankRefC=blankRefValues.get(i)-darks.get(i);
                        }else{
                            //Use average dark
                            refC=refs.get(i)-avgDarks;
                            blankRefC=blankRefValues.get(i)-avgDarks;
                        }

                        // Worked example with dark 100, reference 1100 and blank 200: refC = 1000
                        // and blankRefC = 100, so the blank absorbance is 1. Non-positive
                        // corrected values leave 0.
                        if(refC>0&&blankRefC>0){
                            currentBlankAbsorbance=(float)(Math.log10(refC/blankRefC));
                        }
                        blankAbsorbances.add(currentBlankAbsorbance);

                    }

                }else{
                    LogUtils.logError(logTag,
                            "refIntensities and blankIntensities have a different " +
                                    "size so it is not possbile to compute blank absorbancies");
                }
            }


            ArrayList<ArrayList<Float>> onlySampleIntensitiesList=new ArrayList<>();
            for (int i = 0; i <  onlySamples.size(); i++) {

                Spectrum s =onlySamples.get(i);
                String[] stringSamples= s.getReadValues().split(",");

                ArrayList<Float> samples=new ArrayList<>();

                for (String sT : stringSamples) {
                    samples.add(Float.parseFloat(sT));
                }
                onlySampleIntensitiesList.add(samples);


            }


            ArrayList<ArrayList<Float>> onlySamplesAbsorbancesList=new ArrayList<>();
            for (int i = 0; i <  onlySampleIntensitiesList.size(); i++) {
                ArrayList<Float>sampleValues=onlySampleIntensitiesList.get(i);
                ArrayList<Float>sampleRefValues=samplesReferences.get(i);

                //Compute sampleAbsorbances for current sample
                ArrayList<Float>sampleAbsorbances=new ArrayList<>();
                float minAbsorbance=0;
                float maxAbsorbance=0;
                //Go through each sample value
                for (int K = 0; K <  sampleValues.size(); K++) {

                    float absL=0;

                    float refC;
                    float sampleRefC;
                    if(preferences.getBoolean(getString(R.string.enable_get_new_dark_for_every_analysis_shared_pref),
                            AnalysisUtils.DEFAULT_NEW_DARK)){
                        //Use differential dark
                        refC=sampleRefValues.get(K)-darks.get(K);
                        sampleRefC=sampleValues.get(K)-darks.get(K);
                    }else{
                        //Use average dark
                        refC=sampleRefValues.get(K)-avgDarks;
                        sampleRefC=sampleValues.get(K)-avgDarks;
                    }



                    // Worked example with dark 100, reference 1100 and sample 200: refC = 1000 and
                    // sampleRefC = 100, so the absorbance is log10(10) = 1. If either corrected
                    // value is zero or negative, absL stays 0.
                    if(refC>0&&sampleRefC>0){
                        if (blankSpectrum!=null){
                            // The blank absorbance list is only filled when the ref and blank
                            // lengths matched. Otherwise it is empty, so K must stay within
                            // whatever blankAbsorbances actually holds.
                            absL=(float)(Math.log10(refC/sampleRefC))-blankAbsorbances.get(K);
                        }else{
                            absL=(float)(Math.log10(refC/sampleRefC));
                        }
                    }

                    //Track the finite min and max absorbances; infinite values are clamped to them
                    if(absL>maxAbsorbance){
                        if(absL==Double.POSITIVE_INFINITY || absL==Double.NEGATIVE_INFINITY){

                        }else {
                            maxAbsorbance=absL;
                        }
                    }
                    if(absL<minAbsorbance){
                        if(absL==Double.POSITIVE_INFINITY || absL==Double.NEGATIVE_INFINITY){

                        }else{
                            minAbsorbance=absL;
                        }

                    }
                    // Replaces an infinite value with the running extreme, so that downstream
                    // processing never receives an infinity.
                    if(absL==Double.POSITIVE_INFINITY){
                        absL=maxAbsorbance;
                    }
                    if(absL==Double.NEGATIVE_INFINITY){
                        absL=minAbsorbance;
                    }
                    sampleAbsorbances.add(absL);
                }
                onlySamplesAbsorbancesList.add(sampleAbsorbances);
            }

            // Each sample's absorbances are post-processed, and valueGroups keeps the same order
            // as onlySamples.
            for (int i = 0; i <  onlySamplesAbsorbancesList.size(); i++) {
                ArrayList<Float> sAL2 = onlySamplesAbsorbancesList.get(i);
                ArrayList<Float> valueGroup = AnalysisUtils.processAbsorbances(context,sAL2);
                valueGroups.add(valueGroup);
            }




            //Get sample names
            if(blankSpectrum!=null){
                // Names are taken by position, skipping the leading non-sample spectra: 3 with a
                // blank, 2 with only a reference, 1 with only a dark. This only lines up with
                // onlySamples when those spectra come first in samples.
                for (int i = 3; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());


                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }else if(refSpectrum!=null){
                for (int i = 2; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());

                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }else{
                for (int i = 1; i <  samples.size(); i++) {
                    sampleNames.add(samples.get(i).getSampleName());

                    if(samples.get(i).getTags().size()>0){
                        sampleTags.add(samples.get(i).getTags());

                    }else{
                        sampleTags.add(null);
                    }
                }
            }

            // The views are built inside runOnUiThread because Android views may only be touched
            // on the UI thread, and this method may run on a worker thread.
            if(sampleTags.size()>0) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < sampleTags.size(); i++) {
                            //Display tags to user

                            LinearLayout ll = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setLayoutParams(llParams);
                            ll.setPadding(10, 2, 10, 2);

                            String sampleName = null;
                            // In "numerical" mode the names are read from every other position (1,
                            // 3, 5, ...). For i = 2 that is index 5, so sampleNames must hold at
                            // least 2 * sampleTags.size() entries.
                            if(analysisModes.indexOf("numerical")!=-1){
                                sampleName=sampleNames.get(i*2+1); //Show value analysis result sample names
                            }else{
                                sampleName=sampleNames.get(i);
                            }

                            TextView tv = new TextView(getActivity());
                            tv.setText(sampleName+": ");
                            tv.setPadding(0, 0, 0, 0);
                            tv.setTextSize(18);
                            tv.setTextColor(Color.BLACK);
                            tv.setTypeface(labelTypeface);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );


                            layoutParams.setMargins(20, 30, 0, 10); //left, top, right, bottom

                            tv.setLayoutParams(layoutParams);

                            ll.addView(tv);

                            // A null entry marks a sample stored without tags. Both this case and
                            // an empty list show a single "-".
                            if(sampleTags.get(i) !=null){
                                ArrayList<Tag> tags=sampleTags.get(i);
                                if(tags.size()>0){
                                    for (Tag t:tags){

                                        TextView tagTV = new TextView(getActivity());
                                        tagTV.setTypeface(labelTypeface);

                                        String tagName= t.getName();
                                        //Display tag name and value, or the name alone
                                        if(!"".equals(t.getValue().replace(" ",""))){
                                            String tagNameAndValue=tagName+": "+t.getValue();
                                            tagTV.setText("     "+tagNameAndValue+"     ");



                                            // The height is 30 dp converted to pixels via density.
                                            // For example, a density of 2.0 gives 60 px.
                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (30.0f * density)
                                            );
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.WHITE);
                                            tagTV.setGravity(Gravity.CENTER);
                                            tagTV.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTV.setSingleLine(true);
                                            tagTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);


                                            s2_2.a(tagTV, tagNameAndValue);

                                            layoutParams.setMargins(10, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setLayoutParams(layoutParams);
                                        }else if (!"".equals(tagName)){

                                            tagTV.setText("     "+tagName+"     ");

                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    (int) (30.0f * density)
                                            );
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.WHITE);
                                            tagTV.setGravity(Gravity.CENTER);
                                            tagTV.setBackgroundResource(R.drawable.round_border_textview_bg);
                                            tagTV.setSingleLine(true);
                                            tagTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);


                                            s2_2.a(tagTV, tagName);

                                            layoutParams.setMargins(10, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setLayoutParams(layoutParams);
                                        }else{ //tag name and value are empty
                                            tagTV.setText("-");

                                            // This height is 30 raw pixels rather than dp, so the
                                            // placeholder's size varies with screen density.
                                            layoutParams = new LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    30
                                            );
                                            layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                            tagTV.setPadding(0, 0, 0, 0);
                                            tagTV.setTextSize(15);
                                            tagTV.setTextColor(Color.BLACK);
                                            tagTV.setGravity(Gravity.CENTER);


                                            tagTV.setLayoutParams(layoutParams);
                                        }




                                        ll.addView(tagTV);

                                    }
                                }else{ //tag ArrayList is not null but is empty
                                    TextView tagTV = new TextView(getActivity());
                                    tagTV.setText("-");

                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            30
                                    );
                                    layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                    tagTV.setPadding(0, 0, 0, 0);
                                    tagTV.setTextSize(15);
                                    tagTV.setTextColor(Color.BLACK);
                                    tagTV.setGravity(Gravity.CENTER);


                                    tagTV.setLayoutParams(layoutParams);
                                    ll.addView(tagTV);
                                }
                            }else{ //tag ArrayList is null

                                TextView tagTV = new TextView(getActivity());

                                tagTV.setText("-");

                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        30
                                );
                                layoutParams.setMargins(20, 10, 0, 10); //left, top, right, bottom
                                tagTV.setPadding(0, 0, 0, 0);
                                tagTV.setTextSize(15);
                                tagTV.setTextColor(Color.BLACK);
                                tagTV.setGravity(Gravity.CENTER);

                                tagTV.setLayoutParams(layoutParams);

                                ll.addView(tagTV);
                            }

                            tagContainer.addView(ll);




                        }

                        // The legend is shown only when the export tool is not active.
                        if(!AnalysisUtils.isExportToolActive){

                            legendContainer.setVisibility(View.VISIBLE);
                        }




                    }
                });
            }




            //Generate chart rows from the processed absorbances
            for (int i = 0; i < valueGroups.size(); i++) {
                // Each row pairs valueGroups[i] with sampleNames[i], so both lists must be in the
                // same sample order.
                DataChartRow dataChartRow =new DataChartRow(AnalysisUtils.getCalibrationInfo(context),valueGroups.get(i),sampleNames.get(i));
                chartRows.add(dataChartRow);
            }



            // CIELAB values are computed only when a blank spectrum exists. baseValue, the last
            // sample's optical path, is passed in along with the wavelength range.
            if (blankSpectrum!=null){ //Compute cielab values for blank data
                ArrayList<ArrayList<Float>> averagedSampleValues=AnalysisUtils.computeRefinedValues(getActivity(),valueGroups,baseValue,AnalysisUtils.getWavelengthRange());

                for (int i = 0; i < averagedSampleValues.size(); i++) {
                    ArrayList<Float> avgSampleValue=averagedSampleValues.get(i);


                    // Each refined sample list is combined with labValues, and the result is
                    // appended to cielabValues in sample order.
                    ArrayList<Float> averagedCieLabValue=AnalysisUtils.averageLists(avgSampleValue,labValues);
                    cielabValues.add(averagedCieLabValue);

                }

            }
        }

    }



}
