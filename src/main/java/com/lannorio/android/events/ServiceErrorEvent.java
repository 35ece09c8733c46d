/*
 * Fieldless marker; receiving an instance is itself the whole signal.
 */
package com.lannorio.android.events;

public class ServiceErrorEvent {
}
