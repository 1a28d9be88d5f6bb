/*
 * Stand-in for the voice board library (CUtil.dll) that com.valbetro.v.cutil.CUtil loads.
 * A plain simulated board: it implements, with JNI, the CUtil natives that the code calls
 * (ctype 2, no box), keeping per-channel state in memory. Channel types, board count and
 * serial and the timings come from CUtil.ini beside this library. No line carries sound:
 * prompts and text play for a while and end, recordings are silence; the far end of an
 * answered dial is a fax machine whose tone (8) tone analysis hears after fax_tone_ms, and a
 * fax received is one blank page. Inbound calls and keys on trunks come through CUtil's debug
 * path (VP.debug), not from here. What the people on other channels do comes from CUtil.in
 * beside this library (see people()): a seat's handset moves only when its person acts, or
 * when a rung seat answers after answer_ms.
 * Built by the Maven build (gcc, JNI headers of the running JDK) into target/runenv/CUtil.dll.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAXCH 256
#define MAXGRP 32
#define J(name) JNICALL Java_com_valbetro_v_cutil_CUtil_##name

typedef struct {
	int type, state, hook, rings, ringing, talk, listen, tone, dialing, dialResult;
	long long ringAt, playEnd, dialAt, faxEnd, recStart, recMs, answerAt;
	char callerId[64], called[64], txCallerId[64], dtmf[256], recFile[1024], faxFile[1024];
	int recState, faxDir, faxPages, faxResult;
	long faxBytes;
} chan_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static chan_t chs[MAXCH];
static int nch = 0, started = 0, boards = 1, grp[MAXGRP][MAXCH];
static long long serial = 0;
static int playMs = 1500, answerMs = 2000, dialMs = 2000, dialCode = 7, faxMs = 3000, faxToneMs = 1000;
static char lastErr[512] = "";

static long long now(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int fail(const char *msg) {
	snprintf(lastErr, sizeof lastErr, "%s", msg);
	return -1;
}

/* Copies a NUL-terminated byte[] from CUtil (GBK text) into buf. */
static void cstr(JNIEnv *env, jbyteArray a, char *buf, int size) {
	buf[0] = 0;
	if (a == NULL) return;
	int n = (*env)->GetArrayLength(env, a);
	if (n > size - 1) n = size - 1;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
	buf[n] = 0;
}

/* Fills ro.ba1 and ro.ba1Len with s, the way the board returns text. */
static void put(JNIEnv *env, jobject ro, const char *s) {
	jclass c = (*env)->GetObjectClass(env, ro);
	int n = (int) strlen(s);
	jbyteArray a = (*env)->NewByteArray(env, n + 1);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	(*env)->SetObjectField(env, ro, (*env)->GetFieldID(env, c, "ba1", "[B"), a);
	(*env)->SetIntField(env, ro, (*env)->GetFieldID(env, c, "ba1Len", "I"), n);
}

static int isTrunk(int t) { return t == 0 || t == 4 || t == 6 || t == 7 || t == 8 || t == 11; }

/* Writes a received fax: one blank page, a 1728 x 1 uncompressed bilevel TIFF. */
static void blankPage(const char *file) {
	static const unsigned short e[8][6] = { /* tag, type, count (2 shorts), value (2 shorts) */
		{256, 3, 1, 0, 1728, 0}, {257, 3, 1, 0, 1, 0}, {258, 3, 1, 0, 1, 0}, {259, 3, 1, 0, 1, 0},
		{262, 3, 1, 0, 0, 0}, {273, 4, 1, 0, 110, 0}, {278, 3, 1, 0, 1, 0}, {279, 4, 1, 0, 216, 0}};
	unsigned short n = 8;
	unsigned int next = 0;
	char head[8] = {'I', 'I', 42, 0, 8, 0, 0, 0}, row[216] = {0};
	FILE *f = fopen(file, "wb");
	if (f == NULL) return;
	fwrite(head, 1, 8, f); fwrite(&n, 2, 1, f); fwrite(e, 2, 48, f); fwrite(&next, 4, 1, f);
	fwrite(row, 1, sizeof row, f);
	fclose(f);
}

