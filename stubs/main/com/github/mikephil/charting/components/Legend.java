/*
 * Stand-in for MPAndroidChart's components.Legend (not served). The app only switches it off
 * (g(false)); the stand-in chart draws no legend of its own.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
