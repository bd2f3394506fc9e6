/*
 * Stores and reads the app's local SQLite data: the login session, user profiles, composer
 * experiments, analysis results, delta-E references, notifications and reports waiting for upload.
 * The methods that touch the database share one SQLiteDatabase field. Each opens it through
 * DatabaseHelper on first use, and most hand it back with closeDatabase before returning. Most
 * result, experiment and reference queries first call getCurrentSession and filter on its user id,
 * so they expect a signed-in session row to exist. In AppConstants.demoMode, the session, user and
 * delta-E reference lookups return fixed sample objects instead of querying. Analysis results are
 * written by column name but read back by column position in parseHistoryRecord.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calrerio.smart_analysis_lite.model.AnalysisAdditionalInfo;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.ComposerExperiment;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.ReportNotUploaded;
import app.analysis.SampleData;
import app.analysis.SampleRecord;

/**
 * Each instance keeps its own database reference, so two instances hold separate references even
 * though both obtain them from the same DatabaseHelper singleton.
 */
public class MainDbDataSource {

    private final String TAG = "MainDbDataSource";

    private DatabaseHelper dbHelper;
    /**
     * Set lazily by the `database == null` checks. Nothing in this class assigns null back after
     * closeDatabase, so after the first open every later call reuses this reference and still
     * passes it to closeDatabase. How those open and close calls balance is left to
     * DatabaseHelper.
     */
    private SQLiteDatabase database = null;

    private Context context;

    /**
     * The context is kept for reading the predefined-experiments asset in
     * loadPredefinedExperiments. The helper is obtained through getInstance, so all data sources
     * built from any context share that helper.
     */
    public MainDbDataSource(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    //Session
    public Session getCurrentSession() {

        // In demo mode a placeholder session with id 0 and user id -1 is returned without touching
        // the database, so demo screens work with no stored login.
        if (AppConstants.demoMode) {
            return new Session(0L, -1L, "", "", -1, "", "", "");
        } else {

            Cursor cursor = null;

            try {

                // Opened only on first use; later calls on the same instance find the field
                // already set and skip this.
                if (database == null) {
                    database = dbHelper.openDatabase();
                }

                // The table is read without a WHERE or ORDER BY and only the first row is used.
                // Storing a single row therefore holds only as long as callers delete the old
                // session before inserting a new one.
                cursor = database.rawQuery("SELECT * FROM session", null);

                Session currentSession = null;

                // Columns are looked up by name here, unlike the positional reads in
                // parseHistoryRecord, so column order in the session table does not matter for
                // this method.
                if (cursor != null && cursor.moveToFirst()) {
                    currentSession = new Session(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("user_id")),
                            cursor.getString(cursor.getColumnIndex("created_at")),
                            cursor.getString(cursor.getColumnIndex("col_token")),
                            cursor.getInt(cursor.getColumnIndex("col_token_expires")),
                            cursor.getString(cursor.getColumnIndex("col_token_type")),
                            cursor.getString(cursor.getColumnIndex("col_token_scope")),
                            cursor.getString(cursor.getColumnIndex("col_token_refresh"))
                    );
                    cursor.close();

                    // The connection is released only on this success path; the empty-table branch
                    // and the catch block return without calling closeDatabase.
                    dbHelper.closeDatabase(database);

                } else {
                    // An empty session table is logged as an error and yields null. Callers such
                    // as getUser check for null, but many other methods call getmUserId on the
                    // result directly.
                    FileLogger.logError(TAG, "An error occurred while getting the current session from the database");
                }

                return currentSession;

            } catch (Exception e) {
                // Any failure while reading, for example a missing column making getColumnIndex
                // return -1, ends here. The cursor is closed if still open and null is returned
                // instead of propagating.
                e.printStackTrace();
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return null;
            }

        }
    }

    /**
     * The whole Session is written except its id, which SQLite assigns. The new row id is
     * returned, or -1 when SQLiteDatabase.insert reports a failure.
     */
    public long insertSession(Session session) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("user_id", session.getmUserId());
        values.put("created_at", session.getmCreatedAt());
        values.put("col_token", session.getToken());
        values.put("col_token_expires", session.getTokenExpiresIn());
        values.put("col_token_type", session.getTokenType());
        values.put("col_token_scope", session.getTokenScope());
        values.put("col_token_refresh", session.getRefreshToken());

        long experimentId = database.insert("session", null, values);

        dbHelper.closeDatabase(database);

        if (experimentId == -1) {
            FileLogger.logError(TAG, "An error occurred while creating the session");
        }

