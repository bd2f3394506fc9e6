/*
 * Builds the SQLite schema from the SCHEMA statements the first time the database file is created,
 * and gives callers one helper per application object. Callers get the helper through getInstance.
 * openDatabase then returns the helper's writable connection, which SQLiteOpenHelper caches, so
 * repeated calls share one connection. closeDatabase accepts a connection back but leaves it open,
 * matching how MainDbDataSource keeps reusing it.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the app's SQLite tables and hands out the one shared connection that MainDbDataSource
 * uses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database folder. A different name would start an empty database
     * and run onCreate again.
     */
    private static final String DATABASE_NAME = "smart_analysis_lite.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. A higher number
     * calls onUpgrade, and onCreate runs only for a file that does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    // experiments_results, table_delta_e_references and reports_not_uploaded are read by column
    // position in MainDbDataSource, so their column order must stay as written here.
    private static final String[] SCHEMA = {
            "CREATE TABLE session (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, created_at TEXT, "
                    + "col_token TEXT, col_token_expires INTEGER, col_token_type TEXT, col_token_scope TEXT, col_token_refresh TEXT)",
            "CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT, last_name TEXT, username TEXT, "
                    + "institution TEXT, email TEXT, password TEXT, created_at TEXT, user_id_for_messages TEXT, profile_image_path TEXT, "
                    + "cloud_user_id TEXT, role TEXT, accepted_conditions TEXT, country TEXT, settings TEXT, uuid TEXT, "
                    + "deleted_results_while_offline TEXT)",
            "CREATE TABLE composer_experiments (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, created_at TEXT, "
                    + "last_modified TEXT, composed_experiment TEXT, composed_experiment_name TEXT, experiment_id INTEGER, "
                    + "composed_experiment_icon TEXT, composed_experiment_description TEXT, composed_experiment_duration TEXT, "
                    + "current_analysis_types TEXT, is_a_predefined_experiment INTEGER, experimentMethodId TEXT)",
            "CREATE TABLE experiments_results (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at TEXT, user_id INTEGER, "
                    + "analysis_type INTEGER, step_results TEXT, experiment_id INTEGER, experiment_name TEXT, composed_experiment TEXT, "
                    + "current_analysis_types TEXT, lambda REAL, experimentMethodId TEXT, diagnostics_id INTEGER, "
                    + "location_description TEXT, location_latitude REAL, location_longitude REAL, "
                    + "kit_type TEXT, batch TEXT, ref TEXT, box TEXT, best_before TEXT, "
                    + "calibration_function_grade INTEGER, calibration_function_parameters TEXT, measure_unit TEXT, "
                    + "lower_threshold REAL, upper_threshold REAL, analysis_is_over INTEGER, "
                    + "analysis_files_folder TEXT, analysis_steps_state_for_backup TEXT, analysis_name_provided_by_the_user TEXT, "
                    + "numerical_analysis_json TEXT, qr_code_content TEXT, cloud_results_id TEXT, final_results TEXT, "
                    + "kinetics_analysis_time_interval INTEGER, kinetics_analysis_total_duration INTEGER, "
                    + "execution_mode TEXT, format TEXT, container_name TEXT, container_kind TEXT, container_volume TEXT, "
                    + "container_material TEXT, container_filling_date TEXT, content_state TEXT, content_color TEXT, "
                    + "content_kind TEXT, content_variety TEXT, content_quantity TEXT, content_year TEXT, vineyard TEXT, "
                    + "department TEXT, farm TEXT, warehouse TEXT, calibration_function_version INTEGER, free_so2_us_results TEXT, "
                    + "id_in_database_backup_microservice TEXT DEFAULT '', "
                    + "update_result_in_database_backup_microservice INTEGER DEFAULT 0, smart_ring_test_qr_code_content TEXT)",
            "CREATE TABLE table_delta_e_references (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, "
                    + "session_id_in_db INTEGER, session_name TEXT, session_date TEXT, sample_name TEXT, a420 TEXT, a520 TEXT, "
                    + "a620 TEXT, intensity TEXT, tone TEXT, chroma REAL, hue REAL, l REAL, a REAL, b REAL, description TEXT, "
                    + "user_provided_sample_id TEXT)",
            "CREATE TABLE table_notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, received_timestamp TEXT, "
                    + "title TEXT, content TEXT, data TEXT, opened INTEGER)",
            "CREATE TABLE reports_not_uploaded (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, type TEXT)"
    };

    /**
     * Shared by every caller and guarded by the class lock that the synchronized getInstance
     * takes.
     */
    private static DatabaseHelper instance;

    /**
     * The application context this helper was built for, kept so getInstance can tell a new
     * application object from the current one.
     */
    private final Context appContext;

    // One helper per application: a new application object (as each test under Robolectric has)
    // gets a helper of its own.
    public static synchronized DatabaseHelper getInstance(Context context) {
        // The application context is used so the helper does not keep an activity alive after that
        // activity is destroyed.
        Context appContext = context.getApplicationContext();
        // This is a reference comparison. The same application object reuses the helper, and any
        // other application object gets a new one.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory selects the default cursors. The constructor does not open the
        // file; that waits for the first openDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The statements run in array order inside the transaction that SQLiteOpenHelper opens for
        // onCreate. If one fails, every table is rolled back and onCreate runs again on the next
        // open.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase openDatabase() {
        // The first call creates or opens the file; later calls return the cached connection while
        // it stays open. The method is synchronized, so two threads opening at once receive the
        // same connection.
        return getWritableDatabase();
    }

    // MainDbDataSource keeps the connection it opened and reuses it on the next call, so the
    // shared connection stays open for the life of the process.
    public void closeDatabase(SQLiteDatabase database) {
    }
}
