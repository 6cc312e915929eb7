/*
 * Turns any image into an all-white ARGB image whose per-pixel alpha is copied from the first band
 * of the source. It builds a new image and leaves the source's pixels as they were.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Produces a white image whose alpha is taken from the first channel of the source.
 */
public class WhiteAlphaFilter implements ImageFilter {

    @Override
    public BufferedImage apply(BufferedImage image) {
        WritableRaster raster = image.getRaster();
        // TYPE_INT_ARGB rasters take bands in red, green, blue, alpha order, which is the order
        // setPixel receives below.
        BufferedImage temp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        WritableRaster alphaRaster = temp.getRaster();
        int components[] = new int[4];
        int whitePixel[] = new int[4];
        for (int i = 0; i < image.getWidth(); i++) {
            for (int j = 0; j < image.getHeight(); j++) {
                raster.getPixel(i, j, components);
                // For an RGB source the first band is red, so a pixel with red 128 becomes white
                // at alpha 128.
                int alpha = components[0];
                whitePixel[0] = 255;
                whitePixel[1] = 255;
                whitePixel[2] = 255;
                whitePixel[3] = alpha;
                alphaRaster.setPixel(i, j, whitePixel);
            }
        }
        return temp;
    }
}
