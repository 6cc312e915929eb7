package com.fs.graphics;

/**
 * A drawable wrapper around a texture, such as the one FrameBuffer rendered into
 */
public class Sprite {
    private Texture texture;

    /**
     * Create a sprite of a texture
     *
     * @param texture The texture the sprite draws
     */
    public Sprite(Texture texture) {
        this.texture = texture;
    }

    /**
     * @return The texture the sprite draws
     */
    public Texture getTexture() {
        return texture;
    }
}
