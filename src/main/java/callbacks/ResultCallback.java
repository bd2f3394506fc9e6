package callbacks;

/**
 * Told when an export has been written (the PDF of the web report, see pdf.PdfPrinter).
 */
public interface ResultCallback {
    /**
     * Called once the file is written; it carries no path or status.
     */
    void onExportFinished();
}
