/*
 * Three constants, YES, NO and MAYBE, with no fields or behaviour.
 */
package com.lannorio.android.models;

public enum LikeTypes {
    YES,
    NO,
    MAYBE
}
