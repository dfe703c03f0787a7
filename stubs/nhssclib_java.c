/*
 * Stand-in for the NHS smart card and its native library nhssclib_java, a device that this
 * project does not include. The card is the folder named by the environment variable
 * NHS_CARD_DIR, holding the files "certificate" (the certificate's bytes) and "pin" (the PIN,
 * a trailing line break ignored); both are read on every call. The signature of a challenge is
 * each of its bytes XORed with the PIN's bytes in turn.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *lastError = "";

/* Reads the named file of the card into a new buffer; NULL when there is no such file. */
static char *readCardFile(const char *name, long *length)
{
	const char *dir = getenv("NHS_CARD_DIR");
	char path[4096];
	FILE *file;
	char *data;

	if (dir == NULL) {
		return NULL;
	}
	snprintf(path, sizeof path, "%s/%s", dir, name);
	file = fopen(path, "rb");
	if (file == NULL) {
		return NULL;
	}
	fseek(file, 0, SEEK_END);
	*length = ftell(file);
	rewind(file);
	data = malloc(*length + 1);
	*length = (long) fread(data, 1, *length, file);
	data[*length] = '\0';
	fclose(file);
	return data;
}

static jbyteArray toByteArray(JNIEnv *env, const char *data, long length)
{
	jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
	(*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
	return array;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ixravio_security_smartcard_NHSSmartCard_nhsGetCertificate(JNIEnv *env, jclass clazz)
{
	long length = 0;
	char *certificate = readCardFile("certificate", &length);
	jbyteArray result;

	if (certificate == NULL) {
		lastError = "No smart card";
		return NULL;
	}
	result = toByteArray(env, certificate, length);
	free(certificate);
	lastError = "";
	return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ixravio_security_smartcard_NHSSmartCard_nhsSign(JNIEnv *env, jclass clazz,
		jstring pin, jstring challenge)
{
	long pinLength = 0;
	char *cardPin = readCardFile("pin", &pinLength);
	const char *givenPin;
	const char *text;
	char *signature;
	long i, length;
	jbyteArray result = NULL;

	if (cardPin == NULL) {
		lastError = "No smart card";
		return NULL;
	}
	while (pinLength > 0 && (cardPin[pinLength - 1] == '\n' || cardPin[pinLength - 1] == '\r')) {
		cardPin[--pinLength] = '\0';
	}
	givenPin = (*env)->GetStringUTFChars(env, pin, NULL);
	if (pinLength == 0 || strcmp(givenPin, cardPin) != 0) {
		lastError = "Wrong PIN";
	} else {
		text = (*env)->GetStringUTFChars(env, challenge, NULL);
		length = (long) strlen(text);
		signature = malloc(length + 1);
		for (i = 0; i < length; i++) {
			signature[i] = text[i] ^ cardPin[i % pinLength];
		}
		result = toByteArray(env, signature, length);
		free(signature);
		(*env)->ReleaseStringUTFChars(env, challenge, text);
		lastError = "";
	}
	(*env)->ReleaseStringUTFChars(env, pin, givenPin);
	free(cardPin);
	return result;
}

JNIEXPORT jstring JNICALL
Java_com_ixravio_security_smartcard_NHSSmartCard_nhsGetLastError(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, lastError);
}
