/*
 * Runs four Facebook flows through one lazily created instance. Each start method stores its
 * callback in the field for its kind, packs the content into a Bundle, and calls
 * FacebookSdk.startDialog with that kind's request code; if starting throws, the same callback
 * gets onError at once. onActivityResult picks a branch by request code, only when a callback of
 * that kind is stored, and reports cancel, error or success. Stored callbacks are never cleared,
 * so each result goes to the latest callback of its kind.
 */
package com.ixrevo.sdk.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.GameRequestDialog;
import com.ixrevo.sdk.utils.Constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Facebook login, link share, app invite and game request. Each call opens the SDK's dialog with
 * its own request code and keeps the caller's callback; Library.onActivityResult hands the answer
 * back here, and a later call of the same kind replaces the callback.
 */
public final class FacebookManager {

    private static FacebookManager INSTANCE;
    private static final String TAG = FacebookManager.class.getSimpleName();
    /**
     * Request codes that onActivityResult routes by. They must differ from each other and from any
     * other request code the activity handles, or a result reaches the wrong callback.
     */
    private static final int REQUEST_LOGIN = Constants.REQUEST_CODE_FACEBOOK_LOGIN;
    private static final int REQUEST_SHARE = Constants.REQUEST_CODE_FACEBOOK_SHARE;
    private static final int REQUEST_GAME_REQUEST = Constants.REQUEST_CODE_FACEBOOK_INVITE_GAME;
    private static final int REQUEST_APP_INVITE = Constants.REQUEST_CODE_FACEBOOK_INVITE;
    /**
     * Requested at login, and also the starting granted set from which denied_scopes are removed.
     */
    private static final String[] READ_PERMISSIONS = {"public_profile", "email"};

    private LoginCallback loginCallback;
    private ShareCallback shareCallback;
    private InviteCallback inviteCallback;
    private InviteGameCallback inviteGameCallback;

    private FacebookManager() {

    }

