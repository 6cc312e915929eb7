/*
 * Opens real LWJGL displays through DisplaySettings and checks the result. It covers the windowed
 * size, title and state, that a second initialize throws, that fullscreen takes the desktop size
 * passed in, and that DisplayManager lists modes in width order. Each test ends by destroying the
 * display, so every test begins with none open.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class DisplayTest {

    @After
    public void destroyDisplay() {
        // Runs after every test, including the one where initialize is expected to throw, so no
        // window survives into the next test.
        Display.destroy();
    }

    @Test
    public void initializeOpensAWindowOfTheSettingsOnce() {
        DisplaySettings settings = new DisplaySettings();
        settings.setWidth(800);
        settings.setHeight(600);
        settings.setTitle("window test");
        settings.setGrabMouse(false);
        settings.initialize(false, 1024, 768);

        assertTrue(Display.isCreated());
        assertFalse(Display.isFullscreen());
        assertEquals(800, Display.getWidth());
        assertEquals(600, Display.getHeight());
        assertEquals("window test", Display.getTitle());
        // Calling initialize again while its window is open is expected to fail with a
        // RuntimeException rather than open a second window.
        try {
            settings.initialize(false, 1024, 768);
            fail("a second initialize() must throw");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fullscreenTakesTheDesktopSize() {
        DisplayMode desktop = Display.getDesktopDisplayMode();
        DisplaySettings settings = new DisplaySettings();
        settings.setFullscreen(true);
        settings.setGrabMouse(false);
        // The desktop size is handed in, and the fullscreen display is expected to take exactly
        // that size.
        settings.initialize(true, desktop.getWidth(), desktop.getHeight());

        assertTrue(Display.isFullscreen());
        assertEquals(desktop.getWidth(), Display.getWidth());
        assertEquals(desktop.getHeight(), Display.getHeight());
    }

    @Test
    public void displayModesAreSortedByWidth() {
        List<DisplayMode> modes = DisplayManager.getInstance().getDisplayModes();

        assertFalse(modes.isEmpty());
        // Only adjacent pairs are compared, with <=, so several modes of equal width in a row
        // still pass.
        for (int i = 1; i < modes.size(); i++) {
            assertTrue(modes.get(i - 1).getWidth() <= modes.get(i).getWidth());
        }
    }
}
