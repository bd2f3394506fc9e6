/*
 * Fragment that shows a PDF from the app's docs folder one page at a time, with previous, next and
 * share buttons. onCreateView reads the "fileName" argument and wires the buttons. onStart copies
 * the file from the assets if it is not yet on disk, opens a PdfRenderer and shows pageIndex,
 * while onStop closes the page, the renderer and the file descriptor. showPage draws the chosen
 * page into a bitmap on the pinchable image view, and updateButtons enables navigation from the
 * current page index.
 */
package com.calrerio.smart_analysis_lite.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calrerio.smart_analysis_lite.R;
import com.calrerio.smart_analysis_lite.utils.PinchableImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.analysis.AppConstants;

public class PdfRenderFragmentForDownloadedDocs extends Fragment
{

    /**
     * The renderer, its descriptor and the open page exist only between onStart and onStop; the
     * button listeners rely on currentPage being set by then.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer.Page currentPage;
    private PinchableImageView pageImage;
    String fileName;

    /**
     * Set to 0 in onCreateView and never changed afterwards, so each onStart shows the first page.
     */
    private int pageIndex;

    private FloatingActionButton previousButton;
    private FloatingActionButton nextButton;

    private FloatingActionButton shareButton;

    private Context context;

    /**
     * Closes in dependency order: the page, then the renderer that opened it, then the descriptor
     * the renderer reads. Each field is nulled, so a later call skips whatever is already closed.
     */
    private void closeRenderer() throws IOException
    {
        if (currentPage != null)
        {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null)
        {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null)
        {
            fileDescriptor.close();
            fileDescriptor = null;
        }
    }

    private void openRenderer(Context context) throws IOException
    {
        // The on-disk path is docsBasePath/docsFolderName/fileName. If that file is missing, it is
        // filled from the asset at the same relative path, copied in 1024-byte chunks, and any
        // IOException propagates to onStart.
        File f_dir = new File(AppConstants.docsBasePath + File.separator + AppConstants.docsFolderName);
        File file = new File(f_dir + File.separator + fileName);
        if (!file.exists())
        {
            InputStream asset = context.getAssets().open(AppConstants.docsBasePath + File.separator + AppConstants.docsFolderName + File.separator + fileName);
            FileOutputStream output = new FileOutputStream(file);

            final byte[] buffer = new byte[1024];
            int size;
            while ((size = asset.read(buffer)) != -1)
            {
                output.write(buffer, 0, size);
            }

            asset.close();
            output.close();
        }

        // This is the PdfRenderer we use to render the PDF.
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor != null)
        {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        }
    }

    /**
     * Shares the on-disk copy through FileProvider, so the receiving app gets a content URI rather
     * than a file path; if the file does not exist, nothing happens.
     */
    private void sharePdf(Context context)
    {
        File f_dir = new File(AppConstants.docsBasePath + File.separator + AppConstants.docsFolderName);
        File file = new File(f_dir + File.separator + fileName);
        if (file.exists())
        {
            // Retrieve pdf uri from FileProvider:
            Uri pdfUri = FileProvider.getUriForFile(context, "com.calrerio.smart_analysis_lite.provider", file);
            // creating share-pdf intent:
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, pdfUri);
            // temporary granting read permission to the content URI
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // launching the "share-chooser-dialog" from created intent:
            Intent chooser = Intent.createChooser(share, getString(R.string.share_pdf));
            // When isUriPermissionGrantNeeded returns true, read and write access to the URI is
            // also granted directly to each package that resolves the chooser intent.
            if (AppConstants.isUriPermissionGrantNeeded())
            {
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList)
                {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            try
            {
                startActivity(chooser);
            }
            catch (Exception e)
            {
                // A failure to start the chooser shows a toast instead of propagating.
                Toast.makeText(getActivity(), R.string.pdf_open_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showPage(int index)
    {
        // An index at or past the page count is ignored; negative indices are kept out by
        // updateButtons, which disables previous on page 0.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }

        // close the current page before opening another one:
        if (null != currentPage)
        {
            // PdfRenderer allows only one open page at a time, so the current page is closed
            // before openPage; a failed close is only printed.
            try
            {
                currentPage.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();  // throws IllegalStateException if the page is closed ...
            }
        }

        // use page.render to display the page:
        currentPage = pdfRenderer.openPage(index);
        // The bitmap is sized to the page's width and height, which PdfRenderer reports in points,
        // so one pixel is drawn per point.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pageImage.setImageBitmap(bitmap);

        updateButtons();
    }

    private void updateButtons()
    {
        // Example: at index 0 of a 3-page file, previous is disabled and next enabled; at index 2,
        // 2 + 1 < 3 fails, so next is disabled.
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();
        previousButton.setEnabled(0 != index);
        nextButton.setEnabled(index + 1 < pageCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pdf_render, container, false);

        pageIndex = 0;
        // context is kept for sharePdf. The fragment must be created with an arguments bundle that
        // carries "fileName".
        context = getActivity();

        // getting pdf file name from the arguments bundle:
        fileName = getArguments().getString("fileName");

        previousButton = (FloatingActionButton) view.findViewById(R.id.buttonPreDoc);
        nextButton = (FloatingActionButton) view.findViewById(R.id.buttonNextDoc);
        shareButton = (FloatingActionButton) view.findViewById(R.id.shareFile);
        pageImage = (PinchableImageView) view.findViewById(R.id.pdf_image);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation moves relative to the page currently open, not to pageIndex.
                showPage(currentPage.getIndex() - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(currentPage.getIndex() + 1);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sharePdf(context);
            }
        });

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Each start reopens the file and shows pageIndex. On IOException both navigation
            // buttons are disabled and no page is shown.
            openRenderer(getActivity());
            showPage(pageIndex);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            // Closing here releases the renderer and descriptor while the fragment is stopped, and
            // onStart opens them again.
            closeRenderer();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        super.onStop();
    }
}
