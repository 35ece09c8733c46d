package com.lannorio.android.events;

/**
 * Event
 *
 */
public class TransferGroupEvent {
}
