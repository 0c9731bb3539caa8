/*
 * A plain stand-in for the SDK's native media/network engine (libRtcc-6.3.5) and for its cloud,
 * neither of which can be had here. It plays the server and the remote party for one client: each
 * native method of the SDK's impl classes answers at once, on the calling thread and before it
 * returns, through the jni_* callbacks of RtccImpl, with the codes those callbacks switch on and
 * with values computed from what it was given (uids, ids, titles, frames, flags). It opens no
 * socket and fetches nothing. build.sh, next to it, compiles it into libRtcc-6.3.5.so.
 *
 * Events that another party starts (an incoming call, a remote hang-up, a join request, a remote
 * screen share) are not made up here: tests deliver them by calling the same jni_* callbacks.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Codes of the RtccImpl callbacks, named as in CommonUtils and the command classes */
#define CONNECTION_STATUS 4352
#define STATUS 5376
#define DISCONNECTED 4368
#define CONNECTED 4519
#define AUTHENTICATED 4544
#define UNREGISTERED 0
#define REGISTERED 1
#define NEW_CALL 24832
#define CALL_STATUS 28928
#define CALL_DETAIL 29440
#define RINGING 28960
#define ACTIVE 28976
#define ACTIVE_DRIVER 28978
#define ENDED_LOCAL 28993
#define PROCEEDING 29008
#define RECORDING_STARTED 29088
#define RECORDING_STOPPED 29104
#define FLOOR_LIST 29184
#define PARTICIPANTS 29185
#define PARTICIPANT 29186
#define VIDEO_PROFILE_CHANGED 37392
#define VIDEO_START 37424
#define VIDEO_STOP 37440
#define SHARE_START 37635
#define SHARE_STOP 37636
#define SEND 37377
#define RECEIVE 37378
#define BOTH 37379
#define VIDEO_PROFILE_HD 41219
#define VIDEO_PROFILE_SD 41217 /* RtccImpl reads any value but HD's as SD */
#define SIX_DIGITS 65531
#define JOINED_CONFERENCE 65533
#define HOSTED_CONFERENCE 65534
#define OUT_OF_BAND 8192
#define ACK 8240
/* MeetingPointConstants, MeetingPointConfigCommand */
#define CONFIG 12288
#define CONTROL 12304
#define CREATED 1
#define UPDATED 2
#define DELETED 4
#define DETAILS 5
#define SERVER_ERROR 0x80
/* MeetingPointControlCommand: the answers to a meeting point control */
#define MPC_HOSTED 1
#define MPC_ACCEPTED 2
#define MPC_DENIED 3
#define MPC_CANCELLED 4
#define MPC_STOPPED 5
#define MPC_JOINING 6
#define MPC_INVITED 7
#define MPC_LOCK 8
#define MPC_AUTO_ACCEPT 9
#define MPC_DEFAULT 10

/* CallImpl.CallControl */
#define CC_START 16640
#define CC_STARTNOVIDEO 16880
#define CC_STOP 16896
#define CC_STARTVIDEO 17152
#define CC_STOPVIDEO 17408
#define CC_PROFILESD 18176
#define CC_PROFILEMD 18432
#define CC_PROFILEHD 18688
#define CC_STARTSHARE 19456
#define CC_STOPSHARE 19712
#define CC_STOPRECORD 20027
#define CC_PAUSERECORD 20028
#define CC_RESUMERECORD 20029
/* CallImpl.ConferenceControl */
#define CONF_HANDUP 36
#define CONF_HANDDOWN 37
#define CONF_MUTEALL 38
#define CONF_UNMUTEALL 39
#define CONF_MUTE 42
#define CONF_UNMUTE 43
#define CONF_DEAFEN 44
#define CONF_UNDEAFEN 45
#define CONF_KICK 46
#define CONF_DEAFENALL 51
#define CONF_UNDEAFENALL 52
#define CONF_LOCK_SPEAKER 53
#define CONF_UNLOCK_SPEAKER 54
/* MeetingPointImpl.MeetingPointControlType */
#define MPT_HOST 0
#define MPT_JOIN 1
#define MPT_ACCEPT 2
#define MPT_DENY 3
#define MPT_CANCEL 4
#define MPT_STOP 5
#define MPT_INVITE 6
#define MPT_LOCK 7
#define MPT_AUTOACCEPT 8
#define MPT_DEFAULT 9
#define MPT_JOIN_WITH_HASH 17

#define TEXT 256          /* room for a uid, pin, meeting point id or kept setting */
#define MAX_CALLS 32      /* call records, slot = id % MAX_CALLS */
#define MAX_PARTS 16      /* participants of a conference, the user included */
#define MAX_MPS 64
#define MAX_ROSTER 256
#define USER_ID 1         /* the user's participant id in a conference; others count up from 2 */
#define FRAME_NS 66000000 /* about one frame time at 15 frames a second */
#define SD_W 320
#define SD_H 240
#define MD_W 640
#define MD_H 360
#define PLAIN_COLOUR ((jint) 0xFF3060A0u) /* the remote picture before the call sent any frame */
#define AUDIO_FREQUENCY 16000
#define AUDIO_FRAME_LENGTH (AUDIO_FREQUENCY / 50) /* 20 ms */

enum { ST_NONE, ST_CONNECTED, ST_AUTHENTICATED, ST_LOST };

struct part { /* a conference participant */
	int id, myself, admin, video, hand, deaf, mute, locked;
	char uid[TEXT], name[TEXT];
};

struct call {
	int id;           /* 0: free slot */
	int conf;         /* 0, HOSTED_CONFERENCE or JOINED_CONFERENCE */
	char peer[TEXT];  /* the uid, pin or meeting point id it was made for; "" when not known */
	int active, ended, send_video, recv_video, out_hd, in_md, muted;
	long long started_us;
	long video_sent, video_recv;
	long long bytes_sent, bytes_recv;
	int nparts, next_part;
	struct part parts[MAX_PARTS];
};

struct frame { /* the last frame a call sent, as ARGB pixels */
	int call_id, w, h;
	uint32_t *px;
};

struct mp {
	char id[TEXT];    /* "": free slot */
	int created, type, start, end;
	char *title, *location; /* NULL stays null */
	int naccepted;
	char accepted[MAX_PARTS - 1][TEXT];
};

/* Everything the stand-in knows, guarded by mutex */
static struct {
	jobject rtcc;     /* global ref to the RtccImpl given to nInstall */
	int state, auth_data, background;
	char uid[TEXT], name[TEXT], version[TEXT];
	int presence;
	int nroster;
	char roster[MAX_ROSTER][TEXT];
	int last_call_id, current;
	struct call calls[MAX_CALLS];
	int last_mp;
	struct mp mps[MAX_MPS];
	struct frame video, share;
	/* settings, kept as given */
	char platform[TEXT], device[TEXT], app[TEXT], package[TEXT], oss_data[TEXT], domain[TEXT];
	char net_type[TEXT], carrier[TEXT], ack_uid[TEXT];
	int log_level, enc[3], enc_adv[3], dead_party, audio_freq, audio_len, audio_on, thumbnail_only;
	int ack_id, ack_flag;
	/* counters */
	long requests, calls_made, video_sent, video_recv, share_sent, share_recv;
	long long latency_us;
} S;

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;

/* Classes and method ids, cached at the first nInstall (other threads may not FindClass them) */
static struct {
	int ready;
	jclass bitmap, sparse, contact, mp_url, mp_control, mp_details;
	jobject argb_8888;
	jfieldID video_bitmaps, share_bitmap;
	jmethodID event_cb, call_cb, audio_cb, audio_frequency_cb, audio_frame_length_cb, video_cb,
		share_cb, conference_cb, meetingpoint_cb, data_cb, data_legacy_cb, inband_cb, pointer_cb,
		registration_cb, acd_queue_cb, acd_ready_cb, roster_cb, presence_cb;
	jmethodID create_bitmap, get_width, get_height, is_recycled, get_pixels, set_pixels,
		erase_color, sparse_get, sparse_put, contact_new, url_new, control_new, details_new;
} J;

static char dump_text[4096]; /* what nDumpStats hands out */

