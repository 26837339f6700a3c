/*
 * Stand-in for the native library video_rtprtcp_transform that
 * com.taltario.qtalk.media.video.VideoRtpRtcp loads: an RTP session (RFC 3550) for one video
 * stream, 90 kHz clock. _Send splits a frame into packets of at most 1400 bytes with the marker
 * on the last; each carries a one-byte-header extension (RFC 8285: id 1 = rotation, 2 bytes;
 * id 2 = key-frame flag) and, for VP8, the payload descriptor of RFC 7741 (S bit on the first
 * packet). Received packets are reassembled in sequence and the whole frame, rotation and
 * key-frame flag go to OnReceivedPayloadData; a frame with a gap is dropped. Minimal RTCP: a
 * sender report with a CNAME after the first packet and every 5 s. RTP and RTCP arriving on
 * either path are told apart by packet type (RFC 5761), as on Bluetooth where one channel
 * carries both.
 */
#include "rtp.h"

#include <strings.h>

#define VIDEO_TRANSPORT "Lcom/taltario/qtalk/media/video/IVideoTransport;"
#define EXT_WORDS 2            /* 5 bytes of elements and 3 of padding after 0xBEDE + length */
#define EXT_BYTES (4 + 4 * EXT_WORDS)
#define EXT_ROTATION 1
#define EXT_KEY_FRAME 2

typedef struct {
	int vp8;                   /* payload registered as VP8: RFC 7741 descriptor */
	uint8_t *buf;
	int len;
	int cap;
	int active;                /* a frame has begun and its marker is not yet seen */
	int ok;                    /* no packet of it was missed */
	uint32_t ts;
	uint16_t next_seq;
	jshort rotation;
	jbyte key;
} video_state;

