/*
 * Stand-in for libGalsaTraApi, the native ZKA signature card library, together with the card reader
 * and the ZKA signature card that it drives: a device, which is not rebuilt here.
 * It holds one reader with one card in memory, for the life of the process.
 * Each native method of galsatra.JGalsaTra returns 0 on success and hands its results to the setters
 * of the calling object; on failure it calls setErrorCode with the two status-word bytes and returns
 * the status word. Crypto runs through the JVM's java.security and javax.crypto classes: one RSA key
 * pair, made on first use, stands for the card's key. What the holder would type on the reader's PIN
 * pad is read from the system property galsatra.pinpad ("old new" for a change).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define SW_NOT_FOUND    0x6A82
#define SW_OUT_OF_RANGE 0x6A86
#define SW_WRONG_DATA   0x6A80
#define SW_NOT_VERIFIED 0x6982
#define SW_BLOCKED      0x6983
#define SW_WRONG_SECRET 0x63C0
#define SW_NOT_ALLOWED  0x6985

#define READER_NAME    "GalsaTra stand-in reader"
#define VENDOR         "JGalsaTra card stand-in"
#define API_VERSION    "1.0"
#define READER_VERSION "1.0"
#define READER_HANDLE  0x5201
#define CARD_HANDLE    0x5A01
#define SLOTS          4
#define TRIES          3
#define SECRET         64
#define DECRYPT_MODE   2 /* javax.crypto.Cipher.DECRYPT_MODE */

static int reader_open, card_open, csa_verified, icc_aut_pending;
static char signature_pin[SECRET] = "123456", csa_password[SECRET] = "12345678";
static int fbz_pin = TRIES, fbz_csa = TRIES;
static long signatures;
static jobject key_pair;
static jbyteArray last_signed, rnd_reset, display;
static jbyteArray certificates[SLOTS], references[SLOTS], notepads[SLOTS], ka_keys[256];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t reader_changed = PTHREAD_COND_INITIALIZER;
static unsigned cancels;

/* ---- calls into the JVM; each does nothing while a Java exception is pending ---- */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	if ((*env)->ExceptionCheck(env) || !obj)
		return NULL;
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* a void method of obj, such as a setter of the calling JGalsaTra */
static void invoke(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jmethodID m = method(env, obj, name, sig);
	if (!m)
		return;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, obj, m, args);
	va_end(args);
}

/* a method of obj that returns an object; NULL when it throws */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	va_list args;
	jobject result;
	jmethodID m = method(env, obj, name, sig);
	if (!m)
		return NULL;
	va_start(args, sig);
	result = (*env)->CallObjectMethodV(env, obj, m, args);
	va_end(args);
	return result;
}

/* cls.getInstance(algorithm), e.g. Signature.getInstance("NONEwithRSA") */
static jobject instance(JNIEnv *env, const char *cls, const char *algorithm)
{
	char sig[96];
	jclass c = (*env)->FindClass(env, cls);
	if (!c)
		return NULL;
	snprintf(sig, sizeof sig, "(Ljava/lang/String;)L%s;", cls);
	return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "getInstance", sig),
					      (*env)->NewStringUTF(env, algorithm));
}

static void set_string(JNIEnv *env, jobject self, const char *setter, const char *value)
{
	invoke(env, self, setter, "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, value));
}

static jbyteArray bytes(JNIEnv *env, const jbyte *data, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, data);
	return a;
}

/* copies part into to, from offset on */
static void put(JNIEnv *env, jbyteArray to, jsize offset, jbyteArray part)
{
	jsize len = (*env)->GetArrayLength(env, part);
	jbyte *data = (*env)->GetByteArrayElements(env, part, NULL);
	(*env)->SetByteArrayRegion(env, to, offset, len, data);
	(*env)->ReleaseByteArrayElements(env, part, data, JNI_ABORT);
}

static jbyteArray copy(JNIEnv *env, jbyteArray a)
{
	jbyteArray result = (*env)->NewByteArray(env, (*env)->GetArrayLength(env, a));
	put(env, result, 0, a);
	return result;
}

