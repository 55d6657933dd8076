/* black-library: JNI JPEG black-and-white renderer (exposure, contrast, brightness, LUT, vignette, grain). */
/* Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux src/main/jni/black-library.c -ljpeg -lm -o target/native/libblack-library.so */
/* The arithmetic, the same as the GL preview's (MyGPUImageFilter, MyGPULookupFilter, MyGPUBlendFilter).
 * Channels 0..1; sliders 0..100 with 50 neutral: b = (brightness-50)/100, c = 1+(contrast-50)/50, e = (exposure-50)/50.
 *  1-4. rgb = clamp((rgb * 2^e - 0.5) * c + 0.5 + b)
 *  5.   y = 0.299 r + 0.587 g + 0.114 b
 *  6.   LUT (512x512, 8x8 tiles of 64x64, grey): y = mix(y, lut(rgb), intensity)
 *  7.   vignette v: y *= 1 - 0.8 v smoothstep(0.3, 1, d), d = distance from the centre, 1 at the corners
 *  8.   fade f: y = y (1 - f/20) + f/20
 *  9.   grain o at opacity a: y = mix(y, y < 0.5 ? 2 y o : 1 - 2 (1-y)(1-o), a) */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include <setjmp.h>
#include <pthread.h>
#include <jpeglib.h>
#include <jerror.h>

enum { OK = 0, ERR_INPUT = 1, ERR_OUTPUT = 2, ERR_MEMORY = 3 };

/* JPEG bytes kept by invokeSetData for a call with an empty filename */
static unsigned char *g_data = NULL;
static size_t g_size = 0;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
	struct jpeg_error_mgr pub;
	jmp_buf jump;
} ErrMgr;

static void on_error(j_common_ptr c) { longjmp(((ErrMgr *) c->err)->jump, 1); }
static void on_message(j_common_ptr c) { (void) c; } /* keep libjpeg quiet */
static float clampf(float v) { return v < 0.f ? 0.f : (v > 1.f ? 1.f : v); }

/* A grey picture (8-bit luminance) read from a Bitmap */
typedef struct {
	unsigned char *px;
	int w, h;
} Grey;

/* Reads a Bitmap through getWidth/getHeight/getPixels, row by row, as luminance.
 * Returns OK (px stays NULL when absent, smaller than min or unreadable) or ERR_MEMORY. */
static int read_bitmap(JNIEnv *env, jobject bmp, Grey *out, int min)
{
	jclass cls;
	jmethodID mw, mh, mp;
	jintArray row;
	jint *buf;
	int w, h, x, y;

	out->px = NULL;
	if (bmp == NULL)
		return OK;
	cls = (*env)->GetObjectClass(env, bmp);
	mw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	mh = mw ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
	mp = mh ? (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V") : NULL;
	if (mp == NULL) {
		(*env)->ExceptionClear(env);
		return OK;
	}
	w = (*env)->CallIntMethod(env, bmp, mw);
	h = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bmp, mh);
	(*env)->DeleteLocalRef(env, cls);
	if ((*env)->ExceptionCheck(env) || w < min || h < min) {
		(*env)->ExceptionClear(env);
		return OK;
	}
	row = (*env)->NewIntArray(env, w);
	buf = malloc(sizeof(jint) * w);
	out->px = malloc((size_t) w * h);
	if (row == NULL || buf == NULL || out->px == NULL) {
		(*env)->ExceptionClear(env);
		free(buf); free(out->px); out->px = NULL;
		return ERR_MEMORY;
	}
	for (y = 0; y < h; y++) {
		(*env)->CallVoidMethod(env, bmp, mp, row, 0, w, 0, y, w, 1);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env); /* e.g. recycled: ignore the bitmap */
			free(out->px); out->px = NULL;
			break;
		}
		(*env)->GetIntArrayRegion(env, row, 0, w, buf);
		for (x = 0; x < w; x++) {
			unsigned int p = (unsigned int) buf[x];
			out->px[(size_t) y * w + x] = (unsigned char) ((299 * ((p >> 16) & 255)
					+ 587 * ((p >> 8) & 255) + 114 * (p & 255) + 500) / 1000);
		}
	}
	free(buf);
	(*env)->DeleteLocalRef(env, row);
	out->w = w; out->h = h;
	return OK;
}