/* Moves a channel on in time: an agent phone answers, a dial ends. */
static void tick(chan_t *c) {
	long long t = now();
	if (c->ringing || c->state == 2) c->rings = (int) ((t - c->ringAt) / 1000) + 1;
	if (c->ringing) {
		if (answerMs >= 0 && t - c->ringAt >= answerMs) {
			c->ringing = 0;
			c->hook = 1;
		}
	}
	if (c->dialing == 1 && t - c->dialAt >= dialMs) {
		c->dialing = 2;
		c->dialResult = dialCode;
		c->state = (dialCode == 7 || dialCode == 8 || dialCode == 9) ? 3 : 7;
		c->answerAt = t;
	}
	if (c->faxDir && c->faxResult == 0 && t >= c->faxEnd) {
		c->faxResult = 1;
		c->faxPages = 1;
		if (c->faxDir == 2) blankPage(c->faxFile);
	}
}

/* The path of a file beside this library. */
static void besideLib(char *path, int size, const char *name) {
	Dl_info di;
	snprintf(path, size, "%s", name);
	if (dladdr((void *) besideLib, &di) && di.dli_fname != NULL) {
		snprintf(path, size, "%s", di.dli_fname);
		char *s = strrchr(path, '/');
		snprintf(s ? s + 1 : path, size - (s ? s + 1 - path : 0), "%s", name);
	}
}

/* What the people do, from CUtil.in beside this library: taken (and so cleared) as the code
 * polls the board, one command a line:
 *   hook CH 1|0                   the person at seat CH lifts or puts down the handset
 *   keys CH DIGITS                keys pressed on channel CH (a seat, a line)
 *   line CH STATE [CALLER [CALLED]]  line CH (recording, IP) goes to STATE: 2 ringing, 1 off
 *                                 hook, 7 or 0 hung up, 8 offline; with its caller id and called number */
static void people(void) {
	static long long last = 0;
	char path[1024], taken[1040], line[512], cmd[16], a[256], b[64], d[64];
	int n;
	if (now() - last < 100) return;
	last = now();
	besideLib(path, sizeof path, "CUtil.in");
	snprintf(taken, sizeof taken, "%s.taken", path);
	if (rename(path, taken) != 0) return;
	FILE *f = fopen(taken, "r");
	while (f != NULL && fgets(line, sizeof line, f) != NULL) {
		int k = sscanf(line, "%15s %d %255s %63s %63s", cmd, &n, a, b, d);
		if (k < 3 || n < 0 || n >= nch) continue;
		chan_t *c = &chs[n];
		if (strcmp(cmd, "hook") == 0) {
			c->hook = atoi(a) != 0;
			if (c->hook) c->ringing = c->rings = 0;
		} else if (strcmp(cmd, "keys") == 0)
			strncat(c->dtmf, a, sizeof c->dtmf - strlen(c->dtmf) - 1);
		else if (strcmp(cmd, "line") == 0) {
			c->state = atoi(a);
			c->rings = 0;
			c->ringAt = now();
			if (k > 3) snprintf(c->callerId, sizeof c->callerId, "%s", b);
			if (k > 4) snprintf(c->called, sizeof c->called, "%s", d);
		}
	}
	if (f != NULL) fclose(f);
	remove(taken);
}

/* Looks a channel up under the lock; returns NULL (and unlocks) for a bad channel. */
static chan_t *ch(int n) {
	pthread_mutex_lock(&mu);
	if (started) people();
	if (!started || n < 0 || n >= nch) {
		fail(started ? "invalid channel" : "cti not started");
		pthread_mutex_unlock(&mu);
		return NULL;
	}
	tick(&chs[n]);
	return &chs[n];
}

#define CH(n) chan_t *c = ch(n); if (c == NULL) return -1
#define OK(v) do { int r_ = (v); pthread_mutex_unlock(&mu); return r_; } while (0)

