/*
 * Fills the fragment's account statistics from the local database, then decides how licenses are
 * handled. It reads the sample and session counts, the earliest completed date and the cloud
 * upload count, writes them into four text views and calls updateSessionCounts. Outside test mode
 * it branches on AesCrypto.flagSet. When the flag is set, it marks the fragment online, hides the
 * offline views and starts the backup check; otherwise it marks it offline and posts
 * OfflineModeRunnable. In test mode it uses fixed counts and a fixed date, builds license lists
 * from a built-in JSON document, stores them in preferences, shows them and starts the Gold check.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.SharedPreferences;
import android.view.View;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

class OfflineModeTask implements Runnable {
    final AccountFragment fragment;

    OfflineModeTask(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Index 0 holds the sample count and index 1 the session count, as the log line below
        // shows, so the array needs at least two entries.
        int[] sessionCounts = fragment.dbSource.getStepCounts();
        // An empty string here means there is no completed date; it is shown as "-" further down.
        String since = fragment.dbSource.getEarliestCompletedDate();
        // This is the number of results stored in the cloud, shown with the uploads text.
        int nUploads = fragment.dbSource.countCloudResults();
        // Test mode: fixed statistics instead of the stored ones
        if(AppConstants.testMode){
            // This writes into the array returned by getStepCounts; whether that changes stored state
            // depends on whether the getter hands out its own array.
            sessionCounts[0]=397;
            sessionCounts[1]=67;
            // It is called before any view is filled and before updateSessionCounts runs.
            fragment.prepareTestData();
            // The fixed date uses the pattern the parser below expects, so it goes through the
            // same reformatting as a stored date.
            since = "2022-03-18 14:51:34";
        }
        // A stored date is reformatted; an empty one is left for the "-" below.
        if (!"".equals(since)) {
            try {
                // The pattern must match what the database returns; a mismatch throws
                // ParseException, which is caught, and the raw string is then shown unchanged.
                String receivedFormat = "yyyy-MM-dd HH:mm:ss";
                String desiredFormat = "dd MMM yyyy";
                // Both formatters use the default locale, so the month abbreviation in the output
                // follows the device language.
                SimpleDateFormat formatterReceived = new SimpleDateFormat(receivedFormat);
                Date d = formatterReceived.parse(since);
                SimpleDateFormat formatterDesired = new SimpleDateFormat(desiredFormat);
                // The time of day is dropped; only the day, the abbreviated month and the
                // four-digit year remain.
                since = formatterDesired.format(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        FileLogger.logDebug("AccountFragment", "Number of sessions: " + sessionCounts[1] + ", number of samples " + sessionCounts[0] + ", uploads = " + nUploads);
        // This check sees the reformatted value; only an empty date gives the "-" placeholder.
        if (!"".equals(since))
            fragment.userSinceView.setText(fragment.getString(R.string.user_since, since));
        else {
            fragment.userSinceView.setText(fragment.getString(R.string.user_since, "-"));
        }

        // Only a count of exactly 1 takes the singular word; 0 and anything above 1 take the
        // plural, so the test values 397 and 67 both read as plural.
        String sam = sessionCounts[0] == 1 ? fragment.getString(R.string.sample_text) : fragment.getString(R.string.samples_text);
        // The format string receives the count first and the word second, in that order.
        fragment.analyzedSamplesView.setText(fragment.getString(R.string.num_analyzed_samples, sessionCounts[0], sam));

        String ses = sessionCounts[1] == 1 ? fragment.getString(R.string.text_session) : fragment.getString(R.string.text_sessions);
        fragment.sessionsNumberView.setText(fragment.getString(R.string.completed_sessions, sessionCounts[1], ses));

        // Uploads reuse the session wording, so one upload reads with the singular session word.
        ses = nUploads == 1 ? fragment.getString(R.string.text_session) : fragment.getString(R.string.text_sessions);
        fragment.uploadsNumberView.setText(fragment.getString(R.string.uploads_number, nUploads, ses));

        // This runs after all four text views are set, in test mode as well.
        fragment.updateSessionCounts();
        // Test mode skips the connection branch entirely, so neither the backup check nor the
        // offline handling runs.
        if (!AppConstants.testMode) {
            if (AesCrypto.flagSet) {
                FileLogger.logError("AccountFragment", "The device is connected to the internet");
                fragment.connectionStatus = "online";
                fragment.offlineContainer.setVisibility(View.GONE);
                // Both the offline container and the not-retrieved view are hidden before the
                // backup check starts, which clears any earlier offline or failure display.
                fragment.licensesNotRetrievedView.setVisibility(View.GONE);

                // This call comes last in the online branch, after the views already show the
                // online state.
                fragment.runBackupCheckAsync();
            } else {
                FileLogger.logError("AccountFragment", "The device is not connected to the internet");
                // No view is changed directly on this path; OfflineModeRunnable receives this
                // task, through whose field it can reach the fragment.
                fragment.connectionStatus = "offline";
                // The offline handling runs later on the offlineContainer's UI thread queue rather than
                // inline.
                fragment.offlineContainer.post(new OfflineModeRunnable(this));
            }
        }else{
            // This string is only logged; the parser below reads its own copy of the same text, so
            // both must be edited together for the log to match what is applied.
            String accountLicenses = "{\"availableLicenses\": [" +
                    "{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidità Totale\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"}," +
                    "{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"}," +
                    "{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"}," +
                    "{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"}," +
                    "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}" +
                    "], \"missingLicenses\": [], " +
                    "\"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}";
            FileLogger.logDebug("AccountFragment", "TEST_LICENSES User licenses = " + accountLicenses);
            // The built-in document lists both wine and beer licenses; the loops below keep only
            // entries of kind wine or all.
            JsonParser parser = new JsonParser();
            JsonObject activitiesJsonObject = parser.parse(
                    "{\"availableLicenses\": [" +
                            "{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidità Totale\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"}," +
                            "{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"}," +
                            "{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"}," +
                            "{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"}," +
                            "{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}" +
                            "], \"missingLicenses\": [], " +
                            "\"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}").getAsJsonObject();
            // Each entry needs license_id, license_name and license_kind as primitives; for a
            // missing key getAsJsonPrimitive returns null and the following getAsString call
            // throws.
            JsonArray licenses = activitiesJsonObject.get("availableLicenses").getAsJsonArray();
            JsonArray buyLicenses = activitiesJsonObject.get("missingLicenses").getAsJsonArray();
            // Both maps go from license id to display name; a repeated id keeps the last name,
            // while the comma list would contain that id twice.
            HashMap<String, String> consumptionLicenses = new HashMap<>();
            HashMap<String, String> licensesToBuy = new HashMap<>();
            // Each id is appended with a trailing comma, and the last comma is cut off after the
            // loops.
            String availableLicenses = "";
            for (int i = 0; i < licenses.size(); i++) {
                JsonObject type = licenses.get(i).getAsJsonObject();
                String license = type.getAsJsonPrimitive("license_id").getAsString();
                String name = type.getAsJsonPrimitive("license_name").getAsString();
                String kind = type.getAsJsonPrimitive("license_kind").getAsString();
                // The kind test ignores case; beer entries are skipped, so from the built-in list
                // only the wine and all ids are kept.
                if ("all".equalsIgnoreCase(kind) || "wine".equalsIgnoreCase(kind)) {
                    availableLicenses += license + ",";
                    consumptionLicenses.put(license, name);
                }
            }
            String missingLicenses = "";
            // missingLicenses is an empty array in the built-in document, so this loop does
            // nothing and the list stays empty.
            for (int i = 0; i < buyLicenses.size(); i++) {
                JsonObject type = buyLicenses.get(i).getAsJsonObject();
                String license = type.getAsJsonPrimitive("license_id").getAsString();
                String name = type.getAsJsonPrimitive("license_name").getAsString();
                String kind = type.getAsJsonPrimitive("license_kind").getAsString();
                if ("all".equalsIgnoreCase(kind) || "wine".equalsIgnoreCase(kind)) {
                    missingLicenses += license + ",";
                    licensesToBuy.put(license, name);
                }
            }
            // This removes the last comma, so "PH,ETHANOL," becomes "PH,ETHANOL"; the emptiness
            // check keeps substring from throwing on an empty list, which stays empty.
            if (!"".equals(availableLicenses))
                availableLicenses = availableLicenses.substring(0, availableLicenses.length() - 1);
            if (!"".equals(missingLicenses))
                missingLicenses = missingLicenses.substring(0, missingLicenses.length() - 1);

            FileLogger.logDebug("AccountFragment", "TEST_LICENSES User has licenses " +  availableLicenses);
            FileLogger.logDebug("AccountFragment", "TEST_LICENSES User misses licenses " +  missingLicenses);
            // Both edits are gathered in one editor and stored together by commit.
            SharedPreferences.Editor editor = fragment.prefs.edit();
            // Each preference holds a small JSON text with the current time in milliseconds as
            // last_check and the comma list as licenses; ids go in as-is, so the value stays valid
            // JSON only while ids contain no quote or backslash.
            editor.putString(fragment.getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicenses + "\"}");
            // currentTimeMillis is read separately for each entry, so the two last_check values
            // can differ slightly.
            editor.putString(fragment.getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicenses + "\"}");
            // commit writes synchronously, so the preferences are stored before the lists update
            // and the Gold check starts.
            editor.commit();
            // showLicenses receives the id-to-name maps, not the comma lists kept in preferences.
            fragment.showLicenses(consumptionLicenses, licensesToBuy);
            // On this path the Gold check is started only in test mode, after the licenses are
            // shown.
            fragment.runGoldCheckAsync();
        }

        // This is logged on every path, including when the offline handling has only been posted
        // and has not run yet.
        FileLogger.logDebug("AccountFragment", "Licenses retrieving ended");
    }
}
