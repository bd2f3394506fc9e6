/*
 * Shows a two-choice radio selector for the total acidity unit, restores its checked state from
 * the current user's stored settings JSON, and saves each new choice back. The settings are a JSON
 * object whose "measure_units" array holds small objects. The entry read and written here is keyed
 * by TOTAL_ACIDITY + "_1", with "0" meaning the first option and "1" the second. Each click
 * listener re-reads the settings from the data source, then updates or appends that entry and
 * saves the result through updateSettings. onCreate runs before onCreateView, so the shared
 * preferences are opened before the view is built.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.Session;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;

public class SettingsFragment extends Fragment {
    private View rootView;
    private String fragmentName;
    private final String logTag = "SettingsFragment";
    /**
     * Turns the edited settings tree back into a string before it is handed to updateSettings.
     */
    private Gson gson = new Gson();
    private GestureDetector gestureDetector;
    private SharedPreferences preferences;
    /**
     * Checked when the stored value for settingKey is "0"; its partner below corresponds to "1".
     */
    private RadioButton totalAcidityOption1;
    private RadioButton totalAcidityOption2;
    /**
     * Created in onCreateView and captured by both click listeners, which use it for the session
     * lookup, the user lookup and the settings write.
     */
    private MainDbDataSource userDataStore;
    private RelativeLayout containerLayout;
    private ProgressDialog progressDialog;

    public SettingsFragment() {
        this.fragmentName = "SettingsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        this.rootView = layoutInflater.inflate(R.layout.fragment_settings_details, viewGroup, false);

        this.userDataStore = new MainDbDataSource(this.getContext());

        this.containerLayout = rootView.findViewById(R.id.containerLL);

        this.gestureDetector = new GestureDetector(this.getActivity(), new TapConsumingGestureListener());

        totalAcidityOption1 = rootView.findViewById(R.id.totalAcidityRadioOption1);
        totalAcidityOption2 = rootView.findViewById(R.id.totalAcidityRadioOption2);

        // The one key used both when restoring and when saving; it is final so the anonymous
        // listeners below can capture it.
        final String settingKey = AppConstants.TOTAL_ACIDITY + "_1";

        // Restore the selected total acidity unit from the user's stored settings
        Session currentSession = userDataStore.getCurrentSession();
        // Assumes a current session exists and its user id resolves to a user; an empty settings
        // string means nothing was saved yet, so the buttons keep their layout defaults.
        String serialisedSettings = userDataStore.getUserById(currentSession.getmUserId()).getSettings();
        if (!"".equals(serialisedSettings)) {
            // Gson's parse throws on malformed text, and getAsJsonObject throws if the root is not
            // an object, so stored settings must be a JSON object.
            JsonObject settingsJsonObject = new JsonParser().parse(serialisedSettings).getAsJsonObject();
            // Gson returns null when "measure_units" is absent and throws if it holds a non-array
            // value.
            JsonArray jsonArrMeasureUnits = settingsJsonObject.getAsJsonArray("measure_units");
            if(jsonArrMeasureUnits != null) {
                // The first entry carrying settingKey decides the state; a value other than "0" or
                // "1" leaves both buttons untouched but still ends the search.
                for (int iJ = 0; iJ < jsonArrMeasureUnits.size(); ++iJ) {
                    JsonObject jsonObj = jsonArrMeasureUnits.get(iJ).getAsJsonObject();
                    if (jsonObj.has(settingKey)) {
                        if (jsonObj.get(settingKey).getAsString().equals("0")) {
                            totalAcidityOption1.setChecked(true);
                            totalAcidityOption2.setChecked(false);
                        } else if (jsonObj.get(settingKey).getAsString().equals("1")) {
                            totalAcidityOption1.setChecked(false);
                            totalAcidityOption2.setChecked(true);
                        }
                        break;
                    }
                }
            }
        }

        totalAcidityOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are re-read on every click instead of reusing the copy parsed above, so
                // other fields saved since the view was created are kept in the write.
                Session currentSession = userDataStore.getCurrentSession();
                String serialisedSettings = userDataStore.getUserById(currentSession.getmUserId()).getSettings();

                String pHUnitsSetting = "0";

                RadioButton rB = (RadioButton) v;

                // A click on a radio button checks it, so this branch stores "0" whenever the user
                // taps this option.
                if (rB.isChecked()) {
                    if(!"".equals(serialisedSettings)) {
                        JsonObject settingsJsonObject = new JsonParser().parse(serialisedSettings).getAsJsonObject();
                        JsonArray jsonArrMeasureUnits = settingsJsonObject.getAsJsonArray("measure_units");
                        if(jsonArrMeasureUnits != null) {
                            // Records whether an existing entry was overwritten, so the append
                            // step below runs only when the key was not found.
                            boolean hasPHUnitsRestriction = false;
                            for (int iJ = 0; iJ < jsonArrMeasureUnits.size(); ++iJ) {
                                JsonObject jsonObj = jsonArrMeasureUnits.get(iJ).getAsJsonObject();
                                if (jsonObj.has(settingKey)) {
                                    hasPHUnitsRestriction = true;
                                    // addProperty replaces the old value inside the object, which
                                    // is itself held by the array inside settingsJsonObject, so
                                    // serialising the root picks up the change; set() stores the
                                    // same object again at its index.
                                    jsonObj.addProperty(settingKey, pHUnitsSetting);
                                    jsonArrMeasureUnits.set(iJ, jsonObj);
                                    serialisedSettings = gson.toJson(settingsJsonObject);
                                    userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                                    break;
                                }
                            }

                            // No entry had the key, so a new single-key object is appended. For
                            // example, {"measure_units":[{"other":"x"}]} becomes
                            // {"measure_units":[{"other":"x"},{settingKey:"0"}]} and the other
                            // entries stay as they were.
                            if(hasPHUnitsRestriction == false) {
                                JsonObject jsonObj = new JsonObject();
                                jsonObj.addProperty(settingKey, pHUnitsSetting);
                                jsonArrMeasureUnits.add(jsonObj);
                                // Puts the same array back under its own name, leaving the root
                                // unchanged apart from the appended element.
                                settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                                serialisedSettings = gson.toJson(settingsJsonObject);
                                userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                            }
                        } else {
                            // Settings exist but have no "measure_units" array, so one is created
                            // holding just this entry, and the other top-level fields are
                            // preserved.
                            jsonArrMeasureUnits = new JsonArray();
                            JsonObject jsonObj = new JsonObject();
                            jsonObj.addProperty(settingKey, pHUnitsSetting);
                            jsonArrMeasureUnits.add(jsonObj);
                            settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                            serialisedSettings = gson.toJson(settingsJsonObject);
                            userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                        }
                    } else {
                        // No settings were stored yet, so the whole document is built from
                        // nothing: {"measure_units":[{settingKey:"0"}]}.
                        JsonObject settingsJsonObject = new JsonObject();
                        JsonArray jsonArrMeasureUnits = new JsonArray();
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(settingKey, pHUnitsSetting);
                        jsonArrMeasureUnits.add(jsonObj);
                        settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                        serialisedSettings = gson.toJson(settingsJsonObject);
                        userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                    }
                }
                // Logs both buttons' checked state after the write, whichever branch ran.
                FileLogger.logDebug(logTag, "totalAcidityRadioOption1.isEnabled() = " + totalAcidityOption1.isChecked());
                FileLogger.logDebug(logTag, "totalAcidityRadioOption2.isEnabled() = " + totalAcidityOption2.isChecked());
            }
        });

        // Same save path as the first listener, storing "1" for the second option; any change to
        // the JSON layout has to be made in both listeners.
        totalAcidityOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session currentSession = userDataStore.getCurrentSession();
                String serialisedSettings = userDataStore.getUserById(currentSession.getmUserId()).getSettings();

                String defaultUnitsSetting = "1";

                RadioButton rB = (RadioButton) v;

                // Reached on every tap of this button, since a click checks a radio button.
                if (rB.isChecked()) {
                    if(!"".equals(serialisedSettings)) {
                        JsonObject settingsJsonObject = new JsonParser().parse(serialisedSettings).getAsJsonObject();
                        JsonArray jsonArrMeasureUnits = settingsJsonObject.getAsJsonArray("measure_units");
                        if(jsonArrMeasureUnits != null) {
                            // Set once an existing entry has been overwritten, which skips the
                            // append below.
                            boolean hasDefaultUnitsRestriction = false;
                            for (int iJ = 0; iJ < jsonArrMeasureUnits.size(); ++iJ) {
                                JsonObject jsonObj = jsonArrMeasureUnits.get(iJ).getAsJsonObject();
                                if (jsonObj.has(settingKey)) {
                                    hasDefaultUnitsRestriction = true;
                                    // Overwrites the value in place, so serialising the root
                                    // carries the new "1" without rebuilding the array.
                                    jsonObj.addProperty(settingKey, defaultUnitsSetting);
                                    jsonArrMeasureUnits.set(iJ, jsonObj);
                                    serialisedSettings = gson.toJson(settingsJsonObject);
                                    userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                                    break;
                                }
                            }

                            // The key was absent from every entry, so a new {settingKey:"1"}
                            // object is appended after the existing ones.
                            if(hasDefaultUnitsRestriction == false) {
                                JsonObject jsonObj = new JsonObject();
                                jsonObj.addProperty(settingKey, defaultUnitsSetting);
                                jsonArrMeasureUnits.add(jsonObj);
                                settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                                serialisedSettings = gson.toJson(settingsJsonObject);
                                userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                            }
                        } else {
                            // Settings exist without a "measure_units" array; a fresh one holding
                            // only this entry is added next to the existing fields.
                            jsonArrMeasureUnits = new JsonArray();
                            JsonObject jsonObj = new JsonObject();
                            jsonObj.addProperty(settingKey, defaultUnitsSetting);
                            jsonArrMeasureUnits.add(jsonObj);
                            settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                            serialisedSettings = gson.toJson(settingsJsonObject);
                            userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                        }
                    } else {
                        // With no stored settings, the saved document becomes
                        // {"measure_units":[{settingKey:"1"}]}.
                        JsonObject settingsJsonObject = new JsonObject();
                        JsonArray jsonArrMeasureUnits = new JsonArray();
                        JsonObject jsonObj = new JsonObject();
                        jsonObj.addProperty(settingKey, defaultUnitsSetting);
                        jsonArrMeasureUnits.add(jsonObj);
                        settingsJsonObject.add("measure_units", jsonArrMeasureUnits);
                        serialisedSettings = gson.toJson(settingsJsonObject);
                        userDataStore.updateSettings(serialisedSettings, currentSession.getmUserId());
                    }
                }
                FileLogger.logDebug(logTag, "totalAcidityRadioOption1.isEnabled() = " + totalAcidityOption1.isChecked());
                FileLogger.logDebug(logTag, "totalAcidityRadioOption2.isEnabled() = " + totalAcidityOption2.isChecked());
            }
        });

        // Built with the custom dialog theme and the localized "please wait" message; because it
        // is not cancelable, the user cannot dismiss it with back or an outside touch once it is
        // shown.
        progressDialog = new ProgressDialog(this.getActivity(), R.style.Theme_CustomProgressDialog);
        progressDialog.setMessage(this.getActivity().getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens the preference file named by the preference_file_key string in private mode;
        // getActivity is non-null here because onCreate runs after the fragment is attached.
        this.preferences = this.getActivity().getSharedPreferences(this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
}