/* EXIF orientation (1..8) from the saved APP1 marker, 1 when absent */
static int exif_orientation(j_decompress_ptr c)
{
	jpeg_saved_marker_ptr m;
	for (m = c->marker_list; m != NULL; m = m->next) {
		const unsigned char *t = m->data + 6;
		unsigned int len, ifd, n, i;
		int le;
		if (m->marker != JPEG_APP0 + 1 || m->data_length < 14 || memcmp(m->data, "Exif\0\0", 6))
			continue;
		len = m->data_length - 6;
		le = t[0] == 'I' && t[1] == 'I';
		if (!le && !(t[0] == 'M' && t[1] == 'M'))
			continue;
#define U16(p) (le ? (unsigned int) ((p)[0] | (p)[1] << 8) : (unsigned int) ((p)[0] << 8 | (p)[1]))
#define U32(p) (le ? (U16(p) | U16((p) + 2) << 16) : (U16(p) << 16 | U16((p) + 2)))
		ifd = U32(t + 4);
		if (ifd > len - 2)
			continue;
		n = U16(t + ifd);
		for (i = 0; i < n && ifd + 2 + 12 * (i + 1) <= len; i++) {
			const unsigned char *e = t + ifd + 2 + 12 * i;
			if (U16(e) == 0x0112) {
				unsigned int v = U16(e + 2) == 3 ? U16(e + 8) : U32(e + 8);
				return v >= 1 && v <= 8 ? (int) v : 1;
			}
		}
#undef U32
#undef U16
	}
	return 1;
}

/* Settings of one render */
typedef struct {
	float adj[256];  /* steps 1-4 for an 8-bit channel value */
	Grey lut, grain;
	float intensity, vignette, grain_a, fade;
} Params;

/* Decodes the input into an 8-bit grey image after steps 1-6 (no orientation applied). */
static int decode(const char *path, const Params *p, unsigned char **out, int *ow, int *oh, int *orient)
{
	struct jpeg_decompress_struct c;
	ErrMgr err;
	FILE *volatile f = NULL;
	unsigned char *volatile grey = NULL;
	JSAMPLE *volatile row = NULL;
	volatile int locked = 0;
	int w, h, x, nc;
	int code;

	*out = NULL;
	c.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = on_error;
	err.pub.output_message = on_message;
	if (setjmp(err.jump)) {
		code = err.pub.msg_code == JERR_OUT_OF_MEMORY ? ERR_MEMORY : ERR_INPUT;
		goto done;
	}
	jpeg_create_decompress(&c);
	if (path[0] == '\0') {
		pthread_mutex_lock(&g_lock);
		locked = 1;
		if (g_data == NULL || g_size == 0) {
			code = ERR_INPUT;
			goto done;
		}
		jpeg_mem_src(&c, g_data, (unsigned long) g_size);
	} else {
		if ((f = fopen(path, "rb")) == NULL) {
			code = ERR_INPUT;
			goto done;
		}
		jpeg_stdio_src(&c, f);
	}
	jpeg_save_markers(&c, JPEG_APP0 + 1, 0xFFFF);
	jpeg_read_header(&c, TRUE);
	*orient = exif_orientation(&c);
	c.out_color_space = (c.jpeg_color_space == JCS_CMYK || c.jpeg_color_space == JCS_YCCK) ? JCS_CMYK : JCS_RGB;
	jpeg_start_decompress(&c);
	w = c.output_width;
	h = c.output_height;
	nc = c.output_components;
	grey = malloc((size_t) w * h);
	row = malloc((size_t) w * nc);
	if (grey == NULL || row == NULL) {
		code = ERR_MEMORY;
		goto done;
	}
	while (c.output_scanline < c.output_height) {
		unsigned char *g = grey + (size_t) c.output_scanline * w;
		JSAMPROW rp = row;
		jpeg_read_scanlines(&c, &rp, 1);
		for (x = 0; x < w; x++) {
			const JSAMPLE *s = row + x * nc;
			int r8 = s[0], g8 = s[1], b8 = s[2];
			float r, gg, b, y;
			if (nc == 4) { /* Adobe (inverted) CMYK */
				r8 = s[0] * s[3] / 255; g8 = s[1] * s[3] / 255; b8 = s[2] * s[3] / 255;
			}
			r = p->adj[r8]; gg = p->adj[g8]; b = p->adj[b8];
			y = 0.299f * r + 0.587f * gg + 0.114f * b;
			if (p->lut.px != NULL) { /* step 6: 8x8 tiles of 64x64 */
				const Grey *l = &p->lut;
				int tw = l->w / 8, th = l->h / 8;
				float bl = b * 63.f, fr;
				int q1 = (int) floorf(bl), q2 = (int) ceilf(bl);
				int lx = (int) (r * (tw - 1) + 0.5f), ly = (int) (gg * (th - 1) + 0.5f);
				float L1 = l->px[(size_t) ((q1 / 8) * th + ly) * l->w + (q1 % 8) * tw + lx];
				float L2 = l->px[(size_t) ((q2 / 8) * th + ly) * l->w + (q2 % 8) * tw + lx];
				fr = bl - (float) q1;
				y += ((L1 + (L2 - L1) * fr) / 255.f - y) * p->intensity;
			}
			g[x] = (unsigned char) (clampf(y) * 255.f + 0.5f);
		}
	}
	jpeg_finish_decompress(&c);
	*out = grey; grey = NULL;
	*ow = w; *oh = h;
	code = OK;
done:
	jpeg_destroy_decompress(&c);
	if (locked)
		pthread_mutex_unlock(&g_lock);
	if (f != NULL)
		fclose(f);
	free(row);
	free(grey);
	return code;
}

