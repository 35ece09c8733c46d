/*
 * Keeps process-wide static state: a Signature created on first use and a CloudFront URL string
 * that other code assigns.
 */
package com.lannorio.android.fragments.chat;

import com.lannorio.android.models.messenger.Signature;

public class ChatSignatureManager {
    private static final String TAG = "ChatSignatureManager";
    private static ChatSignatureManager INSTANCE;

    public static Signature SIGNATURE;

    public static String CLOUD_FRONT_URL;

    private ChatSignatureManager() {}



    public static ChatSignatureManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ChatSignatureManager();
        }
        return INSTANCE;
    }

    /**
     * Creates an empty Signature on the first call; the public field can also be assigned
     * directly, and later calls return whatever it holds.
     */
    public static Signature getSignature() {
        if (SIGNATURE == null) {
            SIGNATURE = new Signature();
        }
        return SIGNATURE;
    }

}
