package com.lannorio.android.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lannorio.android.OasisSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook login, link and profile picture through the Facebook SDK. The login result comes back
 * through the caller's onActivityResult (request code CallbackManagerImpl.RequestCodeOffset.Login),
 * which must be passed to {@link #onActivityResult(int, int, Intent)}. A valid access token is
 * stored in the session (OasisSession.setFacebookToken) and handed to the auth callback together
 * with the member's Facebook profile ("me").
 */
public class FacebookHelper {
    private static final String TAG = "FacebookHelper";

    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday");
    private static final String ME_FIELDS = "id,name,email,birthday,gender";
    /**
     * The picture is asked at least as big as the smallest accepted profile photo (360x540).
     */
    private static final String PICTURE_WIDTH = "720";
    private static final String PICTURE_HEIGHT = "1080";

    private final Activity mActivity;
    private final CallbackManager mCallbackManager;
    private OasisFacebookAuthCallback mAuthCallback;

    public FacebookHelper(Activity activity) {
        this(activity, null);
    }

    public FacebookHelper(Activity activity, OasisFacebookAuthCallback authCallback) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
        }
        mActivity = activity;
        mAuthCallback = authCallback;
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                didReceiveAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "Facebook login failed: " + error.getMessage());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The SDK keeps the access token itself, so nothing is read from the saved state: a token still
     * valid is only put back into the session.
     */
    public void restoreOrCreateSession(Bundle savedInstanceState) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            OasisSession.getCurrentSession().setFacebookToken(accessToken.getToken());
        }
    }

    /**
     * Results arriving after this call are not passed on.
     */
    public void removeCallback() {
        mAuthCallback = null;
    }

    /**
     * Uses the current access token when it is still valid, else opens the Facebook login.
     */
    public void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            didReceiveAccessToken(accessToken);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(mActivity, READ_PERMISSIONS);
        }
    }

    /**
     * Links the member with a Facebook account: like loginWithFacebook, but the login result goes
     * to the fragment's onActivityResult.
     */
    public void linkWithFacebook(Fragment fragment) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            didReceiveAccessToken(accessToken);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    public void logoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Loads the member's Facebook profile picture and passes it to the callback on the main
     * thread. Nothing is passed when there is no access token or the picture cannot be loaded.
     */
    public void requestForProfilePicture(final OasisFacebookProfilePictureCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            Log.e(TAG, "No Facebook access token for the profile picture");
            return;
        }
        GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/picture", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                JSONObject data = json == null ? null : json.optJSONObject("data");
                String url = data == null ? null : data.optString("url", null);
                if (response.getError() != null || url == null) {
                    Log.e(TAG, "Facebook profile picture not found: " + response.getError());
                    return;
                }
                new PictureDownloadTask(callback).execute(url);
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("redirect", "false");
        parameters.putString("width", PICTURE_WIDTH);
        parameters.putString("height", PICTURE_HEIGHT);
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Stores the token in the session, then reads the member's Facebook profile and passes both
     * to the auth callback. The token is passed even when the profile cannot be read (user is
     * then null), as the server checks the token itself.
     */
    private void didReceiveAccessToken(final AccessToken accessToken) {
        OasisSession.getCurrentSession().setFacebookToken(accessToken.getToken());
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (response.getError() != null) {
                    Log.e(TAG, "Facebook profile not read: " + response.getError());
                }
                if (mAuthCallback != null) {
                    mAuthCallback.onSuccessFacebookAuthentication(accessToken.getToken(), user);
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", ME_FIELDS);
        request.setParameters(parameters);
        request.executeAsync();
    }

    private static class PictureDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final OasisFacebookProfilePictureCallback mCallback;

        PictureDownloadTask(OasisFacebookProfilePictureCallback callback) {
            mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return bitmap;
            } catch (Exception e) {
                Log.e(TAG, "Facebook profile picture not loaded: " + e.getMessage());
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mCallback.onFacebookProfilePictureLoaded(bitmap);
            }
        }
    }

    public interface OasisFacebookAuthCallback {
        void onSuccessFacebookAuthentication(String facebookToken, JSONObject user);
    }

    public interface OasisFacebookProfilePictureCallback {
        void onFacebookProfilePictureLoaded(Bitmap pictureBitmap);
    }
}