/* ---- helpers ---- */

static void lock(void) { pthread_mutex_lock(&mutex); }
static void unlock(void) { pthread_mutex_unlock(&mutex); }

static long long now_us(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* Ends a request: its answer time is the latency nGetNetworkLatency reports */
static void answered(long long t0) {
	long long t = now_us();
	lock();
	S.latency_us = t - t0;
	S.requests++;
	unlock();
}

static int failed(JNIEnv *env) { return (*env)->ExceptionCheck(env); }

static void drop(JNIEnv *env, jobject o) {
	if (o) (*env)->DeleteLocalRef(env, o);
}

/* Copies a Java string into buf (room for TEXT); null gives "" */
static void text(JNIEnv *env, jstring s, char *buf) {
	buf[0] = 0;
	if (!s || failed(env)) return;
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	if (!utf) return;
	snprintf(buf, TEXT, "%s", utf);
	(*env)->ReleaseStringUTFChars(env, s, utf);
}

/* A malloc'ed copy of a Java string; null gives NULL */
static char *dup_text(JNIEnv *env, jstring s) {
	if (!s || failed(env)) return NULL;
	const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = utf ? strdup(utf) : NULL;
	if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
	return copy;
}

static jstring jtext(JNIEnv *env, const char *s) {
	return s && !failed(env) ? (*env)->NewStringUTF(env, s) : NULL;
}

/* Setters keep what they are given, under the mutex */
static void keep_int(int *dst, int value) {
	lock();
	*dst = value;
	unlock();
}

static void keep_text(JNIEnv *env, jstring s, char *dst) {
	char t[TEXT];
	text(env, s, t);
	lock();
	memcpy(dst, t, TEXT);
	unlock();
}

/* A local ref to the stored RtccImpl, for the natives of the other classes */
static jobject engine(JNIEnv *env) {
	lock();
	jobject r = S.rtcc ? (*env)->NewLocalRef(env, S.rtcc) : NULL;
	unlock();
	return r;
}

/* Callbacks into RtccImpl. Once one has thrown, the rest are skipped and the exception stays
 * pending, so that Java sees it when the native call returns. */
static int can_call(JNIEnv *env, jobject r) { return r && J.ready && !failed(env); }

static void cb_i(JNIEnv *env, jobject r, jmethodID m, int a) {
	if (can_call(env, r)) (*env)->CallVoidMethod(env, r, m, a);
}

static void cb_ii(JNIEnv *env, jobject r, jmethodID m, int a, int b) {
	if (can_call(env, r)) (*env)->CallVoidMethod(env, r, m, a, b);
}

static void cb_event(JNIEnv *env, jobject r, int cmd, int param, const char *data) {
	if (!can_call(env, r)) return;
	jstring s = jtext(env, data);
	(*env)->CallVoidMethod(env, r, J.event_cb, cmd, param, s);
	drop(env, s);
}

static void cb_call(JNIEnv *env, jobject r, int cmd, int id, int param, const char *data) {
	if (!can_call(env, r)) return;
	jstring s = jtext(env, data);
	(*env)->CallVoidMethod(env, r, J.call_cb, cmd, id, param, s);
	drop(env, s);
}

/* Hands o (a local ref, dropped here) to jni_conferenceCB or jni_meetingpointCB */
static void cb_object(JNIEnv *env, jobject r, jmethodID m, int cmd, int param, jobject o) {
	if (o && can_call(env, r)) (*env)->CallVoidMethod(env, r, m, cmd, param, o);
	drop(env, o);
}

/* ---- the cache of classes and ids ---- */

static jclass global_class(JNIEnv *env, const char *name) {
	if (failed(env)) return NULL;
	jclass local = (*env)->FindClass(env, name);
	if (!local) return NULL;
	jclass global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
	return c && !failed(env) ? (*env)->GetMethodID(env, c, name, sig) : NULL;
}

static jfieldID field(JNIEnv *env, jclass c, const char *name, const char *sig) {
	return c && !failed(env) ? (*env)->GetFieldID(env, c, name, sig) : NULL;
}

static int cache(JNIEnv *env, jobject rtcc) {
	jclass r = (*env)->GetObjectClass(env, rtcc);
	J.event_cb = method(env, r, "jni_eventCB", "(IILjava/lang/String;)V");
	J.call_cb = method(env, r, "jni_callCB", "(IIILjava/lang/String;)V");
	J.audio_cb = method(env, r, "jni_audioCB", "(Z)V");
	J.audio_frequency_cb = method(env, r, "jni_audioFrequencyCB", "(I)V");
	J.audio_frame_length_cb = method(env, r, "jni_audioFrameLengthCB", "(I)V");
	J.video_cb = method(env, r, "jni_videoCB", "(II)V");
	J.share_cb = method(env, r, "jni_shareCB", "(II)V");
	J.conference_cb = method(env, r, "jni_conferenceCB", "(IILjava/lang/Object;)V");
	J.meetingpoint_cb = method(env, r, "jni_meetingpointCB", "(IILjava/lang/Object;)V");
	J.data_cb = method(env, r, "jni_dataChannelCB", "(IIIILjava/lang/String;[B)V");
	J.data_legacy_cb = method(env, r, "jni_dataChannelCB", "(IILjava/lang/String;I[B)V");
	J.inband_cb = method(env, r, "jni_inbandDataChannelCB", "([B)V");
	J.pointer_cb = method(env, r, "jni_pointerCB", "(FFI)V");
	J.registration_cb = method(env, r, "jni_userRegistrationCB", "(II)V");
	J.acd_queue_cb = method(env, r, "jni_acdQueueCB", "(II)V");
	J.acd_ready_cb = method(env, r, "jni_acdReadyCB", "(Ljava/lang/String;)V");
	J.roster_cb = method(env, r, "jni_rosterCB", "(II)V");
	J.presence_cb = method(env, r, "jni_presenceCB", "(IIILjava/lang/String;Z)V");
	J.video_bitmaps = field(env, r, "jni_videoBitmaps", "Landroid/util/SparseArray;");
	J.share_bitmap = field(env, r, "jni_screenShareBitmap", "Landroid/graphics/Bitmap;");
	(*env)->DeleteLocalRef(env, r);

	J.bitmap = global_class(env, "android/graphics/Bitmap");
	if (J.bitmap && !failed(env))
		J.create_bitmap = (*env)->GetStaticMethodID(env, J.bitmap, "createBitmap",
			"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	J.get_width = method(env, J.bitmap, "getWidth", "()I");
	J.get_height = method(env, J.bitmap, "getHeight", "()I");
	J.is_recycled = method(env, J.bitmap, "isRecycled", "()Z");
	J.get_pixels = method(env, J.bitmap, "getPixels", "([IIIIIII)V");
	J.set_pixels = method(env, J.bitmap, "setPixels", "([IIIIIII)V");
	J.erase_color = method(env, J.bitmap, "eraseColor", "(I)V");
	jclass config = failed(env) ? NULL : (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	if (config) {
		jfieldID argb = (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
		jobject value = argb ? (*env)->GetStaticObjectField(env, config, argb) : NULL;
		J.argb_8888 = value ? (*env)->NewGlobalRef(env, value) : NULL;
		drop(env, value);
		drop(env, config);
	}
	J.sparse = global_class(env, "android/util/SparseArray");
	J.sparse_get = method(env, J.sparse, "get", "(I)Ljava/lang/Object;");
	J.sparse_put = method(env, J.sparse, "put", "(ILjava/lang/Object;)V");
	J.contact = global_class(env, "net/midanex/sdk/impl/ContactImpl");
	J.contact_new = method(env, J.contact, "<init>", "(ILjava/lang/String;Ljava/lang/String;ZZZZZZZZZ)V");
	J.mp_url = global_class(env, "net/midanex/sdk/impl/MeetingPointUrl");
	J.url_new = method(env, J.mp_url, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	J.mp_control = global_class(env, "net/midanex/sdk/impl/MeetingPointControl");
	J.control_new = method(env, J.mp_control, "<init>", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	J.mp_details = global_class(env, "net/midanex/sdk/impl/MeetingPointDetails");
	J.details_new = method(env, J.mp_details, "<init>",
		"(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;II)V");
	J.ready = !failed(env);
	return J.ready;
}

/* ---- state ---- */

/* Forgets everything (mutex held); the caller deals with S.rtcc first */
static void reset(void) {
	free(S.video.px);
	free(S.share.px);
	for (int i = 0; i < MAX_MPS; i++) {
		free(S.mps[i].title);
		free(S.mps[i].location);
	}
	memset(&S, 0, sizeof S);
}

static const char *user_name(void) { return S.name[0] ? S.name : S.uid; }

static int is_user(const char *uid) { return S.uid[0] && strcmp(uid, S.uid) == 0; }

static struct call *find_call(int id) {
	struct call *c = id > 0 ? &S.calls[id % MAX_CALLS] : NULL;
	return c && c->id == id ? c : NULL;
}

/* A new call record (mutex held); id 0 takes the next id */
static struct call *new_call(int id, int conf, const char *peer) {
	if (id == 0) id = ++S.last_call_id;
	else if (id > S.last_call_id) S.last_call_id = id;
	struct call *c = &S.calls[id % MAX_CALLS];
	if (c->id && S.current == c->id) S.current = 0;
	memset(c, 0, sizeof *c);
	c->id = id;
	c->conf = conf;
	snprintf(c->peer, TEXT, "%s", peer);
	return c;
}

/* Ends a call (mutex held); tells whether it was running */
static int end_call(struct call *c) {
	int was_active = c->active;
	c->active = 0;
	c->ended = 1;
	if (S.current == c->id) S.current = 0;
	return was_active;
}

static struct mp *find_mp(const char *id, int make) {
	struct mp *free_slot = NULL;
	for (int i = 0; i < MAX_MPS; i++) {
		if (!S.mps[i].id[0]) {
			if (!free_slot) free_slot = &S.mps[i];
		} else if (strcmp(S.mps[i].id, id) == 0) {
			return &S.mps[i];
		}
	}
	if (!make || !free_slot || !id[0]) return NULL;
	snprintf(free_slot->id, TEXT, "%s", id);
	return free_slot;
}

/* Adds a participant (mutex held); NULL when there already or full */
static struct part *add_part(struct call *c, const char *uid) {
	for (int i = 0; i < c->nparts; i++)
		if (strcmp(c->parts[i].uid, uid) == 0) return NULL;
	if (c->nparts == MAX_PARTS) return NULL;
	struct part *p = &c->parts[c->nparts++];
	memset(p, 0, sizeof *p);
	p->id = ++c->next_part;
	snprintf(p->uid, TEXT, "%s", uid);
	snprintf(p->name, TEXT, "%s", uid); /* the stand-in knows no other party's name */
	return p;
}

/* Fills a conference as it starts (mutex held): the user, then the uids accepted so far */
static void join_conference(struct call *c) {
	struct part *me = add_part(c, S.uid);
	me->myself = 1;
	me->admin = c->conf == HOSTED_CONFERENCE;
	struct mp *m = find_mp(c->peer, 0);
	for (int i = 0; m && i < m->naccepted; i++) add_part(c, m->accepted[i]);
}

/* Copies the participants as they are now (mutex held) */
static int snapshot(const struct call *c, struct part *out) {
	for (int i = 0; i < c->nparts; i++) {
		out[i] = c->parts[i];
		out[i].video = out[i].myself ? c->send_video : c->recv_video;
		if (out[i].myself) snprintf(out[i].name, TEXT, "%s", user_name());
	}
	return c->nparts;
}

/* Id of the remote party whose video is shown: 0 in a one-to-one call, else the first other
 * participant, -1 when there is none (mutex held) */
static int remote_id(const struct call *c) {
	if (!c->conf) return 0;
	for (int i = 0; i < c->nparts; i++)
		if (!c->parts[i].myself) return c->parts[i].id;
	return -1;
}

/* ---- Java objects ---- */

static jobject contact(JNIEnv *env, const struct part *p) {
	if (!J.ready || failed(env)) return NULL;
	jstring uid = jtext(env, p->uid), name = jtext(env, p->name);
	jobject o = failed(env) ? NULL : (*env)->NewObject(env, J.contact, J.contact_new, p->id, uid, name,
		p->myself, p->hand, p->deaf, p->mute, p->admin, 0, p->video, 0, p->locked);
	drop(env, uid);
	drop(env, name);
	return o;
}

static void send_participants(JNIEnv *env, jobject r, int call_id, const struct part *p, int n) {
	if (!can_call(env, r)) return;
	jobjectArray list = (*env)->NewObjectArray(env, n, J.contact, NULL);
	for (int i = 0; list && i < n; i++) {
		jobject o = contact(env, &p[i]);
		if (!o) break;
		(*env)->SetObjectArrayElement(env, list, i, o);
		drop(env, o);
	}
	cb_object(env, r, J.conference_cb, PARTICIPANTS, call_id, list);
}

static void send_floor(JNIEnv *env, jobject r, int call_id, const struct part *p, int n) {
	jint ids[MAX_PARTS];
	if (!can_call(env, r)) return;
	for (int i = 0; i < n; i++) ids[i] = p[i].id;
	jintArray floor = (*env)->NewIntArray(env, n);
	if (floor) (*env)->SetIntArrayRegion(env, floor, 0, n, ids);
	cb_object(env, r, J.conference_cb, FLOOR_LIST, call_id, floor);
}

static jobject three_strings(JNIEnv *env, jclass c, jmethodID init, const char *a, const char *b, const char *d) {
	if (!J.ready || failed(env)) return NULL;
	jstring sa = jtext(env, a), sb = jtext(env, b), sd = jtext(env, d);
	jobject o = failed(env) ? NULL : (*env)->NewObject(env, c, init, sa, sb, sd);
	drop(env, sa);
	drop(env, sb);
	drop(env, sd);
	return o;
}

static jobject mp_url(JNIEnv *env, const char *id) {
	char host[TEXT + 64], attendee[TEXT + 64];
	snprintf(host, sizeof host, "https://meet.invalid/host/%s", id);
	snprintf(attendee, sizeof attendee, "https://meet.invalid/join/%s", id);
	return three_strings(env, J.mp_url, J.url_new, id, host, attendee);
}

/* Answers a config command with the meeting point's URLs, or on the error path when unknown */
static void mp_reply(JNIEnv *env, jobject r, int found, int command, const char *id) {
	char message[TEXT + 64];
	snprintf(message, sizeof message, "no meeting point %s", id);
	if (found) cb_object(env, r, J.meetingpoint_cb, CONFIG, command, mp_url(env, id));
	else cb_object(env, r, J.meetingpoint_cb, CONFIG, SERVER_ERROR | command, jtext(env, message));
}

/* ---- RtccImpl: the engine ---- */

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nInstall(JNIEnv *env, jobject thiz,
	jint major, jint minor, jint revision, jstring sdk, jint level) {
	long long t0 = now_us();
	char build[TEXT];
	if (!J.ready && !cache(env, thiz)) return;
	text(env, sdk, build);
	jobject global = (*env)->NewGlobalRef(env, thiz);
	lock();
	jobject old = S.rtcc;
	reset();
	S.rtcc = global;
	S.state = ST_CONNECTED;
	S.log_level = level;
	snprintf(S.version, TEXT, "%d.%d.%d:%.200s", major, minor, revision, build);
	unlock();
	if (old) (*env)->DeleteGlobalRef(env, old);
	cb_event(env, thiz, CONNECTION_STATUS, CONNECTED, NULL);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nDestroy(JNIEnv *env, jobject thiz) {
	lock();
	jobject old = S.rtcc;
	reset();
	unlock();
	if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nSetStartupDetails(JNIEnv *env, jobject thiz,
	jstring platform, jstring device, jstring app) {
	keep_text(env, platform, S.platform);
	keep_text(env, device, S.device);
	keep_text(env, app, S.app);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nSetOssData(JNIEnv *env, jobject thiz,
	jstring package, jstring data, jstring domain) {
	keep_text(env, package, S.package);
	keep_text(env, data, S.oss_data);
	keep_text(env, domain, S.domain);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nSetLoggerLevel(JNIEnv *env, jobject thiz, jint level) {
	keep_int(&S.log_level, level);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nVideoOverrideEncodingParameters(JNIEnv *env,
	jobject thiz, jint max_fps, jint max_bitrate, jint divider) {
	keep_int(&S.enc[0], max_fps);
	keep_int(&S.enc[1], max_bitrate);
	keep_int(&S.enc[2], divider);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nVideoOverrideEncodingParametersAdvanced(JNIEnv *env,
	jobject thiz, jint complexity, jint bitrate, jint allocation) {
	keep_int(&S.enc_adv[0], complexity);
	keep_int(&S.enc_adv[1], bitrate);
	keep_int(&S.enc_adv[2], allocation);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nStartAudio(JNIEnv *env, jclass cls,
	jint frequency, jint frame_length) {
	keep_int(&S.audio_freq, frequency);
	keep_int(&S.audio_len, frame_length);
	keep_int(&S.audio_on, 1);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nStopAudio(JNIEnv *env, jclass cls) {
	keep_int(&S.audio_on, 0);
}

/* The signed-in uid is the uid, or the pin; with_data tells whether AUTHENTICATED carries it */
static void sign_in(JNIEnv *env, jobject thiz, jstring id, int with_data) {
	long long t0 = now_us();
	char uid[TEXT];
	text(env, id, uid);
	lock();
	memcpy(S.uid, uid, TEXT);
	S.auth_data = with_data;
	S.state = ST_AUTHENTICATED;
	unlock();
	cb_event(env, thiz, CONNECTION_STATUS, AUTHENTICATED, with_data ? uid : NULL);
	cb_ii(env, thiz, J.registration_cb, REGISTERED, 0);
	answered(t0);
}

/* A token names no uid: here the token itself stands for the user's uid. */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nAuthenticateInternal(JNIEnv *env, jobject thiz,
	jstring app_id, jstring token, jint device_type, jint install_id) {
	sign_in(env, thiz, token, 0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nAuthenticateExternal(JNIEnv *env, jobject thiz,
	jstring app_id, jstring uid, jstring suffix, jint device_type, jint install_id) {
	sign_in(env, thiz, uid, 1);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nAuthenticateSixDigits(JNIEnv *env, jobject thiz,
	jstring app_id, jstring pin, jstring suffix, jint device_type, jint install_id) {
	sign_in(env, thiz, pin, 1);
}

/* Only an authenticated session is answered; from any other state disconnect() tears down alone */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nDisconnect(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	lock();
	int signed_in = S.state == ST_AUTHENTICATED;
	if (signed_in) S.state = ST_CONNECTED;
	unlock();
	if (signed_in) {
		cb_event(env, thiz, CONNECTION_STATUS, DISCONNECTED, NULL);
		cb_ii(env, thiz, J.registration_cb, UNREGISTERED, 0);
	}
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nGoToBackground(JNIEnv *env, jobject thiz) {
	keep_int(&S.background, 1);
}

/* The link drops: a running call ends, then the network is lost */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nBrutalDisconnect(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	lock();
	struct call *c = find_call(S.current);
	int id = c ? c->id : 0;
	if (c) end_call(c);
	int lost = S.state == ST_AUTHENTICATED;
	if (lost) S.state = ST_LOST;
	unlock();
	if (id) {
		cb_call(env, thiz, CALL_STATUS, id, ENDED_LOCAL, NULL);
		cb_i(env, thiz, J.audio_cb, 0);
	}
	if (lost) cb_event(env, thiz, CONNECTION_STATUS, DISCONNECTED, NULL);
	answered(t0);
}

/* Back after a lost link: signed in again, with the same data as at sign-in */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nGoToForeground(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	char uid[TEXT];
	lock();
	S.background = 0;
	int back = S.state == ST_LOST;
	if (back) S.state = ST_AUTHENTICATED;
	int with_data = S.auth_data;
	memcpy(uid, S.uid, TEXT);
	unlock();
	if (back) cb_event(env, thiz, CONNECTION_STATUS, AUTHENTICATED, with_data ? uid : NULL);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nSetDisplayName(JNIEnv *env, jobject thiz, jstring name) {
	keep_text(env, name, S.name);
}

/* Only the signed-in user is online */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nGetStatus(JNIEnv *env, jobject thiz, jstring contact) {
	long long t0 = now_us();
	char uid[TEXT];
	text(env, contact, uid);
	lock();
	int online = S.state == ST_AUTHENTICATED && is_user(uid);
	unlock();
	cb_event(env, thiz, STATUS, online, uid);
	answered(t0);
}

/* ---- calls ---- */

static void create_call(JNIEnv *env, jobject r, jstring to, int param) {
	long long t0 = now_us();
	char peer[TEXT];
	text(env, to, peer);
	lock();
	int conf = param == HOSTED_CONFERENCE || param == JOINED_CONFERENCE ? param : 0;
	int id = new_call(0, conf, peer)->id;
	S.calls_made++;
	unlock();
	cb_call(env, r, NEW_CALL, id, param, peer);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCreateCall(JNIEnv *env, jobject thiz, jstring uid) {
	create_call(env, thiz, uid, 0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCreateCallExternal(JNIEnv *env, jobject thiz, jstring uid) {
	create_call(env, thiz, uid, 0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCreateCallSixDigits(JNIEnv *env, jobject thiz, jstring pin) {
	create_call(env, thiz, pin, SIX_DIGITS);
}

/* The remote party picks up: statuses, call detail, audio, video, and a conference's lists */
static void answer_start(JNIEnv *env, jobject r, int id, const char *peer, int video, int hd,
	const struct part *parts, int n) {
	char sip[TEXT + 64];
	if (peer[0]) snprintf(sip, sizeof sip, "sip:%s@standin.invalid", peer);
	else snprintf(sip, sizeof sip, "sip:call%d@standin.invalid", id);
	cb_call(env, r, CALL_STATUS, id, PROCEEDING, NULL);
	cb_call(env, r, CALL_STATUS, id, RINGING, NULL);
	cb_call(env, r, CALL_STATUS, id, ACTIVE, NULL);
	cb_call(env, r, CALL_STATUS, id, ACTIVE_DRIVER, NULL);
	cb_call(env, r, CALL_DETAIL, id, 0, sip);
	cb_i(env, r, J.audio_frequency_cb, AUDIO_FREQUENCY);
	cb_i(env, r, J.audio_frame_length_cb, AUDIO_FRAME_LENGTH);
	cb_i(env, r, J.audio_cb, 1);
	cb_ii(env, r, J.video_cb, VIDEO_START, video ? BOTH : RECEIVE);
	if (hd) cb_ii(env, r, J.video_cb, VIDEO_PROFILE_CHANGED, VIDEO_PROFILE_HD);
	if (n) {
		send_participants(env, r, id, parts, n);
		send_floor(env, r, id, parts, n);
	}
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_impl_CallImpl_nCallSendControl(JNIEnv *env, jobject thiz,
	jint code, jint id) {
	long long t0 = now_us();
	struct part parts[MAX_PARTS];
	char peer[TEXT];
	int n = 0, ok = 1, active, was_active = 0, hd = 0, video = 0;
	if (id <= 0) return JNI_FALSE;
	lock();
	struct call *c = find_call(id);
	if (!c) /* a call that a test announced through jni_callCB: the stand-in takes it up */
		c = new_call(id, 0, "");
	memcpy(peer, c->peer, TEXT);
	active = c->active;
	if (c->ended) {
		ok = 0;
	} else if (code == CC_START || code == CC_STARTNOVIDEO) {
		c->active = 1;
		c->send_video = video = code == CC_START;
		c->recv_video = 1;
		if (!c->started_us) c->started_us = now_us();
		S.current = id;
		hd = c->out_hd;
		if (c->conf && c->nparts == 0) join_conference(c);
		n = c->conf ? snapshot(c, parts) : 0;
	} else if (code == CC_STOP) {
		was_active = end_call(c);
	} else if (code == CC_PROFILEHD || code == CC_PROFILESD) {
		c->out_hd = code == CC_PROFILEHD;
		if (!c->out_hd) c->in_md = 0;
	} else if (code == CC_PROFILEMD) {
		c->in_md = 1;
	} else if (!active) {
		ok = 0; /* video, share and recording need a running call */
	} else if (code == CC_STARTVIDEO || code == CC_STOPVIDEO) {
		c->send_video = code == CC_STARTVIDEO;
	}
	unlock();

	jobject r = ok ? engine(env) : NULL; /* no answer when r is NULL */
	if (code == CC_START || code == CC_STARTNOVIDEO) {
		answer_start(env, r, id, peer, video, hd, parts, n);
	} else if (code == CC_STOP) {
		cb_call(env, r, CALL_STATUS, id, ENDED_LOCAL, NULL);
		if (was_active) cb_i(env, r, J.audio_cb, 0);
	} else if ((code == CC_PROFILEHD || code == CC_PROFILESD) && active) {
		cb_ii(env, r, J.video_cb, VIDEO_PROFILE_CHANGED, code == CC_PROFILEHD ? VIDEO_PROFILE_HD : VIDEO_PROFILE_SD);
	} else if (code == CC_STARTVIDEO || code == CC_STOPVIDEO) {
		cb_ii(env, r, J.video_cb, code == CC_STARTVIDEO ? VIDEO_START : VIDEO_STOP, SEND);
	} else if (code == CC_STARTSHARE || code == CC_STOPSHARE) {
		cb_ii(env, r, J.share_cb, code == CC_STARTSHARE ? SHARE_START : SHARE_STOP, SEND);
	} else if (code == CC_STOPRECORD || code == CC_PAUSERECORD || code == CC_RESUMERECORD) {
		cb_call(env, r, CALL_STATUS, id, code == CC_RESUMERECORD ? RECORDING_STARTED : RECORDING_STOPPED, NULL);
	}
	drop(env, r);
	answered(t0);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Sets the flag a conference control names; 0 for a code that names none */
static int set_flag(struct part *p, int code) {
	switch (code) {
	case CONF_HANDUP: case CONF_HANDDOWN:
		p->hand = code == CONF_HANDUP;
		return 1;
	case CONF_MUTE: case CONF_MUTEALL: case CONF_UNMUTE: case CONF_UNMUTEALL:
		p->mute = code == CONF_MUTE || code == CONF_MUTEALL;
		return 1;
	case CONF_DEAFEN: case CONF_DEAFENALL: case CONF_UNDEAFEN: case CONF_UNDEAFENALL:
		p->deaf = code == CONF_DEAFEN || code == CONF_DEAFENALL;
		return 1;
	case CONF_LOCK_SPEAKER: case CONF_UNLOCK_SPEAKER:
		p->locked = code == CONF_LOCK_SPEAKER;
		return 1;
	}
	return 0;
}

/* On the current conference: the *ALL codes change every other participant, KICK removes one,
 * the other codes change the participant named, -1 naming the user itself */
JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_impl_CallImpl_nConfSendControl(JNIEnv *env, jobject thiz,
	jint code, jint pid) {
	long long t0 = now_us();
	struct part parts[MAX_PARTS];
	int changed[MAX_PARTS] = {0};
	int n = 0, id = 0, kicked = 0, done = 0;
	int all = code == CONF_MUTEALL || code == CONF_UNMUTEALL || code == CONF_DEAFENALL || code == CONF_UNDEAFENALL;
	int target = pid == -1 ? USER_ID : pid;
	lock();
	struct call *c = find_call(S.current);
	if (c && c->conf) {
		id = c->id;
		for (int i = 0; i < c->nparts && !kicked; i++) {
			struct part *p = &c->parts[i];
			if (code == CONF_KICK && p->id == pid && !p->myself) {
				memmove(p, p + 1, (c->nparts - i - 1) * sizeof *p);
				c->nparts--;
				kicked = 1;
			} else if (all ? !p->myself : p->id == target) {
				changed[i] = set_flag(p, code);
				done |= changed[i];
			}
		}
		n = snapshot(c, parts);
	}
	unlock();
	jobject r = engine(env);
	if (kicked) send_participants(env, r, id, parts, n);
	for (int i = 0; i < n; i++)
		if (changed[i]) cb_object(env, r, J.conference_cb, PARTICIPANT, id, contact(env, &parts[i]));
	drop(env, r);
	answered(t0);
	return kicked || done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_impl_CallImpl_nConfThumbnailOnly(JNIEnv *env, jobject thiz, jboolean on) {
	keep_int(&S.thumbnail_only, on);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_midanex_sdk_impl_CallImpl_nStartRecording(JNIEnv *env, jobject thiz,
	jstring reference) {
	long long t0 = now_us();
	lock();
	struct call *c = find_call(S.current);
	int id = c ? c->id : 0;
	unlock();
	jobject r = engine(env);
	if (id) cb_call(env, r, CALL_STATUS, id, RECORDING_STARTED, NULL);
	drop(env, r);
	answered(t0);
	return id ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_net_midanex_sdk_impl_CallImpl_nGetMyIdInCall(JNIEnv *env, jobject thiz) {
	return USER_ID;
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nCallSetMute(JNIEnv *env, jobject thiz, jint id, jboolean mute) {
	lock();
	struct call *c = find_call(id);
	if (c) c->muted = mute;
	unlock();
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nCallSetNetworkInfo(JNIEnv *env, jobject thiz,
	jstring type, jstring carrier) {
	keep_text(env, type, S.net_type);
	keep_text(env, carrier, S.carrier);
}

/* The peer mirrors the pointer */
static void pointer(JNIEnv *env, float x, float y, int flag) {
	long long t0 = now_us();
	jobject r = engine(env);
	if (can_call(env, r)) (*env)->CallVoidMethod(env, r, J.pointer_cb, x, y, flag);
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nSendSharePointerPosition(JNIEnv *env, jobject thiz,
	jfloat x, jfloat y, jboolean press) {
	pointer(env, x, y, press ? 1 : 0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nSendSharePointerPositionWithFlag(JNIEnv *env,
	jobject thiz, jfloat x, jfloat y, jint flag) {
	pointer(env, x, y, flag);
}

/* ---- frames ---- */

/* Keeps the last frame a call sent; px is handed over */
static void keep_frame(int share, int call_id, uint32_t *px, int w, int h, long long bytes) {
	lock();
	struct frame *f = share ? &S.share : &S.video;
	uint32_t *old = f->px;
	f->px = px;
	f->w = w;
	f->h = h;
	f->call_id = call_id;
	struct call *c = find_call(call_id);
	if (share) {
		S.share_sent++;
	} else {
		S.video_sent++;
		if (c) {
			c->video_sent++;
			c->bytes_sent += bytes;
		}
	}
	unlock();
	free(old);
}

/* Reads the top-left w x h pixels of a bitmap; w, h <= 0 read it whole */
static void send_bitmap(JNIEnv *env, int share, int call_id, jobject bitmap, int w, int h) {
	if (!bitmap || failed(env)) return;
	int bw = (*env)->CallIntMethod(env, bitmap, J.get_width);
	int bh = failed(env) ? 0 : (*env)->CallIntMethod(env, bitmap, J.get_height);
	if (w <= 0 || w > bw) w = bw;
	if (h <= 0 || h > bh) h = bh;
	if (w <= 0 || h <= 0 || failed(env)) return;
	jintArray pixels = (*env)->NewIntArray(env, w * h);
	uint32_t *px = NULL;
	if (pixels) (*env)->CallVoidMethod(env, bitmap, J.get_pixels, pixels, 0, w, 0, 0, w, h);
	if (pixels && !failed(env) && (px = malloc((size_t) w * h * sizeof *px)))
		(*env)->GetIntArrayRegion(env, pixels, 0, w * h, (jint *) px);
	drop(env, pixels);
	if (px) keep_frame(share, call_id, px, w, h, (long long) w * h * 4);
}

/* rotation and screen orientation are not applied: the peer mirrors the frame as given */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCallSendVideoFrameARGB(JNIEnv *env, jobject thiz,
	jint call_id, jobject bitmap, jint rotation, jint orientation) {
	send_bitmap(env, 0, call_id, bitmap, 0, 0);
}

/* NV21 or the like: the Y plane comes first and becomes grey */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCallSendVideoFrameYUV(JNIEnv *env, jobject thiz,
	jint call_id, jbyteArray bytes, jint w, jint h, jint rotation) {
	if (!bytes || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, bytes) < w * h) return;
	size_t n = (size_t) w * h;
	uint32_t *px = malloc(n * sizeof *px);
	jbyte *y = px ? (*env)->GetByteArrayElements(env, bytes, NULL) : NULL;
	if (!y) {
		free(px);
		return;
	}
	for (size_t i = 0; i < n; i++) {
		uint32_t v = (uint8_t) y[i];
		px[i] = 0xFF000000u | v << 16 | v << 8 | v;
	}
	(*env)->ReleaseByteArrayElements(env, bytes, y, JNI_ABORT);
	keep_frame(0, call_id, px, w, h, (long long) n * 3 / 2);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nCallSendScreenShareFrameAsBitmap(JNIEnv *env,
	jobject thiz, jint id, jobject bitmap) {
	send_bitmap(env, 1, id, bitmap, 0, 0);
}

/* The bitmap is as wide as the row stride: only the width x height picture is the frame */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nCallSendScreenShareFrameAsBitmapOverride(JNIEnv *env,
	jobject thiz, jint id, jobject bitmap, jint w, jint h, jint row_stride) {
	send_bitmap(env, 1, id, bitmap, w, h);
}

/* The frame scaled nearest-neighbour to w x h */
static uint32_t *scaled(const struct frame *f, int w, int h) {
	uint32_t *px = malloc((size_t) w * h * sizeof *px);
	for (int y = 0; px && y < h; y++) {
		const uint32_t *row = f->px + (size_t) ((long long) y * f->h / h) * f->w;
		for (int x = 0; x < w; x++) px[(size_t) y * w + x] = row[(long long) x * f->w / w];
	}
	return px;
}

/* Whether a bitmap can take a w x h frame as it is */
static int fits(JNIEnv *env, jobject bitmap, int w, int h) {
	return !(*env)->CallBooleanMethod(env, bitmap, J.is_recycled) && !failed(env)
		&& (*env)->CallIntMethod(env, bitmap, J.get_width) == w && !failed(env)
		&& (*env)->CallIntMethod(env, bitmap, J.get_height) == h && !failed(env);
}

/* Fills (or makes) the w x h bitmap for id: in rtcc.jni_videoBitmaps, or jni_screenShareBitmap
 * for share. px NULL gives the plain colour. A bitmap the app recycled meanwhile makes this
 * frame fail quietly (the exception is cleared): the next one gets a fresh bitmap. */
static int put_bitmap(JNIEnv *env, jobject rtcc, int share, int id, int w, int h, const uint32_t *px) {
	jobject list = share ? NULL : (*env)->GetObjectField(env, rtcc, J.video_bitmaps);
	jobject bitmap = NULL;
	int ok = 0;
	if (share) bitmap = (*env)->GetObjectField(env, rtcc, J.share_bitmap);
	else if (list) bitmap = (*env)->CallObjectMethod(env, list, J.sparse_get, id);
	if (bitmap && !failed(env) && !fits(env, bitmap, w, h)) {
		drop(env, bitmap);
		bitmap = NULL;
	}
	if (!bitmap && (share || list) && !failed(env))
		bitmap = (*env)->CallStaticObjectMethod(env, J.bitmap, J.create_bitmap, w, h, J.argb_8888);
	if (bitmap && !failed(env)) {
		if (px) {
			jintArray pixels = (*env)->NewIntArray(env, w * h);
			if (pixels) {
				(*env)->SetIntArrayRegion(env, pixels, 0, w * h, (const jint *) px);
				(*env)->CallVoidMethod(env, bitmap, J.set_pixels, pixels, 0, w, 0, 0, w, h);
			}
			drop(env, pixels);
		} else {
			(*env)->CallVoidMethod(env, bitmap, J.erase_color, PLAIN_COLOUR);
		}
	}
	if (bitmap && !failed(env)) {
		if (share) (*env)->SetObjectField(env, rtcc, J.share_bitmap, bitmap);
		else (*env)->CallVoidMethod(env, list, J.sparse_put, id, bitmap);
		ok = !failed(env);
	}
	drop(env, bitmap);
	drop(env, list);
	if (failed(env)) (*env)->ExceptionClear(env);
	return ok;
}

/* Waits about one frame time, then renders what the remote party sends back: the last frame the
 * call sent, mirrored. Video needs a call that receives video, share only a running call (a
 * remote share is announced by tests, which the stand-in can't see). */
static int pull_frame(JNIEnv *env, jobject thiz, int share) {
	struct timespec wait = {0, FRAME_NS};
	nanosleep(&wait, NULL);
	int id = -1, w = 0, h = 0;
	uint32_t *px = NULL;
	lock();
	struct call *c = find_call(S.current);
	struct frame *f = share ? &S.share : &S.video;
	int have = c && f->px && f->call_id == c->id;
	if (c && c->active && share) {
		id = 0;
		w = have ? f->w : SD_W;
		h = have ? f->h : SD_H;
		S.share_recv++;
	} else if (c && c->active && c->recv_video) {
		id = remote_id(c);
		w = c->in_md ? MD_W : SD_W;
		h = c->in_md ? MD_H : SD_H;
	}
	if (id >= 0 && !share) {
		S.video_recv++;
		c->video_recv++;
		c->bytes_recv += (long long) w * h * 4;
	}
	if (id >= 0 && have) px = scaled(f, w, h);
	unlock();
	if (id >= 0 && !put_bitmap(env, thiz, share, id, w, h, px)) id = -1;
	free(px);
	return id;
}

JNIEXPORT jint JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCallGetVideoFrame(JNIEnv *env, jobject thiz) {
	return pull_frame(env, thiz, 0);
}

JNIEXPORT jint JNICALL Java_net_midanex_sdk_impl_RtccImpl_nCallGetShareFrame(JNIEnv *env, jobject thiz) {
	return pull_frame(env, thiz, 1);
}

/* ---- stats ---- */

static void set_field(JNIEnv *env, jobject o, const char *name, const char *sig, double value) {
	if (failed(env)) return;
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);
	if (f && sig[0] == 'I') (*env)->SetIntField(env, o, f, (jint) value);
	else if (f && sig[0] == 'J') (*env)->SetLongField(env, o, f, (jlong) value);
	else if (f) (*env)->SetFloatField(env, o, f, (jfloat) value);
	drop(env, c);
}

/* Call.Stats of the current call: frame sizes, frame rates and raw throughput (bits a second)
 * from the frames sent and received since it became active. Loss, jitter and cpu stay 0. */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_CallImpl_nGetCallStats(JNIEnv *env, jclass cls, jobject stats) {
	struct timespec t;
	int w_out = 0, h_out = 0, w_in = 0, h_in = 0;
	double secs = 0, sent = 0, recv = 0, bytes_sent = 0, bytes_recv = 0;
	if (!stats) return;
	clock_gettime(CLOCK_REALTIME, &t);
	lock();
	struct call *c = find_call(S.current);
	if (c && c->active) {
		secs = (now_us() - c->started_us) / 1e6;
		if (S.video.px && S.video.call_id == c->id) {
			w_out = S.video.w;
			h_out = S.video.h;
		}
		if (c->recv_video) {
			w_in = c->in_md ? MD_W : SD_W;
			h_in = c->in_md ? MD_H : SD_H;
		}
		sent = c->video_sent;
		recv = c->video_recv;
		bytes_sent = c->bytes_sent;
		bytes_recv = c->bytes_recv;
	}
	unlock();
	if (secs <= 0) secs = 1;
	set_field(env, stats, "timestamp", "J", t.tv_sec * 1000.0 + t.tv_nsec / 1000000);
	set_field(env, stats, "videoWidthOut", "I", w_out);
	set_field(env, stats, "videoHeightOut", "I", h_out);
	set_field(env, stats, "videoWidthIn", "I", w_in);
	set_field(env, stats, "videoHeightIn", "I", h_in);
	set_field(env, stats, "videoIpThroughputOut", "J", bytes_sent * 8 / secs);
	set_field(env, stats, "videoIpThroughputIn", "J", bytes_recv * 8 / secs);
	set_field(env, stats, "videoRateOut", "F", sent / secs);
	set_field(env, stats, "videoRateIn", "F", recv / secs);
	set_field(env, stats, "videoGrabRate", "F", sent / secs);
}

JNIEXPORT jlong JNICALL Java_net_midanex_sdk_impl_StatsImpl_nGetNetworkLatency(JNIEnv *env, jclass cls) {
	lock();
	long long us = S.latency_us;
	unlock();
	return us;
}

JNIEXPORT jstring JNICALL Java_net_midanex_sdk_impl_StatsImpl_nGetRealtimePlatformName(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "standin");
}

/* The counters and kept settings as text, in a buffer that stays valid (a later dump rewrites it) */
JNIEXPORT jobject JNICALL Java_net_midanex_sdk_impl_StatsImpl_nDumpStats(JNIEnv *env, jclass cls) {
	lock();
	struct call *c = find_call(S.current);
	int n = snprintf(dump_text, sizeof dump_text,
		"platform standin\nengine %s\nuser %s\ndisplay name %s\npresence %d\nroster %d\n"
		"requests %ld\nlatency us %lld\ncalls %ld\ncurrent call %d muted %d\nbackground %d\n"
		"video frames sent %ld received %ld\nshare frames sent %ld received %ld\n"
		"startup %s | %s | %s\noss %s | %s | %s\nlog level %d\n"
		"encoding %d %d %d\nencoding advanced %d %d %d\ndead party timeout %d\n"
		"audio %d %d %s\nthumbnail only %d\nnetwork %s | %s\nlast ack %s %d %d\n",
		S.version, S.uid, user_name(), S.presence, S.nroster,
		S.requests, S.latency_us, S.calls_made, S.current, c ? c->muted : 0, S.background,
		S.video_sent, S.video_recv, S.share_sent, S.share_recv,
		S.platform, S.device, S.app, S.package, S.domain, S.oss_data, S.log_level,
		S.enc[0], S.enc[1], S.enc[2], S.enc_adv[0], S.enc_adv[1], S.enc_adv[2], S.dead_party,
		S.audio_freq, S.audio_len, S.audio_on ? "on" : "off", S.thumbnail_only,
		S.net_type, S.carrier, S.ack_uid, S.ack_id, S.ack_flag);
	unlock();
	if (n < 0) n = 0;
	if (n >= (int) sizeof dump_text) n = sizeof dump_text - 1;
	return (*env)->NewDirectByteBuffer(env, dump_text, n);
}

JNIEXPORT jint JNICALL Java_net_midanex_sdk_impl_UtilsImpl_nSetDeadPartyTimeout(JNIEnv *env, jobject thiz, jint value) {
	keep_int(&S.dead_party, value);
	return 0;
}

/* ---- meeting points ---- */

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RtccImpl_nMeetingPointCreate(JNIEnv *env, jobject thiz,
	jint type, jstring title, jstring location, jint start, jint end) {
	long long t0 = now_us();
	char *t = dup_text(env, title), *l = dup_text(env, location);
	char id[TEXT];
	lock();
	snprintf(id, TEXT, "mp%d", S.last_mp + 1);
	struct mp *m = find_mp(id, 1);
	if (m) {
		S.last_mp++;
		m->created = 1;
		m->type = type;
		m->title = t;
		m->location = l;
		m->start = start;
		m->end = end;
		t = l = NULL;
	}
	unlock();
	free(t);
	free(l);
	mp_reply(env, thiz, m != NULL, CREATED, id); /* NULL: no room left */
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nMeetingPointGet(JNIEnv *env, jobject thiz,
	jstring mpid) {
	long long t0 = now_us();
	char id[TEXT];
	char *t = NULL, *l = NULL;
	int type = 0, start = 0, end = 0;
	text(env, mpid, id);
	lock();
	struct mp *m = find_mp(id, 0);
	int found = m && m->created;
	if (found) {
		type = m->type;
		start = m->start;
		end = m->end;
		t = m->title ? strdup(m->title) : NULL;
		l = m->location ? strdup(m->location) : NULL;
	}
	unlock();
	jobject r = engine(env);
	if (found && can_call(env, r)) {
		jstring sid = jtext(env, id), st = jtext(env, t), sl = jtext(env, l);
		jobject details = failed(env) ? NULL
			: (*env)->NewObject(env, J.mp_details, J.details_new, sid, st, type, sl, start, end);
		drop(env, sid);
		drop(env, st);
		drop(env, sl);
		cb_object(env, r, J.meetingpoint_cb, CONFIG, DETAILS, details);
	} else if (!found) {
		mp_reply(env, r, 0, DETAILS, id);
	}
	free(t);
	free(l);
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nMeetingPointUpdate(JNIEnv *env, jobject thiz,
	jstring mpid, jstring title, jstring location, jint start, jint end) {
	long long t0 = now_us();
	char id[TEXT];
	char *t = dup_text(env, title), *l = dup_text(env, location);
	text(env, mpid, id);
	lock();
	struct mp *m = find_mp(id, 0);
	int found = m && m->created;
	if (found) {
		char *old_t = m->title, *old_l = m->location;
		m->title = t;
		m->location = l;
		m->start = start;
		m->end = end;
		t = old_t;
		l = old_l;
	}
	unlock();
	free(t);
	free(l);
	jobject r = engine(env);
	mp_reply(env, r, found, UPDATED, id);
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nMeetingPointDelete(JNIEnv *env, jobject thiz,
	jstring mpid) {
	long long t0 = now_us();
	char id[TEXT];
	text(env, mpid, id);
	lock();
	struct mp *m = find_mp(id, 0);
	int found = m && m->created;
	if (found) {
		free(m->title);
		free(m->location);
		memset(m, 0, sizeof *m);
	}
	unlock();
	jobject r = engine(env);
	mp_reply(env, r, found, DELETED, id);
	drop(env, r);
	answered(t0);
}

/* The answer to a meeting point control; 0 for one that has none (LIST) */
static int mp_answer(int control) {
	switch (control) {
	case MPT_HOST: return MPC_HOSTED;
	case MPT_STOP: return MPC_STOPPED;
	case MPT_JOIN: case MPT_JOIN_WITH_HASH: return MPC_JOINING;
	case MPT_ACCEPT: return MPC_ACCEPTED;
	case MPT_DENY: return MPC_DENIED;
	case MPT_CANCEL: return MPC_CANCELLED;
	case MPT_INVITE: return MPC_INVITED;
	case MPT_LOCK: return MPC_LOCK;
	case MPT_AUTOACCEPT: return MPC_AUTO_ACCEPT;
	case MPT_DEFAULT: return MPC_DEFAULT;
	}
	return 0;
}

/* Notes an accepted uid (mutex held). If the host's conference on this meeting point runs, the
 * uid joins it: returns its call id, with the new participants in parts */
static int accept_uid(const char *id, const char *uid, struct part *parts, int *n) {
	struct mp *m = find_mp(id, 1);
	int known = 0;
	for (int i = 0; m && i < m->naccepted; i++) known |= strcmp(m->accepted[i], uid) == 0;
	if (m && !known && m->naccepted < MAX_PARTS - 1) snprintf(m->accepted[m->naccepted++], TEXT, "%s", uid);
	for (int i = 0; i < MAX_CALLS; i++) {
		struct call *c = &S.calls[i];
		if (c->id && c->conf == HOSTED_CONFERENCE && c->active && strcmp(c->peer, id) == 0) {
			if (!add_part(c, uid)) return 0;
			*n = snapshot(c, parts);
			return c->id;
		}
	}
	return 0;
}

/* Answered with a MeetingPointControl about the uid given, or about the user itself when none is
 * given (a JOIN_WITH_HASH gives the hash, not a uid) */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nMeetingPointControl(JNIEnv *env, jobject thiz,
	jstring mpid, jint control, jstring uid) {
	long long t0 = now_us();
	struct part parts[MAX_PARTS];
	char id[TEXT], who[TEXT], name[TEXT];
	int n = 0, call_id = 0, answer = mp_answer(control);
	text(env, mpid, id);
	text(env, uid, who);
	lock();
	if (!who[0] || control == MPT_JOIN_WITH_HASH) {
		memcpy(who, S.uid, TEXT);
		snprintf(name, TEXT, "%s", user_name());
	} else {
		memcpy(name, who, TEXT);
	}
	if (control == MPT_ACCEPT) call_id = accept_uid(id, who, parts, &n);
	unlock();
	jobject r = engine(env);
	if (answer)
		cb_object(env, r, J.meetingpoint_cb, CONTROL, answer,
			three_strings(env, J.mp_control, J.control_new, id, who, name));
	if (call_id) send_participants(env, r, call_id, parts, n);
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nCreateConfHost(JNIEnv *env, jobject thiz, jstring mpid) {
	jobject r = engine(env);
	create_call(env, r, mpid, HOSTED_CONFERENCE);
	drop(env, r);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_MeetingPointImpl_nCreateConfAttendee(JNIEnv *env, jobject thiz,
	jstring mpid) {
	jobject r = engine(env);
	create_call(env, r, mpid, JOINED_CONFERENCE);
	drop(env, r);
}

/* ---- presence and roster ---- */

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_PresenceImpl_nPresenceSet(JNIEnv *env, jobject thiz, jint value) {
	keep_int(&S.presence, value);
}

/* The stand-in knows the user's own presence; others have 0 */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_PresenceImpl_nPresenceGet(JNIEnv *env, jobject thiz, jobjectArray uids) {
	long long t0 = now_us();
	char uid[TEXT];
	int n = uids ? (*env)->GetArrayLength(env, uids) : 0;
	jobject r = engine(env);
	for (int i = 0; i < n && can_call(env, r); i++) {
		jstring s = (*env)->GetObjectArrayElement(env, uids, i);
		text(env, s, uid);
		lock();
		int value = is_user(uid) ? S.presence : 0;
		unlock();
		if (!failed(env)) (*env)->CallVoidMethod(env, r, J.presence_cb, i, value, n, s, JNI_FALSE);
		drop(env, s);
	}
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_PresenceImpl_nPresenceGetRoster(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	char uid[TEXT];
	lock();
	int n = S.nroster;
	unlock();
	jobject r = engine(env);
	for (int i = 0; i < n && can_call(env, r); i++) {
		lock();
		snprintf(uid, TEXT, "%s", i < S.nroster ? S.roster[i] : ""); /* the roster may change meanwhile */
		int value = is_user(uid) ? S.presence : 0;
		unlock();
		jstring s = jtext(env, uid);
		if (!failed(env)) (*env)->CallVoidMethod(env, r, J.presence_cb, i, value, n, s, JNI_TRUE);
		drop(env, s);
	}
	drop(env, r);
	answered(t0);
}

static int roster_index(const char *uid) {
	for (int i = 0; i < S.nroster; i++)
		if (strcmp(S.roster[i], uid) == 0) return i;
	return -1;
}

/* Adds or removes uids; answered with the change and the new size */
static void roster_change(JNIEnv *env, jobjectArray uids, int add) {
	long long t0 = now_us();
	char uid[TEXT];
	int n = uids ? (*env)->GetArrayLength(env, uids) : 0, delta = 0;
	for (int i = 0; i < n && !failed(env); i++) {
		jstring s = (*env)->GetObjectArrayElement(env, uids, i);
		text(env, s, uid);
		drop(env, s);
		lock();
		int at = roster_index(uid);
		if (add && at < 0 && uid[0] && S.nroster < MAX_ROSTER) {
			memcpy(S.roster[S.nroster++], uid, TEXT);
			delta++;
		} else if (!add && at >= 0) {
			memcpy(S.roster[at], S.roster[--S.nroster], TEXT);
			delta--;
		}
		unlock();
	}
	lock();
	int size = S.nroster;
	unlock();
	jobject r = engine(env);
	cb_ii(env, r, J.roster_cb, delta, size);
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RosterImpl_nRosterAdd(JNIEnv *env, jobject thiz, jobjectArray uids) {
	roster_change(env, uids, 1);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RosterImpl_nRosterRemove(JNIEnv *env, jobject thiz, jobjectArray uids) {
	roster_change(env, uids, 0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_RosterImpl_nRosterClear(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	lock();
	int delta = -S.nroster;
	S.nroster = 0;
	unlock();
	jobject r = engine(env);
	cb_ii(env, r, J.roster_cb, delta, 0);
	drop(env, r);
	answered(t0);
}

/* ---- queue ---- */

/* The queue is served at once, by an agent named after the request */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_AcdImpl_nAcdRequest(JNIEnv *env, jobject thiz, jlong mask, jlong value) {
	long long t0 = now_us();
	char agent[64];
	snprintf(agent, sizeof agent, "agent-%lld-%lld", (long long) mask, (long long) value);
	jobject r = engine(env);
	cb_ii(env, r, J.acd_queue_cb, 0, 1);
	if (can_call(env, r)) {
		jstring s = jtext(env, agent);
		(*env)->CallVoidMethod(env, r, J.acd_ready_cb, s);
		drop(env, s);
	}
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_AcdImpl_nAcdCancel(JNIEnv *env, jobject thiz) {
	long long t0 = now_us();
	jobject r = engine(env);
	cb_ii(env, r, J.acd_queue_cb, -1, 0);
	drop(env, r);
	answered(t0);
}

/* ---- data channel ---- */

static jbyteArray copy_bytes(JNIEnv *env, jbyteArray data) {
	if (!data || failed(env)) return NULL;
	int n = (*env)->GetArrayLength(env, data);
	jbyteArray copy = (*env)->NewByteArray(env, n);
	jbyte *bytes = copy ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	if (bytes) {
		(*env)->SetByteArrayRegion(env, copy, 0, n, bytes);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	return copy;
}

/* Every uid acks; a message to the user's own uid is also delivered to it (channel 0: the legacy
 * callback of the deprecated sendDataToContact) */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_DataChannelImpl_nDataChannelSendOutOfBand(JNIEnv *env,
	jobject thiz, jbyteArray data, jint channel, jobjectArray uids) {
	long long t0 = now_us();
	char uid[TEXT];
	int n = uids ? (*env)->GetArrayLength(env, uids) : 0;
	jobject r = engine(env);
	for (int i = 0; i < n && can_call(env, r); i++) {
		jstring s = (*env)->GetObjectArrayElement(env, uids, i);
		text(env, s, uid);
		lock();
		int own = is_user(uid);
		unlock();
		if (own) {
			jbyteArray copy = copy_bytes(env, data);
			if (!failed(env) && channel == 0)
				(*env)->CallVoidMethod(env, r, J.data_legacy_cb, OUT_OF_BAND, 0, s, 0, copy);
			else if (!failed(env))
				(*env)->CallVoidMethod(env, r, J.data_cb, OUT_OF_BAND, channel, 0, 0, s, copy);
			drop(env, copy);
		}
		if (!failed(env)) (*env)->CallVoidMethod(env, r, J.data_cb, ACK, channel, 1, 0, s, NULL);
		drop(env, s);
	}
	drop(env, r);
	answered(t0);
}

/* The peer of the current call mirrors it */
JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_DataChannelImpl_nDataChannelSendInBand(JNIEnv *env,
	jobject thiz, jbyteArray data) {
	long long t0 = now_us();
	lock();
	struct call *c = find_call(S.current);
	int in_call = c && c->active;
	unlock();
	jobject r = engine(env);
	if (in_call && can_call(env, r)) {
		jbyteArray copy = copy_bytes(env, data);
		if (!failed(env)) (*env)->CallVoidMethod(env, r, J.inband_cb, copy);
		drop(env, copy);
	}
	drop(env, r);
	answered(t0);
}

JNIEXPORT void JNICALL Java_net_midanex_sdk_impl_DataChannelImpl_nDataChannelAck(JNIEnv *env, jobject thiz,
	jstring uid, jint id, jint flag) {
	keep_text(env, uid, S.ack_uid);
	keep_int(&S.ack_id, id);
	keep_int(&S.ack_flag, flag);
}