/* Writes the recording as 8 kHz 16-bit mono silence of the time it ran, and closes it. */
static void endRec(chan_t *c) {
	if (!c->recState) return;
	if (c->recState == 1) c->recMs += now() - c->recStart;
	unsigned int data = (unsigned int) (c->recMs * 16), v;
	FILE *f = fopen(c->recFile, "wb");
	if (f != NULL) {
		fwrite("RIFF", 1, 4, f); v = 36 + data; fwrite(&v, 4, 1, f);
		fwrite("WAVEfmt ", 1, 8, f); v = 16; fwrite(&v, 4, 1, f);
		unsigned short fmt[2] = {1, 1}; fwrite(fmt, 2, 2, f);
		v = 8000; fwrite(&v, 4, 1, f); v = 16000; fwrite(&v, 4, 1, f);
		unsigned short blk[2] = {2, 16}; fwrite(blk, 2, 2, f);
		fwrite("data", 1, 4, f); fwrite(&data, 4, 1, f);
		char z[1600] = {0};
		for (unsigned int i = 0; i < data; i += sizeof z)
			fwrite(z, 1, data - i < sizeof z ? data - i : sizeof z, f);
		fclose(f);
	}
	c->recState = 0;
}

static void stopTalk(int a) {
	int b = chs[a].talk;
	chs[a].talk = -1;
	if (b >= 0 && b < nch) chs[b].talk = -1;
}

/* A reset clears the channel; a seat's handset stays where its person left it. */
static void reset(int n) {
	chan_t *c = &chs[n];
	endRec(c);
	int type = c->type, hook = c->hook;
	memset(c, 0, sizeof *c);
	c->type = type;
	c->hook = hook;
	c->talk = c->listen = -1;
}

static void readConfig(void) {
	char path[1024], line[1024];
	besideLib(path, sizeof path, "CUtil.ini");
	nch = 0;
	FILE *f = fopen(path, "r");
	if (f == NULL) return;
	while (fgets(line, sizeof line, f) != NULL) {
		char *v = strchr(line, '=');
		if (line[0] == ';' || v == NULL) continue;
		*v++ = 0;
		if (strcmp(line, "types") == 0)
			for (char *t = strtok(v, ", \r\n"); t != NULL && nch < MAXCH; t = strtok(NULL, ", \r\n"))
				chs[nch++].type = atoi(t);
		else if (strcmp(line, "boards") == 0) boards = atoi(v);
		else if (strcmp(line, "serial") == 0) serial = atoll(v);
		else if (strcmp(line, "play_ms") == 0) playMs = atoi(v);
		else if (strcmp(line, "answer_ms") == 0) answerMs = atoi(v);
		else if (strcmp(line, "dial_ms") == 0) dialMs = atoi(v);
		else if (strcmp(line, "dial_result") == 0) dialCode = atoi(v);
		else if (strcmp(line, "fax_ms") == 0) faxMs = atoi(v);
		else if (strcmp(line, "fax_tone_ms") == 0) faxToneMs = atoi(v);
	}
	fclose(f);
}

/* ---- start, stop, board information ---- */

JNIEXPORT jint J(LcStartCtiC___3B_3B)(JNIEnv *env, jobject o, jbyteArray cfg, jbyteArray idx) {
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nch; i++) endRec(&chs[i]);
	memset(chs, 0, sizeof chs);
	memset(grp, 0, sizeof grp);
	readConfig();
	if (nch == 0) {
		started = 0;
		OK(fail("CUtil.ini beside the library names no channel types"));
	}
	started = 1;
	for (int i = 0; i < nch; i++) reset(i);
	OK(0);
}

JNIEXPORT jint J(LcCloseCtiC)(JNIEnv *env, jobject o) {
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nch; i++) endRec(&chs[i]);
	started = 0;
	OK(0);
}

JNIEXPORT jint J(LcGetLastErrMsgC)(JNIEnv *env, jobject o, jobject ro) {
	put(env, ro, lastErr);
	return 0;
}

JNIEXPORT jint J(LcGetMaxChC)(JNIEnv *env, jobject o) { return started ? nch : fail("cti not started"); }
JNIEXPORT jint J(LcGetMaxUsableBoardC)(JNIEnv *env, jobject o) { return started ? boards : 0; }
JNIEXPORT jint J(LcGetMaxCfgBoardC)(JNIEnv *env, jobject o) { return started ? boards : 0; }

JNIEXPORT jlong J(LcGetPciSerialNoC)(JNIEnv *env, jobject o, jint b) {
	return started && b >= 0 && b < boards ? serial : fail("invalid board");
}

