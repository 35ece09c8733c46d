/*
 * Holds two custom permission name strings as constants for use in code.
 */
package com.lannorio.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.tatadate.android.live.permission.C2D_MESSAGE";
		public static final String PAYMENT_BROADCAST_PERMISSION = "com.lannorio.PAYMENT_BROADCAST_PERMISSION";
	}
}