/* Maps an output pixel (after orientation) to the source pixel index */
static size_t src_index(int o, int x, int y, int w, int h)
{
	int sx, sy;
	switch (o) {
	case 2: sx = w - 1 - x; sy = y; break;
	case 3: sx = w - 1 - x; sy = h - 1 - y; break;
	case 4: sx = x; sy = h - 1 - y; break;
	case 5: sx = y; sy = x; break;
	case 6: sx = y; sy = h - 1 - x; break;
	case 7: sx = w - 1 - y; sy = h - 1 - x; break;
	case 8: sx = w - 1 - y; sy = x; break;
	default: sx = x; sy = y; break;
	}
	return (size_t) sy * w + sx;
}

/* Orients, crops, applies steps 7 and 9, writes the RGB JPEG */
static int encode(const char *path, const Params *p, const unsigned char *grey, int w, int h,
		int orient, int square, int quality)
{
	struct jpeg_compress_struct c;
	ErrMgr err;
	FILE *volatile f = NULL;
	JSAMPLE *volatile row = NULL;
	int fw = orient >= 5 ? h : w, fh = orient >= 5 ? w : h; /* oriented frame */
	int ow = fw, oh = fh, cx = 0, cy = 0, x, y;
	int code;

	if (square) {
		ow = oh = fw < fh ? fw : fh;
		cx = (fw - ow) / 2; cy = (fh - oh) / 2;
	}
	c.err = jpeg_std_error(&err.pub);
	err.pub.error_exit = on_error;
	err.pub.output_message = on_message;
	if (setjmp(err.jump)) {
		code = err.pub.msg_code == JERR_OUT_OF_MEMORY ? ERR_MEMORY : ERR_OUTPUT;
		goto done;
	}
	jpeg_create_compress(&c);
	if ((row = malloc((size_t) ow * 3)) == NULL) {
		code = ERR_MEMORY;
		goto done;
	}
	if ((f = fopen(path, "wb")) == NULL) {
		code = ERR_OUTPUT;
		goto done;
	}
	jpeg_stdio_dest(&c, f);
	c.image_width = ow;
	c.image_height = oh;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, quality < 1 ? 1 : (quality > 100 ? 100 : quality), TRUE);
	jpeg_start_compress(&c, TRUE);
	for (y = 0; y < oh; y++) {
		JSAMPROW rp = row;
		float py = ((y + 0.5f) / oh - 0.5f) * 2.f;
		for (x = 0; x < ow; x++) {
			float v = grey[src_index(orient, x + cx, y + cy, w, h)] / 255.f;
			unsigned char o8;
			if (p->vignette > 0.f) { /* step 7 */
				float px = ((x + 0.5f) / ow - 0.5f) * 2.f;
				float t = clampf((sqrtf(px * px + py * py) / (float) M_SQRT2 - 0.3f) / 0.7f);
				v *= 1.f - 0.8f * p->vignette * t * t * (3.f - 2.f * t);
			}
			v = v * (1.f - p->fade) + p->fade; /* step 8 */
			if (p->grain.px != NULL && p->grain_a > 0.f) { /* step 9: overlay blend */
				const Grey *g = &p->grain;
				float o = g->px[(size_t) ((long long) y * g->h / oh) * g->w
						+ (size_t) ((long long) x * g->w / ow)] / 255.f;
				float bl = v < 0.5f ? 2.f * v * o : 1.f - 2.f * (1.f - v) * (1.f - o);
				v += (bl - v) * p->grain_a;
			}
			o8 = (unsigned char) (clampf(v) * 255.f + 0.5f);
			row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = o8;
		}
		jpeg_write_scanlines(&c, &rp, 1);
	}
	jpeg_finish_compress(&c);
	code = OK;
