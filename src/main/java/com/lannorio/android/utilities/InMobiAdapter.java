/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.lannorio.android.utilities;

public class InMobiAdapter {
}
