/*
 * Stand-in for MPAndroidChart's components.ComponentBase (MPAndroidChart is not served by any
 * registry here). Holds the two settings the app calls on every chart component, under the
 * obfuscated names it calls them by: g(boolean) = setEnabled, h(float) = setTextSize.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float textSize = 10f;

    public void g(boolean enabled) {
        this.enabled = enabled;
    }

    public void h(float size) {
        this.textSize = size;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
