package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.OrdersActivity;
import com.calrerio.smart_analysis_lite.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.TapConsumingGestureListener;
import app.database.MainDbDataSource;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Must be hosted by OrdersActivity: the order button handler casts getActivity() to that class to
 * hide the soft keyboard, so any other host throws a ClassCastException on the first order tap.
 */
public class OrdersFragment extends Fragment {

    private int cellWidth = 150;
    /**
     * Pixel width of the right-hand "hide/show" cell in each header; it is also added to one and a
     * half column widths for section titles, license checkboxes and the all-owned row, so those
     * fill the visible row width. Example with columnWidth 346: (int)(346 * 1.5) + 220 = 519 + 220
     * = 739 px.
     */
    private int labelWidth = 220;
    /**
     * Single Gson instance used both to serialize the cart into AppConstants.cartJson after every
     * change and to parse the nested "vip" JSON string in checkGoldStatus.
     */
    private Gson gson = new Gson();

    /**
     * Each table gets its header row at index 0 from prepareTables before any product row is
     * posted, which is why every row loop in the header toggles and in the kit quantity reset
     * starts at index 1.
     */
    TableLayout licensesTable;
    TableLayout kitsTable;
    TableLayout accessoriesTable;
    TableLayout consumablesTable;
    TableLayout servicesTable;

    /**
     * Local database source; only getUser() is read from it here, for the country code, username
     * and e-mail used in requests and in the order form.
     */
    private MainDbDataSource sessionManager;
    private Typeface typeface;
    /**
     * Shared by the order button and the order dialog's cancel button; each onTouch handler acts
     * on a touch only when onTouchEvent returns true, so the decision of what counts as a tap lies
     * with TapConsumingGestureListener.
     */
    GestureDetector gestureDetector;

    ProgressDialog loadingDialog;
    /**
     * Indeterminate and non-cancelable, so the user cannot dismiss it while tables load; it is
     * shown before the connectivity check and dismissed when license rows are built or when the
     * last section finishes.
     */
    ProgressDialog pleaseWaitDialog;
    /**
     * Private preference file that caches the available and missing license lists, the Gold flag,
     * and the farm, contact and alternate e-mail values used to prefill the order form.
     */
    SharedPreferences preferences;
    TextView offlineWarningView;
    LinearLayout offlineContainer;

    /**
     * Its text is the cart entry count in the form "(n)", refreshed after every cart change;
     * touches are handled in an OnTouchListener rather than a click listener.
     */
    Button orderButton;
    /**
     * Footnote views revealed by addProductRow when an ethanol kit (one asterisk) or a GFS kit
     * (two asterisks) row is added, matching the markers appended to those names.
     */
    private TextView ethanolNoteView;
    private TextView gfsNoteView;
    /**
     * These four inputs exist only after showConfirmOrderDialog has run, so onStop checks each for
     * null before copying its text into AppConstants.
     */
    AutoCompleteTextView farmNameInput;
    AutoCompleteTextView referentNameInput;
    EditText notesInput;
    EditText altEmailInput;

    /**
     * Stays null when the Gold row is never built (no service rows, or NZ/AU users), so
     * updateSelectAllCheckbox must check it before use.
     */
    private CheckBox selectAllCheckBox;

    User user;

    /**
     * Screen density used to convert dp sizes to pixels; for example at density 2.0, 40 * density
     * gives 80 px row heights and 50 * density gives 100 px header heights.
     */
    private float density;

    // Expanded state of each table section
    private boolean licensesExpanded = true;
    /**
     * Toggled by each header's hide/show cell; true means the rows below the header are visible.
     */
    private boolean kitsExpanded = true;
    private boolean accessoriesExpanded = true;
    private boolean consumablesExpanded = true;
    private boolean servicesExpanded = true;

    /**
     * The cart. Keys are the product id for rows built by addProductRow and the product id plus
     * "_LICENSE" for license checkboxes, so a kit and its license never collide. A quantity of -1
     * marks a single item picked by checkbox; a positive quantity marks a counted item from the
     * +/- buttons.
     */
    HashMap<String,CartItem> selectedKits = new HashMap<>();

    /**
     * Screen width is split into this many columns; license rows span columnCount - 1 = 2 cells.
     */
    private int columnCount = 3;
    /**
     * Computed once in onCreateView as (screen width - 40) / columnCount; for a 1080 px screen
     * that is (1080 - 40) / 3 = 346 px.
     */
    private int columnWidth;

    private boolean noLicensesOwned = false;

    String pendingMessage = "";

    /**
     * Set to "online" or "offline" by checkConnection on its worker thread.
     */
    String connectionStatus;

    /**
     * Loop condition of monitorConnection; onStop sets it false, and the loop ends after its
     * current one-second sleep.
     */
    private boolean monitoringActive = true;

    /**
     * Every UI change from a worker thread goes through this main-looper handler; its queue runs
     * runnables in posting order, which keeps the headers posted by prepareTables ahead of every
     * row posted later in the same load.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set true by prepareTables and back to false only by showOfflineState, so headers are added
     * once per load and not again if the catalogue step repeats before the tables are cleared.
     */
    private boolean loadingInProgress = false;

    private List<Object> reservedItemsA = null;
    private List<Object> reservedItemsB = null;

    private String pendingHint = "";

    private boolean flagUnused = false;

    /**
     * Per-section completion flags, reset by prepareTables at the start of a load. All writes
     * happen inside runnables on the main thread, so the all-five checks in the section runnables
     * see a consistent set.
     */
    private boolean licensesLoaded = false;
    private boolean kitsLoaded = false;
    private boolean accessoriesLoaded = false;
    private boolean consumablesLoaded = false;
    private boolean servicesLoaded = false;

    // Catalogue entry read from the products metadata, sorted by descending sort order
    private class ProductEntry implements Comparable {
        String licenseId;
        String name = "";
        String priceText = "";
        String sortOrder = "";
        String country = "";
        String alternatePrice = "";
        String priceNote = "";
        String discountText = "";
        String discountNote = "";
        String extraText = "";
        String infoText = "";
        boolean enabled = false;

        /**
         * Orders entries by descending numeric sortOrder: with this = "3" and other = "7", the
         * result is 7 - 3 = 4 > 0, so "3" sorts after "7". A sortOrder that is not an integer
         * throws NumberFormatException, which the catalogue parser's outer catch turns into the
         * error dialog.
         */
        @Override
        public int compareTo(Object other) {
            return Integer.parseInt(((ProductEntry) other).sortOrder) - Integer.parseInt(this.sortOrder);
        }
    }

    /**
     * Cart entry stored in selectedKits and serialized by Gson into AppConstants.cartJson; Gson
     * maps by field name, so renaming a field makes carts stored under the old name come back with
     * default values for it. productCode holds the cart key and productId holds the catalogue
     * product code read from the metadata.
     */
    class CartItem {
        String productCode = "";
        String productName = "";
        String priceText = "";
        /**
         * -1 for single items chosen by checkbox (licenses and checkbox products), otherwise the
         * count set by the +/- buttons.
         */
        int quantity;
        String currency = "";
        String vatRate = "";
        String productId = "";
    }

    /**
     * Filled by parseMetadataAndBuildSections on a worker thread, then read by main-thread
     * runnables posted after the filling is done.
     */
    private ArrayList<ProductEntry> licenseItems = new ArrayList<>();
    private ArrayList<ProductEntry> kitItems = new ArrayList<>();
    private ArrayList<ProductEntry> accessoryItems = new ArrayList<>();
    private ArrayList<ProductEntry> consumableItems = new ArrayList<>();
    private ArrayList<ProductEntry> serviceItems = new ArrayList<>();

    /**
     * Checkbox-type product rows whose catalogue record is marked Gold-selectable; the Gold row's
     * select-all box checks or unchecks exactly these.
     */
    private ArrayList<CheckBox> licenseCheckBoxes = new ArrayList<>();

    private int columnCountA = 2;

    private TextView freeShippingKitsText;

    /**
     * Result of the last Gold status request; stays false when the reply has no record of kind
     * GOLD or the request fails.
     */
    private boolean isGoldActive = false;

    private String dateFormatPattern = "dd MMM yyyy";

