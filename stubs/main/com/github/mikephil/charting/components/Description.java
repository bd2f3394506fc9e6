/*
 * Stand-in for MPAndroidChart's components.Description (not served): the chart's description
 * text, m(String) = setText, l(float, float) = setPosition; drawn by the stand-in LineChart.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    String text = "Description Label";
    float x = Float.NaN;
    float y = Float.NaN;

    public void m(String text) {
        this.text = text;
    }

    public void l(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public String getText() {
        return text;
    }
}
