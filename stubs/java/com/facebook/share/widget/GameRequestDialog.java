/*
 * Stand-in for the Facebook SDK's GameRequestDialog: only its Result, read from the extras the
 * game request dialog answers with (the recipients "to", see com.facebook.FacebookSdk).
 */
package com.facebook.share.widget;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final class Result {
        private final List<String> to;

        public Result(Bundle results) {
            ArrayList<String> recipients = results.getStringArrayList("to");
            to = recipients != null ? recipients : new ArrayList<String>();
        }

        public List<String> getRequestRecipients() {
            return to;
        }
    }
}
