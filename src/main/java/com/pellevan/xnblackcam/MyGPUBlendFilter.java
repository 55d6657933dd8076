/*
 * A two-input GPUImage filter whose shader works in luma and overlays the second texture onto it.
 * Opacity and the overlay's pixel size are kept in fields and pushed to the shader by apply. This
 * happens at initialization and on every change, so setters may run before the GL program exists.
 */
package com.pellevan.xnblackcam;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Overlay blend of a grey texture (the grain), stretched over the frame and sampled nearest,
 * mixed in by the opacity (step 9 of black-library.c).
 */
public class MyGPUBlendFilter extends GPUImageTwoInputFilter {
	/**
	 * The t line snaps to texel centres: floor picks a texel, min keeps a coordinate of exactly
	 * 1.0 on the last texel, and +0.5 centres it. For example, size 256 at 1.0 gives 255.5/256. In
	 * the overlay, grey 0.5 leaves y unchanged, so 0.25 stays 0.25.
	 */
	public static final String FRAGMENT_SHADER = ""
			+ "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "uniform sampler2D inputImageTexture2;\n"
			+ "uniform float opacity;\n"
			+ "uniform vec2 overlaySize;\n"
			+ "void main() {\n"
			+ "  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "  float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "  vec2 t = (min(floor(textureCoordinate2 * overlaySize), overlaySize - 1.0) + 0.5) / overlaySize;\n"
			+ "  float o = texture2D(inputImageTexture2, t).r;\n"
			+ "  float b = y < 0.5 ? 2.0 * y * o : 1.0 - 2.0 * (1.0 - y) * (1.0 - o);\n"
			+ "  y = mix(y, b, opacity);\n"
			+ "  gl_FragColor = vec4(y, y, y, c.a);\n"
			+ "}";

	private float mOpacity = 1f;
	/**
	 * This stays 1x1 until a usable bitmap arrives.
	 */
	private float[] mSize = new float[] { 1f, 1f };
	private int mOpacityLoc, mSizeLoc;

	public MyGPUBlendFilter() {
		super(FRAGMENT_SHADER);
	}

	@Override
	public void onInit() {
		super.onInit();
		mOpacityLoc = GLES20.glGetUniformLocation(getProgram(), "opacity");
		mSizeLoc = GLES20.glGetUniformLocation(getProgram(), "overlaySize");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		apply();
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		// A null or recycled bitmap keeps the previous size.
		if (bitmap != null && !bitmap.isRecycled())
			mSize = new float[] { bitmap.getWidth(), bitmap.getHeight() };
		super.setBitmap(bitmap);
		apply();
	}

	/** 0..1 (grain / 100). */
	public void setOpacity(float opacity) {
		mOpacity = opacity;
		apply();
	}

	private void apply() {
		// Uniform locations exist only after onInit, so until then values wait in the fields and
		// onInitialized sends them.
		if (!isInitialized())
			return;
		setFloat(mOpacityLoc, mOpacity);
		setFloatVec2(mSizeLoc, mSize);
	}
}
