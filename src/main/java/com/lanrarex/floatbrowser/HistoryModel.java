/*
 * Holds one row of page history: the page's title, its URL and the visit time in epoch
 * milliseconds, all set once at construction.
 */
package com.lanrarex.floatbrowser;

/**
 * One visited page of the history table.
 */
public class HistoryModel {
    private String title;
    private String url;
    private long timestamp;

    public HistoryModel(String title, String url, long timestamp) {
        this.title = title;
        this.url = url;
        this.timestamp = timestamp;
    }

    /**
     * A page visited now.
     */
    public HistoryModel(String title, String url) {
        // The clock is read when the model is built, so the stored time is the moment of this
        // call.
        this(title, url, System.currentTimeMillis());
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
