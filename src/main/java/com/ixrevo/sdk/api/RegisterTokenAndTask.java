/*
 * Sends the given registration id through RestfulApi's registerTokenAnd call, blocking on the
 * worker thread, and discards the response. Only IOException is caught, and it is only printed.
 */
package com.ixrevo.sdk.api;

import android.os.AsyncTask;

import java.io.IOException;

import retrofit2.Call;

public class RegisterTokenAndTask extends AsyncTask<Void, Void, Void> {
    private String regId;

    public RegisterTokenAndTask(String regId) {
        this.regId = regId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Call<?> call = RestfulApi.getInstance().registerTokenAnd(this.regId);
        try {
            // Blocks on the worker thread. Other runtime exceptions are not caught here.
            call.execute();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