JNIEXPORT jint J(LcGetChinfoC)(JNIEnv *env, jobject o, jobject ro) {
	char s[4096] = "", t[32];
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nch && strlen(s) < sizeof s - sizeof t; i++) {
		snprintf(t, sizeof t, "%s%d:%d", i ? "," : "", i, chs[i].type);
		strcat(s, t);
	}
	pthread_mutex_unlock(&mu);
	put(env, ro, s);
	return 0;
}

JNIEXPORT jint J(LcGetChTypeC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->type); }
JNIEXPORT jint J(LcResetOneChC)(JNIEnv *env, jobject o, jint n) { CH(n); stopTalk(n); reset(n); OK(0); }
JNIEXPORT jint J(LcInvokeC)(JNIEnv *env, jobject o, jint a, jint b) { return 0; } /* no sound energy */

/* Settings the stand-in accepts and has no use for. */
JNIEXPORT jint J(LcSetASDTC)(JNIEnv *env, jobject o, jint n, jint v) { CH(n); OK(0); }
JNIEXPORT jint J(LcSetDtmfStopPlayC)(JNIEnv *env, jobject o, jint n, jint v) { CH(n); OK(0); }
JNIEXPORT jint J(LcSetRecMixerC)(JNIEnv *env, jobject o, jint n, jint b, jint v) { CH(n); OK(0); }
JNIEXPORT jint J(LcSetRecAGCC)(JNIEnv *env, jobject o, jint n, jint v) { CH(n); OK(0); }
JNIEXPORT jint J(LcCloseAgcC)(JNIEnv *env, jobject o, jint n, jint v) { CH(n); OK(0); }
JNIEXPORT jint J(LcSetRecPlayVolumeC)(JNIEnv *env, jobject o, jint n, jint v, jint s) { CH(n); OK(0); }
JNIEXPORT jint J(LcFaxSetMaxSpeedC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(0); }

/* ---- line state, hook, ring, caller id ---- */

JNIEXPORT jint J(LcGetChStateC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->state); }
JNIEXPORT jint J(LcGetRingCountC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->rings); }
JNIEXPORT jint J(LcGetPendingReasonC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(0); }
/* Voice on a line whose phone a person has taken off hook (line CH 1): they talk. */
JNIEXPORT jint J(LcDetectBargeInC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->state == 1); }

JNIEXPORT jint J(LcGetHookStateC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	OK(c->type == 2 ? c->hook : (c->state == 3 || c->dialing == 1));
}

/* A trunk with a line shows 48 V on hook and a low voltage once seized; a recorded line, a low
 * voltage while its phone is off hook (1) or taken (3); other types have none. */
JNIEXPORT jint J(LcGetLineVoltageC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	if (c->type == 3) OK(c->state == 1 || c->state == 3 ? 8 : 48);
	OK(isTrunk(c->type) ? (c->state == 0 && !c->dialing ? 48 : 8) : 0);
}

JNIEXPORT jint J(LcPickupC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	c->state = 3;
	c->rings = c->ringing = 0;
	OK(0);
}

JNIEXPORT jint J(LcHangupC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	stopTalk(n);
	endRec(c);
	c->state = c->rings = c->ringing = c->dialing = c->faxDir = 0;
	c->playEnd = 0;
	c->dtmf[0] = 0;
	OK(0);
}

static int ring(int n, const char *cid) {
	CH(n);
	if (c->type != 2) OK(fail("not an agent channel"));
	if (c->hook) OK(fail("phone off hook"));
	c->ringing = 1;
	c->ringAt = now();
	snprintf(c->callerId, sizeof c->callerId, "%s", cid);
	OK(0);
}

JNIEXPORT jint J(LcStartRingC)(JNIEnv *env, jobject o, jint n) { return ring(n, ""); }

JNIEXPORT jint J(LcStartRingCIDStrC)(JNIEnv *env, jobject o, jint n, jbyteArray cid, jint timeout) {
	char s[64];
	cstr(env, cid, s, sizeof s);
	return ring(n, s);
}

JNIEXPORT jint J(LcStopRingC)(JNIEnv *env, jobject o, jint n) { CH(n); c->ringing = c->rings = 0; OK(0); }

JNIEXPORT jint J(LcGetCallerIdC)(JNIEnv *env, jobject o, jint n, jobject ro) {
	char s[64];
	CH(n);
	strcpy(s, c->callerId);
	pthread_mutex_unlock(&mu);
	put(env, ro, s);
	return 0;
}

