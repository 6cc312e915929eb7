/*
 * Keeps a process-wide map from names to Texture objects and forwards loading, unloading and
 * reloading to one shared TextureLoader. The map is filled only through addTexture(), which the
 * loader calls for each texture that loadTexture() and loadTextureFromImage() load. The reload
 * methods walk the map and pass each selected Texture back to the loader.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * TextureCache Class for keeping track of texture asset IDs
 *
 */
public class TextureCache {
    private static boolean loggingEnabled = false;
    /**
     * a map between a String representation of a file to a Texture
     */
    protected static Map<String, Texture> textures = new HashMap<String, Texture>();
    protected static TextureLoader loader = new TextureLoader();
    private static Logger logger = Logger.getLogger(TextureCache.class);

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(boolean loggingEnabled) {
        TextureCache.loggingEnabled = loggingEnabled;
    }

    /**
     * Returns null for any name that was never added.
     */
    public static Texture getTexture(String name) {
        if (!textures.containsKey(name))
            return null;
        return textures.get(name);
    }

    /**
     * The first texture registered under a name wins and later adds are ignored, so replacing one
     * needs unloadTexture() first.
     */
    public static void addTexture(String name, Texture texture) {
        if (!textures.containsKey(name))
            textures.put(name, texture);
    }

    /**
     * Empties the loader's loaded-texture collection and this map together, so the two stay in
     * step.
     */
    public static void clear2() {
        loader.getLoadedTextures().clear();
        textures.clear();
    }

    public static void loadTexture(String name, String path) throws IOException {
        loader.loadTexture(name, path);
    }

    public static void loadTextureFromImage(String id, BufferedImage image) throws IOException {
        loader.loadTextureFromImage(id, image);
    }

    /**
     * Removes the name from the loader first, then from this map.
     */
    public static void unloadTexture(String name) {
        loader.unloadTexture(name);
        textures.remove(name);
    }

    public static Map<String, Texture> getTextures() {
        return textures;
    }

    /**
     * Matches on the start of the key, so "ui/" selects "ui/button". Matched textures are reloaded
     * whatever their needsReload flag, and the flag is left unchanged.
     */
    public static void reloadPrefix(String prefix) throws IOException {
        for (String key : textures.keySet()) {
            if (key.startsWith(prefix)) {
                Texture texture = textures.get(key);
                loader.reloadTexture(texture);
            }
        }
    }

    /**
     * Only flagged textures are reloaded, and each flag is cleared after its reload. An
     * IOException ends the loop with the remaining flags still set.
     */
    public static void reloadChanged() throws IOException {
        for (String key : textures.keySet()) {
            Texture texture = textures.get(key);
            if (texture.needsReload()) {
                loader.reloadTexture(texture);
                texture.setNeedsReload(false);
            }
        }
    }

    public static TextureLoader getLoader() {
        return loader;
    }

    public static void setImageFilter(ImageFilter filter) {
        loader.setImageFilter(filter);
    }
}
