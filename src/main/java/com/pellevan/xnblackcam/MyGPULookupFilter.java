package com.pellevan.xnblackcam;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Grey of the input mixed with the grey of a 512x512 lookup table (8x8 tiles of 64x64) by the
 * intensity (step 6 of black-library.c). The LUT comes through the inherited setBitmap.
 */
public class MyGPULookupFilter extends GPUImageTwoInputFilter {
	public static final String FRAGMENT_SHADER = ""
			+ "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "uniform sampler2D inputImageTexture2;\n"
			+ "uniform float intensity;\n"
			+ "float lut(float q, vec2 rg) {\n"
			+ "  vec2 tile = vec2(q - 8.0 * floor(q / 8.0), floor(q / 8.0));\n"
			+ "  return texture2D(inputImageTexture2, (tile * 64.0 + rg + 0.5) / 512.0).r;\n"
			+ "}\n"
			+ "void main() {\n"
			+ "  vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "  vec3 rgb = clamp(c.rgb, 0.0, 1.0);\n"
			+ "  float y = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "  float bl = rgb.b * 63.0;\n"
			+ "  vec2 rg = floor(rgb.rg * 63.0 + 0.5);\n"
			+ "  float l = mix(lut(floor(bl), rg), lut(ceil(bl), rg), fract(bl));\n"
			+ "  y = mix(y, l, intensity);\n"
			+ "  gl_FragColor = vec4(y, y, y, c.a);\n"
			+ "}";

	private float mIntensity = 1f;
	private int mIntensityLoc;

	public MyGPULookupFilter() {
		super(FRAGMENT_SHADER);
	}

	@Override
	public void onInit() {
		super.onInit();
		mIntensityLoc = GLES20.glGetUniformLocation(getProgram(), "intensity");
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		setIntensity(mIntensity);
	}

	/** 0..1: 0 gives the plain grey, 1 the LUT's grey. */
	public void setIntensity(float intensity) {
		mIntensity = intensity;
		if (isInitialized())
			setFloat(mIntensityLoc, mIntensity);
	}
}
