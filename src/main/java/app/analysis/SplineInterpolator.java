/*
 * Fits a monotone cubic Hermite spline through sample points and evaluates it. create validates
 * the lists, derives one tangent per point from the segment slopes, limits the tangents so no
 * segment overshoots, and keeps the lists by reference together with the tangents. interpolate
 * clamps x to the end points, scans for the segment around x and evaluates the cubic there. The
 * tangents match the points only while the caller leaves the lists unchanged.
 */
package app.analysis;

import java.util.List;

//Monotone cubic spline interpolation
public class SplineInterpolator {

    private final List<Float> xValues;
    private final List<Float> yValues;
    private final float[] derivatives;

    private SplineInterpolator(List<Float> x,
                                List<Float> y,
                                float[] derivatives) {
        this.xValues = x;
        this.yValues = y;
        this.derivatives = derivatives;
    }

    /**
     * Bad input is reported in two ways: null lists, unequal sizes or fewer than two points are
     * logged and return null, while x values that are not strictly increasing throw
     * IllegalArgumentException.
     */
    public static SplineInterpolator create(List<Float> x, List<Float> y) {
        if ((x == null || y == null || x.size() != y.size() || x.size() < 2)) {

            if (x == null) {
                FileLogger.logError("", "Spline interpolation error: x is null");
                return null;
            } else if (y == null) {
                FileLogger.logError("", "Spline interpolation error: y is null");
                return null;
            } else if (x.size() != y.size()) {
                FileLogger.logError("", "Spline interpolation error: x size (" + x.size() + ") is different than y size (" + y.size() + ")");
                return null;
            } else if (x.size() < 2) {
                FileLogger.logError("", "Spline interpolation error: x size (" + x.size() + ") is < 2");
                return null;
            }
        }

        int n = x.size();
        float[] d = new float[n - 1];
        float[] k = new float[n];

        for (int i = 0; i < n - 1; i++) {
            float dx = x.get(i + 1) - x.get(i);

            if (dx <= 0.0f) {
                throw new IllegalArgumentException("The control points must all "
                        + "have strictly increasing X values.");
            }

            // d holds the segment slopes, so x = [0, 1, 3] and y = [0, 2, 2] give d = [2, 0].
            d[i] = (y.get(i + 1) - y.get(i)) / dx;
        }

        // Determine the derivative at each point
        k[0] = d[0];
        // Interior tangents average the two adjacent slopes and each end copies its single slope,
        // so the example gets k = [2, 1, 0].
        for (int i = 1; i < n - 1; i++) {
            k[i] = 0.5f * (d[i - 1] + d[i]);
        }
        k[n - 1] = d[n - 2];

        // Scale the tangents down where needed to keep each segment monotonic
        for (int i = 0; i < n - 1; i++) {
            // A flat segment zeroes both of its tangents so the curve stays flat between equal y
            // values. In the example, i = 0 leaves k unchanged because tau is about 1.12, and i =
            // 1 then turns k into [2, 0, 0].
            if (d[i] == 0.0f) {
                k[i] = 0.0f;
                k[i + 1] = 0.0f;
            } else {
                float alpha = k[i] / d[i];
                float beta = k[i + 1] / d[i];
                float tau = (float) Math.hypot(alpha, beta);

                // A tangent pair outside radius 3 is scaled back onto that circle: with d = 1 and
                // k = [4, 4], tau is about 5.66 and both tangents become about 2.12.
                if (tau > 3.0f) {
                    float s2 = 3.0f / tau;
                    k[i] = alpha * s2 * d[i];
                    k[i + 1] = beta * s2 * d[i];
                }
            }
        }
        return new SplineInterpolator(x, y, k);
    }

    public float interpolate(float x) {
        int n = xValues.size();

        if (Float.isNaN(x)) {
            return x;
        } else {
            if (x <= xValues.get(0)) {
                return yValues.get(0);
            } else if (x >= xValues.get(n - 1)) {
                return yValues.get(n - 1);
            } else {
                // find the segment that contains x
                int x0Index = 0;
                int x1Index;

                // The scan stops at the first knot above x, so x0Index and x1Index bracket it, and
                // an exact hit on a knot returns that knot's y. The clamping above keeps x1Index
                // inside the list.
                while (true) {
                    x1Index = x0Index + 1;

                    if (!(x >= xValues.get(x1Index))) {
                        break;
                    }

                    if (x == xValues.get(x1Index)) {
                        // key found
                        return yValues.get(x1Index);
                    }

                    x0Index = x1Index;
                }

                // perform cubic interpolation
                float x1MinusX0 = xValues.get(x1Index) - xValues.get(x0Index);
                float xMinusX0 = x - xValues.get(x0Index);
                float t = xMinusX0 / x1MinusX0;
                float y0 = yValues.get(x0Index);
                float y1 = yValues.get(x1Index);
                float t_times_2 = 2.0f * t;
                float d0 = derivatives[x0Index] * x1MinusX0;
                float d1 = derivatives[x1Index] * x1MinusX0;

                float a = t_times_2 + 1.0f;
                float b = 1.0f - t;
                float c = 3.0f - t_times_2;

                // hermite interpolation
                return (y0 * a + d0 * t) * b * b + (y1 * c + d1 * (t - 1.0f)) * t * t;
            }
        }
    }

    @Override
    public String toString() {
        int n = xValues.size();
        StringBuilder b = new StringBuilder();

        b.append("[");

        for (int i = 0; i < n; i++) {
            if (i != 0) {
                b.append(", ");
            }

            b.append("(");
            b.append(xValues.get(i));
            b.append(", ");
            b.append(yValues.get(i));
            b.append(": ");
            b.append(derivatives[i]);
            b.append(")");
        }

        b.append("]");
        return b.toString();
    }
}
