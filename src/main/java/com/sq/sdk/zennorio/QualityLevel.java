/*
 * Stream quality; tuneQuality sends the ordinal as the profile index, in the same order as the
 * control panel's auto/speed/normal/high buttons (0..3).
 */
package com.sq.sdk.zennorio;

public enum QualityLevel {
    AUTO, SPEED, NORMAL, HIGH
}
