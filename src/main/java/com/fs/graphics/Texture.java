/*
 * Wraps an OpenGL texture name and target with what is needed to draw it: the power-of-two texture
 * size, the real image size inside it and the derived U and V scales. It also carries colours, a
 * name, a source path and a reload flag. Each image or texture dimension setter recomputes the
 * matching scale, so the four sizes can be set in any order.
 */
package com.fs.graphics;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

/**
 * A texture loaded into OpenGL. This class doesn't really do much - it just provides a reference
 * to an OpenGL texture which we're free to bind and release whenever we need to.
 */
public class Texture {
    /**
     * The OpenGL texture target from GL11 et al
     */
    private int target;
    /**
     * The OpenGL texture ID
     */
    private int id = -1;
    /**
     * The width of the actual image (this might be smaller than the power of two texture)
     */
    private int imageWidth;
    /**
     * The height of the actual image (this might be smaller than the power of two texture)
     */
    private int imageHeight;
    /**
     * The height of the power of two texture
     */
    private int textureHeight;
    /**
     * The width of the power of two texture
     */
    private int textureWidth;
    /**
     * The ratio of the height of the image to the texture
     */
    private float scaleV;
    /**
     * The ratio of the width of the image to the texture
     */
    private float scaleU;
    /**
     * Null when the two-argument constructor is used, until setPath() is called.
     */
    private String path;
    private String name;
    /**
     * the textures color
     */
    private Color tint;
    private Color baseColor;
    //if it needs to be reloaded
    private boolean needsReload = false;

    private Color overlayColor;

    /**
     * Create a new texture
     *
     * @param target The GL target
     * @param id     The GL texture ID
     * @param path   The path the texture was loaded from
     */
    public Texture(int target, int id, String path) {
        // Both constructors start the tint, base and overlay colours at white.
        this.tint = Color.white;
        this.baseColor = Color.white;
        this.overlayColor = Color.white;

        this.target = target;
        this.id = id;
        this.path = path;
    }

    /**
     * Creates the texture with an ID
     *
     * @param target The GL target
     * @param id     The GL texture ID
     */
    public Texture(int target, int id) {
        this.tint = Color.white;
        this.baseColor = Color.white;
        this.overlayColor = Color.white;
        this.target = target;
        this.id = id;
        this.path = null;
    }

    /**
     * TextureCache.reloadChanged() reloads textures that have this flag set and clears it
     * afterwards.
     */
    public boolean needsReload() {
        return needsReload;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Bind the texture
     */
    public void bind() {
        // Binds to the stored target, which need not be GL_TEXTURE_2D.
        GL11.glBindTexture(target, id);
    }

    /**
     * Set the height of the image produced from the source image
     *
     * @param height The height of the image produced from the source image
     */
    public void setImageHeight(int height) {
        this.imageHeight = height;

        // Recomputing here keeps scaleV current whichever of the height setters runs last.
        updateScaleV();
    }

    /**
     * Set the width of the image produced from the source image
     *
     * @param width The width of the image produced from the source image
     */
    public void setImageWidth(int width) {
        this.imageWidth = width;

        updateScaleU();
    }

    /**
     * Get the width of the image
     *
     * @return The width of the image
     */
    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Get the height of the image
     *
     * @return The height of the image
     */
    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Retrieve the ratio of the width of the image to the width of the texture
     *
     * @return The ratio of the image to the texture
     */
    public float getScaleU() {
        return scaleU;
    }

    /**
     * Retrieve ratio of the height of the image to the height of the texture
     *
     * @return The ratio of the image to the texture
     */
    public float getScaleV() {
        return scaleV;
    }

    /**
     * Set the width of the texture
     *
     * @param textureWidth The width of the texture
     */
    public void setTextureWidth(int textureWidth) {
        this.textureWidth = textureWidth;

        updateScaleU();
    }

    /**
     * Set the height of the texture
     *
     * @param textureHeight The height of the texture
     */
    public void setTextureHeight(int textureHeight) {
        this.textureHeight = textureHeight;

        updateScaleV();
    }

    /**
     * Get the width of the texture
     *
     * @return The width of the texture
     */
    public int getTextureWidth() {
        return textureWidth;
    }

    /**
     * Get the height of the texture
     *
     * @return The height of the texture
     */
    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * Update the ratio of the image to the texture
     */
    private void updateScaleU() {
        // While the texture width is still 0, the scale keeps its previous value (0 at first)
        // instead of dividing by zero.
        if (textureWidth != 0) {
            // imageWidth 300 in a 512-wide texture gives 0.5859375; the float cast avoids integer
            // division, which would yield 0.
            scaleU = imageWidth / (float) textureWidth;
        }
    }

    /**
     * Update the ratio of the image to the texture
     */
    private void updateScaleV() {
        if (textureHeight != 0) {
            scaleV = imageHeight / (float) textureHeight;
        }
    }

    public int getId() {
        return id;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(Color baseColor) {
        this.baseColor = baseColor;
    }

    public Color getTint() {
        return tint;
    }

    public void setTint(Color tint) {
        this.tint = tint;
    }

    public Color getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(Color overlayColor) {
        this.overlayColor = overlayColor;
    }
}
