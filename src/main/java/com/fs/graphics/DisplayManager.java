/*
 * Lists the display modes LWJGL reports, sorted by horizontal resolution, through one lazily
 * created instance. getDisplayModes() asks Display on every call instead of caching, so the list
 * follows the current device.
 */
package com.fs.graphics;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/**
 * Singleton giving access to the available LWJGL display modes.
 */
public class DisplayManager {
    private static DisplayManager instance;
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static DisplayManager getInstance() {
        if (instance == null) {
            instance = new DisplayManager();
        }
        return instance;
    }

    private DisplayManager() {
    }

    public List<DisplayMode> getDisplayModes() {
        List<DisplayMode> supportedDisplayModes = Collections.emptyList();
        try {
            // Arrays.asList wraps the returned array in a fixed-size list; Collections.sort can
            // still reorder it because such a list supports set.
            supportedDisplayModes = Arrays.asList(Display.getAvailableDisplayModes());
        } catch (LWJGLException e) {
            logger.error(e, e);
        }

        // sort by horizontal resolution, the first token of the mode's string form
        Collections.sort(supportedDisplayModes, new Comparator<DisplayMode>() {
            public int compare(DisplayMode m1, DisplayMode m2) {

                // The first space-separated token of toString() is parsed as the width, so a
                // 1024-wide mode sorts after an 800-wide one.
                int resX1 = Integer.valueOf(m1.toString().split(" ")[0]);
                int resX2 = Integer.valueOf(m2.toString().split(" ")[0]);
                // Equal widths give 0, and because Collections.sort is stable, modes sharing a
                // width keep the order Display returned them in.
                if (resX1 == resX2) {

                    return 0;
                } else if (resX1 < resX2) {
                    return -1;
                } else {
                    return 1;
                }

            }
        });

        return supportedDisplayModes;

    }


    /**
     * Enables the stencil test, then logs whether GL reports it enabled and the stencil bit count
     * queried into a direct buffer.
     */
    private void logStencilInfo() {
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        boolean stencilEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);

        ByteBuffer buffer = ByteBuffer.allocateDirect(128);
        IntBuffer intBuffer = buffer.asIntBuffer();

        logger.debug("Stencil test enabled: " + stencilEnabled);
        GL11.glGetInteger(GL11.GL_STENCIL_BITS, intBuffer);
        logger.debug("Stencil bits: " + buffer.get());

    }
}
