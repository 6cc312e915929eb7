package com.fs.graphics;

import java.awt.image.BufferedImage;

/**
 * A filter that TextureLoader applies to each image before it is uploaded
 */
public interface ImageFilter {
    /**
     * Filter an image
     *
     * @param image The image to be filtered
     * @return The filtered image
     */
    public BufferedImage apply(BufferedImage image);
}
