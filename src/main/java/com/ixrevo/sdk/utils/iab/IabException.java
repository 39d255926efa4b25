/*
 * Exception that carries an IabResult: each constructor builds or takes a result, passes its
 * message and an optional cause to Exception, and getResult returns it.
 */
package com.ixrevo.sdk.utils.iab;

public class IabException extends Exception {
    private static final long serialVersionUID = 199999L;
    IabResult mResult;

    public IabException(final IabResult r) {
        this(r, null);
    }

    /**
     * Wraps the response code and message in a new IabResult first.
     */
    public IabException(final int response, final String message) {
        this(new IabResult(response, message));
    }

    public IabException(final IabResult r, final Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(final int response, final String message, final Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return mResult;
    }
}
