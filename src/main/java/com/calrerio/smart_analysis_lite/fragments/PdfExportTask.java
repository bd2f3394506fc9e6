/*
 * Renders the result screen into a PDF saved in the documents directory, then reports success or
 * failure to the UI and, when enabled, queues an export event. A run first posts
 * HideBackArrowRunnable and writes word-wrapped title and info text plus any numerical results. It
 * then snapshots chart and table views as JPEGs and stacks them down the page by summing their
 * heights; in CIELAB mode it adds one more chart on a fresh page. It reads the fragment's views,
 * analysisModes, results and samples, and writes its selectedValue and exportFinished fields. On
 * success it posts ShowPdfCreatedSnackbarRunnable and ShowProgressRunnable; any exception in the
 * body posts ShowPdfErrorSnackbarRunnable instead.
 */
package com.calrerio.smart_analysis_lite.fragments;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import android.graphics.Bitmap;
import android.view.View;

import app.analysis.AesCrypto;
import app.analysis.AppConstants;
import app.analysis.FileLogger;
import app.analysis.GaugeSettings;
import app.analysis.SampleRecord;

import com.calrerio.smart_analysis_lite.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

class PdfExportTask implements Runnable {

    /**
     * Set at construction; the posted runnables reach the fragment's views through task.fragment
     * rather than holding the fragment themselves.
     */
    final HistoryExperimentResultFragment fragment;

    PdfExportTask(HistoryExperimentResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String path = AppConstants.documentsPath;
        File dir = new File(path);
        // mkdir creates only the final directory, so the parent of documentsPath must already
        // exist; its result is not checked, and if the directory is still missing, the save at the
        // end throws and the catch reports the error.
        if (!dir.exists()) {
            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "Creating the directory to store all documents");
            dir.mkdir();
        }

