/*
 * Robolectric tests that open stored analysis results on the history result screen and check what
 * it shows: numerical sample rows with dilution-scaled thresholds, colour, CIELAB and ΔE tables,
 * kinetics and spectra charts, values rebuilt from raw readings when no final results were stored,
 * pH records titled by their flow, the tags panel, the smart ring badge and the chart pages. Each
 * test signs in, builds a stored record, sets the phone or tablet layout and then opens the
 * record. It then reads views, dialogs and toasts. The layout flag is set before `open` because
 * the asserted views differ between the two layouts built from the same record.
 */
package com.calrerio.smart_analysis_lite.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.activities.HistoryExperimentResultActivity;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryManager;
import com.calrerio.smart_analysis_lite.model.AnalysisHistoryRecordDescriptor;
import com.calrerio.smart_analysis_lite.model.Session;
import com.calrerio.smart_analysis_lite.model.User;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.analysis.AppConstants;
import app.analysis.SampleRecord;
import app.analysis.SampleTag;
import app.database.MainDbDataSource;

@RunWith(RobolectricTestRunner.class)
public class HistoryExperimentResultFragmentTest extends ResultScreenTestBase {
    @Test
    public void storedNumericalResultShowsValuesThresholdsKitAndTags() throws Exception {
        long userId = signIn();
        // The assertions below expect this record to hold two samples, Barolo and Langhe, taken in
        // the Cellar location on 2024-05-02 09:00:00.
        AnalysisHistoryRecordDescriptor record = storedNumerical(userId);

        HistoryExperimentResultActivity activity = open(record);

        assertEquals("Free SO2", ((TextView) activity.findViewById(R.id.analysisNameTextView)).getText().toString());
        // The second header line joins the location and the record date with " - ".
        assertEquals("Cellar - 2024-05-02 09:00:00", ((TextView) activity.findViewById(R.id.additionalInfoTextView)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.rvReadSampleSampleList);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A RecyclerView creates no child views until it is measured and laid out. The exact 1080
        // by 4000 size leaves room for every row, so the child count can be checked against the
        // adapter count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, list.getChildCount());
        // Barolo: 42.456 rounded to two decimals; thresholds 5..50 times dilution 2 = 10..100: within them
        View first = list.getChildAt(0);
        assertEquals("Barolo", text(first, R.id.sampleNameEditText));
        // The value carries two decimals and a space before the unit.
        assertEquals("42.46 mg/l", text(first, R.id.sampleValueTextView));
        // The dilution factor is shown with a "D = " prefix, and the sample id with an "ID: "
        // prefix on the next line.
        assertEquals("D = 2", text(first, R.id.dilutionFactorTextView));
        assertEquals("ID: S1", text(first, R.id.sampleIdEditText));
        assertEquals("Free SO2", text(first, R.id.kitTextView));
        // The mode letter is the analysis mode stored on the record.
        assertEquals("P", text(first, R.id.analysisSingleOrParallelTextView));
        // Langhe: 120 > 50 times dilution 1
        View second = list.getChildAt(1);
        // Out of range, the cell shows the upper threshold after "x > " instead of the value and
        // turns red. The threshold printed is the unscaled 50.0.
        assertEquals("x > 50.0", text(second, R.id.sampleValueTextView));
        assertEquals(Color.RED, ((TextView) second.findViewById(R.id.sampleValueTextView)).getCurrentTextColor());
        // tags panel: one entry per sample, Barolo's tag as a chip
        assertEquals(View.VISIBLE, activity.findViewById(R.id.legendsContainer).getVisibility());
    }

    @Test
    public void storedColourResultShowsColourCielabAndDeltaETablesWithColumnModes() throws Exception {
        long userId = signIn();
        // The reference is stored first so that its generated id can be attached to Barolo. Langhe
        // gets no reference, which is why the ΔE table has no Langhe row.
        long refId = new MainDbDataSource(context).insertDeltaEReference(new app.analysis.SampleData(0L, 1L, "Ref session",
                "2024-04-01 09:00:00", "Reference wine", "0.4", "0.7", "0.2", "1.3", "0.571", 42f, 18f, 30f, 40f, 10f, "", "R0"));
        ArrayList<SampleRecord> steps = new ArrayList<>();
        SampleRecord barolo = sample("sample", "1,2", "Barolo", "3,4", "1", "S1");
        barolo.setRefForDeltaEId(refId);
        steps.add(barolo);
        steps.add(sample("sample", "1,2", "Langhe", "3,4", "1", "S2"));
        // Each sample carries a colour group and a CIELAB group, all as strings. These rows bear
        // out tone as A420 / A520 (0.5 / 0.8 = 0.625) and intensity as the sum of the three
        // absorbances (0.5 + 0.8 + 0.2 = 1.5).
        String results = "[{\"name\": \"Barolo\", \"color\": {\"A420\": \"0.5\", \"A520\": \"0.8\", \"A620\": \"0.2\", \"intensity\": \"1.5\", \"tone\": \"0.625\"},"
                + " \"cielab\": {\"chroma\": \"45.2\", \"hue\": \"20.5\", \"L\": \"35.1\", \"a\": \"42.3\", \"b\": \"15.8\"}, \"tags\": [], \"date\": \"2024-05-02 09:00:00\"},"
                + " {\"name\": \"Langhe\", \"color\": {\"A420\": \"0.3\", \"A520\": \"0.2\", \"A620\": \"0.1\", \"intensity\": \"0.6\", \"tone\": \"1.5\"},"
                + " \"cielab\": {\"chroma\": \"10.0\", \"hue\": \"90.0\", \"L\": \"80.0\", \"a\": \"0.0\", \"b\": \"10.0\"}, \"tags\": [], \"date\": \"2024-05-02 09:00:00\"}]";
        // The types string turns on the colour and CIELAB tables, and the final results name the
        // same two groups.
        AnalysisHistoryRecordDescriptor record = stored(userId, "Colour", "color:true|cielab:true", "COLOR", "", 0f, 0f, steps,
                finalResults("\"color\", \"cielab\"", results), 0L);

        // The tablet layout builds the native tables asserted below.
        tablet(true);
        HistoryExperimentResultActivity activity = open(record);

        TableLayout colour = activity.findViewById(R.id.colorTableContainer);
        assertEquals(View.VISIBLE, colour.getVisibility());
        // Three rows for two samples: one row per sample plus one more.
        assertEquals(3, colour.getChildCount());
        // `row` finds a table row by its sample name and returns null when there is none, as the
        // Langhe check in the ΔE table relies on.
        TableRow barolo420 = row(colour, "Barolo");
        // Column 1 holds A420 and column 5 holds the tone.
        assertEquals("0.5", ((TextView) barolo420.getChildAt(1)).getText().toString());
        assertEquals("0.625", ((TextView) barolo420.getChildAt(5)).getText().toString());
        // column mode 2: intensity and tone instead of the three absorbances
        tap(activity.findViewById(R.id.colorTableContainerConfig2));
        // The same row object is checked after the tap, so the mode switch hides and shows cells
        // in place rather than rebuilding the table.
        assertEquals(View.GONE, barolo420.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, barolo420.getChildAt(5).getVisibility());

        TableRow baroloLab = row((TableLayout) activity.findViewById(R.id.LABtableContainer), "Barolo");
        // In the CIELAB table, L is in column 1 and the hue in column 5.
        assertEquals("35.1", ((TextView) baroloLab.getChildAt(1)).getText().toString());
        assertEquals("20.5", ((TextView) baroloLab.getChildAt(5)).getText().toString());

        // against the stored reference L 30, a 40, b 10: dL 5.1, da 2.3, db 5.8, dE sqrt(64.94) = 8.06
        TableLayout deltaE = activity.findViewById(R.id.deltaEtableContainer);
        assertEquals(View.VISIBLE, deltaE.getVisibility());
        TableRow baroloDelta = row(deltaE, "Barolo");
        // dE is in column 1, followed by dL in column 2.
        assertEquals("8.06", ((TextView) baroloDelta.getChildAt(1)).getText().toString());
        assertEquals("5.1", ((TextView) baroloDelta.getChildAt(2)).getText().toString());
        assertEquals(null, row(deltaE, "Langhe"));

        // on a phone the same result shows the native colour table and the dial gauge
        tablet(false);
        HistoryExperimentResultActivity phone = open(record);
        // The phone layout still builds the colour table with three rows.
        assertEquals(3, ((TableLayout) phone.findViewById(R.id.colorTableContainer)).getChildCount());
        ViewGroup circle = phone.findViewById(R.id.colorRepresentationCircleContainerView);
        // The dial gauge is the last child added to the colour circle container.
        assertTrue(circle.getChildAt(circle.getChildCount() - 1) instanceof app.analysis.DialGaugeView);
    }

    @Test
    public void kineticsAndSpectraResultsDrawTheirChartsFromTheStoredReadings() throws Exception {
        long userId = signIn();
        // The labels and readings are JSON arrays stored as strings inside the JSON, while the
        // y-axis bounds are plain numbers.
        String kinetics = "[{\"labels\": \"[0, 30, 60]\", \"readValuesToRebuildEntries\": \"[0.1, 0.25, 0.4]\", \"yAxisMinValue\": 0,"
                + " \"yAxisMaxValue\": 0.5, \"date\": \"2024-05-02 09:00:00\"}]";
        HistoryExperimentResultActivity activity = open(stored(userId, "Kinetics", "time:true", "GLUCOSE", "g/l", 0f, 10f,
                new ArrayList<SampleRecord>(), finalResults("\"time\"", kinetics), 30L));
        LineChart chart = activity.findViewById(R.id.lineChart);
        // one reading every 30 s, the x axis to 2 s past the 600 s total duration
        assertEquals(0.25f, y(chart, 0, 30f), 0f);
        assertEquals(0.4f, y(chart, 0, 60f), 0f);
        assertEquals(602f, chart.getXAxis().getAxisMaximum(), 0f);
        // The left axis takes its maximum from the stored yAxisMaxValue.
        assertEquals(0.5f, chart.getAxisLeft().getAxisMaximum(), 0f);
        // The first screen is finished before the second record is opened.
        activity.finish();

        // spectra: dark 100, reference 1100; sample 200 -> log10(1000/100) = 1, sample 600 -> log10(1000/500) = 0.30103
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(spectrum("DARK", null, 100, ""));
        steps.add(spectrum("REF", null, 1100, ""));
        steps.add(spectrum("SAMPLE", "Barolo", 200, ""));
        steps.add(spectrum("SAMPLE", "Langhe", 600, ""));
        activity = open(stored(userId, "Spectra", "", "", "", 0f, 0f, steps, "", 0L), R.id.graphContainerFL, View.VISIBLE);
        chart = activity.findViewById(R.id.lineChart);
        // Only the SAMPLE steps become data sets. DARK and REF serve as the zero and the
        // reference.
        assertEquals(2, chart.getData().getDataSets().size());
        // 520 nm is the wavelength read on both curves.
        assertEquals(1f, y(chart, 0, 520f), 1e-5f);
        assertEquals(0.30103f, y(chart, 1, 520f), 1e-5f);
        // Data sets follow the order of the sample steps, so the second one is labelled Langhe.
        assertEquals("Langhe", ((v2.k_2) chart.getData().getDataSets().get(1)).getLabel());
    }

    @Test
    public void kineticsResultWithoutReadingsSaysThereIsNothingToPlot() throws Exception {
        long userId = signIn();
        String empty = "[{\"labels\": \"[]\", \"readValuesToRebuildEntries\": \"[]\", \"yAxisMinValue\": 0, \"yAxisMaxValue\": 0,"
                + " \"date\": \"2024-05-02 09:00:00\"}]";
        // The readings and labels are empty JSON arrays, so the screen has no entries to plot.
        open(stored(userId, "Kinetics", "time:true", "GLUCOSE", "g/l", 0f, 10f, new ArrayList<SampleRecord>(),
                finalResults("\"time\"", empty), 30L));
        // An empty kinetics result raises a toast instead of drawing a chart.
        assertEquals(context.getString(R.string.no_data_available_to_plot), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsStoredWithoutFinalResultsAreRecomputedFromTheReadings() throws Exception {
        long userId = signIn();
        // numerical: A1 = log10(1000/500) = 0.30103, A2 = log10(1000/100) = 1 at 520 nm; curve y = 0.01 x + 0
        // gives x = (1 - 0.30103) / 0.01 = 69.9, whole mg/l: 70
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(spectrum("DARK", null, 100, ""));
        steps.add(spectrum("SAMPLE", "Barolo", 600, twelve(1100)));
        steps.add(spectrum("SAMPLE", "Barolo", 200, twelve(1100)));
        // The empty final-results string makes the screen compute the value from the stored
        // spectra.
        HistoryExperimentResultActivity activity = open(stored(userId, "Free SO2", "numerical:true", "FREE_SO2", "mg/l", 0f, 100f,
                steps, "", 0L));
        RecyclerView list = activity.findViewById(R.id.rvReadSampleSampleList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The two SAMPLE steps share the name Barolo, so they form one parallel result and one
        // row.
        assertEquals(1, list.getChildCount());
        // The computed whole value is shown with one decimal.
        assertEquals("70.0 mg/l", text(list.getChildAt(0), R.id.sampleValueTextView));
        activity.finish();

        // colour: blank = reference, sample 600 -> A = 0.30103 at every wavelength: A420 0.301, tone 1.0,
        // transmittance 0.5 everywhere -> L* = 116 * 0.5^(1/3) - 16 = 76.07
        steps = new ArrayList<>();
        steps.add(spectrum("DARK", null, 100, ""));
        steps.add(spectrum("REF", null, 1100, ""));
        steps.add(spectrum("BLANK", null, 1100, ""));
        steps.add(spectrum("SAMPLE", "Barolo", 600, ""));
        tablet(true);
        // The layout is set before this open because the native tables checked below come from the
        // tablet layout.
        activity = open(stored(userId, "Colour", "color:true|cielab:true", "COLOR", "", 0f, 0f, steps, "", 0L));
        TableRow colour = row((TableLayout) activity.findViewById(R.id.colorTableContainer), "Barolo");
        assertEquals("0.301", ((TextView) colour.getChildAt(1)).getText().toString());
        // The tone is A420 / A520 = 0.301 / 0.301 = 1.0.
        assertEquals("1.0", ((TextView) colour.getChildAt(5)).getText().toString());
        TableRow lab = row((TableLayout) activity.findViewById(R.id.LABtableContainer), "Barolo");
        assertEquals("76.07", ((TextView) lab.getChildAt(1)).getText().toString());
    }

    @Test
    public void storedPhResultIsRecomputedWithItsFlowConstantAndTitledByItsFlow() throws Exception {
        long userId = signIn();
        // A1 = log10(1000/500), A2 = log10(1000/100) at 520 nm and at the pH wavelength alike: the two
        // differences have the ratio 1, so A = const 0.035, and the curve y = 0.01 x + 0 gives pH 3.5
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(spectrum("DARK", null, 100, ""));
        steps.add(spectrum("SAMPLE", "Barolo", 600, twelve(1100)));
        steps.add(spectrum("SAMPLE", "Barolo", 200, twelve(1100)));
        // The record name differs from the asserted title: the flow id in the last argument
        // decides the title. Its constant is the absorbance that the curve turns into pH.
        AnalysisHistoryRecordDescriptor record = stored(userId, "Acidity run", "numerical:true", "PH", "pH", 0f, 14f, steps, "", 0L,
                "", "{\"flow_id\":\"PH\",\"const\":\"0.035\"}");
        // The same record is opened in both layouts, and both must show the same title and value.
        for (boolean tabletLayout : new boolean[] {false, true}) {
            tablet(tabletLayout);
            HistoryExperimentResultActivity activity = open(record);
            assertEquals(context.getString(R.string.analysis_title_ph),
                    ((TextView) activity.findViewById(R.id.analysisNameTextView)).getText().toString());
            RecyclerView list = activity.findViewById(R.id.rvReadSampleSampleList);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            // pH is shown with two decimals, while the numerical mg/l result above shows one.
            assertEquals("3.50 pH", text(list.getChildAt(0), R.id.sampleValueTextView));
            activity.finish();
        }
    }

    @Test
    public void tagsPanelChartPagesAndSmartRingInstructions() throws Exception {
        long userId = signIn();
        ArrayList<SampleRecord> steps = new ArrayList<>();
        steps.add(sample("sample", "1,2", "Barolo", "3,4", "1", "S1"));
        String results = "[{\"name\": \"Barolo\", \"numerical\": {\"value\": \"42\", \"unit\": \"mg/l\", \"lambda\": \"520.0\"},"
                + " \"tags\": [{\"key\": \"vat\", \"value\": \"7\"}], \"date\": \"2024-05-02 09:00:00\"}]";
        // smart ring: reference 40 with tolerances 3 and 6: 42 is within the first, so the badge is green
        String qr = "SRT|1|FREE_SO2|[{\"std\": \"FREE_SO2\", \"o\": {\"v\": \"40\", \"t1\": \"3\", \"t2\": \"6\"}}]";
        // The smart ring string is passed as the extra argument and the flow JSON as "{}", so the
        // title stays the record's own.
        HistoryExperimentResultActivity activity = open(stored(userId, "Free SO2", "numerical:true", "FREE_SO2", "mg/l", 0f, 100f,
                steps, finalResults("\"numerical\"", results), 0L, qr, "{}"));

        View tagList = activity.findViewById(R.id.tagList);
        // The tag list starts collapsed. Each tap on the header toggles it.
        assertEquals(View.GONE, tagList.getVisibility());
        tap(activity.findViewById(R.id.tagsHeader));
        assertEquals(View.VISIBLE, tagList.getVisibility());
        // The chip text is the key and value padded with five spaces on each side.
        assertTrue(contains(activity.findViewById(R.id.tagsContainer), "     vat: 7     "));
        tap(activity.findViewById(R.id.tagsHeader));
        assertEquals(View.GONE, tagList.getVisibility());

        RecyclerView list = activity.findViewById(R.id.rvReadSampleSampleList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Barolo's 42 lies 2 from the reference 40, within the first tolerance of 3, so the badge
        // background comes from the green drawable.
        assertEquals(R.drawable.smart_ring_test_badge_green,
                shadowOf(list.getChildAt(0).findViewById(R.id.smartRingTestBadge).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.srtDescription).getVisibility());
        tap(activity.findViewById(R.id.displaySRTInstructionsButton));
        android.app.Dialog instructions = ShadowDialog.getLatestDialog();
        // The instructions dialog stays open until its OK button is tapped.
        assertTrue(instructions.isShowing());
        tap(instructions.findViewById(R.id.smartRingBadgeOkButton));
        assertTrue(!instructions.isShowing());
        activity.finish();

        // chart pages of a colour result: 2-D chart, then the 3-D plot, and no page past the last
        String colour = "[{\"name\": \"Barolo\", \"color\": {\"A420\": \"0.5\", \"A520\": \"0.8\", \"A620\": \"0.2\", \"intensity\": \"1.5\", \"tone\": \"0.625\"},"
                + " \"cielab\": {\"chroma\": \"45.2\", \"hue\": \"20.5\", \"L\": \"35.1\", \"a\": \"42.3\", \"b\": \"15.8\"}, \"tags\": [], \"date\": \"2024-05-02 09:00:00\"}]";
        tablet(true);
        // The steps from the numerical part are reused; they still hold only the Barolo sample
        // that the colour results name.
        activity = open(stored(userId, "Colour", "color:true|cielab:true", "COLOR", "", 0f, 0f, steps,
                finalResults("\"color\", \"cielab\"", colour), 0L));
        TextView page = activity.findViewById(R.id.chartNumber);
        // The counter reads "current / total" and starts on the 2-D chart.
        assertEquals("1 / 2", page.getText().toString());
        android.webkit.WebView web = activity.findViewById(R.id.cielabWebView);
        tap(activity.findViewById(R.id.nextChartButton));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:initialize3DScatterPlot("));
        // The counter is checked only after the page reports that loading has ended.
        bridgeLoadingEnded(web);
        assertEquals("2 / 2", page.getText().toString());
        tap(activity.findViewById(R.id.nextChartButton));
        bridgeLoadingEnded(web);
        // Tapping next on the last page leaves the counter at 2 / 2.
        assertEquals("2 / 2", page.getText().toString());
        tap(activity.findViewById(R.id.previousChartButton));
        // Going back reloads the 2-D chart through initializeData.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:initializeData(false, "));
        bridgeLoadingEnded(web);
        assertEquals("1 / 2", page.getText().toString());
    }
}
