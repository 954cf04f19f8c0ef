// Stand-in for GLFW/LWJGL (device): only what the mod calls, plain bodies.
package org.lwjgl.system;

import java.nio.ByteBuffer;

public class MemoryUtil {
    private MemoryUtil() {}

    /** Copies src's remaining bytes to dst at its position; neither buffer's position moves. */
    public static void memCopy(ByteBuffer src, ByteBuffer dst) {
        dst.duplicate().put(src.duplicate());
    }
}
