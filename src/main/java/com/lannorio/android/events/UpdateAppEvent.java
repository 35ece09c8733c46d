/*
 * Empty marker type carrying no data; its class is the signal.
 */
package com.lannorio.android.events;

public class UpdateAppEvent {

}