JNIEXPORT jint J(LcGetPhoNumStrC)(JNIEnv *env, jobject o, jint n, jobject ro) {
	char s[64];
	CH(n);
	strcpy(s, c->called);
	pthread_mutex_unlock(&mu);
	put(env, ro, s);
	return 0;
}

JNIEXPORT jint J(LcTxSetCallerIdC)(JNIEnv *env, jobject o, jint n, jbyteArray num) {
	CH(n);
	cstr(env, num, c->txCallerId, sizeof c->txCallerId);
	OK(0);
}

/* ---- keys and tones ---- */

JNIEXPORT jint J(LcClearRxDtmfBufC)(JNIEnv *env, jobject o, jint n) { CH(n); c->dtmf[0] = 0; OK(0); }
JNIEXPORT jint J(LcGetRxDtmfLenC)(JNIEnv *env, jobject o, jint n) { CH(n); OK((int) strlen(c->dtmf)); }

JNIEXPORT jint J(LcGetDtmfStrC)(JNIEnv *env, jobject o, jint n, jobject ro) {
	char s[256];
	CH(n);
	strcpy(s, c->dtmf);
	pthread_mutex_unlock(&mu);
	put(env, ro, s);
	return (jint) strlen(s);
}

/* Keys sent on a channel reach the channel it talks with. */
JNIEXPORT jint J(LcSendDtmfC)(JNIEnv *env, jobject o, jint n, jbyteArray keys) {
	char s[64];
	CH(n);
	cstr(env, keys, s, sizeof s);
	if (c->talk >= 0) strncat(chs[c->talk].dtmf, s, sizeof chs[0].dtmf - strlen(chs[c->talk].dtmf) - 1);
	OK(0);
}

JNIEXPORT jint J(LcSendToneC)(JNIEnv *env, jobject o, jint n, jint t) { CH(n); c->tone = t; OK(0); }
JNIEXPORT jint J(LcStopSendToneC)(JNIEnv *env, jobject o, jint n) { CH(n); c->tone = 0; OK(0); }
JNIEXPORT jint J(LcChkSendToneC)(JNIEnv *env, jobject o, jint n, jobject ro) { CH(n); OK(c->tone ? 1 : 0); }
JNIEXPORT jint J(LcStartToneAnalyzeC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(0); }
/* 8, the fax tone, from the far end of an answered dial once fax_tone_ms have passed. */
JNIEXPORT jint J(LcGetToneAnalyzeResultC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	OK(c->dialing == 2 && c->state == 3 && faxToneMs >= 0 && now() - c->answerAt >= faxToneMs ? 8 : 0);
}
JNIEXPORT jint J(LcCloseToneAnalyzeC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(0); }

/* ---- play ---- */

static int play(int n, long long ms) {
	CH(n);
	c->playEnd = now() + ms;
	OK(0);
}

JNIEXPORT jint J(LcPlayIndexStringC)(JNIEnv *env, jobject o, jint n, jbyteArray alias) { return play(n, playMs); }

/* Text (datatype 0) plays for play_ms; other data is a wav, played for the time it holds. */
JNIEXPORT jint J(LcPlayMemC)(JNIEnv *env, jobject o, jint n, jint mode, jbyteArray mem, jlong len, jlong type, jlong size) {
	unsigned char h[32] = {0};
	if (type != 0 && len >= 44) (*env)->GetByteArrayRegion(env, mem, 0, 32, (jbyte *) h);
	long rate = h[28] | h[29] << 8 | h[30] << 16 | (long) h[31] << 24;
	return play(n, type == 0 ? playMs : rate > 0 ? (len - 44) * 1000 / rate : 0);
}

/* 0 while playing, 1 once the play has ended. */
JNIEXPORT jint J(LcCheckPlayC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(now() < c->playEnd ? 0 : 1); }
JNIEXPORT jint J(LcStopPlayIndexC)(JNIEnv *env, jobject o, jint n) { CH(n); c->playEnd = 0; OK(0); }
JNIEXPORT jint J(LcStopPlayC)(JNIEnv *env, jobject o, jint n) { CH(n); c->playEnd = 0; OK(0); }
JNIEXPORT jint J(LcStopPlayMemC)(JNIEnv *env, jobject o, jint n) { CH(n); c->playEnd = 0; OK(0); }

