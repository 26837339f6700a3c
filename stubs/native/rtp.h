/*
 * Stand-in helper shared by the two RTP stand-ins (audio_rtprtcp_transform,
 * video_rtprtcp_transform): an RTP/RTCP session after RFC 3550. Packets go out through the Java
 * class's static SendPacket/SendRTCPPacket callbacks; received packets are told apart from RTCP
 * by packet type (RFC 5761), since one channel may carry both.
 */
#ifndef STUB_RTP_H
#define STUB_RTP_H

#include "handles.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define RTP_MAX_PACKET 1400
#define RTCP_SR_INTERVAL_MS 5000
#define RTCP_SR 200
#define RTCP_RR 201
#define RTCP_SDES 202
#define RTCP_BYE 203

typedef struct {
	int handle;
	jobject transport;        /* global ref: the Java transport handed to _Start */
	jclass cls;               /* global ref: the class holding the static callbacks */
	jmethodID send_rtp;
	jmethodID send_rtcp;
	jmethodID on_payload;
	pthread_mutex_t send_lock;
	pthread_mutex_t recv_lock;

	/* payload registered by _RegisterPayload */
	uint8_t pt;
	uint32_t clock;           /* RTP clock rate in Hz */
	char name[32];

	/* sender state */
	uint32_t ssrc;
	uint16_t seq;
	uint32_t ts_base;
	int64_t first_ms;
	int sent_any;
	uint32_t packets;
	uint32_t octets;
	int64_t last_sr_ms;

	/* receiver state */
	uint32_t remote_ssrc;
	uint32_t rtp_received;
	uint32_t rtcp_received;
	uint32_t remote_sr_ntp_mid;

	/* media-specific receive state (video reassembly) */
	void *media;
} rtp_session;

typedef struct {
	int marker;
	uint8_t pt;
	uint16_t seq;
	uint32_t ts;
	uint32_t ssrc;
	uint16_t ext_profile;
	const uint8_t *ext;
	int ext_len;
	const uint8_t *payload;
	int payload_len;
} rtp_header;

static int64_t now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	return (int64_t) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static uint32_t random32(void)
{
	uint32_t v = 0;
	FILE *f = fopen("/dev/urandom", "rb");
	if (f == NULL || fread(&v, sizeof v, 1, f) != 1) {
		struct timespec t;
		clock_gettime(CLOCK_MONOTONIC, &t);
		v = (uint32_t) (t.tv_nsec ^ (t.tv_sec << 20) ^ getpid());
	}
	if (f != NULL)
		fclose(f);
	return v;
}

