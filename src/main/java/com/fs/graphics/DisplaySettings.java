/*
 * Holds window settings and uses them once in initialize() to pick a display mode, create the
 * LWJGL display and set base GL state. initialize() chooses the mode with applyDisplayMode()
 * before Display.create(), then applies title, fullscreen, vsync and mouse grabbing. Width and
 * height are static, so every instance and its setters share one pair of values, while the other
 * settings belong to each instance. Setters take effect only if called before initialize().
 */
package com.fs.graphics;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * Wrapper for commonly-used LWJGL display creation settings.
 * (Lwjgl does all the OpenGL stuff)
 */
public class DisplaySettings {
    /**
     * Static, so setHeight() on any instance changes the value seen by all, including
     * applyDisplayMode().
     */
    public static int height = 768;
    protected String title = "Default";
    protected boolean fullscreen = false;
    protected boolean grabMouse = true;
    protected boolean vsync = false;
    public static int width = 1024;
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * Starts true and is cleared by the first initialize(); a second call finds it false and
     * throws.
     */
    private boolean uninitialized = true;
    private int bpp = 32;
    /*
     * Default refresh rate is 60, however we try to get the actual rate from the current
     * display device
     */
    private int refreshRate = 60;


    /**
     * This is the initialize method that should be called AFTER other values are set.
     *
     * @param startFullscreen true to start in fullscreen mode
     * @param desktopSizeX    the desktop width
     * @param desktopSizeY    the desktop height
     */
    public void initialize(boolean startFullscreen, int desktopSizeX, int desktopSizeY) {
        if (!uninitialized) {
            throw new RuntimeException("Attempted to call LWJGL2DInitializer twice");
        }
        uninitialized = false;

        try {

            // The mode is chosen before Display.create() so the window is created at that size.
            applyDisplayMode(startFullscreen, desktopSizeX, desktopSizeY);
            Display.setTitle(title);
            // Uses the field set through setFullscreen(), not the startFullscreen argument, which
            // only decides how the mode is chosen.
            Display.setFullscreen(fullscreen);
            Display.setVSyncEnabled(vsync);
            // Colour depth follows the mode just applied; the other arguments ask for 8 alpha, 24
            // depth and 8 stencil bits with no multisampling.
            PixelFormat pf = new PixelFormat(Display.getDisplayMode().getBitsPerPixel(), 8, 24, 8, 0);
            Display.create(pf);
            // Mouse grabbing is applied only once the display exists.
            Mouse.setGrabbed(grabMouse);


            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            // Alpha writes start off; FrameBuffer.begin() turns them on for offscreen rendering
            // and FrameBuffer.end() restores this mask.
            GL11.glColorMask(true, true, true, false);
        } catch (LWJGLException e) {
            logger.error("Exiting - exception in LWJGL initialization", e);
            // The failure is logged and rethrown wrapped, so the caller cannot continue without a
            // display.
            throw new RuntimeException("Exiting - exception in LWJGL initialization", e);
        }
    }

    public void setBpp(int bpp) {
        this.bpp = bpp;
    }

    private void logStencilInfo() {
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        boolean stencilEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

        ByteBuffer buffer = ByteBuffer.allocateDirect(128);
        IntBuffer intBuffer = buffer.asIntBuffer();

        logger.debug("Stencil test enabled: " + stencilEnabled);
        GL11.glGetInteger(GL11.GL_STENCIL_BITS, intBuffer);
        logger.debug("Stencil bits: " + buffer.get());

    }

    /**
     * A positive desktop refresh rate found in applyDisplayMode() overwrites this value.
     */
    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    /**
     * To set the display mode.  The height an width determine the resolution; in fullscreen mode
     * the desktop size is used as the candidate mode, and the best match is chosen using
     * width, height, refresh rate and bit depth.
     *
     * @param fullscreenMode true to use a fullscreen mode of the desktop size
     * @param desktopSizeX   the desktop width
     * @param desktopSizeY   the desktop height
     * @return true if the display mode was set
     */
    private boolean applyDisplayMode(boolean fullscreenMode, int desktopSizeX, int desktopSizeY) {
        try {

            DisplayMode[] modes = null;
            if (fullscreenMode) {

                // Fullscreen uses a single candidate at the desktop size. Reflection sets the
                // private fullscreen field of DisplayMode on it, and a missing field lands in the
                // catch below.
                final DisplayMode perfectChoice = new DisplayMode(desktopSizeX, desktopSizeY);
                Field fullscreenField = DisplayMode.class.getDeclaredField("fullscreen");
                fullscreenField.setAccessible(true);
                fullscreenField.set(perfectChoice, true);

                modes = new DisplayMode[]{perfectChoice};
            } else {
                // Passing width and height as both minimum and maximum keeps only modes of exactly
                // that size; the -1 arguments leave the other bounds open.
                modes = org.lwjgl.util.Display.getAvailableDisplayModes(width,
                        height,
                        width,
                        height,
                        -1,
                        -1,
                        -1,
                        -1);
            }
            // Attempt to get the current refresh rate
            if (Display.getDesktopDisplayMode() != null) {
                // The desktop frequency replaces any earlier value, and 0 or a negative rate falls
                // back to 60.
                refreshRate = Display.getDesktopDisplayMode().getFrequency();
                logger.info("Using refresh rate:" + refreshRate);
                if (refreshRate <= 0) {
                    refreshRate = 60;
                    logger.info("Invalid refresh rate detected, defaulting to 60");
                }
            }
            // When nothing matched, a plain width x height mode becomes the only candidate, so the
            // list is never empty.
            if (modes.length <= 0) {
                modes = new DisplayMode[]{new DisplayMode(width,
                        height)};
            }

            // The candidates are ranked against these preferences to pick the mode. In fullscreen
            // the only candidate has the desktop size, even though the preferences name the static
            // width and height.
            org.lwjgl.util.Display.setDisplayMode(modes,
                    new String[]{
                            "width=" + width,
                            "height=" + height,
                            "freq=" + refreshRate,
                            "bpp=" + bpp
                    });

            return true;
        } catch (Exception e) {
            logger.error(e);

            String message = String.format("Unable to set display mode [%dx%d, %dbpp, %dHz]",
                    width,
                    height,
                    Display.getDisplayMode().getBitsPerPixel(),
                    60);

            logger.error(message);

        }
        // Reached only after an exception; initialize() ignores this result and still creates the
        // display.
        return false;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Writes the static field, so all instances see the new height.
     */
    public void setHeight(int height) {
        DisplaySettings.height = height;
    }

    public void setGrabMouse(boolean grabMouse) {
        this.grabMouse = grabMouse;
    }

    public void setWidth(int width) {
        DisplaySettings.width = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public int getHeight() {
        return height;
    }

    public boolean isGrabMouse() {
        return grabMouse;
    }

    public int getWidth() {
        return width;
    }


    public String getTitle() {
        return title;
    }

    public boolean isVsync() {
        return vsync;
    }

    public void setVsync(boolean vsync) {
        this.vsync = vsync;
    }
}