/* ---- dial ---- */

JNIEXPORT jint J(LcAutoDialC)(JNIEnv *env, jobject o, jint n, jbyteArray num) {
	CH(n);
	if (!isTrunk(c->type)) OK(fail("not a trunk channel"));
	cstr(env, num, c->called, sizeof c->called);
	if (c->called[0] == 0) OK(fail("no number"));
	c->dialing = 1;
	c->dialAt = now();
	c->dialResult = 1;
	OK(0);
}

/* 1 while dialling, then dial_result from CUtil.ini (7 answered, 4 busy...). */
JNIEXPORT jint J(LcChkAutoDialC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->dialing ? c->dialResult : 0); }

JNIEXPORT jint J(LcIsCalloutFinishC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->dialing == 2 && c->state == 3); }
JNIEXPORT jint J(LcClearAMDResultC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(0); }

/* The same dial result in AMD codes: -1 not yet, 0 answered, 6 busy, 3 no answer. */
JNIEXPORT jint J(LcGetAMDResultC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	OK(c->dialing != 2 ? -1 : c->state == 3 ? 0 : c->dialResult == 4 ? 6 : 3);
}

/* ---- switching and conferences ---- */

JNIEXPORT jint J(LcTalkWithC)(JNIEnv *env, jobject o, jint a, jint b) {
	CH(a);
	if (b < 0 || b >= nch || b == a) OK(fail("invalid channel"));
	if (chs[a].talk >= 0) stopTalk(a);
	if (chs[b].talk >= 0) stopTalk(b);
	chs[a].talk = b;
	chs[b].talk = a;
	OK(0);
}

JNIEXPORT jint J(LcTalkWithExC)(JNIEnv *env, jobject o, jint a, jint va, jint b, jint vb) {
	return Java_com_valbetro_v_cutil_CUtil_LcTalkWithC(env, o, a, b);
}

JNIEXPORT jint J(LcStopTalkWithC)(JNIEnv *env, jobject o, jint a, jint b) {
	CH(a);
	if (c->talk != b) OK(fail("channels not talking"));
	stopTalk(a);
	OK(0);
}

JNIEXPORT jint J(LcListenToC)(JNIEnv *env, jobject o, jint a, jint b) {
	CH(a);
	if (b < 0 || b >= nch) OK(fail("invalid channel"));
	c->listen = b;
	OK(0);
}

JNIEXPORT jint J(LcStopListenToC)(JNIEnv *env, jobject o, jint a, jint b) { CH(a); c->listen = -1; OK(0); }

JNIEXPORT jint J(LcCreateConfGroupC)(JNIEnv *env, jobject o, jint a, jint b, jint c3, jint d) {
	pthread_mutex_lock(&mu);
	for (int g = 0; g < MAXGRP; g++)
		if (grp[g][0] == 0) {
			memset(grp[g], 0, sizeof grp[g]);
			grp[g][0] = 1; /* slot 0 marks the group in use; members are ch+1 */
			OK(g);
		}
	OK(fail("no free conference group"));
}

static int grpOk(int g) { return g >= 0 && g < MAXGRP && grp[g][0]; }

JNIEXPORT jint J(LcJoinConfGroupC)(JNIEnv *env, jobject o, jint g, jint n, jint m, jint v1, jint v2, jint v3) {
	CH(n);
	if (!grpOk(g) || n + 1 >= MAXCH) OK(fail("invalid conference group"));
	grp[g][n + 1] = 1;
	OK(0);
}

JNIEXPORT jint J(LcExitConfGroupC)(JNIEnv *env, jobject o, jint g, jint n) {
	CH(n);
	if (!grpOk(g) || n + 1 >= MAXCH || !grp[g][n + 1]) OK(fail("channel not in the group"));
	grp[g][n + 1] = 0;
	OK(0);
}

JNIEXPORT jint J(LcFreeConfGroupC)(JNIEnv *env, jobject o, jint g) {
	pthread_mutex_lock(&mu);
	if (!grpOk(g)) OK(fail("invalid conference group"));
	memset(grp[g], 0, sizeof grp[g]);
	OK(0);
}

/* ---- recording ---- */

