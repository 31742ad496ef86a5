/*
 * Builds a flat rectangle at z = 0 as four vertices and two triangles, held in direct,
 * native-order buffers that GL10 reads, and draws it with glDrawElements in an rgba colour, with a
 * bitmap texture if one is loaded. loadBitmap only stores the bitmap and marks it for upload.
 * Turning it into a GL texture happens inside draw, on the GL thread where a context exists. draw
 * switches on the client arrays and texture state it needs and switches them off again before it
 * returns.
 */
package com.belretia.opengl;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One rectangle drawn through OpenGL ES 1.0, in a plain colour or with a texture.
 */
public class Mesh {

	/**
	 * Both triangles run counter-clockwise over the corners built below: 0-1-2 is bottom left,
	 * bottom right, top right, and 0-2-3 is bottom left, top right, top left.
	 */
	private static final short[] INDICES = { 0, 1, 2, 0, 2, 3 };

	private final FloatBuffer vertices;
	private final FloatBuffer texCoords;
	private final ShortBuffer indices;
	private final boolean textured;
	/**
	 * Opaque white until setColor stores a new array; setColor keeps the caller's array itself,
	 * and draw reads it on each call.
	 */
	private float[] color = { 1.0f, 1.0f, 1.0f, 1.0f };

	// texture given outside GL, uploaded on the next draw
	private Bitmap bitmap;
	/**
	 * Cleared by loadBitmap, so the next textured draw uploads the new bitmap.
	 */
	private boolean bitmapUploaded = false;
	private final int[] textureId = new int[1];

	public Mesh(float x1, float y1, float x2, float y2, boolean textured) {
		this.textured = textured;
		// corners counter-clockwise from bottom left, so the front faces the camera
		float left = Math.min(x1, x2), right = Math.max(x1, x2);
		float bottom = Math.min(y1, y2), top = Math.max(y1, y2);
		// Example: Mesh(2, 3, 0, 1) gives left 0, right 2, bottom 1 and top 3, so corners given in
		// either order produce the same rectangle.
		vertices = floatBuffer(new float[] { left, bottom, 0f, right, bottom, 0f, right, top, 0f, left, top, 0f });
		// Bitmap rows run from the top, so the bottom corners take t = 1 and the top ones t = 0,
		// which keeps the image upright.
		texCoords = textured ? floatBuffer(new float[] { 0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f }) : null;
		ByteBuffer ib = ByteBuffer.allocateDirect(INDICES.length * 2).order(ByteOrder.nativeOrder());
		indices = ib.asShortBuffer();
		// put leaves the position at the end, and GL reads from the current position, so the
		// buffer is rewound.
		indices.put(INDICES).position(0);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}

	public void setColor(float[] rgba) {
		color = rgba;
	}

	public void loadBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		bitmapUploaded = false;
	}

	private void uploadBitmap(GL10 gl) {
		// copyPixelsToBuffer writes the bitmap's own pixel layout, so any other config is first
		// copied to ARGB_8888, giving the 4 bytes per pixel that the buffer size and
		// GL_RGBA/GL_UNSIGNED_BYTE assume.
		Bitmap b = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		ByteBuffer pixels = ByteBuffer.allocateDirect(b.getWidth() * b.getHeight() * 4).order(ByteOrder.nativeOrder());
		b.copyPixelsToBuffer(pixels);
		pixels.position(0);
		gl.glGenTextures(1, textureId, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
		// Only level 0 is uploaded, so a filter without mipmaps is needed; under the default
		// mipmapped minification filter the texture would be incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, b.getWidth(), b.getHeight(), 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, pixels);
		bitmapUploaded = true;
	}

	public void draw(GL10 gl) {
		// A textured mesh with no bitmap yet is drawn in the plain colour.
		boolean withTexture = textured && bitmap != null;
		if (withTexture && !bitmapUploaded)
			uploadBitmap(gl);

		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		if (withTexture) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		}

		gl.glDrawElements(GL10.GL_TRIANGLES, INDICES.length, GL10.GL_UNSIGNED_SHORT, indices);

		if (withTexture) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
