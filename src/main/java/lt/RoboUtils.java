/*
 * Both overloads clamp a value into [min, max]; if min exceeds max, the result is min.
 */
package lt;

public class RoboUtils {
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
