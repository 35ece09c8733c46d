package com.lannorio.android.events;

/**
 * event is published when network is lost
 *
 */
public class NetworkLostEvent {
}
