/*
 * Stand-in for android.support.v7.graphics.Palette (palette-v7 is not served by the registries
 * reached here). Own small code: it buckets a bitmap's pixels and picks the most common vibrant,
 * dark vibrant and light vibrant colours. Only the members the apps call are here.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class Palette {

    /** Pixels looked at along each side at most; a larger bitmap is sampled. */
    private static final int SAMPLE = 100;
    private static final float MIN_SATURATION = 0.35f;

    @Nullable private final Integer vibrant, darkVibrant, lightVibrant;

    private Palette(Map<Integer, Integer> counts) {
        // Picks by pixel count alone within these lightness ranges, unlike the library, whose
        // targets also weigh how close saturation and lightness come to a target value.
        vibrant = pick(counts, 0.3f, 0.7f);
        darkVibrant = pick(counts, 0f, 0.45f);
        lightVibrant = pick(counts, 0.55f, 1f);
    }

    /** Builds the palette of a bitmap at once, on the calling thread. */
    public static Palette generate(Bitmap bitmap) {
        int stepX = Math.max(1, bitmap.getWidth() / SAMPLE), stepY = Math.max(1, bitmap.getHeight() / SAMPLE);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = 0; y < bitmap.getHeight(); y += stepY) {
            for (int x = 0; x < bitmap.getWidth(); x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 128) continue;
                // 5 bits a channel: near colours fall into one bucket
                int bucket = Color.rgb(Color.red(pixel) & 0xF8, Color.green(pixel) & 0xF8, Color.blue(pixel) & 0xF8);
                Integer count = counts.get(bucket);
                counts.put(bucket, count == null ? 1 : count + 1);
            }
        }
        return new Palette(counts);
    }

    /** The most common saturated colour whose lightness lies within [minLight, maxLight]. */
    @Nullable
    private static Integer pick(Map<Integer, Integer> counts, float minLight, float maxLight) {
        Integer best = null;
        int bestCount = 0;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            float[] hsl = hsl(entry.getKey());
            if (hsl[1] >= MIN_SATURATION && hsl[2] >= minLight && hsl[2] <= maxLight && entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    private static float[] hsl(int color) {
        float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float light = (max + min) / 2f;
        float saturation = max == min ? 0f : (max - min) / (1f - Math.abs(2f * light - 1f));
        return new float[]{0f, saturation, light};
    }

    public int getVibrantColor(int defaultColor) {
        return vibrant != null ? vibrant : defaultColor;
    }

    public int getDarkVibrantColor(int defaultColor) {
        return darkVibrant != null ? darkVibrant : defaultColor;
    }

    public int getLightVibrantColor(int defaultColor) {
        return lightVibrant != null ? lightVibrant : defaultColor;
    }
}
