/*
 * Holds a GL texture name in a one-int direct, native-order buffer, whose slot 0 GLUtils reads,
 * along with the texture's width and height.
 */
package com.meldenex.common.gl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class TextureInfo {

    public TextureInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final IntBuffer name;

    public int width;
    public int height;

    {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.order(ByteOrder.nativeOrder());
        name = bb.asIntBuffer();
    }
}