    /**
     * Builds the views and dialogs, restores the cart, then either loads fixed demo data and
     * returns, or starts the connectivity check and the monitoring loop; all network work happens
     * off the main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_orders, container, false);

        density = getResources().getDisplayMetrics().density;

        // Built with the application context so the data source does not hold the activity.
        sessionManager = new MainDbDataSource(getActivity().getApplicationContext());
        preferences = getActivity().getSharedPreferences(getActivity().getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Read once here; the country on this user drives country-specific prices, the Italian
        // free-shipping notice, and the NZ/AU exclusions.
        user = sessionManager.getUser();

        offlineWarningView = rootView.findViewById(R.id.offlineWarningTV);
        offlineContainer = rootView.findViewById(R.id.offlineTVContainer);

        freeShippingKitsText = rootView.findViewById(R.id.freeShippingKits);
        // The threshold is passed as a format argument to the string resource; the view is made
        // visible later by updateTableBackgrounds only for Italian users.
        freeShippingKitsText.setText(getString(R.string.free_shipping_kits, AppConstants.freeShippingKitsThreshold));

        ethanolNoteView = rootView.findViewById(R.id.ethanolNote);
        gfsNoteView = rootView.findViewById(R.id.gfsNote);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        // TapConsumingGestureListener decides which touch events count as a tap for the custom
        // button handlers.
        gestureDetector = new GestureDetector(getActivity(), new TapConsumingGestureListener());

        // Create a ProgressDialog
        loadingDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        // Create and configure the "Please wait" dialog
        pleaseWaitDialog = new ProgressDialog(getActivity(), R.style.Theme_CustomProgressDialog);
        // The dialog is only configured here; showPleaseWaitDialog shows it through a main-thread
        // post further down.
        pleaseWaitDialog.setMessage(getString(R.string.please_wait));
        pleaseWaitDialog.setIndeterminate(true);
        pleaseWaitDialog.setCancelable(false);

        // Set the width of the table columns
        DisplayMetrics metrics = new DisplayMetrics();
        // Uses the full display width in pixels, not the container width, so columnWidth does not
        // depend on layout padding.
        getActivity().getWindow().getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The 40 px subtraction is taken before dividing; integer division drops the remainder,
        // e.g. (1081 - 40) / 3 = 347.
        columnWidth = (width - 40) / (columnCount);

        licensesTable = rootView.findViewById(R.id.licensesTL);
        kitsTable = rootView.findViewById(R.id.kitsTL);
        accessoriesTable = rootView.findViewById(R.id.accessoriesTL);
        consumablesTable = rootView.findViewById(R.id.consumablesTL);
        servicesTable =  rootView.findViewById(R.id.servicesTL);

        orderButton = rootView.findViewById(R.id.orderButton);
        // A touch listener replaces a click listener so the button can tint itself while pressed
        // and still decide on a tap through the gesture detector.
        orderButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // ACTION_DOWN tints the background with the pressed color; ACTION_UP and
                // ACTION_CANCEL clear it, so a finger sliding off the button does not leave it
                // tinted.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }
                }

                // The order summary is built only when the gesture detector reports the event as
                // handled; other events only change the tint.
                if(gestureDetector.onTouchEvent(event)){

                    // Hide the keyboard (if any)
                    ((OrdersActivity) getActivity())
                            .hideSoftKeyboard(orderButton);

                    // An empty cart skips the summary and shows the empty-order toast instead.
                    if(selectedKits.size() > 0) {

                        FileLogger.logDebug("OrdersFragment", "Kit boxes in order: " + AppConstants.kitBoxesInOrder);

                        // Raw iterator over the cart entries; each value is fetched again through
                        // selectedKits.get with the entry key.
                        Iterator myItem;
                        myItem = selectedKits.entrySet().iterator();
                        String orderCompiledString;

                        // Remind Italian customers how many kits are missing for the free shipping
                        if("IT".equalsIgnoreCase(user.getCountry()) && AppConstants.kitBoxesInOrder > 0
                                && AppConstants.kitBoxesInOrder < AppConstants.freeShippingKitsThreshold) {
                            // Example: with a threshold of 5 and 3 kit boxes in the cart, the
                            // summary opens with a red line built from the resource using 5 and 3.
                            // Non-Italian users, an empty kit count, and counts at or above the
                            // threshold get a blank line instead.
                            orderCompiledString = "<font color=\"red\">"+ getString(R.string.free_shipping_kits_add, AppConstants.freeShippingKitsThreshold, AppConstants.kitBoxesInOrder) + "</font><br/><br/>";
                        } else {
                            orderCompiledString = "" + "<br/>";
                        }

                        // productAmount uses -1 as a "no usable price" marker; amountWithVat stays
                        // 0 when no VAT could be applied, and later branches test both values to
                        // choose the line format.
                        double productAmount;
                        double productVat;
                        double amountWithVat;
                        // Running totals over all cart items, without and with VAT; they are
                        // rounded only once, after the loop.
                        double amountWithVatTotal = 0;
                        double amountWithoutVatTotal = 0;
                        // Holds the currency of the last item visited, and that value labels the
                        // grand total line.
                        String currency = "";

                        // HashMap iteration order is not insertion order, so the summary lines can
                        // appear in any order.
                        while (myItem.hasNext()) {

                            // Reset per item so a VAT amount from the previous item cannot leak
                            // into an item whose VAT is missing or unparseable.
                            amountWithVat = 0;

                            Map.Entry licenseQuantity = (Map.Entry) myItem.next();

                            String id = selectedKits.get(licenseQuantity.getKey().toString()).productId;
                            String name = selectedKits.get(licenseQuantity.getKey().toString()).productName;
                            int quantity = selectedKits.get(licenseQuantity.getKey().toString()).quantity;
                            String priceString = selectedKits.get(licenseQuantity.getKey().toString()).priceText;
                            // An empty or non-numeric price becomes -1, which excludes the item
                            // from both totals while still listing it by name.
                            if(!"".equals(priceString))
                            {
                                try {
                                    productAmount = Double.parseDouble(priceString);
                                } catch (NumberFormatException e) {
                                    productAmount = -1;
                                    e.printStackTrace();
                                }
                            } else {
                                productAmount = -1;
                            }
                            currency = selectedKits.get(licenseQuantity.getKey().toString()).currency;
                            String vatString = selectedKits.get(licenseQuantity.getKey().toString()).vatRate;
                            // VAT is applied only when a VAT string exists and the price is
                            // usable; if parsing the VAT fails, amountWithVat remains 0 for this
                            // item.
                            if(!"".equals(vatString) && Double.compare(-1.0 , productAmount) != 0)
                            {
                                try {
                                    productVat = Double.parseDouble(vatString);
                                    // Gross price per unit. Example: price 10.00 with VAT "22"
                                    // gives 10 + 10 * (22 / 100) = 12.2.
                                    amountWithVat = productAmount + (productAmount * (productVat / 100d));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Items with a price add quantity times the unit price to the totals;
                            // checkbox items (quantity -1) add one unit. Example: 3 units at 10.00
                            // with 22% VAT add 30 to the net total and 36.6 to the gross total.
                            if(Double.compare(-1.0 , productAmount) != 0)
                            {
                                if (quantity != -1) {
                                    amountWithoutVatTotal = amountWithoutVatTotal + (quantity * productAmount);
                                    amountWithVatTotal = amountWithVatTotal + (quantity * amountWithVat);
                                } else {
                                    amountWithoutVatTotal = amountWithoutVatTotal + (productAmount);
                                    amountWithVatTotal = amountWithVatTotal + (amountWithVat);
                                }
                            }

                            // Counted items show their quantity and line totals; checkbox items
                            // (quantity -1) show unit prices with no quantity.
                            if(quantity != -1) {
                                if (amountWithVat != 0) {
                                    AppConstants.roundPrice(productAmount);
                                    // Line totals are rounded through AppConstants.roundPrice
                                    // before display; the running totals above keep the unrounded
                                    // values.
                                    double productAmountTotal = AppConstants.roundPrice(productAmount * (double) quantity);
                                    double itemAmountWithVat = AppConstants.roundPrice((double) quantity * amountWithVat);

                                    FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ") : " + quantity + ", " + currency + " " + productAmountTotal + " (" + currency + " " + itemAmountWithVat + " " + getString(R.string.vat_included) + ")");

                                    // Line format: name (quantity label: n), currency net
                                    // (currency gross VAT-included label), followed by two HTML
                                    // line breaks.
                                    orderCompiledString = orderCompiledString + name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + "), " + currency + " " + productAmountTotal + " (" + currency + " " + itemAmountWithVat + " " + getString(R.string.vat_included) + ")<br/><br/>";
                                } else {
                                    // No VAT could be applied: the line shows the net total when a
                                    // price exists, otherwise only the name and quantity.
                                    if (Double.compare(-1.0, productAmount) != 0) {

                                        AppConstants.roundPrice(productAmount);
                                        double productAmountTotal = AppConstants.roundPrice((double) quantity * productAmount);

                                        FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ") : " + quantity + ", " + currency + " " + productAmountTotal + ")");

                                        orderCompiledString = orderCompiledString + name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + "), " + currency + " " + productAmountTotal + ")<br/><br/>";
                                    } else {
                                        FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ") : " + quantity);

                                        orderCompiledString = orderCompiledString + name + " (" + getString(R.string.general_content_info_quantity) + ": " + quantity + ")<br/><br/>";
                                    }
                                }
                            }
                            else {
                                // Checkbox item with VAT: unit net and gross amounts are rounded
                                // and shown after the name.
                                if (amountWithVat != 0) {

                                    productAmount = AppConstants.roundPrice(productAmount);
                                    amountWithVat = AppConstants.roundPrice(amountWithVat);

                                    FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ") : " + currency + " " + productAmount + " (" + currency + " " + amountWithVat + " " + getString(R.string.vat_included) + ")");

                                    orderCompiledString = orderCompiledString + name + " : " + currency + " " + productAmount + " (" + currency + " " + amountWithVat + " " + getString(R.string.vat_included) + ")<br/><br/>";

                                } else {
                                    // Checkbox item without VAT shows the rounded price followed
                                    // by the currency, or just the name when no price was usable.
                                    if (Double.compare(-1.0, productAmount) != 0) {

                                        productAmount = AppConstants.roundPrice(productAmount);

                                        FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ") : " + productAmount + currency);

                                        orderCompiledString = orderCompiledString + name + " : " + productAmount  + " " + currency + "<br/><br/>";
                                    } else {
                                        FileLogger.logDebug("OrdersFragment", name + " (id: " + id + ")");

                                        orderCompiledString = orderCompiledString + name + "<br/><br/>";
                                    }
                                }
                            }
                        }

                        // The total line is added only when the net total is not exactly 0.0, so a
                        // cart in which no item has a usable price shows no total.
                        if(Double.compare(0.0 , amountWithoutVatTotal) != 0) {
                            amountWithoutVatTotal = AppConstants.roundPrice(amountWithoutVatTotal);
                            amountWithVatTotal = AppConstants.roundPrice(amountWithVatTotal);

                            // The rounded totals fill the total-cost resource as "currency net
                            // (currency gross VAT-included label)".
                            orderCompiledString = orderCompiledString + "<br/><br/>" + getString(R.string.total_cost, currency + " " + amountWithoutVatTotal + " (" + currency + " " + amountWithVatTotal + " " + getString(R.string.vat_included) + ")");
                        }

                        // The summary is HTML (font color and line breaks), rendered through
                        // Html.fromHtml.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder
                                .setTitle(R.string.confirm_order)
                                .setMessage(Html.fromHtml(orderCompiledString))
                                .setPositiveButton(R.string.send_order, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {

                                        // In demo mode sending is replaced by a toast; otherwise
                                        // the order form opens only while AesCrypto.flagSet is
                                        // true, the same flag checkConnection treats as being
                                        // online.
                                        if(!AppConstants.demoMode) {

                                            if (AesCrypto.flagSet) {

                                                showConfirmOrderDialog();

                                            } else {

                                                // Shown instead of the order form when the device is
                                                // treated as offline; its OK button only closes it.
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                                alertDialogBuilder
                                                        .setTitle(R.string.error)
                                                        .setMessage(R.string.device_not_online)
                                                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,int id) {
                                                            }
                                                        });

                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), R.string.not_available_in_demo_mode, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                })
                                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                    }
                    else {
                        // Tapping with an empty cart only shows this toast.
                        Toast.makeText(getActivity(), R.string.empty_order, Toast.LENGTH_LONG).show();
                    }
                }

                // Returning true for every event keeps the button's own touch handling from
                // running, so press feedback and taps come only from the code above.
                return true;
            }
        });

        // Restore the cart content kept across fragment instances
        if(!"".equals(AppConstants.cartJson)) {
            // The TypeToken keeps the generic map type so Gson rebuilds CartItem values instead of
            // generic maps.
            Type type = new TypeToken<HashMap<String,CartItem>>(){}.getType();
            // Replaces the empty cart with the stored one, so rows built later show the restored
            // quantities and checked states.
            selectedKits = gson.fromJson(AppConstants.cartJson, type);
            // Shows the restored entry count at once, before any table is built.
            orderButton.setText("(" + selectedKits.size() + ")");
        }

        // Demo mode: use a fixed set of licenses instead of asking the server
        if(AppConstants.demoMode) {

            // Logs the fixed license response used in demo mode; it has the same shape as the
            // decrypted server reply handled in checkUserLicenses.
            FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User licenses = " + "{\"availableLicenses\": [{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"},{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"},{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"},{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"},{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"},{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"},{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidit\u00e0 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"},{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"},{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"},{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}], \"missingLicenses\": [], \"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}");

            // Parsed exactly as a server reply would be, so the demo path runs through the same
            // filtering, preference writes and catalogue loading.
            JsonObject jsonObjectServerResponse = new JsonParser()
                    .parse("{\"availableLicenses\": [{\"license_id\":\"D_GLUCOSE_D_FRUCTOSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_SO2\",\"license_name\":\"Analisi SO2 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"L_MALIC_ACID\",\"license_name\":\"Analisi Acido L-Malico\",\"license_kind\":\"wine\"},{\"license_id\":\"L_LACTIC_ACID\",\"license_name\":\"Analisi Acido L-Lattico\",\"license_kind\":\"wine\"},{\"license_id\":\"ACETIC_ACID\",\"license_name\":\"Analisi Acido Acetico\",\"license_kind\":\"wine\"},{\"license_id\":\"FREE_SO2\",\"license_name\":\"Analisi SO2 Libera\",\"license_kind\":\"wine\"},{\"license_id\":\"TARTARIC_ACID\",\"license_name\":\"Analisi Acido Tartarico\",\"license_kind\":\"wine\"},{\"license_id\":\"ANTHOCYANINS\",\"license_name\":\"Analisi Antociani\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_ORGANIC\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico\",\"license_kind\":\"wine\"},{\"license_id\":\"APA_INORGANIC\",\"license_name\":\"Analisi APA: Azoto Ammoniacale\",\"license_kind\":\"wine\"},{\"license_id\":\"PH\",\"license_name\":\"Analisi pH\",\"license_kind\":\"wine\"},{\"license_id\":\"TOTAL_ACIDITY\",\"license_name\":\"Analisi Acidit\u00e0 Totale\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL\",\"license_name\":\"Analisi Etanolo\",\"license_kind\":\"wine\"},{\"license_id\":\"BICARBONATES_BEER\",\"license_name\":\"Analisi Bicarbonati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IBU_BEER\",\"license_name\":\"Analisi IBU Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CHLORIDES_BEER\",\"license_name\":\"Analisi Cloruri Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"L_LACTIC_ACID_BEER\",\"license_name\":\"Analisi Acido L-Lattico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE_BEER\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"TOTAL_SO2_BEER\",\"license_name\":\"Analisi SO2 Totale Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"APA_ORGANIC_BEER\",\"license_name\":\"Analisi APA: Azoto Alfa-Amminico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"SULPHATE_BEER\",\"license_name\":\"Analisi Solfati Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"CALCIUM_BEER\",\"license_name\":\"Analisi Calcio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"POTASSIUM_BEER\",\"license_name\":\"Analisi Potassio Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"IPT\",\"license_name\":\"Analisi IPT (Polifenoli)\",\"license_kind\":\"wine\"},{\"license_id\":\"ETHANOL_BEER\",\"license_name\":\"Analisi Etanolo Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"color\",\"license_name\":\"Analisi colore\",\"license_kind\":\"all\"},{\"license_id\":\"cielab\",\"license_name\":\"Analisi CIELab\",\"license_kind\":\"all\"},{\"license_id\":\"TOTAL_SUGARS_BEER\",\"license_name\":\"Analisi Zuccheri Totali Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"ACETIC_ACID_BEER\",\"license_name\":\"Analisi Acido Acetico Birra\",\"license_kind\":\"beer\"},{\"license_id\":\"GLUCOSE_FRUCTOSE_SUCROSE\",\"license_name\":\"Analisi D-Glucosio + D-Fruttosio + Saccarosio\",\"license_kind\":\"wine\"}], \"missingLicenses\": [], \"cloudExpirationDate\": 1957430452000, \"cloudExpired\": \"false\"}")
                    .getAsJsonObject();

            // Both arrays must be present; a missing key makes get(...) return null and the
            // following call throw.
            JsonArray availableLicenses = jsonObjectServerResponse.get("availableLicenses").getAsJsonArray();
            JsonArray missingLicenses = jsonObjectServerResponse.get("missingLicenses").getAsJsonArray();

            // License id to display name, filled only with licenses of kind "all" or "wine".
            HashMap<String, String> availableLicensesMap = new HashMap<String, String>();
            HashMap<String, String> missingLicensesMap = new HashMap<String, String>();

            // Comma-separated ids of the kept licenses, built with a trailing comma that is
            // trimmed below.
            String availableLicensesData = "";
            for (int i = 0; i < availableLicenses.size(); i++) {

                JsonObject record = availableLicenses.get(i).getAsJsonObject();

                String licenseId = record.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = record.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = record.getAsJsonPrimitive("license_kind").getAsString();

                // Kind is compared case-insensitively; records of any other kind are dropped from
                // both the map and the id list.
                if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    availableLicensesData = availableLicensesData + licenseId + ",";
                    availableLicensesMap.put(licenseId, licenseName);
                }
            }

            String missingLicensesData = "";
            for (int i = 0; i < missingLicenses.size(); i++) {

                JsonObject record = missingLicenses.get(i).getAsJsonObject();

                String licenseId = record.getAsJsonPrimitive("license_id").getAsString();
                String licenseName = record.getAsJsonPrimitive("license_name").getAsString();
                String licenseKind = record.getAsJsonPrimitive("license_kind").getAsString();

                if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                    missingLicensesData = missingLicensesData + licenseId + ",";
                    missingLicensesMap.put(licenseId, licenseName);
                }
            }

            // Removes the trailing comma, e.g. "PH,ETHANOL," becomes "PH,ETHANOL"; an empty list
            // stays empty.
            if (!"".equals(availableLicensesData)) {
                availableLicensesData = availableLicensesData.substring(0, availableLicensesData.length() - 1);
            }

            if (!"".equals(missingLicensesData)) {
                missingLicensesData = missingLicensesData.substring(0, missingLicensesData.length() - 1);
            }

            FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User has licenses " + availableLicensesData);
            FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User misses licenses " + missingLicensesData);

            // Each entry is stored as a small JSON string holding the check time in milliseconds
            // and the id list, e.g. {"last_check":"<millis>", "licenses":"PH,ETHANOL"}.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesData + "\"}");
            editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesData + "\"}");
            // commit() writes synchronously, so the lists are on disk before the catalogue is
            // loaded.
            editor.commit();

            // Jumps straight to loading the catalogue on a worker thread; demo mode skips the
            // connectivity, Gold and license requests.
            saveLicensesAndLoadCatalogue(availableLicensesMap, missingLicensesMap);

            // Returning here also skips starting the connectivity monitor, so demo mode never
            // polls the connection.
            return rootView;
        }

        // Single-thread executor for one task; shutdown below lets the queued task finish and then
        // releases the thread.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Posted rather than called directly, so the dialog is shown from the main looper after
        // the view is created.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showPleaseWaitDialog();
            }
        });

        // Check if the device has an Internet connection
        executorService.execute(new Runnable() {
            // checkConnection runs on the worker thread and continues the loading chain from there
            // when the device is online.
            public void run() {
                checkConnection();
            }
        });

        // Shutdown the executor service
        executorService.shutdown();

        // Start monitoring the Internet connection (independent thread)
        monitoringActive = true;
        // The monitor thread posts a ConnectivityStatusUpdater about once a second until onStop.
        startConnectionMonitor();

        return rootView;
    }

    /**
     * Stops the monitor loop and keeps the order form values in AppConstants so the next form can
     * be prefilled with them.
     */
    @Override
    public void onStop() {
        super.onStop();

        monitoringActive = false;

        // Each input is null until the order dialog has been opened at least once, hence the
        // separate checks.
        if(null != farmNameInput) {
            AppConstants.orderFarmName = farmNameInput.getText().toString();
        }
        if(null != referentNameInput) {
            AppConstants.orderReferentName = referentNameInput.getText().toString();
        }
        if(null != notesInput) {
            AppConstants.orderNotes = notesInput.getText().toString();
        }
        if(null != altEmailInput) {
            AppConstants.orderAltEmail = altEmailInput.getText().toString();
        }

    }