static int same(JNIEnv *env, jbyteArray a, jbyteArray b)
{
	jsize len = (*env)->GetArrayLength(env, b);
	jbyte *x, *y;
	int equal;
	if (!a || (*env)->GetArrayLength(env, a) != len)
		return 0;
	x = (*env)->GetByteArrayElements(env, a, NULL);
	y = (*env)->GetByteArrayElements(env, b, NULL);
	equal = memcmp(x, y, len) == 0;
	(*env)->ReleaseByteArrayElements(env, b, y, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, a, x, JNI_ABORT);
	return equal;
}

/* -1 for a null or empty array */
static int first_byte(JNIEnv *env, jbyteArray a)
{
	jbyte b;
	if (!a || (*env)->GetArrayLength(env, a) == 0)
		return -1;
	(*env)->GetByteArrayRegion(env, a, 0, 1, &b);
	return (unsigned char)b;
}

/* the card keeps its own copy of value (none for NULL) */
static void keep(JNIEnv *env, jbyteArray *slot, jbyteArray value)
{
	if (*slot)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = value ? (*env)->NewGlobalRef(env, copy(env, value)) : NULL;
}

/* ---- status words ---- */

static jint fail(JNIEnv *env, jobject self, jint sw)
{
	jbyte code[2] = { (jbyte)(sw >> 8), (jbyte)sw };
	(*env)->ExceptionClear(env);
	invoke(env, self, "setErrorCode", "([B)V", bytes(env, code, 2));
	return sw;
}

static int bad_reader(jint reader)
{
	return !reader_open || reader != READER_HANDLE;
}

static int bad_card(jint card)
{
	return !card_open || card != CARD_HANDLE;
}

static int known_reader(JNIEnv *env, jstring name)
{
	const char *s;
	int known;
	if (!name)
		return 0;
	s = (*env)->GetStringUTFChars(env, name, NULL);
	known = s[0] == 0 || strcmp(s, READER_NAME) == 0;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return known;
}

static void set_reader_open(int open)
{
	pthread_mutex_lock(&lock);
	reader_open = open;
	pthread_cond_broadcast(&reader_changed);
	pthread_mutex_unlock(&lock);
}

/* ---- slots: certificates, references, notepads, display message ---- */

static jint store(JNIEnv *env, jobject self, jbyteArray *slots, jint index, jbyteArray value)
{
	if (index < 0 || index >= SLOTS)
		return fail(env, self, SW_OUT_OF_RANGE);
	if (!value)
		return fail(env, self, SW_WRONG_DATA);
	keep(env, &slots[index], value);
	return 0;
}

static jint load(JNIEnv *env, jobject self, jbyteArray *slots, jint index, const char *setter)
{
	if (index < 0 || index >= SLOTS)
		return fail(env, self, SW_OUT_OF_RANGE);
	if (!slots[index])
		return fail(env, self, SW_NOT_FOUND);
	invoke(env, self, setter, "([B)V", copy(env, slots[index]));
	return 0;
}

/* ---- PIN pad, signature PIN and CSA password ---- */

static void pad(JNIEnv *env, char *typed)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "galsatra.pinpad"));
	const char *s;
	typed[0] = 0;
	if (!value)
		return;
	s = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(typed, SECRET, "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
}

/* compares what was typed with a secret, and keeps the secret's retry counter (FBZ) */
static jint check(JNIEnv *env, jobject self, const char *secret, int *fbz, const char *typed)
{
	if (*fbz == 0)
		return fail(env, self, SW_BLOCKED);
	if (strcmp(typed, secret) != 0) {
		--*fbz;
		return fail(env, self, SW_WRONG_SECRET | *fbz);
	}
	*fbz = TRIES;
	return 0;
}

static jint verify(JNIEnv *env, jobject self, const char *secret, int *fbz)
{
	char typed[SECRET];
	pad(env, typed);
	return check(env, self, secret, fbz, typed);
}

