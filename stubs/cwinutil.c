/*
 * Stand-in for the Windows helper library (CWinUtil.dll) that com.valbetro.util.CWinUtil loads.
 * It answers with this machine's own facts: its mounted drives with their free and total
 * space, its memory and processor use, and its system folders (/etc for the Windows folder,
 * /usr/lib for System32). There is no fax printer here, so sprintC reports an error.
 * Built by the Maven build (gcc, JNI headers of the running JDK) into target/runenv/CWinUtil.dll.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define J(name) JNICALL Java_com_valbetro_util_CWinUtil_##name

static char lastErr[256] = "";

static void put(JNIEnv *env, jobject ro, const char *s) {
	jclass c = (*env)->GetObjectClass(env, ro);
	int n = (int) strlen(s);
	jbyteArray a = (*env)->NewByteArray(env, n + 1);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	(*env)->SetObjectField(env, ro, (*env)->GetFieldID(env, c, "ba1", "[B"), a);
	(*env)->SetIntField(env, ro, (*env)->GetFieldID(env, c, "ba1Len", "I"), n);
}

JNIEXPORT jint J(getLastErrC)(JNIEnv *env, jobject o, jobject ro) {
	put(env, ro, lastErr);
	return 0;
}

JNIEXPORT jint J(sprintC)(JNIEnv *env, jobject o, jbyteArray file) {
	snprintf(lastErr, sizeof lastErr, "no fax printer on this machine");
	return -1;
}

JNIEXPORT jint J(getWinPathC)(JNIEnv *env, jobject o, jobject ro) { put(env, ro, "/etc"); return 0; }
JNIEXPORT jint J(getWinSystemPathC)(JNIEnv *env, jobject o, jobject ro) { put(env, ro, "/usr/lib"); return 0; }

static int cpuTimes(unsigned long long *busy, unsigned long long *all) {
	unsigned long long v[8] = {0};
	FILE *f = fopen("/proc/stat", "r");
	if (f == NULL) return -1;
	int n = fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu",
			&v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
	fclose(f);
	if (n < 4) return -1;
	*all = 0;
	for (int i = 0; i < 8; i++) *all += v[i];
	*busy = *all - v[3] - v[4];
	return 0;
}

/* i1: processor use in percent over a tenth of a second; l1, l2: total and free memory in MB. */
JNIEXPORT jint J(getMemCPUC)(JNIEnv *env, jobject o, jobject ro) {
	unsigned long long b1, a1, b2, a2;
	long long total = 0, avail = 0, kb;
	char key[64];
	int cpu = 0;
	if (cpuTimes(&b1, &a1) == 0) {
		usleep(100000);
		if (cpuTimes(&b2, &a2) == 0 && a2 > a1) cpu = (int) ((b2 - b1) * 100 / (a2 - a1));
	}
	FILE *f = fopen("/proc/meminfo", "r");
	if (f == NULL) {
		snprintf(lastErr, sizeof lastErr, "cannot read /proc/meminfo");
		return -1;
	}
	while (fscanf(f, "%63s %lld kB\n", key, &kb) == 2) {
		if (strcmp(key, "MemTotal:") == 0) total = kb;
		if (strcmp(key, "MemAvailable:") == 0) avail = kb;
	}
	fclose(f);
	jclass c = (*env)->GetObjectClass(env, ro);
	(*env)->SetIntField(env, ro, (*env)->GetFieldID(env, c, "i1", "I"), cpu);
	(*env)->SetLongField(env, ro, (*env)->GetFieldID(env, c, "l1", "J"), total / 1024);
	(*env)->SetLongField(env, ro, (*env)->GetFieldID(env, c, "l2", "J"), avail / 1024);
	return 0;
}

/*
 * "drive,type,totalMB,freeMB" records joined by '&', deepest mount point first so that the
 * first drive found in a path is the one holding it. Types as Windows numbers them:
 * 3 fixed, 4 network, 5 CD-ROM, 6 RAM disk.
 */
JNIEXPORT jint J(getAllDriveInfoC)(JNIEnv *env, jobject o, jobject ro) {
	char dev[512], dir[512], fs[64], rest[1024], all[8192] = "", rec[700];
	char dirs[64][512];
	int types[64], n = 0;
	FILE *f = fopen("/proc/mounts", "r");
	if (f == NULL) {
		snprintf(lastErr, sizeof lastErr, "cannot read /proc/mounts");
		return -1;
	}
	while (n < 64 && fscanf(f, "%511s %511s %63s %1023[^\n]\n", dev, dir, fs, rest) == 4) {
		int t = 0;
		if (strcmp(fs, "iso9660") == 0 || strcmp(fs, "udf") == 0) t = 5;
		else if (strncmp(fs, "nfs", 3) == 0 || strcmp(fs, "cifs") == 0 || strcmp(fs, "smb3") == 0) t = 4;
		else if (strcmp(dir, "/") == 0 || strncmp(dev, "/dev/", 5) == 0) t = 3;
		else if (strcmp(fs, "tmpfs") == 0 && strcmp(dir, "/tmp") == 0) t = 6;
		int seen = 0;
		for (int i = 0; i < n; i++) seen |= strcmp(dirs[i], dir) == 0;
		if (t == 0 || seen) continue;
		snprintf(dirs[n], sizeof dirs[n], "%s", dir);
		types[n++] = t;
	}
	fclose(f);
	for (size_t len = 512; len > 0; len--)
		for (int i = 0; i < n; i++) {
			struct statvfs s;
			if (strlen(dirs[i]) != len - 1 || statvfs(dirs[i], &s) != 0) continue;
			snprintf(rec, sizeof rec, "%s%s,%d,%llu,%llu", all[0] ? "&" : "", dirs[i], types[i],
					(unsigned long long) s.f_blocks * s.f_frsize >> 20,
					(unsigned long long) s.f_bavail * s.f_frsize >> 20);
			if (strlen(all) + strlen(rec) < sizeof all) strcat(all, rec);
		}
	put(env, ro, all);
	return 0;
}
