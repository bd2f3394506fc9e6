/*
 * Holds the app's shared settings, flags and constants as public static fields, together with the
 * helpers that screens and services call. Server calls build a JSON text, wrap it with
 * AesCrypto.encrypt under one key, and post it through postEncrypted with Basic authentication,
 * most of them on a one-shot background executor. Spectra go from the twelve sensor channels
 * through resampleSpectrum onto a fixed 43-point wavelength grid. From there they feed
 * computeSpectrum (A420/A520/A620) or computeChartValues (CIELAB), whose values computeDeltas
 * compares. Many public methods only delegate to another, so a change to the target changes every
 * alias. Most mutable fields are plain statics read and written from any thread; only the runtime
 * flags are volatile, and only getFlowJson synchronizes.
 */
package app.analysis;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CCPCountry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import app.database.MainDbDataSource;
import codec.Base64Codec;

/**
 * The app's settings, constants and shared helpers. Where several names stand for one value the
 * later names equal (or delegate to) the first one of their group.
 */
public class AppConstants {

    /**
     * Log tag for every FileLogger call in this class.
     */
    private static final String TAG = "AppConstants";
    /**
     * Shared by getCurrentDateTime and both clocks of getUtcDeviceClock, so the stored times and
     * the clock report use one layout.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Held as a class-name string: startBackupSync starts the service with setClassName, and
     * isServiceRunning compares it with each running service's getClassName. A renamed or moved
     * service must be updated here, or it will neither start nor be detected.
     */
    private static final String BACKUP_SYNC_SERVICE = "com.calrerio.smart_analysis_lite.services.SyncDbBackupWithMicroserviceService2";

    // ---- mode flags (tests may flip them) ----
    // demoMode is the demo flag: every demo caller (the demo stubs of MainDbDataSource too) reads it
    public static boolean demoMode = false;
    public static boolean minorFlavor = false;
    public static boolean debugEnabled = true;
    public static boolean testMode = false;
    public static boolean isDebugBuild = false;
    public static boolean isDisabled = false;
    public static boolean skipConditionsSync = false;
    public static boolean syncUtcOnLogout = true;
    public static boolean utcUploadDisabled = false;
    public static boolean spoofingMode = false;
    public static boolean skipDatabase = false;
    public static boolean recordsLocked = false;
    public static boolean sendReportsEnabled = true;
    public static boolean usageReportsEnabled = true;
    /**
     * Static initializers run once, top to bottom, so this copies usageReportsEnabled's value at
     * class load (true). Setting usageReportsEnabled later does not change it. The same holds for
     * every field below that is initialized from another field, such as eventLoggingSuppressed,
     * isExportEnabled and the tablet and web-report groups.
     */
    public static boolean eventLoggingEnabled = usageReportsEnabled;
    public static boolean eventLoggingSuppressed = testMode;
    public static boolean cloudEnabled = true;
    public static boolean isExportEnabled = usageReportsEnabled;
    public static boolean INCLUDE_HIDDEN_EXPERIMENT = false;

    // ---- result screen flags ----
    public static boolean correctionEnabled = false;
    public static boolean boundsEnabled = false;
    public static boolean useCustomBounds = false;
    public static boolean exportingChartToImage = false;
    public static boolean extendedOutput = false;
    public static boolean tabletMode = false;
    /**
     * Copied from tabletMode once, at class load, like the two fields after it; switching to
     * tablet mode at run time must set all of them.
     */
    public static boolean isLargeScreen = tabletMode;
    public static boolean useWebViewCharts = tabletMode;
    public static boolean showWebViewChart = tabletMode;
    public static boolean webReportMode = false;
    /**
     * Copied from webReportMode once, like hideResultTables; each must be set along with it.
     */
    public static boolean fullScreenWebViewMode = webReportMode;
    public static boolean hideResultTables = webReportMode;
    public static boolean isLandscape = false;
    public static boolean showChartNavigation = true;
    public static boolean useBuiltInReferences = false;
    public static boolean useTestReference = useBuiltInReferences;
    public static boolean useNewLayout = true;
    public static boolean defaultNewDarkForEveryAnalysis = false;
    public static boolean newDarkForEveryAnalysisDefault = defaultNewDarkForEveryAnalysis;

    // ---- runtime state ----
    public static volatile boolean conditionsAccepted = false;
    /**
     * Volatile makes a write from one thread visible to the others at once; a read followed by a
     * write on one of these flags is still two separate steps.
     */
    public static volatile boolean userSessionActive = false;
    public static volatile boolean deviceSessionActive = false;
    public static volatile boolean isSpecialUser = false;
    public static volatile boolean analysisOngoing = false;
    public static volatile boolean diagnosticsOver = false;
    /** written by InternetConnectionMonitorService, read by the upload service */
    public static volatile boolean pauseSendDiagnostics = false;
    /**
     * uploadReport sets this back to false when each background request ends, whether it succeeded
     * or failed.
     */
    public static volatile boolean uploadInProgress = false;
    public static volatile boolean servicePaused = false;

    public static String currentAnalysis = "";
    public static String pendingNotificationMessage = "";
    public static long lastPleaseConnectDialogTime = -1;
    public static String logFileName = "";
    public static long lastRecordId = -1;
    public static String cartJson = "";
    public static int kitBoxesInOrder = 0;
    public static String orderAltEmail = "";
    public static String orderFarmName = "";
    public static String orderNotes = "";
    public static String orderReferentName = "";
    /**
     * Set by setCurrentUser and cacheUserData; it is null until one of them runs, so readers must
     * handle null.
     */
    public static User currentUser = null;
    /** last known position (nothing in the app measures it) */
    public static double latitude = 0d;
    /**
     * Both stay 0 unless assigned; getLatitude and getLongitude return them as they are.
     */
    public static double longitude = 0d;

    // ---- press colours (setColorFilter SRC_ATOP) ----
    public static final int highlightColor = 0x55000000;
    /**
     * highlightColor is ARGB 0x55000000: black with alpha 0x55 (85 of 255, about a third), so a
     * filter with it darkens a pressed view. Every name in this group holds that same value.
     */
    public static final int buttonHighlightColor = highlightColor;
    public static final int menuPressedColor = highlightColor;
    public static final int pressedButtonColor = highlightColor;
    public static final int PRESSED_BUTTON_COLOR = highlightColor;
    public static final int PRESSED_COLOR = highlightColor;
    public static final int BUTTON_PRESS_COLOR = highlightColor;
    public static final int buttonPressedColor = highlightColor;
    public static final int pressedColor = highlightColor;
    public static final int buttonColorFilter = highlightColor;
    public static final int headerPressedColor = highlightColor;
    public static final int dialogButtonPressedColor = highlightColor;
    public static final int pressedDialogButtonColor = highlightColor;
    public static final int PRESSED_DIALOG_BUTTON_COLOR = highlightColor;

