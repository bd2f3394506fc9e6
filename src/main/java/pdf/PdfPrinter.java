/*
 * Takes a PrintDocumentAdapter through start, layout, write and finish to save its pages as a PDF
 * file without a print dialog, then posts onExportFinished to the main looper. The file
 * dir/fileName is opened only once layout reports success; the write callback then hands the open
 * descriptor to finish, which closes it and ends the adapter. A null adapter, a layout failure, a
 * write failure and an exception while opening or writing all end with the same callback call,
 * which carries no result.
 */
package pdf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;

import callbacks.ResultCallback;

/**
 * Prints a PrintDocumentAdapter (a WebView's) into a PDF file without the system print dialog:
 * layout with the given attributes, then write all pages into dir/fileName, then tell the callback.
 */
public class PdfPrinter {
    private final PrintAttributes attributes;
    private final Context context;
    private final ResultCallback callback;

    public PdfPrinter(PrintAttributes attributes, Context context, ResultCallback callback) {
        this.attributes = attributes;
        this.context = context;
        this.callback = callback;
    }

    public void print(final PrintDocumentAdapter adapter, final File dir, final String fileName) {
        // The handler is bound to the main looper, so the callback runs on the UI thread whatever
        // thread the adapter answers on.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (adapter == null) {
            handler.post(callback::onExportFinished);
            return;
        }
        adapter.onStart();
        // The old attributes and the cancellation signal are passed as null, and an empty Bundle
        // is passed as the extras.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    // MODE_TRUNCATE empties an existing file of the same name, so a shorter PDF
                    // leaves no old bytes at its end.
                    final ParcelFileDescriptor out = ParcelFileDescriptor.open(new File(dir, fileName),
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    finish(out, adapter, handler);
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    // A failed write takes the same path as a finished one: the
                                    // descriptor is closed and completion is reported, and the
                                    // partly written file stays on disk.
                                    finish(out, adapter, handler);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    adapter.onFinish();
                    handler.post(callback::onExportFinished);
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
                handler.post(callback::onExportFinished);
            }
        }, new Bundle());
    }

    /**
     * A failure to close is only logged, so onFinish and the callback still run afterwards.
     */
    private void finish(ParcelFileDescriptor out, PrintDocumentAdapter adapter, Handler handler) {
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.onFinish();
        handler.post(callback::onExportFinished);
    }
}
