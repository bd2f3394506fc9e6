/*
 * Stand-in for MPAndroidChart's interfaces.datasets.ILineDataSet (not served), under the
 * obfuscated name the app calls it by; the stand-in's only line data set is v2.k_2.
 */
package z2;

public interface e_2 {
}