/* the pad holds "old new" */
static jint change(JNIEnv *env, jobject self, char *secret, int *fbz, int digits_only)
{
	char typed[SECRET];
	char *fresh;
	jint rc;
	pad(env, typed);
	fresh = strchr(typed, ' ');
	if (!fresh || !fresh[1] || (digits_only && fresh[1 + strspn(fresh + 1, "0123456789")]))
		return fail(env, self, SW_WRONG_DATA);
	*fresh++ = 0;
	rc = check(env, self, secret, fbz, typed);
	if (rc == 0)
		strcpy(secret, fresh);
	return rc;
}

/* ---- the card's key ---- */

/* the card's RSA key pair, made on first use */
static jobject card_keys(JNIEnv *env)
{
	if (!key_pair) {
		jobject generator = instance(env, "java/security/KeyPairGenerator", "RSA");
		jobject pair;
		invoke(env, generator, "initialize", "(I)V", 2048);
		pair = call(env, generator, "generateKeyPair", "()Ljava/security/KeyPair;");
		if (pair)
			key_pair = (*env)->NewGlobalRef(env, pair);
	}
	return key_pair;
}

static jobject private_key(JNIEnv *env)
{
	return call(env, card_keys(env), "getPrivate", "()Ljava/security/PrivateKey;");
}

/* X.509 encoding of the card's public key */
static jbyteArray public_key(JNIEnv *env)
{
	return call(env, call(env, card_keys(env), "getPublic", "()Ljava/security/PublicKey;"), "getEncoded", "()[B");
}

/* NONEwithRSA signature; NULL when the data can't be signed */
static jbyteArray sign(JNIEnv *env, jbyteArray data)
{
	jobject signature = instance(env, "java/security/Signature", "NONEwithRSA");
	invoke(env, signature, "initSign", "(Ljava/security/PrivateKey;)V", private_key(env));
	invoke(env, signature, "update", "([B)V", data);
	return call(env, signature, "sign", "()[B");
}

static jbyteArray random_bytes(JNIEnv *env, jsize len)
{
	jclass c = (*env)->FindClass(env, "java/security/SecureRandom");
	jobject random = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	jbyteArray a = (*env)->NewByteArray(env, len);
	invoke(env, random, "nextBytes", "([B)V", a);
	return a;
}

static void put_counter(jbyte *out)
{
	out[0] = (jbyte)(signatures >> 24);
	out[1] = (jbyte)(signatures >> 16);
	out[2] = (jbyte)(signatures >> 8);
	out[3] = (jbyte)signatures;
}

