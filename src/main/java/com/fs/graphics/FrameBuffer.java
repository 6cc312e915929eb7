/*
 * Renders into an offscreen texture through the EXT_framebuffer_object extension and hands the
 * result back as a Sprite. The constructor obtains a framebuffer handle. begin() allocates a
 * power-of-two RGBA texture, attaches it as colour attachment 0, checks completeness and pushes
 * the viewport, attributes and an orthographic projection, so later drawing lands in the texture.
 * end() pops that state in reverse, detaches and unbinds the framebuffer, optionally builds
 * mipmaps, and wraps the texture in the Sprite returned by getSprite(). begin() and end() are
 * called in pairs, the static inUse flag marks the span between them, and deleteFbo() releases the
 * handle.
 */
package com.fs.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

/**
 * An extension framebuffer object
 */
public class FrameBuffer {
    /**
     * The sprite created by this FBO
     */
    private Sprite sprite = null;
    /**
     * True if the FrameBuffer is supported
     */
    private boolean fboSupported = false;
    /**
     * True if we're rendering into the fbo
     */
    private boolean rendering = false;
    /**
     * The new texture associated with this fbo
     */
    private Texture texture = null;
    /**
     * a previous texture, deleted on end() if present
     */
    private Texture oldTexture = null;
    private Logger logger = Logger.getLogger(this.getClass());
    /**
     * static flag representing whether or not there is currently a FBO bound
     */
    public static boolean inUse = false;
    /**
     * The ID handle of the framebuffer
     */
    private int fboId = 0;
    /**
     * should we create a mipmap on end()
     */
    private boolean mipmap = false;
    /**
     * render buffers
     */
    private int depthRbo = 0, stencilRbo = 0;

    /**
     * Support is decided once here: it needs the extension and a nonzero handle. When it is false,
     * begin() always returns false without touching any framebuffer.
     */
    public FrameBuffer() {
        fboSupported = GLContext.getCapabilities().GL_EXT_framebuffer_object;
        if (fboSupported) {
            IntBuffer buffer;
            //get a framebuffer handle
            buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            // LWJGL exchanges data through direct buffers, so a 4-byte native-order buffer
            // receives the single generated handle.
            EXTFramebufferObject.glGenFramebuffersEXT(buffer);
            // The relative get() reads the one int written at position 0.
            fboId = buffer.get();
            //did we get a valid id back?
            if (fboId == 0) {
                logger.info("Error allocating FBO");
                fboSupported = false;
            }
        }
    }

    /**
     * Static utility method to check for FBO support
     *
     * @return True if the framebuffer object extension is supported
     */
    public static boolean isSupported() {
        // Only the extension is checked here, unlike an instance's fboSupported, which also
        // requires that a handle was allocated.
        return GLContext.getCapabilities().GL_EXT_framebuffer_object;
    }

