package com.calrerio.smart_analysis_lite.fragments;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.s2_2;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.SampleData;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import callbacks.ResultCallback;
import app.database.MainDbDataSource;

/**
 * Fragment that shows a stored experiment's results: a delta table comparing each sample with its
 * reference, a CIELAB table, and the gauge list in results.
 */
public class HistoryExperimentResultFragment extends Fragment implements ResultCallback {

    static String logTag = "HistoryExperimentResFrg";
    TableLayout bottomTable;
    MainDbDataSource adapter;
    Context context;
    RelativeLayout containerLayout;
    private float density;
    LinearLayout bottomLayout;
    private LinearLayout bottomLayout2;
    ImageButton backArrow;
    private TableLayout cielabTable;
    float baseValue = -1.0F;

    ArrayList<SampleRecord> samples = new ArrayList<>();
    ArrayList<ArrayList<SampleTag>> sampleTags = new ArrayList<>();

    ArrayList<String> sampleNames = new ArrayList<>();
    ArrayList<String> intensities = new ArrayList<>();
    ArrayList<String> chromas = new ArrayList<>();
    ArrayList<String> hues = new ArrayList<>();
    ArrayList<String> lightnessValues = new ArrayList<>();
    ArrayList<String> aValues = new ArrayList<>();
    ArrayList<String> bValues = new ArrayList<>();

    int columnWidth = 200;
    private int decimalDigits = 2;
    private ArrayList<ArrayList<Float>> labValues = new ArrayList<>();
    ArrayList<GaugeSettings> results;

