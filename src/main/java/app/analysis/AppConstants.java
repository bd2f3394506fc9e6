package app.analysis;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;

import com.calrerio.smart_analysis_lite.model.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's settings, constants and shared helpers. Where several names stand for one value the
 * later names equal (or delegate to) the first one of their group.
 */
public class AppConstants {

    // ---- mode flags (tests may flip them) ----
    public static boolean demoMode = false;
    public static boolean isDemoMode = demoMode;
    public static boolean DEMO_MODE_ACTIVE = demoMode;
    /** the demo stubs of MainDbDataSource (formerly Constants.ENGLISH_ONLY_RELEASE) */
    public static boolean ENGLISH_ONLY_RELEASE = demoMode;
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
    public static boolean isLargeScreen = tabletMode;
    public static boolean useWebViewCharts = tabletMode;
    public static boolean showWebViewChart = tabletMode;
    public static boolean webReportMode = false;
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
    public static volatile boolean userSessionActive = false;
    public static volatile boolean deviceSessionActive = false;
    public static volatile boolean isSpecialUser = false;
    public static volatile boolean analysisOngoing = false;
    public static volatile boolean diagnosticsOver = false;
    /** written by InternetConnectionMonitorService; uploadPaused is read by the upload service: one value */
    public static volatile boolean pauseSendDiagnostics = false;
    public static volatile boolean uploadPaused = false;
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
    public static int pendingOrderCount = 0;
    public static String pendingOrderText = "";