    public static FacebookManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FacebookManager();
        }
        return INSTANCE;
    }

    /**
     * Only sets the application id; the context is used just for the log line.
     */
    public void init(Context context, String appId) {
        try {
            Log.i(TAG, "init " + context.getPackageName() + " appId=" + appId);
            FacebookSdk.setApplicationId(appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void login(Activity activity, LoginCallback callback) {
        try {
            // Stored before the dialog starts and kept after a start failure too, so a later
            // result with the login code still reaches it.
            loginCallback = callback;
            Bundle params = new Bundle();
            params.putStringArray("permissions", READ_PERMISSIONS);
            FacebookSdk.startDialog(activity, FacebookSdk.ACTION_LOGIN, params, REQUEST_LOGIN);
        } catch (Exception e) {
            e.printStackTrace();
            // A start failure goes to the caller at once instead of through onActivityResult.
            callback.onError(e);
        }
    }

    /**
     * Ends the Facebook sign-in: the current token is dropped.
     */
    public void logout() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void shareLink(Activity activity, ShareContent content, ShareCallback callback) {
        try {
            shareCallback = callback;
            Bundle params = new Bundle();
            // ShareContent fields left unset go into the Bundle as null.
            params.putString("link", content.contentUrl);
            params.putString("title", content.contentTitle);
            params.putString("description", content.contentDescription);
            FacebookSdk.startDialog(activity, FacebookSdk.ACTION_SHARE, params, REQUEST_SHARE);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    public void invite(Activity activity, InviteContent content, InviteCallback callback) {
        try {
            inviteCallback = callback;
            Bundle params = new Bundle();
            params.putString("app_link_url", content.applinkUrl);
            params.putString("preview_image_url", content.previewImageUrl);
            FacebookSdk.startDialog(activity, FacebookSdk.ACTION_APP_INVITE, params, REQUEST_APP_INVITE);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    public void inviteGameRequest(Activity activity, InviteGameContent content, InviteGameCallback callback) {
        try {
            inviteGameCallback = callback;
            Bundle params = new Bundle();
            params.putString("title", content.title);
            params.putString("message", content.message);
            FacebookSdk.startDialog(activity, FacebookSdk.ACTION_GAME_REQUEST, params, REQUEST_GAME_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e);
        }
    }

    /**
     * RESULT_CANCELED cancels; RESULT_OK without the answer the request needs is an error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // data may be null. extras then stays null, and every branch treats that as a missing
            // answer rather than crashing.
            Bundle extras = data != null ? data.getExtras() : null;
            // Only RESULT_CANCELED counts as a cancel; every other code, not just RESULT_OK, goes
            // on to the answer checks.
            boolean cancelled = resultCode == Activity.RESULT_CANCELED;
            // A request code without a stored callback, or one not listed here, is dropped without
            // any call.
            if (requestCode == REQUEST_LOGIN && loginCallback != null) {
                if (cancelled) {
                    loginCallback.onCancel();
                } else if (extras == null || TextUtils.isEmpty(extras.getString("access_token"))) {
                    loginCallback.onError(new Exception("Facebook login returned no access token"));
                } else {
                    AccessToken token = new AccessToken(extras.getString("access_token"), extras.getString("user_id"));
                    // Made current before onSuccess, so the callback can already read it as the
                    // current token.
                    AccessToken.setCurrentAccessToken(token);
                    Set<String> granted = new HashSet<>(Arrays.asList(READ_PERMISSIONS));
                    Set<String> declined = new HashSet<>();
                    String denied = extras.getString("denied_scopes");
                    if (!TextUtils.isEmpty(denied)) {
                        // Worked case: denied_scopes "email" gives granted {public_profile} and
                        // declined {email}, and a scope outside READ_PERMISSIONS lands only in
                        // declined. The split is on commas alone, so "public_profile, email"
                        // declines "public_profile" and " email" with its leading space, leaving
                        // granted as {email}.
                        declined.addAll(Arrays.asList(denied.split(",")));
                        granted.removeAll(declined);
                    }
                    Log.i(TAG, "login userId=" + token.getUserId() + " granted=" + granted + " declined=" + declined);
                    loginCallback.onSuccess(token, granted, declined);
                }
            } else if (requestCode == REQUEST_SHARE && shareCallback != null) {
                if (cancelled) {
                    shareCallback.onCancel();
                } else if (extras == null || TextUtils.isEmpty(extras.getString("post_id"))) {
                    shareCallback.onError(new Exception("Facebook share returned no post id"));
                } else {
                    shareCallback.onSuccess(extras.getString("post_id"));
                }
            } else if (requestCode == REQUEST_APP_INVITE && inviteCallback != null) {
                if (cancelled) {
                    inviteCallback.onCancel();
                } else if (extras == null || extras.isEmpty()) {
                    inviteCallback.onError(new Exception("Facebook app invite returned no result"));
                } else {
                    inviteCallback.onSuccess(extras);
                }
            } else if (requestCode == REQUEST_GAME_REQUEST && inviteGameCallback != null) {
                if (cancelled) {
                    inviteGameCallback.onCancel();
                } else if (extras == null || TextUtils.isEmpty(extras.getString("request"))) {
                    inviteGameCallback.onError(new Exception("Facebook game request returned no request id"));
                } else {
                    // Only the request id is checked, but the whole extras Bundle goes into the
                    // Result.
                    inviteGameCallback.onSuccess(new GameRequestDialog.Result(extras));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown inside a callback land here too and are only printed.
            e.printStackTrace();
        }
    }

    /**
     * onSuccess gets the sets worked out in onActivityResult. An empty denied_scopes gives both
     * read permissions as granted and none declined.
     */
    public interface LoginCallback {
        void onSuccess(AccessToken accessToken, Set<String> grantedPermissions, Set<String> declinedPermissions);

        void onCancel();

        void onError(Throwable throwable);
    }

    /**
     * Read field by field by invite; unset fields go into the Bundle as null.
     */
    public static class InviteContent {
        private String applinkUrl;
        private String previewImageUrl;

        public void setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
        }

        public void setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
        }
    }

    public interface InviteCallback {
        void onSuccess(Bundle result);

        void onError(Throwable t);

        void onCancel();
    }

    public static class ShareContent {
        private String contentUrl;
        private String contentTitle;
        private String contentDescription;

        public void setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
        }

        public void setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
        }

        public void setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
        }
    }

    public interface ShareCallback {
        void onSuccess(String postId);

        void onError(Throwable t);

        void onCancel();
    }

    /**
     * Read by inviteGameRequest into the title and message keys; unset fields go in as null.
     */
    public static class InviteGameContent {
        private String title;
        private String message;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    public interface InviteGameCallback {
        void onSuccess(GameRequestDialog.Result result);

        void onError(Throwable t);

        void onCancel();
    }
}
