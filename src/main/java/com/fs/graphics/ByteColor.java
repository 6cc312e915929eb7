/*
 * Holds an RGBA colour as four public bytes that applyGlColor() passes straight to glColor4ub,
 * plus helpers that multiply the channels in place.
 */
package com.fs.graphics;

import org.lwjgl.opengl.GL11;

/**
 * Byte color class for simplifying texture processing functions
 *
 */
public class ByteColor {
    /**
     * Java bytes are signed, so channel values above 127 are held as negatives; glColor4ub reads
     * the same bits as unsigned.
     */
    public byte red;
    public byte green;
    public byte blue;
    public byte alpha;

    /**
     * Convenience function for calling GL11.glColor4ub from a ByteColor
     */
    public void applyGlColor() {
        GL11.glColor4ub(red, green, blue, alpha);
    }

    /**
     * scale color by amount
     */
    public void scale(float amount) {
        // The cast truncates each float product toward zero, so 101 * 0.5 = 50.5 becomes 50.
        int iRed = (int) ((red & 0xff) * amount);
        int iGreen = (int) ((green & 0xff) * amount);
        int iBlue = (int) ((blue & 0xff) * amount);
        int iAlpha = (int) ((alpha & 0xff) * amount);

        // The byte cast keeps only the low 8 bits of each result.
        red = (byte) iRed;
        green = (byte) iGreen;
        blue = (byte) iBlue;
        alpha = (byte) iAlpha;
    }

    /**
     * Scales the alpha by the specified value.
     * The alpha will NOT exceed 255.
     *
     * @param amount The amount to scale by
     */
    public void scaleAlpha(float amount) {
        // Only alpha changes; the other three channels keep their values.
        int iAlpha = (int) ((alpha & 0xff) * amount);
        if (iAlpha > 255) {
            iAlpha = 255;
        }

        alpha = (byte) iAlpha;
    }

    /**
     * Scale color by amount
     * The rgba values will NOT exceed 255
     *
     * @param amount The amount to scale by
     */
    public void scaleClamped(float amount) {
        int iRed = (int) ((red & 0xff) * amount);
        int iGreen = (int) ((green & 0xff) * amount);
        int iBlue = (int) ((blue & 0xff) * amount);
        int iAlpha = (int) ((alpha & 0xff) * amount);

        // Each channel is capped on its own before the cast, so 100 * 3 = 300 becomes 255.
        if (iRed > 255) {
            iRed = 255;
        }
        if (iGreen > 255) {
            iGreen = 255;
        }
        if (iBlue > 255) {
            iBlue = 255;
        }
        if (iAlpha > 255) {
            iAlpha = 255;
        }

        red = (byte) iRed;
        green = (byte) iGreen;
        blue = (byte) iBlue;
        alpha = (byte) iAlpha;
    }
}
