package com.ixrevo.sdk.model;

/**
 * A page to load in the SDK's web dialogs, and whether the dialog shows its header.
 */
public class MUrl {

    private String url;
    private boolean shouldShowHeader;

    public MUrl(String url, boolean shouldShowHeader) {
        this.url = url;
        this.shouldShowHeader = shouldShowHeader;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShouldShowHeader() {
        return shouldShowHeader;
    }
}