JNIEXPORT jint J(LcRecToFileC)(JNIEnv *env, jobject o, jint n, jbyteArray file, jint fmt, jlong am, jlong pm, jlong sil, jint pw) {
	CH(n);
	endRec(c);
	cstr(env, file, c->recFile, sizeof c->recFile);
	FILE *f = fopen(c->recFile, "wb");
	if (f == NULL) OK(fail("cannot create the recording file"));
	fclose(f);
	c->recState = 1;
	c->recStart = now();
	c->recMs = 0;
	OK(0);
}

JNIEXPORT jint J(LcStopRecToFileC)(JNIEnv *env, jobject o, jint n) { CH(n); endRec(c); OK(0); }
JNIEXPORT jint J(LcChkRecToFileC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->recState ? 1 : 0); }

JNIEXPORT jint J(LcPauseRecToFileC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	if (c->recState != 1) OK(fail("not recording"));
	c->recMs += now() - c->recStart;
	c->recState = 2;
	OK(0);
}

JNIEXPORT jint J(LcRestartRecToFileC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	if (c->recState != 2) OK(fail("recording not paused"));
	c->recStart = now();
	c->recState = 1;
	OK(0);
}

/* The stand-in records straight to wav, so the board data file is copied as it is. */
JNIEXPORT jint J(LcConvertDat2WavC)(JNIEnv *env, jobject o, jbyteArray dat, jbyteArray wav) {
	char a[1024], b[1024], buf[8192];
	size_t k;
	cstr(env, dat, a, sizeof a);
	cstr(env, wav, b, sizeof b);
	FILE *in = fopen(a, "rb");
	if (in == NULL) return fail("no such file");
	FILE *out = fopen(b, "wb");
	if (out == NULL) { fclose(in); return fail("cannot create the wav file"); }
	while ((k = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, k, out);
	fclose(in);
	fclose(out);
	return 0;
}

/* ---- fax ---- */

static int faxStart(JNIEnv *env, int n, jbyteArray file, int dir) {
	char s[1024];
	CH(n);
	cstr(env, file, s, sizeof s);
	snprintf(c->faxFile, sizeof c->faxFile, "%s", s);
	FILE *f = fopen(s, dir == 1 ? "rb" : "wb");
	if (f == NULL) OK(fail(dir == 1 ? "no such fax file" : "cannot create the fax file"));
	fseek(f, 0, SEEK_END);
	c->faxBytes = dir == 1 ? ftell(f) : 0;
	fclose(f);
	c->faxDir = dir;
	c->faxPages = c->faxResult = 0;
	c->faxEnd = now() + faxMs;
	OK(0);
}

JNIEXPORT jint J(LcFaxStartSendC)(JNIEnv *env, jobject o, jint n, jbyteArray f) { return faxStart(env, n, f, 1); }
JNIEXPORT jint J(LcFaxStartSendExC)(JNIEnv *env, jobject o, jint n, jbyteArray f, jint r, jint e) { return faxStart(env, n, f, 1); }
JNIEXPORT jint J(LcFaxStartReceiveC)(JNIEnv *env, jobject o, jint n, jbyteArray f) { return faxStart(env, n, f, 2); }

/* 0 running, 1 done. */
JNIEXPORT jint J(LcFaxCheckEndC)(JNIEnv *env, jobject o, jint n) {
	CH(n);
	if (!c->faxDir) OK(fail("no fax running"));
	OK(c->faxResult);
}

JNIEXPORT jint J(LcFaxStopC)(JNIEnv *env, jobject o, jint n) { CH(n); c->faxDir = 0; OK(0); }
JNIEXPORT jint J(LcFaxGetPagesC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->faxPages); }
JNIEXPORT jint J(LcFaxGetSendBytesC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->faxResult == 1 ? (int) c->faxBytes : 0); }
JNIEXPORT jint J(LcFaxGetRcvBytesC)(JNIEnv *env, jobject o, jint n) { CH(n); OK(c->faxResult == 1 && c->faxDir == 2 ? 326 : 0); }
JNIEXPORT jint J(LcFaxGetIDC)(JNIEnv *env, jobject o, jint n, jobject ro) {
	CH(n);
	pthread_mutex_unlock(&mu);
	put(env, ro, "");
	return 0;
}
