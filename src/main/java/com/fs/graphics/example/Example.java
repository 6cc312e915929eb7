/*
 * Plays the game's part for the graphics layer: opens the window, lists the display modes, loads
 * one image into a texture, renders it offscreen into a FrameBuffer and shows the result.
 */
package com.fs.graphics.example;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import com.fs.graphics.DisplayManager;
import com.fs.graphics.DisplaySettings;
import com.fs.graphics.FrameBuffer;
import com.fs.graphics.Texture;
import com.fs.graphics.TextureCache;

/**
 * Example of the graphics layer on one image file
 */
public class Example {

    /**
     * @param args the path of an image file
     */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: Example <image file>");
            System.exit(2);
        }
        BasicConfigurator.configure();
        TextureCache.setLoggingEnabled(true);

        DisplaySettings settings = new DisplaySettings();
        settings.setTitle("com.fs.graphics example");
        settings.setWidth(800);
        settings.setHeight(600);
        settings.setGrabMouse(false);
        settings.initialize(false, Display.getDesktopDisplayMode().getWidth(), Display.getDesktopDisplayMode().getHeight());
        System.out.println("Display modes: " + DisplayManager.getInstance().getDisplayModes());

        try {
            TextureCache.loadTexture("example", args[0]);
        } catch (IOException e) {
            System.out.println(e.getMessage());
            Display.destroy();
            System.exit(1);
        }
        Texture texture = TextureCache.getTexture("example");
        System.out.println("Image " + texture.getImageWidth() + "x" + texture.getImageHeight()
                + ", texture " + texture.getTextureWidth() + "x" + texture.getTextureHeight()
                + ", scale U " + texture.getScaleU() + ", scale V " + texture.getScaleV());

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(1, 1, 1, 1);
        FrameBuffer frameBuffer = new FrameBuffer();
        frameBuffer.begin(0, 0, texture.getImageWidth(), texture.getImageHeight(), false);
        drawQuad(texture);
        frameBuffer.end();
        Texture rendered = frameBuffer.getSprite().getTexture();
        System.out.println("Sprite texture " + rendered.getTextureWidth() + "x" + rendered.getTextureHeight());

        // The window's projection has y down, so the image's top row is drawn at the top.
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();
        GL11.glOrtho(0, settings.getWidth(), settings.getHeight(), 0, -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadIdentity();
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        drawQuad(rendered);
        Display.update();
        System.out.println("Shown in the window");

        frameBuffer.deleteFbo();
        Display.destroy();
    }

    /**
     * Draw the image part of a texture as a quad of the image's size at the origin
     */
    private static void drawQuad(Texture texture) {
        int width = texture.getImageWidth();
        int height = texture.getImageHeight();
        texture.bind();
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0, 0);
        GL11.glVertex2f(0, 0);
        GL11.glTexCoord2f(texture.getScaleU(), 0);
        GL11.glVertex2f(width, 0);
        GL11.glTexCoord2f(texture.getScaleU(), texture.getScaleV());
        GL11.glVertex2f(width, height);
        GL11.glTexCoord2f(0, texture.getScaleV());
        GL11.glVertex2f(0, height);
        GL11.glEnd();
    }
}