static void put16(uint8_t *p, uint32_t v) { p[0] = v >> 8; p[1] = v; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint16_t get16(const uint8_t *p) { return (uint16_t) (p[0] << 8 | p[1]); }
static uint32_t get32(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

static rtp_session *rtp_session_new(JNIEnv *env, jclass cls, jobject transport,
		const char *transport_sig, const char *on_payload_sig)
{
	char sig[256];
	if (transport == NULL)
		return NULL;
	rtp_session *s = calloc(1, sizeof *s);
	if (s == NULL)
		return NULL;
	snprintf(sig, sizeof sig, "(%sILjava/nio/ByteBuffer;I)I", transport_sig);
	s->send_rtp = (*env)->GetStaticMethodID(env, cls, "SendPacket", sig);
	s->send_rtcp = (*env)->GetStaticMethodID(env, cls, "SendRTCPPacket", sig);
	s->on_payload = (*env)->GetStaticMethodID(env, cls, "OnReceivedPayloadData", on_payload_sig);
	if (s->send_rtp == NULL || s->send_rtcp == NULL || s->on_payload == NULL) {
		clear_java_exception(env);
		free(s);
		return NULL;
	}
	s->transport = (*env)->NewGlobalRef(env, transport);
	s->cls = (*env)->NewGlobalRef(env, cls);
	init_recursive_mutex(&s->send_lock);
	init_recursive_mutex(&s->recv_lock);
	s->ssrc = random32();
	s->seq = (uint16_t) random32();
	s->ts_base = random32();
	return s;
}

static void rtp_session_free(JNIEnv *env, rtp_session *s)
{
	(*env)->DeleteGlobalRef(env, s->transport);
	(*env)->DeleteGlobalRef(env, s->cls);
	pthread_mutex_destroy(&s->send_lock);
	pthread_mutex_destroy(&s->recv_lock);
	free(s);
}

static void rtp_register(rtp_session *s, JNIEnv *env, jbyteArray name, jbyte pt, uint32_t clock)
{
	memset(s->name, 0, sizeof s->name);
	if (name != NULL) {
		jsize n = (*env)->GetArrayLength(env, name);
		if (n > (jsize) sizeof s->name - 1)
			n = sizeof s->name - 1;
		(*env)->GetByteArrayRegion(env, name, 0, n, (jbyte *) s->name);
	}
	s->pt = (uint8_t) pt & 0x7f;
	s->clock = clock;
}

/* Hands one datagram to the Java side's SendPacket or SendRTCPPacket. */
static int rtp_emit(JNIEnv *env, rtp_session *s, int rtcp, uint8_t *buf, int len)
{
	jobject bb = (*env)->NewDirectByteBuffer(env, buf, len);
	if (bb == NULL) {
		clear_java_exception(env);
		return -1;
	}
	jint r = (*env)->CallStaticIntMethod(env, s->cls, rtcp ? s->send_rtcp : s->send_rtp,
			s->transport, (jint) s->handle, bb, (jint) len);
	clear_java_exception(env);
	(*env)->DeleteLocalRef(env, bb);
	return r;
}

/* The RTP timestamp, in the payload clock, of a sample time given in milliseconds. */
static uint32_t rtp_timestamp(rtp_session *s, jlong ms, jint rate)
{
	uint32_t clock = rate > 0 ? (uint32_t) rate : s->clock;
	if (!s->sent_any) {
		s->first_ms = ms;
		s->sent_any = 1;
	}
	return s->ts_base + (uint32_t) ((ms - s->first_ms) * (int64_t) clock / 1000);
}

/* Writes the 12-byte fixed header; returns its length. */
static int rtp_write_header(rtp_session *s, uint8_t *p, int marker, int ext, jbyte pt, uint32_t ts)
{
	p[0] = 0x80 | (ext ? 0x10 : 0);
	p[1] = (marker ? 0x80 : 0) | ((uint8_t) pt & 0x7f);
	put16(p + 2, s->seq++);
	put32(p + 4, ts);
	put32(p + 8, s->ssrc);
	return 12;
}

static int rtp_parse(const uint8_t *b, int len, rtp_header *h)
{
	if (len < 12 || (b[0] >> 6) != 2)
		return -1;
	int cc = b[0] & 0x0f;
	int off = 12 + 4 * cc;
	int end = len;
	if (off > len)
		return -1;
	h->marker = b[1] >> 7;
	h->pt = b[1] & 0x7f;
	h->seq = get16(b + 2);
	h->ts = get32(b + 4);
	h->ssrc = get32(b + 8);
	h->ext = NULL;
	h->ext_len = 0;
	h->ext_profile = 0;
	if (b[0] & 0x10) {
		if (off + 4 > len)
			return -1;
		int words = get16(b + off + 2);
		h->ext_profile = get16(b + off);
		off += 4;
		if (off + 4 * words > len)
			return -1;
		h->ext = b + off;
		h->ext_len = 4 * words;
		off += 4 * words;
	}
	if (b[0] & 0x20) {
		int pad = b[len - 1];
		if (pad < 1 || pad > end - off)
			return -1;
		end -= pad;
	}
	h->payload = b + off;
	h->payload_len = end - off;
	return 0;
}

/* RFC 5761 section 4: an RTCP packet type sits where RTP's marker and payload type are. */
static int is_rtcp(const uint8_t *b, int len)
{
	return len >= 8 && (b[0] >> 6) == 2 && b[1] >= 192 && b[1] <= 223;
}

/* A compound RTCP packet: a sender report (no report blocks) and an SDES CNAME. */
static int rtcp_build_sr(rtp_session *s, uint8_t *p, int64_t ms)
{
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	uint32_t ntp_sec = (uint32_t) (t.tv_sec + 2208988800u);
	uint32_t ntp_frac = (uint32_t) (((uint64_t) t.tv_nsec << 32) / 1000000000u);
	uint32_t ts = s->ts_base + (uint32_t) ((ms - s->first_ms) * (int64_t) s->clock / 1000);
	char cname[32];
	int n = snprintf(cname, sizeof cname, "stub-%08x", s->ssrc);

	p[0] = 0x80;
	p[1] = RTCP_SR;
	put16(p + 2, 6);
	put32(p + 4, s->ssrc);
	put32(p + 8, ntp_sec);
	put32(p + 12, ntp_frac);
	put32(p + 16, ts);
	put32(p + 20, s->packets);
	put32(p + 24, s->octets);

	uint8_t *q = p + 28;
	int items = 4 + 2 + n + 1;            /* SSRC, CNAME item, end marker */
	int words = (items + 3) / 4;
	memset(q, 0, 4 + words * 4);
	q[0] = 0x81;
	q[1] = RTCP_SDES;
	put16(q + 2, words);
	put32(q + 4, s->ssrc);
	q[8] = 1;
	q[9] = n;
	memcpy(q + 10, cname, n);
	return 28 + 4 + words * 4;
}

/* Sends a sender report after the first packet and then every RTCP_SR_INTERVAL_MS. Sample
 * times are wall-clock milliseconds, so the report's RTP time is that of the moment now. */
static void rtcp_maybe_send_sr(JNIEnv *env, rtp_session *s)
{
	uint8_t p[128];
	int64_t ms = now_ms();
	if (s->last_sr_ms != 0 && ms - s->last_sr_ms < RTCP_SR_INTERVAL_MS)
		return;
	s->last_sr_ms = ms;
	rtp_emit(env, s, 1, p, rtcp_build_sr(s, p, ms));
}

/* Reads a compound RTCP packet; 0 when every part is well formed, -1 otherwise. */
static int rtcp_receive(rtp_session *s, const uint8_t *b, int len)
{
	int off = 0;
	if (len < 4)
		return -1;
	while (off + 4 <= len) {
		const uint8_t *p = b + off;
		int size = 4 * (get16(p + 2) + 1);
		if ((p[0] >> 6) != 2 || off + size > len)
			return -1;
		switch (p[1]) {
		case RTCP_SR:
			if (size < 28)
				return -1;
			s->remote_ssrc = get32(p + 4);
			s->remote_sr_ntp_mid = get32(p + 10);
			break;
		case RTCP_RR:
		case RTCP_SDES:
		case RTCP_BYE:
		default:
			break;
		}
		off += size;
	}
	if (off != len)
		return -1;
	s->rtcp_received++;
	return 0;
}

typedef int (*rtp_packet_fn)(JNIEnv *env, rtp_session *s, const uint8_t *b, int len);

/* Both receive paths of a session: the packet type says whether it is RTP or RTCP. */
static jint rtp_receive(JNIEnv *env, jint h, jbyteArray data, jint len, rtp_packet_fn on_rtp)
{
	rtp_session *s = handle_get(h);
	if (s == NULL)
		return -1;
	if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data)) {
		handle_put(env, h);
		return -1;
	}
	uint8_t *b = malloc(len);
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) b);
	pthread_mutex_lock(&s->recv_lock);
	int r = is_rtcp(b, len) ? rtcp_receive(s, b, len) : on_rtp(env, s, b, len);
	pthread_mutex_unlock(&s->recv_lock);
	free(b);
	handle_put(env, h);
	return r;
}

#endif
