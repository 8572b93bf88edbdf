// Stand-in for the Vungle ad SDK's ReportRecord: one stored ad report, its payload a JSON text.
package com.vungle.warren.model;

public class ReportRecord {

    private final String payload;

    public ReportRecord(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