    /**
     * Appends one entry per plotted point to each comma-separated accumulator and returns all of
     * them in the order listed in the return statement. Every accumulator keeps its trailing
     * comma, so the caller must strip or tolerate it. Reference rows are added only for groups
     * whose reference id is above 0. The gauge list in results is updated in place, and the sample
     * name, tag and LAB lists are appended to, never cleared.
     */
    private String[] fillResultTables(JsonArray samplesJSON, String pointColor, String pointX, String pointY,
                                      String pointSize, String pointZ, String wellNames, String pointShape, int experimentMaxInstrumentId,
                                      String v_btn_referenceL, String v_btn_referencea, String v_btn_referenceb,
                                      String v_btn_L, String v_btn_a, String v_btn_b, String v_btn_sampleId,
                                      String v_btn_A420, String v_btn_A520, String v_btn_A620,
                                      String v_btn_intensity, String v_btn_tone,
                                      String deltaEValues, String deltaLEValues, String deltaAEValues, String deltaBEValues, String deltaCEValues, String deltaHEValues) {


        // Group the samples by the reference they are compared against
        TreeMap<Long, ArrayList<JsonObject>> res = new TreeMap<Long, ArrayList<JsonObject>>();
        SortedMap<Long, ArrayList<JsonObject>> map = null;
        int textSize = 18;
        for (int i = 0; i < samplesJSON.size(); i++) {
            JsonObject sampleJSON = samplesJSON.get(i).getAsJsonObject();
            String name = sampleJSON.get("name").getAsString();

            // Stays -1 when no SampleRecord has this name, which puts the sample in the group that
            // gets no reference row and no delta row. With duplicate names, the first matching
            // record decides the group.
            Long refForDeltaEId = -1L;
            for (SampleRecord sample : samples) {
                if (sample.getSampleName() != null && sample.getSampleName().equals(name)) {
                    refForDeltaEId = sample.getRefForDeltaEId();
                    break;
                }
            }

            ArrayList<JsonObject> list = res.get(refForDeltaEId);
            if (list == null) {
                list = new ArrayList<JsonObject>();
                list.add(sampleJSON);
                res.put(refForDeltaEId, list);
            } else {
                list.add(sampleJSON);
            }
        }

        if (bottomTable.getVisibility() == View.VISIBLE) {

            // Space left after a margin of 28 on each side and seven fixed columns, split in two.
            // For example, a 1800 px container gives (1800 - 56 - 1400) / 2 = 172. The result is
            // negative when the container is narrower than 1456 px, or before it has been laid out
            // and reports 0.
            int width = this.containerLayout.getWidth() - (28 * 2) - (columnWidth * 7);
            width = width / 2;
            if (!AppConstants.hideResultTables) {
                TableRow headerRow = new TableRow(s());
                headerRow.setBackgroundColor(Color.BLACK);
                TableLayout.LayoutParams headerRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                headerRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                headerRow.setLayoutParams(headerRowParams);

                TextView name = new TextView(s());
                // The name header is 1.3 half-widths wide, while each name cell below is 2
                // half-widths wide.
                name.setWidth((int) (width * 1.3));
                name.setHeight((int) (40 * this.density));
                name.setTextColor(Color.WHITE);
                name.setTextSize(18);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setText(Z(R.string.sample_name));
                name.setPadding(4, 0, 4, 0);
                name.setTypeface(name.getTypeface(), Typeface.BOLD);

                TextView deltaLColumn = new TextView(s());
                deltaLColumn.setWidth(columnWidth);
                deltaLColumn.setHeight((int) (40 * this.density));
                deltaLColumn.setTextColor(Color.WHITE);
                deltaLColumn.setTextSize(18);
                deltaLColumn.setGravity(Gravity.CENTER);
                deltaLColumn.setText("\u0394L");
                deltaLColumn.setPadding(4, 0, 4, 0);
                deltaLColumn.setTypeface(deltaLColumn.getTypeface(), Typeface.BOLD);

                TextView deltaAColumn = new TextView(s());
                deltaAColumn.setWidth(columnWidth);
                deltaAColumn.setHeight((int) (40 * this.density));
                deltaAColumn.setTextColor(Color.WHITE);
                deltaAColumn.setTextSize(18);
                deltaAColumn.setGravity(Gravity.CENTER);
                deltaAColumn.setText("\u0394a");
                deltaAColumn.setPadding(4, 0, 4, 0);
                deltaAColumn.setTypeface(deltaAColumn.getTypeface(), Typeface.BOLD);

                TextView deltaBColumn = new TextView(s());
                deltaBColumn.setWidth(columnWidth);
                deltaBColumn.setHeight((int) (40 * this.density));
                deltaBColumn.setTextColor(Color.WHITE);
                deltaBColumn.setTextSize(18);
                deltaBColumn.setGravity(Gravity.CENTER);
                deltaBColumn.setText("\u0394b");
                deltaBColumn.setPadding(4, 0, 4, 0);
                deltaBColumn.setTypeface(deltaBColumn.getTypeface(), Typeface.BOLD);

                TextView deltaCColumn = new TextView(s());
                deltaCColumn.setWidth(columnWidth);
                deltaCColumn.setHeight((int) (40 * this.density));
                deltaCColumn.setTextColor(Color.WHITE);
                deltaCColumn.setTextSize(18);
                deltaCColumn.setGravity(Gravity.CENTER);
                deltaCColumn.setText("\u0394C");
                deltaCColumn.setPadding(4, 0, 4, 0);
                deltaCColumn.setTypeface(deltaCColumn.getTypeface(), Typeface.BOLD);

                TextView deltaEColumn = new TextView(s());
                deltaEColumn.setWidth(columnWidth);
                deltaEColumn.setHeight((int) (40 * this.density));
                deltaEColumn.setTextColor(Color.WHITE);
                deltaEColumn.setTextSize(18);
                deltaEColumn.setGravity(Gravity.CENTER);
                deltaEColumn.setText("\u0394E");
                deltaEColumn.setPadding(4, 0, 4, 0);
                deltaEColumn.setTypeface(deltaEColumn.getTypeface(), Typeface.BOLD);

                TextView deltaHColumn = new TextView(s());
                deltaHColumn.setWidth(columnWidth);
                deltaHColumn.setHeight((int) (40 * this.density));
                deltaHColumn.setTextColor(Color.WHITE);
                deltaHColumn.setTextSize(18);
                deltaHColumn.setGravity(Gravity.CENTER);
                deltaHColumn.setText("\u0394H");
                deltaHColumn.setPadding(4, 0, 4, 0);
                deltaHColumn.setTypeface(deltaHColumn.getTypeface(), Typeface.BOLD);

                // This column order (E, L, a, b, C, H) must match the order in which the delta
                // cells are added to each row.
                headerRow.addView(name);
                headerRow.addView(deltaEColumn);
                headerRow.addView(deltaLColumn);
                headerRow.addView(deltaAColumn);
                headerRow.addView(deltaBColumn);
                headerRow.addView(deltaCColumn);
                headerRow.addView(deltaHColumn);

                bottomTable.addView(headerRow);
            }

            Set<Map.Entry<Long, ArrayList<JsonObject>>> mappings = res.entrySet();
            Iterator<Map.Entry<Long, ArrayList<JsonObject>>> iter = mappings.iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, ArrayList<JsonObject>> entry = iter.next();
                Long refId = entry.getKey();
                ArrayList<JsonObject> list = entry.getValue();
                for (JsonObject sampleJSON : list) {
                    String sampleName = sampleJSON.get("name").getAsString();
                    JsonObject cielabJSON = sampleJSON.get("cielab").getAsJsonObject();
                    float chroma = Float.parseFloat(cielabJSON.get("chroma").getAsString());
                    float hue = Float.parseFloat(cielabJSON.get("hue").getAsString());
                    float l = Float.parseFloat(cielabJSON.get("L").getAsString());
                    float a = Float.parseFloat(cielabJSON.get("a").getAsString());
                    float b = Float.parseFloat(cielabJSON.get("b").getAsString());

                    // Masking with 0xFFFFFF drops the alpha byte, so 0xFF123456 formats as
                    // "#123456".
                    String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(l, a, b));
                    // Samples without a reference (key -1 or 0) get no delta row and no gauge
                    // deltas.
                    if (refId > 0) {
                        FileLogger.logDebug(logTag, "DEL_REF :  refForDeltaEId = " + refId + " (1)");
                        SampleData ref = null;
                        if (!AppConstants.useBuiltInReferences) {
                            ref = adapter.getDeltaEReference(refId);
                        } else {
                            // Exact float comparison: only a baseValue of exactly 0.1f selects the
                            // alternate built-in reference. Any other value, including the initial
                            // -1, selects the default one.
                            if (Float.compare(0.1f, baseValue) == 0) {
                                ref = AppConstants.alternateReference;
                            } else {
                                ref = AppConstants.defaultReference;
                            }
                        }

                        SampleData sample = new SampleData(-1L, -1L, "", "",
                                "", "", "", "", "", "", chroma, hue, l, a, b, "", "");

                        // Index mapping used below: 0 = ΔL, 1 = Δa, 2 = Δb, 3 = ΔC, 4 = ΔE, 5 =
                        // ΔH.
                        float[] delta = AppConstants.computeDeltas(ref, sample);
                        if (delta != null) {
                            // Only the first gauge with this primary name receives the deltas. The
                            // delta strings get an entry only when such a gauge already exists in
                            // results, so they can hold fewer entries than there are samples.
                            for (GaugeSettings gauge : results) {
                                if (!gauge.getPrimaryName().equals(sampleName)) {
                                    continue;
                                }
                                gauge.setFootnote(delta[0] + "");
                                gauge.setLegend(delta[1] + "");
                                gauge.setTag(delta[2] + "");
                                gauge.setExtra(delta[3] + "");
                                gauge.setHint(delta[4] + "");
                                gauge.setAltText(delta[5] + "");
                                deltaEValues = deltaEValues + delta[4] + ",";
                                deltaLEValues = deltaLEValues + delta[0] + ",";
                                deltaAEValues = deltaAEValues + delta[1] + ",";
                                deltaBEValues = deltaBEValues + delta[2] + ",";
                                deltaCEValues = deltaCEValues + delta[3] + ",";
                                deltaHEValues = deltaHEValues + delta[5] + ",";
                                break;
                            }

                            int sampleColor = ColorUtils.LABToColor(sample.getL(), sample.getA(), sample.getB());
                            int refColor = ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB());
                            String sampleId = "-";
                            // Takes the id of the first record with this name and shows "-" when
                            // that id is null. An empty id is shown as is.
                            for (SampleRecord sample2 : samples) {
                                if (sample2.getSampleName() != null && sample2.getSampleName().equals(sampleName)) {
                                    String id = sample2.getSampleId();
                                    if (id != null) {
                                        sampleId = id;
                                    }
                                    break;
                                }
                            }

                            if (!AppConstants.hideResultTables) {
                                final TableRow cielabRow = new TableRow(s());

                                cielabRow.setBackgroundResource(R.drawable.cielab_table_background_white);
                                TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                                cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                                cielabRow.setLayoutParams(cielabRowParams);

                                LinearLayout layout = new LinearLayout(context);
                                layout.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout layout1 = new LinearLayout(context);
                                layout1.setOrientation(LinearLayout.HORIZONTAL);
                                TextView sampleName2 = new TextView(s());
                                sampleName2.setWidth(width * 2);
                                sampleName2.setTextColor(Color.BLACK);
                                sampleName2.setTextSize(18);
                                sampleName2.setGravity(Gravity.CENTER_VERTICAL);
                                sampleName2.setMaxLines(1);
                                sampleName2.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                sampleName2.setText(sampleName);
                                // The text is passed again to s2_2.a together with the view, right
                                // after setText.
                                s2_2.a(sampleName2, sampleName);
                                View deltaColor = LayoutInflater.from(context).inflate(R.layout.sample_and_ref_color, null);

                                // The background is cast to GradientDrawable, so the drawables in
                                // sample_and_ref_color must stay shape drawables or this cast
                                // throws.
                                GradientDrawable z = (GradientDrawable) deltaColor.findViewById(R.id.sampleColor).getBackground();
                                z.setColor(sampleColor);
                                z = (GradientDrawable) deltaColor.findViewById(R.id.refColor).getBackground();
                                z.setColor(refColor);
                                layout1.addView(deltaColor);
                                layout1.addView(sampleName2);

                                TextView id = new TextView(s());
                                id.setWidth(width * 2);
                                id.setBackgroundColor(Color.WHITE);
                                id.setTextColor(Color.BLACK);
                                id.setTextSize(18);
                                id.setGravity(Gravity.CENTER_VERTICAL);
                                id.setMaxLines(1);
                                id.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                                id.setText(Z(R.string.id) + ": " + sampleId);
                                s2_2.a(id, Z(R.string.id) + ": " + sampleId);
                                layout.addView(layout1);
                                layout.addView(id);

                                TextView deltaL = new TextView(s());
                                deltaL.setWidth(columnWidth);
                                deltaL.setBackgroundColor(Color.WHITE);
                                deltaL.setTextColor(Color.BLACK);
                                deltaL.setTextSize(18);
                                deltaL.setGravity(Gravity.CENTER);
                                deltaL.setText(AppConstants.roundValue(delta[0]) + "");
                                deltaL.setPadding(0, 0, 4, 0);

                                TextView deltaA = new TextView(s());
                                deltaA.setWidth(columnWidth);
                                deltaA.setBackgroundColor(Color.WHITE);
                                deltaA.setTextColor(Color.BLACK);
                                deltaA.setTextSize(18);
                                deltaA.setGravity(Gravity.CENTER);
                                deltaA.setText(AppConstants.roundValue(delta[1]) + "");
                                deltaA.setPadding(0, 0, 4, 0);

                                TextView deltaB = new TextView(s());
                                deltaB.setWidth(columnWidth);
                                deltaB.setBackgroundColor(Color.WHITE);
                                deltaB.setTextColor(Color.BLACK);
                                deltaB.setTextSize(18);
                                deltaB.setGravity(Gravity.CENTER);
                                deltaB.setText(AppConstants.roundValue(delta[2]) + "");
                                deltaB.setPadding(0, 0, 4, 0);

                                TextView deltaC = new TextView(s());
                                deltaC.setWidth(columnWidth);
                                deltaC.setBackgroundColor(Color.WHITE);
                                deltaC.setTextColor(Color.BLACK);
                                deltaC.setTextSize(18);
                                deltaC.setGravity(Gravity.CENTER);
                                deltaC.setText(AppConstants.roundValue(delta[3]) + "");
                                deltaC.setPadding(0, 0, 4, 0);

                                TextView deltaE = new TextView(s());
                                deltaE.setWidth(columnWidth);
                                deltaE.setBackgroundColor(Color.WHITE);
                                deltaE.setTextColor(Color.BLACK);
                                deltaE.setTextSize(18);
                                deltaE.setGravity(Gravity.CENTER);
                                deltaE.setText(AppConstants.roundValue(delta[4]) + "");
                                deltaE.setPadding(0, 0, 4, 0);

                                TextView deltaH = new TextView(s());
                                deltaH.setWidth(columnWidth);
                                deltaH.setBackgroundColor(Color.WHITE);
                                deltaH.setTextColor(Color.BLACK);
                                deltaH.setTextSize(18);
                                deltaH.setGravity(Gravity.CENTER);
                                deltaH.setText(AppConstants.roundValue(delta[5]) + "");
                                deltaH.setPadding(0, 0, 4, 0);

                                TextView colorDelta = new TextView(s());
                                colorDelta.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_right);
                                // Sizes are raw pixels, not scaled by density.
                                LinearLayout.LayoutParams colorDeltaParams = new TableRow.LayoutParams(55, 36);
                                colorDeltaParams.setMargins(0, 4, 0, 0);
                                colorDelta.setLayoutParams(colorDeltaParams);
                                GradientDrawable drawable2 = (GradientDrawable) colorDelta.getBackground();
                                drawable2.setColor(refColor);

                                TextView colorDeltaRef = new TextView(s());
                                colorDeltaRef.setBackgroundResource(R.drawable.rounded_corners_cielab_color_background_left);
                                colorDeltaParams = new TableRow.LayoutParams(55, 36);
                                colorDeltaParams.setMargins(0, 4, 0, 0);
                                colorDeltaRef.setLayoutParams(colorDeltaParams);
                                drawable2 = (GradientDrawable) colorDeltaRef.getBackground();
                                drawable2.setColor(sampleColor);

                                cielabRow.addView(layout);
                                cielabRow.addView(deltaE);
                                cielabRow.addView(deltaL);
                                cielabRow.addView(deltaA);
                                cielabRow.addView(deltaB);
                                cielabRow.addView(deltaC);
                                cielabRow.addView(deltaH);
                                bottomTable.addView(cielabRow);

                            }
                        }
                    }
                }
            }
            // Both branches hand the same grouping to the second pass, so the CIELAB table and the
            // point arrays are filled whether or not the delta table is visible.
            map = res;
        } else {
            map = res;
        }
        int col = T().getColor(R.color.red_500);
        Set<Map.Entry<Long, ArrayList<JsonObject>>> mappings = map.entrySet();
        Iterator<Map.Entry<Long, ArrayList<JsonObject>>> iter = mappings.iterator();

        // This starts as grey and is flipped before the first group is drawn, so the first group
        // is white. With built-in references every group is white. Otherwise groups alternate
        // white and grey.
        int idRounded = R.drawable.cielab_table_background_grey;
        while (iter.hasNext()) {
            Map.Entry<Long, ArrayList<JsonObject>> entry = iter.next();
            if (!AppConstants.useBuiltInReferences && idRounded == R.drawable.cielab_table_background_white) {
                idRounded = R.drawable.cielab_table_background_grey;
            } else idRounded = R.drawable.cielab_table_background_white;
            Long refId = entry.getKey();

            // The list is created fresh for each group, so a reference's L/a/b is appended once
            // per group, even when several groups resolve to the same reference.
            ArrayList<String> refAdded = new ArrayList<String>();
            if (refId > 0) {
                FileLogger.logDebug(logTag, "DEL_REF :  refForDeltaEId = " + refId + " (2)");
                SampleData ref = null;
                if (!AppConstants.useBuiltInReferences) {
                    ref = adapter.getDeltaEReference(refId);
                } else {
                    if (Float.compare(0.1f, baseValue) == 0) {
                        ref = AppConstants.alternateReference;
                    } else {
                        ref = AppConstants.defaultReference;
                    }
                }

                // The reference's own values and each sample's values are both appended to the
                // v_btn_reference* strings, one entry per point.
                if (!refAdded.contains(ref.getSampleName())) {
                    v_btn_referenceL = v_btn_referenceL + ref.getL() + ",";
                    v_btn_referencea = v_btn_referencea + ref.getA() + ",";
                    v_btn_referenceb = v_btn_referenceb + ref.getB() + ",";
                    refAdded.add(ref.getSampleName());
                }
                int left = ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB());
                String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(ref.getL(), ref.getA(), ref.getB()));
                // The reference becomes its own point, added before its samples, so every point
                // array gets the same number of entries. Reference points are drawn as diamonds
                // and samples as circles.
                pointX = pointX + ref.getChroma() + ",";
                pointY = pointY + AppConstants.roundValue(AppConstants.convertHue(ref.getHue())) + ",";
                pointColor = pointColor + "\"" + colorHex + AppConstants.colorSuffix + "\",";
                pointSize = pointSize + "5" + ",";
                pointZ = pointZ + ref.getL() + ",";  // Lightness in percentage
                wellNames = wellNames + "\"" + s().getResources().getString(R.string.delta_e_rif_legend) + ": " + ref.getSampleName() + "\"" + ",";
                // An empty user-provided id is written as "-"; the text is quoted because it is a
                // string value.
                v_btn_sampleId = v_btn_sampleId + "\"" + ("".equals(ref.getUserProvidedSampleId()) ? "-" : ref.getUserProvidedSampleId()) + "\",";
                pointShape = pointShape + "\"diamond\",";
                v_btn_L = v_btn_L + ref.getL() + ",";
                v_btn_a = v_btn_a + ref.getA() + ",";
                v_btn_b = v_btn_b + ref.getB() + ",";


                v_btn_A420 = v_btn_A420 + ref.getA420() + ",";
                v_btn_A520 = v_btn_A520 + ref.getA520() + ",";
                v_btn_A620 = v_btn_A620 + ref.getA620() + ",";
                // Reference intensity and tone are appended unquoted, while sample intensity and
                // tone below are quoted.
                v_btn_intensity = v_btn_intensity + ref.getIntensity() + ",";
                v_btn_tone = v_btn_tone + ref.getTone() + ",";

                String sampleId = ref.getUserProvidedSampleId();
                if (!AppConstants.hideResultTables) {
                    final TableRow row = new TableRow(s());

                    row.setBackgroundResource(idRounded);
                    TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                    row.setLayoutParams(cielabRowParams);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView sampleName = new TextView(s());
                    // Name cells are sized from experimentMaxInstrumentId, not from the width
                    // computed for the delta table.
                    sampleName.setWidth(experimentMaxInstrumentId * 2);
                    sampleName.setTextColor(col);
                    sampleName.setTextSize(textSize);
                    sampleName.setGravity(Gravity.CENTER_VERTICAL);
                    sampleName.setText(ref.getSampleName());
                    s2_2.a(sampleName, ref.getSampleName());
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(left);
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setStroke(1, Color.parseColor("#6e8285"));
                    // A 15 dp corner radius on a 30 dp square draws a circular swatch. Values are
                    // converted to px through density.
                    drawable.setCornerRadii(new float[]{(int) (15 * this.density), (int) (15 * this.density),// Top left radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Top right radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Bottom right radius in px
                            (int) (15 * this.density), (int) (15 * this.density)// Bottom left radius in px
                    });
                    drawable.setSize((int) (30 * this.density), (int) (30 * this.density));
                    sampleName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    sampleName.setCompoundDrawablePadding(10);
                    layout.addView(sampleName);

                    TextView sampleId2 = new TextView(s());
                    sampleId2.setWidth(experimentMaxInstrumentId * 2);
                    sampleId2.setGravity(Gravity.CENTER_VERTICAL);
                    if ("".equals(sampleId)) {
                        sampleId2.setText(Z(R.string.id) + ": -");
                        s2_2.a(sampleId2, Z(R.string.id) + ": -");
                    } else {
                        sampleId2.setText(Z(R.string.id) + ": " + sampleId);
                        s2_2.a(sampleId2, Z(R.string.id) + ": " + sampleId );
                    }
                    sampleId2.setTextColor(col);
                    sampleId2.setTextSize(textSize);
                    layout.addView(sampleId2);

                    TextView ch = new TextView(s());
                    ch.setWidth(columnWidth);
                    ch.setTextColor(col);
                    ch.setTextSize(textSize);
                    ch.setGravity(Gravity.CENTER);
                    ch.setText(ref.getChroma() + "");
                    ch.setPadding(0, 0, 4, 0);

                    TextView h = new TextView(s());
                    h.setWidth(columnWidth);
                    h.setTextColor(col);
                    h.setTextSize(textSize);
                    h.setGravity(Gravity.CENTER);
                    h.setText(AppConstants.roundValue(AppConstants.convertHue(ref.getHue())) + "");
                    h.setPadding(0, 0, 4, 0);

                    TextView l = new TextView(s());
                    l.setWidth(columnWidth);
                    l.setTextColor(col);
                    l.setTextSize(textSize);
                    l.setGravity(Gravity.CENTER);
                    l.setText(ref.getL() + "");
                    l.setPadding(0, 0, 4, 0);

                    TextView a = new TextView(s());
                    a.setWidth(columnWidth);
                    a.setTextColor(col);
                    a.setTextSize(textSize);
                    a.setGravity(Gravity.CENTER);
                    a.setText(ref.getA() + "");
                    a.setPadding(0, 0, 4, 0);

                    TextView b = new TextView(s());
                    b.setWidth(columnWidth);
                    b.setTextColor(col);
                    b.setTextSize(textSize);
                    b.setGravity(Gravity.CENTER);
                    b.setText(ref.getB() + "");
                    b.setPadding(0, 0, 4, 0);

                    // Reference columns are ordered L, a, b, C, h, the same as the sample rows
                    // below.
                    row.addView(layout);
                    row.addView(l);
                    row.addView(a);
                    row.addView(b);

                    row.addView(ch);
                    row.addView(h);

                    cielabTable.addView(row);
                }
            }
            ArrayList<JsonObject> list = entry.getValue();
            for (JsonObject sampleJSON : list) {
                String sampleName = sampleJSON.get("name").getAsString();
                JsonObject cielabJSON = sampleJSON.get("cielab").getAsJsonObject();
                float chroma = Float.parseFloat(cielabJSON.get("chroma").getAsString());
                float hue = Float.parseFloat(cielabJSON.get("hue").getAsString());
                float l = Float.parseFloat(cielabJSON.get("L").getAsString());
                float a = Float.parseFloat(cielabJSON.get("a").getAsString());
                float b = Float.parseFloat(cielabJSON.get("b").getAsString());

                String colorHex = String.format("#%06X", 0xFFFFFF & ColorUtils.LABToColor(l, a, b));
                pointX = pointX + chroma + ",";
                pointY = pointY + AppConstants.roundValue(AppConstants.convertHue(hue)) + ",";
                pointColor = pointColor + "\"" + colorHex + AppConstants.colorSuffix + "\",";
                pointSize = pointSize + "5,";
                pointZ = pointZ + l + ",";
                wellNames = wellNames + "\"" + sampleName + "\"" + ",";
                pointShape = pointShape + "\"circle\",";

                // The sample's LAB also goes into the reference arrays, keeping them the same
                // length as the point arrays.
                v_btn_referenceL = v_btn_referenceL + l + ",";
                v_btn_referencea = v_btn_referencea + a + ",";
                v_btn_referenceb = v_btn_referenceb + b + ",";

                // Raw values are stored before L is clamped. The clamped L feeds the table cell,
                // the swatch and the gauge subtitle.
                ArrayList<Float> lab = new ArrayList<Float>();
                lab.add(l);
                lab.add(a);
                lab.add(b);
                labValues.add(lab);
                sampleNames.add(sampleName);
                chromas.add(chroma + "");
                hues.add(hue + "");
                lightnessValues.add(l + "");
                aValues.add(a + "");
                bValues.add(b + "");
                // Limits L to 0..100, for example 104.2 becomes 100 and -3 becomes 0.
                if (l > 100)
                    l = 100;
                else if (l < 0)
                    l = 0;

                String sampleId = "-";
                String caption = "-";
                for (SampleRecord sample : samples) {
                    // Uses the first record with this name. A null or empty id leaves "-".
                    if (sample.getSampleName() == null || !sample.getSampleName().equals(sampleName)) {
                        continue;
                    }

                    String id = sample.getSampleId();
                    if (id != null && !"".equals(id)) {
                        sampleId = id;
                    }

                    // A zero optical path leaves the caption as "-".
                    if (Float.compare(0.0f, sample.getOpticalPath()) != 0) {
                        caption = sample.getOpticalPath() + "";
                    }
                    break;
                }

                v_btn_sampleId = v_btn_sampleId + "\"" + sampleId + "\",";

                // getAsJsonObject throws if "color" is missing or not an object. The
                // A420/A520/A620 values are appended as bare numbers, while intensity and tone are
                // quoted strings.
                JsonObject colorJSON = sampleJSON.get("color").getAsJsonObject();
                v_btn_A420 = v_btn_A420 + colorJSON.get("A420").getAsString() + ",";
                v_btn_A520 = v_btn_A520 + colorJSON.get("A520").getAsString() + ",";
                v_btn_A620 = v_btn_A620 + colorJSON.get("A620").getAsString() + ",";
                v_btn_intensity = v_btn_intensity + "\"" + colorJSON.get("intensity").getAsString() + "\",";
                v_btn_tone = v_btn_tone + "\"" + colorJSON.get("tone").getAsString() + "\",";

                if (!AppConstants.hideResultTables) {
                    final TableRow row = new TableRow(s());

                    row.setBackgroundResource(idRounded);
                    TableLayout.LayoutParams cielabRowParams = new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    cielabRowParams.setMargins(0, 0, 0, 20); // 20 downline side
                    row.setLayoutParams(cielabRowParams);

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView sampleName2 = new TextView(s());
                    sampleName2.setWidth(experimentMaxInstrumentId * 2);
                    sampleName2.setGravity(Gravity.CENTER_VERTICAL);
                    sampleName2.setTextColor(Color.BLACK);
                    sampleName2.setTextSize(textSize);
                    sampleName2.setText(sampleName);
                    s2_2.a(sampleName2, sampleName);
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setStroke(1, Color.parseColor("#6e8285"));
                    drawable.setCornerRadii(new float[]{(int) (15 * this.density), (int) (15 * this.density),// Top left radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Top right radius in px
                            (int) (15 * this.density), (int) (15 * this.density),// Bottom right radius in px
                            (int) (15 * this.density), (int) (15 * this.density)// Bottom left radius in px
                    });
                    drawable.setSize((int) (30 * this.density), (int) (30 * this.density));
                    drawable.setColor(ColorUtils.LABToColor(l, a, b));
                    sampleName2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    sampleName2.setCompoundDrawablePadding(10);
                    layout.addView(sampleName2);

                    TextView sampleId2 = new TextView(s());
                    sampleId2.setWidth(experimentMaxInstrumentId * 2);
                    sampleId2.setGravity(Gravity.CENTER_VERTICAL);
                    sampleId2.setTextColor(Color.BLACK);
                    sampleId2.setTextSize(textSize);
                    sampleId2.setText(Z(R.string.id) + ": " + sampleId);
                    s2_2.a(sampleId2, Z(R.string.id) + ": " + sampleId);
                    layout.addView(sampleId2);

                    TextView ch = new TextView(s());
                    ch.setWidth(columnWidth);
                    ch.setTextColor(Color.BLACK);
                    ch.setTextSize(textSize);
                    ch.setGravity(Gravity.CENTER);
                    ch.setText(chroma + "");
                    ch.setPadding(0, 0, 4, 0);

                    TextView h = new TextView(s());
                    h.setWidth(columnWidth);
                    h.setTextColor(Color.BLACK);
                    h.setTextSize(textSize);
                    h.setGravity(Gravity.CENTER);
                    h.setText(AppConstants.roundValue(AppConstants.convertHue(hue)) + "");
                    // This cell is padded on the left and bottom, unlike the other value cells,
                    // which are padded on the right.
                    h.setPadding(4, 0, 0, 4);

                    TextView labL = new TextView(s());
                    labL.setWidth(columnWidth);
                    labL.setTextColor(Color.BLACK);
                    labL.setTextSize(textSize);
                    labL.setGravity(Gravity.CENTER);
                    labL.setText(l + "");
                    labL.setPadding(0, 0, 4, 0);

                    TextView labA = new TextView(s());
                    labA.setWidth(columnWidth);
                    labA.setTextColor(Color.BLACK);
                    labA.setTextSize(textSize);
                    labA.setGravity(Gravity.CENTER);
                    labA.setText(a + "");
                    labA.setPadding(0, 0, 4, 0);

                    TextView labB = new TextView(s());
                    labB.setWidth(columnWidth);
                    labB.setTextColor(Color.BLACK);
                    labB.setTextSize(textSize);
                    labB.setGravity(Gravity.CENTER);
                    labB.setText(b + "");
                    labB.setPadding(0, 0, 4, 0);

                    row.addView(layout);
                    row.addView(labL);
                    row.addView(labA);
                    row.addView(labB);
                    row.addView(ch);
                    row.addView(h);
                    cielabTable.addView(row);
                }

                ArrayList<SampleTag> sampleTagList = new ArrayList<>();
                // A missing "tags" key makes get return null, so getAsJsonArray throws before the
                // null check is reached. A JSON null value likewise throws. The check only guards
                // a null array.
                JsonArray tags = sampleJSON.get("tags").getAsJsonArray();
                String tagLog = "";
                if (tags != null) {
                    for (int i = 0; i < tags.size(); i++) {
                        JsonObject tag = tags.get(i).getAsJsonObject();
                        JsonPrimitive key = tag.getAsJsonPrimitive("key");
                        JsonPrimitive value = tag.getAsJsonPrimitive("value");

                        // Each tag must have primitive "key" and "value" fields, or getAsString is
                        // called on null.
                        String k = key.getAsString();
                        String v = value.getAsString();

                        tagLog = tagLog + "TAG: key = " + k + "; value = \"" + v + "\"\n";
                        sampleTagList.add(new SampleTag(k, v));
                    }
                }
                sampleTags.add(sampleTagList);

                String date = sampleJSON.get("date").getAsString();
                FileLogger.logDebug(logTag, "date = " + date + "\n" + tagLog);

                GaugeSettings gaugeSettings = null;
                boolean newGauge = false;
                // Gauges are matched by sample name, so samples sharing a name update the same
                // gauge.
                for (GaugeSettings entry2 : results) {
                    if (sampleName.equals(entry2.getPrimaryName())) {
                        gaugeSettings = entry2;
                        break;
                    }
                }

                if (gaugeSettings == null) {
                    newGauge = true;
                    gaugeSettings = new GaugeSettings(sampleName, sampleId);
                }
                // Chroma, hue, L, a and b are stored in fields whose names don't match their
                // content: colorName, title, subtitle, header and footer.
                gaugeSettings.setCaption(caption);
                gaugeSettings.setColorName(chroma + "");
                gaugeSettings.setTitle(hue + "");
                gaugeSettings.setSubtitle(l + "");
                gaugeSettings.setHeader(a + "");
                gaugeSettings.setFooter(b + "");
                gaugeSettings.setNote(date);

                // Tags are added to the existing entries rather than replacing them, so rendering
                // the same gauge again adds its tags a second time.
                for (SampleTag tag : sampleTagList) {
                    gaugeSettings.addEntry(new SampleTag(tag.getKey(), tag.getValue()));
                }

                // A gauge is added to results only when none matched, keeping one gauge per name.
                if (newGauge) {
                    results.add(gaugeSettings);
                }

            }
        }
        // The caller reads the returned values by position, so this order must stay in step with
        // it.
        return new String[]{pointColor, pointX, pointY, pointSize, pointZ, wellNames, pointShape, v_btn_referenceL, v_btn_referencea, v_btn_referenceb, v_btn_L, v_btn_a, v_btn_b, v_btn_sampleId, v_btn_A420, v_btn_A520, v_btn_A620, v_btn_intensity, v_btn_tone, deltaEValues, deltaLEValues, deltaAEValues, deltaBEValues, deltaCEValues, deltaHEValues};
    }
}