    /**
     * @param x          the x offset of the projection
     * @param y          the y offset of the projection
     * @param width      the width of the Fbo
     * @param height     the height of the Fbo
     * @param useMipmaps whether mipmaps are generated for the resulting texture
     * @return true if was able to setup the FBO
     */
    public boolean begin(int x, int y, int width, int height, boolean useMipmaps) {
        // Both flags are set before any support check, so inUse stays true even when begin()
        // returns false, until end() runs.
        inUse = true;
        mipmap = useMipmaps;

        //make sure our new sprite is a power of two
        int newWidth = nextPowerOfTwo(width);
        // nextPowerOfTwo rounds up, so a 300x100 request gets a 512x128 texture while the image
        // size stays 300x100.
        int newHeight = nextPowerOfTwo(height);

        //query the maximum viewport dimensions
        GL11.glGetInteger(GL11.GL_MAX_VIEWPORT_DIMS, BufferUtils.createByteBuffer(64).asIntBuffer());

        if (fboSupported) {
            //create a new texture to hold the colour information
            IntBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
            GL11.glGenTextures(buffer);
            // The absolute get(0) reads the generated texture name whatever the buffer's position.
            int textureId = buffer.get(0);
            oldTexture = sprite == null ? null : sprite.getTexture();
            texture = new Texture(GL11.GL_TEXTURE_2D, textureId);
            //set width and height
            texture.setTextureWidth(newWidth);
            texture.setTextureHeight(newHeight);
            // With the texture size already set, these calls leave the scales at 300/512 =
            // 0.5859375 and 100/128 = 0.78125 in the 300x100 example, so the sprite samples only
            // the drawn region.
            texture.setImageWidth(width);
            texture.setImageHeight(height);
            // The glTexParameteri and glTexImage2D calls below act on the currently bound texture,
            // so the bind must come first.
            texture.bind();
            //various opengl settings
            if (useMipmaps) {
                // Trilinear minification needs mipmap levels, which GL_GENERATE_MIPMAP asks the
                // driver to build whenever level 0 changes; end() also regenerates them
                // explicitly.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
            } else {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
            }
            //create a block of empty texels at the power of two size
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, newWidth, newHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);

            //bind the frame buffer to get it setup
            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboId);
            //bind the texture id as color attachment 0 of the fbo - this stores the rendering
            EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, textureId, 0);

            try {//check the fbo's status
                // Any status other than complete throws. The catch rebinds the default framebuffer
                // and returns before anything is pushed, and rendering stays false so end() skips
                // the pops.
                checkStatus(fboId);
            } catch (RuntimeException e) {
                //we've got a problem with the bound fbo, restore to normal framebuffer and return
                EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
                rendering = false;
                logger.info(e, e);
                return false;
            }

            // This flag tells end() that the viewport attribute and ortho matrices below were
            // pushed and must be popped.
            rendering = true;
            // The viewport is pushed apart from setupOrtho's own attribute push, so end() pops in
            // reverse: restoreOrtho() first, then this attribute.
            GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT);
            //setup the ortho to match the width and height
            GL11.glViewport(0, 0, newWidth, newHeight);
            // The projection spans x to x+newWidth and y to y+newHeight with depth -1000 to 1000,
            // so one unit maps to one texel of the whole power-of-two texture.
            setupOrtho(x, y, newWidth, newHeight, 1000);
            // glClear honours the scissor box, so disabling the test lets the clear below and
            // later drawing reach the whole texture.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            //set an opaque black background
            GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            //clear the colour buffer and enable writing to all channels
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // Alpha writes are enabled so the texture receives alpha; end() switches them off
            // again, the same mask DisplaySettings.initialize() sets.
            GL11.glColorMask(true, true, true, true);
            return true;
        }
        // Reached only when unsupported: no texture is created, yet inUse is already true.
        return false;
    }

    /**
     * Complete rendering of FBO
     */
    public void end() {
        inUse = false;
        //restore our color write mask to default
        GL11.glColorMask(true, true, true, false);
        //if we were rendering
        if (rendering) {
            //reset back to the way we were
            restoreOrtho();
            //pop the viewport
            GL11.glPopAttrib();
        }
        // After deleteFbo() sets fboId to 0, end() skips the detach, mipmap generation and sprite
        // creation.
        if (fboSupported && fboId != 0) {
            //bind back to normal frame buffer
            EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, GL11.GL_TEXTURE_2D, 0, 0);
            EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
            //if we've got a new texture
            if (mipmap && texture != null) {
                //bind to the texture id
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
                //generate the mipmap
                EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
                //unbind the texture
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            }
            //delete the older one, we don't need it anymore
            if (oldTexture != null) {
                GL11.glDeleteTextures(oldTexture.getId());
                oldTexture = null;
            }
            // Render buffers are deleted only when their handles are nonzero, and each handle is
            // zeroed afterwards.
            deleteRenderbuffers();

            //create the sprite from our new texture
            if (texture != null) {
                // The Sprite takes over the texture and the field is cleared, so a second end()
                // without a begin() creates no new sprite and builds no mipmaps.
                sprite = new Sprite(texture);
                texture = null;
            }


        }
    }

    @Override
    protected void finalize() throws Throwable {
    }

    /**
     * delete this frame buffer object
     */
    public void deleteFbo() {
        // Zeroing the handle makes repeated calls a no-op and makes later end() calls skip their
        // framebuffer work.
        if (fboId != 0) {
            // BufferUtils gives a direct native-order buffer; put advances the position, so rewind
            // returns it to 0 for GL to read the handle.
            IntBuffer fbo = BufferUtils.createByteBuffer(4).asIntBuffer();
            fbo.put(fboId);
            fbo.rewind();
            EXTFramebufferObject.glDeleteFramebuffersEXT(fbo);
            fboId = 0;
        }
    }

    /**
     * Called by end() after the framebuffer is unbound, releasing any depth and stencil render
     * buffers.
     */
    private void deleteRenderbuffers() {
        if (depthRbo != 0) {
            IntBuffer rb = BufferUtils.createByteBuffer(4).asIntBuffer();
            rb.put(depthRbo);
            rb.rewind();
            EXTFramebufferObject.glDeleteRenderbuffersEXT(rb);
            depthRbo = 0;
        }
        if (stencilRbo != 0) {
            IntBuffer rb = BufferUtils.createByteBuffer(4).asIntBuffer();
            rb.put(stencilRbo);
            rb.rewind();
            EXTFramebufferObject.glDeleteRenderbuffersEXT(rb);
            stencilRbo = 0;
        }
    }

    /**
     * Checks opengl status and throws a runtime exception with relevant info
     * if there's a problem with the fbo
     *
     * @param check The id of the Framebuffer Object to check
     */
    private void checkStatus(int check) {
        //check FBO status
        int status = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
        // The status is read for whichever framebuffer is currently bound, so the caller binds
        // first; the check argument appears only in the messages.
        switch (status) {
            case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT:
                break;
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT exception");
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT exception");
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT exception");
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT exception");
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT exception");
            case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT:
                throw new RuntimeException("FrameBuffer: " + check + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT exception");
            // Any status not listed above, such as GL_FRAMEBUFFER_UNSUPPORTED_EXT, lands in this
            // exception.
            default:
                throw new RuntimeException("Unexpected reply from glCheckFramebufferStatusEXT: " + status);
        }
    }

    /**
     * Null until the first end() that finds a texture; each such end() replaces it.
     */
    public Sprite getSprite() {
        return sprite;
    }

    /**
     * return the next highest power of two for a certain number
     *
     * @param number The number
     * @return The next highest power of two
     */
    static int nextPowerOfTwo(int number) {
        // Starting at 2 makes 2 the minimum: inputs 0, 1 and 2 all return 2, 3 returns 4, and 512
        // stays 512.
        int ret = 2;
        while (ret < number) {
            ret = ret << 1;
        }
        return ret;
    }

    /**
     * Use a default orthographical matrix based on the width and height
     *
     * @param x      The x value of the projection
     * @param y      the y value of the projection
     * @param width  The width of the projection
     * @param height The height of the projection
     * @param depth  The depth of the projection
     */
    public static void setupOrtho(int x, int y, int width, int height, int depth) {
        //push the attributes to the stack
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        //push the modelview matrix to the stack
        GL11.glPushMatrix();
        //reset the modelview to identity
        GL11.glLoadIdentity();
        //set matrix mode to projection
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        //push the projection matrix to the stack
        GL11.glPushMatrix();
        //reset projection to identity
        GL11.glLoadIdentity();
        //setup the orthographical matrix
        GL11.glOrtho(x, width + x, y, height + y, -depth, depth);
        // These are switched off inside the attribute push above, so the glPopAttrib in
        // restoreOrtho() turns back on whichever were enabled.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_LIGHTING);
        //set the matrix mode back to modelview
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        //push the modelview
        GL11.glPushMatrix();
        //reset modelview
        GL11.glLoadIdentity();
        //offset by a tiny amount
        GL11.glTranslatef(0.01f, 0.01f, 0);
    }

    /**
     * Reset to how we were before setupOrtho was called
     */
    public static void restoreOrtho() {
        //restore matrix stacks to original state
        GL11.glPopMatrix();
        // The pops mirror setupOrtho() in reverse: the last modelview push first, while the mode
        // is still modelview, then projection, then the first modelview push, ending in modelview
        // mode.
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPopMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPopMatrix();
        //pop attributes
        GL11.glPopAttrib();
    }
}