static void destroy_session(JNIEnv *env, void *obj)
{
	rtp_session *s = obj;
	video_state *v = s->media;
	free(v->buf);
	free(v);
	rtp_session_free(env, s);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1Start(JNIEnv *env,
		jclass cls, jobject transport)
{
	rtp_session *s = rtp_session_new(env, cls, transport, VIDEO_TRANSPORT,
			"(" VIDEO_TRANSPORT "BLjava/nio/ByteBuffer;IJSB)I");
	if (s == NULL)
		return 0;
	s->pt = 98;
	s->clock = 90000;
	s->media = calloc(1, sizeof(video_state));
	((video_state *) s->media)->vp8 = 1;
	int h = handle_new(s, destroy_session);
	if (h == 0)
		destroy_session(env, s);
	else
		s->handle = h;
	return h;
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1Stop(JNIEnv *env,
		jclass cls, jint h)
{
	handle_close(env, h);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1RegisterPayload(
		JNIEnv *env, jclass cls, jint h, jbyteArray name, jbyte pt, jint maxfps, jint maxkbps)
{
	rtp_session *s = handle_get(h);
	if (s == NULL)
		return -1;
	pthread_mutex_lock(&s->send_lock);
	pthread_mutex_lock(&s->recv_lock);
	rtp_register(s, env, name, pt, 90000);
	((video_state *) s->media)->vp8 = strcasecmp(s->name, "VP8") == 0;
	pthread_mutex_unlock(&s->recv_lock);
	pthread_mutex_unlock(&s->send_lock);
	handle_put(env, h);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1Send(JNIEnv *env,
		jclass cls, jint h, jbyte pt, jint rate, jbyteArray data, jint size, jlong stamp,
		jshort rotation, jbyte key, jshort width, jshort height)
{
	uint8_t p[RTP_MAX_PACKET];
	int r = 0;
	rtp_session *s = handle_get(h);
	if (s == NULL)
		return -1;
	if (data == NULL || size <= 0 || size > (*env)->GetArrayLength(env, data)) {
		handle_put(env, h);
		return -1;
	}
	uint8_t *frame = malloc(size);
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) frame);
	pthread_mutex_lock(&s->send_lock);
	int vp8 = ((video_state *) s->media)->vp8;
	int chunk = RTP_MAX_PACKET - 12 - EXT_BYTES - vp8;
	uint32_t ts = rtp_timestamp(s, stamp, rate);
	for (int off = 0; off < size; off += chunk) {
		int n = size - off < chunk ? size - off : chunk;
		int k = rtp_write_header(s, p, off + n >= size, 1, pt, ts);
		put16(p + k, 0xBEDE);
		put16(p + k + 2, EXT_WORDS);
		p[k + 4] = EXT_ROTATION << 4 | 1;
		put16(p + k + 5, (uint16_t) rotation);
		p[k + 7] = EXT_KEY_FRAME << 4 | 0;
		p[k + 8] = (uint8_t) key;
		p[k + 9] = p[k + 10] = p[k + 11] = 0;
		k += EXT_BYTES;
		if (vp8)
			p[k++] = off == 0 ? 0x10 : 0x00;
		memcpy(p + k, frame + off, n);
		if (rtp_emit(env, s, 0, p, k + n) != 0)
			r = -1;
		s->packets++;
		s->octets += n;
	}
	rtcp_maybe_send_sr(env, s);
	pthread_mutex_unlock(&s->send_lock);
	free(frame);
	handle_put(env, h);
	return r;
}

static void read_extension(video_state *v, const rtp_header *h)
{
	if (h->ext == NULL || h->ext_profile != 0xBEDE)
		return;
	for (int i = 0; i < h->ext_len; ) {
		int id = h->ext[i] >> 4;
		int n = (h->ext[i] & 0x0f) + 1;
		if (id == 0) {
			i++;
			continue;
		}
		if (id == 15 || i + 1 + n > h->ext_len)
			break;
		if (id == EXT_ROTATION && n == 2)
			v->rotation = (jshort) get16(h->ext + i + 1);
		else if (id == EXT_KEY_FRAME && n == 1)
			v->key = (jbyte) h->ext[i + 1];
		i += 1 + n;
	}
}

static int receive_rtp(JNIEnv *env, rtp_session *s, const uint8_t *b, int len)
{
	rtp_header h;
	video_state *v = s->media;
	if (rtp_parse(b, len, &h) != 0)
		return -1;
	const uint8_t *payload = h.payload;
	int plen = h.payload_len;
	int start;
	if (v->vp8) {
		/* RFC 7741 section 4.2: X bit, then optional I/L/T/K fields. */
		if (plen < 1)
			return -1;
		uint8_t d = payload[0];
		int off = 1;
		if (d & 0x80) {
			if (plen < 2)
				return -1;
			uint8_t x = payload[1];
			off = 2;
			if (x & 0x80)
				off += off < plen && (payload[off] & 0x80) ? 2 : 1;
			if (x & 0x40)
				off++;
			if (x & 0x30)
				off++;
		}
		if (off > plen)
			return -1;
		start = (d & 0x10) && (d & 0x0f) == 0;
		payload += off;
		plen -= off;
	} else {
		start = !v->active || h.ts != v->ts;
	}
	s->remote_ssrc = h.ssrc;
	s->rtp_received++;
	if (start) {
		v->ok = 1;
		v->len = 0;
		v->rotation = 0;
		v->key = 0;
	} else if (!v->active || h.ts != v->ts || h.seq != v->next_seq) {
		v->ok = 0;             /* a lost, late or foreign packet spoils this frame */
	}
	v->active = 1;
	v->ts = h.ts;
	v->next_seq = h.seq + 1;
	read_extension(v, &h);
	if (v->ok && plen > 0) {
		if (v->len + plen > v->cap) {
			int cap = (v->len + plen) * 2;
			uint8_t *nb = realloc(v->buf, cap);
			if (nb == NULL)
				return -1;
			v->buf = nb;
			v->cap = cap;
		}
		memcpy(v->buf + v->len, payload, plen);
		v->len += plen;
	}
	if (h.marker) {
		if (v->ok && v->len > 0) {
			jobject bb = (*env)->NewDirectByteBuffer(env, v->buf, v->len);
			if (bb == NULL) {
				clear_java_exception(env);
			} else {
				(*env)->CallStaticIntMethod(env, s->cls, s->on_payload, s->transport,
						(jbyte) h.pt, bb, (jint) v->len, (jlong) h.ts, v->rotation, v->key);
				clear_java_exception(env);
				(*env)->DeleteLocalRef(env, bb);
			}
		}
		v->active = 0;
		v->len = 0;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1ReceivedRTPPacket(
		JNIEnv *env, jclass cls, jint h, jbyteArray data, jint len)
{
	return rtp_receive(env, h, data, len, receive_rtp);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_video_VideoRtpRtcp__1ReceivedRTCPPacket(
		JNIEnv *env, jclass cls, jint h, jbyteArray data, jint len)
{
	return rtp_receive(env, h, data, len, receive_rtp);
}
