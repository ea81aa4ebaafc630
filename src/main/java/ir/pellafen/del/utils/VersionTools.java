/*
 * isNewer returns true only when other is greater than current at the first part where the two
 * differ.
 */
package ir.pellafen.del.utils;

/**
 * Compares dotted version names such as "1.3" and "1.10.2", part by part as numbers.
 */
public class VersionTools {
    public static boolean isNewer(String current, String other) {
        String[] a = current.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "1.4" and "1.4.0" are equal and give false. A
            // non-numeric part throws NumberFormatException.
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                // Example: "1.3" against "1.10.2" first differ at part 1, where 3 < 10, so the
                // result is true.
                return y > x;
            }
        }
        return false;
    }
}
