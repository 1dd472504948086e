/*
 * Holds one bookmark as fixed values: title, URL, icon file path and timestamp. DatabaseEditor
 * writes these to the favorites table and builds models from its rows; NO_ICON marks a bookmark
 * with no icon file.
 */
package com.lanrarex.floatbrowser;

public class BookmarkModel {
    public static final String NO_ICON = "none";

    private String title;
    private String url;
    private String resourceFile;
    private long timestamp;

    public BookmarkModel(String title, String url, String resourceFile, long timestamp) {
        this.title = title;
        this.url = url;
        this.resourceFile = resourceFile;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getResourceFile() {
        return resourceFile;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