    // ---- charts ----
    public static final float chartLineColor = 2f;
    public static final float chartLineOption = chartLineColor;
    public static final float axisOption = 1f;
    /**
     * Twelve #RRGGBB entries, indexes 0 to 11.
     */
    public static final String[] chartColors = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00ACC1",
            "#FDD835", "#6D4C41", "#3949AB", "#D81B60", "#7CB342", "#546E7A"};
    public static final String colorSuffix = "FF";
    public static final String colorAlphaSuffix = colorSuffix;
    public static final int decimalDigits = 2;
    public static final int formatterDigits = decimalDigits;
    /**
     * Two decimals, like decimalDigits and the rounding in formatValue, so a formatted value and a
     * rounded one agree.
     */
    public static final String valueFormat = "%.2f";
    public static int lightnessChartWidth = 60;
    public static int displayWidth = 1080;
    public static final float DIAL_MARGIN = 10f;
    /**
     * 280 and 780 nm are the first and last wavelengths of the LAMBDAS grid below.
     */
    public static final float defaultLowerBound = 280f;
    public static final float defaultUpperBound = 780f;
    public static final int defaultThermostatThreshold = 37;

    // ---- numbers ----
    public static final int conditionsVersion = 1;
    public static final long offlineDaysThreshold = 7;
    /**
     * 1024 × 1024 = 1,048,576 bytes; MAX_PROFILE_PICTURE_SIZE holds the same value.
     */
    public static final int maxProfilePictureBytes = 1024 * 1024;
    public static final int MAX_PROFILE_PICTURE_SIZE = maxProfilePictureBytes;
    public static final int requestEnableBluetooth = 3;
    /**
     * These final timeouts (ms) have the same values as those in AesCrypto. postEncrypted reads
     * AesCrypto.timeoutTen and timeoutTenAlt, so the AesCrypto fields are the ones that set its
     * HTTP timeouts.
     */
    public static final int timeoutFour = 4000;
    public static final int timeoutTen = 10000;
    public static final int timeoutTenAlt = 10000;
    public static final int freeShippingKitsThreshold = 5;
    /**
     * 590 nm is one of the sensor channels and also sits on the LAMBDAS grid, at index 23 (370 +
     * 10 × 22).
     */
    public static final int PH_WAVELENGTH = 590;
    public static final float redWineFactor = 1f;
    public static final float roseWineFactor = 1f;
    public static final float whiteWineFactor = 1f;
    public static final float singleFactor = 1f;
    public static final float totAcUnitFactor = 1.531f;

    // ---- texts ----
    public static final String appVersionName = "1.0";
    /**
     * Sent as appVersion by userJson and by handleAppVersionChange.
     */
    public static final String appVersion = appVersionName;
    public static final String conditionsNotes = "\"General conditions, Annex A, Annex B\"";
    public static final String specialUsername = "special.user@example.com";
    public static String spoofedUuid = "";
    public static final String deviceId = "SMART_ANALYSIS_LITE";
    public static final String videoTutorialsHtml = "<html><body><h3>Video tutorials</h3>"
            + "<p>The video tutorials are shown here when the device is online.</p></body></html>";
    public static final String maxUploadsErrorA = "max uploads";
    public static final String maxUploadsErrorB = "maximum number of uploads";
    public static final String HIDDEN_EXPERIMENT_ID = "HIDDEN";

    // ---- notification keys ----
    public static final String notificationSourceKey = "notification_source";
    public static final String notificationSourceValue = "firebase_tray";
    public static final String notificationIdKey = "notification_id";
    public static final String NOTIFICATION_ID_KEY = notificationIdKey;
    public static final String notificationTitleKey = "notification_title";
    public static final String NOTIFICATION_TITLE_KEY = notificationTitleKey;
    public static final String notificationContentKey = "notification_body";
    public static final String NOTIFICATION_BODY_KEY = notificationContentKey;
    public static final String extrasContentKey = "content";
    public static final String notificationAction = "NOTIFICATION_MESSAGE_RECEIVED";
    public static final String notificationMessageExtra = "message";
    public static final String MESSAGE_TYPE_KEY = "type";
    public static final String MESSAGE_TYPE_DATA = "data";

    // ---- sync message and report types ----
    public static final String messageTypeError = "ERROR";
    /**
     * SYNC_MESSAGE_TYPE_ERROR and REPORT_TYPE_2 hold the same text "ERROR", so the value alone
     * does not tell a sync message type from a report type.
     */
    public static final String SYNC_MESSAGE_TYPE_ERROR = messageTypeError;
    public static final String messageTypeNotAvailable = "WARNING";
    public static final String SYNC_MESSAGE_TYPE_WARNING = messageTypeNotAvailable;
    public static final String messageTypeNoError = "NO_ERROR";
    public static final String REPORT_TYPE_1 = "DIAGNOSTICS";
    public static final String REPORT_TYPE_2 = "ERROR";
    public static final String REPORT_TYPE_3 = "UTC";
    public static final String REPORT_TYPE_4 = "EVENT";
    public static final String REPORT_TYPE_5 = "CALIBRATION";
    public static final String REPORT_TYPE_6 = "DEVICE";
    public static final String REPORT_TYPE_7 = "LOCATION";
    public static final String REPORT_TYPE_8 = "USAGE";
    public static final String utcReportType = REPORT_TYPE_3;
    public static final String eventReportType = REPORT_TYPE_4;
    /**
     * usageReportType follows eventReportType, so it is "EVENT", not REPORT_TYPE_8's "USAGE".
     */
    public static final String usageReportType = eventReportType;

    // ---- kit and parameter types ----
    public static final String TOTAL_ACIDITY = "TOTAL_ACIDITY";
    public static final String totAcKitType = TOTAL_ACIDITY;
    public static final String totalAcidityKitType = TOTAL_ACIDITY;
    /**
     * "IPT" is the same text as PARAM_IPT, and the four names after it all equal it, so comparing
     * against any of them matches the same kit.
     */
    public static final String wineKit = "IPT";
    public static final String kitTypeDefault = wineKit;
    public static final String mgPerLiterKitType = wineKit;
    public static final String roundedResultKitType = wineKit;
    public static final String PLAIN_FORMAT_KIT = wineKit;
    public static final String singleFactorKit = "SINGLE_FACTOR";
    public static final String phKitType = "PH";
    /**
     * Same text as GFS_KIT in the shop group.
     */
    public static final String SMALL_FONT_KIT = "GLUCOSE_FRUCTOSE_SUCROSE";
    public static final String COMPACT_FONT_KIT = "D_GLUCOSE_D_FRUCTOSE";
    public static final String PARAM_DUAL = "DUAL";
    public static final String PARAM_ETHANOL = "ETHANOL";
    public static final String PARAM_IPT = "IPT";

    // ---- correction constants ("" = not set) ----
    public static String abcA = "";
    /**
     * Each constant is a decimal number as text, or "" when not set. applyCorrection parses a set
     * value with Float.parseFloat on every call, so a non-numeric value makes it throw
     * NumberFormatException.
     */
    public static String abcB = "";
    public static String abcC = "";
    public static String abc2A = "";
    public static String abc2B = "";
    public static String abc2C = "";
    /**
     * When set, applyCorrection multiplies by it and ignores both a, b, c sets.
     */
    public static String kConstant = "";
    /**
     * applyEthanolCorrection parses both values without checking for "", so both must be set
     * before it is called.
     */
    public static String ethanolConstant1 = "";
    public static String ethanolConstant2 = "";

    // ---- extended output values, indexed by sample ----
    public static final String[] glucoseFructoseSucroseValues = {"0.5", "1.2", "2.0", "3.1", "4.5", "6.0"};
    /**
     * Each array in this group has six entries, so a sample index must be 0 to 5.
     */
    public static final String[] dGlucoseDFructoseValues = {"0.4", "1.0", "1.8", "2.9", "4.2", "5.6"};
    public static final String[] ethanolValues = {"11.5", "12.0", "12.5", "13.0", "13.5", "14.0"};
    public static final String[] freeSo2Values = {"10", "15", "20", "25", "30", "35"};
    public static final String[] totalSo2Values = {"60", "80", "100", "120", "140", "160"};
    public static final String[] tartaricAcidValues = {"1.5", "2.0", "2.5", "3.0", "3.5", "4.0"};
    public static final String[] lMalicAcidValues = {"0.1", "0.5", "1.0", "1.5", "2.0", "2.5"};
    public static final String[] lLacticAcidValues = {"0.1", "0.4", "0.8", "1.2", "1.6", "2.0"};
    public static final String[] aceticAcidValues = {"0.20", "0.30", "0.40", "0.50", "0.60", "0.70"};
    public static final String[] anthocyaninsValues = {"150", "250", "350", "450", "550", "650"};
    public static final String[] apaOrganicValues = {"80", "100", "120", "140", "160", "180"};
    public static final String[] apaInorganicValues = {"20", "30", "40", "50", "60", "70"};
    public static final String[] totalAcidityValues = {"5.0", "5.5", "6.0", "6.5", "7.0", "7.5"};
    public static final String[] phValues = {"3.10", "3.20", "3.30", "3.40", "3.50", "3.60"};
    public static final String[] iptValues = {"20", "30", "40", "50", "60", "70"};

    // ---- built-in delta-E references: 1 cm optical path (white wines), 0.1 cm (red wines) ----
    public static final SampleData defaultReference = new SampleData(0L, -1L, "", "", "Ref wine", "", "", "", "", "",
            31.6f, 85.94f, 74.4f, 2.32f, 31.51f, "", "");
    public static final SampleData alternateReference = new SampleData(0L, -1L, "", "", "Ref red wine", "", "", "", "", "",
            55.9f, 26.57f, 30.0f, 50.0f, 25.0f, "", "");
    /**
     * testReference is the defaultReference object itself, not a copy, so any change made to that
     * SampleData through one name shows through the other.
     */
    public static final SampleData testReference = defaultReference;

    // ---- paths ----
    public static final String storageRoot = externalStorageRoot();
    /**
     * storageRoot is computed once, during class initialization. STORAGE_ROOT_DIR,
     * BASE_DIRECTORY_PATH and the root-based paths below are built from it at that time, so none
     * of them follow a later change of storage.
     */
    public static final String STORAGE_ROOT_DIR = storageRoot;
    public static final String BASE_DIRECTORY_PATH = storageRoot;
    public static final String separator = "/";
    /**
     * With a root of /storage/emulated/0 this is /storage/emulated/0/SmartAnalysis, and
     * baseDirectory below is /storage/emulated/0/SmartAnalysis/Exported.
     */
    public static final String appFolderPath = storageRoot + "/SmartAnalysis";
    public static final String exportFolder = "/SmartAnalysis/Exported";
    public static final String csvExportFolder = "/Exported";
    /**
     * exportFolder with a trailing slash, so a file name can be appended directly.
     */
    public static final String EXPORTED_FILES_DIRECTORY = exportFolder + "/";
    public static final String baseDirectory = storageRoot + exportFolder;
    public static final String exportFolderName = "SmartAnalysis/Exported";
    public static final String exportFileName = exportFolderName;
    public static final String chartImagesFolder = "Charts";
    public static final String pdfDirectory = baseDirectory; // PDF reports are exported files too: the exported-files list shows and shares them
    public static final String documentsPath = pdfDirectory;
    /**
     * logBaseDir and logAppDir each end in a slash, so logBaseDir + logAppDir + logFolder gives
     * <root>/SmartAnalysis/Logs.
     */
    public static final String logBaseDir = storageRoot + "/";
    public static final String logAppDir = "SmartAnalysis/";
    public static final String logFolder = "Logs";
    public static final String DOCS_DIR_NAME = "SmartAnalysis/Docs";
    public static final String docsBasePath = STORAGE_ROOT_DIR;
    public static final String docsFolderName = DOCS_DIR_NAME;

    // ---- documents (FTP) ----
    public static String FTP_HOST = "ftp.docs.example";
    /**
     * The FTP host, port and login are not final and can be reassigned at run time, unlike the
     * folder and key names that follow.
     */
    public static int FTP_PORT = 21;
    public static String FTP_USER = "FTP_USER_PLACEHOLDER";
    public static String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";
    public static final String FTP_DOCS_DIR = "docs";
    public static final String METADATA_FILE_NAME = "metadata.json";
    public static final String EXCLUDED_FILE_NAME = ".gitkeep";
    public static final String FILES_KEY = "files";
    public static final String FILE_NAME_KEY = "file_name";
    public static final String CATEGORY_KEY = "category";
    public static final String CHECKSUM_KEY = "checksum";
    public static final String LANGUAGE_KEY = "language";
    public static final String SORT_ORDER_KEY = "sort_order";
    public static final String TITLE_KEY = "title";
    public static final String TYPE_KEY = "type";
    public static final String VERSION_KEY = "version";
    public static final String HANDBOOK_CATEGORY = "handbook";
    public static final String GUIDELINES_CATEGORY = "guidelines";
    public static final String TIPS_CATEGORY = "tips";
    public static final String OTHERS_CATEGORY = "others";
    public static final String PRIMARY_DOC_TYPE = "primary";
    public static final String SECONDARY_DOC_TYPE = "secondary";

    // ---- shop ----
    public static final String KEY_LICENSES = "licenses";
    public static final String KEY_KITS = "kits";
    public static final String KEY_ACCESSORIES = "accessories";
    public static final String KEY_CONSUMABLES = "consumables";
    public static final String KEY_SERVICES = "services";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_PRICE = "price";
    public static final String KEY_ALTERNATE_PRICE = "alternate_price";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_VAT = "vat";
    public static final String KEY_PRODUCT_CODE = "product_code";
    public static final String KEY_EXTRA = "extra";
    public static final String KEY_GOLD_SELECTABLE = "gold_selectable";
    public static final String KEY_INPUT_TYPE = "input_type";
    public static final String KEY_KIND = "kind";
    public static final String KEY_PRODUCTS = "products";
    public static final String KEY_SORT_ORDER = "sort_order";
    public static final String INPUT_TYPE_CHECKBOX = "checkbox";
    public static final String CURRENT_PRODUCT = "SMART_ANALYSIS_LITE";
    public static final String RESTRICTED_SERVICE = "RESTRICTED_SERVICE";
    public static final String GUARANTEE_EXTENSION = "GUARANTEE_EXTENSION";
    public static final String SRT_SERVICE = "SRT_SERVICE";
    public static final String BACKUP_SERVICE = "BACKUP_SERVICE";
    public static final String SONICATOR = "SONICATOR";
    public static final String CENTRIFUGE = "CENTRIFUGE";
    public static final String THERMOBLOCK = "THERMOBLOCK";
    public static final String PIPETTE_100 = "PIPETTE_100";
    public static final String PIPETTE_250 = "PIPETTE_250";
    public static final String PIPETTE_P1000 = "PIPETTE_P1000";
    public static final String CUVETTES_1CM = "CUVETTES_1CM";
    public static final String CUVETTES_01CM = "CUVETTES_01CM";
    public static final String MICROPROVETTE = "MICROPROVETTE";
    public static final String STANDARD_SINGLE_PARAMETER = "STANDARD_SINGLE_PARAMETER";
    public static final String STANDARD_MULTIPLE_PARAMETER = "STANDARD_MULTIPLE_PARAMETER";
    public static final String ETHANOL_KIT = "ETHANOL";
    public static final String GFS_KIT = "GLUCOSE_FRUCTOSE_SUCROSE";

    // ---- servers (tests and the start command point these at this machine) ----
    /** AES key material of AesCrypto (own placeholder value) */
    public static String cryptoKey = "SMART_ANALYSIS_LITE_PLACEHOLDER_KEY";
    /** TCP probe of InternetConnectionMonitorService */
    public static String connectivityProbeHost = "8.8.8.8";
    /**
     * Port 53 (DNS) of connectivityProbeHost; both can be reassigned before the monitor probes.
     */
    public static int connectivityProbePort = 53;
    public static String reportsBaseUrl = "http://backend.example:1343";
    /**
     * Built from reportsBaseUrl once, at class load. Reassigning reportsBaseUrl later moves the
     * report uploads, which read it per request, but not userAppUrl, which must then be set as
     * well.
     */
    public static String userAppUrl = reportsBaseUrl + "/ua";
    /**
     * Kept as user:password text; postEncrypted Base64-encodes it into the Basic Authorization
     * header.
     */
    public static String reportsCredentials = "LICENSE_API_USER:LICENSE_API_PASSWORD";
    public static String countryLookupUrl = "http://api.service.example:1343/gu";
    public static String countryLookupCredentials = "API_USER_PLACEHOLDER:API_PASSWORD_PLACEHOLDER";
    public static String deleteBackupUrl = "https://backup.example:1345/db";
    public static String backupCredentials = "BACKUP_SERVICE_USER:BACKUP_SERVICE_PASSWORD";

    // =====================================================================================
    // request builders (the JSON the servers get, before AesCrypto.encrypt)
    // =====================================================================================

    public static String buildConditionsRequest(String username) {
        // For "u1" this gives {"username":"u1"}; Gson escapes any quotes and backslashes in the
        // name.
        return usernameJson(username);
    }

    /**
     * buildLicensesRequest, formatLicenseRequest and formatUsername route through here. Every
     * builder from buildConditionsRequest to formatUsername returns the same one-field JSON.
     */
    public static String prepareLicenseUsername(String username) {
        return usernameJson(username);
    }

    public static String buildLicensesRequest(String username) {
        return prepareLicenseUsername(username);
    }

    public static String buildBackupStatusRequest(String username) {
        return usernameJson(username);
    }

    public static String buildSmartRingRequest(String username) {
        return usernameJson(username);
    }

    public static String formatLicenseRequest(String username) {
        return prepareLicenseUsername(username);
    }

    public static String formatCatalogueRequest(String username) {
        return usernameJson(username);
    }

    public static String formatUsername(String username) {
        return prepareLicenseUsername(username);
    }

    /** {timestamp, username, userFirstName, userLastName, userEmail, userCountry, kind, appVersion, userLanguage, boardSerial, order} */
    public static String buildOrderRequest(String timestamp, User user, String serialNumber, String language, String orderData) {
        // orderData is parsed and nested as a JSON value, not stored as a string. It must
        // therefore be well-formed JSON, or the parse throws before any request is built.
        JsonObject request = userJson(timestamp, user, serialNumber, language);
        request.add("order", new JsonParser().parse(orderData));
        return request.toString();
    }

    /** {timestamp, username, ..., boardSerial, friendName, friendEmail} */
    public static String buildShareRequest(String timestamp, User user, String serialNumber, String language, String friendName, String friendEmail) {
        // Both are added as JSON strings, and Gson escapes any quotes in them.
        JsonObject request = userJson(timestamp, user, serialNumber, language);
        request.addProperty("friendName", friendName);
        request.addProperty("friendEmail", friendEmail);
        return request.toString();
    }

    private static String usernameJson(String username) {
        JsonObject request = new JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    /**
     * user must not be null. kind is always "WINE", and appVersion is the constant above.
     */
    private static JsonObject userJson(String timestamp, User user, String serialNumber, String language) {
        JsonObject request = new JsonObject();
        request.addProperty("timestamp", timestamp);
        request.addProperty("username", user.getmUsername());
        request.addProperty("userFirstName", user.getmFirstName());
        request.addProperty("userLastName", user.getmLastName());
        request.addProperty("userEmail", user.getmEmail());
        request.addProperty("userCountry", user.getCountry());
        request.addProperty("kind", "WINE");
        request.addProperty("appVersion", appVersion);
        request.addProperty("userLanguage", language);
        request.addProperty("boardSerial", serialNumber);
        return request;
    }

    // =====================================================================================
    // server calls
    // =====================================================================================

    /** Sends the device clock (getUtcDeviceClock) to the reports backend; same path as the UTC reports. */
    public static void uploadUtcDeviceClock(Context context, String utcDeviceClock) {
        // Routes through uploadReportType3, so the clock goes to /utc-clock like every UTC report.
        uploadReportType3(context, utcDeviceClock);
    }

    /**
     * Each uploadReportTypeN posts to reportsBaseUrl plus /rN, except type 3, which uses
     * /utc-clock. For example, uploadReportType5 goes to reportsBaseUrl + "/r5".
     */
    public static void uploadReportType1(Context context, String payload) {
        uploadReport("/r1", payload);
    }

    public static void uploadReportType2(Context context, String payload) {
        uploadReport("/r2", payload);
    }

    public static void uploadReportType3(Context context, String payload) {
        uploadReport("/utc-clock", payload);
    }

    public static void uploadReportType4(Context context, String payload) {
        uploadReport("/r4", payload);
    }

    public static void uploadReportType5(Context context, String payload) {
        uploadReport("/r5", payload);
    }

    public static void uploadReportType6(Context context, String payload) {
        uploadReport("/r6", payload);
    }

    public static void uploadReportType7(Context context, String payload) {
        uploadReport("/r7", payload);
    }

    public static void uploadReportType8(Context context, String payload) {
        uploadReport("/r8", payload);
    }

    /** POSTs {"r": encrypt(payload)} in the background; uploadInProgress is cleared when the request ends. */
    private static void uploadReport(final String path, final String payload) {
        // A new single-thread executor per call, so each upload runs on its own thread, with no
        // order kept between uploads.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                // reportsBaseUrl and reportsCredentials are read when the task runs, not when
                // uploadReport is called.
                postEncrypted(reportsBaseUrl + path, reportsCredentials, "r", payload);
                FileLogger.logDebug(TAG, "Report uploaded to " + path);
            } catch (Exception e) {
                FileLogger.logError(TAG, "Report upload to " + path + " failed: " + e.getMessage());
            } finally {
                // Runs on success and on failure alike, so a failed request does not leave the
                // flag set.
                uploadInProgress = false;
            }
        });
        // shutdown lets the queued upload finish and then ends the thread; it does not cancel the
        // task.
        ex.shutdown();
    }

    /** The user's country code as the backend knows it, "" when it cannot be read. Blocks: call off the main thread. */
    public static String lookupCountry(String username) {
        // The reply body is itself an encrypted Base64 text, so it is decrypted before it is
        // parsed.
        try {
            String response = postEncrypted(countryLookupUrl, countryLookupCredentials, "u", usernameJson(username));
            JsonObject country = new JsonParser().parse(AesCrypto.decrypt(response)).getAsJsonObject();
            // A reply that decrypts to {"userCountry":"IT"} gives "IT"; a reply without that field
            // gives "".
            return country.has("userCountry") ? country.get("userCountry").getAsString() : "";
        } catch (Exception e) {
            // Network errors, a non-200 status, a failed decryption and a malformed reply all end
            // here, so the caller cannot tell them apart from an unknown country.
            FileLogger.logError(TAG, "Country lookup failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * POST of {key: AesCrypto.encrypt(json)} with Basic authentication, as the services do;
     * returns the response body on 200, else throws.
     */
    private static String postEncrypted(String address, String credentials, String key, String json) throws Exception {
        JsonObject body = new JsonObject();
        // For key "r" the body is {"r":"<Base64 of IV and cipher text>"}. A fresh random IV makes
        // the same payload encrypt differently each time.
        body.addProperty(key, AesCrypto.encrypt(json));
        byte[] postData = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection urlConn = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Timeouts in ms, read from AesCrypto on every call.
            urlConn.setConnectTimeout(AesCrypto.timeoutTen);
            urlConn.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConn.setRequestMethod("POST");
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/json");
            // Basic authentication: "Basic " followed by the Base64 of the user:password text.
            // getBytes() without a charset uses the platform default.
            urlConn.setRequestProperty("Authorization", "Basic " + new String(Base64Codec.encode(credentials.getBytes())));

            OutputStream os = urlConn.getOutputStream();
            os.write(postData);
            os.close();

            // getResponseCode sends the request and waits for the status. Only 200 passes, so a
            // 201 or 204 also counts as a failure.
            int responseCode = urlConn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(responseCode + " " + urlConn.getResponseMessage());
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            String readLine;
            // readLine drops the line breaks, so a Base64 reply wrapped over several lines comes
            // back as one unbroken text, which the basic decoder in AesCrypto.decrypt requires.
            while ((readLine = br.readLine()) != null) {
                response.append(readLine);
            }
            br.close();
            return response.toString();
        } finally {
            // Runs on every path, including the throws above, so the connection is released each
            // time.
            urlConn.disconnect();
        }
    }

    // =====================================================================================
    // app helpers
    // =====================================================================================

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Matches by fully qualified class name.
        return isServiceRunning(context, serviceClass.getName());
    }

    private static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8.0 this list holds only the caller's own services, which covers the
        // backup service this class looks for.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Starts the history backup sync (SyncDbBackupWithMicroserviceService2, which reads the user from the database). */
    public static void startBackupSync(User user, Context context) {
        // With no user there is nothing to back up. A service that is already running is not
        // started again, since that would deliver a second start command to it.
        if (user == null || isServiceRunning(context, BACKUP_SYNC_SERVICE)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(context, BACKUP_SYNC_SERVICE);
        try {
            // From Android 8.0, starting a service while the app is in the background throws
            // IllegalStateException. It is logged here, and the sync is not retried.
            context.startService(intent);
        } catch (IllegalStateException e) {
            FileLogger.logError(TAG, "Backup sync not started: " + e.getMessage());
        }
    }

    /**
     * startDbBackupService and startDbSyncService both lead to the same start.
     */
    public static void startDbBackupService(User user, Context context) {
        startBackupSync(user, context);
    }

    public static void startDbSyncService(User user, Context context) {
        startBackupSync(user, context);
    }

    /** Keeps the signed-in user's latest record at hand. */
    public static void setCurrentUser(User user, Context context) {
        // Only replaces the shared reference; nothing is written to storage here.
        currentUser = user;
    }

    public static void cacheUserData(User user, Context context) {
        setCurrentUser(user, context);
    }

    /** The device clock report: {"deviceClock", "utcClock", "timeZone", "timestamp"}. */
    public static String getUtcDeviceClock(Context context) {
        // One Date feeds all four fields, so they all describe the same instant.
        Date now = new Date();
        // SimpleDateFormat is not thread-safe, so each call makes its own. Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat utc = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject clock = new JsonObject();
        // deviceClock uses the device time zone and utcClock uses UTC: at 12:00 local time in a
        // UTC+2 zone they read 12:00:00 and 10:00:00.
        clock.addProperty("deviceClock", new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(now));
        clock.addProperty("utcClock", utc.format(now));
        clock.addProperty("timeZone", TimeZone.getDefault().getID());
        // Milliseconds since the epoch, the same in every zone.
        clock.addProperty("timestamp", now.getTime());
        return clock.toString();
    }

    public static boolean isScopedStorage() {
        // Q is API 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasScopedStorage() {
        return isScopedStorage();
    }

    /** Before Android 5.1 a FileProvider uri must be granted to each receiving app by hand. */
    public static boolean shouldGrantUriPermissions() {
        // LOLLIPOP is API 21, Android 5.0, so API 21 gives true and API 22 (5.1) gives false. The
        // four names below all call this.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean needsManualUriGrant() {
        return shouldGrantUriPermissions();
    }

    public static boolean needsUriPermissionGrant() {
        return shouldGrantUriPermissions();
    }

    public static boolean requiresUriPermissionGrant() {
        return shouldGrantUriPermissions();
    }

    public static boolean isUriPermissionGrantNeeded() {
        return shouldGrantUriPermissions();
    }

    /**
     * After an update: tells the backend the app version the user now runs (/ua), or, offline or
     * on failure, leaves it in the pref that InternetConnectionMonitorService sends later.
     */
    public static void handleAppVersionChange(MainDbDataSource db, final SharedPreferences preferences, Activity activity) {
        // Without a user, nothing is sent or stored.
        User user = db.getUser();
        if (user == null) {
            return;
        }
        JsonObject userApp = new JsonObject();
        userApp.addProperty("username", user.getmUsername());
        userApp.addProperty("kind", "WINE");
        userApp.addProperty("appVersion", appVersion);
        final String json = userApp.toString();
        // The key ends with _<username>, so each user on the device has a separate pending entry.
        final String prefKey = activity.getString(R.string.app_updated_while_offline_shared_pref) + "_" + user.getmUsername();
        // Stored first, with a synchronous commit, so the pending version survives even if the
        // process ends before the request. It is blanked only after a successful post.
        preferences.edit().putString(prefKey, json).commit();
        // Online state is read once here; when offline, the stored entry stays for
        // InternetConnectionMonitorService.
        if (AesCrypto.flagSet) {
            ExecutorService ex = Executors.newSingleThreadExecutor();
            ex.execute(() -> {
                try {
                    postEncrypted(userAppUrl, reportsCredentials, "ua", json);
                    // "" marks that nothing is pending. On failure this line is skipped, and the
                    // stored JSON is kept for a later send.
                    preferences.edit().putString(prefKey, "").commit();
                } catch (Exception e) {
                    FileLogger.logError(TAG, "App version not sent: " + e.getMessage());
                }
            });
            ex.shutdown();
        }
    }

    /** Replaces the user's predefined experiments with those of the asset PredefinedExperiments.json. */
    public static void resetPredefinedExperiments(MainDbDataSource db) {
        // Deletion comes first and is not undone if loading throws, so a failed load leaves the
        // user with no predefined experiments.
        db.deletePredefinedExperiments();
        try {
            db.loadPredefinedExperiments();
        } catch (Exception e) {
            FileLogger.logError(TAG, "Predefined experiments not loaded: " + e.getMessage());
        }
    }

    /**
     * Sends the backup records deleted on this device (user.deletedResultsWhileOffline) to the
     * backup service, then clears the list, in the background.
     */
    public static void restoreDeletedResults(final MainDbDataSource db, final User user) {
        // The list holds comma-separated record tokens; null or "" means there is nothing to send.
        final String deleted = user.getDeletedResultsWhileOffline();
        if (deleted == null || "".equals(deleted)) {
            return;
        }
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                JsonObject request = new JsonObject();
                request.addProperty("uuid", user.getUuid());
                request.addProperty("kind", "WINE");
                JsonArray tokens = new JsonArray();
                // split drops trailing empty parts but keeps inner ones: "t1,t2," gives [t1, t2],
                // while "t1,,t2" also sends an empty token.
                for (String token : deleted.split(",")) {
                    tokens.add(token);
                }
                request.add("recordTokens", tokens);
                postEncrypted(deleteBackupUrl, backupCredentials, "db", request.toString());
                // The list is cleared in the database only after the POST succeeds. On failure it
                // stays, and a later call sends it again in full.
                db.updateDeletedResultsWhileOffline(user.getmId(), "");
                FileLogger.logDebug(TAG, "Deleted backup records sent: " + deleted);
            } catch (Exception e) {
                FileLogger.logError(TAG, "Deleted backup records not sent: " + e.getMessage());
            }
        });
        ex.shutdown();
    }

    /** Propagates a deletion now when online; offline, InternetConnectionMonitorService does it later. */
    public static void syncUser(MainDbDataSource db, User user) {
        // When offline, nothing happens here.
        if (AesCrypto.flagSet) {
            restoreDeletedResults(db, user);
        }
    }

    /** Flags an already backed-up record for the next backup sync (/eb), which sends the changed record. */
    public static void syncUserRecord(MainDbDataSource db, User user, AnalysisHistoryRecordDescriptor recordDescriptor) {
        // The flag is set on the descriptor before the update, so the stored record carries it.
        recordDescriptor.setUpdateResultInDatabaseBackupMicroservice(1);
        db.updateExperimentResult(recordDescriptor, recordDescriptor.getId());
    }

    public static String readAssetFile(Context context, String fileName) {
        // try-with-resources closes the asset stream on every path.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FileLogger.logError(TAG, "Cannot read the asset " + fileName + ": " + e.getMessage());
            // "" stands for a missing asset and for an empty one alike.
            return "";
        }
    }

    /** Timestamp for file names (log files). */
    public static String currentTimestamp() {
        // Dashes and an underscore replace the spaces and colons that some file systems reject,
        // giving the form yyyy-MM-dd_HH-mm-ss.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /** "yyyy-MM-dd HH:mm:ss", as the database and the result screen parse it. */
    public static String getCurrentDateTime() {
        // Device time zone, not UTC, with a new formatter per call for the same thread-safety
        // reason as in getUtcDeviceClock.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date());
    }

    public static String nowTimestamp() {
        return getCurrentDateTime();
    }

    public static String getDefaultBestBefore() {
        return getCurrentDateTime();
    }

    public static String getSessionName() {
        // Names end with currentTimestamp, which has one-second resolution, so two calls within
        // the same second give the same name.
        return "SmartAnalysis_" + currentTimestamp();
    }

    public static String getReportName() {
        return "SmartAnalysis_Report_" + currentTimestamp();
    }

    public static boolean isValidEmail(String email) {
        // null gives false instead of throwing.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Keeps out the characters that would break the JSON the order text is written into. */
    public static InputFilter createInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Copies every character of the inserted range except double quotes and
                // backslashes.
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c != '"' && c != '\\') {
                        kept.append(c);
                    }
                }
                // Returning null tells Android to keep the input as typed; otherwise the kept text
                // replaces it. Typing a"b\c inserts abc.
                return kept.length() == end - start ? null : kept.toString();
            }
        };
    }

    /** The flag drawable of the country picker library for a country name code such as "IT". */
    public static int getCountryFlagResId(String countryCode) {
        return new CCPCountry(countryCode, "", "", -99).getFlagID();
    }

    /** A string resource named after the licence id when there is one, else the name the server gave. */
    public static String getLicenseDisplayName(Context context, String licenseId, String licenseName) {
        return stringResource(context, licenseId, licenseName);
    }

    /** A string resource named after the kit type when there is one, else the given description (or the kit type). */
    public static String getKitDescription(Context context, String kitType, String defaultDescription) {
        // An empty description falls back to the kit type itself, so a kit with neither a resource
        // nor a description shows its type.
        return stringResource(context, kitType, "".equals(defaultDescription) ? kitType : defaultDescription);
    }

    private static String stringResource(Context context, String name, String fallback) {
        int id = context.getResources().getIdentifier(name.toLowerCase(Locale.US), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    public static Bitmap getViewBitmap(View view) {
        // createBitmap throws for a zero width or height, so a view not yet laid out gives a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is drawn first, so transparent parts of the view come out white in the image.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    /**
     * Parsed flow configurations, loaded on first use by getFlowJson; null until a load succeeds.
     */
    private static JsonObject flowConfigs;

    /** The configuration of an analysis flow (flow_configs.json, keyed by flow id); "{}" for a flow this app does not know. */
    public static synchronized String getFlowJson(String flowId) {
        // The method is synchronized, so two threads cannot both load. A failed load leaves the
        // cache null, and the next call tries again.
        if (flowConfigs == null) {
            // A relative name, resolved against this class's package, so the file is
            // app/analysis/flow_configs.json on the class path. A missing file gives a null
            // stream, the reader then throws, and the catch below handles it.
            try (InputStream in = AppConstants.class.getResourceAsStream("flow_configs.json")) {
                flowConfigs = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                FileLogger.logError(TAG, "Cannot read the flow configurations: " + e.getMessage());
                return "{}";
            }
        }
        // Returns the entry's JSON text, whatever kind of JSON value it is.
        return flowConfigs.has(flowId) ? flowConfigs.get(flowId).toString() : "{}";
    }

    public static String lookupFlowConfig(String flowId) {
        return getFlowJson(flowId);
    }

    /** Stored results are Base64 of gzip; plain JSON (built on this device) passes through. */
    public static String decompress(String values) {
        // null becomes "". The checks below use the trimmed text, but the plain-JSON and failure
        // paths return the argument untrimmed.
        if (values == null) {
            return "";
        }
        String text = values.trim();
        // Text starting with [ or { is taken as plain JSON and is not decoded.
        if (text.isEmpty() || text.startsWith("[") || text.startsWith("{")) {
            return values;
        }
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so stored values that are wrapped over lines still decode.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(text)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Anything that is not Base64 of gzip comes back unchanged, so a caller cannot tell a
            // failed decode from plain text.
            return values;
        }
    }

    // =====================================================================================
    // spectra and maths of the result screen
    // The sensor gives one reading per channel (SENSOR_LAMBDAS); spectra are resampled onto
    // LAMBDAS (index 0 is the 280 nm UV reading, then 370..780 nm every 10 nm).
    // =====================================================================================

    private static final float[] SENSOR_LAMBDAS = {280f, 370f, 405f, 420f, 450f, 490f, 520f, 560f, 590f, 620f, 680f, 780f};
    /**
     * Built once, at class load. getWavelengths hands out copies, so callers cannot change the
     * grid.
     */
    private static final float[] LAMBDAS = buildLambdas();

    private static float[] buildLambdas() {
        // 1 + 42 entries: index 0 is 280, and index i ≥ 1 is 370 + 10(i − 1), so index 1 is 370
        // and index 42 is 780.
        float[] lambdas = new float[43];
        lambdas[0] = 280f;
        for (int i = 1; i < lambdas.length; i++) {
            lambdas[i] = 370f + 10f * (i - 1);
        }
        return lambdas;
    }

    private static ArrayList<Float> toList(float[] values) {
        ArrayList<Float> list = new ArrayList<>();
        for (float v : values) {
            list.add(v);
        }
        return list;
    }

    public static ArrayList<Float> getWavelengths() {
        // Builds a new list on each call, so a caller may change it freely.
        return toList(LAMBDAS);
    }

    public static ArrayList<Float> getWavelengths(Context context) {
        // This overload and the aliases that follow all return the same 43-value grid.
        return getWavelengths();
    }

    public static ArrayList<Float> getCalibrationInfo(Context context) {
        return getWavelengths(context);
    }

    public static ArrayList<Float> lambdaValues() {
        return getWavelengths();
    }

    public static ArrayList<Float> getWavelengthRange() {
        return getWavelengths();
    }

    public static ArrayList<Float> getRangeValues(Context context) {
        return getWavelengths(context);
    }

    public static int nearestLambdaIndex(float lambda) {
        // Starts at index 0 and moves only on a strictly smaller distance, so a tie keeps the
        // lower index: 375 nm gives index 1 (370), and 300 nm gives index 0 (280).
        int nearest = 0;
        for (int i = 1; i < LAMBDAS.length; i++) {
            if (Math.abs(LAMBDAS[i] - lambda) < Math.abs(LAMBDAS[nearest] - lambda)) {
                nearest = i;
            }
        }
        return nearest;
    }

    public static ArrayList<Float> getSensorLambdas(Activity activity) {
        // getSensorLambdas, getCctWheels and getSpectrumSettings all return the twelve sensor
        // channel wavelengths.
        return toList(SENSOR_LAMBDAS);
    }

    public static ArrayList<Float> getCctWheels(Context context) {
        return toList(SENSOR_LAMBDAS);
    }

    public static ArrayList<Float> getSpectrumSettings(Context context) {
        return getCctWheels(context);
    }

    /** Raw channel readings -> [LAMBDAS, values on LAMBDAS]. */
    public static ArrayList<Float>[] processSpectrum(ArrayList<Float> channelLambdas, List<Float> values) {
        // Returns {wavelengths, resampled values}, each 43 long.
        return resampleSpectrum(channelLambdas, values);
    }

    /**
     * Linear interpolation of values onto LAMBDAS. The values belong to lambdas one to one, or,
     * when the counts differ, are spread evenly between the first and last of lambdas.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Float>[] resampleSpectrum(List<Float> lambdas, List<Float> values) {
        // With equal counts, values pair with lambdas one to one.
        List<Float> xs = lambdas;
        // With 12 lambdas from 280 to 780 and 3 values, the values are placed at 280, 530 and 780,
        // and a single value sits at the first lambda. Empty lambdas leave xs empty, and
        // interpolate then gives 0 at every wavelength.
        if (values.size() != lambdas.size() && !lambdas.isEmpty()) {
            xs = new ArrayList<>();
            float first = lambdas.get(0);
            float last = lambdas.get(lambdas.size() - 1);
            for (int i = 0; i < values.size(); i++) {
                xs.add(values.size() == 1 ? first : first + (last - first) * i / (values.size() - 1));
            }
        }
        ArrayList<Float> resampled = new ArrayList<>();
        for (float lambda : LAMBDAS) {
            resampled.add(interpolate(xs, values, lambda));
        }
        // A fresh wavelengths list is paired with the values, so index k of both refers to the
        // same wavelength.
        return new ArrayList[]{getWavelengths(), resampled};
    }

    /** Both lists cut to their common length. */
    @SuppressWarnings("unchecked")
    public static ArrayList<Float>[] alignValues(List<Float> lambdas, List<Float> values) {
        // Cutting both lists to the shorter length keeps the pairs index-aligned: 43 lambdas and
        // 12 values give 12 of each.
        int n = Math.min(lambdas.size(), values.size());
        return new ArrayList[]{new ArrayList<>(lambdas.subList(0, n)), new ArrayList<>(values.subList(0, n))};
    }

    /**
     * xs must be ascending. Below the first x the first value is returned, and above the last x
     * the last value, so the curve is held flat at both ends rather than extended.
     */
    private static float interpolate(List<Float> xs, List<Float> ys, float x) {
        int n = Math.min(xs.size(), ys.size());
        if (n == 0) {
            return 0f;
        }
        if (x <= xs.get(0)) {
            return ys.get(0);
        }
        for (int i = 1; i < n; i++) {
            if (x <= xs.get(i)) {
                float x0 = xs.get(i - 1);
                float x1 = xs.get(i);
                // Between neighbours the value is linear: xs 420, 450 and ys 0.5, 0.2 give 0.5 −
                // 0.3 × 10/30 = 0.4 at 430. Equal neighbouring x values take the later y instead
                // of dividing by zero.
                return x1 == x0 ? ys.get(i) : ys.get(i - 1) + (ys.get(i) - ys.get(i - 1)) * (x - x0) / (x1 - x0);
            }
        }
        return ys.get(n - 1);
    }

    /** Sample absorbances per sensor channel -> absorbances on LAMBDAS. */
    public static ArrayList<Float> processAbsorbances(Context context, ArrayList<Float> absorbances) {
        // With exactly twelve absorbances, each pairs with a sensor channel; any other count is
        // spread evenly from 280 to 780 nm.
        return resampleSpectrum(getCctWheels(context), absorbances)[1];
    }

    /** A420, A520, A620 of an absorbance spectrum, for a 1 cm optical path (opticalPath in cm, ignored if not positive). */
    public static float[] computeSpectrum(Activity activity, List<Float> absorbances, float opticalPath, List<Float> lambdas) {
        // lambdas and absorbances are aligned first, so extra entries in the longer list are
        // ignored.
        ArrayList<Float>[] aligned = alignValues(lambdas, absorbances);
        // A non-positive path counts as 1 cm. Dividing by the path scales to 1 cm: 0.2 measured at
        // 0.1 cm becomes 2.0.
        float path = opticalPath > 0 ? opticalPath : 1f;
        return new float[]{
                interpolate(aligned[0], aligned[1], 420f) / path,
                interpolate(aligned[0], aligned[1], 520f) / path,
                interpolate(aligned[0], aligned[1], 620f) / path};
    }

    /** The wavelength range (nm) the colour is computed over. */
    public static float[] getChartOptions() {
        // 380 to 780 nm, the span of the D65 and observer tables.
        return new float[]{380f, 780f};
    }

    /**
     * CIELAB of an absorbance spectrum on LAMBDAS (transmittance 10^-A, D65, CIE 1964 10°
     * observer): {C*, h (degrees), L*, a*, b*}.
     */
    public static float[] computeChartValues(Context context, List<Float> absorbances, float opticalPath, float[] range) {
        // The absorbances are paired with LAMBDAS, so index 0 must be the 280 nm value and the
        // rest must follow the 10 nm grid from 370.
        ArrayList<Float>[] aligned = alignValues(getWavelengths(), absorbances);
        double x = 0, y = 0, z = 0, xn = 0, yn = 0, zn = 0;
        for (int i = 0; i < D65.length; i++) {
            // Table index i stands for 380 + 10i nm, covering 380 to 780.
            float lambda = 380f + 10f * i;
            // Wavelengths outside range are left out of both the sample sums and the white point,
            // so the ratios stay relative to the same span.
            if (lambda < range[0] || lambda > range[1]) {
                continue;
            }
            // Transmittance 10^-A: A = 1 lets 10% through, and A = 0 lets all of it through.
            double t = Math.pow(10, -interpolate(aligned[0], aligned[1], lambda));
            x += D65[i] * X10[i] * t;
            y += D65[i] * Y10[i] * t;
            z += D65[i] * Z10[i] * t;
            xn += D65[i] * X10[i];
            yn += D65[i] * Y10[i];
            zn += D65[i] * Z10[i];
        }
        // yn stays 0 when range takes in no table wavelength, for example 800 to 900 nm, and all
        // five values are then 0.
        if (yn == 0) {
            return new float[5];
        }
        // A spectrum of A = 0 everywhere gives ratios of 1, so L* = 100, a* = b* = 0, C* = 0 and h
        // = 0.
        double fx = labF(x / xn);
        double fy = labF(y / yn);
        double fz = labF(z / zn);
        float l = (float) (116 * fy - 16);
        float a = (float) (500 * (fx - fy));
        float b = (float) (200 * (fy - fz));
        float c = (float) Math.sqrt(a * a + b * b);
        // atan2 gives −180 to 180 degrees, and normalizeHue moves that to 0–360: a* = 0, b* = 10
        // gives 90, and a* = 0, b* = −10 gives 270.
        float h = normalizeHue((float) Math.toDegrees(Math.atan2(b, a)));
        return new float[]{c, h, l, a, b};
    }

    private static double labF(double t) {
        // CIE cube-root function: above (6/29)³ = 216/24389 ≈ 0.008856 it takes the cube root, and
        // below it the linear part with 24389/27 ≈ 903.3, which keeps very dark values finite near
        // zero.
        return t > 216.0 / 24389.0 ? Math.cbrt(t) : (24389.0 / 27.0 * t + 16) / 116;
    }

    public static ArrayList<Float> toFloatList(float[] values, ArrayList<Float> list) {
        // Appends to the given list and returns that same list.
        for (float v : values) {
            list.add(v);
        }
        return list;
    }

    /** A420, A520, A620 (1 cm path) of an absorbance spectrum on LAMBDAS. */
    public static float[] computeMinMax(Context context, List<Float> absorbances, float opticalPath, float[] range) {
        // Always reads the absorbances on the LAMBDAS grid, so they must be on it.
        return computeSpectrum(null, absorbances, opticalPath, getWavelengths());
    }

    /** {C*, h, L*, a*, b*} of each absorbance spectrum. */
    public static ArrayList<ArrayList<Float>> computeRefinedValues(Context context, ArrayList<ArrayList<Float>> valueGroups, float opticalPath, ArrayList<Float> range) {
        // An empty range means 380 to 780 nm. Otherwise only the first and last entries bound it,
        // so [400, 450, 700] gives 400 to 700.
        float[] bounds = range.isEmpty() ? getChartOptions() : new float[]{range.get(0), range.get(range.size() - 1)};
        ArrayList<ArrayList<Float>> refined = new ArrayList<>();
        for (ArrayList<Float> group : valueGroups) {
            // Each result list holds C*, h, L*, a* and b*, in that order.
            refined.add(toFloatList(computeChartValues(context, group, opticalPath, bounds), new ArrayList<Float>()));
        }
        return refined;
    }

    /** Element-wise mean of values and each of lists (lists shorter than an index are skipped there). */
    public static ArrayList<Float> averageLists(ArrayList<Float> values, ArrayList<ArrayList<Float>> lists) {
        // values [1, 2] with lists [[3], [5, 6]] give (1 + 3 + 5)/3 = 3 and (2 + 6)/2 = 4. The
        // result is as long as values, and entries of lists beyond that length are ignored.
        ArrayList<Float> average = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            float sum = values.get(i);
            int count = 1;
            for (ArrayList<Float> list : lists) {
                if (i < list.size()) {
                    sum += list.get(i);
                    count++;
                }
            }
            average.add(sum / count);
        }
        return average;
    }

    /** {ΔL, Δa, Δb, ΔC, ΔE (CIE76), ΔH} of sample against ref; null without both. */
    public static float[] computeDeltas(SampleData ref, SampleData sample) {
        if (ref == null || sample == null) {
            return null;
        }
        // Each delta is sample minus reference.
        float dL = sample.getL() - ref.getL();
        float da = sample.getA() - ref.getA();
        float db = sample.getB() - ref.getB();
        // ΔC is the difference of the two chroma values √(a² + b²), not a chroma computed from the
        // deltas.
        float dC = (float) (Math.hypot(sample.getA(), sample.getB()) - Math.hypot(ref.getA(), ref.getB()));
        float dE = (float) Math.sqrt(dL * dL + da * da + db * db);
        // ΔH² = Δa² + Δb² − ΔC², clamped at 0 to absorb float rounding. Reference a 3, b 4 (C 5)
        // and sample a 0, b 5 (C 5) with equal L give ΔC = 0 and ΔE = ΔH = √10 ≈ 3.16.
        float dH = (float) Math.sqrt(Math.max(0f, da * da + db * db - dC * dC));
        return new float[]{dL, da, db, dC, dE, dH};
    }

    /**
     * Device correction of an absorbance: A*K when K is set, else a*A^2 + b*A + c with the
     * second set (a (2), b (2), c (2)) below 400 nm when it is complete, the first set otherwise.
     */
    public static float applyCorrection(float absorbance, float wavelength) {
        // K takes precedence over both quadratic sets whenever it is set.
        if (!"".equals(kConstant)) {
            return absorbance * Float.parseFloat(kConstant);
        }
        boolean firstSet = !"".equals(abcA) && !"".equals(abcB) && !"".equals(abcC);
        boolean secondSet = !"".equals(abc2A) && !"".equals(abc2B) && !"".equals(abc2C);
        // The second set is used below 400 nm when it is complete, or at any wavelength when the
        // first set is incomplete. At exactly 400 nm the first set is used if it is complete.
        if (secondSet && (wavelength < 400f || !firstSet)) {
            return quadratic(absorbance, abc2A, abc2B, abc2C);
        }
        if (firstSet) {
            // a = 0, b = 1.1, c = 0.01 turn A = 0.5 into 0.5 × 1.1 + 0.01 = 0.56.
            return quadratic(absorbance, abcA, abcB, abcC);
        }
        // With no complete set and no K, the absorbance passes through as measured.
        return absorbance;
    }

    private static float quadratic(float x, String a, String b, String c) {
        // Parses the three texts on every call.
        return Float.parseFloat(a) * x * x + Float.parseFloat(b) * x + Float.parseFloat(c);
    }

    /** Ethanol kit correction: ethanolConstant1 * A + ethanolConstant2. */
    public static float applyEthanolCorrection(float absorbance) {
        // Constants 2 and 0.1 turn A = 0.5 into 1.1.
        return Float.parseFloat(ethanolConstant1) * absorbance + Float.parseFloat(ethanolConstant2);
    }

    /** Correction of the first devices (serials A and B): no constants of it are known, the value stays. */
    public static float applyOldCorrection(float absorbance, String kitType) {
        return absorbance;
    }

    /** Of the two roots of the calibration curve, the non-negative one (the smaller if both are). */
    public static float chooseRootForKit(String kitType, float x1, float x2) {
        // Negative or NaN roots are set aside: −0.3 and 1.2 give 1.2, and 0.4 and 2.5 give 0.4.
        // When both are set aside, Math.max picks the one nearer zero (−0.3 of −0.3 and −1), or
        // gives NaN when either root is NaN.
        if (Float.isNaN(x1) || x1 < 0) {
            return Float.isNaN(x2) || x2 < 0 ? Math.max(x1, x2) : x2;
        }
        if (Float.isNaN(x2) || x2 < 0) {
            return x1;
        }
        return Math.min(x1, x2);
    }

    /** Hue angle in degrees within [0, 360). */
    public static float convertHue(float hue) {
        return normalizeHue(hue);
    }

    public static float normalizeHue(float hue) {
        // Java's % keeps the sign of the dividend, hence the correction: −30 gives 330, and 725
        // gives 5.
        float h = hue % 360f;
        return h < 0 ? h + 360f : h;
    }

    public static float toLightness(float l) {
        // Rounds L* to two decimals and changes nothing else.
        return roundLightness(l);
    }

    /** Dot of the chroma dial: {x, y} from the dial centre (chroma as radius, 100 at the rim), colour. */
    public static float[] createChromaPoint(float chartSize, float chroma, float angle, int color) {
        // angle is in radians. The usable radius is half the chart minus 20 and DIAL_MARGIN, so a
        // 600 chart gives 270 and chroma 50 lies 135 from the centre. y is negated because screen
        // y grows downward, and the colour int is stored as a float in the third slot.
        float radius = chroma / 100f * (chartSize / 2f - 20f - DIAL_MARGIN);
        return new float[]{(float) (radius * Math.cos(angle)), (float) (-radius * Math.sin(angle)), color};
    }

    /** Mark of the lightness bar: {x, y (L* 100 at the top), colour}. */
    public static float[] createLightnessPoint(int chartSize, float lightness, int color) {
        // chartSize 400 and L* 75 give y = 100; x is the middle of the lightness bar, which is 30
        // for its width of 60.
        return new float[]{lightnessChartWidth / 2f, chartSize * (1f - lightness / 100f), color};
    }

    public static float formatValue(float value) {
        // formatterDigits is 2.
        return round(value, formatterDigits);
    }

    public static float roundValue(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundAbsorbance(float value) {
        // Absorbances keep three decimals, one more than the other rounded values.
        return round(value, 3);
    }

    public static float roundCielab(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundLightness(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundPercent(float value) {
        return roundTwoDecimals(value);
    }

    /** mg/l results are whole numbers. */
    public static float roundToUnit(float value) {
        // HALF_UP rounds ties away from zero, so 12.5 gives 13 and −12.5 gives −13. The three
        // aliases below give the same result.
        return round(value, 0);
    }

    public static float roundConcentration(float value) {
        return roundToUnit(value);
    }

    public static float roundMgPerLiter(float value) {
        return roundToUnit(value);
    }

    public static float roundResult(float value) {
        return roundToUnit(value);
    }

    public static float roundTwoDecimals(float value) {
        // roundToTwoDecimals, scaleToUnit and the CIELAB, lightness and percent roundings all end
        // here.
        return round(value, 2);
    }

    public static float roundToTwoDecimals(float value) {
        return roundTwoDecimals(value);
    }

    public static float scaleToUnit(float value) {
        return roundTwoDecimals(value);
    }

    public static double roundPrice(double value) {
        // Double.toString keeps the short decimal form, so 2.675 rounds to 2.68. A BigDecimal
        // built straight from the double would hold 2.67499… and give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static float round(float value, int decimals) {
        // NaN and infinities have no decimal form, and BigDecimal would reject the text
        // Float.toString gives for them, so they pass through unchanged.
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        // Float.toString gives the shortest text that reads back as the same float, so at two
        // decimals 0.125f rounds to 0.13 and 1.005f to 1.01.
        return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
    }

    private static String externalStorageRoot() {
        // Called during class initialization, through storageRoot.
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable t) {
            // Any Throwable falls back to the JVM temporary directory, so a failure of the Android
            // call cannot stop this class from loading.
            return System.getProperty("java.io.tmpdir");
        }
    }

    // CIE standard illuminant D65 and CIE 1964 10° colour matching functions, 380..780 nm every 10 nm
    private static final double[] D65 = {49.9755, 54.6482, 82.7549, 91.486, 93.4318, 86.6823, 104.865, 117.008, 117.812,
            114.861, 115.923, 108.811, 109.354, 107.802, 104.790, 107.689, 104.405, 104.046, 100.000, 96.3342, 95.788,
            88.6856, 90.0062, 89.5991, 87.6987, 83.2886, 83.6992, 80.0268, 80.2146, 82.2778, 78.2842, 69.7213, 71.6091,
            74.349, 61.604, 69.8856, 75.087, 63.5927, 46.4182, 66.8054, 63.3828};
    /**
     * D65 and the three observer tables each hold 41 values, with index i meaning 380 + 10i nm.
     * computeChartValues loops over D65's length and reads the others at the same index, so all
     * four must keep the same length.
     */
    private static final double[] X10 = {0.000160, 0.002362, 0.019110, 0.084736, 0.204492, 0.314679, 0.383734, 0.370702,
            0.302273, 0.195618, 0.080507, 0.016172, 0.003816, 0.037465, 0.117749, 0.236491, 0.376772, 0.529826, 0.705224,
            0.878655, 1.014160, 1.118520, 1.123990, 1.030480, 0.856297, 0.647467, 0.431567, 0.268329, 0.152568, 0.081261,
            0.040851, 0.019941, 0.009577, 0.004553, 0.002175, 0.001045, 0.000508, 0.000251, 0.000126, 0.000065, 0.000033};
    private static final double[] Y10 = {0.000017, 0.000253, 0.002004, 0.008776, 0.021391, 0.038676, 0.062077, 0.089456,
            0.128201, 0.185190, 0.253589, 0.339133, 0.460777, 0.606741, 0.761757, 0.875211, 0.961988, 0.991761, 0.997340,
            0.955552, 0.868934, 0.777405, 0.658341, 0.527963, 0.398057, 0.283493, 0.179828, 0.107633, 0.060281, 0.031800,
            0.015905, 0.007749, 0.003718, 0.001768, 0.000846, 0.000407, 0.000199, 0.000098, 0.000050, 0.000025, 0.000013};
    private static final double[] Z10 = {0.000705, 0.010482, 0.086011, 0.389366, 0.972542, 1.553480, 1.967280, 1.994800,
            1.745370, 1.317560, 0.772125, 0.415254, 0.218502, 0.112044, 0.060709, 0.030451, 0.013676, 0.003988, 0.000000,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
