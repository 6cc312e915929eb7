/*
 * Reads images, passes them through the optional image filter and uploads them into OpenGL
 * textures whose sizes are the next powers of two, the image at the top-left corner. Each loaded
 * texture is kept by name here and handed to TextureCache as well.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Loads images into OpenGL textures and keeps them by name
 */
public class TextureLoader {
    /**
     * The textures loaded by this loader, by name
     */
    private Map<String, Texture> loadedTextures = new HashMap<String, Texture>();
    /**
     * Applied to each image before upload; null for none
     */
    private ImageFilter imageFilter = null;
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * @return The textures loaded by this loader, by name
     */
    public Map<String, Texture> getLoadedTextures() {
        return loadedTextures;
    }

    /**
     * Set the filter applied to images loaded or reloaded afterwards
     *
     * @param filter The filter, or null for none
     */
    public void setImageFilter(ImageFilter filter) {
        this.imageFilter = filter;
    }

    /**
     * Load an image file into a new texture
     *
     * @param name The name the texture is kept under
     * @param path The path of the image file
     * @return The loaded texture
     * @throws IOException if the file can't be read as an image
     */
    public Texture loadTexture(String name, String path) throws IOException {
        return createTexture(name, path, readImage(path));
    }

    /**
     * Load an image in memory into a new texture, which has no path
     *
     * @param name  The name the texture is kept under
     * @param image The image
     * @return The loaded texture
     * @throws IOException never thrown here; kept for the callers that load files too
     */
    public Texture loadTextureFromImage(String name, BufferedImage image) throws IOException {
        return createTexture(name, null, image);
    }

    /**
     * Delete the texture of that name; an unknown name does nothing
     *
     * @param name The name of the texture
     */
    public void unloadTexture(String name) {
        Texture texture = loadedTextures.remove(name);
        if (texture != null) {
            GL11.glDeleteTextures(texture.getId());
            if (TextureCache.isLoggingEnabled()) {
                logger.info("Unloaded texture " + name);
            }
        }
    }

    /**
     * Read the texture's file again and upload it into the same texture id. A texture without a
     * path is left as it is.
     *
     * @param texture The texture to reload
     * @throws IOException if the file can't be read as an image
     */
    public void reloadTexture(Texture texture) throws IOException {
        if (texture.getPath() != null) {
            upload(texture, readImage(texture.getPath()));
        }
    }

    private Texture createTexture(String name, String path, BufferedImage image) {
        Texture texture = new Texture(GL11.GL_TEXTURE_2D, GL11.glGenTextures(), path);
        texture.setName(name);
        upload(texture, image);
        loadedTextures.put(name, texture);
        TextureCache.addTexture(name, texture);
        if (TextureCache.isLoggingEnabled()) {
            logger.info("Loaded texture " + name + " (" + texture.getImageWidth() + "x" + texture.getImageHeight() + ")");
        }
        return texture;
    }

    private BufferedImage readImage(String path) throws IOException {
        BufferedImage image;
        try {
            image = ImageIO.read(new File(path));
        } catch (IOException e) {
            throw new IOException("Unable to read image " + path + ": " + e.getMessage(), e);
        }
        if (image == null) {
            throw new IOException("Unable to read image " + path + ": not an image");
        }
        return image;
    }

    /**
     * Filter the image and upload it as 8-bit RGBA texels into the texture, setting its sizes
     */
    private void upload(Texture texture, BufferedImage image) {
        if (imageFilter != null) {
            image = imageFilter.apply(image);
        }
        int textureWidth = FrameBuffer.nextPowerOfTwo(image.getWidth());
        int textureHeight = FrameBuffer.nextPowerOfTwo(image.getHeight());
        ByteBuffer texels = BufferUtils.createByteBuffer(textureWidth * textureHeight * 4);
        for (int y = 0; y < image.getHeight(); y++) {
            texels.position(y * textureWidth * 4);
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                texels.put((byte) (argb >> 16));
                texels.put((byte) (argb >> 8));
                texels.put((byte) argb);
                texels.put((byte) (argb >> 24));
            }
        }
        texels.rewind();

        texture.setTextureWidth(textureWidth);
        texture.setTextureHeight(textureHeight);
        texture.setImageWidth(image.getWidth());
        texture.setImageHeight(image.getHeight());
        texture.bind();
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, textureWidth, textureHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
    }
}
