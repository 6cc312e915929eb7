package com.fs.graphics;

import java.awt.Color;

/**
 * Mapper used to remap colours
 */
public interface ColorMapper {
    /**
     * Map a color to modify it
     *
     * @param color The color to be mapped
     * @return The mapped color
     */
    public Color map(Color color);
}
