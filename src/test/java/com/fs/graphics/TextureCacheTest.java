/*
 * Exercises TextureCache, TextureLoader and FrameBuffer against a real OpenGL context: one window
 * is opened for the whole class, small PNGs are written to a temporary folder, and texels are read
 * back from the GPU. The tests cover power-of-two padding and scale factors, files and in-memory
 * images, the image filter, unload and clear, selective reloads, and rendering into a sprite
 * texture. Before each test the cache is emptied and the filter dropped, so nothing loaded or set
 * by one test reaches the next.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class TextureCacheTest {
    /**
     * RED is opaque, while BLUE has alpha 0x80, so comparing BLUE texels also proves alpha lands
     * in the right byte.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0x800000ff;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void openDisplay() {
        DisplaySettings settings = new DisplaySettings();
        settings.setWidth(800);
        settings.setHeight(600);
        settings.setGrabMouse(false);
        settings.initialize(false, 1024, 768);
    }

    @AfterClass
    public static void destroyDisplay() {
        Display.destroy();
    }

    @Before
    public void emptyCache() {
        // Empties both the cache and the loader's own map, as the unload test checks, and removes
        // any filter an earlier test set.
        TextureCache.clear2();
        TextureCache.setImageFilter(null);
    }

    /**
     * A 3x5 image whose top-left pixel is the given colour and the rest are green
     */
    private static BufferedImage image(int topLeft) {
        // 3x5 is a power of two in neither direction, so each upload is padded to 4x8.
        BufferedImage image = new BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 5; y++) {
                image.setRGB(x, y, 0xff00ff00);
            }
        }
        image.setRGB(0, 0, topLeft);
        return image;
    }

    private String write(String name, int topLeft) throws IOException {
        File file = new File(folder.getRoot(), name + ".png");
        ImageIO.write(image(topLeft), "png", file);
        return file.getPath();
    }

    /**
     * The texel at x, y of the texture as ARGB
     */
    private static int texel(Texture texture, int x, int y) {
        // Sized for the whole padded texture, because glGetTexImage writes every texel of level 0,
        // not just the image part.
        ByteBuffer texels = BufferUtils.createByteBuffer(texture.getTextureWidth() * texture.getTextureHeight() * 4);
        texture.bind();
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texels);
        // Rows are textureWidth texels of four bytes each, so texel (2,4) of a 4-wide texture
        // starts at byte (4*4+2)*4 = 72.
        int i = (y * texture.getTextureWidth() + x) * 4;
        // Repacks the R, G, B, A bytes into an ARGB int, the form the image colours use.
        return (texels.get(i + 3) & 0xff) << 24 | (texels.get(i) & 0xff) << 16 | (texels.get(i + 1) & 0xff) << 8 | (texels.get(i + 2) & 0xff);
    }

    @Test
    public void loadsAFileIntoAPowerOfTwoTexture() throws IOException {
        String path = write("a", BLUE);
        TextureCache.loadTexture("a", path);
        Texture texture = TextureCache.getTexture("a");

        assertEquals(path, texture.getPath());
        assertEquals(3, texture.getImageWidth());
        assertEquals(5, texture.getImageHeight());
        assertEquals(4, texture.getTextureWidth());
        assertEquals(8, texture.getTextureHeight());
        // Scale is image size over texture size: 3/4 = 0.75 and 5/8 = 0.625.
        assertEquals(0.75f, texture.getScaleU(), 0);
        assertEquals(0.625f, texture.getScaleV(), 0);
        assertEquals(BLUE, texel(texture, 0, 0));
        assertEquals(0xff00ff00, texel(texture, 2, 4));
        // Column 3 and row 5 lie in the padding, which the loader uploads as zero bytes from a
        // fresh buffer.
        assertEquals(0, texel(texture, 3, 0));
        assertEquals(0, texel(texture, 0, 5));

        try {
            TextureCache.loadTexture("missing", folder.getRoot() + "/missing.png");
            fail("a missing file must throw");
        } catch (IOException expected) {
            // The loader's IOException carries the file path, so the missing file's name shows in
            // the message.
            assertTrue(expected.getMessage().contains("missing.png"));
        }
    }

    @Test
    public void loadsAnImageInMemory() throws IOException {
        TextureCache.loadTextureFromImage("m", image(BLUE));
        Texture texture = TextureCache.getTexture("m");

        // An in-memory image has no path, which is why reloadTexture leaves such textures
        // untouched.
        assertNull(texture.getPath());
        assertEquals(0.625f, texture.getScaleV(), 0);
        assertEquals(BLUE, texel(texture, 0, 0));
    }

    @Test
    public void filterMakesWhiteWithRedAsAlpha() throws IOException {
        TextureCache.setImageFilter(new WhiteAlphaFilter());
        TextureCache.loadTexture("f", write("f", 0xff800000));
        Texture texture = TextureCache.getTexture("f");

        // The expected result is that each colour turns white and its red becomes alpha: 0x80 for
        // the top-left pixel, while green pixels have red 0 and so alpha 0.
        assertEquals(0x80ffffff, texel(texture, 0, 0));
        assertEquals(0x00ffffff, texel(texture, 1, 0));
    }

    @Test
    public void unloadDeletesTheTextureAndClearEmptiesBoth() throws IOException {
        TextureCache.loadTexture("u", write("u", RED));
        int id = TextureCache.getTexture("u").getId();
        TextureCache.unloadTexture("u");

        assertNull(TextureCache.getTexture("u"));
        // Unloading deletes the GL texture, so its old id no longer names a texture.
        assertFalse(GL11.glIsTexture(id));

        TextureCache.loadTextureFromImage("c", image(RED));
        TextureCache.clear2();
        assertTrue(TextureCache.getTextures().isEmpty());
        assertTrue(TextureCache.getLoader().getLoadedTextures().isEmpty());
    }

    @Test
    public void reloadChangedReloadsOnlyFlaggedTextures() throws IOException {
        TextureCache.loadTexture("flagged", write("flagged", RED));
        TextureCache.loadTexture("kept", write("kept", RED));
        Texture flagged = TextureCache.getTexture("flagged");
        int id = flagged.getId();
        write("flagged", BLUE);
        write("kept", BLUE);
        // Both files now hold BLUE, but only one texture is flagged, so only that one should pick
        // up the change.
        flagged.setNeedsReload(true);
        TextureCache.reloadChanged();

        // The reload uploads into the same texture id rather than creating a new texture.
        assertEquals(id, flagged.getId());
        assertEquals(BLUE, texel(flagged, 0, 0));
        // Reloading is expected to clear the flag again.
        assertFalse(flagged.needsReload());
        assertEquals(RED, texel(TextureCache.getTexture("kept"), 0, 0));
    }

    @Test
    public void reloadPrefixReloadsOnlyMatchingNames() throws IOException {
        TextureCache.loadTexture("ui/button", write("button", RED));
        TextureCache.loadTexture("background", write("background", RED));
        write("button", BLUE);
        write("background", BLUE);
        // The prefix is matched against texture names, not file paths: "ui/button" starts with
        // "ui/" and "background" does not.
        TextureCache.reloadPrefix("ui/");

        assertEquals(BLUE, texel(TextureCache.getTexture("ui/button"), 0, 0));
        assertEquals(RED, texel(TextureCache.getTexture("background"), 0, 0));
    }

    @Test
    public void frameBufferRendersIntoTheSpriteTexture() {
        ByteColor color = new ByteColor();
        color.red = (byte) 200;
        color.green = (byte) 100;
        color.blue = (byte) 50;
        color.alpha = (byte) 255;
        FrameBuffer frameBuffer = new FrameBuffer();

        assertTrue(FrameBuffer.isSupported());
        // A 300x100 region needs a 512x128 texture, the next powers of two.
        assertTrue(frameBuffer.begin(0, 0, 300, 100, false));
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        // The byte 200 is signed -56, so the current colour reading 200/255 shows the channels are
        // passed as unsigned.
        color.applyGlColor();
        FloatBuffer current = BufferUtils.createFloatBuffer(16);
        GL11.glGetFloat(GL11.GL_CURRENT_COLOR, current);
        assertEquals(200 / 255f, current.get(0), 1e-6);
        GL11.glRecti(0, 0, 300, 100);
        frameBuffer.end();

        Texture texture = frameBuffer.getSprite().getTexture();
        assertEquals(512, texture.getTextureWidth());
        assertEquals(128, texture.getTextureHeight());
        assertEquals(300 / 512f, texture.getScaleU(), 0);
        assertEquals(100 / 128f, texture.getScaleV(), 0);
        // 0xc8, 0x64 and 0x32 are 200, 100 and 50, and (150,50) lies inside the filled rectangle.
        assertEquals(0xffc86432, texel(texture, 150, 50));
        // x = 400 is past the 300-wide region, so nothing was drawn there; only RGB is compared.
        assertEquals(0, texel(texture, 400, 50) & 0xffffff);

        // After a second begin and end, the first sprite texture is expected to be deleted while
        // the sprite now returned still holds a live texture.
        assertTrue(frameBuffer.begin(0, 0, 300, 100, false));
        frameBuffer.end();
        frameBuffer.deleteFbo();
        assertFalse(GL11.glIsTexture(texture.getId()));
        assertTrue(GL11.glIsTexture(frameBuffer.getSprite().getTexture().getId()));
    }
}
