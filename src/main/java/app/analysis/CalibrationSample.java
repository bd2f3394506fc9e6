/*
 * Collects the readings of one calibration standard over repeated measurements and reduces them to
 * one mean absorbance difference. Each spectrum given to a processSpectrum method is copied into
 * spectra1 or spectra2 and sampled at the index nearest the standard's wavelength, and also at 370
 * or at the pH wavelength on the dual and pH paths. The sampled value is corrected or left as is,
 * then appended to per-reading lists. Every A2 call pairs with the most recent A1 of the same path
 * and appends their difference, so the A1 must be processed before its A2. A compute method then
 * averages those differences into aMean or aMean370.
 */
package app.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrerio.smart_analysis_lite.R;

import java.util.ArrayList;

public class CalibrationSample {
    /**
     * Log tag passed as the first argument of every FileLogger call in this class.
     */
    public static String TAG = "CalibrationSample";

    // Spectral values
    ArrayList<ArrayList<Float>> spectra1;
    /**
     * spectra1 receives a copy of every spectrum given to processSpectrumA1 or
     * processSpectrumA1Ph, and this list does the same for the A2 methods. Each copy is a new
     * list, so later changes to the caller's list do not reach it.
     */
    ArrayList<ArrayList<Float>> spectra2;

    // Photometric values (used to compute means)
    ArrayList<Float> a1Values;
    /**
     * Uncorrected A2 readings, one per processSpectrumA2 call, kept beside the value stored in
     * a2Corrected.
     */
    ArrayList<Float> a2Values;
    /**
     * addA1Pair writes each pH reading both here and into a1Ph1Raw, so the Values and Raw lists of
     * each pH hold the same numbers; the pH differences are taken from the Raw lists.
     */
    ArrayList<Float> a1Ph1Values;		// used for pH conditions
    ArrayList<Float> a1Ph2Values;
    ArrayList<Float> a2Ph1Values;
    ArrayList<Float> a2Ph2Values;

    /**
     * Per-reading A1 after the case chosen in addA12, with one entry per A1 reading;
     * computeA2MinusA1Value subtracts its last element from the last element of a2Corrected.
     */
    ArrayList<Float> a1Corrected;
    ArrayList<Float> a2Corrected;

    /**
     * Read by computePhA2MinusA1; no correction is ever applied on the pH path.
     */
    ArrayList<Float> a1Ph1Raw;			// the original A1 & A2 values computed  at a pH1 and pH2;
    ArrayList<Float> a1Ph2Raw;
    ArrayList<Float> a2Ph1Raw;
    ArrayList<Float> a2Ph2Raw;

    /**
     * Entries are corrected differences only when paramType is IPT; for other types they are
     * differences of values already corrected one by one. computeAMean2 averages this list.
     */
    ArrayList<Float> a2MinusA1Values;	// A2-A1 is added here at every call of processSpectrumA2
    ArrayList<Float> phA2MinusA1Ph1;		// A2-A1 is added here at every call of processSpectrumA2Ph. Computed at pH1
    ArrayList<Float> phA2MinusA1Ph2;		// A2-A1 is added here at every call of processSpectrumA2Ph. Computed at pH2
    /**
     * Starts at -1 as an unset marker and is overwritten by computeAMean2 or computePhAMean,
     * whichever ran last; a call that finds its list empty leaves it unchanged.
     */
    float aMean;					// the mean of the A values
    float meanA1Ph2;
    float meanA2Ph2;

    /**
     * These 370 nm lists are filled only on the dual path, when paramType is PARAM_DUAL and
     * wavelength is not exactly 280.
     */
    ArrayList<Float> a1At370Raw;		// the original A1 computed at 370 nm
    ArrayList<Float> a2At370Raw;     // the original A2 computed at 370 nm
    ArrayList<Float> a1At370;        // the A1 values computed at 370 nm
    ArrayList<Float> a2At370;        // the A2 values computed at 370 nm
    /**
     * Each entry is the last a2At370 minus the last a1At370, so an A1 at 370 must exist before the
     * first A2 at 370.
     */
    ArrayList<Float> a2MinusA1At370Values;    // A2-A1 computed at 370 nm is added here at every call of addA2At370
    float aMean370;                    // the mean of the A values computed at 370 nm

