package com.lannorio.android.utilities;

import android.support.v7.app.AppCompatActivity;

import com.lannorio.android.models.general.ReleaseSwitch;
import com.lannorio.android.services.GeneralService;
import com.lannorio.android.webservice.OasisErrorResponse;
import com.lannorio.android.webservice.callbacks.OasisErrorResponseCallback;
import com.lannorio.android.webservice.callbacks.OasisSuccessResponseCallback;

/**
 * Switches for functions released step by step, read after login from GET /release/android. All
 * are off until the answer arrives; a failed request leaves them as they were.
 */
public class FunctionReleaseSwitchManager {

    /**
     * Read receipts are sent and shown (readReceipt).
     */
    public static boolean SENDING_RECEIPTS_ENABLED = false;
    /**
     * Photos can be sent in chats (sendPhoto).
     */
    public static boolean ENABLE_PHOTO_SENDING = false;
    /**
     * A placeholder conversation is shown for a new contact (fakeNewContactEnabled).
     */
    public static boolean FAKE_CONVERSATION_OBJECT_ENABLED = false;

    public interface FunctionReleaseSwitchListener {
        void onSuccessful();

        void onFailed();
    }

    public static void updateFunctionAvailability(AppCompatActivity activity, final FunctionReleaseSwitchListener listener) {
        GeneralService.get().checkFunctionalityRelease(activity, new OasisSuccessResponseCallback<ReleaseSwitch>() {
            @Override
            public void onSuccessResponse(ReleaseSwitch releaseSwitch) {
                if (releaseSwitch != null) {
                    SENDING_RECEIPTS_ENABLED = isOn(releaseSwitch.getReadReceipt());
                    ENABLE_PHOTO_SENDING = isOn(releaseSwitch.getSendPhoto());
                    FAKE_CONVERSATION_OBJECT_ENABLED = isOn(releaseSwitch.getFakeNewContactEnabled());
                }
                if (listener != null) {
                    listener.onSuccessful();
                }
            }
        }, new OasisErrorResponseCallback() {
            @Override
            public boolean hasMyOwnPopUp() {
                return false;
            }

            @Override
            public void onErrorResponse(OasisErrorResponse error) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    private static boolean isOn(Boolean value) {
        return value != null && value;
    }
}
