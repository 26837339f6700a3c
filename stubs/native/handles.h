/*
 * Stand-in helper shared by the JNI stand-ins in this folder (audio_rtprtcp_transform,
 * video_rtprtcp_transform, media_vp8_transform): the int handles their Java classes keep.
 * A handle names a slot (0 = none). Calls borrow the object while they run, so a _Stop on
 * another thread frees it only once the last borrower is done. The table lock is never held
 * while Java code runs.
 */
#ifndef STUB_HANDLES_H
#define STUB_HANDLES_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

#define STUB_MAX_HANDLES 64

typedef void (*stub_destroy_fn)(JNIEnv *env, void *obj);

typedef struct {
	void *obj;
	int refs;
	int dead;
	stub_destroy_fn destroy;
} stub_slot;

static stub_slot g_slots[STUB_MAX_HANDLES];
static pthread_mutex_t g_slots_lock = PTHREAD_MUTEX_INITIALIZER;

/* Returns the new handle, or 0 when the table is full. */
static int handle_new(void *obj, stub_destroy_fn destroy)
{
	int h = 0;
	pthread_mutex_lock(&g_slots_lock);
	for (int i = 0; i < STUB_MAX_HANDLES; i++) {
		if (g_slots[i].obj == NULL) {
			g_slots[i].obj = obj;
			g_slots[i].refs = 0;
			g_slots[i].dead = 0;
			g_slots[i].destroy = destroy;
			h = i + 1;
			break;
		}
	}
	pthread_mutex_unlock(&g_slots_lock);
	return h;
}

/* Borrows the object behind a live handle; NULL for 0, unknown or stopped handles. */
static void *handle_get(int h)
{
	void *obj = NULL;
	if (h < 1 || h > STUB_MAX_HANDLES)
		return NULL;
	pthread_mutex_lock(&g_slots_lock);
	stub_slot *s = &g_slots[h - 1];
	if (s->obj != NULL && !s->dead) {
		s->refs++;
		obj = s->obj;
	}
	pthread_mutex_unlock(&g_slots_lock);
	return obj;
}

static void handle_release_locked(JNIEnv *env, stub_slot *s)
{
	void *obj = NULL;
	stub_destroy_fn destroy = NULL;
	if (s->dead && s->refs == 0) {
		obj = s->obj;
		destroy = s->destroy;
		s->obj = NULL;
	}
	pthread_mutex_unlock(&g_slots_lock);
	if (obj != NULL)
		destroy(env, obj);
}

/* Gives back what handle_get lent. */
static void handle_put(JNIEnv *env, int h)
{
	pthread_mutex_lock(&g_slots_lock);
	stub_slot *s = &g_slots[h - 1];
	s->refs--;
	handle_release_locked(env, s);
}

/* Stops a handle: no new borrowers; the object goes when the last one is done. */
static void handle_close(JNIEnv *env, int h)
{
	if (h < 1 || h > STUB_MAX_HANDLES)
		return;
	pthread_mutex_lock(&g_slots_lock);
	stub_slot *s = &g_slots[h - 1];
	if (s->obj == NULL || s->dead) {
		pthread_mutex_unlock(&g_slots_lock);
		return;
	}
	s->dead = 1;
	handle_release_locked(env, s);
}

static void init_recursive_mutex(pthread_mutex_t *m)
{
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(m, &a);
	pthread_mutexattr_destroy(&a);
}

/* A Java callback that threw: print and clear it, so the native side can go on. */
static void clear_java_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

#endif
