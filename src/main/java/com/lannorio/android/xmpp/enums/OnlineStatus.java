/*
 * Four presence choices, each with a fixed code from 1 to 4 that getValue returns and getResource
 * turns into a colored dot drawable.
 */
package com.lannorio.android.xmpp.enums;

import com.lannorio.android.R;

public enum OnlineStatus {

    Online(1), DND(2), Away(3), Invisible(4);

    private int value;

    private OnlineStatus(int v) {
        this.value = v;
    }

    public int getValue() {
        return value;
    }

    /**
     * Chooses by the numeric code, not the constant: 1 green, 2 red, 3 orange, 4 gray, and any
     * other code falls back to green.
     */
    public int getResource() {
        int nRes;
        switch (value) {
            case 1:
                nRes = R.drawable.dot_green;
                break;
            case 2:
                nRes = R.drawable.dot_red;
                break;
            case 3:
                nRes = R.drawable.dot_orange;
                break;
            case 4:
                nRes = R.drawable.dot_gray;
                break;
            default:
                nRes = R.drawable.dot_green;
                break;
        }

        return nRes;
    }
}
