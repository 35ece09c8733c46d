package com.lannorio.android.xmpp;

import android.os.Handler;
import android.os.HandlerThread;

/** This thread runs the XMPP connection state change requests. See {@link OasisXmppManager} for further details */
public class XMPPHandlerThread extends HandlerThread {

    public static final String THREAD_NAME = "OASIS_XMPP_HANDLER_THREAD";

    private Handler mHandler;

    public XMPPHandlerThread() {
        super(THREAD_NAME);
        init();
    }

    /**
     * Starts the thread before getLooper(), which blocks until the looper exists, so mHandler is
     * never null once the constructor returns.
     */
    private void init(){
        start();
        mHandler = new Handler(getLooper());
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    public Handler getHandler()
    {
        return mHandler;
    }
}
