/*
 * Integer constants for portrait (1) and landscape (2) orientation.
 */
package com.ixrevo.adss;

public class OrientationState {
    public final static int PORTRAIT = 1;
    public final static int LANDSCAPE = 2;
}
