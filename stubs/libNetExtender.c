/*
 * Stand-in for libNetExtender.so, the native VPN client library, which can't be had here. It
 * brings up no tunnel and starts no pppd: launchNX plays one session through NetExtenderControl's
 * callbacks, steered by the NX_STUB_* environment variables that README.md lists, and writes on
 * stderr what reached it. Only the natives that the program calls are here.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_dalvivik_NetExtenderControl.h"

/* NetExtenderControl's own NX_EXIT_* and NXSTATE_* values, from the header javac -h writes */
#define NX(name) com_dalvivik_NetExtenderControl_##name

static jobject control;
static volatile int state = NX(NXSTATE_DISCONNECTED);
static int authFailed;
static char *username, *domain, *destination;
static jbyte *password;
static jsize passwordLength;

static void keepString(JNIEnv *env, char **kept, jstring value) {
	free(*kept);
	*kept = NULL;
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		*kept = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
}

static void forgetPassword(void) {
	if (password != NULL) memset(password, 0, passwordLength);
	free(password);
	password = NULL;
	passwordLength = 0;
}

static void keepPassword(JNIEnv *env, jbyteArray value) {
	forgetPassword();
	if (value != NULL) {
		passwordLength = (*env)->GetArrayLength(env, value);
		password = malloc(passwordLength + 1);
		(*env)->GetByteArrayRegion(env, value, 0, passwordLength, password);
	}
}

/* the bytes a prompt gave back are the caller's to clear */
static void clearBytes(JNIEnv *env, jbyteArray bytes) {
	jbyte *elements = (*env)->GetByteArrayElements(env, bytes, NULL);
	memset(elements, 0, (*env)->GetArrayLength(env, bytes));
	(*env)->ReleaseByteArrayElements(env, bytes, elements, 0);
}

static jmethodID method(JNIEnv *env, const char *name, const char *signature) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, control), name, signature);
}

static jbyteArray ask(JNIEnv *env, const char *callback, const char *text) {
	return (*env)->CallObjectMethod(env, control, method(env, callback, "(Ljava/lang/String;)[B"),
		(*env)->NewStringUTF(env, text));
}

static jint finish(JNIEnv *env, jint code) {
	forgetPassword();
	state = NX(NXSTATE_DISCONNECTED);
	fprintf(stderr, "stand-in: session ends with exit code %d\n", (int) code);
	(*env)->CallVoidMethod(env, control, method(env, "notifyOfNXExit", "(IZ)V"), code,
		(jboolean) (getenv("NX_STUB_RECONNECT") != NULL));
	return code;
}

JNIEXPORT void JNICALL Java_com_dalvivik_NetExtenderControl_registerNXControlClass(JNIEnv *env,
		jobject self, jobject nxc, jboolean exceptionOnBreak) {
	control = (*env)->NewGlobalRef(env, nxc);
}

JNIEXPORT void JNICALL Java_com_dalvivik_NetExtenderControl_setUsername(JNIEnv *env, jobject self, jstring value) {
	keepString(env, &username, value);
}

JNIEXPORT void JNICALL Java_com_dalvivik_NetExtenderControl_setDomain(JNIEnv *env, jobject self, jstring value) {
	keepString(env, &domain, value);
}

JNIEXPORT void JNICALL Java_com_dalvivik_NetExtenderControl_setDestination(JNIEnv *env, jobject self, jstring value) {
	keepString(env, &destination, value);
}

JNIEXPORT void JNICALL Java_com_dalvivik_NetExtenderControl_setPassword(JNIEnv *env, jobject self, jbyteArray value) {
	keepPassword(env, value);
}