    // Standard values
    String kitName;
    /**
     * Target wavelength for choosing the spectrum index; exactly 280 selects index 0 instead of a
     * nearest-lambda lookup. It is also the wavelength handed to applyCorrection for the main
     * readings and for the IPT difference.
     */
    float wavelength;
    /**
     * Compared with PARAM_IPT, PARAM_ETHANOL and PARAM_DUAL to choose the correction case and
     * whether 370 nm readings are taken.
     */
    String paramType;

    /**
     * Free text replaced through setNote; starts empty.
     */
    String note;
    private String extra;

    /**
     * Creates an empty list for every reading series and sets each mean to -1. addA12, addA22 and
     * computeA2MinusA1Value call paramType.equals, so those paths need a non-null paramType.
     */
    public CalibrationSample(String kitName, float wavelength, String paramType)
    {
        spectra1 = new ArrayList<ArrayList<Float>>();
        a1Values = new ArrayList<>();
        a1Ph1Values = new ArrayList<>();
        a1Ph1Raw = new ArrayList<>();
        a1Ph2Values = new ArrayList<>();
        a1Ph2Raw = new ArrayList<>();

        spectra2 = new ArrayList<ArrayList<Float>>();
        a2Values = new ArrayList<>();
        a2Ph1Values = new ArrayList<>();
        a2Ph1Raw = new ArrayList<>();
        a2Ph2Values = new ArrayList<>();
        a2Ph2Raw = new ArrayList<>();

        a1Corrected = new ArrayList<>();
        a2Corrected = new ArrayList<>();

        a2MinusA1Values = new ArrayList<>();
        phA2MinusA1Ph1 = new ArrayList<>();
        phA2MinusA1Ph2 = new ArrayList<>();
        aMean = -1.0f;			// invalid value
        meanA1Ph2 = -1.0f;  	// invalid value
        meanA2Ph2 = -1.0f;  	// invalid value

        a1At370Raw = new ArrayList<>();
        a2At370Raw = new ArrayList<>();
        a1At370 = new ArrayList<>();
        a2At370 = new ArrayList<>();

        a2MinusA1At370Values = new ArrayList<>();
        aMean370 = -1.0f;        // invalid value

        this.kitName = kitName;
        this.wavelength = wavelength;
        this.paramType = paramType;
        note = "";
        extra = "";
    }

