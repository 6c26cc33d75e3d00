/*
 * Loads a native library when the class initializes and exposes one static native method over two
 * byte buffers.
 */
package com.velvivex.video;

import java.nio.ByteBuffer;

public class MediaConvert {
	static {
		// Runs before the native method can be called, since the static block finishes before any
		// static call.
		System.loadLibrary("itofoovideo");
	}
	public static native int convertVideoFrame(ByteBuffer src, ByteBuffer dest, int destFormat, int width, int height, int bytesPerRow, int yvScale);
}