    // ---- press colours (setColorFilter SRC_ATOP) ----
    public static final int highlightColor = 0x55000000;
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
    public static final String[] chartColors = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00ACC1",
            "#FDD835", "#6D4C41", "#3949AB", "#D81B60", "#7CB342", "#546E7A"};
    public static final String colorSuffix = "FF";
    public static final String colorAlphaSuffix = colorSuffix;
    public static final int decimalDigits = 2;
    public static final int formatterDigits = decimalDigits;
    public static final String valueFormat = "%.2f";
    public static int lightnessChartWidth = 60;
    public static int displayWidth = 1080;
    public static final float DIAL_MARGIN = 10f;
    public static final float defaultLowerBound = 380f;
    public static final float defaultUpperBound = 780f;
    public static final int defaultThermostatThreshold = 37;

    // ---- numbers ----
    public static final int conditionsVersion = 1;
    public static final long offlineDaysThreshold = 7;
    public static final int maxProfilePictureBytes = 1024 * 1024;
    public static final int MAX_PROFILE_PICTURE_SIZE = maxProfilePictureBytes;
    public static final int requestEnableBluetooth = 3;
    public static final int timeoutFour = 4000;
    public static final int timeoutTen = 10000;
    public static final int timeoutTenAlt = 10000;
    public static final int freeShippingKitsThreshold = 5;
    public static final int PH_WAVELENGTH = 590;
    public static final float redWineFactor = 1f;
    public static final float roseWineFactor = 1f;
    public static final float whiteWineFactor = 1f;
    public static final float singleFactor = 1f;
    public static final float totAcUnitFactor = 1.531f;

    // ---- texts ----
    public static final String appVersionName = "1.0";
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
    public static final String MESSAGE_TYPE_KEY = "message_type";
    public static final String MESSAGE_TYPE_DATA = "data";

    // ---- sync message and report types ----
    public static final String messageTypeError = "ERROR";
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
    public static final String usageReportType = eventReportType;
    public static final String eventEndpoint = eventReportType;

    // ---- kit and parameter types ----
    public static final String TOTAL_ACIDITY = "TOTAL_ACIDITY";
    public static final String totAcKitType = TOTAL_ACIDITY;
    public static final String totalAcidityKitType = TOTAL_ACIDITY;
    public static final String wineKit = "IPT";
    public static final String kitTypeDefault = wineKit;
    public static final String mgPerLiterKitType = wineKit;
    public static final String roundedResultKitType = wineKit;
    public static final String PLAIN_FORMAT_KIT = wineKit;
    public static final String singleFactorKit = "SINGLE_FACTOR";
    public static final String phKitType = "PH";
    public static final String SMALL_FONT_KIT = "GLUCOSE_FRUCTOSE_SUCROSE";
    public static final String COMPACT_FONT_KIT = "D_GLUCOSE_D_FRUCTOSE";
    public static final String PARAM_DUAL = "DUAL";
    public static final String PARAM_ETHANOL = "ETHANOL";
    public static final String PARAM_IPT = "IPT";

    // ---- correction constants ("" = not set) ----
    public static String abcA = "";
    public static String abcB = "";
    public static String abcC = "";
    public static String abc2A = "";
    public static String abc2B = "";
    public static String abc2C = "";
    public static String kConstant = "";
    public static String ethanolConstant1 = "";
    public static String ethanolConstant2 = "";

    // ---- extended output values, indexed by sample ----
    public static final String[] glucoseFructoseSucroseValues = {"0.5", "1.2", "2.0", "3.1", "4.5", "6.0"};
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

    // ---- built-in delta-E references ----
    public static final SampleData defaultReference = new SampleData(0L, -1L, "", "", "Red wine reference", "", "", "", "", "",
            31.6f, 85.94f, 74.4f, 2.32f, 31.51f, "", "");
    public static final SampleData alternateReference = new SampleData(0L, -1L, "", "", "White wine reference", "", "", "", "", "",
            12.1f, 95.3f, 96.2f, -1.1f, 12.0f, "", "");
    public static final SampleData testReference = defaultReference;

    // ---- paths ----
    public static final String storageRoot = externalStorageRoot();
    public static final String STORAGE_ROOT_DIR = storageRoot;
    public static final String BASE_DIRECTORY_PATH = storageRoot;
    public static final String separator = "/";
    public static final String appFolderPath = storageRoot + "/SmartAnalysis";
    public static final String exportFolder = "/SmartAnalysis/Exported";
    public static final String csvExportFolder = "/Exported";
    public static final String EXPORTED_FILES_DIRECTORY = exportFolder + "/";
    public static final String baseDirectory = storageRoot + exportFolder;
    public static final String exportFolderName = "SmartAnalysis/Exported";
    public static final String exportFileName = exportFolderName;
    public static final String chartImagesFolder = "Charts";
    public static final String pdfDirectory = appFolderPath + "/Reports";
    public static final String documentsPath = pdfDirectory;
    public static final String logBaseDir = storageRoot + "/";
    public static final String logAppDir = "SmartAnalysis/";
    public static final String logFolder = "Logs";
    public static final String DOCS_DIR_NAME = "SmartAnalysis/Docs";
    public static final String docsBasePath = STORAGE_ROOT_DIR;
    public static final String docsFolderName = DOCS_DIR_NAME;

    // ---- documents (FTP) ----
    public static String FTP_HOST = "ftp.docs.example";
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
    public static String cryptoKey = "SMART_ANALYSIS_LITE_PLACEHOLDER_KEY";
    public static String connectivityProbeHost = "8.8.8.8";
    public static int connectivityProbePort = 53;
    public static String reportsBaseUrl = "http://backend.example:1343";
    public static String reportsUser = "LICENSE_API_USER";
    public static String reportsPassword = "LICENSE_API_PASSWORD";

    // =====================================================================================
    // request builders
    // =====================================================================================

    public static String y(String username) {
        return usernameJson(username);
    }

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

    public static String buildOrderRequest(String timestamp, User user, String serialNumber, String language, String orderData) {
        com.google.gson.JsonObject request = userJson(timestamp, user, serialNumber, language);
        request.addProperty("order", orderData);
        return request.toString();
    }

    public static String buildShareRequest(String timestamp, User user, String serialNumber, String language, String friendName, String friendEmail) {
        com.google.gson.JsonObject request = userJson(timestamp, user, serialNumber, language);
        request.addProperty("friendName", friendName);
        request.addProperty("friendEmail", friendEmail);
        return request.toString();
    }

    private static String usernameJson(String username) {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("username", username);
        return request.toString();
    }

    private static com.google.gson.JsonObject userJson(String timestamp, User user, String serialNumber, String language) {
        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty("timestamp", timestamp);
        request.addProperty("username", user.getmUsername());
        request.addProperty("serialNumber", serialNumber);
        request.addProperty("language", language);
        return request;
    }

    // =====================================================================================
    // server calls
    // =====================================================================================

    public static void uploadUtcDeviceClock(Context context, String utcDeviceClock) {
        uploadReport("/utc-clock", "utc", utcDeviceClock);
    }

    public static void uploadReportType1(Context context, String payload) {
        uploadReport("/r1", "r", payload);
    }

    public static void uploadReportType2(Context context, String payload) {
        uploadReport("/r2", "r", payload);
    }

    public static void uploadReportType3(Context context, String payload) {
        uploadReport("/r3", "r", payload);
    }

    public static void uploadReportType4(Context context, String payload) {
        uploadReport("/r4", "r", payload);
    }

    public static void uploadReportType5(Context context, String payload) {
        uploadReport("/r5", "r", payload);
    }

    public static void uploadReportType6(Context context, String payload) {
        uploadReport("/r6", "r", payload);
    }

    public static void uploadReportType7(Context context, String payload) {
        uploadReport("/r7", "r", payload);
    }

    public static void uploadReportType8(Context context, String payload) {
        uploadReport("/r8", "r", payload);
    }

    private static void uploadReport(final String path, final String key, final String payload) {
        uploadInProgress = false;
    }

    public static String lookupCountry(String username) {
        return "";
    }

    // =====================================================================================
    // app helpers
    // =====================================================================================

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startBackupSync(User user, Context context) {
    }

    public static void startDbBackupService(User user, Context context) {
        startBackupSync(user, context);
    }

    public static void startDbSyncService(User user, Context context) {
        startBackupSync(user, context);
    }

    public static void setCurrentUser(User user, Context context) {
    }

    public static void cacheUserData(User user, Context context) {
        setCurrentUser(user, context);
    }

    public static String getUtcDeviceClock(Context context) {
        return "";
    }

    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean hasScopedStorage() {
        return isScopedStorage();
    }

    public static boolean shouldGrantUriPermissions() {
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

    public static void handleAppVersionChange(Object db, SharedPreferences preferences, Activity activity) {
    }

    public static void resetPredefinedExperiments(Object db) {
    }

    public static void restoreDeletedResults(Object db, User user) {
    }

    public static void syncUser(Object db, User user) {
    }

    public static void syncUserRecord(Object db, User user, Object recordDescriptor) {
    }

    public static String readAssetFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String nowTimestamp() {
        return getCurrentDateTime();
    }

    public static String getDefaultBestBefore() {
        return getCurrentDateTime();
    }

    public static String getSessionName() {
        return "report_" + currentTimestamp();
    }

    public static String getReportName() {
        return getSessionName();
    }

    public static boolean isValidEmail(String email) {
        return email != null && email.matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
    }

    public static InputFilter createInputFilter() {
        return new InputFilter.LengthFilter(500);
    }

    public static int getCountryFlagResId(String countryCode) {
        return 0;
    }

    public static String getLicenseDisplayName(Context context, String name, String id) {
        return name;
    }

    public static String getKitDescription(Context context, String kitType, String defaultDescription) {
        return kitType;
    }

    public static Bitmap getViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static double getLatitude() {
        return 0d;
    }

    public static double getLongitude() {
        return 0d;
    }

    public static String getFlowJson(String flowId) {
        return "{}";
    }

    public static String lookupFlowConfig(String flowId) {
        return getFlowJson(flowId);
    }

    public static String decompress(String values) {
        return values;
    }

    // =====================================================================================
    // spectra and maths of the result screen
    // =====================================================================================

    public static ArrayList<Float> getWavelengths() {
        return new ArrayList<>();
    }

    public static ArrayList<Float> getWavelengths(Context context) {
        return getWavelengths();
    }

    public static ArrayList<Float> getCalibrationInfo(Context context) {
        return getWavelengths(context);
    }

    public static ArrayList<Float> lambdaValues() {
        return getWavelengths();
    }

    public static int nearestLambdaIndex(float lambda) {
        return 0;
    }

    public static ArrayList getSensorLambdas(Activity activity) {
        return new ArrayList<Float>();
    }

    public static ArrayList<Float> getCctWheels(Context context) {
        return getWavelengths(context);
    }

    public static ArrayList<Float> getSpectrumSettings(Context context) {
        return getWavelengths(context);
    }

    public static ArrayList<Float>[] processSpectrum(ArrayList<Float> settings, List<Float> values) {
        return resampleSpectrum(settings, values);
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Float>[] resampleSpectrum(List<Float> lambdas, List<Float> values) {
        return new ArrayList[]{new ArrayList<>(lambdas), new ArrayList<>(values)};
    }

    public static ArrayList<Float>[] alignValues(List<Float> lambdas, List<Float> values) {
        return resampleSpectrum(lambdas, values);
    }

    public static ArrayList<Float> processAbsorbances(Context context, ArrayList<Float> absorbances) {
        return new ArrayList<>(absorbances);
    }

    public static ArrayList<Float> getWavelengthRange() {
        return getWavelengths();
    }

    public static ArrayList<ArrayList<Float>> computeRefinedValues(Context context, ArrayList<ArrayList<Float>> valueGroups, float baseValue, ArrayList<Float> range) {
        return new ArrayList<>();
    }

    public static ArrayList<Float> averageLists(ArrayList<Float> values, ArrayList<ArrayList<Float>> lists) {
        return new ArrayList<>(values);
    }

    public static float[] computeSpectrum(Activity activity, List<Float> values, float opticalPath, List<Float> lambdas) {
        return new float[8];
    }

    public static float[] getChartOptions() {
        return new float[]{defaultLowerBound, defaultUpperBound};
    }

    public static float[] computeChartValues(Context context, List<Float> values, float opticalPath, float[] options) {
        return new float[0];
    }

    public static ArrayList<Float> toFloatList(float[] values, ArrayList<Float> list) {
        for (float v : values) {
            list.add(v);
        }
        return list;
    }

    public static float[] computeMinMax(Context context, List<Float> values, float opticalPath, float[] options) {
        return new float[3];
    }

    public static ArrayList<Float> getRangeValues(Context context) {
        ArrayList<Float> range = new ArrayList<>();
        range.add(defaultLowerBound);
        range.add(defaultUpperBound);
        return range;
    }

    public static float[] computeDeltas(SampleData ref, SampleData sample) {
        return new float[6];
    }

    public static float applyCorrection(float absorbance, float wavelength) {
        return absorbance;
    }

    public static float applyEthanolCorrection(float absorbance) {
        return absorbance;
    }

    public static float applyOldCorrection(float absorbance, String kitType) {
        return absorbance;
    }

    public static float chooseRootForKit(String kitType, float x1, float x2) {
        return x1;
    }

    public static float convertHue(float hue) {
        return hue;
    }

    public static float normalizeHue(float hue) {
        return hue;
    }

    public static float toLightness(float l) {
        return l;
    }

    public static float[] createChromaPoint(float chartSize, float chroma, float angle, int color) {
        return new float[]{chartSize, chroma, angle, color};
    }

    public static float[] createLightnessPoint(int chartSize, float lightness, int color) {
        return new float[]{chartSize, lightness, color};
    }

    public static float formatValue(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundValue(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundAbsorbance(float value) {
        return round(value, 3);
    }

    public static float roundCielab(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundConcentration(float value) {
        return round(value, 0);
    }

    public static float roundLightness(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundMgPerLiter(float value) {
        return roundConcentration(value);
    }

    public static float roundPercent(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundResult(float value) {
        return roundConcentration(value);
    }

    public static float roundToUnit(float value) {
        return roundConcentration(value);
    }

    public static float roundToTwoDecimals(float value) {
        return roundTwoDecimals(value);
    }

    public static float roundTwoDecimals(float value) {
        return round(value, 2);
    }

    public static float scaleToUnit(float value) {
        return roundTwoDecimals(value);
    }

    public static double roundPrice(double value) {
        return Math.round(value * 100d) / 100d;
    }

    private static float round(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return value;
        }
        return new java.math.BigDecimal(Float.toString(value)).setScale(decimals, java.math.RoundingMode.HALF_UP).floatValue();
    }

    private static String externalStorageRoot() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable t) {
            return System.getProperty("java.io.tmpdir");
        }
    }
}
