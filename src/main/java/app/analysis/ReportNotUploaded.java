package app.analysis;

/**
 * One queued diagnostics/usage report (a row of reports_not_uploaded) waiting to be sent.
 */
public class ReportNotUploaded {

    /**
     * id is the row's primary key in reports_not_uploaded; payload is its json column.
     */
    private long id;
    private String payload;
    private String type;

    public ReportNotUploaded(long id, String payload, String type) {
        this.id = id;
        this.payload = payload;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public String getPayload() {
        return payload;
    }

    public String getType() {
        return type;
    }
}
