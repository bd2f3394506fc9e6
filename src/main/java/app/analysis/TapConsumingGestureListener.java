package app.analysis;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Consumes only the completed single tap; every other gesture keeps the default false return, so
 * the detector reports it as unhandled.
 */
public class TapConsumingGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Intercetta il tap singolo completo e lo consuma.
        return true;
    }
}
