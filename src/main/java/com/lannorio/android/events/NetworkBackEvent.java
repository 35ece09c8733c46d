package com.lannorio.android.events;

/**
 * event is published when network came back
 *
 */
public class NetworkBackEvent {
}
