/*
 * Request hash for StormApiBase.calculateHash: the SHA-256 (OpenSSL's libcrypto) of
 * sessionToken "\n" method "\n" params "\n" context (UTF-8), as 64 lower-case hex digits.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>

JNIEXPORT jstring JNICALL Java_com_belratix_base_StormApiBase_calculateHash(JNIEnv *env, jclass cls,
		jstring sessionToken, jstring method, jstring params, jstring context) {
	jstring parts[4] = {sessionToken, method, params, context};
	unsigned char digest[32];
	char hex[65];
	EVP_MD_CTX *sha = EVP_MD_CTX_new();
	int i;
	EVP_DigestInit_ex(sha, EVP_sha256(), NULL);
	for (i = 0; i < 4; i++) {
		const char *s = (*env)->GetStringUTFChars(env, parts[i], NULL);
		if (i > 0)
			EVP_DigestUpdate(sha, "\n", 1);
		EVP_DigestUpdate(sha, s, strlen(s));
		(*env)->ReleaseStringUTFChars(env, parts[i], s);
	}
	EVP_DigestFinal_ex(sha, digest, NULL);
	EVP_MD_CTX_free(sha);
	for (i = 0; i < 32; i++) {
		hex[2 * i] = "0123456789abcdef"[digest[i] >> 4];
		hex[2 * i + 1] = "0123456789abcdef"[digest[i] & 15];
	}
	hex[64] = 0;
	return (*env)->NewStringUTF(env, hex);
}
