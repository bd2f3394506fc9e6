/*
 * Touch handler for the order-submit button that turns the fragment's cart into a JSON order and
 * sends it to the orders service. On a recognised gesture it checks AesCrypto.flagSet, the
 * alternative email and the two mandatory fields, saves form values to shared preferences, and
 * builds the order string from selectedKits with per-line and grand totals. submitOrder then runs
 * on a single-use background thread: it encrypts the string, POSTs it and posts OrderSuccessTask,
 * OrderErrorTask or OrderExceptionTask back through handlers. The progress dialog lives in
 * fragment.loadingDialog, shown before the request and dismissed after it.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonObject;

import codec.Base64Codec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;

class OrderSubmitListener implements View.OnTouchListener {
    /**
     * Shared state for the helpers and posted tasks: form inputs, cart contents, preferences,
     * handler and dialogs are all read from or written to this fragment.
     */
    final OrdersFragment fragment;
    /**
     * Passed unchanged to OrderSuccessTask when the order is accepted.
     */
    final Dialog dialog;

    OrderSubmitListener(OrdersFragment fragment, Dialog dialog)
    {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /**
     * Builds a fresh non-cancelable indeterminate ProgressDialog each time and stores it in
     * fragment.loadingDialog, where dismissProgressDialog finds it; a failure to show is only
     * printed.
     */
    private void showProgressDialog()
    {
        fragment.loadingDialog = new ProgressDialog(fragment.getActivity(), R.style.Theme_CustomProgressDialog);
        fragment.loadingDialog.setMessage(fragment.getString(R.string.please_wait));
        fragment.loadingDialog.setIndeterminate(true);
        fragment.loadingDialog.setCancelable(false);
        try
        {
            if (!fragment.loadingDialog.isShowing())
            {
                fragment.loadingDialog.show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses whatever fragment.loadingDialog holds; a null field or any other exception raised
     * inside the try is only printed.
     */
    private void dismissProgressDialog()
    {
        try
        {
            if (fragment.loadingDialog.isShowing())
            {
                fragment.loadingDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the executor thread because it does blocking network I/O, and hands every result
     * back through a handler. The body sent is a UTF-8 JSON object {"r": value}, where value is
     * the order request after AesCrypto.encrypt.
     */
    private void submitOrder(String orderData, Dialog d)
    {
        // The request combines this epoch-millisecond timestamp, the device language code, the
        // user, the product_sn_shared_pref value (empty if unset) and the order JSON.
        String timestamp = "" + System.currentTimeMillis();
        String language = Locale.getDefault().getLanguage();
        String requestContent_enc = AppConstants.buildOrderRequest(timestamp, fragment.user, fragment.preferences.getString(fragment.getActivity().getString(R.string.product_sn_shared_pref), ""), language, orderData);

        StringBuffer buffer = null;
        try
        {
            requestContent_enc = AesCrypto.encrypt(requestContent_enc);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("r", requestContent_enc);
            byte[] dataOut = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

            URL url_send_login = new URL("http://orders.example:1342/o");
            HttpURLConnection urlConnection_send_login = (HttpURLConnection) url_send_login.openConnection();
            // Timeouts come from AesCrypto. Caching is off, and both input and output are enabled
            // because the call writes a JSON body and reads the reply.
            urlConnection_send_login.setConnectTimeout(AesCrypto.connectTimeout);	// set the connection timeout
            urlConnection_send_login.setReadTimeout(AesCrypto.readTimeout);
            urlConnection_send_login.setRequestMethod("POST");
            urlConnection_send_login.setUseCaches(false);
            urlConnection_send_login.setDoInput(true);
            urlConnection_send_login.setDoOutput(true);
            urlConnection_send_login.setRequestProperty("Content-Type", "application/json");
            // The credential pair is sent as HTTP Basic authentication, encoded by Base64Codec
            // into the Authorization header.
            byte[] userPass = ("ORDERS_API_USER:ORDERS_API_PASSWORD").getBytes();
            userPass = Base64Codec.encode(userPass);
            String auth = new String( userPass );
            urlConnection_send_login.setRequestProperty("Authorization", "Basic " + auth);

            // [SEND] data:
            OutputStream os = urlConnection_send_login.getOutputStream();
            os.write(dataOut);

            // Asking HttpURLConnection for the response message or code completes the request, so
            // the body written above goes out here.
            String msg = urlConnection_send_login.getResponseMessage();
            int resCode = urlConnection_send_login.getResponseCode();
            // Only HTTP 200 counts as success; any other code, including other 2xx codes, goes to
            // OrderErrorTask with the code and status message.
            if(resCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader in;
                in = new BufferedReader(new InputStreamReader(urlConnection_send_login.getInputStream()));
                String inputLine;
                buffer = new StringBuffer();
                while ((inputLine = in.readLine()) != null)
                {
                    buffer.append(inputLine);
                }
                in.close();
                FileLogger.logDebug("OrdersFragment", "response = " + buffer.toString());

                // The cart is cleared in the fragment and in AppConstants on the worker thread
                // before OrderSuccessTask is posted.
                fragment.selectedKits.clear();
                AppConstants.kitBoxesInOrder = 0;
                AppConstants.cartJson = "";
                fragment.mainHandler.post(new OrderSuccessTask(this, d));
            }
            else
            {
                new Handler(Looper.getMainLooper()).post(new OrderErrorTask(this, resCode, msg));
            }
        }
        catch (Exception e)
        {
            // Any failure in encryption, connection, writing or reading ends up here and is
            // reported by OrderExceptionTask on the main looper.
            e.printStackTrace();
            FileLogger.logError("OrdersFragment", "ERROR - " + e.getMessage());
            new Handler(Looper.getMainLooper()).post(new OrderExceptionTask(this, e));
        }
        // Posted after both the success/error branch and the catch, so the progress dialog is
        // dismissed once the request is over, whatever the outcome.
        fragment.mainHandler.post(() -> dismissProgressDialog());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The pressed tint is applied and cleared on every touch, whether or not the gesture below
        // leads to a submit.
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // Tint the background while the button is pressed:
                ((Button) v).getBackground().setColorFilter(AppConstants.pressedButtonColor, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Remove the color filter to have back the normal background color:
                ((Button) v).getBackground().clearColorFilter();
                ((Button) v).invalidate();
                break;
        }

        // Submitting happens only when the fragment's gestureDetector reports the event.
        if (fragment.gestureDetector.onTouchEvent(event))
        {
            // When flagSet is false, the else branch shows a device-not-online dialog and nothing
            // is sent.
            if (AesCrypto.flagSet == true)
            {
                // The alternative email must pass isValidEmail before anything else is checked or
                // saved.
                if(AppConstants.isValidEmail(fragment.altEmailInput.getText().toString()))
                {
                    // check the compulsory input text-fields:
                    if( "".equals(fragment.farmNameInput.getText().toString())
                            || "".equals(fragment.referentNameInput.getText().toString()) )
                    {
                        Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getString(R.string.fulfill_mandatory_fields), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // save data in shared preferences:
                        SharedPreferences.Editor editor = fragment.preferences.edit();
                        // Farm and contact names are saved with a synchronous commit before the
                        // cart is checked. If selectedKits is empty, nothing further happens: no
                        // order is built or sent and no message is shown.
                        editor.putString(fragment.getString(R.string.order_farm_shared_pref), fragment.farmNameInput.getText().toString());
                        editor.putString(fragment.getString(R.string.contact_person_shared_pref), fragment.referentNameInput.getText().toString());
                        editor.commit();

                        // writing JSON order structure
                        if(fragment.selectedKits.size() > 0) {
                            // The order is built by string concatenation as
                            // {"content":[...],"farm_name",...,"total_cost"}. grand_tot sums net
                            // prices and grand_tot_vat sums VAT-inclusive prices over all entries,
                            // and currency ends up as the last entry's currency.
                            String order_labels_sets = "{\"content\":[";
                            String currency = "";
                            double grand_tot = 0;
                            double grand_tot_vat = 0;
                            // A val_price of -1 marks a missing or unparseable price; such items
                            // add nothing to the totals and are written with empty price fields.
                            double val_price = -1;
                            double priceVAT = 0;
                            for (Map.Entry<String, OrdersFragment.CartItem> entry : fragment.selectedKits.entrySet()) {
                                String tmpId = entry.getValue().productId;
                                String tmpName = entry.getValue().productName;
                                int tmpQuantity = entry.getValue().quantity;
                                String tmpPrice = entry.getValue().priceText;

                                if (!"".equals(tmpPrice)) {
                                    try {
                                        val_price = Double.parseDouble(tmpPrice);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        val_price = -1;
                                    }
                                } else {
                                    val_price = -1;
                                }
                                currency = entry.getValue().currency;
                                String tmpVATvalue = entry.getValue().vatRate;
                                // VAT is added as a percentage of the net price. Example:
                                // priceText "10", vatRate "22" and quantity 3 give priceVAT = 10 +
                                // 22 / 100 * 10 = 12.2, which adds 30 to grand_tot and 36.6 to
                                // grand_tot_vat.
                                if ((!"".equals(tmpVATvalue)) && (Double.compare(-1, val_price) != 0))
                                {
                                    try {
                                        priceVAT = val_price + Double.parseDouble(tmpVATvalue) / 100.0 * val_price;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else
                                    priceVAT = 0;

                                // A quantity of -1 counts as a single unit: its price is added
                                // once, and the entry is written with quantity 1.
                                if (Double.compare(-1, val_price) != 0) {
                                    // calculation for grand total:
                                    if (tmpQuantity != -1) {
                                        grand_tot += val_price * tmpQuantity;
                                        grand_tot_vat += priceVAT * tmpQuantity;
                                    } else {
                                        grand_tot += val_price;
                                        grand_tot_vat += priceVAT;
                                    }
                                }
                                // writing sub-total line:
                                if (tmpQuantity != -1) {
                                    // priceVAT is 0 when there is no VAT rate or no price. This
                                    // branch therefore writes rounded net and VAT-inclusive totals
                                    // and unit prices, while the else branches leave the VAT
                                    // fields empty, and the net ones too when the price is
                                    // missing.
                                    if (priceVAT != 0) {
                                        double tot_price = AppConstants.roundPrice(val_price);
                                        double totPriceNoVat = AppConstants.roundPrice(val_price * tmpQuantity);
                                        double totPriceVAT = AppConstants.roundPrice(priceVAT * tmpQuantity);
                                        order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":" + tmpQuantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + totPriceNoVat + "\",\"total_price_vat\":\"" + totPriceVAT + "\",\"unit_price_no_vat\":\"" + tot_price + "\",\"unit_price_vat\":\"" + AppConstants.roundPrice(priceVAT) + "\"},";
                                    } else {
                                        if (Double.compare(-1, val_price) != 0) {
                                            double tot_price = AppConstants.roundPrice(val_price);
                                            double totPriceNoVat = AppConstants.roundPrice(tmpQuantity * val_price);
                                            order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":" + tmpQuantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + totPriceNoVat + "\",\"total_price_vat\":\"" + "" + "\",\"unit_price_no_vat\":\"" + tot_price + "\",\"unit_price_vat\":\"" + "" + "\"},";
                                        } else {
                                            order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":" + tmpQuantity + ",\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"\",\"unit_price_vat\":\"\"},";
                                        }
                                    }
                                }
                                else
                                {
                                    // The same three cases as above, for a quantity of -1, with
                                    // each total equal to its unit price.
                                    if (priceVAT != 0) {
                                        double tot_price = AppConstants.roundPrice(val_price);
                                        double priceVATformatted = AppConstants.roundPrice(priceVAT);
                                        order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + tot_price + "\",\"total_price_vat\":\"" + priceVATformatted + "\",\"unit_price_no_vat\":\"" + tot_price + "\",\"unit_price_vat\":\"" + priceVATformatted + "\"},";
                                    } else {
                                        if (Double.compare(-1, val_price) != 0) {
                                            double tot_price = AppConstants.roundPrice(val_price);
                                            order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"" + tot_price + "\",\"total_price_vat\":\"" + "" + "\",\"unit_price_no_vat\":\"" + tot_price + "\",\"unit_price_vat\":\"" + "" + "\"},";
                                        } else {
                                            order_labels_sets = order_labels_sets + "{\"name\":\"" + tmpName + "\",\"id\":\"" + tmpId + "\",\"quantity\":1,\"currency\":\"" + currency + "\",\"total_price_no_vat\":\"\",\"total_price_vat\":\"\",\"unit_price_no_vat\":\"\",\"unit_price_vat\":\"\"},";
                                        }
                                    }
                                }
                            }
                            StringBuilder sb = new StringBuilder(order_labels_sets);
                            // remove last ',':
                            int i = sb.lastIndexOf(",");
                            if (i != -1) {
                                sb.replace(i, i + order_labels_sets.length(), "");
                                order_labels_sets = sb.toString();
                            }
                            order_labels_sets = order_labels_sets + "],";

                            // confectioning for farm_name, referent_name, shipping notes, alt email and grand total:
                            if (!"".equals(fragment.farmNameInput.getText().toString())) {
                                // Line breaks become <br/>, then backslashes are doubled, and only
                                // then are quotes escaped; escaping quotes first would double the
                                // backslashes just added. Empty fields are written as "-".
                                order_labels_sets = order_labels_sets + "\"farm_name\":\"" + fragment.farmNameInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else
                                order_labels_sets = order_labels_sets + "\"farm_name\":\"-\",";
                            if (!"".equals(fragment.referentNameInput.getText().toString())) {
                                order_labels_sets = order_labels_sets + "\"referent_name\":\"" + fragment.referentNameInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else
                                order_labels_sets = order_labels_sets + "\"referent_name\":\"-\",";
                            if (!"".equals(fragment.notesInput.getText().toString())) {
                                order_labels_sets = order_labels_sets + "\"shipping_notes\":\"" + fragment.notesInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "<br/>").replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                            } else
                                order_labels_sets = order_labels_sets + "\"shipping_notes\":\"-\",";
                            if (!"".equals(fragment.altEmailInput.getText().toString())) {
                                // The alt email only has its line breaks removed; when it is
                                // empty, the user's getmEmail() is used instead.
                                order_labels_sets = order_labels_sets + "\"alt_email\":\"" + fragment.altEmailInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", "") + "\",";
                            } else
                                order_labels_sets = order_labels_sets + "\"alt_email\":\"" + fragment.user.getmEmail() + "\",";
                            // total_cost holds the currency and the rounded net total, then the
                            // rounded VAT-inclusive total and the vat_included label in
                            // parentheses; a net total of exactly 0, as when no item had a price,
                            // leaves it empty.
                            if (Double.compare(0, grand_tot) != 0)
                                order_labels_sets = order_labels_sets + "\"total_cost\":\"" + currency + " " + AppConstants.roundPrice(grand_tot) + " (" + currency + " " + AppConstants.roundPrice(grand_tot_vat) + " " + fragment.getString(R.string.vat_included) + ")\"}";
                            else
                                order_labels_sets = order_labels_sets + "\"total_cost\":\"\"}";

                            // saving alt-email in shared preferences:
                            editor = fragment.preferences.edit();
                            // The alt email is stored with line breaks removed, the same form that
                            // goes into the order.
                            editor.putString(fragment.getString(R.string.alt_email_for_order_confirm_shared_pref), fragment.altEmailInput.getText().toString().replaceAll("(\\r|\\n|\\r\\n)+", ""));
                            editor.commit();

                            // --- [BEGIN] send order:
                            ExecutorService executor = Executors.newSingleThreadExecutor();
                            // Posted before the worker starts, so it is queued on mainHandler
                            // ahead of the dismiss that submitOrder posts when it finishes.
                            fragment.mainHandler.post(() -> showProgressDialog());
                            // Copied into a local that is never reassigned, because a lambda can
                            // capture only effectively final variables.
                            String finalOrder_labels_sets = order_labels_sets;
                            executor.execute(() -> submitOrder(finalOrder_labels_sets, dialog));
                            // shutdown lets the one submitted task finish and then ends the
                            // thread; the executor accepts no more work.
                            executor.shutdown();
                        }
                    }
                }
                else
                {
                    Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                // This dialog only offers OK through NoOpDialogListener, and nothing is sent.
                builder.setTitle(R.string.error).setMessage(R.string.device_not_online).setPositiveButton(R.string.dialog_ok, new NoOpDialogListener(this));
                AlertDialog subscribe_dialog = builder.create();
                subscribe_dialog.show();
            }
        }
        // Always true, so the button consumes every touch event, including those the gesture
        // detector does not act on.
        return true;
    }
}
