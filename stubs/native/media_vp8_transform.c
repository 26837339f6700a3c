/*
 * Stand-in for the native library media_vp8_transform that
 * com.taltario.qtalk.media.video.VP8DecodeTransform and VP8EncodeTransform load, handing on to
 * libvpx. The decoder turns VP8 frames into RGB565 pictures (Android's Bitmap.Config.RGB_565
 * layout), tells onResolutionChangedNative when the picture size differs from the one it was
 * started with, and gives each picture to onMediaNative (direct input) or into the caller's
 * array (_Decode). The encoder takes NV21 or NV16 frames (Android camera layouts), encodes them
 * for real time (a key frame at least every _SetGop frames) and gives each VP8 frame, with its
 * key-frame flag, to onMediaNative.
 */
#include "handles.h"

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vpx_encoder.h>

#define FORMAT_NV16 0x10
#define FORMAT_NV21 17

enum { KIND_DECODER = 1, KIND_ENCODER = 2 };

typedef struct {
	int kind;
	vpx_codec_ctx_t codec;
	jclass cls;
	jobject listener;          /* the VP8DecodeTransform, for onResolutionChangedNative */
	jobject sink;
	jmethodID on_media;
	jmethodID on_resolution;
	int width;
	int height;
	uint8_t *rgb;
	int rgb_size;
	pthread_mutex_t lock;
} vp8_decoder;

typedef struct {
	int kind;
	vpx_codec_ctx_t codec;
	vpx_codec_enc_cfg_t cfg;
	vpx_image_t img;
	jclass cls;
	jobject sink;
	jmethodID on_media;
	int format;
	int width;
	int height;
	int fps;
	int gop;                   /* _SetGop: a key frame at least every gop frames, 0 = libvpx's */
	int since_key;             /* frames since the last key frame */
	int force_key;
	int started;
	int64_t first_ms;
	int64_t last_pts;
	pthread_mutex_t lock;
} vp8_encoder;

/* Borrows a handle's object if it is of the kind asked for (handle_put gives it back). */
static void *get_kind(JNIEnv *env, int h, int kind)
{
	int *obj = handle_get(h);
	if (obj != NULL && *obj != kind) {
		handle_put(env, h);
		obj = NULL;
	}
	return obj;
}

/* ---- decoder ---- */

