package app.analysis;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplineInterpolatorTest {

    @Test
    public void interpolatesBetweenThePointsAndClampsOutside() {
        // Two points on y = 2x: the tangents are both 2, so the curve is the line itself.
        SplineInterpolator line = SplineInterpolator.create(Arrays.asList(0f, 2f), Arrays.asList(0f, 4f));
        // Between the two points the curve follows y = 2x, so 0.5 gives 1.
        assertEquals(1f, line.interpolate(0.5f), 1e-5f);
        // Outside the points the value clamps to the end value exactly (delta 0), with no
        // extrapolation.
        assertEquals(0f, line.interpolate(-1f), 0f);
        assertEquals(4f, line.interpolate(3f), 0f);

        // (0,0) (1,1) (2,10): secants 1 and 9, tangents 1, 5, 9. On the first segment
        // (1/1)^2 + (5/1)^2 = 26 > 9, so both tangents are scaled by 3/sqrt(26): 0.588348 and
        // 2.941742. Hermite at t = 0.5: 0.125 * 0.588348 + 0.5 - 0.125 * 2.941742 = 0.205826.
        // (Unscaled tangents 1 and 5 would give 0 there, below the 0.074 at t = 1/6.)
        SplineInterpolator steep = SplineInterpolator.create(Arrays.asList(0f, 1f, 2f), Arrays.asList(0f, 1f, 10f));
        assertEquals(0.205826f, steep.interpolate(0.5f), 1e-5f);
        // At a knot the value is the point's y exactly.
        assertEquals(1f, steep.interpolate(1f), 0f);
    }
}
