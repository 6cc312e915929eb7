/*
 * Checks that ByteColor's scaling treats channel bytes as unsigned 0 to 255 values, clamps where
 * asked, and leaves other channels alone.
 */
package com.fs.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteColorTest {

    @Test
    public void scalesChannelsAbove127AsUnsigned() {
        ByteColor color = new ByteColor();
        color.red = (byte) 255;
        color.green = (byte) 200;
        color.alpha = (byte) 200;
        color.scale(0.5f);
        // 255 read unsigned times 0.5 is 127.5, expected as 127; read as a signed byte it would be
        // -1.
        assertEquals(127, color.red & 0xff);
        assertEquals(100, color.green & 0xff);
        assertEquals(100, color.alpha & 0xff);

        color.blue = (byte) 200;
        // Green was 100 after halving, so doubling gives 200, while blue's 400 is held at 255.
        color.scaleClamped(2);
        assertEquals(255, color.blue & 0xff);
        assertEquals(200, color.green & 0xff);

        color.alpha = (byte) 200;
        color.scaleAlpha(2);
        // scaleAlpha is expected to change only alpha, so green keeps 200.
        assertEquals(255, color.alpha & 0xff);
        assertEquals(200, color.green & 0xff);
    }
}