    /**
     * Appends the A1 unchanged to a1Values and exactly one entry to a1Corrected, taking the first
     * case that matches. IPT keeps the value, because its difference is corrected later instead.
     * Ethanol with correction enabled and both ethanol constants set uses applyEthanolCorrection.
     * Correction enabled with a full constant set uses applyCorrection at this.wavelength.
     * Otherwise a stored serial starting with A or B uses applyOldCorrection with testKitType, and
     * any other or missing serial keeps the value.
     */
    private void addA12(float a1, String testKitType, Context context)
    {
        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample addA1(), adding A1 = "+a1);
        //All A1 go here!!
        a1Values.add(a1);

        //Do not correct if param type is IPT.

        if (paramType.equals(AppConstants.PARAM_IPT))
        {
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING A1 BECAUSE THE PARAM IS IPT");
            a1Corrected.add(a1);
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample addA1(), adding A1 = "+a1);
        }
        else //The condition kit is Ethanol and 425 constants exist
            if (AppConstants.correctionEnabled && AppConstants.PARAM_ETHANOL.equals(paramType) &&
                    !"".equals(AppConstants.ethanolConstant1) && !"".equals(AppConstants.ethanolConstant2))
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. " +
                        "Correcting using such constants : "+ AppConstants.ethanolConstant1+", "+AppConstants.ethanolConstant2);
                float aValueCorrected = AppConstants.applyEthanolCorrection(a1);

                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA1(), A1_corrected = "+aValueCorrected);
                a1Corrected.add(aValueCorrected);
            }
            else //The condition kit is Ethanol and 425 constants exist is not satisfied
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition kit is Ethanol AND 425 constants exist is not satisfied");
                // Because && binds tighter than ||, this reads: correction enabled and (K set, or
                // all of a, b, c set, or all of a(2), b(2), c(2) set). With K empty and only a and
                // b set, it is false and the serial check below decides.
                if (AppConstants.correctionEnabled && (!"".equals(AppConstants.kConstant) || !"".equals(AppConstants.abcA) && !"".equals(AppConstants.abcB) &&
                        !"".equals(AppConstants.abcC) || !"".equals(AppConstants.abc2A) && !"".equals(AppConstants.abc2B) && !"".equals(AppConstants.abc2C))
                )
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING a, b, c ("+
                            AppConstants.abcA+", "+AppConstants.abcB+", "+AppConstants.abcC+") or a (2), b (2), c (2) ("+AppConstants.abc2A+", " +
                            ""+AppConstants.abc2B+", "+AppConstants.abc2C+") or K ("+AppConstants.kConstant+")");
                    float aValueCorrected = AppConstants.applyCorrection(a1, this.wavelength);
                    a1Corrected.add(aValueCorrected);

                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1_corrected = "+aValueCorrected);
                }
                else //The condition correction is ENABLED is not satisfied
                {
                    // Reached when correction is disabled or no full constant set exists; the
                    // serial stored in the app's private preference file decides whether the old
                    // correction applies.
                    SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    //Retrieve serial
                    if (!"".equals(sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"")))
                    {
                        // Only the first character is kept; the enclosing check ensures the string
                        // is non-empty, so substring(0, 1) cannot fail. A serial starting with B
                        // takes the old correction, one starting with C is stored unchanged.
                        String SN = sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"").substring(0, 1);

                        //Serials starting with A or B use the old way
                        if ("A".equals(SN) || "B".equals(SN))
                        {
                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING THE OLD WAY");
                            a1Corrected.add(AppConstants.applyOldCorrection(a1, testKitType));
                        }
                        else
                        {
                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING");
                            a1Corrected.add(a1);

                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1 = "+a1);
                        }
                    }
                    else
                    {
                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                        a1Corrected.add(a1);

                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA1(), adding A1 = "+a1);
                    }
                }
            }
    }

    /**
     * Handles the 370 nm reading of the dual path with the same choice as addA12 but without the
     * IPT and Ethanol cases. It stores the raw value in a1At370Raw and one entry in a1At370, and
     * applyCorrection gets the fixed wavelength 370 instead of this.wavelength. Unlike addA2At370,
     * it computes no difference.
     */
    private void addA1At370(float a1, String testKitType, Context context)
    {
        //All A1 at 370 go here!!
        a1At370Raw.add(a1);

        if (AppConstants.correctionEnabled && (!"".equals(AppConstants.kConstant) || !"".equals(AppConstants.abcA) && !"".equals(AppConstants.abcB) &&
                !"".equals(AppConstants.abcC) || !"".equals(AppConstants.abc2A) && !"".equals(AppConstants.abc2B) && !"".equals(AppConstants.abc2C))
                )
        {
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING USING a, b, c ("+
                    AppConstants.abcA+", "+AppConstants.abcB+", "+AppConstants.abcC+") or a (2), b (2), c (2) ("+AppConstants.abc2A+", "+AppConstants.abc2B+", "+AppConstants.abc2C+") or K ("+AppConstants.kConstant+")");
            float aValueCorrected = AppConstants.applyCorrection(a1, 370);
            a1At370.add(aValueCorrected);
        }
        else //The condition correction is ENABLED is not satisfied
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            //Retrieve serial
            if (!"".equals(sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"")))
            {
                String SN = sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"").substring(0, 1);

                //Serials starting with A or B use the old way
                if ("A".equals(SN) || "B".equals(SN))
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING USING THE OLD WAY");
                    a1At370.add(AppConstants.applyOldCorrection(a1, testKitType));
                }
                else
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING");
                    a1At370.add(a1);
                }
            }
            else
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                a1At370.add(a1);
            }
        }
    }

    /**
     * Stores the two pH readings of one A1 spectrum with no correction; it computes nothing, so
     * the pH differences wait for the matching addA2Pair.
     */
    private void addA1Pair(float a1_1, float a1_2, String testKitType)
    {
        //All A1 go here!!

        a1Ph1Values.add(a1_1);
        a1Ph2Values.add(a1_2);

        a1Ph1Raw.add(a1_1);
        a1Ph2Raw.add(a1_2);
    }

    /**
     * Mirrors addA12 for A2, with the same case order and a single append to a2Corrected, then
     * computeA2MinusA1Value pairs that entry with the latest A1. That final call is why an A1 must
     * be added before the first A2: with a1Corrected empty, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private void addA22(float a2, String testKitType, Context context)
    {
        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample addA2(), adding A2 = "+a2);

        //All A2 go here!!
        a2Values.add(a2);

        //Do not correct if param type is IPT.

        if (paramType.equals(AppConstants.PARAM_IPT))
        {
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING A2 BECAUSE THE PARAM IS IPT");
            a2Corrected.add(a2);
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample addA2(), adding A2 = "+a2);
        }
        else //The condition kit is Ethanol and 425 constants exist
            if (AppConstants.correctionEnabled && AppConstants.PARAM_ETHANOL.equals(paramType) && !"".equals(AppConstants.ethanolConstant1) && !"".equals(AppConstants.ethanolConstant2))
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : on/off is active, param is Ethanol and 425 constants exist on the Smart. " +
                        "Correcting using such constants : "+ AppConstants.ethanolConstant1+", "+AppConstants.ethanolConstant2);
                float aValueCorrected = AppConstants.applyEthanolCorrection(a2);

                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : In CalibrationSample addA2(), A2_corrected = "+aValueCorrected);
                a2Corrected.add(aValueCorrected);
            }
            else //The condition kit is Ethanol and 425 constants exist is not satisfied
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION NEW_ETHANOL_TEST : the condition kit is Ethanol AND 425 constants exist is not satisfied");
                if (AppConstants.correctionEnabled && (!"".equals(AppConstants.kConstant) || !"".equals(AppConstants.abcA) && !"".equals(AppConstants.abcB) &&
                        !"".equals(AppConstants.abcC) || !"".equals(AppConstants.abc2A) && !"".equals(AppConstants.abc2B) && !"".equals(AppConstants.abc2C))
                )
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING a, b, c ("+
                            AppConstants.abcA+", "+AppConstants.abcB+", "+AppConstants.abcC+") or a (2), b (2), c (2) ("+AppConstants.abc2A+", " +
                            ""+AppConstants.abc2B+", "+AppConstants.abc2C+") or K ("+AppConstants.kConstant+")");
                    // This local name hides the field, so the next line reaches the field through
                    // this; in the other branches the plain name a2Corrected is the field.
                    float a2Corrected = AppConstants.applyCorrection(a2, wavelength);
                    this.a2Corrected.add(a2Corrected);

                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2_corrected = "+a2Corrected);
                }
                else //The condition correction is ENABLED is not satisfied
                {
                    SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    //Retrieve serial
                    if (!"".equals(sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"")))
                    {
                        String SN = sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"").substring(0, 1);

                        //Serials starting with A or B use the old way
                        if ("A".equals(SN) || "B".equals(SN))
                        {
                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : CORRECTING USING THE OLD WAY");
                            a2Corrected.add(AppConstants.applyOldCorrection(a2, testKitType));
                        }
                        else
                        {
                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING");
                            a2Corrected.add(a2);

                            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2 = "+a2);
                        }
                    }
                    else
                    {
                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                        a2Corrected.add(a2);

                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample addA2(), adding A2 = "+a2);
                    }
                }
            }
        // Runs after every branch, so each A2 adds exactly one entry to a2MinusA1Values.
        computeA2MinusA1Value(context, testKitType);
    }

    /**
     * The 370 nm counterpart of addA22 on the dual path, with the same correction choice as
     * addA1At370. After appending to a2At370 it subtracts the latest a1At370, so processSpectrumA1
     * must already have taken a 370 reading.
     */
    private void addA2At370(float a2, String testKitType, Context context)
    {
        //All A2 at 370 go here!!
        a2At370Raw.add(a2);

        if (AppConstants.correctionEnabled && (!"".equals(AppConstants.kConstant) || !"".equals(AppConstants.abcA) && !"".equals(AppConstants.abcB) &&
                !"".equals(AppConstants.abcC) || !"".equals(AppConstants.abc2A) && !"".equals(AppConstants.abc2B) && !"".equals(AppConstants.abc2C))
                )
        {
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING USING a, b, c ("+
                    AppConstants.abcA+", "+AppConstants.abcB+", "+AppConstants.abcC+") or a (2), b (2), c (2) ("+AppConstants.abc2A+", "+AppConstants.abc2B+", "+AppConstants.abc2C+") or K ("+AppConstants.kConstant+")");
            float aValueCorrected = AppConstants.applyCorrection(a2, 370);
            a2At370.add(aValueCorrected);
        }
        else //The condition correction is ENABLED is not satisfied
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

            //Retrieve serial
            if (!"".equals(sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"")))
            {
                String SN = sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"").substring(0, 1);

                //Serials starting with A or B use the old way
                if ("A".equals(SN) || "B".equals(SN))
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING USING THE OLD WAY");
                    a2At370.add(AppConstants.applyOldCorrection(a2, testKitType));
                }
                else
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING");
                    a2At370.add(a2);
                }
            }
            else
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT NOT CORRECTING BECAUSE SMART SERIAL IS NOT AVAILABLE");
                a2At370.add(a2);
            }
        }
        computeA2MinusA1At370();
    }

    /**
     * Stores both pH readings of one A2 spectrum and at once forms both pH differences against the
     * latest A1 pair, so processSpectrumA1Ph must run before processSpectrumA2Ph.
     */
    private void addA2Pair(float a2_1, float a2_2, String testKitType)
    {
        //All A2 go here!!
        a2Ph1Values.add(a2_1);
        a2Ph2Values.add(a2_2);

        a2Ph1Raw.add(a2_1);
        a2Ph2Raw.add(a2_2);

        computePhA2MinusA1();
    }

    /**
     * Subtracts the last corrected A1 from the last corrected A2; for example A2 0.85 and A1 0.10
     * give 0.75. Only for IPT, whose single readings were left uncorrected, is the difference
     * itself corrected, using the same constant test and serial fallback as addA12. Other types
     * store the difference as is, and testKitType matters only to the old correction.
     */
    private void computeA2MinusA1Value(Context context, String testKitType)
    {
        float result = this.a2Corrected.get(this.a2Corrected.size() - 1) - this.a1Corrected.get(this.a1Corrected.size() - 1);
        //The difference is corrected only if param type is IPT.
        if (paramType.equals(AppConstants.PARAM_IPT))
        {
            FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING A2-A1 = "+result+" BECAUSE THE PARAM IS IPT");
            // Same constant-set test as in addA12; when it holds, the whole difference is
            // corrected at this.wavelength.
            if (AppConstants.correctionEnabled && (!"".equals(AppConstants.kConstant) || !"".equals(AppConstants.abcA) && !"".equals(AppConstants.abcB) &&
                    !"".equals(AppConstants.abcC) || !"".equals(AppConstants.abc2A) && !"".equals(AppConstants.abc2B) && !"".equals(AppConstants.abc2C))
                    )
            {
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING USING a, b, c ("+
                        AppConstants.abcA+", "+AppConstants.abcB+", "+AppConstants.abcC+") or a (2), b (2), c (2) ("+AppConstants.abc2A+", "+AppConstants.abc2B+", "+AppConstants.abc2C+") or K ("+AppConstants.kConstant+")");
                result = AppConstants.applyCorrection(result, wavelength);
                FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), A2-A1 corrected = "+ result);
            }
            else //The condition correction is ENABLED is not satisfied
            {
                SharedPreferences sharedpreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                //Retrieve serial
                if (!"".equals(sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"")))
                {
                    String SN = sharedpreferences.getString(context.getString(R.string.product_sn_shared_pref),"").substring(0, 1);

                    //Serials starting with A or B use the old way
                    if ("A".equals(SN) || "B".equals(SN))
                    {
                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT CORRECTING A2-A1 USING THE OLD WAY");
                        result = AppConstants.applyOldCorrection(result, testKitType);
                    }
                    else
                    {
                        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), NOT CORRECTING A2-A1 = "+ result);
                    }
                }
                else
                {
                    FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT In CalibrationSample computeA2menusA1(), NOT CORRECTING A2-A1 = "+ result + " BECAUSE SMART SERIAL IS NOT AVAILABLE");
                }
            }
        }
        FileLogger.logDebug(TAG,"TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeA2menusA1(), computed A2menusA1Value = "+result);
        this.a2MinusA1Values.add(result);
    }

    /**
     * Forms the A2 minus A1 difference at both pH wavelengths from the latest raw entries. Both
     * lists are appended only here and together, so they stay equal in length.
     */
    private void computePhA2MinusA1()
    {
        float phA2MinusA1_1 = this.a2Ph1Raw.get(a2Ph1Raw.size()-1) - this.a1Ph1Raw.get(a1Ph1Raw.size()-1);
        float phA2MinusA1_2 = this.a2Ph2Raw.get(a2Ph2Raw.size()-1) - this.a1Ph2Raw.get(a1Ph2Raw.size()-1);

        this.phA2MinusA1Ph1.add(phA2MinusA1_1);
        this.phA2MinusA1Ph2.add(phA2MinusA1_2);
    }

    /**
     * Last corrected A2 at 370 minus last corrected A1 at 370, appended without any further
     * correction.
     */
    private void computeA2MinusA1At370()
    {
        float result = this.a2At370.get(this.a2At370.size() - 1) - this.a1At370.get(this.a1At370.size() - 1);
        this.a2MinusA1At370Values.add(result);
    }

    /**
     * Arithmetic mean of a2MinusA1Values stored in aMean: for 0.2, 0.4 and 0.6 the sum is 1.2 and
     * aMean is 0.4. A NaN entry makes the sum NaN, so the fallback takes the last difference,
     * which is itself NaN if it was the NaN entry. An empty list only logs an error and leaves
     * aMean at its previous value, or -1 if it was never set.
     */
    public void computeAMean2()
    {
        if (a2MinusA1Values.size() > 0) {
            float sum = 0;

            for (int i = 0; i < a2MinusA1Values.size(); i++)
                sum += a2MinusA1Values.get(i);

            aMean = sum / a2MinusA1Values.size();
            FileLogger.logDebug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeAMean(), computed AMean = " + aMean);

            if (Float.isNaN(aMean))
            {
                aMean = this.a2MinusA1Values.get(this.a2MinusA1Values.size()-1);
                FileLogger.logDebug(TAG, "TESTING LED MANAGEMENT TEST_NEW_CALIBRATION : In CalibrationSample computeAMean(), AMean was NaN, so it has been replaced by "+aMean);
            }
        }
        else
            FileLogger.logError(TAG,"ERROR: A2MinusA1 is empty.");
    }

    /**
     * Averages each pH difference list and sets aMean to the ratio of the two means scaled by
     * phWavelength. Example: pH1 differences 0.2 and 0.4 average 0.3, pH2 differences 0.5 and 0.7
     * average 0.6, and with phWavelength 10 aMean is (0.3 / 0.6) * 10 = 5. With empty or unequal
     * lists only an error is logged and aMean is unchanged.
     */
    public void computePhAMean(float phWavelength)
    {
        // Equal sizes are expected, because computePhA2MinusA1 appends to both lists in the same
        // call.
        if (phA2MinusA1Ph1.size() > 0 && phA2MinusA1Ph1.size() == phA2MinusA1Ph2.size())
        {
            float ph1mean = 0, ph2mean = 0;

            for (int i = 0; i < phA2MinusA1Ph1.size(); i++)
                ph1mean += phA2MinusA1Ph1.get(i);

            for (int j = 0; j < phA2MinusA1Ph2.size(); j++)
                ph2mean += phA2MinusA1Ph2.get(j);

            ph1mean /= phA2MinusA1Ph1.size();
            ph2mean /= phA2MinusA1Ph2.size();

            aMean = (ph1mean / ph2mean) * phWavelength;

            // NaN arises when both means are 0 (0/0) or when an entry is NaN; the fallback then
            // uses the ratio of the last entries of each list.
            if (Float.isNaN(aMean))
                aMean = (phA2MinusA1Ph1.get(phA2MinusA1Ph1.size()-1) / phA2MinusA1Ph2.get(phA2MinusA1Ph2.size()-1)) * phWavelength;

            FileLogger.logDebug(TAG,"PH_TEST: computed AMean = (" + ph1mean + " / " + ph2mean + ") * " + phWavelength + " = " + aMean);
        }
        else if (phA2MinusA1Ph1.size() == 0)
            FileLogger.logError(TAG,"ERROR: A2MinusA1 is empty.");
        else
            FileLogger.logError(TAG,"ERROR: phA2MinusA1_1 and phA2MinusA1_2 have a different size.");
    }

    /**
     * Same mean and NaN fallback as computeAMean2, applied to the 370 nm differences and stored in
     * aMean370; unlike computeAMean2, it logs nothing on success.
     */
    public void computeAMean370()
    {
        if (a2MinusA1At370Values.size() > 0) {
            float sum = 0;

            for (int i = 0; i < a2MinusA1At370Values.size(); i++)
                sum += a2MinusA1At370Values.get(i);

            aMean370 = sum / a2MinusA1At370Values.size();
            if (Float.isNaN(aMean370))
            {
                aMean370 = this.a2MinusA1At370Values.get(this.a2MinusA1At370Values.size()-1);

            }
        }
        else
            FileLogger.logError(TAG,"ERROR: A2MinusA1_370 is empty.");
    }

    /**
     * Copies the spectrum into spectra1, picks the A1 value and passes it to addA12. At exactly
     * 280 the first element is used. Otherwise it uses the element at the index whose lambda is
     * nearest this.wavelength, and for PARAM_DUAL also the element nearest 370, which goes through
     * addA1At370 first. The spectrum must be indexed like AppConstants.lambdaValues(), since the
     * same index reads both.
     */
    public void processSpectrumA1(ArrayList<Float> spectrum, String testKitType, Context context)
    {
        float a1Value;

        ArrayList<Float> range = new ArrayList<>();
        range.addAll(spectrum);
        this.spectra1.add(range);


        // Float.compare matches only an exact 280.0; a value such as 280.5 goes to the
        // nearest-lambda lookup.
        if (Float.compare(this.wavelength, 280.0f) == 0)
        {
            a1Value = spectrum.get(0);
        }
        else
        {		// Find the reading corresponding to the standard's wavelength
            int nearestLambdaIndex = AppConstants.nearestLambdaIndex(this.wavelength);
            float nearestLambdaValue = AppConstants.lambdaValues().get(nearestLambdaIndex);
            a1Value = spectrum.get(nearestLambdaIndex);
            // The 370 nm reading is taken only in this branch, so a dual standard at exactly 280
            // collects none.
            if (paramType!=null && paramType.equals(AppConstants.PARAM_DUAL))
            {
                int nearestLambdaIndex370 = AppConstants.nearestLambdaIndex(370);
                float a1Value370 = spectrum.get(nearestLambdaIndex370);
                addA1At370(a1Value370, testKitType, context);
            }
            FileLogger.logDebug(TAG,".-.-.-.-.-.-. The nearest lambda to "+this.wavelength+"  is "+nearestLambdaValue+" and A1 is "+a1Value);
        }
        addA12(a1Value, testKitType, context);
    }

    /**
     * pH variant of processSpectrumA1, with no 280 case and no correction. It samples the spectrum
     * nearest this.wavelength and nearest AppConstants.PH_WAVELENGTH and passes both to addA1Pair.
     * No Context is needed because nothing here reads the preferences.
     */
    public void processSpectrumA1Ph(ArrayList<Float> spectrum, String testKitType)
    {
        ArrayList<Float> range = new ArrayList<>();
        range.addAll(spectrum);
        this.spectra1.add(range);

        float a1Value1;
        float a1Value2;

        int nearestLambdaIndex1 = AppConstants.nearestLambdaIndex(this.wavelength);
        float nearestLambda1 = AppConstants.lambdaValues().get(nearestLambdaIndex1);
        a1Value1 = spectrum.get(nearestLambdaIndex1);

        int nearestLambdaIndex2 = AppConstants.nearestLambdaIndex(AppConstants.PH_WAVELENGTH);
        float nearestLambda2 = AppConstants.lambdaValues().get(nearestLambdaIndex2);
        a1Value2 = spectrum.get(nearestLambdaIndex2);

        FileLogger.logDebug(TAG,".-.-.-.-.-.-. The nearest lambda to "+this.wavelength+"  is "+nearestLambda1+" and A1_ph1 is "+a1Value1+" ;" +
                " The nearest lambda to "+AppConstants.PH_WAVELENGTH+"  is "+nearestLambda2+" and A1_ph2 is "+a1Value2);

        this.addA1Pair(a1Value1, a1Value2, testKitType);
    }

    /**
     * A2 counterpart of processSpectrumA1, feeding spectra2 and addA22. Since addA22 at once
     * subtracts the latest A1, call it only after processSpectrumA1 for the same standard. On the
     * dual path the 370 reading is added before the main A2.
     */
    public void processSpectrumA2(ArrayList<Float> spectrum, String testKitType, Context context)
    {
        float a2Value;
        ArrayList<Float> range = new ArrayList<>();
        range.addAll(spectrum);
        this.spectra2.add(range);

        if (Float.compare(this.wavelength, 280.0f) == 0)
        {
            a2Value = spectrum.get(0);
        }
        else
        {		// Find the reading corresponding to the standard's wavelength
            int nearestLambdaIndex = AppConstants.nearestLambdaIndex(this.wavelength);
            float nearestLambdaValue = AppConstants.lambdaValues().get(nearestLambdaIndex);
            a2Value = spectrum.get(nearestLambdaIndex);
            if (paramType!=null && paramType.equals(AppConstants.PARAM_DUAL))
            {
                int nearestLambdaIndex370 = AppConstants.nearestLambdaIndex(370);
                float a2Value370 = spectrum.get(nearestLambdaIndex370);
                addA2At370(a2Value370, testKitType, context);
            }
            FileLogger.logDebug(TAG,".-.-.-.-.-.-. The nearest lambda to "+this.wavelength+"  is "+nearestLambdaValue+" and A2 is "+a2Value);
        }
        this.addA22(a2Value, testKitType, context);
    }

    /**
     * pH A2 counterpart of processSpectrumA1Ph; addA2Pair completes the pair and appends both pH
     * differences, so the A1 pH spectrum must be processed first.
     */
    public void processSpectrumA2Ph(ArrayList<Float> spectrum, String testKitType)
    {
        ArrayList<Float> range = new ArrayList<>();
        range.addAll(spectrum);
        this.spectra2.add(range);

        float a2Value1;
        float a2Value2;

        int nearestLambdaIndex1 = AppConstants.nearestLambdaIndex(this.wavelength);
        float nearestLambda1 = AppConstants.lambdaValues().get(nearestLambdaIndex1);
        a2Value1 = spectrum.get(nearestLambdaIndex1);

        int nearestLambdaIndex2 = AppConstants.nearestLambdaIndex(AppConstants.PH_WAVELENGTH);
        float nearestLambda2 = AppConstants.lambdaValues().get(nearestLambdaIndex2);
        a2Value2 = spectrum.get(nearestLambdaIndex2);

        FileLogger.logDebug(TAG,".-.-.-.-.-.-. The nearest lambda to "+this.wavelength+"  is "+nearestLambda1+" and A2_ph1 is "+a2Value1+" ;" +
                " The nearest lambda to "+AppConstants.PH_WAVELENGTH+"  is "+nearestLambda2+" and A2_ph2 is "+a2Value2);

        this.addA2Pair(a2Value1, a2Value2, testKitType);
    }

    /**
     * Returns -1 until computeAMean2 or computePhAMean has stored a value; the formula behind it
     * depends on which of the two ran last.
     */
    public float getAMean() {
        return aMean;
    }

    public String getNote() {
        return note;
    }

    public float getWavelength() {
        return wavelength;
    }

    public String getKitName() { return kitName; }

    /**
     * Replaces the note with the given string as is, including null or empty.
     */
    public void setNote(String iNote)
    {
        note = iNote;
    }
}
