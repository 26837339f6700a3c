/*
 * Stand-in for the native library audio_rtprtcp_transform that
 * com.taltario.qtalk.media.audio.AudioRtpRtcp loads: an RTP session (RFC 3550) for one audio
 * stream. _Send puts each encoded frame in one RTP packet (timestamps in the payload clock,
 * 16 kHz for wideband Speex; marker on the first packet) and hands it to SendPacket; received
 * packets go, header removed, to OnReceivedPayloadData. Minimal RTCP: a sender report with a
 * CNAME after the first packet and every 5 s. RTP and RTCP arriving on either path are told
 * apart by packet type (RFC 5761), as on Bluetooth where one channel carries both.
 */
#include "rtp.h"

#define AUDIO_TRANSPORT "Lcom/taltario/qtalk/media/audio/IAudioTransport;"

static void destroy_session(JNIEnv *env, void *obj)
{
	rtp_session_free(env, obj);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1Start(JNIEnv *env,
		jclass cls, jobject transport)
{
	rtp_session *s = rtp_session_new(env, cls, transport, AUDIO_TRANSPORT,
			"(" AUDIO_TRANSPORT "BLjava/nio/ByteBuffer;IJ)I");
	if (s == NULL)
		return 0;
	s->pt = 97;
	s->clock = 16000;
	int h = handle_new(s, destroy_session);
	if (h == 0)
		rtp_session_free(env, s);
	else
		s->handle = h;
	return h;
}

JNIEXPORT void JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1Stop(JNIEnv *env,
		jclass cls, jint h)
{
	handle_close(env, h);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1RegisterPayload(
		JNIEnv *env, jclass cls, jint h, jbyteArray name, jbyte pt, jint rate, jbyte channels,
		jint bitrate)
{
	rtp_session *s = handle_get(h);
	if (s == NULL)
		return -1;
	pthread_mutex_lock(&s->send_lock);
	rtp_register(s, env, name, pt, rate > 0 ? (uint32_t) rate : 8000);
	pthread_mutex_unlock(&s->send_lock);
	handle_put(env, h);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1Send(JNIEnv *env,
		jclass cls, jint h, jbyte pt, jint rate, jbyteArray data, jint size, jlong stamp)
{
	uint8_t small[RTP_MAX_PACKET];
	rtp_session *s = handle_get(h);
	if (s == NULL)
		return -1;
	if (data == NULL || size <= 0 || size > (*env)->GetArrayLength(env, data)) {
		handle_put(env, h);
		return -1;
	}
	uint8_t *p = size + 12 <= (jint) sizeof small ? small : malloc(size + 12);
	pthread_mutex_lock(&s->send_lock);
	uint32_t ts = rtp_timestamp(s, stamp, rate);
	int n = rtp_write_header(s, p, s->packets == 0, 0, pt, ts);
	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) p + n);
	int r = rtp_emit(env, s, 0, p, n + size);
	s->packets++;
	s->octets += size;
	rtcp_maybe_send_sr(env, s);
	pthread_mutex_unlock(&s->send_lock);
	if (p != small)
		free(p);
	handle_put(env, h);
	return r;
}

static int receive_rtp(JNIEnv *env, rtp_session *s, const uint8_t *b, int len)
{
	rtp_header h;
	if (rtp_parse(b, len, &h) != 0)
		return -1;
	s->remote_ssrc = h.ssrc;
	s->rtp_received++;
	if (h.payload_len <= 0)
		return 0;
	jobject bb = (*env)->NewDirectByteBuffer(env, (void *) h.payload, h.payload_len);
	if (bb == NULL) {
		clear_java_exception(env);
		return -1;
	}
	(*env)->CallStaticIntMethod(env, s->cls, s->on_payload, s->transport, (jbyte) h.pt, bb,
			(jint) h.payload_len, (jlong) h.ts);
	clear_java_exception(env);
	(*env)->DeleteLocalRef(env, bb);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1ReceivedRTPPacket(
		JNIEnv *env, jclass cls, jint h, jbyteArray data, jint len)
{
	return rtp_receive(env, h, data, len, receive_rtp);
}

JNIEXPORT jint JNICALL Java_com_taltario_qtalk_media_audio_AudioRtpRtcp__1ReceivedRTCPPacket(
		JNIEnv *env, jclass cls, jint h, jbyteArray data, jint len)
{
	return rtp_receive(env, h, data, len, receive_rtp);
}