        return experimentId;
    }

    /**
     * Only the token fields are rewritten; user_id and created_at keep their stored values. The
     * result is the number of rows matched by the id.
     */
    public long updateSession(long id, String token, int tokenExpires, String tokenType, String tokenScope,String tokenRefresh) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("col_token", token);
        values.put("col_token_expires", tokenExpires);
        values.put("col_token_type", tokenType);
        values.put("col_token_scope", tokenScope);
        values.put("col_token_refresh", tokenRefresh);

        // The id is concatenated into the clause rather than bound, which works because it is a
        // long.
        String whereClause = "id=" + id;

        // SQLiteDatabase.update returns how many rows changed, so an unknown id gives 0 here and
        // the debug log still reports success.
        long experimentId = database.update("session", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (experimentId == -1) {
            FileLogger.logError(TAG, "An error occurred while updating the experiment");
        } else {
            FileLogger.logDebug(TAG, "Session correctly updated.");
        }

        return experimentId;
    }

    /**
     * Returns 0 once the session rows are removed, or -1 when the DELETE's cursor reports rows.
     */
    public int deleteSession() {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // With rawQuery the statement runs when the cursor is first accessed, and getCount does
        // that. A DELETE produces no result rows, so a count of 0 is the expected outcome.
        Cursor cursor = database.rawQuery("DELETE FROM session", null);
        int deleted = cursor.getCount();
        cursor.close();

        if (deleted == 0) {
            FileLogger.logDebug(TAG, "Session's records deleted successfully.");
            // Clearing the session entry in sqlite_sequence restarts AUTOINCREMENT numbering, so
            // the next inserted session gets id 1 again rather than continuing from the deleted
            // rows.
            database.execSQL("DELETE FROM sqlite_sequence WHERE NAME = 'session'");
        } else {
            FileLogger.logError(TAG, "Error while deleting session's records!");
            deleted = -1;
        }

        dbHelper.closeDatabase(database);

        return deleted;
    }

    /**
     * Demo mode skips the query and reports a non-empty session, which keeps demo flows from
     * behaving as logged out.
     */
    public boolean isSessionEmpty() {

        boolean result = false;

        if (!AppConstants.demoMode) {

            if (database == null) {
                database = dbHelper.openDatabase();
            }

            Cursor cursor = database.rawQuery("SELECT * FROM session", null);
            // The whole table is selected just to count rows; any count above zero, including
            // duplicates, makes the method return false.
            long count = cursor.getCount();
            cursor.close();

            dbHelper.closeDatabase(database);

            result = count == 0;
        }

        return result;

    }

    //User
    public User getUserById(long userRowId) {

        // Stays null when no row matches the id, and the caller receives null.
        User user = null;

        if (AppConstants.demoMode) {
            // The demo user has id -1, the same user id the demo Session carries, so lookups that
            // pass through getUser agree on that value.
            user = new User(-1L, "Demo", "Team", "demo_team", "Example Lab", "team@mail.example", "", "", "", "", "", "", "", "it", "","","");
        } else {

            if (database == null) {
                database = dbHelper.openDatabase();
            }

            // The id is bound as a string parameter; SQLite's type affinity lets it match the
            // integer id column.
            Cursor cursor = database.rawQuery("SELECT * FROM users WHERE id = ?", new String[]{"" + userRowId});

            if (!cursor.moveToFirst()) {
                FileLogger.logError(TAG, "Empty cursor returned");
            }

            if (cursor.moveToFirst()) {
                String settings = "";

                // The settings column is read only when the result set contains it; if the table
                // lacks that column, settings stays the empty string instead of getColumnIndex
                // returning -1 into getString.
                if (cursor.getColumnIndex("settings") != -1) {
                    settings = cursor.getString(cursor.getColumnIndex("settings"));
                }

                user = new User(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("first_name")),
                        cursor.getString(cursor.getColumnIndex("last_name")),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("institution")),
                        cursor.getString(cursor.getColumnIndex("email")),
                        cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getString(cursor.getColumnIndex("created_at")),
                        cursor.getString(cursor.getColumnIndex("user_id_for_messages")),
                        cursor.getString(cursor.getColumnIndex("profile_image_path")),
                        cursor.getString(cursor.getColumnIndex("cloud_user_id")),
                        cursor.getString(cursor.getColumnIndex("role")),
                        cursor.getString(cursor.getColumnIndex("accepted_conditions")),
                        cursor.getString(cursor.getColumnIndex("country")),
                        settings,
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("deleted_results_while_offline"))
                );

                // The cursor is closed only when a row was found; the else branch logs and leaves
                // it to be released with the database.
                cursor.close();

                FileLogger.logDebug(TAG, "getUserFromDb query was successful.");

            } else {
                FileLogger.logError(TAG, "getUserFromDb query failed!");
            }

            dbHelper.closeDatabase(database);
        }

        return user;
    }

    /**
     * Unlike getUserById there is no demo-mode branch, so this always queries the users table and
     * returns null when the username is absent.
     */
    public User getUserByUsername(String username) {

        User user = null;

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT * FROM users WHERE username = ?", new String[]{username});

        // The first moveToFirst result is discarded; the following if performs the same
        // positioning again and decides whether a user is built.
        cursor.moveToFirst();

        if (cursor.moveToFirst()) {

            String settings = "";

            if (cursor.getColumnIndex("settings") != -1) {
                settings = cursor.getString(cursor.getColumnIndex("settings"));
            }

            user = new User(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("first_name")),
                    cursor.getString(cursor.getColumnIndex("last_name")),
                    cursor.getString(cursor.getColumnIndex("username")),
                    cursor.getString(cursor.getColumnIndex("institution")),
                    cursor.getString(cursor.getColumnIndex("email")),
                    cursor.getString(cursor.getColumnIndex("password")),
                    cursor.getString(cursor.getColumnIndex("created_at")),
                    cursor.getString(cursor.getColumnIndex("user_id_for_messages")),
                    cursor.getString(cursor.getColumnIndex("profile_image_path")),
                    cursor.getString(cursor.getColumnIndex("cloud_user_id")),
                    cursor.getString(cursor.getColumnIndex("role")),
                    cursor.getString(cursor.getColumnIndex("accepted_conditions")),
                    cursor.getString(cursor.getColumnIndex("country")),
                    settings,
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("deleted_results_while_offline"))
            );

            cursor.close();

        }

        dbHelper.closeDatabase(database);

        return user;
    }

    /**
     * Combines the two lookups: the current session's user id feeds getUserById. It returns null
     * when there is no session or no matching user.
     */
    public User getUser() {

        User user = null;

        if (AppConstants.demoMode) {
            user = new User(-1L, "Demo", "Team", "demo_team", "Example Lab", "team@mail.example", "", "", "", "", "", "", "", "it", "","","");
        } else {

            Session session = getCurrentSession();

            if (session != null) {
                user = getUserById(session.getmUserId());
            }

        }

        return user;
    }

    /**
     * Expects a current session, because getmUserId is called on the result without a null check.
     * It returns the empty string when no user row matches, and may return null if the stored path
     * column is NULL.
     */
    public String getProfileImagePath() {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT profile_image_path FROM users WHERE id = ?", new String[]{"" + session.getmUserId()});

        String profileImagePath = "";

        // rawQuery does not return null on Android, so in practice only the moveToFirst test
        // decides between the stored path and the empty default.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                profileImagePath = cursor.getString(cursor.getColumnIndex("profile_image_path"));
            }
            cursor.close();
        }

        dbHelper.closeDatabase(database);

        return profileImagePath;
    }

    /**
     * The target user comes from the current session, so a missing session makes getmUserId throw
     * before anything is written. The return value is the number of rows changed.
     */
    public long updateProfileImagePath(String profileImagePath) {

        long userId = getCurrentSession().getmUserId();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("profile_image_path", profileImagePath);

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User picture path not updated!");
        }

        return patientId;
    }

    /**
     * Every User field except the id is copied into its column, and SQLite assigns the new row id
     * that is returned. A UNIQUE or NOT NULL constraint in the schema would make insert return -1
     * instead of throwing.
     */
    public long insertUser(User userToRegister) {

        FileLogger.logDebug(TAG, "Inserting user in db...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();

        values.put("first_name", userToRegister.getmFirstName());
        values.put("last_name", userToRegister.getmLastName());
        values.put("username", userToRegister.getmUsername());
        values.put("institution", userToRegister.getmInstitution());
        values.put("email", userToRegister.getmEmail());
        values.put("password", userToRegister.getmPassword());
        values.put("created_at", userToRegister.getmCreatedAt());
        values.put("user_id_for_messages", userToRegister.getUserIdForMessages());
        values.put("profile_image_path", userToRegister.getProfilePicturePath());
        values.put("cloud_user_id", userToRegister.getmCloudUserId());
        values.put("role", userToRegister.getmRole());
        values.put("accepted_conditions", userToRegister.getAcceptedConditions());
        values.put("country", userToRegister.getCountry());
        values.put("settings", userToRegister.getSettings());
        values.put("uuid", userToRegister.getUuid());
        values.put("deleted_results_while_offline", userToRegister.getDeletedResultsWhileOffline());

        // SQLiteDatabase.insert catches SQL errors internally and returns -1 rather than throwing,
        // which is why the check below looks at the value.
        long patientId = database.insert("users", null, values);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "Error occurred while registering the user");
        } else {
            FileLogger.logDebug(TAG, "User registered correctly");
        }

        return patientId;
    }

    /**
     * Overwrites the settings text of the given user id with no parsing; the format of stringToSet
     * is up to the caller. Returns the number of rows updated.
     */
    public long updateSettings(String stringToSet, long userId) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("settings", stringToSet);

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User not updated!");
        } else {
            FileLogger.logDebug(TAG, "User info correctly updated.");
        }

        return patientId;
    }

    /**
     * Same update pattern as updateSettings but for accepted_conditions. The debug log is written
     * before the database is opened, so it appears even if opening fails.
     */
    public long updateAcceptedConditions(long userId, String stringToSet) {

        FileLogger.logDebug(TAG, "Updating accepted conditions for user having id " + userId + "...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("accepted_conditions", stringToSet);

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User not updated!");
        } else {
            FileLogger.logDebug(TAG, "User info correctly updated.");
        }

        return patientId;
    }

    /**
     * Only the country is taken from userToUpdate; the row to change is chosen by the separate
     * userId argument, not by the user object's own id.
     */
    public long updateCountry(User userToUpdate, long userId) {

        FileLogger.logDebug(TAG, "Updating country to " + userToUpdate.getCountry() + " for user having id " + userId + "...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("country", userToUpdate.getCountry());

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User not updated!");
        } else {
            FileLogger.logDebug(TAG, "User info correctly updated.");
        }

        return patientId;
    }

    /**
     * Stores the given text in deleted_results_while_offline for that user; the return value is
     * the count of rows matched.
     */
    public long updateDeletedResultsWhileOffline(long userId, String stringToSet) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("deleted_results_while_offline", stringToSet);

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User deleted results while offline not updated!");
        } else {
            FileLogger.logDebug(TAG, "User deleted results while offline correctly updated.");
        }

        return patientId;
    }

    /**
     * Replaces the uuid of the given user row; 0 is returned when no user has that id.
     */
    public long updateUuid(String uuid, long userId) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);

        String whereClause = "id = " + userId;

        long patientId = database.update("users", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (patientId == -1) {
            FileLogger.logError(TAG, "User UUID not updated!");
        } else {
            FileLogger.logDebug(TAG, "User info correctly updated.");
        }

        return patientId;
    }

    //ComposerExperiment
    public List<ComposerExperiment> getPredefinedExperiments() {

        // Scoped to the signed-in user; a missing session throws a NullPointerException at the
        // query line below.
        Session session = getCurrentSession();

        List<ComposerExperiment> signedInUserPredefinedExperimentsList = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = null;

        // Both parameters are bound as strings, so is_a_predefined_experiment is compared with
        // '1', which matches the integer 1 through column affinity.
        cursor = database.rawQuery("SELECT * FROM composer_experiments WHERE user_id = ? AND is_a_predefined_experiment = ?", new String[]{"" + session.getmUserId(), "1"});

        if (cursor != null) {
            // moveToNext from the initial before-first position visits every row, so an empty
            // result simply leaves the list empty.
            while (cursor.moveToNext()) {

                ComposerExperiment currentExperiment =
                        new ComposerExperiment(
                                cursor.getString(cursor.getColumnIndex("composed_experiment_name")),
                                cursor.getLong(cursor.getColumnIndex("id")),
                                cursor.getLong(cursor.getColumnIndex("user_id")),
                                cursor.getString(cursor.getColumnIndex("created_at")),
                                cursor.getString(cursor.getColumnIndex("last_modified")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_icon")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_description")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_duration")),
                                cursor.getLong(cursor.getColumnIndex("experiment_id")),
                                cursor.getString(cursor.getColumnIndex("current_analysis_types")),
                                cursor.getInt(cursor.getColumnIndex("is_a_predefined_experiment")),
                                cursor.getString(cursor.getColumnIndex("experimentMethodId"))
                        );

                signedInUserPredefinedExperimentsList.add(currentExperiment);
            }

        } else {
            FileLogger.logError(TAG, "getSignedInUserPredefinedExperimentsFromDb query failed");
            // rawQuery on Android returns a cursor, so this branch would only run for a null
            // cursor. The next line calls close on the same variable.
            signedInUserPredefinedExperimentsList = null;
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return signedInUserPredefinedExperimentsList;
    }

    /**
     * Used as an existence check by both loadPredefinedExperiments variants. A stored experiment
     * matches only when its name and its full JSON graph text are exactly equal for the current
     * user.
     */
    public List<ComposerExperiment> getComposerExperimentsByName(String experimentName, String composerExperimentJSONGraph) {

        Session session = getCurrentSession();

        List<ComposerExperiment> experimentsList = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // The JSON graph is compared as bound text, so two graphs that differ only in whitespace
        // or key order count as different experiments.
        Cursor cursor = database.rawQuery("SELECT * FROM composer_experiments WHERE user_id = ? AND composed_experiment_name = ? AND composed_experiment = ?", new String[]{"" + session.getmUserId(), experimentName, composerExperimentJSONGraph});

        if (cursor != null) {
            while (cursor.moveToNext()) {

                ComposerExperiment currentExperiment =
                        new ComposerExperiment(
                                cursor.getString(cursor.getColumnIndex("composed_experiment_name")),
                                cursor.getLong(cursor.getColumnIndex("id")),
                                cursor.getLong(cursor.getColumnIndex("user_id")),
                                cursor.getString(cursor.getColumnIndex("created_at")),
                                cursor.getString(cursor.getColumnIndex("last_modified")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_icon")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_description")),
                                cursor.getString(cursor.getColumnIndex("composed_experiment_duration")),
                                cursor.getLong(cursor.getColumnIndex("experiment_id")),
                                cursor.getString(cursor.getColumnIndex("current_analysis_types")),
                                cursor.getInt(cursor.getColumnIndex("is_a_predefined_experiment")),
                                cursor.getString(cursor.getColumnIndex("experimentMethodId"))
                        );

                experimentsList.add(currentExperiment);
            }
            // The size is logged so the duplicate check in the loaders can be traced: 0 means the
            // predefined experiment will be inserted.
            FileLogger.logDebug(TAG, "Size of the experiments list: " + experimentsList.size());
        } else {
            FileLogger.logError(TAG, "getSignedInUserComposerExperimentsByNameAndComposerExperimentJSONGraph query failed!");
            experimentsList = null;
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return experimentsList;
    }

    /**
     * Inserts one experiment for the user id carried by the object, not for the session user. The
     * stored id comes back to the caller, or -1 on failure.
     */
    public long insertComposerExperiment(ComposerExperiment experiment) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("user_id", experiment.getmUserId());
        // Both timestamps are set to the current time here; any created or modified time already
        // on the ComposerExperiment object is ignored.
        values.put("created_at", AppConstants.getCurrentDateTime());
        values.put("last_modified", AppConstants.getCurrentDateTime());
        values.put("composed_experiment", experiment.getmComposerExperiment());
        values.put("composed_experiment_name", experiment.getExperimentName());
        values.put("experiment_id", experiment.getmExperimentTypeId());
        values.put("composed_experiment_icon", experiment.getMethodIcon());
        values.put("composed_experiment_description", experiment.getMethodDescription());
        values.put("composed_experiment_duration", experiment.getMethodDuration());
        values.put("current_analysis_types", experiment.getCurrentAnalysisTypes());
        // isAPredefinedExperiment is stored as given; the loaders pass 1, which is the value
        // getPredefinedExperiments and deletePredefinedExperiments filter on.
        values.put("is_a_predefined_experiment", experiment.isAPredefinedExperiment());
        values.put("experimentMethodId", experiment.getExperimentMethodId());

        long experimentId = -1;

        // Any exception from the insert is printed and leaves experimentId at -1, so callers see
        // the same result as an insert that SQLite rejected.
        try {
            experimentId = database.insert("composer_experiments", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbHelper.closeDatabase(database);

        if (experimentId == -1) {
            FileLogger.logError(TAG, "An error occurred while saving the experiment");
        } else {
            FileLogger.logDebug(TAG, "Experiment correctly saved.");
        }

        return experimentId;
    }

    // Inserts every predefined experiment from the bundled asset that the signed-in user does not have yet
    public ArrayList<ComposerExperiment> loadPredefinedExperiments() throws JSONException {

        // Collects only the experiments inserted during this call, each carrying the row id that
        // insertComposerExperiment assigned.
        ArrayList<ComposerExperiment> insertedExperiments = new ArrayList<>();

        // The asset is read on every call and parsed as an object whose experiments array holds
        // one entry per predefined method. A missing key makes getJSONArray or getString throw
        // JSONException out of the method.
        String predefinedExperimentsJson = AppConstants.readAssetFile(context, "PredefinedExperiments.json");
        // The session lookup comes before any database work, so without a session this throws
        // before any experiment is examined.
        long userId = getCurrentSession().getmUserId();

        JSONArray experimentsArray = new JSONObject(predefinedExperimentsJson).getJSONArray("experiments");

        int numberOfExperimentsInserted = 0;

        for (int index = 0; index < experimentsArray.length(); index++) {

            JSONObject experimentObject = experimentsArray.getJSONObject(index);

            int category = experimentObject.getInt("category");
            String methodName = experimentObject.getString("methodName");
            String methodIcon = experimentObject.getString("methodIcon");
            String methodDescription = experimentObject.getString("methodDescription");
            String methodDuration = experimentObject.getString("methodDuration");
            String experimentJson = experimentObject.getString("json");
            String currentAnalysisTypes = experimentObject.getString("currentAnalysisTypes");
            String experimentMethodId = experimentObject.getString("id");

            // Each entry costs a separate query, and each query opens and closes the shared
            // database reference. With N entries the method runs N lookups plus one insert per new
            // experiment.
            if (getComposerExperimentsByName(methodName, experimentJson).size() == 0) {

                // The row id is -1 until the insert succeeds. The asset's category becomes the
                // experiment type id stored in experiment_id, and 1 marks the row as predefined.
                ComposerExperiment experiment = new ComposerExperiment(methodName, -1L, userId, AppConstants.getCurrentDateTime(), AppConstants.getCurrentDateTime(),
                        experimentJson, methodIcon, methodDescription, methodDuration, category, currentAnalysisTypes, 1, experimentMethodId);

                try {
                    long experimentId = insertComposerExperiment(experiment);

                    if (experimentId != -1) {
                        FileLogger.logDebug(TAG, "loadPredefinedExperiments: composerExperiment inserted.");
                        // The object returned to the caller gets the real row id here; entries
                        // whose insert failed are dropped from the result.
                        experiment.setmId(experimentId);
                        insertedExperiments.add(experiment);
                        numberOfExperimentsInserted++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                FileLogger.logDebug(TAG, "The retrieved experiment is not of the requested type or already exists");
            }
        }

        FileLogger.logDebug(TAG, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        // An empty list is never returned: when nothing new was inserted, for example because
        // every entry already exists, the caller gets null and must check for it.
        if (numberOfExperimentsInserted > 0) {
            return insertedExperiments;
        }

        return null;
    }

    // Same as loadPredefinedExperiments(), restricted to the experiments of the given category
    public ArrayList<ComposerExperiment> loadPredefinedExperiments(long requestedCategory) throws JSONException {

        // Applies the same asset parsing, duplicate check and null-when-empty result as the
        // no-argument version, with two extra filters: the hidden experiment and the requested
        // category.
        ArrayList<ComposerExperiment> insertedExperiments = new ArrayList<>();

        String predefinedExperimentsJson = AppConstants.readAssetFile(context, "PredefinedExperiments.json");
        long userId = getCurrentSession().getmUserId();

        JSONArray experimentsArray = new JSONObject(predefinedExperimentsJson).getJSONArray("experiments");

        int numberOfExperimentsInserted = 0;

        for (int index = 0; index < experimentsArray.length(); index++) {

            JSONObject experimentObject = experimentsArray.getJSONObject(index);

            int category = experimentObject.getInt("category");
            String methodName = experimentObject.getString("methodName");
            String methodIcon = experimentObject.getString("methodIcon");
            String methodDescription = experimentObject.getString("methodDescription");
            String methodDuration = experimentObject.getString("methodDuration");
            String experimentJson = experimentObject.getString("json");
            String currentAnalysisTypes = experimentObject.getString("currentAnalysisTypes");
            String experimentMethodId = experimentObject.getString("id");

            // The entry whose id equals HIDDEN_EXPERIMENT_ID is skipped entirely unless
            // INCLUDE_HIDDEN_EXPERIMENT is set; every other entry passes this test.
            if (AppConstants.INCLUDE_HIDDEN_EXPERIMENT || !AppConstants.HIDDEN_EXPERIMENT_ID.equals(experimentMethodId)) {

                // The existence query runs before the category test, so entries of other
                // categories still cost one database lookup each.
                List<ComposerExperiment> existingExperiments = getComposerExperimentsByName(methodName, experimentJson);
                long experimentCategory = category;

                // Both conditions must hold. For example, with requestedCategory 2, an entry of
                // category 1 is skipped and logged even if it is new, and a category 2 entry is
                // skipped if an identical name and graph already exists.
                if (requestedCategory == experimentCategory && existingExperiments.size() == 0) {

                    ComposerExperiment experiment = new ComposerExperiment(methodName, -1L, userId, AppConstants.getCurrentDateTime(), AppConstants.getCurrentDateTime(),
                            experimentJson, methodIcon, methodDescription, methodDuration, experimentCategory, currentAnalysisTypes, 1, experimentMethodId);

                    try {
                        long experimentId = insertComposerExperiment(experiment);

                        if (experimentId != -1) {
                            FileLogger.logDebug(TAG, "loadPredefinedExperiments: composerExperiment inserted.");
                            experiment.setmId(experimentId);
                            insertedExperiments.add(experiment);
                            numberOfExperimentsInserted++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    FileLogger.logDebug(TAG, "The retrieved experiment is not of the requested type or already exists");
                }
            }
        }

        FileLogger.logDebug(TAG, "loadPredefinedExperiments: numberOfExperimentsInserted = " + numberOfExperimentsInserted);

        if (numberOfExperimentsInserted > 0) {
            return insertedExperiments;
        }

        return null;
    }

    /**
     * Removes every predefined experiment of the current user and returns how many rows were
     * deleted. An empty list from getPredefinedExperiments yields 0 and an error log.
     */
    public int deletePredefinedExperiments() {

        List<ComposerExperiment> experimentList = getPredefinedExperiments();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        int deleted = 0;

        for (ComposerExperiment experiment : experimentList) {

            long experimentId = experiment.getmId();

            // Results that referenced the experiment are kept but unlinked first. Their
            // experiment_id becomes NULL, which parseHistoryRecord later reads as -1, so history
            // survives the deletion.
            ContentValues contentValues = new ContentValues();
            contentValues.putNull("experiment_id");
            String whereClause = "experiment_id = " + experimentId;
            database.update("experiments_results", contentValues, whereClause, null);

            // The extra is_a_predefined_experiment condition makes sure only predefined rows are
            // removed even though the id alone would already select a single row.
            deleted += database.delete("composer_experiments", "id = ? AND is_a_predefined_experiment = ?", new String[]{"" + experimentId, "1"});
        }

        if (deleted == 0) {
            FileLogger.logError(TAG, "Error while deleting method's record");
        }

        dbHelper.closeDatabase(database);

        return deleted;
    }

    //AnalysisHistoryRecordDescriptor
    public ArrayList<AnalysisHistoryRecordDescriptor> getHistoryPage(int page, String orderRule, String orderSense) {

        // Stays an empty list only if every row fails to parse; a page with no rows at all returns
        // null instead.
        ArrayList<AnalysisHistoryRecordDescriptor> res = new ArrayList<>();

        Session session = getCurrentSession();

        // Unknown rules and "ALL" keep the id ordering. For example, orderRule "PARAMETER" with
        // orderSense "desc" produces ORDER BY experiment_name DESC.
        String columnToOrderBy = "id";
        switch (orderRule) {
            case "ALL":
                break;
            case "DATE":
                columnToOrderBy = "created_at";
                break;
            case "PARAMETER":
                columnToOrderBy = "experiment_name";
                break;
            case "LOCATION":
                columnToOrderBy = "location_description";
                break;
        }

        // ORDER BY cannot be bound as a parameter, so only a known direction is put in the query
        String sortDirection = "DESC".equalsIgnoreCase(orderSense) ? "DESC" : "ASC";

        // page is used directly as the row offset
        String query = "SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?  ORDER BY " + columnToOrderBy + " " + sortDirection +
                " LIMIT 12 OFFSET " + page;

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // Only completed analyses of the current user are listed; analysis_is_over is bound as
        // '1'.
        Cursor cursor = database.rawQuery(query, new String[]{"" + session.getmUserId(), "1"});

        if (!cursor.moveToFirst()) {
            res = null;
        } else {
            // Rows that parseHistoryRecord cannot rebuild come back as null and are left out, so a
            // page can hold fewer than 12 records.
            while (!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor resultToAdd = parseHistoryRecord(cursor);

                if (resultToAdd != null) {
                    res.add(resultToAdd);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Returns the oldest completed result that still needs a backup upload, or null when there is
     * none.
     */
    public AnalysisHistoryRecordDescriptor getFirstNotUploadedResult() {

        AnalysisHistoryRecordDescriptor result = null;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // A row qualifies when it was never sent (empty backup id) or is marked for re-upload
        // (update flag 1). ORDER BY created_at ASC LIMIT 1 then keeps only the earliest such row.
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND (id_in_database_backup_microservice = ? OR update_result_in_database_backup_microservice = ? ) ORDER BY created_at ASC LIMIT 1",
                new String[]{"" + session.getmUserId(), "1", "", "1"});

        // LIMIT 1 means the loop runs at most once; a row that fails to parse leaves the result
        // null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                AnalysisHistoryRecordDescriptor resultToAdd = parseHistoryRecord(cursor);

                if (resultToAdd != null) {
                    result = resultToAdd;
                }
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return result;
    }

    /**
     * Writes a new experiments_results row from the record by column name and returns the new row
     * id, or -1 if SQLite rejected it.
     */
    public long insertExperimentResult(AnalysisHistoryRecordDescriptor historyRecord) {

        FileLogger.logDebug(TAG, "Inserting AnalysisHistoryRecordDescriptor in db...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();

        values.put("created_at", historyRecord.getCreatedAt());
        values.put("user_id", historyRecord.getUserId());
        values.put("analysis_type", historyRecord.getAnalysisType());
        values.put("experiment_name", historyRecord.getExperimentName());
        values.put("composed_experiment", historyRecord.getComposerExperimentJson());
        values.put("experiment_id", historyRecord.getComposerExperimentId());
        values.put("current_analysis_types", historyRecord.getCurrentAnalysisTypes());
        values.put("lambda", historyRecord.getLambda());
        values.put("experimentMethodId", historyRecord.getExperimentMethodId());
        values.put("diagnostics_id", historyRecord.getDiagnosticsId());
        values.put("location_description", historyRecord.getLocationDescription());
        values.put("location_latitude", historyRecord.getLocationLat());
        values.put("location_longitude", historyRecord.getLocationLon());
        values.put("kit_type", historyRecord.getKitType());
        values.put("batch", historyRecord.getBatch());
        values.put("ref", historyRecord.getRef());
        values.put("box", historyRecord.getBox());
        values.put("best_before", historyRecord.getBestBefore());
        values.put("calibration_function_grade", historyRecord.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", historyRecord.getCalibrationFunctionParameters());
        values.put("measure_unit", historyRecord.getMeasureUnit());
        values.put("lower_threshold", historyRecord.getLowerThreshold());
        values.put("upper_threshold", historyRecord.getUpperThreshold());
        values.put("analysis_is_over", historyRecord.getAnalysisIsOver());
        values.put("analysis_files_folder", historyRecord.getFilesFolder());
        values.put("analysis_steps_state_for_backup", historyRecord.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", historyRecord.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", historyRecord.getNumericalAnalysisJson());
        values.put("qr_code_content", historyRecord.getQrCodeContent());
        values.put("cloud_results_id", historyRecord.getCloudResultId());
        values.put("final_results", historyRecord.getFinalResults());
        values.put("kinetics_analysis_time_interval", historyRecord.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", historyRecord.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", historyRecord.getColExecution());
        values.put("format", historyRecord.getColFormat());
        values.put("container_name", historyRecord.getColContainerName());
        values.put("container_kind", historyRecord.getColContainerKind());
        values.put("container_volume", historyRecord.getColContainerVolume());
        values.put("container_material", historyRecord.getColContainerMaterial());
        values.put("container_filling_date", historyRecord.getColContainerFillingDate());
        values.put("content_state", historyRecord.getColContentState());
        values.put("content_color", historyRecord.getColContentColor());
        values.put("content_kind", historyRecord.getColContentKind());
        values.put("content_variety", historyRecord.getColContentVariety());
        values.put("content_quantity", historyRecord.getColContentQuantity());
        values.put("content_year", historyRecord.getColContentYear());
        values.put("vineyard", historyRecord.getColVineyard());
        values.put("department", historyRecord.getColDepartment());
        values.put("farm", historyRecord.getColFarm());
        values.put("warehouse", historyRecord.getColWarehouse());
        values.put("calibration_function_version", historyRecord.getCalibrationFunctionVersion());
        values.put("id_in_database_backup_microservice", historyRecord.getIdInDatabaseBackupMicroservice());
        values.put("update_result_in_database_backup_microservice", historyRecord.getUpdateResultInDatabaseBackupMicroservice());
        // A null smart ring QR is stored as the empty string here, while updateExperimentResult
        // passes the value through unchanged.
        if (historyRecord.getSmartRingTestQR() != null) {
            values.put("smart_ring_test_qr_code_content", historyRecord.getSmartRingTestQR());
        } else {
            values.put("smart_ring_test_qr_code_content", "");
        }

        // Step results and free SO2 results are stored as Gson JSON text, and parseHistoryRecord
        // reads them back from positions 4 and 53 with matching list types.
        Gson gson = new Gson();
        values.put("step_results", gson.toJson(historyRecord.getStepResults()));
        values.put("free_so2_us_results", gson.toJson(historyRecord.getFreeSo2UsResults()));

        // Each list is serialised again just for these log lines, so large step lists are
        // converted to JSON three times per insert.
        FileLogger.logDebug(TAG, "gson.toJson(historyRecord.getStepResults()) = " + gson.toJson(historyRecord.getStepResults()));
        FileLogger.logDebug(TAG, "gson.toJson(historyRecord.getFreeSo2UsResults()) = " + gson.toJson(historyRecord.getFreeSo2UsResults()));

        long resultId = database.insert("experiments_results", null, values);

        dbHelper.closeDatabase(database);

        if (resultId == -1) {
            FileLogger.logError(TAG, "Experiment's results not inserted!");
        } else {
            FileLogger.logDebug(TAG, "Experiment's results inserted correctly in the db.");
        }

        return resultId;
    }

    /**
     * Rewrites every stored field of the row with the given id, including user_id and created_at,
     * from the record. Returns the number of rows changed.
     */
    public long updateExperimentResult(AnalysisHistoryRecordDescriptor historyRecord, long historyRecordId) {

        FileLogger.logDebug(TAG, "Updating the experiment result having id " + historyRecordId + "...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();

        values.put("created_at", historyRecord.getCreatedAt());
        values.put("user_id", historyRecord.getUserId());
        values.put("analysis_type", historyRecord.getAnalysisType());
        values.put("experiment_name", historyRecord.getExperimentName());
        values.put("composed_experiment", historyRecord.getComposerExperimentJson());
        values.put("experiment_id", historyRecord.getComposerExperimentId());
        values.put("current_analysis_types", historyRecord.getCurrentAnalysisTypes());
        values.put("lambda", historyRecord.getLambda());
        values.put("experimentMethodId", historyRecord.getExperimentMethodId());
        values.put("diagnostics_id", historyRecord.getDiagnosticsId());
        values.put("location_description", historyRecord.getLocationDescription());
        values.put("location_latitude", historyRecord.getLocationLat());
        values.put("location_longitude", historyRecord.getLocationLon());
        values.put("kit_type", historyRecord.getKitType());
        values.put("batch", historyRecord.getBatch());
        values.put("ref", historyRecord.getRef());
        values.put("box", historyRecord.getBox());
        values.put("best_before", historyRecord.getBestBefore());
        values.put("calibration_function_grade", historyRecord.getCalibrationFunctionGrade());
        values.put("calibration_function_parameters", historyRecord.getCalibrationFunctionParameters());
        values.put("measure_unit", historyRecord.getMeasureUnit());
        values.put("lower_threshold", historyRecord.getLowerThreshold());
        values.put("upper_threshold", historyRecord.getUpperThreshold());
        values.put("analysis_is_over", historyRecord.getAnalysisIsOver());
        values.put("analysis_files_folder", historyRecord.getFilesFolder());
        values.put("analysis_steps_state_for_backup", historyRecord.getAnalysisStepsStateForBackup());
        values.put("analysis_name_provided_by_the_user", historyRecord.getAnalysisNameProvidedByTheUser());
        values.put("numerical_analysis_json", historyRecord.getNumericalAnalysisJson());
        values.put("qr_code_content", historyRecord.getQrCodeContent());
        values.put("cloud_results_id", historyRecord.getCloudResultId());
        values.put("final_results", historyRecord.getFinalResults());
        values.put("kinetics_analysis_time_interval", historyRecord.getKineticsAnalysisTimeInterval());
        values.put("kinetics_analysis_total_duration", historyRecord.getKineticsAnalysisTotalDuration());
        values.put("execution_mode", historyRecord.getColExecution());
        values.put("format", historyRecord.getColFormat());
        values.put("container_name", historyRecord.getColContainerName());
        values.put("container_kind", historyRecord.getColContainerKind());
        values.put("container_volume", historyRecord.getColContainerVolume());
        values.put("container_material", historyRecord.getColContainerMaterial());
        values.put("container_filling_date", historyRecord.getColContainerFillingDate());
        values.put("content_state", historyRecord.getColContentState());
        values.put("content_color", historyRecord.getColContentColor());
        values.put("content_kind", historyRecord.getColContentKind());
        values.put("content_variety", historyRecord.getColContentVariety());
        values.put("content_quantity", historyRecord.getColContentQuantity());
        values.put("content_year", historyRecord.getColContentYear());
        values.put("vineyard", historyRecord.getColVineyard());
        values.put("department", historyRecord.getColDepartment());
        values.put("farm", historyRecord.getColFarm());
        values.put("warehouse", historyRecord.getColWarehouse());
        values.put("calibration_function_version", historyRecord.getCalibrationFunctionVersion());
        values.put("id_in_database_backup_microservice", historyRecord.getIdInDatabaseBackupMicroservice());
        values.put("update_result_in_database_backup_microservice", historyRecord.getUpdateResultInDatabaseBackupMicroservice());
        // Unlike the insert path, a null smart ring QR is written as-is, which stores SQL NULL;
        // parseHistoryRecord reads a NULL there back as the empty string.
        values.put("smart_ring_test_qr_code_content", historyRecord.getSmartRingTestQR());

        Gson gson = new Gson();
        values.put("step_results", gson.toJson(historyRecord.getStepResults()));
        values.put("free_so2_us_results", gson.toJson(historyRecord.getFreeSo2UsResults()));

        // historyRecordId picks the row; an id already on the record object plays no part in
        // choosing it.
        String whereClause = "id=" + historyRecordId;

        long resultId = database.update("experiments_results", values, whereClause, null);

        dbHelper.closeDatabase(database);

        if (resultId == -1) {
            FileLogger.logError(TAG, "An error occurred while updating the experiment result");
        } else {
            FileLogger.logDebug(TAG, "Experiment result correctly updated.");
        }

        return resultId;
    }

    /**
     * Deletes one result by row id, returning 1 when it was removed and -1 when no row had that
     * id.
     */
    public int deleteExperimentResult(long experimentResultToDeleteId) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // This string only appears in the debug log; the deletion itself goes through delete with
        // a bound id.
        String query = "DELETE FROM experiments_results WHERE id = '" + experimentResultToDeleteId + "'";
        int deletedPrimary = database.delete("experiments_results", "id = ?", new String[]{"" + experimentResultToDeleteId});

        FileLogger.logDebug(TAG, "deleteExperimentResult: query = " + query);

        // A zero count is converted to -1, so callers can treat any negative value as not deleted.
        if (deletedPrimary == 0) {
            FileLogger.logError(TAG, "Error while deleting experiment results!");
            deletedPrimary = -1;
        } else {
            FileLogger.logDebug(TAG, "Experiment results record deleted successfully.");
        }

        dbHelper.closeDatabase(database);

        return deletedPrimary;
    }

    /**
     * Despite the parameter name, backupId is compared with the local id column, together with the
     * current user's id. The record is null when there is no match or parsing fails.
     */
    public AnalysisHistoryRecordDescriptor getExperimentResult(long backupId) {

        AnalysisHistoryRecordDescriptor result = null;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // SELECT * is required here because parseHistoryRecord reads columns by position and
        // expects the table's full column order.
        Cursor cursor = database.rawQuery("SELECT * FROM experiments_results WHERE user_id = ? AND id = ?", new String[]{"" + session.getmUserId(), "" + backupId});


        if (cursor.moveToFirst()) {
            result = parseHistoryRecord(cursor);
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return result;
    }

    /**
     * Maps a backup microservice id back to the local row id of the current user's result,
     * returning -1 when no row carries that backup id.
     */
    public long getExperimentIdByBackupId(String backupId) {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT id FROM experiments_results WHERE user_id = ? AND id_in_database_backup_microservice = ?", new String[]{"" + session.getmUserId(), backupId});

        if (!cursor.moveToFirst()) {
            FileLogger.logError(TAG, "Empty cursor returned");
        }

        dbHelper.closeDatabase(database);

        long resToReturn = -1;

        // moveToFirst is called again after the empty check, and only a successful move reads the
        // id column; the initial -1 covers the empty case.
        if (cursor.moveToFirst()) {
            resToReturn = cursor.getLong(cursor.getColumnIndex("id"));
        }

        return resToReturn;
    }

    /**
     * Returns how many of the current user's completed results still need a backup upload, either
     * for the first time or as an update.
     */
    public int countResultsToBackup() {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // Completed results never sent to the backup microservice
        Cursor cursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice = ?",
                new String[]{"" + session.getmUserId(), "1", ""});

        // If the first count cannot be read it becomes -1, and that -1 is then added to the second
        // count.
        int res;

        if (!cursor.moveToFirst()) {
            res = -1;
        } else {
            res = cursor.getInt(0);
        }

        cursor.close();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // Completed results already backed up but flagged for an update
        Cursor updateCursor = database.rawQuery("SELECT COUNT(id) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice <> ? AND update_result_in_database_backup_microservice = ?",
                new String[]{"" + session.getmUserId(), "1", "", "1"});

        // The two groups do not overlap, since one requires an empty backup id and the other a
        // non-empty one. For example, 3 never-sent results plus 2 flagged for update give 5.
        int total = updateCursor.moveToFirst() ? res + updateCursor.getInt(0) : res;

        updateCursor.close();

        dbHelper.closeDatabase(database);

        return total;
    }

    /**
     * Sets the opened flag of one notification that belongs to the current user and returns the
     * number of rows changed.
     */
    public int updateNotificationOpened(long notificationId, boolean newValue) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Session session = getCurrentSession();

        ContentValues newValues = new ContentValues();
        // The boolean is stored by ContentValues as an integer, 1 or 0, in the opened column.
        newValues.put("opened", newValue);

        // The id is quoted as text while user_id is not; SQLite compares the quoted id with the
        // integer column through its type affinity.
        String whereClause = "user_id = " + session.getmUserId() + " AND id = '" + notificationId + "'";

        int updateResult = database.update("table_notifications", newValues, whereClause, null);

        dbHelper.closeDatabase(database);

        if (updateResult == -1) {
            FileLogger.logError(TAG, "Error occurred while updating the notification");
        } else {
            FileLogger.logDebug(TAG, "Notification updated");
        }

        return updateResult;
    }

    /**
     * Looks the name up in sqlite_master, whose tbl_name holds the table names of both tables and
     * indexes, and answers true on any match.
     */
    public boolean hasTable(String table) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();

                dbHelper.closeDatabase(database);

                return true;
            }
            cursor.close();

            dbHelper.closeDatabase(database);

        }

        dbHelper.closeDatabase(database);

        return false;
    }

    /**
     * Runs any non-query statement as given on the shared database, then releases it. A SQL error
     * propagates to the caller as an exception.
     */
    public void execSql(String query) {
        if (database == null) {
            database = dbHelper.openDatabase();
        }
        database.execSQL(query);
        dbHelper.closeDatabase(database);
    }

    /**
     * Selects at most one row only to obtain the column names, which are available even when the
     * table is empty, so this works on a fresh table.
     */
    public boolean hasColumn(String table, String column) {


        if (database == null) {
            database = dbHelper.openDatabase();
        }

        String query = "SELECT * FROM " + table + " LIMIT 1";
        Cursor cursor = database.rawQuery(query, null);

        // getColumnIndex returns -1 for an unknown name, which is the only case treated as a
        // missing column.
        if (cursor.getColumnIndex(column) != -1) {

            cursor.close();

            dbHelper.closeDatabase(database);

            return true;
        } else {
            cursor.close();

            dbHelper.closeDatabase(database);

            return false;
        }

    }

    /**
     * Meant to run after hasColumn reports the column missing. SQLite rejects adding a column that
     * already exists, and execSQL then throws to the caller.
     */
    public void addColumn(String table, String column, String columnType) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        FileLogger.logDebug(TAG, "Column " + column + " does not exist in table "+table+". Adding it...");

        database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + columnType);

        dbHelper.closeDatabase(database);
    }

    // Builds a history record from a row of experiments_results, reading the columns by position
    private AnalysisHistoryRecordDescriptor parseHistoryRecord(Cursor cursor) {

        // Any exception while reading or converting the row, including a position beyond the
        // column count, makes the method return null. Callers such as getHistoryPage skip those
        // rows.
        try {

            // The additional info gets the created_at and user id from positions 1 and 2, the same
            // values also passed to the record's constructor below.
            AnalysisAdditionalInfo additionalInfo = new AnalysisAdditionalInfo();
            additionalInfo.setCreatedAt(cursor.getString(1));
            additionalInfo.setUserId(cursor.getLong(2));

            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<SampleRecord>>() {
            }.getType();

            // Position 4 holds the JSON written from getStepResults by insertExperimentResult and
            // updateExperimentResult; Gson turns it back into SampleRecord objects.
            ArrayList<SampleRecord> stepResults = gson.fromJson(cursor.getString(4), listType);

            Type listTypeListP = new TypeToken<ArrayList<Object>>() {
            }.getType();

            long composerExperimentId;

            // A NULL experiment link, as left by deletePredefinedExperiments, becomes -1 so the
            // record always carries a long id.
            if (!cursor.isNull(5)) {
                composerExperimentId = cursor.getLong(5);
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(5) is false, so composerExperimentId = " + composerExperimentId);
            } else {
                composerExperimentId = -1;
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(5) is true, so composerExperimentId = " + composerExperimentId);
            }

            String idInDatabaseBackupMicroservice;
            int updateResultInDatabaseBackupMicroservice;
            String smartRingTestQR;
            ArrayList<Object> freeSo2UsResults = new ArrayList<>();

            // Missing or malformed free SO2 JSON yields an empty list rather than failing the
            // whole record, unlike malformed step results at position 4, which make the method
            // return null.
            if (!cursor.isNull(53)) {
                try {
                    freeSo2UsResults = gson.fromJson(cursor.getString(53), listTypeListP);
                } catch (Exception e) {
                    freeSo2UsResults = new ArrayList<>();
                }
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(53) is false, so freeSo2UsResults is set from cursor");
            } else {
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(53) is true, so freeSo2UsResults is NOT set from cursor");
            }

            // A NULL backup id becomes the empty string, which is the same value the backup
            // queries test for when looking for never-uploaded results.
            if (!cursor.isNull(54)) {
                idInDatabaseBackupMicroservice = cursor.getString(54);
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(54) is false, so idInDatabaseBackupMicroservice = " + idInDatabaseBackupMicroservice);
            } else {
                idInDatabaseBackupMicroservice = "";
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(5) is true, so composerExperimentId = " + composerExperimentId);
            }

            // A NULL update flag is read as 0, meaning the result is not marked for re-upload.
            if (!cursor.isNull(55)) {
                updateResultInDatabaseBackupMicroservice = cursor.getInt(55);
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(55) is false, so updateResultInDatabaseBackupMicroservice = " + updateResultInDatabaseBackupMicroservice);
            } else {
                updateResultInDatabaseBackupMicroservice = 0;
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(55) is true, so updateResultInDatabaseBackupMicroservice = " + updateResultInDatabaseBackupMicroservice);
            }

            // Absent smart ring QR data becomes the empty string, matching what
            // insertExperimentResult stores for a null value.
            if (!cursor.isNull(56)) {
                smartRingTestQR = cursor.getString(56);
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(56) is false, so smartRingTestQR = " + smartRingTestQR);
            } else {
                smartRingTestQR = "";
                FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : cursor.isNull(56) is true, so smartRingTestQR = " + smartRingTestQR);
            }

            // The argument order follows the column positions of experiments_results, so adding or
            // reordering columns in that table shifts every read here. For example, reading
            // position 3 as analysis type relies on it being the fourth column.
            AnalysisHistoryRecordDescriptor toReturn = new AnalysisHistoryRecordDescriptor(
                    cursor.getLong(0),
                    cursor.getLong(2),
                    cursor.getInt(3),
                    cursor.getString(1),
                    stepResults,
                    cursor.getString(6),
                    cursor.getString(7),
                    composerExperimentId,
                    cursor.getString(8),
                    cursor.getFloat(9),
                    cursor.getString(10),
                    cursor.getInt(11),
                    cursor.getString(12),
                    cursor.getDouble(13),
                    cursor.getDouble(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getString(17),
                    cursor.getString(18),
                    cursor.getString(19),
                    cursor.getInt(20),
                    cursor.getString(21),
                    cursor.getString(22),
                    cursor.getFloat(23),
                    cursor.getFloat(24),
                    cursor.getInt(25),

                    cursor.getString(26),
                    cursor.getString(27),
                    cursor.getString(28),
                    cursor.getString(29),
                    cursor.getString(30),
                    cursor.getString(31),
                    cursor.getString(32),

                    cursor.getLong(33),
                    cursor.getLong(34),

                    cursor.getString(35),
                    cursor.getString(36),
                    cursor.getString(37),
                    cursor.getString(38),
                    cursor.getString(39),
                    cursor.getString(40),
                    cursor.getString(41),
                    cursor.getString(42),
                    cursor.getString(43),
                    cursor.getString(44),
                    cursor.getString(45),
                    cursor.getString(46),
                    cursor.getString(47),
                    cursor.getString(48),
                    cursor.getString(49),
                    cursor.getString(50),
                    cursor.getString(51),
                    cursor.getInt(52),
                    freeSo2UsResults,
                    idInDatabaseBackupMicroservice,
                    updateResultInDatabaseBackupMicroservice,
                    smartRingTestQR
            );

            toReturn.setAnalysisAdditionalInfo(additionalInfo);
            return toReturn;

        } catch (Exception e) {
            e.printStackTrace();
            // Returning null instead of throwing lets a list of results load even when one stored
            // row is unreadable.
            return null;
        }
    }

    /**
     * Counts completed results of the current user with one scalar query; longForQuery reads the
     * first column of the first row.
     */
    public int countCompletedResults() {

        int res;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // The long count is cast to int, and this method returns without calling closeDatabase.
        res = (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), "1"});

        return res;
    }

    /**
     * COUNT(kit_type) ignores rows whose kit_type is NULL, although the equality filter already
     * excludes those.
     */
    public int countResultsByKitType(String kitType) {

        int res;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        res = (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ? AND kit_type = ? AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), kitType, "1"});

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Same count as countResultsByKitType, but filtered on experimentMethodId 'color' instead of a
     * kit type.
     */
    public int countColorResults() {

        int res;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        res = (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(kit_type)  FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color' AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), "1"});

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Adds up, over the completed results of one method, half the number of image-producing steps
     * of each result.
     */
    public int countStepsByMethod(String method) {

        int res = 0;
        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // Only the step_results JSON column is fetched; each row is decoded separately inside the
        // loop.
        Cursor cursor = database.rawQuery("SELECT step_results FROM experiments_results WHERE user_id = ? AND experimentMethodId = ?  AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), method, "1"});

        if (!cursor.moveToFirst()) {
            FileLogger.logError(TAG, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {

                String stepResults = cursor.getString(0);

                Gson gsonM = new Gson();
                Type listTypeM = new TypeToken<ArrayList<SampleRecord>>() {
                }.getType();

                ArrayList<SampleRecord> stepResultsList = gsonM.fromJson(stepResults, listTypeM);

                int numberOfImages = 0;
                // Steps of type ExecutorFragment, INITIALIZATION_BLOCK and READ_WHITE_BLOCK are
                // not counted; every other block type counts as one image.
                for (SampleRecord currentSampleRecord : stepResultsList) {
                    if (!"ExecutorFragment".equals(currentSampleRecord.getBlockType()) && !"INITIALIZATION_BLOCK".equals(currentSampleRecord.getBlockType()) && !"READ_WHITE_BLOCK".equals(currentSampleRecord.getBlockType())) {
                        numberOfImages++;
                    }
                }
                // Integer division per result: a result with 7 counted steps adds 3, and one with
                // 1 step adds 0, so odd counts lose their remainder.
                res += numberOfImages/2;
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Counts image-producing steps of completed 'color' results with the same block filter as
     * countStepsByMethod, but without halving.
     */
    public int countColorSteps() {

        int res = 0;
        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT step_results FROM experiments_results WHERE user_id = ? AND experimentMethodId = 'color'  AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), "1"});

        if (!cursor.moveToFirst()) {
            FileLogger.logError(TAG, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {

                String stepResults = cursor.getString(0);

                Gson gsonM = new Gson();
                Type listTypeM = new TypeToken<ArrayList<SampleRecord>>() {
                }.getType();

                ArrayList<SampleRecord> stepResultsList = gsonM.fromJson(stepResults, listTypeM);

                int numberOfImages = 0;
                for (SampleRecord currentSampleRecord : stepResultsList) {
                    if (!"ExecutorFragment".equals(currentSampleRecord.getBlockType()) && !"INITIALIZATION_BLOCK".equals(currentSampleRecord.getBlockType()) && !"READ_WHITE_BLOCK".equals(currentSampleRecord.getBlockType())) {
                        numberOfImages++;
                    }
                }
                // The whole count is added, so 7 counted steps add 7 here.
                res += numberOfImages;
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Returns the highest backup microservice id stored for the user's completed results as a
     * string, or "-1" when there is none.
     */
    public String getLastBackupId() {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // CAST to INTEGER makes max compare numerically. For example, stored ids "9" and "10" give
        // 10, where a text max would give "9".
        Cursor cursor = database.rawQuery("SELECT max(CAST(id_in_database_backup_microservice AS INTEGER)) FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? AND id_in_database_backup_microservice <> \"\" ", new String[]{"" + session.getmUserId(), "1"});

        String lastOwnedIdOfRecordBackedUpOnTheMicroservice = "-1";

        if (!cursor.moveToFirst()) {
            lastOwnedIdOfRecordBackedUpOnTheMicroservice = "-1";
        } else {
            // An aggregate query returns exactly one row, so this loop reads once; with no
            // matching rows that row holds NULL.
            while (!cursor.isAfterLast()) {
                lastOwnedIdOfRecordBackedUpOnTheMicroservice = cursor.getString(0);
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE: lastOwnedIdOfRecordBackedUpOnTheMicroservice = " + lastOwnedIdOfRecordBackedUpOnTheMicroservice);

        // The NULL from an empty aggregate arrives as a null string and is mapped to "-1" here,
        // the same value as the empty-cursor branch.
        return lastOwnedIdOfRecordBackedUpOnTheMicroservice != null ? lastOwnedIdOfRecordBackedUpOnTheMicroservice : "-1";
    }

    /**
     * Counts the current user's results with a non-empty cloud results id, whether or not the
     * analysis is over.
     */
    public int countCloudResults() {

        int res;

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // COUNT of the column skips NULLs, and <> '' skips empty strings, so only rows with an
        // actual id are counted.
        res = (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(cloud_results_id)  FROM experiments_results WHERE user_id = ? AND cloud_results_id <> ''", new String[]{"" + session.getmUserId()});

        dbHelper.closeDatabase(database);

        return res;
    }

    // Returns {number of images over all completed results, number of completed results}
    public int[] getStepCounts() {

        // Index 0 accumulates image counts and index 1 counts the completed results visited; both
        // stay 0 when there are none.
        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // current_analysis_types is fetched with the steps because it decides whether a result's
        // image count is halved.
        Cursor cursor = database.rawQuery("SELECT step_results, current_analysis_types FROM experiments_results WHERE user_id = ? AND analysis_is_over = ?", new String[]{"" + session.getmUserId(), "1"});
        int[] resultsToReturn = {0, 0};

        if (!cursor.moveToFirst()) {
            FileLogger.logError(TAG, "Empty cursor returned");
        } else {

            while (!cursor.isAfterLast()) {

                String stepResults = cursor.getString(0);
                String currentAnalysisTypes = cursor.getString(1);

                Gson gsonM = new Gson();
                Type listTypeM = new TypeToken<ArrayList<SampleRecord>>() {
                }.getType();

                // Counting uses the same block-type filter as countStepsByMethod.
                ArrayList<SampleRecord> stepResultsList = gsonM.fromJson(stepResults, listTypeM);

                int numberOfImages = 0;
                for (SampleRecord currentSampleRecord : stepResultsList) {
                    if (!"ExecutorFragment".equals(currentSampleRecord.getBlockType()) && !"INITIALIZATION_BLOCK".equals(currentSampleRecord.getBlockType()) && !"READ_WHITE_BLOCK".equals(currentSampleRecord.getBlockType())) {
                        numberOfImages++;
                    }
                }

                ArrayList<String> currentAnalysisTypesList = new ArrayList<>();

                // Format is "type:boolean|type:boolean|..."; keep only the enabled types
                if (!"".equals(currentAnalysisTypes)) {
                    // For example, "numerical:true|color:false" is split into two pairs, and only
                    // "numerical" is kept because its flag parses as true. An entry without a
                    // colon makes index 1 out of range and throws.
                    for (int i = 0; i < currentAnalysisTypes.split("\\|").length; i++) {
                        if (Boolean.parseBoolean(currentAnalysisTypes.split("\\|")[i].split(":")[1])) {
                            currentAnalysisTypesList.add(currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                        }
                    }
                }

                // Only results with numerical analysis enabled are halved with integer division,
                // so 7 images count as 3 there and as 7 otherwise.
                if (currentAnalysisTypesList.indexOf("numerical") != -1) {
                    numberOfImages = numberOfImages / 2;
                }

                resultsToReturn[0] += numberOfImages;
                resultsToReturn[1]++;

                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return resultsToReturn;
    }

    /**
     * Counts every pending report in the table, regardless of user, and returns without calling
     * closeDatabase.
     */
    public int countReportsNotUploaded() {

        if (database == null) {
            database = dbHelper.openDatabase();
        }


        return (int) DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM reports_not_uploaded", new String[]{});
    }

    /**
     * Stores the id returned by the backup microservice on the current user's results whose
     * created_at equals the given text, and returns how many rows were changed.
     */
    public int updateBackupMicroserviceId(String backupMicroserviceId, String createdAt) {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("id_in_database_backup_microservice", backupMicroserviceId);

        // created_at serves as the key linking a local result to its upload. Several results of
        // one user with the same created_at would all receive this id.
        String whereClause = "user_id = " + session.getmUserId() + " AND created_at = ?";

        int resultId = database.update("experiments_results", values, whereClause, new String[]{createdAt});

        dbHelper.closeDatabase(database);

        if (resultId == -1) {
            FileLogger.logError(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice (" + backupMicroserviceId + ") not set for session at date " + createdAt);
        } else {
            FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : Id received from microservice (" + backupMicroserviceId + ") set for session at date " + createdAt);
        }

        return resultId;
    }

    public int resetUpdateResultFlag(String createdAt) {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        // Clearing the flag to 0 removes the result from the update branch of countResultsToBackup
        // and getFirstNotUploadedResult.
        values.put("update_result_in_database_backup_microservice", 0);

        String whereClause = "user_id = " + session.getmUserId() + " AND created_at = ?";

        int resultId = database.update("experiments_results", values, whereClause, new String[]{createdAt});

        dbHelper.closeDatabase(database);

        if (resultId == -1) {
            FileLogger.logError(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE not reset to 0 for session at date " + createdAt);
        } else {
            FileLogger.logDebug(TAG, "TEST_DB_BACKUP_ON_MICROSERVICE : UPDATE_RESULT_IN_DATABASE_BACKUP_MICROSERVICE reset for session at date " + createdAt);
        }

        return resultId;
    }

    /**
     * Returns the created_at of the current user's oldest completed result, or the empty string
     * when there is none.
     */
    public String getEarliestCompletedDate() {

        String completedDate = "";

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // created_at is ordered as text, which matches time order only when all values share one
        // fixed-width, year-first format.
        Cursor cursor = database.rawQuery("SELECT created_at FROM experiments_results WHERE user_id = ? AND analysis_is_over = ? ORDER BY created_at ASC LIMIT 1", new String[]{"" + session.getmUserId(), "1"});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                completedDate = cursor.getString(0);
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return completedDate;
    }

    //References
    public SampleData getDeltaEReference(long referenceId) {

        // Demo mode returns a fixed reference sample whatever the requested id is.
        if (AppConstants.demoMode) {
            return new SampleData(0L, -1L, "", "2022-01-12 10:26:59", "Ref wine", "", "", "", "", "", 31.6f, 85.94f, 74.4f, 2.32f, 31.51f, "", "");
        } else {

            SampleData currentReference = null;

            if (database == null) {
                database = dbHelper.openDatabase();
            }

            // Looked up by id alone, without a user filter; parseDeltaEReference can still yield
            // null for an unreadable row.
            Cursor cursor = database.rawQuery("SELECT * FROM table_delta_e_references WHERE id = ?", new String[]{"" + referenceId});

            if (cursor.moveToFirst()) {

                currentReference = parseDeltaEReference(cursor);

            }
            cursor.close();

            dbHelper.closeDatabase(database);

            return currentReference;
        }
    }

    /**
     * Returns all delta-E references of the current user, as an empty list when there are none.
     */
    public ArrayList<SampleData> getAllReferences() {

        ArrayList<SampleData> resToReturn = new ArrayList<>();

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT * FROM table_delta_e_references WHERE user_id = ?", new String[]{"" + session.getmUserId()});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // A row that parseDeltaEReference cannot read comes back null and is added to the
                // list as is, so callers may meet null elements.
                SampleData currentReference = parseDeltaEReference(cursor);
                resToReturn.add(currentReference);

                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return resToReturn;
    }

    /**
     * The owner is always the session user, not any user id on the SampleData. The new row id is
     * returned, or -1 if the insert fails.
     */
    public long insertDeltaEReference(SampleData deltaEReference) {

        Session session = getCurrentSession();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        ContentValues values = new ContentValues();
        values.put("user_id", session.getmUserId());
        values.put("session_id_in_db", deltaEReference.getSessionIdInDb());
        values.put("session_name", deltaEReference.getSessionName());
        values.put("session_date", deltaEReference.getSessionDate());
        values.put("sample_name", deltaEReference.getSampleName());
        values.put("a420", deltaEReference.getA420());
        values.put("a520", deltaEReference.getA520());
        values.put("a620", deltaEReference.getA620());
        values.put("intensity", deltaEReference.getIntensity());
        values.put("tone", deltaEReference.getTone());
        values.put("chroma", deltaEReference.getChroma());
        values.put("hue", deltaEReference.getHue());
        values.put("l", deltaEReference.getL());
        values.put("a", deltaEReference.getA());
        values.put("b", deltaEReference.getB());
        values.put("description", deltaEReference.getDescription());
        values.put("user_provided_sample_id", deltaEReference.getUserProvidedSampleId());

        long referenceId = database.insert("table_delta_e_references", null, values);

        dbHelper.closeDatabase(database);

        if (referenceId == -1) {
            FileLogger.logError(TAG, "DeltaE ref not inserted!");
        } else {
            FileLogger.logDebug(TAG, "DeltaE ref inserted correctly in the db.");
        }

        return referenceId;
    }

    private SampleData parseDeltaEReference(Cursor cursor) {
        try {

            // Columns are read by position with position 1 skipped, and positions 11 to 15 are
            // read as text and parsed with Float.parseFloat. A NULL or non-numeric value there
            // makes the whole reference null.
            SampleData toReturn = new SampleData(
                    cursor.getLong(0),
                    cursor.getLong(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getString(6),
                    cursor.getString(7),
                    cursor.getString(8),
                    cursor.getString(9),
                    cursor.getString(10),
                    Float.parseFloat(cursor.getString(11)),
                    Float.parseFloat(cursor.getString(12)),
                    Float.parseFloat(cursor.getString(13)),
                    Float.parseFloat(cursor.getString(14)),
                    Float.parseFloat(cursor.getString(15)),
                    cursor.getString(16),
                    cursor.getString(17)
            );

            return toReturn;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //Notifications
    public long insertNotification(String notificationId, String notificationTimestamp, String data, boolean opened) {

        // Stores a notification for the current user; the session is fetched after the database is
        // opened, so a missing session throws with the reference already open.
        FileLogger.logDebug(TAG, "Inserting notification in db...");

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Session session = getCurrentSession();

        ContentValues newValues = new ContentValues();
        newValues.put("user_id", session.getmUserId());
        // received_timestamp is the time of storing, not a value from the arguments.
        newValues.put("received_timestamp", AppConstants.getCurrentDateTime());
        // The notificationId argument is stored in title and notificationTimestamp in content,
        // with data and opened stored unchanged.
        newValues.put("title", notificationId);
        newValues.put("content", notificationTimestamp);
        newValues.put("data", data);
        newValues.put("opened", opened);

        long resultId = database.insert("table_notifications", null, newValues);

        dbHelper.closeDatabase(database);

        if (resultId == -1) {
            FileLogger.logError(TAG, "Error occurred while storing the notification");
        } else {
            FileLogger.logDebug(TAG, "Notification stored correctly");
        }

        return resultId;
    }

    //Reports not uploaded
    public long insertReportNotUploaded(String hashMap, String type) {

        // Queues a report for later upload unless an identical one is already queued, returning
        // the new row id or -1.
        if (database == null) {
            database = dbHelper.openDatabase();
        }

        // Duplicates are detected by exact match on both the JSON text and the type, so the same
        // payload under another type is queued separately.
        Cursor cursor = database.rawQuery("SELECT * FROM reports_not_uploaded WHERE json = ? AND type = ? ", new String[]{hashMap, type});

        long reportId = -1;

        if (!cursor.moveToFirst()) {
            cursor.close();

            ContentValues values = new ContentValues();
            values.put("json", hashMap);
            values.put("type", type);

            reportId = database.insert("reports_not_uploaded", null, values);

            dbHelper.closeDatabase(database);

            if (reportId == -1) {
                FileLogger.logError(TAG, "DIAGNOSTICS: Report of type " + type + "not inserted!");
            } else {
                FileLogger.logDebug(TAG, "DIAGNOSTICS: Report of type " + type + " inserted correctly in the db.");
            }
        } else {
            // An existing duplicate also returns -1, so callers cannot tell a duplicate apart from
            // a failed insert by the value alone, and on this path the database is not closed.
            cursor.close();
            FileLogger.logError(TAG, "DIAGNOSTICS: The report is already in the database, so ignoring it");
        }

        return reportId;
    }

    /**
     * Returns up to 12 pending reports in the table's natural order, or null when none are queued.
     */
    public ArrayList<ReportNotUploaded> getReportsNotUploaded() {

        ArrayList<ReportNotUploaded> res = new ArrayList<>();

        if (database == null) {
            database = dbHelper.openDatabase();
        }

        Cursor cursor = database.rawQuery("SELECT * FROM reports_not_uploaded LIMIT 12", new String[]{});

        if (!cursor.moveToFirst()) {
            res = null;
        } else {
            while (!cursor.isAfterLast()) {

                // Positions 0 to 2 are read as id, json and type, so the table's column order must
                // match the insert above.
                long row_id = cursor.getLong(0);
                String data = cursor.getString(1);
                String type = cursor.getString(2);

                ReportNotUploaded currentReport = new ReportNotUploaded(row_id, data, type);

                res.add(currentReport);
                cursor.moveToNext();
            }
        }

        cursor.close();

        dbHelper.closeDatabase(database);

        return res;
    }

    /**
     * Removes one queued report by id and returns the number of rows deleted, 0 when it was
     * already gone.
     */
    public int deleteReportNotUploaded(long reportId) {

        if (database == null) {
            database = dbHelper.openDatabase();
        }


        // The id is bound as a string; SQLite's affinity matches it against the integer id column.
        int res = database.delete("reports_not_uploaded", "id = ?", new String[]{"" + reportId});

        if (res == 0)

        {
            FileLogger.logError(TAG, "DIAGNOSTICS: Error while deleting report!");
        } else {
            FileLogger.logDebug(TAG, "DIAGNOSTICS: Report deleted successfully.");
        }

        dbHelper.closeDatabase(database);

        return res;
    }

}
