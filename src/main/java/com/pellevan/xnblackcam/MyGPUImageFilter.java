package com.pellevan.xnblackcam;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Black and white with exposure, contrast, brightness, vignette and fade (steps 1-5, 7, 8 of black-library.c).
 * Setters may run before init: values live in fields and reach the shader once it is initialized.
 */
public class MyGPUImageFilter extends GPUImageFilter {
	public static final String FRAGMENT_SHADER = ""
			+ "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "uniform float brightness;\n"
			+ "uniform float contrast;\n"
			+ "uniform float exposure;\n"
			+ "uniform float vignette;\n"
			+ "uniform float fade;\n"
			+ "uniform vec2 outputSize;\n"
			+ "uniform vec2 squareScale;\n"
			+ "void main() {\n"
			+ "  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "  vec3 rgb = c.rgb * pow(2.0, exposure);\n"
			+ "  rgb = clamp((rgb - 0.5) * contrast + 0.5 + brightness, 0.0, 1.0);\n"
			+ "  float y = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "  vec2 p = (gl_FragCoord.xy / outputSize - 0.5) * squareScale;\n"
			+ "  float d = length(p * 2.0) / sqrt(2.0);\n"
			+ "  y *= 1.0 - 0.8 * vignette * smoothstep(0.3, 1.0, d);\n"
			+ "  y = y * (1.0 - fade) + fade;\n"
			+ "  gl_FragColor = vec4(y, y, y, c.a);\n"
			+ "}";

	private float mBrightness = 0f, mContrast = 1f, mExposure = 0f, mVignette = 0f;
	private int mFade;
	private boolean mSquare;
	private int mBrightnessLoc, mContrastLoc, mExposureLoc, mVignetteLoc, mFadeLoc, mSizeLoc, mScaleLoc;

	public MyGPUImageFilter() {
		super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
	}

	@Override
	public void onInit() {
		super.onInit();
		int p = getProgram();
		mBrightnessLoc = GLES20.glGetUniformLocation(p, "brightness");
		mContrastLoc = GLES20.glGetUniformLocation(p, "contrast");
		mExposureLoc = GLES20.glGetUniformLocation(p, "exposure");
		mVignetteLoc = GLES20.glGetUniformLocation(p, "vignette");
		mFadeLoc = GLES20.glGetUniformLocation(p, "fade");
		mSizeLoc = GLES20.glGetUniformLocation(p, "outputSize");
		mScaleLoc = GLES20.glGetUniformLocation(p, "squareScale");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		apply();
	}

	@Override
	public void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		apply();
	}

	/** b = -0.5..0.5 added, c = 0..2 contrast factor, e = -1..1 stops of exposure. */
	public void setAdjust(float b, float c, float e) {
		mBrightness = b;
		mContrast = c;
		mExposure = e;
		apply();
	}

	/** Vignette strength is a * s (0..1). */
	public void setVignette(float a, float s) {
		mVignette = a * s;
		apply();
	}

	/** In square mode the vignette is measured over the central square of the frame. */
	public void setSquare(boolean square) {
		mSquare = square;
		apply();
	}

	/** f = 0 (off) or 4: y = y * (1 - f/20) + f/20. */
	public void setFade(int f) {
		mFade = f;
		apply();
	}

	private void apply() {
		if (!isInitialized())
			return;
		float w = Math.max(1, mOutputWidth), h = Math.max(1, mOutputHeight), m = Math.min(w, h);
		setFloat(mBrightnessLoc, mBrightness);
		setFloat(mContrastLoc, mContrast);
		setFloat(mExposureLoc, mExposure);
		setFloat(mVignetteLoc, mVignette);
		setFloat(mFadeLoc, mFade / 20f);
		setFloatVec2(mSizeLoc, new float[] { w, h });
		setFloatVec2(mScaleLoc, mSquare ? new float[] { w / m, h / m } : new float[] { 1f, 1f });
	}
}
