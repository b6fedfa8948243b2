// Stand-in for the Hue SDK (not served by any registry): a small working replacement with only the
// members this app calls.
package com.philips.lighting.hue.sdk.utilities;

import java.util.Arrays;
import java.util.List;

/**
 * RGB and CIE xy conversion (sRGB with its gamma, D65 wide-gamut matrix). Where the lamp model is
 * known, xy is kept inside that model's colour gamut.
 */
public final class PHUtilities {
    private static final List<String> GAMUT_A = Arrays.asList("LLC001", "LLC005", "LLC006", "LLC007", "LLC010", "LLC011", "LLC012", "LLC013", "LLC014", "LST001");
    private static final List<String> GAMUT_B = Arrays.asList("LCT001", "LCT002", "LCT003", "LCT007", "LLM001");
    private static final List<String> GAMUT_C = Arrays.asList("LLC020", "LST002");
    // Eckpunkte rot, grün, blau (x, y)
    private static final float[][] TRIANGLE_A = {{0.704f, 0.296f}, {0.2151f, 0.7106f}, {0.138f, 0.08f}};
    private static final float[][] TRIANGLE_B = {{0.675f, 0.322f}, {0.409f, 0.518f}, {0.167f, 0.04f}};
    private static final float[][] TRIANGLE_C = {{0.692f, 0.308f}, {0.17f, 0.7f}, {0.153f, 0.048f}};

    private PHUtilities() {
    }

    /** r, g, b 0..255 to {x, y}; black gives {0, 0}. */
    public static float[] calculateXYFromRGB(int r, int g, int b, String model) {
        double red = toLinear(r / 255.0);
        double green = toLinear(g / 255.0);
        double blue = toLinear(b / 255.0);
        double x = red * 0.649926 + green * 0.103455 + blue * 0.197109;
        double y = red * 0.234327 + green * 0.743075 + blue * 0.022598;
        double z = green * 0.053077 + blue * 1.035763;
        double sum = x + y + z;
        if (sum == 0) {
            return new float[]{0f, 0f};
        }
        return inGamut(new float[]{(float) (x / sum), (float) (y / sum)}, model);
    }

    /** {x, y} to the colour at full brightness, packed as 0xRRGGBB. */
    public static int colorFromXY(float[] xy, String model) {
        float[] point = inGamut(xy, model);
        if (point[1] <= 0) {
            return 0;
        }
        double z = 1.0 - point[0] - point[1];
        double bigX = point[0] / point[1];
        double bigZ = z / point[1];
        double r = bigX * 1.656492 - 0.354851 - bigZ * 0.255038;
        double g = -bigX * 0.707196 + 1.655397 + bigZ * 0.036152;
        double b = bigX * 0.051713 - 0.121364 + bigZ * 1.011530;
        double max = Math.max(r, Math.max(g, b));
        if (max > 1) {
            r /= max;
            g /= max;
            b /= max;
        }
        return (toChannel(r) << 16) | (toChannel(g) << 8) | toChannel(b);
    }

    private static double toLinear(double value) {
        return value > 0.04045 ? Math.pow((value + 0.055) / 1.055, 2.4) : value / 12.92;
    }

    private static int toChannel(double linear) {
        double value = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    private static float[][] triangle(String model) {
        if (GAMUT_A.contains(model)) return TRIANGLE_A;
        if (GAMUT_B.contains(model)) return TRIANGLE_B;
        if (GAMUT_C.contains(model)) return TRIANGLE_C;
        return null;
    }

    /** The point itself when inside the model's gamut (or the model is unknown), else the nearest point on its edge. */
    private static float[] inGamut(float[] xy, String model) {
        float[][] t = triangle(model);
        if (t == null || inside(xy, t)) {
            return new float[]{xy[0], xy[1]};
        }
        float[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float[] candidate = closestOnLine(t[i], t[(i + 1) % 3], xy);
            double distance = Math.hypot(candidate[0] - xy[0], candidate[1] - xy[1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static boolean inside(float[] p, float[][] t) {
        double d1 = cross(p, t[0], t[1]);
        double d2 = cross(p, t[1], t[2]);
        double d3 = cross(p, t[2], t[0]);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }

    private static double cross(float[] p, float[] a, float[] b) {
        return (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
    }

    private static float[] closestOnLine(float[] a, float[] b, float[] p) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        return new float[]{(float) (a[0] + t * dx), (float) (a[1] + t * dy)};
    }
}
