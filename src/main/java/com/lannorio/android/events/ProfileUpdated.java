/*
 * Empty marker class; only its type reaches receivers, with no data.
 */
package com.lannorio.android.events;

public class ProfileUpdated {

}
