package com.ixrevo.sdk.model;

/**
 * A page to load in the SDK's web dialogs. Their callers also say whether a header should show,
 * but these dialogs have none, so the flag is not kept.
 */
public class MUrl {

    private String url;

    public MUrl(String url, boolean shouldShowHeader) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