static void destroy_decoder(JNIEnv *env, void *obj)
{
	vp8_decoder *d = obj;
	vpx_codec_destroy(&d->codec);
	(*env)->DeleteGlobalRef(env, d->cls);
	(*env)->DeleteGlobalRef(env, d->listener);
	(*env)->DeleteGlobalRef(env, d->sink);
	pthread_mutex_destroy(&d->lock);
	free(d->rgb);
	free(d);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VP8DecodeTransform__1Start(
		JNIEnv *env, jclass cls, jobject listener, jobject sink, jint width, jint height)
{
	vpx_codec_dec_cfg_t cfg = { 1, (unsigned) width, (unsigned) height };
	if (listener == NULL || sink == NULL)
		return 0;
	vp8_decoder *d = calloc(1, sizeof *d);
	d->kind = KIND_DECODER;
	d->on_media = (*env)->GetStaticMethodID(env, cls, "onMediaNative",
			"(Lcom/taltario/qtalk/media/video/IVideoSink;Ljava/nio/ByteBuffer;IJS)V");
	d->on_resolution = (*env)->GetStaticMethodID(env, cls, "onResolutionChangedNative",
			"(Lcom/taltario/qtalk/media/video/VP8DecodeTransform;II)V");
	if (d->on_media == NULL || d->on_resolution == NULL
			|| vpx_codec_dec_init(&d->codec, vpx_codec_vp8_dx(), &cfg, 0) != VPX_CODEC_OK) {
		clear_java_exception(env);
		free(d);
		return 0;
	}
	d->cls = (*env)->NewGlobalRef(env, cls);
	d->listener = (*env)->NewGlobalRef(env, listener);
	d->sink = (*env)->NewGlobalRef(env, sink);
	d->width = width;
	d->height = height;
	init_recursive_mutex(&d->lock);
	int h = handle_new(d, destroy_decoder);
	if (h == 0)
		destroy_decoder(env, d);
	return h;
}

static uint8_t clamp8(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (uint8_t) v;
}

/* BT.601 studio-range YUV 4:2:0 to RGB565 in the machine's byte order. */
static void i420_to_rgb565(const vpx_image_t *img, uint16_t *out)
{
	int w = img->d_w, h = img->d_h;
	for (int y = 0; y < h; y++) {
		const uint8_t *py = img->planes[VPX_PLANE_Y] + y * img->stride[VPX_PLANE_Y];
		const uint8_t *pu = img->planes[VPX_PLANE_U] + (y >> 1) * img->stride[VPX_PLANE_U];
		const uint8_t *pv = img->planes[VPX_PLANE_V] + (y >> 1) * img->stride[VPX_PLANE_V];
		for (int x = 0; x < w; x++) {
			int c = 298 * (py[x] - 16);
			int u = pu[x >> 1] - 128, v = pv[x >> 1] - 128;
			uint8_t r = clamp8((c + 409 * v + 128) >> 8);
			uint8_t g = clamp8((c - 100 * u - 208 * v + 128) >> 8);
			uint8_t b = clamp8((c + 516 * u + 128) >> 8);
			*out++ = (uint16_t) ((r >> 3) << 11 | (g >> 2) << 5 | (b >> 3));
		}
	}
}

/* Decodes one frame into d->rgb; its byte size, 0 when no picture came out, -1 on error. */
static int decode(JNIEnv *env, vp8_decoder *d, const uint8_t *data, int size)
{
	vpx_codec_iter_t it = NULL;
	vpx_image_t *img, *last = NULL;
	if (size <= 0 || vpx_codec_decode(&d->codec, data, size, NULL, 0) != VPX_CODEC_OK)
		return -1;
	while ((img = vpx_codec_get_frame(&d->codec, &it)) != NULL)
		last = img;
	if (last == NULL)
		return 0;
	if ((int) last->d_w != d->width || (int) last->d_h != d->height) {
		d->width = last->d_w;
		d->height = last->d_h;
		(*env)->CallStaticVoidMethod(env, d->cls, d->on_resolution, d->listener,
				(jint) d->width, (jint) d->height);
		clear_java_exception(env);
	}
	int n = d->width * d->height * 2;
	if (n > d->rgb_size) {
		free(d->rgb);
		d->rgb = malloc(n);
		d->rgb_size = n;
	}
	i420_to_rgb565(last, (uint16_t *) d->rgb);
	return n;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VP8DecodeTransform__1OnMedia(
		JNIEnv *env, jclass cls, jint h, jobject frame, jint size, jlong stamp, jshort rotation)
{
	vp8_decoder *d = get_kind(env, h, KIND_DECODER);
	if (d == NULL)
		return -1;
	const uint8_t *data = frame ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
	int n = -1;
	pthread_mutex_lock(&d->lock);
	if (data != NULL && size <= (*env)->GetDirectBufferCapacity(env, frame))
		n = decode(env, d, data, size);
	if (n > 0) {
		jobject bb = (*env)->NewDirectByteBuffer(env, d->rgb, n);
		if (bb != NULL) {
			(*env)->CallStaticVoidMethod(env, d->cls, d->on_media, d->sink, bb, (jint) n,
					stamp, rotation);
			(*env)->DeleteLocalRef(env, bb);
		}
		clear_java_exception(env);
	}
	pthread_mutex_unlock(&d->lock);
	handle_put(env, h);
	return n;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VP8DecodeTransform__1Decode(
		JNIEnv *env, jclass cls, jint h, jbyteArray frame, jint size, jbyteArray buffer,
		jint buffer_size)
{
	vp8_decoder *d = get_kind(env, h, KIND_DECODER);
	if (d == NULL)
		return -1;
	if (frame == NULL || buffer == NULL || size <= 0
			|| size > (*env)->GetArrayLength(env, frame)) {
		handle_put(env, h);
		return -1;
	}
	uint8_t *data = malloc(size);
	(*env)->GetByteArrayRegion(env, frame, 0, size, (jbyte *) data);
	pthread_mutex_lock(&d->lock);
	int n = decode(env, d, data, size);
	if (n > 0) {
		if (n <= buffer_size && n <= (*env)->GetArrayLength(env, buffer))
			(*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) d->rgb);
		else
			n = 0;            /* the picture grew: the caller's array is too small this time */
	}
	pthread_mutex_unlock(&d->lock);
	free(data);
	handle_put(env, h);
	return n;
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8DecodeTransform__1Stop(
		JNIEnv *env, jclass cls, jint h)
{
	vp8_decoder *d = get_kind(env, h, KIND_DECODER);
	if (d != NULL) {
		handle_put(env, h);
		handle_close(env, h);
	}
}

/* ---- encoder ---- */

static void destroy_encoder(JNIEnv *env, void *obj)
{
	vp8_encoder *e = obj;
	vpx_codec_destroy(&e->codec);
	vpx_img_free(&e->img);
	(*env)->DeleteGlobalRef(env, e->cls);
	(*env)->DeleteGlobalRef(env, e->sink);
	pthread_mutex_destroy(&e->lock);
	free(e);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1Start(
		JNIEnv *env, jclass cls, jobject target, jint format, jint width, jint height)
{
	if (target == NULL || width <= 0 || height <= 0
			|| (format != FORMAT_NV21 && format != FORMAT_NV16))
		return 0;
	vp8_encoder *e = calloc(1, sizeof *e);
	e->kind = KIND_ENCODER;
	e->on_media = (*env)->GetStaticMethodID(env, cls, "onMediaNative",
			"(Lcom/taltario/qtalk/media/video/IVideoSink;Ljava/nio/ByteBuffer;IJSZ)V");
	if (e->on_media == NULL
			|| vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &e->cfg, 0) != VPX_CODEC_OK) {
		clear_java_exception(env);
		free(e);
		return 0;
	}
	e->cfg.g_w = width;
	e->cfg.g_h = height;
	e->cfg.g_timebase.num = 1;
	e->cfg.g_timebase.den = 1000;   /* sample times are in milliseconds */
	e->cfg.g_threads = 1;
	e->cfg.g_lag_in_frames = 0;
	e->cfg.g_error_resilient = VPX_ERROR_RESILIENT_DEFAULT;
	e->cfg.rc_end_usage = VPX_CBR;
	e->cfg.rc_target_bitrate = 512;
	if (vpx_codec_enc_init(&e->codec, vpx_codec_vp8_cx(), &e->cfg, 0) != VPX_CODEC_OK) {
		free(e);
		return 0;
	}
	vpx_codec_control(&e->codec, VP8E_SET_CPUUSED, 8);
	vpx_img_alloc(&e->img, VPX_IMG_FMT_I420, width, height, 1);
	e->cls = (*env)->NewGlobalRef(env, cls);
	e->sink = (*env)->NewGlobalRef(env, target);
	e->format = format;
	e->width = width;
	e->height = height;
	e->fps = 15;
	init_recursive_mutex(&e->lock);
	int h = handle_new(e, destroy_encoder);
	if (h == 0)
		destroy_encoder(env, e);
	return h;
}

/* NV21 (Y, then V/U pairs at 4:2:0) or NV16 (Y, then U/V pairs at 4:2:2) into the I420 image;
 * 0 when the frame is too short for the size. */
static int load_frame(vp8_encoder *e, const uint8_t *src, int size)
{
	int w = e->width, h = e->height, cw = (w + 1) / 2, ch = (h + 1) / 2;
	int nv16 = e->format == FORMAT_NV16;
	if (size < w * h + 2 * cw * (nv16 ? h : ch))
		return 0;
	vpx_image_t *img = &e->img;
	for (int y = 0; y < h; y++)
		memcpy(img->planes[VPX_PLANE_Y] + y * img->stride[VPX_PLANE_Y], src + y * w, w);
	const uint8_t *c = src + w * h;
	for (int y = 0; y < ch; y++) {
		uint8_t *pu = img->planes[VPX_PLANE_U] + y * img->stride[VPX_PLANE_U];
		uint8_t *pv = img->planes[VPX_PLANE_V] + y * img->stride[VPX_PLANE_V];
		for (int x = 0; x < cw; x++) {
			if (nv16) {
				const uint8_t *r0 = c + 2 * y * 2 * cw + 2 * x;
				const uint8_t *r1 = 2 * y + 1 < h ? r0 + 2 * cw : r0;
				pu[x] = (r0[0] + r1[0] + 1) / 2;
				pv[x] = (r0[1] + r1[1] + 1) / 2;
			} else {
				const uint8_t *p = c + y * 2 * cw + 2 * x;
				pv[x] = p[0];
				pu[x] = p[1];
			}
		}
	}
	return 1;
}

static void encode(JNIEnv *env, vp8_encoder *e, jlong stamp, jshort rotation)
{
	vpx_codec_iter_t it = NULL;
	const vpx_codec_cx_pkt_t *pkt;
	if (!e->started) {
		e->first_ms = stamp;
		e->last_pts = -1;
		e->started = 1;
	}
	int64_t pts = stamp - e->first_ms;
	if (pts <= e->last_pts)
		pts = e->last_pts + 1;
	e->last_pts = pts;
	vpx_enc_frame_flags_t flags = e->force_key || (e->gop > 0 && e->since_key >= e->gop)
			? VPX_EFLAG_FORCE_KF : 0;
	e->force_key = 0;
	if (vpx_codec_encode(&e->codec, &e->img, pts, 1000 / e->fps, flags, VPX_DL_REALTIME)
			!= VPX_CODEC_OK)
		return;
	while ((pkt = vpx_codec_get_cx_data(&e->codec, &it)) != NULL) {
		if (pkt->kind != VPX_CODEC_CX_FRAME_PKT)
			continue;
		e->since_key = (pkt->data.frame.flags & VPX_FRAME_IS_KEY) ? 1 : e->since_key + 1;
		jobject bb = (*env)->NewDirectByteBuffer(env, pkt->data.frame.buf, pkt->data.frame.sz);
		if (bb != NULL) {
			(*env)->CallStaticVoidMethod(env, e->cls, e->on_media, e->sink, bb,
					(jint) pkt->data.frame.sz, stamp, rotation,
					(jboolean) ((pkt->data.frame.flags & VPX_FRAME_IS_KEY) != 0));
			(*env)->DeleteLocalRef(env, bb);
		}
		clear_java_exception(env);
	}
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1OnMedia(
		JNIEnv *env, jclass cls, jint h, jbyteArray frame, jint size, jlong stamp,
		jshort rotation)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	if (frame != NULL && size > 0 && size <= (*env)->GetArrayLength(env, frame)) {
		pthread_mutex_lock(&e->lock);
		jbyte *src = (*env)->GetByteArrayElements(env, frame, NULL);
		int ok = load_frame(e, (const uint8_t *) src, size);
		(*env)->ReleaseByteArrayElements(env, frame, src, JNI_ABORT);
		if (ok)
			encode(env, e, stamp, rotation);
		pthread_mutex_unlock(&e->lock);
	}
	handle_put(env, h);
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1OnMediaDirect(
		JNIEnv *env, jclass cls, jint h, jobject buffer, jint size, jlong stamp,
		jshort rotation)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	const uint8_t *src = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (src != NULL && size <= (*env)->GetDirectBufferCapacity(env, buffer)) {
		pthread_mutex_lock(&e->lock);
		if (load_frame(e, src, size))
			encode(env, e, stamp, rotation);
		pthread_mutex_unlock(&e->lock);
	}
	handle_put(env, h);
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1Stop(
		JNIEnv *env, jclass cls, jint h)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e != NULL) {
		handle_put(env, h);
		handle_close(env, h);
	}
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1SetFrameRate(
		JNIEnv *env, jclass cls, jint h, jbyte fps)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	if (fps > 0)
		e->fps = fps;
	pthread_mutex_unlock(&e->lock);
	handle_put(env, h);
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1SetGop(
		JNIEnv *env, jclass cls, jint h, jint gop)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	/* libvpx's VP8 encoder places key frames by the kf_max_dist it was started with and ignores
	 * a later change, so the interval is kept here and encode forces the key frames itself. */
	if (gop > 0)
		e->gop = gop;
	pthread_mutex_unlock(&e->lock);
	handle_put(env, h);
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1SetBitRate(
		JNIEnv *env, jclass cls, jint h, jint kbps)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	if (kbps > 0) {
		e->cfg.rc_target_bitrate = kbps;
		vpx_codec_enc_config_set(&e->codec, &e->cfg);
	}
	pthread_mutex_unlock(&e->lock);
	handle_put(env, h);
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VP8EncodeTransform__1RequestIDR(
		JNIEnv *env, jclass cls, jint h)
{
	vp8_encoder *e = get_kind(env, h, KIND_ENCODER);
	if (e == NULL)
		return;
	pthread_mutex_lock(&e->lock);
	e->force_key = 1;
	pthread_mutex_unlock(&e->lock);
	handle_put(env, h);
}
