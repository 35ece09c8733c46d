package com.lannorio.android.events.subscription;

/**
 * logout clean up event
 *
 */
public class LogoutCleanUpEvent {
}