done:
	jpeg_destroy_compress(&c);
	if (f != NULL && fclose(f) != 0 && code == OK)
		code = ERR_OUTPUT;
	if (f != NULL && code != OK)
		remove(path);
	free(row);
	return code;
}

/* The shared pipeline of invokeEffect and invokeEffect2 */
static int render(JNIEnv *env, jstring jin, int ratio, int brightness, int contrast, int exposure,
		float intensity, float vignette, jstring jout, int quality, jobject lut, float grain, jobject overlay,
		float fade)
{
	Params p;
	const char *in = NULL, *out = NULL;
	unsigned char *grey = NULL;
	int w = 0, h = 0, orient = 1, i, code;
	float b = (brightness - 50) / 100.f, c = 1.f + (contrast - 50) / 50.f;
	float e = powf(2.f, (exposure - 50) / 50.f);

	memset(&p, 0, sizeof(p));
	for (i = 0; i < 256; i++)
		p.adj[i] = clampf((i / 255.f * e - 0.5f) * c + 0.5f + b);
	p.intensity = clampf(intensity); p.vignette = clampf(vignette); p.grain_a = clampf(grain);
	p.fade = clampf(fade);
	if (jout == NULL)
		return ERR_OUTPUT;
	code = p.intensity > 0.f ? read_bitmap(env, lut, &p.lut, 8) : OK;
	if (code == OK && p.grain_a > 0.f)
		code = read_bitmap(env, overlay, &p.grain, 1);
	in = jin != NULL ? (*env)->GetStringUTFChars(env, jin, NULL) : NULL;
	out = (*env)->GetStringUTFChars(env, jout, NULL);
	if (code == OK && (out == NULL || (jin != NULL && in == NULL)))
		code = ERR_MEMORY;
	if (code == OK)
		code = decode(in != NULL ? in : "", &p, &grey, &w, &h, &orient);
	if (code == OK)
		code = encode(out, &p, grey, w, h, orient, ratio == 1, quality);
	free(grey); free(p.lut.px); free(p.grain.px);
	if (in != NULL)
		(*env)->ReleaseStringUTFChars(env, jin, in);
	if (out != NULL)
		(*env)->ReleaseStringUTFChars(env, jout, out);
	return code;
}

JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeEffect(JNIEnv *env, jclass cls,
		jstring filename, jint ratio, jint brightness, jint contrast, jint exposure, jint effect,
		jint effect_intensity, jint vignette, jstring output_filename, jint quality, jobject lut)
{
	(void) cls;
	(void) effect;
	return render(env, filename, ratio, brightness, contrast, exposure, effect_intensity / 100.f,
			vignette / 100.f, output_filename, quality, lut, 0.f, NULL, 0.f);
}

/* Editor call: full LUT intensity; overlay is the grain texture */
JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeEffect2(JNIEnv *env, jclass cls,
		jstring filename, jint ratio, jint brightness, jint contrast, jint exposure, jint effect,
		jint vignette, jstring output_filename, jint quality, jobject lut, jint grain,
		jobject overlay, jint fading)
{
	(void) cls;
	(void) effect;
	return render(env, filename, ratio, brightness, contrast, exposure, 1.f, vignette / 100.f,
			output_filename, quality, lut, grain / 100.f, overlay, fading / 20.f);
}

JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeSetData(JNIEnv *env, jclass cls,
		jbyteArray data)
{
	jsize n;
	unsigned char *copy;

	(void) cls;
	if (data == NULL || (n = (*env)->GetArrayLength(env, data)) <= 0)
		return ERR_INPUT;
	if ((copy = malloc((size_t) n)) == NULL)
		return ERR_MEMORY;
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) copy);
	pthread_mutex_lock(&g_lock);
	free(g_data); g_data = copy; g_size = (size_t) n;
	pthread_mutex_unlock(&g_lock);
	return OK;
}
