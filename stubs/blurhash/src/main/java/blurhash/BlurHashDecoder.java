/*
 * Stands in for the blurhash decoder (package blurhash) the timeline uses for the placeholder of
 * a picture not loaded yet: it decodes a BlurHash text (the published format: base83 digits, a
 * size flag, the maximum AC value, one DC and the AC components of a cosine transform) into a
 * bitmap of the asked size.
 */
package blurhash;

import android.graphics.Bitmap;

public final class BlurHashDecoder {
    private static final String CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~";

    private BlurHashDecoder() {
    }

    /**
     * The picture of blurHash at width x height pixels, or null when the text is not a valid
     * BlurHash.
     */
    public static Bitmap decode(String blurHash, int width, int height) {
        if (blurHash == null || blurHash.length() < 6 || width <= 0 || height <= 0) {
            return null;
        }
        int sizeFlag = decode83(blurHash, 0, 1);
        int numY = sizeFlag / 9 + 1;
        int numX = sizeFlag % 9 + 1;
        if (sizeFlag < 0 || blurHash.length() != 4 + 2 * numX * numY) {
            return null;
        }
        int quantisedMaximumValue = decode83(blurHash, 1, 2);
        if (quantisedMaximumValue < 0) {
            return null;
        }
        double maximumValue = (quantisedMaximumValue + 1) / 166.0;

        double[][] colors = new double[numX * numY][];
        for (int i = 0; i < colors.length; i++) {
            if (i == 0) {
                int value = decode83(blurHash, 2, 6);
                if (value < 0) return null;
                colors[i] = new double[]{srgbToLinear(value >> 16), srgbToLinear((value >> 8) & 255), srgbToLinear(value & 255)};
            } else {
                int value = decode83(blurHash, 4 + i * 2, 6 + i * 2);
                if (value < 0) return null;
                colors[i] = new double[]{
                        signPow((value / (19 * 19) - 9) / 9.0, 2.0) * maximumValue,
                        signPow(((value / 19) % 19 - 9) / 9.0, 2.0) * maximumValue,
                        signPow((value % 19 - 9) / 9.0, 2.0) * maximumValue,
                };
            }
        }

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double r = 0, g = 0, b = 0;
                for (int j = 0; j < numY; j++) {
                    for (int i = 0; i < numX; i++) {
                        double basis = Math.cos(Math.PI * x * i / width) * Math.cos(Math.PI * y * j / height);
                        double[] color = colors[j * numX + i];
                        r += color[0] * basis;
                        g += color[1] * basis;
                        b += color[2] * basis;
                    }
                }
                pixels[y * width + x] = 0xFF000000 | (linearToSrgb(r) << 16) | (linearToSrgb(g) << 8) | linearToSrgb(b);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int decode83(String text, int from, int to) {
        int value = 0;
        for (int i = from; i < to; i++) {
            int digit = CHARS.indexOf(text.charAt(i));
            if (digit < 0) return -1;
            value = value * 83 + digit;
        }
        return value;
    }

    private static double srgbToLinear(int value) {
        double v = value / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static int linearToSrgb(double value) {
        double v = Math.max(0, Math.min(1, value));
        if (v <= 0.0031308) {
            return (int) (v * 12.92 * 255 + 0.5);
        }
        return (int) ((1.055 * Math.pow(v, 1 / 2.4) - 0.055) * 255 + 0.5);
    }

    private static double signPow(double value, double exp) {
        return Math.copySign(Math.pow(Math.abs(value), exp), value);
    }
}
