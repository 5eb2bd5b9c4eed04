package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad request (no ad service here): it carries nothing.
 */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
