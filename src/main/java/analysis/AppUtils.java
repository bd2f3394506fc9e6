package analysis;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.analysis.AppConstants;
import app.database.MainDbDataSource;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Helpers of the sign-in: timestamps of the new session and user, and the country remembered at
 * sign-up for the next login.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String getCurrentTimestamp() {
        return AppConstants.getCurrentDateTime();
    }

    public static String getRegistrationTime() {
        // Epoch milliseconds as decimal text, unlike the formatted date of getCurrentTimestamp.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The country that SignUpFragment stored as {"username":..,"country":..} when this user
     * registered on this device, or "" for another user or none.
     */
    public static String getCountryCode(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        String stored = prefs.getString(context.getString(R.string.user_country_for_login_shared_pref), "");
        if ("".equals(stored)) {
            return "";
        }
        // A stored value that is not a JSON object holding both "username" and "country" throws
        // here instead of giving "".
        JsonObject json = new JsonParser().parse(stored).getAsJsonObject();
        // The match is exact and case-sensitive, so a username that differs only in letter case
        // gets "". username must not be null.
        if (username.equals(json.get("username").getAsString())) {
            return json.get("country").getAsString();
        }
        return "";
    }

    /**
     * The user's settings stay in the users table, where the screens that use them read them;
     * nothing keeps a copy in the preferences, so there is nothing to load.
     */
    public static void loadUserSettings(MainDbDataSource dbSource, SharedPreferences preferences, Activity activity) {
    }
}