JNIEXPORT jint JNICALL Java_com_dalvivik_NetExtenderControl_launchNX(JNIEnv *env, jobject self, jstring dialupDir) {
	char subject[300], text[700];
	const char *user = username != NULL ? username : "";
	state = NX(NXSTATE_CONNECTING);
	authFailed = 0;
	fprintf(stderr, "stand-in: connecting to %s as %s, domain %s\n",
		destination != NULL ? destination : "", user, domain != NULL ? domain : "");
	if (destination == NULL || *destination == '\0')
		return finish(env, NX(NX_EXIT_FAILURE));

	snprintf(subject, sizeof subject, "CN=%s", destination);
	snprintf(text, sizeof text, "Subject: %s\nIssuer: %s (self-signed)\n", subject, subject);
	jsize textLength = strlen(text);
	jbyteArray certInfo = (*env)->NewByteArray(env, textLength);
	(*env)->SetByteArrayRegion(env, certInfo, 0, textLength, (const jbyte *) text);
	if ((*env)->CallIntMethod(env, control, method(env, "getCertVerifyConfirmFromGUI", "(Ljava/lang/String;[B)I"),
			(*env)->NewStringUTF(env, subject), certInfo) == 0) {
		fprintf(stderr, "stand-in: certificate %s not trusted\n", subject);
		return finish(env, NX(NX_EXIT_SSL_INIT_FAILURE));
	}

	if (passwordLength == 0) {
		jbyteArray answer = ask(env, "getPassFromGUI", "Password:");
		if (answer == NULL) {
			fprintf(stderr, "stand-in: password prompt cancelled\n");
			return finish(env, NX(NX_EXIT_FAILURE));
		}
		keepPassword(env, answer);
		clearBytes(env, answer);
	}
	const char *expected = getenv("NX_STUB_PASSWORD");
	if (expected != NULL && (passwordLength != (jsize) strlen(expected) || memcmp(password, expected, passwordLength) != 0)) {
		fprintf(stderr, "stand-in: authentication failed for %s\n", user);
		authFailed = 1;
		return finish(env, NX(NX_EXIT_FAILURE));
	}

	const char *prompts = getenv("NX_STUB_PROMPTS");
	char *words = strdup(prompts != NULL ? prompts : ""), *rest, *word;
	for (word = strtok_r(words, ",", &rest); word != NULL; word = strtok_r(NULL, ",", &rest)) {
		const char *callback = NULL, *prompt = NULL;
		if (strcmp(word, "newpin") == 0) {
			callback = "getRsaNewPinFromGUI";
			prompt = "Enter a new RSA PIN:";
		} else if (strcmp(word, "syspin") == 0) {
			callback = "getRsaSysPinFromGUI";
			prompt = "Enter the RSA system PIN:";
		} else if (strcmp(word, "token") == 0) {
			callback = "getRsaNextTokenFromGUI";
			prompt = "Enter the next RSA token code:";
		} else if (strcmp(word, "message") == 0) {
			snprintf(text, sizeof text, "Connected to %s as %s", destination, user);
			(*env)->CallVoidMethod(env, control, method(env, "showMessageBox", "(Ljava/lang/String;)V"),
				(*env)->NewStringUTF(env, text));
		} else if (strcmp(word, "captcha") == 0) {
			(*env)->CallVoidMethod(env, control, method(env, "launchRemediationURL", "(Ljava/lang/String;)V"),
				(*env)->NewStringUTF(env, destination));
		}
		if (callback != NULL) {
			jbyteArray answer = ask(env, callback, prompt);
			if (answer == NULL) {
				fprintf(stderr, "stand-in: %s gave no answer\n", word);
			} else {
				fprintf(stderr, "stand-in: %s gave %d bytes\n", word, (int) (*env)->GetArrayLength(env, answer));
				clearBytes(env, answer);
			}
		}
	}
	free(words);

	const char *exitCode = getenv("NX_STUB_EXIT");
	jint code = exitCode != NULL ? atoi(exitCode) : 0;
	if (code != 0)
		return finish(env, code);
	/* a disconnectNX during the prompts leaves the state at disconnecting */
	if (state == NX(NXSTATE_CONNECTING)) state = NX(NXSTATE_CONNECTED);
	fprintf(stderr, "stand-in: connected\n");
	while (state == NX(NXSTATE_CONNECTED))
		usleep(100000);
	return finish(env, NX(NX_EXIT_SUCCESS));
}

JNIEXPORT jint JNICALL Java_com_dalvivik_NetExtenderControl_disconnectNX(JNIEnv *env, jobject self) {
	fprintf(stderr, "stand-in: disconnecting\n");
	if (state != NX(NXSTATE_DISCONNECTED)) state = NX(NXSTATE_DISCONNECTING);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalvivik_NetExtenderControl_getNetExtenderState(JNIEnv *env, jobject self) {
	return state;
}

JNIEXPORT jboolean JNICALL Java_com_dalvivik_NetExtenderControl_isAuthFailed(JNIEnv *env, jobject self) {
	return authFailed ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_dalvivik_NetExtenderControl_getAuthMessage(JNIEnv *env, jobject self) {
	const char *message = getenv("NX_STUB_AUTH_MESSAGE");
	return message != NULL ? (*env)->NewStringUTF(env, message) : NULL;
}

JNIEXPORT jint JNICALL Java_com_dalvivik_NetExtenderControl_getPwdExpDays(JNIEnv *env, jobject self) {
	const char *days = getenv("NX_STUB_PWD_EXP_DAYS");
	return days != NULL ? atoi(days) : 0;
}

JNIEXPORT jboolean JNICALL Java_com_dalvivik_NetExtenderControl_mayUserChangePassword(JNIEnv *env, jobject self) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dalvivik_NetExtenderControl_fixPppdPermission(JNIEnv *env, jobject self) {
	return JNI_TRUE;
}
