/*
 * Stand-in for MPAndroidChart's components.YAxis (not served): the left and right value axes of
 * the stand-in LineChart; everything the app sets on it is in the axis base u2.a_2.
 */
package com.github.mikephil.charting.components;

public class YAxis extends u2.a_2 {
}