    /**
     * Adds the licenses header at index 0 of its table: a title cell and a hide/show cell that
     * toggles the rows below.
     */
    private void addLicensesHeader() {
        TableRow header = new TableRow(getActivity());
        header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView sectionTitle = new TextView(getActivity());
        // Title spans one and a half columns plus the label width, matching the width of the
        // license checkboxes below it.
        sectionTitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionTitle.setTextColor(Color.parseColor("#6e8285"));
        sectionTitle.setTextSize(28);
        sectionTitle.setText(getString(R.string.licenses));
        sectionTitle.setTypeface(typeface, Typeface.BOLD);
        sectionTitle.setPadding(12, 0, 10, 0);

        TextView placeHolder = new TextView(getActivity());
        placeHolder.setWidth(labelWidth);
        // Height in dp converted to pixels; 50 * 2.0 = 100 px at density 2.0.
        placeHolder.setHeight((int) (50 * density));
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextColor(Color.parseColor("#6e8285"));
        placeHolder.setTextSize(14);
        placeHolder.setText(getString(R.string.hide));
        placeHolder.setTypeface(typeface);

        header.addView(sectionTitle);
        header.addView(placeHolder);

        // Hiding sets every row after index 0 to GONE and rounds all header corners; showing
        // restores them and the top-only rounding. The flag flips after the change.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (licensesExpanded) {
                    // Starts at 1 so the header itself stays visible.
                    for (int i = 1; i < licensesTable.getChildCount(); i++) {
                        licensesTable.getChildAt(i).setVisibility(View.GONE);
                    }
                    placeHolder.setText(R.string.show);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < licensesTable.getChildCount(); i++) {
                        licensesTable.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    placeHolder.setText(R.string.hide);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                licensesExpanded = !licensesExpanded;
            }
        });

        licensesTable.addView(header);
    }

    /**
     * Same as the licenses header, with a second, smaller line of text under the title stacked in
     * a vertical container.
     */
    private void addKitsHeader() {
        TableRow header = new TableRow(getActivity());
        header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        header.setGravity(Gravity.CENTER_VERTICAL);

        // A vertical LinearLayout stacks title and subtitle inside the first header cell.
        LinearLayout textContainer = new LinearLayout(getActivity());
        textContainer.setOrientation(LinearLayout.VERTICAL);

        TextView sectionTitle = new TextView(getActivity());
        sectionTitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionTitle.setTextColor(Color.parseColor("#6e8285"));
        sectionTitle.setTextSize(28);
        sectionTitle.setText(getString(R.string.kits));
        sectionTitle.setTypeface(typeface, Typeface.BOLD);
        sectionTitle.setPadding(12, 0, 10, 0);

        TextView sectionSubtitle = new TextView(getActivity());
        sectionSubtitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionSubtitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionSubtitle.setTextColor(Color.parseColor("#6e8285"));
        sectionSubtitle.setTextSize(18);
        sectionSubtitle.setText(getString(R.string.kits_2));
        sectionSubtitle.setPadding(12, 0, 10, 0);

        textContainer.addView(sectionTitle);
        textContainer.addView(sectionSubtitle);

        TextView placeHolder = new TextView(getActivity());
        placeHolder.setWidth(labelWidth);
        placeHolder.setHeight((int) (50 * density));
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextColor(Color.parseColor("#6e8285"));
        placeHolder.setTextSize(14);
        placeHolder.setText(getString(R.string.hide));
        placeHolder.setTypeface(typeface);

        header.addView(textContainer);
        header.addView(placeHolder);

        // Toggles visibility of all kit rows after the header and switches the header between
        // top-rounded and fully rounded backgrounds.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (kitsExpanded) {
                    for (int i = 1; i < kitsTable.getChildCount(); i++) {
                        kitsTable.getChildAt(i).setVisibility(View.GONE);
                    }
                    placeHolder.setText(R.string.show);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < kitsTable.getChildCount(); i++) {
                        kitsTable.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    placeHolder.setText(R.string.hide);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                kitsExpanded = !kitsExpanded;
            }
        });

        kitsTable.addView(header);
    }

    /**
     * Header of the accessories table with the same hide/show behaviour as the other sections.
     */
    private void addAccessoriesHeader() {
        TableRow header = new TableRow(getActivity());
        header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView sectionTitle = new TextView(getActivity());
        sectionTitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionTitle.setTextColor(Color.parseColor("#6e8285"));
        sectionTitle.setTextSize(28);
        sectionTitle.setText(getString(R.string.accessories));
        sectionTitle.setTypeface(typeface, Typeface.BOLD);
        sectionTitle.setPadding(12, 0, 10, 0);

        TextView placeHolder = new TextView(getActivity());
        placeHolder.setWidth(labelWidth);
        placeHolder.setHeight((int) (50 * density));
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextColor(Color.parseColor("#6e8285"));
        placeHolder.setTextSize(14);
        placeHolder.setText(getString(R.string.hide));
        placeHolder.setTypeface(typeface);

        header.addView(sectionTitle);
        header.addView(placeHolder);

        // Toggles the accessory rows after index 0; accessoriesExpanded tracks which state is
        // current.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accessoriesExpanded) {
                    for (int i = 1; i < accessoriesTable.getChildCount(); i++) {
                        accessoriesTable.getChildAt(i).setVisibility(View.GONE);
                    }
                    placeHolder.setText(R.string.show);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < accessoriesTable.getChildCount(); i++) {
                        accessoriesTable.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    placeHolder.setText(R.string.hide);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                accessoriesExpanded = !accessoriesExpanded;
            }
        });

        accessoriesTable.addView(header);
    }

    /**
     * Header of the consumables table with the same hide/show behaviour.
     */
    private void addConsumablesHeader() {
        TableRow header = new TableRow(getActivity());
        header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView sectionTitle = new TextView(getActivity());
        sectionTitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionTitle.setTextColor(Color.parseColor("#6e8285"));
        sectionTitle.setTextSize(28);
        sectionTitle.setText(getString(R.string.consumables));
        sectionTitle.setTypeface(typeface, Typeface.BOLD);
        sectionTitle.setPadding(12, 0, 10, 0);

        TextView placeHolder = new TextView(getActivity());
        placeHolder.setWidth(labelWidth);
        placeHolder.setHeight((int) (50 * density));
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextColor(Color.parseColor("#6e8285"));
        placeHolder.setTextSize(14);
        placeHolder.setText(getString(R.string.hide));
        placeHolder.setTypeface(typeface);

        header.addView(sectionTitle);
        header.addView(placeHolder);

        // Toggles consumable rows after index 0 and swaps the header background to match.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (consumablesExpanded) {
                    for (int i = 1; i < consumablesTable.getChildCount(); i++) {
                        consumablesTable.getChildAt(i).setVisibility(View.GONE);
                    }
                    placeHolder.setText(R.string.show);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < consumablesTable.getChildCount(); i++) {
                        consumablesTable.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    placeHolder.setText(R.string.hide);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                consumablesExpanded = !consumablesExpanded;
            }
        });

        consumablesTable.addView(header);
    }

    /**
     * Header of the services table; the Gold row added later is inserted right below it at index
     * 1.
     */
    private void addServicesHeader() {
        TableRow header = new TableRow(getActivity());
        header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
        header.setGravity(Gravity.CENTER_VERTICAL);

        TextView sectionTitle = new TextView(getActivity());
        sectionTitle.setWidth((int)(columnWidth*1.5) + labelWidth);
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        sectionTitle.setTextColor(Color.parseColor("#6e8285"));
        sectionTitle.setTextSize(28);
        sectionTitle.setText(getString(R.string.services));
        sectionTitle.setTypeface(typeface, Typeface.BOLD);
        sectionTitle.setPadding(12, 0, 10, 0);

        TextView placeHolder = new TextView(getActivity());
        placeHolder.setWidth(labelWidth);
        placeHolder.setHeight((int) (50 * density));
        placeHolder.setGravity(Gravity.CENTER);
        placeHolder.setTextColor(Color.parseColor("#6e8285"));
        placeHolder.setTextSize(14);
        placeHolder.setText(getString(R.string.hide));
        placeHolder.setTypeface(typeface);

        header.addView(sectionTitle);
        header.addView(placeHolder);

        // Toggles every row below the header, including the Gold row.
        placeHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (servicesExpanded) {
                    for (int i = 1; i < servicesTable.getChildCount(); i++) {
                        servicesTable.getChildAt(i).setVisibility(View.GONE);
                    }
                    placeHolder.setText(R.string.show);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_full_rounded_corners);
                } else {
                    for (int i = 1; i < servicesTable.getChildCount(); i++) {
                        servicesTable.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    placeHolder.setText(R.string.hide);
                    header.setBackgroundResource(R.drawable.border_rectangle_white_top_rounded_corners);
                }
                servicesExpanded = !servicesExpanded;
            }
        });

        servicesTable.addView(header);
    }

    /**
     * Runs on the main thread as the first runnable posted by saveLicensesAndLoadCatalogue; it
     * does nothing.
     */
    private static void noOpBeforeLicenseCheck() {
        // Intentionally empty
    }

    /**
     * Posted to the main thread before the monitor loop starts; it does nothing.
     */
    private static void noOpBeforeMonitoring() {
        // Intentionally empty
    }

    /**
     * Posted to the main thread once the monitor loop has exited after monitoringActive turned
     * false.
     */
    private static void logMonitoringStopped() {
        FileLogger.logDebug("OrdersFragment", "Internet monitoring ended");
    }

    /**
     * Posted to the main thread at the end of every checkConnection run, whichever branch was
     * taken.
     */
    private static void logConnectivityChecked() {
        FileLogger.logDebug("OrdersFragment", "Internet monitoring ended");
    }

    /**
     * Safe to call repeatedly; an exception from show() (for example when the window is no longer
     * valid) is printed and ignored.
     */
    private void showPleaseWaitDialog() {
        // Always check if the dialog is already showing before calling show()
        if (!pleaseWaitDialog.isShowing()) {
            try {
                pleaseWaitDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread. When AesCrypto.flagSet is true the device is treated as online:
     * offline views are hidden and the Gold check starts, which leads on to the license and
     * catalogue requests. Otherwise a DeviceOfflineTask is posted to the main thread.
     */
    private void checkConnection() {
        if(AesCrypto.flagSet) {

            FileLogger.logError("OrdersFragment", "The device is connected to the internet");

            // Written from the worker thread; it records the result of this check.
            connectionStatus = "online";

            // Hide the warning text views
            mainHandler.post(() -> {
                // View changes are posted because this method runs off the main thread.
                offlineContainer.setVisibility(View.GONE);
                offlineWarningView.setVisibility(View.GONE);
            });

            // Internet test over, now check the gold status
            startGoldCheck();
        }
        else {
            FileLogger.logError("OrdersFragment", "The device is not connected to the internet");

            connectionStatus = "offline";
            // DeviceOfflineTask receives this fragment and runs on the main looper; the loading
            // chain does not continue from this branch.
            mainHandler.post(new DeviceOfflineTask(this));
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OrdersFragment.logConnectivityChecked();
            }
        });
    }

    private void monitorConnection() {
        // Sleeps about one second, then posts a ConnectivityStatusUpdater; with monitoringActive
        // false the loop ends after the current sleep.
        while (monitoringActive) {
            try {
                // An interrupt is printed and the loop continues, so interruption alone does not
                // stop monitoring.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A new updater is posted each second, and each one runs on the main thread with this
            // fragment.
            mainHandler.post(new ConnectivityStatusUpdater(this));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OrdersFragment.logMonitoringStopped();
            }
        });
    }

    /**
     * Starts monitorConnection on its own single-thread executor; that thread stays busy until
     * monitoringActive becomes false.
     */
    private void startConnectionMonitor() {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OrdersFragment.noOpBeforeMonitoring();
            }
        });

        // monitorConnection blocks this worker thread for its whole lifetime, which is why it gets
        // its own executor.
        executorService.execute(new Runnable() {
            public void run() {
                monitorConnection();
            }
        });

        // Shutdown the executor service
        executorService.shutdown();
    }

    /**
     * Moves catalogue loading to a new worker thread; the maps are passed on as missing first,
     * owned second.
     */
    private void saveLicensesAndLoadCatalogue(final HashMap<String,String> availableLicensesMap, final HashMap<String,String> missingLicensesMap) {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OrdersFragment.noOpBeforeLicenseCheck();
            }
        });

        // Load the kit catalogue and populate all the tables - background thread
        executorService.execute(new Runnable() {
            public void run() {

                // Argument order matters: the callee takes (missing, owned), so swapping them
                // would build license rows for licenses already owned.
                parseFtpAnalysisFileAndAddItToTheTableLayout(missingLicensesMap, availableLicensesMap);

            }
        });

        // Shutdown the executor service
        executorService.shutdown();
    }

    /**
     * Runs checkUserLicenses on a fresh worker thread; called from the main thread after the Gold
     * check has finished.
     */
    private void startLicenseCheck() {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();

        // Check the licenses available for the user - background thread
        executorService.execute(new Runnable() {
            public void run() {
                checkUserLicenses();
            }
        });

        // Shutdown the executor service
        executorService.shutdown();
    }

    /**
     * Called from the runnable posted at the end of checkGoldStatus, so the license request starts
     * only after the Gold request is done.
     */
    private void continueWithLicenseCheck() {
        startLicenseCheck();
    }

    /**
     * Runs on a worker thread. Sends the encrypted username to the license service, keeps the
     * licenses of kind "all" or "wine", caches both lists in preferences, and hands the maps to
     * saveLicensesAndLoadCatalogue. A non-OK status, a timeout, or any other failure posts a
     * matching error task to the main thread instead.
     */
    private void checkUserLicenses() {

        // Get the user licenses from the server
        String username = AppConstants.formatLicenseRequest(sessionManager.getUser().getmUsername());
        BufferedReader in;
        StringBuffer response;
        String inputLine;
        HttpURLConnection urlConnection;
        try {

            // The formatted username is encrypted and sent as the value of key "l" in a JSON body.
            String asHex = AesCrypto.encrypt(username);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("l", asHex);
            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://services.example:1343/lb");
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts come from AesCrypto; hitting either raises
            // SocketTimeoutException, which is handled apart from other errors.
            urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
            urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Set the basic authentication header
            String credentials = "LICENSES_SERVICE_USER:LICENSES_SERVICE_PASSWORD";
            String encodedCredentials = new String(Base64Codec.encode(credentials.getBytes()));
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);

            // Send the request
            OutputStream wr = urlConnection.getOutputStream ();
            // Writing the body starts the request; the connection stays in output mode until the
            // response is read.
            wr.write (postData);

            // Read before the status code so it can be passed to LicenseErrorTask for a non-OK
            // reply.
            String responseMessage = urlConnection.getResponseMessage();

            int responseCode = urlConnection.getResponseCode();

            // Only HTTP 200 is parsed; any other status falls through to the LicenseErrorTask post
            // after this block.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                response = new StringBuffer();

                // readLine drops line breaks, so a multi-line body reaches decrypt as one joined
                // string.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                // The body is encrypted; the decrypted text is the JSON with "availableLicenses"
                // and "missingLicenses" arrays.
                inputLine = AesCrypto.decrypt(response.toString());

                FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User licenses = " + inputLine);

                JsonParser parser = new JsonParser();

                JsonObject jsonObjectServerResponse = parser.parse(inputLine).getAsJsonObject();

                // A reply without either array makes get(...) return null, and the resulting
                // exception lands in the generic catch and posts ConnectionErrorTask.
                JsonArray availableLicenses = jsonObjectServerResponse.get("availableLicenses").getAsJsonArray();
                JsonArray missingLicenses = jsonObjectServerResponse.get("missingLicenses").getAsJsonArray();

                HashMap<String, String> availableLicensesMap = new HashMap<String, String>();
                HashMap<String, String> missingLicensesMap = new HashMap<String, String>();

                String availableLicensesData = "";
                for (int i = 0; i < availableLicenses.size(); i++) {

                    JsonObject record = availableLicenses.get(i).getAsJsonObject();

                    String licenseId = record.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = record.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = record.getAsJsonPrimitive("license_kind").getAsString();

                    // Only kinds "all" and "wine" are kept, case-insensitively; every other kind
                    // is left out of both the list and the map.
                    if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        availableLicensesData = availableLicensesData + licenseId + ",";
                        availableLicensesMap.put(licenseId, licenseName);
                    }

                }

                String missingLicensesData = "";
                for (int i = 0; i < missingLicenses.size(); i++) {

                    JsonObject record = missingLicenses.get(i).getAsJsonObject();

                    String licenseId = record.getAsJsonPrimitive("license_id").getAsString();
                    String licenseName = record.getAsJsonPrimitive("license_name").getAsString();
                    String licenseKind = record.getAsJsonPrimitive("license_kind").getAsString();

                    if("all".equalsIgnoreCase(licenseKind) || "wine".equalsIgnoreCase(licenseKind)) {
                        missingLicensesData = missingLicensesData + licenseId + ",";
                        missingLicensesMap.put(licenseId, licenseName);
                    }

                }

                // Trims the trailing comma left by the loop, e.g. "A,B," becomes "A,B".
                if (!"".equals(availableLicensesData)) {
                    availableLicensesData = availableLicensesData.substring(0, availableLicensesData.length() - 1);
                }

                if (!"".equals(missingLicensesData)) {
                    missingLicensesData = missingLicensesData.substring(0, missingLicensesData.length() - 1);
                }

                FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User has licenses " + availableLicensesData);
                FileLogger.logDebug("OrdersFragment", "TEST_LICENSES User misses licenses " + missingLicensesData);

                // Same stored format as in demo mode: the check time in milliseconds plus the
                // comma-separated id list.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.available_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + availableLicensesData + "\"}");
                editor.putString(getString(R.string.missing_user_licenses_shared_pref), "{\"last_check\":\"" + System.currentTimeMillis() + "\", \"licenses\":\"" + missingLicensesData + "\"}");
                editor.commit();

                // Success path: the catalogue loads on another worker thread, and the return skips
                // the error post below.
                saveLicensesAndLoadCatalogue(availableLicensesMap, missingLicensesMap);
                return;
            }

            // Reached only for non-OK statuses; the code and message are passed to
            // LicenseErrorTask on the main thread.
            new Handler(Looper.getMainLooper()).post(new LicenseErrorTask(this, responseCode, responseMessage));

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            FileLogger.logError("OrdersFragment", "TEST_LICENSES ERROR Socket timeout: " + e.getMessage());

            // Timeouts get their own task, distinct from the generic connection error.
            mainHandler.post(new ConnectionTimeoutTask(this));
        } catch (Exception e ) {
            e.printStackTrace();

            FileLogger.logError("OrdersFragment", "TEST_LICENSES ERROR retrieving the user licenses: " + e.getMessage());

            // Any other failure, including decrypt or JSON errors, posts ConnectionErrorTask.
            mainHandler.post(new ConnectionErrorTask(this));
        }
    }

    /**
     * Runs on a worker thread. Parses the catalogue JSON into five sorted item lists and posts one
     * main-thread runnable per non-license, non-kit section to add its rows; license and kit rows
     * are built later by buildLicenseAndKitRows from the lists filled here. Any parsing failure
     * shows an error dialog whose button finishes the activity.
     */
    private void parseMetadataAndBuildSections(final String metadataFileContentOnServer) {

        // Fresh lists for each parse, so a reload does not duplicate entries from a previous load.
        licenseItems = new ArrayList<>();
        kitItems = new ArrayList<>();
        accessoryItems = new ArrayList<>();
        consumableItems = new ArrayList<>();
        serviceItems = new ArrayList<>();

        // The country code chooses which per-country block of each record is read; records without
        // that block fall back to "international".
        String country = user.getCountry();

        FileLogger.logDebug("OrdersFragment", "metadataFileContentOnServer = " + metadataFileContentOnServer);

        try {

            JsonParser parser = new JsonParser();

            String correctName = metadataFileContentOnServer;
            // Turns escaped quotes into plain quotes before parsing, e.g. {\"a\":1} becomes
            // {"a":1}.
            correctName = correctName.replace("\\\"", "\"");
            JsonObject jsonObject = parser.parse(correctName).getAsJsonObject();

            JsonArray licensesJsonArray = null;
            // Each section is optional; a missing key leaves its array null and that section is
            // skipped, so its loaded flag is never set in this pass.
            if(jsonObject.has(AppConstants.KEY_LICENSES)) {
                licensesJsonArray = jsonObject.getAsJsonArray(AppConstants.KEY_LICENSES);
            }

            JsonArray kitsJsonArray = null;
            if(jsonObject.has(AppConstants.KEY_KITS)) {
                kitsJsonArray = jsonObject.getAsJsonArray(AppConstants.KEY_KITS);
            }

            JsonArray accessoriesJsonArray = null;
            if(jsonObject.has(AppConstants.KEY_ACCESSORIES)) {
                accessoriesJsonArray = jsonObject.getAsJsonArray(AppConstants.KEY_ACCESSORIES);
            }

            JsonArray consumablesJsonArray = null;
            if(jsonObject.has(AppConstants.KEY_CONSUMABLES)) {
                consumablesJsonArray = jsonObject.getAsJsonArray(AppConstants.KEY_CONSUMABLES);
            }

            JsonArray servicesJsonArray = null;
            if(jsonObject.has(AppConstants.KEY_SERVICES)) {
                servicesJsonArray = jsonObject.getAsJsonArray(AppConstants.KEY_SERVICES);
            }

            // License entries are only collected and sorted here; their rows come from
            // buildLicenseAndKitRows.
            if(null != licensesJsonArray) {

                JsonArray countrySpecificJsonArray;
                for (int i = 0; i < licensesJsonArray.size(); i++) {

                    JsonObject record = licensesJsonArray.get(i).getAsJsonObject();

                    // A record with neither the user's country nor "international" throws here,
                    // which ends the whole parse in the outer catch.
                    if (record.has(country)) {
                        countrySpecificJsonArray = record.get(country).getAsJsonArray();
                    } else {
                        countrySpecificJsonArray = record.get("international").getAsJsonArray();
                    }

                    String name = "";
                    String priceText = "";
                    String alternatePriceText = "";
                    String priceNote = "";
                    String discountText = "";
                    String discountNote = "";

                    // Each object in the per-country array carries one field; the else-if chain
                    // takes the first matching key per object, so an object holding both name and
                    // price yields only the name.
                    for (int j = 0; j < countrySpecificJsonArray.size(); j++) {

                        JsonObject obj = countrySpecificJsonArray.get(j).getAsJsonObject();
                        // Mapping used by the rows: priceNote receives the currency, discountText
                        // the VAT rate, and discountNote the product code; addProductRow reads
                        // them in that role.
                        if (obj.has(AppConstants.KEY_NAME)) {
                            name = obj.get(AppConstants.KEY_NAME).getAsString();
                        } else if (obj.has(AppConstants.KEY_PRICE)) {
                            priceText = obj.get(AppConstants.KEY_PRICE).getAsString();
                        } else if (obj.has(AppConstants.KEY_ALTERNATE_PRICE)) {
                            alternatePriceText = obj.get(AppConstants.KEY_ALTERNATE_PRICE).getAsString();
                        } else if (obj.has(AppConstants.KEY_CURRENCY)) {
                            priceNote = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                        } else if (obj.has(AppConstants.KEY_VAT)) {
                            discountText = obj.get(AppConstants.KEY_VAT).getAsString();
                        } else if (obj.has(AppConstants.KEY_PRODUCT_CODE)) {
                            discountNote = obj.get(AppConstants.KEY_PRODUCT_CODE).getAsString();
                        }

                    }

                    // Records without a name for the chosen country are left out of the section.
                    if(!("".equals(name))) {

                        // Id, sort order, input type and Gold-selectable flag are required on
                        // every named record; a missing one throws and ends the parse.
                        String id = record.get(AppConstants.KEY_ID).getAsString();
                        String sortOrder = record.get(AppConstants.KEY_SORT_ORDER).getAsString();
                        String info = record.get(AppConstants.KEY_INPUT_TYPE).getAsString();
                        // Only the exact lowercase string "true" enables Gold selection; "True" or
                        // a JSON boolean printed differently counts as false.
                        boolean enabled = "true".equals(record.get(AppConstants.KEY_GOLD_SELECTABLE).getAsString());
                        ProductEntry licenseItem = new ProductEntry();
                        licenseItem.licenseId = id;
                        licenseItem.name = name;
                        licenseItem.priceText = priceText;
                        licenseItem.sortOrder = sortOrder;
                        licenseItem.country = country;
                        licenseItem.alternatePrice = alternatePriceText;
                        licenseItem.priceNote = priceNote;
                        licenseItem.discountText = discountText;
                        licenseItem.discountNote = discountNote;
                        licenseItem.infoText = info;
                        licenseItem.enabled = enabled;

                        licenseItems.add(licenseItem);
                    }
                }

                // Descending by sortOrder through ProductEntry.compareTo.
                Collections.sort(licenseItems);
            }

            // Kits are collected and sorted like licenses; their rows are built by
            // buildLicenseAndKitRows, ordered by owned and missing license.
            if(null != kitsJsonArray) {

                JsonArray countrySpecificJsonArray;
                for (int i = 0; i < kitsJsonArray.size(); i++) {

                    JsonObject record = kitsJsonArray.get(i).getAsJsonObject();

                    if (record.has(country)) {
                        countrySpecificJsonArray = record.get(country).getAsJsonArray();
                    } else {
                        countrySpecificJsonArray = record.get("international").getAsJsonArray();
                    }

                    String extra = "";
                    // Optional extra text, shown in parentheses after the kit name by
                    // addProductRow.
                    if (record.has(AppConstants.KEY_EXTRA)) {
                        extra = record.get(AppConstants.KEY_EXTRA).getAsString();
                    }

                    String name = "";
                    String priceText = "";
                    String alternatePriceText = "";
                    String priceNote = "";
                    String discountText = "";
                    String discountNote = "";

                    for (int j = 0; j < countrySpecificJsonArray.size(); j++) {

                        JsonObject obj = countrySpecificJsonArray.get(j).getAsJsonObject();
                        if (obj.has(AppConstants.KEY_NAME)) {
                            name = obj.get(AppConstants.KEY_NAME).getAsString();
                        } else if (obj.has(AppConstants.KEY_PRICE)) {
                            priceText = obj.get(AppConstants.KEY_PRICE).getAsString();
                        } else if (obj.has(AppConstants.KEY_ALTERNATE_PRICE)) {
                            alternatePriceText = obj.get(AppConstants.KEY_ALTERNATE_PRICE).getAsString();
                        } else if (obj.has(AppConstants.KEY_CURRENCY)) {
                            priceNote = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                        } else if (obj.has(AppConstants.KEY_VAT)) {
                            discountText = obj.get(AppConstants.KEY_VAT).getAsString();
                        } else if (obj.has(AppConstants.KEY_PRODUCT_CODE)) {
                            discountNote = obj.get(AppConstants.KEY_PRODUCT_CODE).getAsString();
                        }

                    }

                    if(!("".equals(name))) {

                        String id = record.get(AppConstants.KEY_ID).getAsString();
                        String sortOrder = record.get(AppConstants.KEY_SORT_ORDER).getAsString();
                        String info = record.get(AppConstants.KEY_INPUT_TYPE).getAsString();
                        boolean enabled = "true".equals(record.get(AppConstants.KEY_GOLD_SELECTABLE).getAsString());
                        ProductEntry kitItem = new ProductEntry();
                        kitItem.licenseId = id;
                        kitItem.name = name;
                        kitItem.priceText = priceText;
                        kitItem.sortOrder = sortOrder;
                        kitItem.country = country;
                        kitItem.alternatePrice = alternatePriceText;
                        kitItem.priceNote = priceNote;
                        kitItem.discountText = discountText;
                        kitItem.discountNote = discountNote;
                        kitItem.extraText = extra;
                        kitItem.infoText = info;
                        kitItem.enabled = enabled;

                        kitItems.add(kitItem);
                    }
                }

                // Sorting here sets the order in which buildLicenseAndKitRows visits kits of owned
                // and of missing licenses.
                Collections.sort(kitItems);
            }

            if(null != accessoriesJsonArray) {

                JsonArray countrySpecificJsonArray;
                for (int i = 0; i < accessoriesJsonArray.size(); i++) {

                    JsonObject record = accessoriesJsonArray.get(i).getAsJsonObject();

                    // The products field is a comma-separated list; an accessory is kept only if
                    // one of its entries equals AppConstants.CURRENT_PRODUCT exactly, so "A, B"
                    // with a space yields " B", which does not match "B".
                    String associatedProductId = record.get(AppConstants.KEY_PRODUCTS).getAsString();
                    String[] myArray = associatedProductId.split(",");
                    List<String> associatedProductIdList = new ArrayList<String>(Arrays.asList(myArray));

                    // Accessories tied to other products are skipped before their per-country data
                    // is read.
                    if(associatedProductIdList.contains(AppConstants.CURRENT_PRODUCT)) {

                        if (record.has(country)) {
                            countrySpecificJsonArray = record.get(country).getAsJsonArray();
                        } else {
                            countrySpecificJsonArray = record.get("international").getAsJsonArray();
                        }

                        String name = "";
                        String priceText = "";
                        String alternatePriceText = "";
                        String priceNote = "";
                        String discountText = "";
                        String discountNote = "";

                        for (int j = 0; j < countrySpecificJsonArray.size(); j++) {

                            JsonObject obj = countrySpecificJsonArray.get(j).getAsJsonObject();
                            if (obj.has(AppConstants.KEY_NAME)) {
                                name = obj.get(AppConstants.KEY_NAME).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRICE)) {
                                priceText = obj.get(AppConstants.KEY_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_ALTERNATE_PRICE)) {
                                alternatePriceText = obj.get(AppConstants.KEY_ALTERNATE_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_CURRENCY)) {
                                priceNote = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                            } else if (obj.has(AppConstants.KEY_VAT)) {
                                discountText = obj.get(AppConstants.KEY_VAT).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRODUCT_CODE)) {
                                discountNote = obj.get(AppConstants.KEY_PRODUCT_CODE).getAsString();
                            }

                        }

                        if (!("".equals(name))) {

                            String id = record.get(AppConstants.KEY_ID).getAsString();
                            String sortOrder = record.get(AppConstants.KEY_SORT_ORDER).getAsString();
                            String info = record.get(AppConstants.KEY_INPUT_TYPE).getAsString();
                            boolean enabled = "true".equals(record.get(AppConstants.KEY_GOLD_SELECTABLE).getAsString());
                            ProductEntry accessoryItem = new ProductEntry();
                            accessoryItem.licenseId = id;
                            accessoryItem.name = name;
                            accessoryItem.priceText = priceText;
                            accessoryItem.sortOrder = sortOrder;
                            accessoryItem.country = country;
                            accessoryItem.alternatePrice = alternatePriceText;
                            accessoryItem.priceNote = priceNote;
                            accessoryItem.discountText = discountText;
                            accessoryItem.discountNote = discountNote;
                            accessoryItem.infoText = info;
                            accessoryItem.enabled = enabled;

                            accessoryItems.add(accessoryItem);
                        }
                    }
                }

                // Sorted on the worker thread before the row-adding runnable is posted, so the
                // main thread sees the final order.
                Collections.sort(accessoryItems);

                // Rows are added on the main thread; since prepareTables posted the headers
                // earlier, these rows land after the header.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // populate the accessories table
                        for (int i = 0; i < accessoryItems.size(); i++) {

                            ProductEntry thisItem = accessoryItems.get(i);

                            // Accessories are always enabled (keepEnabled true) and pass no extra
                            // text; discountText and discountNote serve as VAT rate and product
                            // code.
                            addProductRow(thisItem.name, thisItem.priceText, thisItem.priceNote, thisItem.licenseId, accessoriesTable, true, thisItem.discountText, thisItem.discountNote, "", thisItem.infoText, thisItem.enabled);
                        }

                        // This section's flag is set after its rows are added; the check below
                        // runs the final pass only when the other four are also set.
                        accessoriesLoaded = true;

                        // Whichever of the sections finishes last runs updateTableBackgrounds and
                        // dismisses the wait dialog.
                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {

                            // All tables loaded - hide "Please wait" dialog on the main thread
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Rounds the last row of each table and makes all tables and
                                    // the order button visible.
                                    updateTableBackgrounds();

                                    // The dialog may already have been dismissed by
                                    // buildLicenseAndKitRows, so it is checked first.
                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }

                    }
                });

            }

            // Consumables follow the same product filter, sorting and posting steps as
            // accessories.
            if(null != consumablesJsonArray) {

                JsonArray countrySpecificJsonArray;
                for (int i = 0; i < consumablesJsonArray.size(); i++) {

                    JsonObject record = consumablesJsonArray.get(i).getAsJsonObject();

                    String associatedProductId = record.get(AppConstants.KEY_PRODUCTS).getAsString();
                    String[] myArray = associatedProductId.split(",");
                    List<String> associatedProductIdList = new ArrayList<String>(Arrays.asList(myArray));

                    // Only consumables whose product list contains the current product are kept.
                    if(associatedProductIdList.contains(AppConstants.CURRENT_PRODUCT)) {

                        if (record.has(country)) {
                            countrySpecificJsonArray = record.get(country).getAsJsonArray();
                        } else {
                            countrySpecificJsonArray = record.get("international").getAsJsonArray();
                        }

                        String name = "";
                        String priceText = "";
                        String alternatePriceText = "";
                        String priceNote = "";
                        String discountText = "";
                        String discountNote = "";

                        for (int j = 0; j < countrySpecificJsonArray.size(); j++) {

                            JsonObject obj = countrySpecificJsonArray.get(j).getAsJsonObject();
                            if (obj.has(AppConstants.KEY_NAME)) {
                                name = obj.get(AppConstants.KEY_NAME).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRICE)) {
                                priceText = obj.get(AppConstants.KEY_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_ALTERNATE_PRICE)) {
                                alternatePriceText = obj.get(AppConstants.KEY_ALTERNATE_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_CURRENCY)) {
                                priceNote = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                            } else if (obj.has(AppConstants.KEY_VAT)) {
                                discountText = obj.get(AppConstants.KEY_VAT).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRODUCT_CODE)) {
                                discountNote = obj.get(AppConstants.KEY_PRODUCT_CODE).getAsString();
                            }

                        }

                        if (!("".equals(name))) {

                            String id = record.get(AppConstants.KEY_ID).getAsString();
                            String sortOrder = record.get(AppConstants.KEY_SORT_ORDER).getAsString();
                            String info = record.get(AppConstants.KEY_INPUT_TYPE).getAsString();
                            boolean enabled = "true".equals(record.get(AppConstants.KEY_GOLD_SELECTABLE).getAsString());
                            ProductEntry consumableItem = new ProductEntry();
                            consumableItem.licenseId = id;
                            consumableItem.name = name;
                            consumableItem.priceText = priceText;
                            consumableItem.sortOrder = sortOrder;
                            consumableItem.country = country;
                            consumableItem.alternatePrice = alternatePriceText;
                            consumableItem.priceNote = priceNote;
                            consumableItem.discountText = discountText;
                            consumableItem.discountNote = discountNote;
                            consumableItem.infoText = info;
                            consumableItem.enabled = enabled;

                            consumableItems.add(consumableItem);
                        }
                    }
                }

                Collections.sort(consumableItems);

                // Adds consumable rows on the main thread, then sets consumablesLoaded and checks
                // the other flags.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // populate the consumables table
                        for (int i = 0; i < consumableItems.size(); i++) {

                            ProductEntry thisItem = consumableItems.get(i);

                            addProductRow(thisItem.name, thisItem.priceText, thisItem.priceNote, thisItem.licenseId, consumablesTable, true, thisItem.discountText, thisItem.discountNote, "", thisItem.infoText, thisItem.enabled);
                        }

                        // Set only after every consumable row has been added.
                        consumablesLoaded = true;

                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {

                            // All tables loaded - hide "Please wait" dialog on the main thread
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    updateTableBackgrounds();

                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }

                    }
                });

            }

            // Services follow the same steps, with an extra country rule by service kind.
            if(null != servicesJsonArray) {

                JsonArray countrySpecificJsonArray;
                for (int i = 0; i < servicesJsonArray.size(); i++) {

                    JsonObject record = servicesJsonArray.get(i).getAsJsonObject();

                    String associatedProductId = record.get(AppConstants.KEY_PRODUCTS).getAsString();
                    // The kind field is required on every service record, even those later dropped
                    // by the product filter.
                    String associatedProductKind = record.get(AppConstants.KEY_KIND).getAsString();

                    // These services are not offered in New Zealand and Australia
                    if(AppConstants.RESTRICTED_SERVICE.equals(associatedProductKind) || AppConstants.GUARANTEE_EXTENSION.equals(associatedProductKind)) {
                        // For NZ and AU users, services of the two listed kinds are skipped before
                        // the product filter is even checked.
                        if("NZ".equalsIgnoreCase(user.getCountry()) || "AU".equalsIgnoreCase(user.getCountry())) {
                            continue;
                        }
                    }

                    String[] myArray = associatedProductId.split(",");
                    List<String> associatedProductIdList = new ArrayList<String>(Arrays.asList(myArray));

                    // Services not tied to the current product are skipped.
                    if(associatedProductIdList.contains(AppConstants.CURRENT_PRODUCT)) {

                        if (record.has(country)) {
                            countrySpecificJsonArray = record.get(country).getAsJsonArray();
                        } else {
                            countrySpecificJsonArray = record.get("international").getAsJsonArray();
                        }

                        String name = "";
                        String priceText = "";
                        String alternatePriceText = "";
                        String priceNote = "";
                        String discountText = "";
                        String discountNote = "";

                        for (int j = 0; j < countrySpecificJsonArray.size(); j++) {

                            JsonObject obj = countrySpecificJsonArray.get(j).getAsJsonObject();
                            if (obj.has(AppConstants.KEY_NAME)) {
                                name = obj.get(AppConstants.KEY_NAME).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRICE)) {
                                priceText = obj.get(AppConstants.KEY_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_ALTERNATE_PRICE)) {
                                alternatePriceText = obj.get(AppConstants.KEY_ALTERNATE_PRICE).getAsString();
                            } else if (obj.has(AppConstants.KEY_CURRENCY)) {
                                priceNote = obj.get(AppConstants.KEY_CURRENCY).getAsString();
                            } else if (obj.has(AppConstants.KEY_VAT)) {
                                discountText = obj.get(AppConstants.KEY_VAT).getAsString();
                            } else if (obj.has(AppConstants.KEY_PRODUCT_CODE)) {
                                discountNote = obj.get(AppConstants.KEY_PRODUCT_CODE).getAsString();
                            }

                        }

                        if (!("".equals(name))) {

                            String id = record.get(AppConstants.KEY_ID).getAsString();
                            String sortOrder = record.get(AppConstants.KEY_SORT_ORDER).getAsString();
                            String info = record.get(AppConstants.KEY_INPUT_TYPE).getAsString();
                            boolean enabled = "true".equals(record.get(AppConstants.KEY_GOLD_SELECTABLE).getAsString());
                            ProductEntry serviceItem = new ProductEntry();
                            serviceItem.licenseId = id;
                            serviceItem.name = name;
                            serviceItem.priceText = priceText;
                            serviceItem.sortOrder = sortOrder;
                            serviceItem.country = country;
                            serviceItem.alternatePrice = alternatePriceText;
                            serviceItem.priceNote = priceNote;
                            serviceItem.discountText = discountText;
                            serviceItem.discountNote = discountNote;
                            serviceItem.infoText = info;
                            serviceItem.enabled = enabled;

                            serviceItems.add(serviceItem);
                        }
                    }
                }

                Collections.sort(serviceItems);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // populate the services table
                        for (int i = 0; i < serviceItems.size(); i++) {

                            ProductEntry thisItem = serviceItems.get(i);

                            // Service rows are enabled; checkbox-type services marked
                            // Gold-selectable join licenseCheckBoxes through addProductRow.
                            addProductRow(thisItem.name, thisItem.priceText, thisItem.priceNote, thisItem.licenseId, servicesTable, true, thisItem.discountText, thisItem.discountNote, "", thisItem.infoText, thisItem.enabled);
                        }

                        // Add the Gold package row
                        if(!("NZ".equalsIgnoreCase(user.getCountry()) || "AU".equalsIgnoreCase(user.getCountry()))) {
                            // The Gold row is added only when at least one service row exists and
                            // the user is not in NZ or AU; it is inserted at index 1, above the
                            // service rows.
                            if (serviceItems.size() > 0) {
                                addGoldPackageRow();
                            }
                        }

                        // Set after the Gold row, so the final background pass sees it.
                        servicesLoaded = true;

                        if(licensesLoaded && kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {

                            // All tables loaded - hide "Please wait" dialog on the main thread
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    updateTableBackgrounds();

                                    if (pleaseWaitDialog.isShowing()) {
                                        try {
                                            pleaseWaitDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }

                    }
                });

            }

        } catch (Exception e) {
            // Any exception during parsing, including a malformed record, ends here; sections
            // already posted still add their rows.
            e.printStackTrace();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The dialog's only button dismisses it and finishes the hosting activity.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    String title = getActivity().getResources().getString(R.string.analysis_back_title);
                    String message = getString(R.string.generic_connection_to_microservice_error);

                    alertDialogBuilder
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                // Closing leaves the whole order screen, not just the dialog.
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();
                                    // Back to previous screen
                                    getActivity().finish();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }

    }

    /**
     * Runs on a worker thread. Adds the headers (once per load), fetches and decrypts the
     * catalogue, or reads the bundled asset in demo mode, parses it, and finally posts
     * buildLicenseAndKitRows with the license maps, even when the fetch or parse failed.
     */
    private void parseFtpAnalysisFileAndAddItToTheTableLayout(final HashMap licensesMissing, final HashMap licensesOwned) {

        try {

            // Skipped while a load is already under way, so a repeated catalogue step does not add
            // a second set of headers.
            if (!loadingInProgress) {
                prepareTables();
            }

            if(!AppConstants.demoMode) {

                // The catalogue request has its own username format and key "c"; the encrypted
                // value is the only field in the JSON body.
                String username = AppConstants.formatCatalogueRequest(sessionManager.getUser().getmUsername());

                HttpURLConnection urlConnection;

                String asHex = AesCrypto.encrypt(username);

                JsonObject jsonObjectLicense = new JsonObject();
                jsonObjectLicense.addProperty("c", asHex);
                byte[] postDataLicense = jsonObjectLicense.toString().getBytes(StandardCharsets.UTF_8);

                URL url = new URL("http://services.example:1342/c3");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Same timeout values as the license request; a timeout here lands in the generic
                // catch below.
                urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
                urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // Set the basic authentication header
                String credentials = "ORDERS_SERVICE_USER:ORDERS_SERVICE_PASSWORD";
                String encodedCredentials = new String(Base64Codec.encode(credentials.getBytes()));
                urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);

                // Send the request
                OutputStream wr = urlConnection.getOutputStream();
                wr.write(postDataLicense);

                // The message is not kept; the call only triggers reading of the response status.
                urlConnection.getResponseMessage();

                int responseCode = urlConnection.getResponseCode();

                // Only HTTP 200 leads to parsing; other codes are logged and a
                // MicroserviceErrorTask is posted.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer response = new StringBuffer();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }

                    in.close();

                    // Parsing happens on this same worker thread, so the item lists are filled
                    // before the buildLicenseAndKitRows runnable below is posted.
                    parseMetadataAndBuildSections(AesCrypto.decrypt(response.toString()));

                } else {
                    FileLogger.logError("OrdersFragment", "TEST_CATALOGUE catalogue responseCode = " + responseCode);

                    // MicroserviceErrorTask receives this fragment and runs on the main thread.
                    mainHandler.post(new MicroserviceErrorTask(this));
                }
            } else {

                // Demo mode reads the catalogue from a bundled asset and parses it the same way as
                // a server reply.
                String mockResponse = AppConstants.readAssetFile(getActivity(), "metadata_products_v3.json");

                parseMetadataAndBuildSections(mockResponse);

            }
        }
        catch (Exception e) {
            e.printStackTrace();

            // Network, decrypt and asset-read failures post MicroserviceErrorDialogTask;
            // exceptions inside the metadata parser are handled by that parser itself.
            mainHandler.post(new MicroserviceErrorDialogTask(this));
        }

        // Posted after the try block, so license and kit rows are attempted even after a failure,
        // using whatever licenseItems and kitItems hold at that point.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                buildLicenseAndKitRows(licensesMissing, licensesOwned);
            }
        });
    }

    /**
     * Runs on the main thread. Adds one checkbox row per missing license found in the catalogue
     * (or an all-owned row when none is missing), then kit rows: kits of owned licenses enabled
     * first, then kits of missing licenses greyed out.
     */
    private void buildLicenseAndKitRows(HashMap licensesMissing, HashMap licensesOwned) {

        // Only missing licenses get rows, since they are the ones the user can buy.
        int missingCount = licensesMissing.size();
        if (missingCount > 0) {

            noLicensesOwned = false;

            int index = 0;
            // HashMap order decides the order of license rows; it is not the catalogue sort order.
            for (Object entry : licensesMissing.entrySet()) {

                Map.Entry mapElement = (Map.Entry) entry;

                ProductEntry licenseItem = null;
                // Linear search over the sorted catalogue licenses; ids are compared exactly,
                // including case.
                for (ProductEntry item : licenseItems) {
                    if (item.licenseId.equals(mapElement.getKey())) {
                        licenseItem = item;
                        break;
                    }
                }

                // The last license row gets the rounded corners
                if (index == missingCount - 1) {

                    // The last missing license passes true so its row gets rounded corners. The
                    // index counts unmatched entries too, so if the last entry has no catalogue
                    // data no row is passed true here.
                    if(null != licenseItem) {

                        // "-1" is the only quantity addLicenseRow acts on; the catalogue VAT rate
                        // and product code go into the last two arguments.
                        addLicenseRow(licenseItem.name, "-1", licenseItem.licenseId, licenseItem.priceText, licenseItem.priceNote, true, licenseItem.discountText, licenseItem.discountNote);

                    } else {

                        FileLogger.logError("OrdersFragment", "ERROR: no info found for license " + (String) mapElement.getKey());

                    }

                } else if(null != licenseItem) {

                    addLicenseRow(licenseItem.name, "-1", licenseItem.licenseId, licenseItem.priceText, licenseItem.priceNote, false, licenseItem.discountText, licenseItem.discountNote);

                } else {

                    FileLogger.logError("OrdersFragment", "ERROR: no info found for license " + (String) mapElement.getKey());

                }

                index++;
            }

        } else {

            // With no missing license, a single informational row replaces the checkbox list.
            noLicensesOwned = true;
            addAllLicensesOwnedRow();

        }

        // Dismissed here, whether or not the other sections have finished.
        if (pleaseWaitDialog.isShowing()) {
            try {
                pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // License rows are complete; the kit rows below run in the same main-thread pass.
        licensesLoaded = true;

        // kitsLoaded is set further down in this method, so when prepareTables reset the flags for
        // this load this test is false here, and the final step is posted from the check at the
        // end instead.
        if(kitsLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
            mainHandler.post(new PostLoadCleanupTask(this));
        }

        // Kits of owned licenses first (catalogue order), then the ones of missing licenses
        HashMap licensesOwnedCopy = new LinkedHashMap();
        // LinkedHashMaps keep insertion order, which is the row order for owned kits, then missing
        // ones.
        HashMap licensesOwnedMissingCopy = new LinkedHashMap();

        // Kits whose id matches an owned license are taken in catalogue order. Example: owned {A,
        // B} and kits sorted [B, C, A] give the order B, A.
        for (int j = 0; j < kitItems.size(); j++) {
            ProductEntry kitItem = kitItems.get(j);
            String key = kitItem.licenseId;
            String value = kitItem.name;
            if(licensesOwned.containsKey(key)) {
                licensesOwnedCopy.put(key, value);
            }
        }

        // Owned licenses without a kit are appended after; their lookup below finds no kit and
        // only logs an error.
        if(licensesOwned.size() > 0) {
            for (Object entry : licensesOwned.entrySet()) {

                Map.Entry mapElement = (Map.Entry) entry;

                String licenseId;
                licenseId = mapElement.getKey().toString();
                if(!licensesOwnedCopy.containsKey(licenseId)) {
                    licensesOwnedCopy.put(licenseId, mapElement.getValue().toString());
                }

            }
        }

        // Same step for missing licenses, again in catalogue order of the kits.
        for (int j = 0; j < kitItems.size(); j++) {
            ProductEntry kitItem = kitItems.get(j);
            String key = kitItem.licenseId;
            String value = kitItem.name;
            if(licensesMissing.containsKey(key)) {
                licensesOwnedMissingCopy.put(key, value);
            }
        }

        // Missing licenses without a kit are appended last; no row is added for them.
        if(licensesMissing.size() > 0) {
            for (Object entry : licensesMissing.entrySet()) {

                Map.Entry mapElement = (Map.Entry)entry;

                String licenseId;
                licenseId= mapElement.getKey().toString();
                if(!licensesOwnedMissingCopy.containsKey(licenseId)) {
                    licensesOwnedMissingCopy.put(licenseId, mapElement.getValue().toString() );
                }

            }
        }

        // Rows for owned licenses pass keepEnabled true, so their + button works without a license
        // in the cart.
        if(licensesOwnedCopy.size() > 0) {
            for (Object entry : licensesOwnedCopy.entrySet()) {

                Map.Entry mapElement = (Map.Entry) entry;

                String licenseId;
                licenseId = mapElement.getKey().toString();

                ProductEntry kitItem = null;
                for (ProductEntry item : kitItems) {
                    if (item.licenseId.equals(licenseId)) {
                        kitItem = item;
                        break;
                    }
                }

                // The kit's licenseId is the same id as the license, which is how a kit row is
                // matched to its license here and in the + button check.
                if(null != kitItem) {

                    // Kits pass their extra text and input type, so a kit can show a counter or a
                    // single checkbox.
                    addProductRow(kitItem.name, kitItem.priceText,kitItem.priceNote, kitItem.licenseId, kitsTable, true, kitItem.discountText, kitItem.discountNote, kitItem.extraText, kitItem.infoText, kitItem.enabled);

                } else {

                    FileLogger.logError("OrdersFragment", "ERROR: no kit found for license " + licenseId);

                }
            }
        }

        // Kits of missing licenses are added greyed out (keepEnabled false); their + button works
        // only once the matching license is in the cart.
        if(licensesOwnedMissingCopy.size() > 0) {
            for (Object entry : licensesOwnedMissingCopy.entrySet()) {

                Map.Entry mapElement = (Map.Entry) entry;

                String licenseId;
                licenseId = mapElement.getKey().toString();

                ProductEntry kitItem = null;
                for (ProductEntry item : kitItems) {
                    if (item.licenseId.equals(licenseId)) {
                        kitItem = item;
                        break;
                    }
                }

                if(null != kitItem) {

                    addProductRow(kitItem.name, kitItem.priceText,kitItem.priceNote, kitItem.licenseId, kitsTable, false, kitItem.discountText, kitItem.discountNote, kitItem.extraText, kitItem.infoText, kitItem.enabled);

                } else {

                    FileLogger.logError("OrdersFragment", "ERROR: no info found for license " + licenseId);

                }
            }
        }

        // Both license and kit sections are complete at this point.
        kitsLoaded = true;

        // When the other sections are already loaded, a PostLoadCleanupAltTask is posted for this
        // fragment.
        if(licensesLoaded && accessoriesLoaded && consumablesLoaded && servicesLoaded) {
            mainHandler.post(new PostLoadCleanupAltTask(this));
        }
    }

    /**
     * Adds one license checkbox row when quantity is "-1"; any other value adds nothing.
     * keepEnabled here selects the rounded background for the last row. Checking adds a
     * single-unit cart entry under id + "_LICENSE"; unchecking removes it, after a confirmation
     * when the license's kit is also in the cart.
     */
    private void addLicenseRow(String name, String quantity, String productId, String priceText,String priceContent, boolean keepEnabled, String vatText, String vatContent) {

        if("-1".equals(quantity)) {

            TableRow row = new TableRow(getActivity());

            TableRow.LayoutParams tableRowLayoutParams =
                    new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);

            // Span of 2 cells lets the checkbox stretch across the table width.
            tableRowLayoutParams.span = columnCount - 1;

            int backgroundResource = keepEnabled ? R.drawable.border_rectangle_doc_full_row_rounded_corners
                    : R.drawable.border_rectangle_doc_full_row;

            CheckBox licenseCheckBox = new CheckBox(getActivity());
            // Same width as the section titles, so text lines up under the header.
            licenseCheckBox.setWidth((int) (columnWidth * 1.5) + labelWidth);
            licenseCheckBox.setMinHeight((int) (40 * density));
            licenseCheckBox.setGravity(Gravity.CENTER_VERTICAL);
            licenseCheckBox.setTextColor(Color.parseColor("#6e8285"));
            licenseCheckBox.setTextSize(20);
            licenseCheckBox.setText(name);
            licenseCheckBox.setBackgroundResource(backgroundResource);
            licenseCheckBox.setPadding(10, 0, 10, 0);
            TooltipCompat.setTooltipText(licenseCheckBox, name);
            licenseCheckBox.setTypeface(typeface);
            licenseCheckBox.setLayoutParams(tableRowLayoutParams);
            // The "_LICENSE" suffix keeps the license key apart from its kit's key, e.g. "PH" for
            // the kit and "PH_LICENSE" for the license.
            licenseCheckBox.setTag(productId + "_LICENSE");

            // Restores the checked state from a restored cart; set before the listener is
            // attached, so restoring does not add a second entry.
            if(selectedKits.containsKey(licenseCheckBox.getTag().toString())) {
                licenseCheckBox.setChecked(true);
            }

            licenseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Adds or replaces the license entry with quantity -1; the catalogue price,
                    // currency, VAT rate and product code are copied in.
                    if (isChecked) {

                        CartItem cartItem = new CartItem();
                        cartItem.productCode = licenseCheckBox.getTag().toString();
                        cartItem.productName = name;
                        cartItem.priceText = priceText;
                        cartItem.quantity = -1;
                        cartItem.currency = priceContent;
                        cartItem.vatRate = vatText;
                        cartItem.productId = vatContent;

                        // The key is the checkbox tag, so checking the same license twice keeps a
                        // single entry.
                        selectedKits.put(licenseCheckBox.getTag().toString(), cartItem);

                       // Each cart change rewrites the stored JSON so the cart survives a new
                       // fragment instance.
                       AppConstants.cartJson = gson.toJson(selectedKits);

                       orderButton.setText("(" + selectedKits.size() + ")");
                    } else {

                        // The bare id is the kit key; if that kit is in the cart, removing the
                        // license asks first and then removes both.
                        String myId = licenseCheckBox.getTag().toString().replace("_LICENSE","");
                        // Without the kit in the cart, the license is removed at once in the else
                        // branch.
                        if(selectedKits.containsKey(myId)) {

                            // Removing the license also removes its kits from the order
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder
                                    .setTitle(getResources().getString(R.string.analysis_back_title))
                                    .setMessage(getString(R.string.removing_kit_and_license))
                                    .setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Removes the license entry, then the kit entry; the
                                            // kit's quantity, floored at 0 for a checkbox kit
                                            // stored as -1, is subtracted from
                                            // AppConstants.kitBoxesInOrder. Example: 3 kit boxes
                                            // leave the counter 3 lower.
                                            selectedKits.remove(licenseCheckBox.getTag().toString());
                                            AppConstants.kitBoxesInOrder -= Math.max(0, selectedKits.remove(licenseCheckBox.getTag().toString().replace("_LICENSE","")).quantity);

                                            AppConstants.cartJson = gson.toJson(selectedKits);

                                            // Count and stored JSON are refreshed after both
                                            // removals.
                                            orderButton.setText("(" + selectedKits.size() + ")");

                                            // Reset the quantity shown for the kit of this license
                                            boolean breakFlag = false;
                                            // Scans the kit rows after the header for the quantity
                                            // view tagged with the bare id and resets its text to
                                            // "0", so the counter matches the cart again.
                                            for(int i=1; i < kitsTable.getChildCount(); i++) {
                                                TableRow row = (TableRow) kitsTable.getChildAt(i);
                                                for(int j=0; j<row.getChildCount(); j++) {
                                                    // The last child of a kit row is the horizontal
                                                    // layout holding the -, quantity and + views; only
                                                    // the quantity view carries the product id tag.
                                                    LinearLayout linearLayout = (LinearLayout) row.getChildAt(row.getChildCount() - 1);
                                                    for(int k=0; k < linearLayout.getChildCount(); k++ ) {
                                                        View view = linearLayout.getChildAt(k);
                                                        // Tag matching uses the bare id; the first match
                                                        // ends all three loops through breakFlag.
                                                        if (view.getTag() != null && view.getTag().equals(licenseCheckBox.getTag().toString().replace("_LICENSE", ""))) {
                                                            try {
                                                                TextView textView = (TextView) view;

                                                                textView.setText("0");

                                                                breakFlag = true;

                                                                break;
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                    if(breakFlag) {
                                                        break;
                                                    }
                                                }
                                                if(breakFlag) {
                                                    break;
                                                }
                                            }

                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelling re-checks the box, which fires this
                                            // listener again with isChecked true and puts the
                                            // license entry back into the cart.
                                            licenseCheckBox.setChecked(true);
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }
                        else {
                            // No kit in the cart: the license entry is dropped without a dialog.
                            selectedKits.remove(licenseCheckBox.getTag().toString());

                            AppConstants.cartJson = gson.toJson(selectedKits);

                            orderButton.setText("(" + selectedKits.size() + ")");

                        }

                    }

                }
            });

            "".equals(priceText);

            // The checkbox carries the row's background, which is why updateTableBackgrounds
            // styles child 0 of the last license row.
            row.addView(licenseCheckBox);
            licensesTable.addView(row);

        }
    }

    /**
     * Shown instead of license rows when no license is missing; spans two cells like the checkbox
     * rows.
     */
    private void addAllLicensesOwnedRow() {
        TableRow instructionsRow = new TableRow(getActivity());
        TableRow.LayoutParams instructionsRowTableRowLayoutParams =
                new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);

        instructionsRowTableRowLayoutParams.span = columnCount - 1;

        TextView instructionsTextView = new TextView(getActivity());
        instructionsTextView.setWidth((int)(columnWidth * 1.5) + labelWidth);
        instructionsTextView.setHeight((int) (40 * density));
        instructionsTextView.setGravity(Gravity.CENTER_VERTICAL);
        instructionsTextView.setTextColor(Color.parseColor("#6e8285"));
        instructionsTextView.setTextSize(20);
        String instructions = getString(R.string.all_licenses_owned);

        instructionsTextView.setText(instructions);

        // Styled as the last row, since it is the only row under the licenses header.
        instructionsTextView.setBackgroundResource(R.drawable.border_rectangle_doc_last_row);
        instructionsTextView.setTypeface(typeface);
        instructionsTextView.setPadding(10, 0, 10, 0);
        instructionsTextView.setLayoutParams(instructionsRowTableRowLayoutParams);

        instructionsRow.addView(instructionsTextView);
        licensesTable.addView(instructionsRow);
    }

    /**
     * Adds the Gold package row directly under the services header: a name cell that opens a
     * description dialog and, outside NZ and AU, a select-all checkbox for the Gold-selectable
     * checkbox rows.
     */
    private void addGoldPackageRow() {
        String buttonString = getString(R.string.gold_package);

        TableRow row = new TableRow(getActivity());
        // Built with the plain row background; updateTableBackgrounds changes only the last row of
        // the table, and this row sits right below the header.
        row.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView nameTextView = new TextView(getActivity());
        nameTextView.setWidth(columnWidth);
        nameTextView.setMinHeight((int) (40 * density));
        nameTextView.setGravity(Gravity.CENTER_VERTICAL);
        nameTextView.setTextColor(Color.parseColor("#FFD700"));
        nameTextView.setTextSize(20);

        nameTextView.setText(Html.fromHtml("<b>" + buttonString + "</b>"));

        nameTextView.setCompoundDrawablePadding(10);
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getDrawable(R.drawable.ic_action_info_lite), null);
        nameTextView.setBackgroundResource(R.drawable.right_border_dark_gray);
        nameTextView.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(nameTextView, buttonString);
        nameTextView.setTypeface(null, Typeface.BOLD);

        // Tapping the name opens a dialog titled with the package name plus the "annual" label.
        nameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mObjectString = buttonString + " " + getString(R.string.annual);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setTitle(mObjectString)
                        .setMessage(getString(R.string.gold_learn_more))
                        .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismiss dialog
                                dialog.dismiss();

                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });

        LinearLayout tableLinearLayout = new LinearLayout(getActivity());
        tableLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        tableLinearLayout.setGravity(Gravity.CENTER);


        // Callers already skip NZ and AU, so this check also leaves selectAllCheckBox null for
        // those users if the method is reached by another path.
        if(!"NZ".equalsIgnoreCase(user.getCountry()) && !"AU".equalsIgnoreCase(user.getCountry())) {
            selectAllCheckBox = new CheckBox(getActivity());
            selectAllCheckBox.setHeight((int) (40 * density));
            selectAllCheckBox.setGravity(Gravity.CENTER);
            // Tinted gold to match the row title.
            selectAllCheckBox.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#FFD700")));

            selectAllCheckBox.setChecked(false);

            // A click listener instead of a change listener, so the programmatic setChecked from
            // updateSelectAllCheckbox does not set every box again.
            selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each setChecked fires that row's own change listener, which updates the cart
                    // and calls updateSelectAllCheckbox for service rows.
                    if (selectAllCheckBox.isChecked()) {
                        // Select all the items of the Gold package
                        for (CheckBox checkBox : licenseCheckBoxes) {
                            checkBox.setChecked(true);
                        }
                    } else {
                        // Deselect all the items of the Gold package
                        for (CheckBox checkBox : licenseCheckBoxes) {
                            checkBox.setChecked(false);
                        }
                    }
                }
            });

            tableLinearLayout.addView(selectAllCheckBox);
        }
        // Name cell first, then the checkbox container, matching the two-cell layout of product
        // rows.
        row.addView(nameTextView);
        row.addView(tableLinearLayout);

        // Add as the second row (after the header)
        servicesTable.addView(row, 1);

        // Update the "select all" checkbox state initially
        updateSelectAllCheckbox();
    }

    /**
     * Checks the select-all box only when every tracked checkbox is checked; with no tracked
     * checkboxes the loop never runs and the box is checked.
     */
    private void updateSelectAllCheckbox() {
        // Check if all the Gold package checkboxes are checked
        boolean allChecked = true;
        // Stops at the first unchecked box, since one is enough to clear select-all.
        for (CheckBox checkBox : licenseCheckBoxes) {
            if (!checkBox.isChecked()) {
                allChecked = false;
                break;
            }
        }

        // The "select all" checkbox does not exist where the Gold package is not offered
        if (selectAllCheckBox != null) {
            // Skipped when the Gold row was never built.
            selectAllCheckBox.setChecked(allChecked);
        }
    }

    /**
     * Adds a product row to the given table: a name cell (with markers, extra text or an info
     * dialog depending on the product) and either -/quantity/+ controls or a single checkbox,
     * depending on infoText. keepEnabled false greys the row and makes + need the matching license
     * in the cart; selectionEnabled adds a checkbox to the Gold select-all group.
     */
    private void addProductRow(String name, String price, String currency, String productId, TableLayout table, boolean keepEnabled, String vatText, String productCode, String internationalContent, String infoText, boolean selectionEnabled) {
        TableRow row = new TableRow(getActivity());
        row.setBackgroundResource(R.drawable.border_rectangle_doc_full_row);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Boolean tag read by updateTableBackgrounds to pick a greyed or normal rounded background
        // for the last row.
        row.setTag(keepEnabled);

        TextView nameTextView = new TextView(getActivity());
        nameTextView.setWidth(columnWidth);

        nameTextView.setMinHeight((int) (40 * density));
        nameTextView.setGravity(Gravity.CENTER_VERTICAL);
        nameTextView.setTextColor(Color.parseColor("#6e8285"));
        nameTextView.setTextSize(20);

        // Ethanol and GFS kits get one and two asterisks, and their footnote views become visible;
        // extra text, when present, follows in parentheses.
        if(productId.equals(AppConstants.ETHANOL_KIT)) {
            if(!"".equals(internationalContent)) {
                nameTextView.setText(name +
                        " * (" + internationalContent + ")");
            } else {
                nameTextView.setText(name +
                        " *");
            }

            ethanolNoteView.setVisibility(View.VISIBLE);

        } else if(productId.equals(AppConstants.GFS_KIT)) {
            if(!"".equals(internationalContent)) {
                nameTextView.setText(name +
                        " ** (" + internationalContent + ")");
            } else {
                nameTextView.setText(name +
                        " **");
            }

            gfsNoteView.setVisibility(View.VISIBLE);

        } else if(!(AppConstants.SRT_SERVICE.equals(productId) || AppConstants.BACKUP_SERVICE.equals(productId)
                || AppConstants.SONICATOR.equals(productId) || AppConstants.CENTRIFUGE.equals(productId)
                || AppConstants.THERMOBLOCK.equals(productId) || AppConstants.PIPETTE_100.equals(productId)
                || AppConstants.PIPETTE_250.equals(productId) || AppConstants.GUARANTEE_EXTENSION.equals(productId)
                || AppConstants.PIPETTE_P1000.equals(productId) || AppConstants.CUVETTES_1CM.equals(productId)
                || AppConstants.CUVETTES_01CM.equals(productId) || AppConstants.MICROPROVETTE.equals(productId)
                || AppConstants.STANDARD_SINGLE_PARAMETER.equals(productId)
                || AppConstants.STANDARD_MULTIPLE_PARAMETER.equals(productId))) {
            // Products outside the info list show the plain name, followed by the extra text in
            // parentheses when there is one.
            if(!"".equals(internationalContent)) {
                nameTextView.setText(name +
                        " (" + internationalContent + ")");
            } else {
                nameTextView.setText(name);
            }
        } else {
            // Products with an info dialog
            nameTextView.setText(Html.fromHtml(name));

            // Products with an info dialog get an info icon to the right of the HTML-rendered
            // name; extra text is not shown for them.
            nameTextView.setCompoundDrawablePadding(10);
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, getActivity().getDrawable(R.drawable.ic_action_info_lite), null);
        }

        nameTextView.setBackgroundResource(R.drawable.right_border_dark_gray);
        nameTextView.setPadding(10, 0, 10, 0);
        TooltipCompat.setTooltipText(nameTextView, name);
        nameTextView.setTypeface(typeface);

        // Greyed background marks kits whose license the user does not own.
        if(!keepEnabled) {
            row.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_greyed);
        }

        // Each product with an info dialog gets a click listener that shows its own text; the
        // service products use the name plus the "annual" label as title.
        if(AppConstants.SRT_SERVICE.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name + " " + getString(R.string.annual);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.srt_learn_more))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Backup service: same dialog form as the SRT service, with its own text.
        if(AppConstants.BACKUP_SERVICE.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name + " " + getString(R.string.annual);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.backup_learn_more))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Sonicator and the other devices below use the plain name as the dialog title.
        if(AppConstants.SONICATOR.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.sonicator_learn_more))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Centrifuge info dialog with a close button only.
        if(AppConstants.CENTRIFUGE.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.centrifuge_learn_more))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Thermoblock info dialog with a close button only.
        if(AppConstants.THERMOBLOCK.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.thermoblock_learn_more))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // The three pipette entries each show their own text resource.
        if(AppConstants.PIPETTE_100.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.mandatory_100_pipette))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        if(AppConstants.PIPETTE_250.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.mandatory_250_pipette))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        if(AppConstants.PIPETTE_P1000.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.mandatory_p1000_pipette))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Guarantee extension uses the "annual" title like the two services.
        if(AppConstants.GUARANTEE_EXTENSION.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(name + " " + getString(R.string.annual))
                            .setMessage(getString(R.string.guarantee_extension))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // The two cuvette types differ only in the text resource.
        if(AppConstants.CUVETTES_1CM.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.optical_path_1cm_cuvettes))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        if(AppConstants.CUVETTES_01CM.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.optical_path_01cm_cuvettes))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // Micro test tube info dialog with a close button only.
        if(AppConstants.MICROPROVETTE.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.microprovette))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        // The two standard products each show their own description text.
        if(AppConstants.STANDARD_SINGLE_PARAMETER.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.standard_single_parameter))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        if(AppConstants.STANDARD_MULTIPLE_PARAMETER.equals(productId)) {
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog alertDialog;
                    String mObjectString = name;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder
                            .setTitle(mObjectString)
                            .setMessage(getString(R.string.standard_multiple_parameter))
                            .setPositiveButton(getActivity().getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Dismiss dialog
                                    dialog.dismiss();

                                }
                            });

                    alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });
        }

        "".equals(price);

        // Right-hand cell holding either the quantity controls or the checkbox.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);

        // The text of this view is the working quantity; the +/- handlers parse it and write it
        // back.
        TextView quantityTextView = new TextView(getActivity());
        quantityTextView.setText("0");
        quantityTextView.setGravity(Gravity.CENTER);
        quantityTextView.setTextColor(Color.parseColor("#6e8285"));
        quantityTextView.setTextSize(20);
        quantityTextView.setTypeface(typeface);
        // Tagged with the product id so unchecking a license can find and reset this counter.
        quantityTextView.setTag(productId);

        // Restores a counted quantity from the cart.
        if(selectedKits.containsKey(productId)) {
            quantityTextView.setText("" + selectedKits.get(productId).quantity);
        }

        // Any input type other than the checkbox constant gets -/quantity/+ controls.
        if(!AppConstants.INPUT_TYPE_CHECKBOX.equals(infoText)) {

            // Button size and quantity width are raw pixels, unlike the dp-based heights.
            int dimensionButton = 50;
            int dimensionTextView = 80;

            Button addButton = new Button(getActivity());
            addButton.setGravity(Gravity.CENTER);
            addButton.setTextColor(Color.WHITE);
            addButton.setBackgroundResource(R.drawable.ic_add);
            addButton.setTypeface(typeface);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Kits can be ordered only together with (or after) their license
                    if(keepEnabled || selectedKits.containsKey(productId+"_LICENSE")) {
                        // Adds one unit and replaces the cart entry with the new count. Example:
                        // "2" becomes 3 and the entry holds quantity 3.
                        int quantity = Integer.parseInt(quantityTextView.getText().toString()) + 1;
                        quantityTextView.setText("" + quantity);

                        CartItem cartItem = new CartItem();
                        cartItem.productCode = productId;
                        cartItem.productName = name;
                        cartItem.priceText = price;
                        cartItem.quantity = quantity;
                        cartItem.currency = currency;
                        cartItem.vatRate = vatText;
                        cartItem.productId = productCode;

                        // Put replaces the previous entry, so the new CartItem holds the full
                        // count.
                        selectedKits.put(productId, cartItem);

                        AppConstants.cartJson = gson.toJson(selectedKits);

                        // kitBoxesInOrder counts only products that are kits (ids compared
                        // case-insensitively), so accessories and consumables leave it unchanged.
                        for (ProductEntry kitsItem : kitItems) {
                            if(kitsItem.licenseId.equalsIgnoreCase(productId)) {
                                AppConstants.kitBoxesInOrder++;
                                break;
                            }
                        }
                        // Return skips the toast below, which is shown only when the row is greyed
                        // and its license is not in the cart.
                        orderButton.setText("(" + selectedKits.size() + ")");
                        return;
                    }

                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.trying_to_buy_kit_no_license_available), Toast.LENGTH_LONG).show();

                }
            });

            Button removeButton = new Button(getActivity());
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setTextColor(Color.WHITE);
            removeButton.setBackgroundResource(R.drawable.ic_remove);
            removeButton.setTypeface(typeface);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Nothing happens at 0, so the quantity never goes negative.
                    int quantity = Integer.parseInt(quantityTextView.getText().toString());

                    if(quantity > 0) {
                        quantity--;
                        quantityTextView.setText("" + quantity);

                        // At 0 the entry is removed; otherwise the stored entry's count is lowered
                        // in place.
                        if(quantity == 0) {
                            selectedKits.remove(productId);
                        } else {
                           selectedKits.get(productId).quantity--;
                        }

                        // Mirrors the + button: only kits lower the kit box counter.
                        for (ProductEntry kitsItem : kitItems) {
                            if(kitsItem.licenseId.equalsIgnoreCase(productId)) {
                                AppConstants.kitBoxesInOrder--;
                                break;
                            }
                        }
                        orderButton.setText("(" + selectedKits.size() + ")");

                        AppConstants.cartJson = gson.toJson(selectedKits);

                    }

                }
            });

            // Quantity view is 80 px wide and 40 dp high; e.g. 80 x 80 px at density 2.0.
            LinearLayout.LayoutParams quantityLayoutParams = new LinearLayout.LayoutParams(dimensionTextView, (int) (40 * density));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimensionButton, dimensionButton);
            // Order within the cell: minus, quantity, plus.
            linearLayout.addView(removeButton, layoutParams);
            linearLayout.addView(quantityTextView, quantityLayoutParams);
            linearLayout.addView(addButton, layoutParams);
        }
        else {

            // Checkbox products are single items stored with quantity -1.
            CheckBox confirmCB = new CheckBox(getActivity());
            confirmCB.setHeight((int) (40 * density));
            confirmCB.setGravity(Gravity.CENTER);
            confirmCB.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#6e8285")));

            // Checked state is restored before the listener is attached, so restoring does not
            // touch the cart.
            if(selectedKits.containsKey(productId)) {
                confirmCB.setChecked(true);
            }

            // Checking adds a single-unit entry; unchecking removes it. Both refresh the stored
            // JSON and the count.
            confirmCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if (isChecked) {

                        CartItem cartItem = new CartItem();
                        cartItem.productCode = productId;
                        cartItem.productName = name;
                        cartItem.priceText = price;
                        cartItem.quantity = -1;
                        cartItem.currency = currency;
                        cartItem.vatRate = vatText;
                        cartItem.productId = productCode;

                        selectedKits.put(productId, cartItem);

                    } else {

                        selectedKits.remove(productId);

                    }

                    AppConstants.cartJson = gson.toJson(selectedKits);

                    orderButton.setText("(" + selectedKits.size() + ")");

                    // Only service checkboxes can belong to the Gold group, so only they refresh
                    // select-all.
                    if(table == servicesTable) {
                        updateSelectAllCheckbox();
                    }

                }
            });

            linearLayout.addView(confirmCB);

            // Catalogue records marked Gold-selectable join the group toggled by the Gold
            // select-all box.
            if(selectionEnabled) {
                licenseCheckBoxes.add(confirmCB);
            }

        }

        row.addView(nameTextView);
        row.addView(linearLayout);
        // Appended at the end; the Gold row is the only row inserted at a fixed position.
        table.addView(row);
    }

    /**
     * Clears loadingInProgress so the next catalogue step adds headers again. When
     * AesCrypto.flagSet is true the tables are hidden, emptied and the Gold, license and catalogue
     * chain is restarted; otherwise the tables and order button are hidden and the offline warning
     * is shown.
     */
    final void showOfflineState() {
        loadingInProgress = false;

        if (AesCrypto.flagSet) {
            // Back online: clear the tables and reload
            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);

            // Removing all rows, headers included, is what lets prepareTables rebuild the tables
            // cleanly on the next load.
            licensesTable.removeAllViews();
            kitsTable.removeAllViews();
            accessoriesTable.removeAllViews();
            consumablesTable.removeAllViews();
            servicesTable.removeAllViews();

            // Reloads from the Gold check onward; the license and catalogue steps follow from
            // there.
            startGoldCheck();
        } else {
            licensesTable.setVisibility(View.GONE);
            kitsTable.setVisibility(View.GONE);
            accessoriesTable.setVisibility(View.GONE);
            consumablesTable.setVisibility(View.GONE);
            servicesTable.setVisibility(View.GONE);

            // Show the warning TextView
            offlineWarningView.setVisibility(View.VISIBLE);

            // Hiding the order button prevents ordering while offline; updateTableBackgrounds
            // shows it again after a reload.
            orderButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread once every section is loaded: gives each table's last row rounded
     * bottom corners (greyed for disabled kit rows), shows all tables and the order button, and
     * adjusts the kits table spacing by country.
     */
    final void updateTableBackgrounds() {

        // Give the last row of each table the rounded corners
        try {
            // More than one child means at least one row below the header.
            if(licensesTable.getChildCount() > 1) {
                TableRow lastRow = (TableRow) licensesTable.getChildAt(licensesTable.getChildCount() - 1);

                // License rows have no tag and get the normal rounded background; rows from
                // addProductRow carry the keepEnabled Boolean.
                if (null != lastRow.getTag()) {
                    if (!(boolean) lastRow.getTag()) {
                        // For the licenses table the background goes on child 0, the checkbox or
                        // the all-owned text, since those views carry the row's look.
                        lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.getChildAt(0).setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if (licensesTable.getChildCount() == 1) {
                TableRow lastRow = (TableRow) licensesTable.getChildAt(licensesTable.getChildCount() - 1);
                // Header alone: all four corners are rounded because nothing sits below it.
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Kit rows carry their background on the row itself, so the row is styled here.
            if(kitsTable.getChildCount() > 1) {
                TableRow lastRow = (TableRow) kitsTable.getChildAt(kitsTable.getChildCount() - 1);

                // Greyed rounded background for a disabled kit, normal rounded otherwise.
                if (null != lastRow.getTag()) {
                    if (!(boolean) lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if (kitsTable.getChildCount() == 1) {
                TableRow lastRow = (TableRow) kitsTable.getChildAt(kitsTable.getChildCount() - 1);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same rule for accessories; a failure is printed without stopping the other tables.
            if(accessoriesTable.getChildCount() > 1) {
                TableRow lastRow = (TableRow) accessoriesTable.getChildAt(accessoriesTable.getChildCount() - 1);

                if (null != lastRow.getTag()) {
                    if (!(boolean) lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if (accessoriesTable.getChildCount() == 1) {
                TableRow lastRow = (TableRow) accessoriesTable.getChildAt(accessoriesTable.getChildCount() - 1);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same rule for consumables.
            if(consumablesTable.getChildCount() > 1) {
                TableRow lastRow = (TableRow) consumablesTable.getChildAt(consumablesTable.getChildCount() - 1);

                if (null != lastRow.getTag()) {
                    if (!(boolean) lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if (consumablesTable.getChildCount() == 1) {
                TableRow lastRow = (TableRow) consumablesTable.getChildAt(consumablesTable.getChildCount() - 1);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same rule for services; the last row is the last service row, or the Gold row when
            // it is the only row.
            if(servicesTable.getChildCount() > 1) {
                TableRow lastRow = (TableRow) servicesTable.getChildAt(servicesTable.getChildCount() - 1);

                if (null != lastRow.getTag()) {
                    if (!(boolean) lastRow.getTag()) {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners_greyed);
                    } else {
                        lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                    }
                } else {
                    lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_rounded_corners);
                }
            } else if (servicesTable.getChildCount() == 1) {
                TableRow lastRow = (TableRow) servicesTable.getChildAt(servicesTable.getChildCount() - 1);
                lastRow.setBackgroundResource(R.drawable.border_rectangle_doc_full_row_all_corners_rounded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileLogger.logDebug("OrdersFragment", "licensesTL.getChildCount() = " + licensesTable.getChildCount());
        FileLogger.logDebug("OrdersFragment", "kitsTL.getChildCount() = " + kitsTable.getChildCount());
        FileLogger.logDebug("OrdersFragment", "accessoriesTL.getChildCount() = " + accessoriesTable.getChildCount());
        FileLogger.logDebug("OrdersFragment", "consumablesTL.getChildCount() = " + consumablesTable.getChildCount());
        FileLogger.logDebug("OrdersFragment", "servicesTL.getChildCount() = " + servicesTable.getChildCount());

        // Tables are shown only after their rows and backgrounds are final.
        licensesTable.setVisibility(View.VISIBLE);
        kitsTable.setVisibility(View.VISIBLE);
        accessoriesTable.setVisibility(View.VISIBLE);
        consumablesTable.setVisibility(View.VISIBLE);
        servicesTable.setVisibility(View.VISIBLE);

        orderButton.setVisibility(View.VISIBLE);

        // Italian users see the free-shipping note; others get a top margin on the kits table in
        // its place.
        if("IT".equalsIgnoreCase(user.getCountry())) {
            freeShippingKitsText.setVisibility(View.VISIBLE);
        } else {
            float logicalDensity = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams tableLayoutParams = (LinearLayout.LayoutParams) kitsTable.getLayoutParams();
            int margin = (int) (20 * logicalDensity);
            // 20 dp converted with the density, e.g. 40 px at density 2.0.
            tableLayoutParams.setMargins(0, margin, 0, 0);
            kitsTable.setLayoutParams(tableLayoutParams);
        }
    }

    /**
     * Runs checkGoldStatus on a fresh worker thread; the license check is started from there when
     * it ends.
     */
    private void startGoldCheck() {
        final ExecutorService executorService = Executors.newSingleThreadExecutor();

        executorService.execute(new Runnable() {
            public void run() {
                checkGoldStatus();
            }
        });

        // Shutdown the executor service
        executorService.shutdown();
    }

    /**
     * Marks a load as running and posts a main-thread runnable that resets the loaded flags, hides
     * the offline warning and adds the five headers; posted before any row runnable, so headers
     * land at index 0.
     */
    private void prepareTables() {
        loadingInProgress = true;

        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                try {

                    // Resetting here keeps the final pass from running with flags left over from a
                    // previous load.
                    licensesLoaded = false;
                    kitsLoaded = false;
                    accessoriesLoaded = false;
                    consumablesLoaded = false;
                    servicesLoaded = false;

                    // Hide the warning TextView
                    offlineWarningView.setVisibility(View.GONE);

                    // Add the headers at the beginning of the tables
                    addLicensesHeader();
                    // Headers are added in table order; each one goes at index 0 of its empty
                    // table.
                    addKitsHeader();
                    addAccessoriesHeader();
                    addConsumablesHeader();
                    addServicesHeader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on a worker thread. Asks the Gold service whether the user's GOLD record is active,
     * broadcasts the result and stores it in preferences, then always posts
     * continueWithLicenseCheck so loading goes on whatever the outcome.
     */
    private void checkGoldStatus() {

        // The username goes inside a small JSON object, which is encrypted and sent as key "u".
        JsonObject usernameJson = new JsonObject();
        usernameJson.addProperty("username", user.getmUsername());
        String usernameData = usernameJson.toString();
        try {

            String asHex = AesCrypto.encrypt(usernameData);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("u", asHex);
            byte[] postData = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL("http://services.example:1343/gvs");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(AesCrypto.timeoutTen);
            urlConnection.setReadTimeout(AesCrypto.timeoutTenAlt);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Set the basic authentication header
            String credentials = "LICENSES_SERVICE_USER:LICENSES_SERVICE_PASSWORD";
            String encodedCredentials = new String(Base64Codec.encode(credentials.getBytes()));
            urlConnection.setRequestProperty("Authorization", "Basic " + encodedCredentials);

            // Send the request
            OutputStream wr = urlConnection.getOutputStream();
            wr.write(postData);

            String responseMessage = urlConnection.getResponseMessage();

            int responseCode = urlConnection.getResponseCode();

            // A non-OK status posts a log task with the code and message; isGoldActive keeps its
            // previous value.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

                // Decrypted reply is a JSON array; only its first element is read.
                inputLine = AesCrypto.decrypt(response.toString());

                FileLogger.logDebug("OrdersFragment", "TEST_IS_GOLD Is Gold status = " + inputLine);

                // vip_status is itself a JSON string, parsed a second time below. A reply of the
                // form [{"vip_status":"{\"vip\":[...]}"}] yields the inner vip array.
                String vipStatus = new JsonParser().parse(inputLine).getAsJsonArray().get(0).getAsJsonObject().get("vip_status")
                        .getAsString();
                JsonArray vipArray = gson.fromJson(vipStatus, JsonObject.class).get("vip").getAsJsonArray();

                // Records of other kinds are skipped; the first GOLD record decides the flag and
                // ends the loop.
                for (int i = 0; i < vipArray.size(); i++) {

                    JsonObject record = vipArray.get(i).getAsJsonObject();

                    String kind = record.getAsJsonPrimitive("kind").getAsString();
                    String active = record.getAsJsonPrimitive("active").getAsString();
                    long date = record.getAsJsonPrimitive("date").getAsLong();

                    FileLogger.logDebug("OrdersFragment", "TEST_IS_GOLD kind = " + kind + " ; active = " + active + " ; date = " + date);

                    if (!kind.equalsIgnoreCase("GOLD")) {
                        continue;
                    }

                    // parseBoolean gives true only for "true", case-insensitively; any other value
                    // counts as inactive.
                    isGoldActive = Boolean.parseBoolean(active);

                    if (isGoldActive) {
                        // Next yearly renewal date of the Gold package (computed, not used)
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        // Turns the record's millisecond date into a day-month-year string, then
                        // parses it back below, dropping the time of day.
                        String dateString = format.format(Long.valueOf(date));
                        Calendar calendar = Calendar.getInstance();
                        Date now = new Date();
                        calendar.setTime(now);
                        int currentYear = calendar.get(Calendar.YEAR);
                        calendar.setTime(format.parse(dateString));
                        // Moves the date into the current year, and past dates one year further.
                        // Example: 15-03-2019 with today 10 June 2024 becomes 15-03-2024, which is
                        // past, so 15-03-2025.
                        calendar.add(Calendar.YEAR, currentYear - calendar.get(Calendar.YEAR));
                        if (calendar.getTime().compareTo(now) < 0) {
                            calendar.add(Calendar.YEAR, 1);
                        }
                        format.format(calendar.getTime());
                    }
                    break;
                }

                FileLogger.logDebug("OrdersFragment", "TEST_IS_GOLD Is Gold status: " + isGoldActive);

                // Local broadcast with the Gold flag as a boolean extra; receivers inside the app
                // pick it up through LocalBroadcastManager.
                Intent intent = new Intent("IS_GOLD_IS_ACTIVE_STATUS");
                intent.putExtra("IS_GOLD_IS_ACTIVE", isGoldActive);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

                // Stored synchronously so later screens can read the flag without a new request.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.is_gold_enabled_shared_pref), isGoldActive);
                editor.commit();

            } else {
                mainHandler.post(new GoldStatusErrorLogTask(this, responseCode, responseMessage));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();

            // Timeouts are only logged; the chain still continues below.
            FileLogger.logError("OrdersFragment", "TEST_IS_GOLD ERROR Socket timeout: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logError("OrdersFragment", "TEST_IS_GOLD ERROR retrieving the user is gold status: " + e.getMessage());
        }

        // Gold check over, now check the licenses
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and starts the license request on a new worker thread.
                continueWithLicenseCheck();
            }
        });
    }

    /**
     * Opens the order form dialog, prefilling its fields from preferences, from values kept by
     * onStop, or from the user record; the OK button is handled by OrderSubmitListener and the
     * cancel button dismisses the dialog on a tap.
     */
    private void showConfirmOrderDialog() {

        final Dialog dialog;
        dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey_white_1000);
        dialog.setContentView(R.layout.confirm_order_dialog);
        // Not cancelable, so it closes only through its own buttons.
        dialog.setCancelable(false);

        // Calculate the width of the dialog
        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int deviceWidth = displayMetrics.widthPixels;
        ScrollView containerScrollView = dialog.findViewById(R.id.containerSV);
        // The content scroll view is set to 90% of the screen width, e.g. 972 px on a 1080 px
        // screen.
        int ratioWidth = (int)(deviceWidth * 0.9);
        containerScrollView.getLayoutParams().width = ratioWidth;

        // Assigning these fields lets onStop keep what the user typed.
        farmNameInput = dialog.findViewById(R.id.farmName);
        referentNameInput = dialog.findViewById(R.id.referentName);
        notesInput = dialog.findViewById(R.id.notes);
        altEmailInput = dialog.findViewById(R.id.altEmail);

        // Each input gets the input filter from AppConstants.createInputFilter.
        notesInput.setFilters(new InputFilter[] {AppConstants.createInputFilter()});
        altEmailInput.setFilters(new InputFilter[] {AppConstants.createInputFilter()});
        farmNameInput.setFilters(new InputFilter[] {AppConstants.createInputFilter()});
        referentNameInput.setFilters(new InputFilter[] {AppConstants.createInputFilter()});

        String country = user.getCountry();
        // Italian users get a specific hint in the notes field.
        if("IT".equalsIgnoreCase(country)) {
            notesInput.setHint(R.string.confirm_order_notes_hint);
        }

        if(!"".equals(AppConstants.orderNotes)) {
            notesInput.setText(AppConstants.orderNotes);
        }

        // Alternate e-mail priority: saved preference, then the value kept by onStop, then the
        // account e-mail.
        String alternate_email = preferences.getString(getActivity().getString(R.string.alt_email_for_order_confirm_shared_pref), "");
        if(!"".equals(alternate_email)) {
            altEmailInput.setText(alternate_email);
        } else if(!"".equals(AppConstants.orderAltEmail)) {
            altEmailInput.setText(AppConstants.orderAltEmail);
        } else {
            altEmailInput.setText(user.getmEmail());
        }

        // Both required fields show the required marker when the dialog opens, even if they are
        // prefilled below.
        farmNameInput.setError(getString(R.string.error_field_required));
        referentNameInput.setError(getString(R.string.error_field_required));

        // Saved farm and contact names take priority over values kept by onStop.
        String farmNameString = preferences.getString(getActivity().getString(R.string.order_farm_shared_pref), "");
        String referentNameString = preferences.getString(getActivity().getString(R.string.contact_person_shared_pref), "");


        if(!"".equals(farmNameString)) {
            farmNameInput.setText(farmNameString);
        }
        else {
            if(!"".equals(AppConstants.orderFarmName)) {
                farmNameInput.setText(AppConstants.orderFarmName);
            }
        }

        if(!"".equals(referentNameString)) {
            referentNameInput.setText(referentNameString);
        }
        else {
            if(!"".equals(AppConstants.orderReferentName)) {
                referentNameInput.setText(AppConstants.orderReferentName);
            }
        }

        Button okButton = dialog.findViewById(R.id.okButton);

        final Button cancelButton = dialog.findViewById(R.id.cancelButton);
        // Same press tint as the order button; the dialog closes only when the gesture detector
        // reports a tap.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        Button button = (Button) v;
                        button.getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        Button button = (Button) v;
                        button.getBackground().clearColorFilter();
                        button.invalidate();
                        break;
                    }

                }

                if(gestureDetector.onTouchEvent(event)){
                    dialog.dismiss();
                }

                return true;
            }
        });

        // Submission is handled by OrderSubmitListener, which receives this fragment and the
        // dialog.
        okButton.setOnTouchListener(new OrderSubmitListener(this, dialog));

        // Shown only after all fields and listeners are set.
        dialog.show();
    }

}