        try {

            // Queued on the UI thread, so the arrow is hidden asynchronously while the document is
            // built; ShowProgressRunnable shows it again after a successful save.
            this.fragment.getActivity().runOnUiThread(new HideBackArrowRunnable(this));
            // PdfBox-Android must be initialized with a Context before fonts and other bundled
            // resources are loaded.
            PDFBoxResourceLoader.init(this.fragment.getActivity());
            PDDocument doc = new PDDocument();
            PDPage page = new PDPage();
            doc.addPage(page);
            // Each page gets its own content stream; a stream must be closed before the next
            // page's stream is opened and before the document is saved.
            PDPageContentStream stream = new PDPageContentStream(doc, page);
            PDFont font = PDType1Font.HELVETICA;
            float fontSize = 12;
            // A no-argument PDPage uses US Letter, 612 by 792 points, so with a 40-point margin
            // text starts at (40, 752), maxHeight is 712 and maxWidth is 532.
            PDRectangle box = page.getMediaBox();
            float margin = 40;
            float startX = box.getLowerLeftX() + margin;
            float startY = box.getUpperRightY() - margin;
            // The page height less both margins; the time and image-table scaling below read it.
            float maxHeight = box.getHeight() - 2 * margin;
            // Wrap width for the text and width cap for every image: 532 points on Letter.
            float maxWidth = box.getWidth() - 2 * margin;

            // 14.4 points at 12 pt; it is computed once and stays 14.4 even after numerical mode
            // raises fontSize to 16.
            float interLineSpacing = 1.2f * fontSize;
            // Writes the raw TL operator, setting text leading to 12; the drawing loop moves with
            // explicit newLineAtOffset offsets instead.
            stream.appendRawCommands(fontSize + " TL" + "\n");

            List<String> displayLines = new ArrayList<>();
            // Default title; replaced only when the flow config yields a resolvable analysis_title
            // string resource.
            String titleText = this.fragment.experimentName2;
            // An empty or {} analysis JSON skips the lookup; flow_id is parsed outside the inner
            // try, so a missing or malformed flow_id aborts the whole export through the outer
            // catch.
            if (!"".equals(this.fragment.numericalAnalysisJson) && !"{}".equals(this.fragment.numericalAnalysisJson)) {
                JsonElement flowIdElement = new JsonParser().parse(this.fragment.numericalAnalysisJson).getAsJsonObject().getAsJsonPrimitive("flow_id");
                String currentFlowFileConfig = AppConstants.lookupFlowConfig(flowIdElement.getAsString());
                if (!"{}".equals(currentFlowFileConfig)) {
                    try {
                        // analysis_title holds a string resource name; getIdentifier returns 0 for
                        // an unknown name, getString then throws, and the catch falls back to
                        // experimentName2.
                        JsonElement analysisTile = new JsonParser().parse(currentFlowFileConfig).getAsJsonObject().getAsJsonPrimitive("analysis_title");
                        String tileId = analysisTile.getAsString();
                        titleText = this.fragment.getString(this.fragment.getResources().getIdentifier(tileId, "string", this.fragment.getActivity().getPackageName()));
                        displayLines.add(titleText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        displayLines.add(this.fragment.experimentName2);
                    }
                } else {
                    displayLines.add(this.fragment.experimentName2);
                }
            } else {
                displayLines.add(this.fragment.experimentName2);
            }
            // The double-newline entry is a gap marker, not printable text: the wrap loop passes
            // it through and the draw loop turns it into a 0.7-line vertical gap.
            displayLines.add("\n\n");
            // The on-screen title is added as a second heading only when it differs from the
            // resolved title, so the same text is not printed twice.
            if (!titleText.equals(this.fragment.titleText.getText().toString())) {
                displayLines.add(this.fragment.titleText.getText().toString());
                displayLines.add("\n\n");
            }
            displayLines.add(this.fragment.additionalInfoText.getText().toString());
            displayLines.add("\n\n");

            // Greedy word wrap: lastSpace marks the end of the longest prefix known to fit (-1
            // when none), and each pass tries extending it to the next space; it is back at -1
            // after every emitted line, so each entry starts wrapping from its beginning.
            List<String> lines = new ArrayList<>();
            int lastSpace = -1;
            for (String text : displayLines) {
                while (text.length() > 0) {
                    if (text.equals("\n\n")) {
                        lines.add(text);
                        break;
                    }
                    // Looks for the next break after the current fitting prefix; with no further
                    // space, the candidate prefix is the whole remaining text.
                    int spaceIndex = text.indexOf(' ', lastSpace + 1);
                    if (spaceIndex < 0)
                        spaceIndex = text.length();
                    // Each α is replaced with the alpha string resource; the standard Helvetica
                    // font's WinAnsi encoding has no Greek letters, so showText could not draw α
                    // itself.
                    text = text.replace("α", this.fragment.getString(R.string.alpha));
                    String subString = text.substring(0, spaceIndex);
                    // Type 1 glyph widths are in thousandths of an em, so width is size times
                    // units over 1000, measured at 16 pt in numerical mode; 40000 units is 480
                    // points at 12 pt and fits in 532, but 640 at 16 pt and does not.
                    float size = (this.fragment.analysisModes.indexOf("numerical") != -1 ? 16 : fontSize) * font.getStringWidth(subString) / 1000;
                    if (size > maxWidth) {
                        // Breaks at the last fitting space; when even the first word is too wide,
                        // it becomes its own overflowing line so the loop still advances.
                        if (lastSpace < 0)
                            lastSpace = spaceIndex;
                        subString = text.substring(0, lastSpace);
                        lines.add(subString);
                        // Drops the break space at the start of the remainder before the next
                        // pass.
                        text = text.substring(lastSpace).trim();
                        lastSpace = -1;
                    } else if (spaceIndex == text.length()) {
                        lines.add(text);
                        text = "";
                        lastSpace = -1;
                    } else {
                        // The prefix fits but more words follow, so this space is remembered and a
                        // longer prefix is tried.
                        lastSpace = spaceIndex;
                    }
                }
            }

            // Entries drawn per page before a page break; gap markers count as entries, so a page
            // holds fewer printed lines than this.
            int linesPerPage = 28;
            // height of the chart drawn when no analysis mode is selected
            float subtractHeight = 0f;
            int addedLines = 0;

            // Numerical results are appended after wrapping, so these lines are never wrapped;
            // they are drawn at 16 pt with 48 entries per page, each gauge forming a block of ID,
            // sample name, dilution factor and result separated by gaps.
            if (this.fragment.analysisModes.indexOf("numerical") != -1) {
                fontSize = 16;
                linesPerPage = 48;
                lines.add(this.fragment.getString(R.string.numerical_analysis_mode) + ": " + this.fragment.analysisMode);
                // The triple-newline entry is the wider 1.4-line gap marker.
                lines.add("\n\n\n");
                for (GaugeSettings gauge : this.fragment.results) {
                    lines.add(this.fragment.getString(R.string.id) + ":" + gauge.getSecondaryName());
                    lines.add("\n\n");
                    lines.add(this.fragment.getString(R.string.sample_name) + ":" + gauge.getPrimaryName());
                    lines.add("\n\n");
                    lines.add(this.fragment.getString(R.string.dilution_factor) + ":" + gauge.getDescription());
                    lines.add("\n\n");
                    lines.add(this.fragment.getString(R.string.result) + ": " + gauge.getLabel());
                    lines.add("\n\n\n");
                }
            }
            stream.beginText();
            stream.setFont(font, fontSize);
            // The text origin is the top-left corner of the margin box, (40, 752) on Letter; later
            // offsets are relative to the current line.
            stream.newLineAtOffset(startX, startY);
            for (String line : lines) {
                // A full page ends the text object and stream, then restarts text at the same
                // top-left origin on a new page.
                if (addedLines == linesPerPage) {
                    stream.endText();
                    stream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    stream = new PDPageContentStream(doc, page);
                    stream.beginText();
                    stream.setFont(font, fontSize);
                    box = page.getMediaBox();
                    stream.newLineAtOffset(box.getLowerLeftX() + margin, box.getUpperRightY() - margin);
                    addedLines = 0;
                }
                // Gaps move down 0.7 or 1.4 lines, 10.08 or 20.16 points with 14.4 spacing, while
                // a text line moves 14.4.
                if (line.equals("\n\n")) {
                    stream.newLineAtOffset(0, -(0.7f * interLineSpacing));
                } else if (line.equals("\n\n\n")) {
                    stream.newLineAtOffset(0, -(1.4f * interLineSpacing));
                } else {
                    // Lines equal to the exp_name string are skipped before addedLines++, so they
                    // take no space and do not count toward the page limit.
                    if (line.equals(this.fragment.getActivity().getString(R.string.exp_name)))
                        continue;
                    stream.setFont(font, fontSize);
                    stream.showText(line);
                    stream.newLineAtOffset(0, -interLineSpacing);
                }
                addedLines++;
            }
            // Only the text object ends; the stream stays open so images can be drawn below on the
            // same page.
            stream.endText();


            // height of the time chart
            float addedBeneathHeight = 0f;
            // height of the color table
            float colorHeight = 0f;
            // With no analysis mode, the line chart goes under the text, on a new page when more
            // than linesPerPage - 8 entries (20 of 28) are used.
            if (this.fragment.analysisModes.size() == 0) {
                if (addedLines > linesPerPage - 8) {
                    stream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    stream = new PDPageContentStream(doc, page);
                    addedLines = 0;
                }

                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The view snapshot is compressed to JPEG at quality 100 and embedded as a
                    // JPEG image; its pixel dimensions then serve as point sizes before scaling.
                    this.fragment.createViewBitmap(this.fragment.lineChart).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
                    PDImageXObject imageXObject = JPEGFactory.createFromStream(doc, byteArrayInputStream);
                    FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                    // Scales only down, to fit the column: a 1064-pixel-wide snapshot gets scale
                    // 532 / 1064 = 0.5.
                    float scale = 1f;
                    if (imageXObject.getWidth() > maxWidth) {
                        scale = maxWidth / imageXObject.getWidth();
                    }
                    subtractHeight = imageXObject.getHeight() * scale;

                    // Y positions start from a fixed 780 rather than startY and count every entry
                    // as a full 14.4-point line: after 10 entries this is 636.
                    float currentDocumentY = 780 - addedLines * interLineSpacing;

                    // drawImage places the image's lower-left corner, so the top is kept below the
                    // text by subtracting the height plus a 20-point gap: a 300-point-high chart
                    // at 636 is drawn at 316.
                    if (subtractHeight > 0) {
                        currentDocumentY = currentDocumentY - subtractHeight - 20;

                    }
                    stream.drawImage(imageXObject, 40, currentDocumentY, imageXObject.getWidth() * scale, imageXObject.getHeight() * scale);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Time chart: a page break occurs after more than 20 entries, whatever linesPerPage
            // is.
            if (this.fragment.analysisModes.indexOf("time") != -1) {
                if (addedLines > 20) {
                    stream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    stream = new PDPageContentStream(doc, page);
                    addedLines = 0;
                }
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    this.fragment.createViewBitmap(this.fragment.lineChart).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
                    PDImageXObject imageXObject = JPEGFactory.createFromStream(doc, byteArrayInputStream);
                    FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                    float scale = 1f;
                    if (imageXObject.getWidth() > maxWidth) {
                        scale = maxWidth / imageXObject.getWidth();
                    }

                    // A second cap keeps the chart within maxHeight (712 points), so scale may
                    // drop below the width-fit value.
                    if (imageXObject.getHeight() * scale > maxHeight) {
                        scale = maxHeight / imageXObject.getHeight();
                    }
                    float height = imageXObject.getHeight() * scale;
                    // Kept for the color and CIELAB blocks, which stack below the time chart.
                    addedBeneathHeight += height;

                    float currentDocumentY = 780 - addedLines * interLineSpacing;

                    // subtractHeight stays 0 whenever a mode such as time is present, since only
                    // the empty-modes branch sets it.
                    if (subtractHeight > 0) {
                        currentDocumentY = currentDocumentY - subtractHeight - (0.7f * interLineSpacing);

                    }

                    if (addedBeneathHeight > 0) {
                        // Subtracting the chart's own height plus a 10.08-point gap puts its top
                        // just below the text; the same running sums place each later image below
                        // this one.
                        currentDocumentY = currentDocumentY - addedBeneathHeight - (0.7f * interLineSpacing);

                    }

                    stream.drawImage(imageXObject, 40, currentDocumentY, imageXObject.getWidth() * scale, imageXObject.getHeight() * scale);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Color table snapshot, drawn below the text and any time chart, with no page-break
            // check of its own.
            if (this.fragment.analysisModes.indexOf("color") != -1) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    this.fragment.createViewBitmap(this.fragment.tableContainerOuter).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
                    PDImageXObject imageXObject = JPEGFactory.createFromStream(doc, byteArrayInputStream);
                    FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                    float scale = 1f;
                    if (imageXObject.getWidth() > maxWidth) {
                        scale = maxWidth / imageXObject.getWidth();
                    }

                    // Tables are capped at 27% of maxHeight, 0.27 × 712 = 192.24 points on Letter.
                    if (imageXObject.getHeight() * scale > maxHeight * 0.27f) {
                        scale = maxHeight * 0.27f / imageXObject.getHeight();
                    }
                    colorHeight = imageXObject.getHeight() * scale;

                    float currentDocumentY = 780 - addedLines * interLineSpacing;

                    if (subtractHeight > 0) {
                        currentDocumentY = currentDocumentY - subtractHeight - (0.7f * interLineSpacing);

                    }

                    if (addedBeneathHeight > 0) {
                        currentDocumentY = currentDocumentY - addedBeneathHeight - (0.7f * interLineSpacing);

                    }

                    // As with the time chart, subtracting the table's own height moves its
                    // lower-left corner down so its top sits below the previous image.
                    if (colorHeight > 0) {
                        currentDocumentY = currentDocumentY - colorHeight - (0.7f * interLineSpacing);

                    }

                    stream.drawImage(imageXObject, 40, currentDocumentY, imageXObject.getWidth() * scale, imageXObject.getHeight() * scale);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The CIELAB table goes below the time chart and color table; each of those heights is
            // 0 when its mode is off, so the table moves up by that amount.
            if (this.fragment.analysisModes.indexOf("cielab") != -1) {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    this.fragment.createViewBitmap(this.fragment.tableContainerOuter2).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
                    PDImageXObject imageXObject = JPEGFactory.createFromStream(doc, byteArrayInputStream);
                    FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                    float scale = 1f;
                    if (imageXObject.getWidth() > maxWidth) {
                        scale = maxWidth / imageXObject.getWidth();
                    }

                    if (imageXObject.getHeight() * scale > maxHeight * 0.27f) {
                        scale = maxHeight * 0.27f / imageXObject.getHeight();
                    }
                    float height = imageXObject.getHeight() * scale;

                    float currentDocumentY = 780 - addedLines * interLineSpacing;

                    if (subtractHeight > 0) {
                        currentDocumentY = currentDocumentY - subtractHeight - (0.7f * interLineSpacing);

                    }

                    if (addedBeneathHeight > 0) {
                        currentDocumentY = currentDocumentY - addedBeneathHeight - (0.7f * interLineSpacing);

                    }

                    if (colorHeight > 0) {
                        currentDocumentY = currentDocumentY - colorHeight - (0.7f * interLineSpacing);

                    }

                    if (height > 0) {
                        currentDocumentY = currentDocumentY - height - (0.7f * interLineSpacing);

                    }

                    stream.drawImage(imageXObject, 40, currentDocumentY, imageXObject.getWidth() * scale, imageXObject.getHeight() * scale);

                    // An optional third table, drawn only in the new layout while bottomTable is
                    // visible.
                    if (AppConstants.useNewLayout && this.fragment.bottomTable.getVisibility() == View.VISIBLE) {
                        ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                        this.fragment.createViewBitmap(this.fragment.tableContainerOuter3).compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream2);
                        byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
                        ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(byteArray2);
                        PDImageXObject imageXObject2 = JPEGFactory.createFromStream(doc, byteArrayInputStream2);
                        FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                        float scale2 = 1f;
                        if (imageXObject2.getWidth() > maxWidth) {
                            scale2 = maxWidth / imageXObject2.getWidth();
                        }

                        if (imageXObject2.getHeight() * scale2 > maxHeight * 0.27f) {
                            scale2 = maxHeight * 0.27f / imageXObject2.getHeight();
                        }
                        float height2 = imageXObject2.getHeight() * scale2;

                        // Recomputed from 780 with every earlier height plus height2, so the third
                        // table sits under the CIELAB table.
                        currentDocumentY = 780 - addedLines * interLineSpacing;

                        if (subtractHeight > 0) {
                            currentDocumentY = currentDocumentY - subtractHeight - (0.7f * interLineSpacing);

                        }

                        if (addedBeneathHeight > 0) {
                            currentDocumentY = currentDocumentY - addedBeneathHeight - (0.7f * interLineSpacing);

                        }

                        if (colorHeight > 0) {
                            currentDocumentY = currentDocumentY - colorHeight - (0.7f * interLineSpacing);

                        }

                        if (height > 0) {
                            currentDocumentY = currentDocumentY - height - (0.7f * interLineSpacing);

                        }

                        if (height2 > 0) {
                            currentDocumentY = currentDocumentY - height2 - (0.7f * interLineSpacing);

                        }

                        stream.drawImage(imageXObject2, 40, currentDocumentY, imageXObject2.getWidth() * scale2, imageXObject2.getHeight() * scale2);
                    }

                    // The CIELAB chart always starts a fresh page, so its y position restarts at
                    // 780 with addedLines reset to 0.
                    stream.close();
                    page = new PDPage();
                    doc.addPage(page);
                    stream = new PDPageContentStream(doc, page);
                    addedLines = 0;

                    currentDocumentY = 780 - addedLines * interLineSpacing;

                    byteArrayOutputStream = new ByteArrayOutputStream();
                    Bitmap bitmap = null;
                    // The new layout snapshots the web-view container; otherwise the chart section
                    // view is used.
                    if (AppConstants.useNewLayout)
                        bitmap = this.fragment.createViewBitmap(this.fragment.cielabWebViewContainer);
                    else
                        bitmap = this.fragment.createViewBitmap(this.fragment.chartSection);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                    byteArray = byteArrayOutputStream.toByteArray();
                    byteArrayInputStream = new ByteArrayInputStream(byteArray);
                    imageXObject = JPEGFactory.createFromStream(doc, byteArrayInputStream);
                    FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "doInBackground: addedLines = " + addedLines);

                    scale = 1f;
                    if (imageXObject.getWidth() > maxWidth) {
                        scale = maxWidth / imageXObject.getWidth();
                    }
                    // Fits the width only; the loop below then shrinks the image until its bottom
                    // stays at least 20 points above the page edge.
                    height = imageXObject.getHeight() * scale;
                    currentDocumentY = currentDocumentY - height - 0.7f * interLineSpacing;

                    float startXChange = margin;

                    // shrink and center the image while it reaches below the bottom edge
                    while (currentDocumentY < 20) {
                        // Each pass undoes the previous placement, lowers scale by 0.01 and
                        // recenters the narrower image in the column at x = 40 + 266 - width ×
                        // scale / 2; a 500 × 1000 snapshot starts at y = -230.08 and stops near
                        // scale 0.74, height about 740, y about 29.92, x about 121. If the loop
                        // never runs, the image stays at x = 40.
                        currentDocumentY += height + 0.7f * interLineSpacing;
                        scale = (float) (scale - 0.01);
                        height = imageXObject.getHeight() * scale;
                        startXChange = margin + (maxWidth / 2) - (imageXObject.getWidth() * scale) / 2;
                        currentDocumentY = currentDocumentY - height - 0.7f * interLineSpacing;
                    }


                    // This y equals the value the loop settled on, 780 - height - 10.08.
                    stream.drawImage(imageXObject, startXChange, 780 - height - (0.7f * interLineSpacing), imageXObject.getWidth() * scale, imageXObject.getHeight() * scale);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The last page's stream must be closed before the document is saved.
            stream.close();
            // Every character other than ASCII letters, digits, dot and hyphen becomes an
            // underscore, so Report 1/2 becomes Report_1_2.pdf; the full path is kept in
            // selectedValue.
            this.fragment.selectedValue = path + File.separator + AppConstants.getReportName().replaceAll("[^a-zA-Z0-9\\.\\-]", "_") + ".pdf";
            doc.save(this.fragment.selectedValue);
            doc.close();

            // Set only after the save and close succeed; the catch sets it to false.
            this.fragment.exportFinished = true;

            FileLogger.logDebug(HistoryExperimentResultFragment.logTag, "PDF file created " + this.fragment.selectedValue);
            // Both UI updates are posted, so they run on the UI thread later rather than
            // immediately.
            this.fragment.mainHandler.post(new ShowPdfCreatedSnackbarRunnable(this));

            this.fragment.getActivity().runOnUiThread(new ShowProgressRunnable(this));

            // Recorded only when export events are enabled and this is not a debug build; an
            // exception here reaches the outer catch, which sets exportFinished false and posts
            // the error snackbar although the file is already saved.
            if (AppConstants.isExportEnabled && !AppConstants.isDebugBuild) {
                String uuid = this.fragment.adapter.getUser().getUuid();
                String productSn = this.fragment.preferences.getString(this.fragment.getString(R.string.product_sn_shared_pref), "");
                List<String> analysisInUse = new ArrayList<>();
                boolean isColorOrCielabType = false;
                // currentAnalysisTypes holds '|'-separated name:boolean pairs, and names marked
                // true are collected, so time:true|color:false yields [time]; an entry without ':'
                // throws and reaches the outer catch.
                if (!"".equals(this.fragment.currentAnalysisTypes)) {
                    for (int i = 0; i < this.fragment.currentAnalysisTypes.split("\\|").length; i++) {
                        if (Boolean.parseBoolean(this.fragment.currentAnalysisTypes.split("\\|")[i].split(":")[1]))
                            analysisInUse.add(this.fragment.currentAnalysisTypes.split("\\|")[i].split(":")[0]);
                    }
                }

                if (analysisInUse.contains("color") || analysisInUse.contains("cielab")) {
                    isColorOrCielabType = true;
                }

                // Color or CIELAB analyses take the first sample of refSpectrumType, and other
                // analyses the first of sampleSpectrumType; with no match, referenceId stays -1.
                SampleRecord sampleInUse = null;
                for (SampleRecord sampleRecord : this.fragment.samples) {
                    if (!isColorOrCielabType) {
                        if (AesCrypto.sampleSpectrumType.equals(sampleRecord.getX())) {
                            sampleInUse = sampleRecord;
                            break;
                        }
                    } else {
                        if (AesCrypto.refSpectrumType.equals(sampleRecord.getX())) {
                            sampleInUse = sampleRecord;
                            break;
                        }
                    }
                }

                long referenceId = -1;
                if (sampleInUse != null) {
                    referenceId = sampleInUse.getRefAcquisitionTimestamp();
                }

                String kind = "WINE";
                long time_utc = System.currentTimeMillis();
                // Local time adds the zone's offset at this instant (daylight saving only while in effect).
                long time_local = TimeZone.getDefault().getOffset(time_utc) + time_utc;
                // Joins serial, uuid and reference timestamp with '_', using NOTAVAILABLE when no
                // serial is stored: an empty serial, uuid u1 and no sample give
                // NOTAVAILABLE_u1_-1.
                String session_id = "".equals(productSn) ? "NOTAVAILABLE" + "_" + uuid + "_" + referenceId : productSn + "_" + uuid + "_" + referenceId;
                String eventType = "EXPORTED_PDF";
                String eventData = "n.a.";
                JsonObject event = new JsonObject();
                event.addProperty("session_id", session_id);
                event.addProperty("serial", productSn);
                event.addProperty("uuid", uuid);
                event.addProperty("time_utc", time_utc);
                event.addProperty("time_local", time_local);
                event.addProperty("kind", kind);
                event.addProperty("event_type", eventType);
                event.addProperty("event_data", eventData);
                // The event is wrapped under an event key, serialized with the fragment's Gson and
                // stored as a not-yet-uploaded report of eventReportType.
                JsonObject gson = new JsonObject();
                gson.add("event", event);
                String eventStr = this.fragment.gson.toJson(gson);
                this.fragment.adapter.insertReportNotUploaded(eventStr, AppConstants.eventReportType);
            }

        } catch (Exception e) {
            // Any failure from directory setup to event recording ends here: the export is marked
            // unfinished and the error snackbar is posted through the main handler.
            e.printStackTrace();
            this.fragment.exportFinished = false;
            this.fragment.mainHandler.post(new ShowPdfErrorSnackbarRunnable(this));
        }
    }
}