/* ---- reader ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_open(JNIEnv *env, jobject self, jstring name)
{
	if (!known_reader(env, name))
		return fail(env, self, SW_NOT_FOUND);
	set_reader_open(1);
	invoke(env, self, "setCardReader", "(I)V", READER_HANDLE);
	set_string(env, self, "setReaderName", READER_NAME);
	set_string(env, self, "setApiVersion", API_VERSION);
	set_string(env, self, "setReaderVersion", READER_VERSION);
	set_string(env, self, "setVendorString", VENDOR);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_close(JNIEnv *env, jobject self, jint reader)
{
	if (bad_reader(reader))
		return fail(env, self, SW_NOT_ALLOWED);
	card_open = csa_verified = 0;
	set_reader_open(0);
	invoke(env, self, "setCard", "(I)V", 0);
	invoke(env, self, "setCardReader", "(I)V", 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_cardAvailable(JNIEnv *env, jobject self, jint reader)
{
	return bad_reader(reader) ? fail(env, self, SW_NOT_ALLOWED) : 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getInfo(JNIEnv *env, jobject self, jint reader)
{
	char info[256];
	if (bad_reader(reader))
		return fail(env, self, SW_NOT_ALLOWED);
	snprintf(info, sizeof info, "%s, %s, API %s, reader %s, card session %s", READER_NAME, VENDOR,
		 API_VERSION, READER_VERSION, card_open ? "open" : "closed");
	set_string(env, self, "setInfo", info);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_waitReaderEvent(JNIEnv *env, jobject self, jstring name,
							      jlong state_in, jlong timeout)
{
	struct timespec deadline;
	unsigned cancels_at_start;
	int state;
	if (!known_reader(env, name))
		return fail(env, self, SW_NOT_FOUND);
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += timeout / 1000;
	deadline.tv_nsec += timeout % 1000 * 1000000;
	if (deadline.tv_nsec >= 1000000000) {
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000;
	}
	pthread_mutex_lock(&lock);
	cancels_at_start = cancels;
	while (reader_open == state_in && cancels == cancels_at_start
	       && pthread_cond_timedwait(&reader_changed, &lock, &deadline) == 0)
		;
	state = reader_open;
	pthread_mutex_unlock(&lock);
	invoke(env, self, "setReaderEvent", "(J)V", (jlong)state);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_cancelWaitReaderEvent(JNIEnv *env, jobject self, jstring name)
{
	if (!known_reader(env, name))
		return fail(env, self, SW_NOT_FOUND);
	pthread_mutex_lock(&lock);
	cancels++;
	pthread_cond_broadcast(&reader_changed);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* ---- card session ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_init(JNIEnv *env, jobject self, jint reader)
{
	static const jbyte ef_id[] = { 0x67, 0x28, 0x00, 0x00, 0x00, 0x01, 0x23, 0x45, 0x67, 0x89 };
	static const jbyte ef_gdo[] = { 0x5A, 0x05, 0x67, 0x28, 0x01, 0x23, 0x45 };
	if (bad_reader(reader))
		return fail(env, self, SW_NOT_ALLOWED);
	card_open = 1;
	csa_verified = 0;
	invoke(env, self, "setCard", "(I)V", CARD_HANDLE);
	invoke(env, self, "setEfId", "([B)V", bytes(env, ef_id, sizeof ef_id));
	invoke(env, self, "setEfGdo", "([B)V", bytes(env, ef_gdo, sizeof ef_gdo));
	invoke(env, self, "setKeyFlag", "(I)V", 1);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_fini(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	card_open = csa_verified = 0;
	invoke(env, self, "setCard", "(I)V", 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_alive(JNIEnv *env, jobject self, jint card)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_resetSignatureCard(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	csa_verified = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_cardAccountConnected(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setAccountConnected", "(I)V", csa_verified ? 0 : 1);
	return 0;
}

/* ---- CSA password and signature PIN ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_verifyCsaPassword(JNIEnv *env, jobject self, jint card)
{
	jint rc;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	rc = verify(env, self, csa_password, &fbz_csa);
	if (rc == 0)
		csa_verified = 1;
	return rc;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_changeCSAPassword(JNIEnv *env, jobject self, jint card)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : change(env, self, csa_password, &fbz_csa, 1);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_changeAlphanumCSAPassword(JNIEnv *env, jobject self, jint card)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : change(env, self, csa_password, &fbz_csa, 0);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_changeSignaturePIN(JNIEnv *env, jobject self, jint card)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : change(env, self, signature_pin, &fbz_pin, 0);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_resetSignaturePin(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	if (!csa_verified)
		return fail(env, self, SW_NOT_VERIFIED);
	fbz_pin = TRIES;
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getFbzSignaturePin(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setFbzSignaturePin", "(I)V", fbz_pin);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getFbzCsaPassword(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setFbzCsaPassword", "(I)V", fbz_csa);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_resetCSAInit(JNIEnv *env, jobject self, jint card)
{
	jbyteArray rnd;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	rnd = random_bytes(env, 8);
	keep(env, &rnd_reset, rnd);
	invoke(env, self, "setRndResetCSA", "([B)V", rnd);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_resetCSAPassword(JNIEnv *env, jobject self, jint card,
							       jbyteArray fresh, jbyteArray rnd)
{
	jsize len;
	if (bad_card(card) || !rnd_reset || !same(env, rnd, rnd_reset))
		return fail(env, self, SW_NOT_ALLOWED);
	keep(env, &rnd_reset, NULL);
	len = fresh ? (*env)->GetArrayLength(env, fresh) : 0;
	if (len == 0 || len >= SECRET)
		return fail(env, self, SW_WRONG_DATA);
	(*env)->GetByteArrayRegion(env, fresh, 0, len, (jbyte *)csa_password);
	csa_password[len] = 0;
	fbz_csa = TRIES;
	return 0;
}

/* ---- hash, signature and the signing key ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_hash(JNIEnv *env, jobject self, jint card, jbyteArray key_ref,
						   jbyteArray algo_oid, jbyteArray algo, jbyteArray plaintext)
{
	jbyteArray digest;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	digest = call(env, instance(env, "java/security/MessageDigest", "SHA-256"), "digest", "([B)[B", plaintext);
	if (!digest)
		return fail(env, self, SW_WRONG_DATA);
	invoke(env, self, "setHash", "([B)V", digest);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_digitalSignature(JNIEnv *env, jobject self, jint card,
							       jbyteArray key_ref, jbyteArray hash)
{
	jbyteArray signature;
	jint rc;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	rc = verify(env, self, signature_pin, &fbz_pin);
	if (rc != 0)
		return rc;
	signature = sign(env, hash);
	if (!signature)
		return fail(env, self, SW_WRONG_DATA);
	signatures++;
	keep(env, &last_signed, hash);
	invoke(env, self, "setSignature", "([B)V", signature);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readKeyUsageCounter(JNIEnv *env, jobject self, jint card, jint key_ref)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setKeyUsageCounter", "(J)V", (jlong)signatures);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readPublicKey(JNIEnv *env, jobject self, jint card, jint key_ref)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setKeydata", "([B)V", public_key(env));
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getKeyInfo(JNIEnv *env, jobject self, jint card, jbyte key_ref,
							 jbyte register_type)
{
	jbyte info[6] = { key_ref, register_type };
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	put_counter(info + 2);
	invoke(env, self, "setKeyInfo", "([B)V", bytes(env, info, sizeof info));
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getProtData(JNIEnv *env, jobject self, jint card)
{
	jbyte counter[4];
	jbyteArray data;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	put_counter(counter);
	data = (*env)->NewByteArray(env, 4 + (last_signed ? (*env)->GetArrayLength(env, last_signed) : 0));
	(*env)->SetByteArrayRegion(env, data, 0, 4, counter);
	if (last_signed)
		put(env, data, 4, last_signed);
	invoke(env, self, "setProtData", "([B)V", data);
	return 0;
}

/* ---- client-server authentication and decryption ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_getChallenge(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setChallenge", "([B)V", random_bytes(env, 8));
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_csAuthentication(JNIEnv *env, jobject self, jint card,
							       jbyteArray challenge)
{
	jbyteArray signature;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	if (!csa_verified)
		return fail(env, self, SW_NOT_VERIFIED);
	signature = sign(env, challenge);
	if (!signature)
		return fail(env, self, SW_WRONG_DATA);
	invoke(env, self, "setSignature", "([B)V", signature);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_decrypt(JNIEnv *env, jobject self, jint card, jbyteArray cipher_text)
{
	jobject cipher;
	jbyteArray plaintext;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	cipher = instance(env, "javax/crypto/Cipher", "RSA/ECB/PKCS1Padding");
	invoke(env, cipher, "init", "(ILjava/security/Key;)V", DECRYPT_MODE, private_key(env));
	plaintext = call(env, cipher, "doFinal", "([B)[B", cipher_text);
	if (!plaintext)
		return fail(env, self, SW_WRONG_DATA);
	invoke(env, self, "setPlaintext", "([B)V", plaintext);
	return 0;
}

/* ---- certificates, references, display message, notepad ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_loadCertificate(JNIEnv *env, jobject self, jint card, jint index,
							      jobjectArray parts)
{
	jsize n, i, len = 0;
	jbyteArray joined;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	if (!parts)
		return fail(env, self, SW_WRONG_DATA);
	n = (*env)->GetArrayLength(env, parts);
	for (i = 0; i < n; i++) {
		jbyteArray part = (*env)->GetObjectArrayElement(env, parts, i);
		if (!part)
			return fail(env, self, SW_WRONG_DATA);
		len += (*env)->GetArrayLength(env, part);
	}
	joined = (*env)->NewByteArray(env, len);
	for (i = 0, len = 0; i < n; i++) {
		jbyteArray part = (*env)->GetObjectArrayElement(env, parts, i);
		put(env, joined, len, part);
		len += (*env)->GetArrayLength(env, part);
	}
	return store(env, self, certificates, index, joined);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readCertificate(JNIEnv *env, jobject self, jint card, jint index)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : load(env, self, certificates, index, "setCertificate");
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_loadCertificateReference(JNIEnv *env, jobject self, jint card,
								       jint index, jbyteArray ref)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : store(env, self, references, index, ref);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readCertificateReference(JNIEnv *env, jobject self, jint card,
								       jint index)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED)
			      : load(env, self, references, index, "setCertificateReference");
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_changeDisplayMessage(JNIEnv *env, jobject self, jint card,
								   jbyteArray message)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : store(env, self, &display, 0, message);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readDisplayMessage(JNIEnv *env, jobject self, jint card)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : load(env, self, &display, 0, "setDisplayMessage");
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_writeNotepad(JNIEnv *env, jobject self, jint card, jint ref,
							   jbyteArray data)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : store(env, self, notepads, ref, data);
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readNotepad(JNIEnv *env, jobject self, jint card, jint ref)
{
	return bad_card(card) ? fail(env, self, SW_NOT_ALLOWED) : load(env, self, notepads, ref, "setNotepad");
}

/* ---- ICC/IFD mutual authentication ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_iccIfdInit(JNIEnv *env, jobject self, jint card)
{
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	invoke(env, self, "setCertificate", "([B)V", public_key(env));
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_iccAut(JNIEnv *env, jobject self, jint card, jbyteArray key_ref,
						     jbyteArray key_handle, jbyteArray rnd_icc)
{
	jbyteArray token;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	token = sign(env, rnd_icc);
	if (!token)
		return fail(env, self, SW_WRONG_DATA);
	icc_aut_pending = 1;
	invoke(env, self, "setRndIfdAut", "([B)V", random_bytes(env, 8));
	invoke(env, self, "setIccAutToken", "([B)V", token);
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_ifdAut(JNIEnv *env, jobject self, jint card, jbyteArray token)
{
	if (bad_card(card) || !icc_aut_pending)
		return fail(env, self, SW_NOT_ALLOWED);
	if (first_byte(env, token) < 0)
		return fail(env, self, SW_WRONG_DATA);
	icc_aut_pending = 0;
	return 0;
}

/* ---- key-agreement public keys, kept under their first byte (the SO type) ---- */

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_writePublicKeyKA(JNIEnv *env, jobject self, jint card,
							       jobjectArray entries)
{
	jsize n, i;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	n = entries ? (*env)->GetArrayLength(env, entries) : 0;
	for (i = 0; i < n; i++) {
		jbyteArray entry = (*env)->GetObjectArrayElement(env, entries, i);
		int type = first_byte(env, entry);
		if (type < 0)
			return fail(env, self, SW_WRONG_DATA);
		keep(env, &ka_keys[type], entry);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_galsatra_JGalsaTra_readPublicKeyKA(JNIEnv *env, jobject self, jint card,
							      jobjectArray types)
{
	jsize n, i;
	if (bad_card(card))
		return fail(env, self, SW_NOT_ALLOWED);
	n = types ? (*env)->GetArrayLength(env, types) : 0;
	if (n == 0)
		return fail(env, self, SW_WRONG_DATA);
	for (i = 0; i < n; i++) {
		int type = first_byte(env, (*env)->GetObjectArrayElement(env, types, i));
		if (type < 0)
			return fail(env, self, SW_WRONG_DATA);
		if (!ka_keys[type])
			return fail(env, self, SW_NOT_FOUND);
		invoke(env, self, i ? "appendSecuredKeyData" : "setSecuredKeyData", "([B)V", copy(env, ka_keys[type]));
	}
	return 0;
}
