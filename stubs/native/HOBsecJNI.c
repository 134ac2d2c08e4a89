/*
 * Stand-in for the native library HOBsecJNI (HOBsecJNI.dll), the host of the operating system's
 * certificate store, which cannot be had here: a plain JNI library over OpenSSL's libcrypto with
 * the native methods of crypto.ssl.HOBsecJNI that crypto.ssl.hextcert calls. Its store is the
 * folder passed to InitCryptoApiDll (the folder it is loaded from):
 *   NAME.cer   a certificate (DER)
 *   NAME.key   the private key (PKCS#8, DER) of the end certificate NAME.cer
 * End certificates are those with a key, in the order of their file names. A chain runs from a
 * certificate through its issuers in the store up to a self-signed one. A certificate block holds
 * one record per certificate, a 4 byte big endian length and the DER, the certificate first and
 * its issuers after it. Signatures are written least significant byte first (RSA the whole value,
 * DSA r and s of 20 bytes each). Results below 0 are errors: -1 argument, -2 store, -3 memory,
 * -4 buffer too small, -5 no private key, -6 signing failed.
 * Built by .ci/run:
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o HOBsecJNI.dll HOBsecJNI.c -lcrypto
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/rsa.h>
#include <openssl/dsa.h>

#define MAXC 64
#define MAXD 10

static X509 *certs[MAXC];
static EVP_PKEY *keys[MAXC];
static int ncert;
static int ends[MAXC];	/* store indexes of the end certificates */
static int nend;
static int chosen = -1;	/* end certificate chosen last */

static unsigned char *read_file(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b = NULL;

	if (f == NULL)
		return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*len = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0
			&& (b = malloc(*len)) != NULL && fread(b, 1, *len, f) != (size_t)*len) {
		free(b);
		b = NULL;
	}
	fclose(f);
	return b;
}

static int is_cer(const struct dirent *d)
{
	size_t l = strlen(d->d_name);
	return l > 4 && strcmp(d->d_name + l - 4, ".cer") == 0;
}

static void free_store(void)
{
	int i;
	for (i = 0; i < ncert; i++) {
		X509_free(certs[i]);
		EVP_PKEY_free(keys[i]);
	}
	ncert = nend = 0;
	chosen = -1;
}

static int load_store(const char *dir)
{
	struct dirent **list;
	int n, i;
	char path[4096 + 264];
	long len;
	unsigned char *b;
	const unsigned char *p;

	free_store();
	if ((n = scandir(dir, &list, is_cer, alphasort)) < 0)
		return -2;
	for (i = 0; i < n; i++) {
		snprintf(path, sizeof path, "%s/%s", dir, list[i]->d_name);
		free(list[i]);
		if (ncert == MAXC || (b = read_file(path, &len)) == NULL)
			continue;
		p = b;
		certs[ncert] = d2i_X509(NULL, &p, len);
		free(b);
		if (certs[ncert] == NULL)
			continue;
		keys[ncert] = NULL;
		strcpy(path + strlen(path) - 4, ".key");
		if ((b = read_file(path, &len)) != NULL) {
			p = b;
			keys[ncert] = d2i_AutoPrivateKey(NULL, &p, len);
			free(b);
		}
		if (keys[ncert] != NULL)
			ends[nend++] = ncert;
		ncert++;
	}
	free(list);
	return 0;
}

/* store indexes of the issuers of c, the direct issuer first */
static int issuers(X509 *c, int *out)
{
	int n = 0, i;

	while (n < MAXD && X509_check_issued(c, c) != X509_V_OK) {
		for (i = 0; i < ncert; i++)
			if (certs[i] != c && X509_check_issued(certs[i], c) == X509_V_OK)
				break;
		if (i == ncert)
			break;
		out[n++] = i;
		c = certs[i];
	}
	return n;
}

static jint get_int(JNIEnv *env, jintArray a)
{
	jint v = 0;
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->GetIntArrayRegion(env, a, 0, 1, &v);
	return v;
}

static void set_int(JNIEnv *env, jintArray a, jint v)
{
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

/* copy of b[off..off+len), checked against the array; NULL when out of bounds */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray b, jint off, jint len)
{
	unsigned char *r;
	if (b == NULL || off < 0 || len <= 0 || off > (*env)->GetArrayLength(env, b) - len
			|| (r = malloc(len)) == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)r);
	return r;
}

/* writes buf (len bytes) to out[0], whose room is the array's length and *room */
static int put_out(JNIEnv *env, jobjectArray out, jintArray room, const unsigned char *buf, int len)
{
	jbyteArray a = (jbyteArray)(*env)->GetObjectArrayElement(env, out, 0);

	if (a == NULL || (*env)->GetArrayLength(env, a) < len || get_int(env, room) < len)
		return -4;
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)buf);
	return 0;
}

/* the block of the certificates idx[0..n) to out[0] (sizes only when out is null) */
static int put_block(JNIEnv *env, const int *idx, int n, jobjectArray out, jintArray cnt,
		jintArray len)
{
	int i, l, tot = 0, rc = 0;
	unsigned char *buf, *p;

	for (i = 0; i < n; i++)
		tot += 4 + i2d_X509(certs[idx[i]], NULL);
	if (out != NULL && n > 0) {
		if ((buf = p = malloc(tot)) == NULL)
			return -3;
		for (i = 0; i < n; i++) {
			l = i2d_X509(certs[idx[i]], NULL);
			*p++ = (unsigned char)(l >> 24);
			*p++ = (unsigned char)(l >> 16);
			*p++ = (unsigned char)(l >> 8);
			*p++ = (unsigned char)l;
			i2d_X509(certs[idx[i]], &p);
		}
		rc = put_out(env, out, len, buf, tot);
		free(buf);
	}
	set_int(env, cnt, rc == 0 ? n : 0);
	set_int(env, len, tot);
	return rc;
}

/* does the name (DER, with or without its outer SEQUENCE) equal nm? */
static int name_is(const unsigned char *b, int l, X509_NAME *nm)
{
	unsigned char *w;
	const unsigned char *p;
	X509_NAME *x;
	int r = 0;

	if (l <= 0 || (w = malloc(l + 6)) == NULL)
		return 0;
	if (b[0] == 0x30) {
		memcpy(w, b, l);
	} else {
		w[0] = 0x30; w[1] = 0x84;
		w[2] = (unsigned char)(l >> 24); w[3] = (unsigned char)(l >> 16);
		w[4] = (unsigned char)(l >> 8); w[5] = (unsigned char)l;
		memcpy(w + 6, b, l);
		l += 6;
	}
	p = w;
	if ((x = d2i_X509_NAME(NULL, &p, l)) != NULL) {
		r = X509_NAME_cmp(x, nm) == 0;
		X509_NAME_free(x);
	}
	free(w);
	return r;
}

/* does one of the cnt names in b (each a 4 byte little endian length and a name) equal nm? */
static int name_in(const unsigned char *b, int bl, int cnt, X509_NAME *nm)
{
	int o = 0, l;

	while (cnt-- > 0 && o + 4 <= bl) {
		l = b[o] | (b[o + 1] << 8) | (b[o + 2] << 16) | (b[o + 3] << 24);
		o += 4;
		if (l <= 0 || l > bl - o)
			break;
		if (name_is(b + o, l, nm))
			return 1;
		o += l;
	}
	return 0;
}

static int key_type(EVP_PKEY *k)
{
	switch (EVP_PKEY_get_base_id(k)) {
	case EVP_PKEY_RSA: return 0;
	case EVP_PKEY_DH: case EVP_PKEY_DHX: return 1;
	case EVP_PKEY_DSA: return 2;
	}
	return -1;
}

static unsigned char *whole(JNIEnv *env, jbyteArray b, jint off, int *len)
{
	*len = b == NULL ? 0 : (*env)->GetArrayLength(env, b) - off;
	return get_bytes(env, b, off, *len);
}

/* Reads the store in the folder homeDir[off..off+len); status[0] gets 1. */
JNIEXPORT jint JNICALL Java_crypto_ssl_HOBsecJNI_InitCryptoApiDll(JNIEnv *env, jobject self,
		jint ver, jbyteArray homeDir, jint off, jint len, jbyteArray appData, jint appOff,
		jint appLen, jintArray status)
{
	unsigned char *d;
	char dir[4096];
	int rc;

	set_int(env, status, 0);
	if (len <= 0 || len >= (jint)sizeof dir || (d = get_bytes(env, homeDir, off, len)) == NULL)
		return -1;
	memcpy(dir, d, len);
	dir[len] = 0;
	free(d);
	if ((rc = load_store(dir)) == 0)
		set_int(env, status, 1);
	return rc;
}

/*
 * The issuers in the store of the certificate cert[off..off+len), the direct issuer first, as a
 * block in chain[0]; cnt[0] gets their count, len[0] (in: room) the block's length.
 */
JNIEXPORT jint JNICALL Java_crypto_ssl_HOBsecJNI_GetCChainForSrvrVerify(JNIEnv *env,
		jobject self, jbyteArray cert, jint off, jint len, jint flags, jobjectArray chain,
		jintArray cnt, jintArray blen)
{
	unsigned char *b = get_bytes(env, cert, off, len);
	const unsigned char *p = b;
	X509 *c;
	int idx[MAXD], n;

	if (b == NULL)
		return -1;
	c = d2i_X509(NULL, &p, len);
	free(b);
	if (c == NULL)
		return -1;
	n = issuers(c, idx);
	X509_free(c);
	return put_block(env, idx, n, chain, cnt, blen);
}

/*
 * Without subject names: the chain of the end certificate at position posA[0] as a block in
 * chain[0]; with a buffer, posA[0] then moves to the next one; past the last, count and length
 * are 0. With subject names (subjCnt of them in subj, each a 4 byte little endian length and a
 * name): the chain of the first end certificate whose subject is one of them, whose key type is
 * keyType[ktOff] (0 RSA, 1 DH, 2 DSA) and, with caCnt issuer names in caNames, whose chain has a
 * certificate issued by one of them; count 0 when none fits. cnt[0] gets the number of
 * certificates, len[0] (in: room) the block's length.
 */
JNIEXPORT jint JNICALL Java_crypto_ssl_HOBsecJNI_GetClntCChainForAuthent(JNIEnv *env,
		jobject self, jbyteArray caNames, jint caOff, jint caCnt, jbyteArray keyType,
		jint ktOff, jint ktLen, jbyteArray subj, jint subjOff, jint subjCnt, jint flags,
		jintArray posA, jintArray posB, jobjectArray chain, jintArray cnt, jintArray blen)
{
	int idx[MAXD + 1] = {0}, n = 0, i, j, e, kt = -1, cl = 0, sl = 0, rc;
	unsigned char *ca = NULL, *sb, *k;

	if (subj == NULL) {
		if (posA == NULL)
			return -1;
		e = get_int(env, posA);
		if (e >= 0 && e < nend) {
			idx[0] = ends[e];
			n = 1 + issuers(certs[ends[e]], idx + 1);
		}
		rc = put_block(env, idx, n, chain, cnt, blen);
		if (rc == 0 && n > 0 && chain != NULL)
			set_int(env, posA, e + 1);
		return rc;
	}
	if ((sb = whole(env, subj, subjOff, &sl)) == NULL)
		return -1;
	if (caNames != NULL && caCnt > 0)
		ca = whole(env, caNames, caOff, &cl);
	if (ktLen > 0 && (k = get_bytes(env, keyType, ktOff, 1)) != NULL) {
		kt = k[0];
		free(k);
	}
	for (e = 0; e < nend && n == 0; e++) {
		X509 *c = certs[ends[e]];
		if (!name_in(sb, sl, subjCnt, X509_get_subject_name(c)))
			continue;
		if (kt >= 0 && key_type(keys[ends[e]]) != kt)
			continue;
		idx[0] = ends[e];
		j = 1 + issuers(c, idx + 1);
		for (i = 0; ca != NULL && i < j; i++)
			if (name_in(ca, cl, caCnt, X509_get_issuer_name(certs[idx[i]])))
				break;
		if (i < j) {
			n = j;
			chosen = ends[e];
		}
	}
	free(sb);
	free(ca);
	return put_block(env, idx, n, chain, cnt, blen);
}

static const EVP_MD *tls_hash(int id)
{
	switch (id) {
	case 1: return EVP_md5();
	case 2: return EVP_sha1();
	case 3: return EVP_sha224();
	case 4: return EVP_sha256();
	case 5: return EVP_sha384();
	case 6: return EVP_sha512();
	}
	return NULL;
}

static void rev(unsigned char *b, int l)
{
	int i;
	unsigned char t;
	for (i = 0; i < l / 2; i++) {
		t = b[i]; b[i] = b[l - 1 - i]; b[l - 1 - i] = t;
	}
}

/*
 * Signs hash[hOff..hOff+hLen) with the private key of the end certificate cert[cOff..cOff+cLen)
 * (with no certificate: of the one chosen last, else of the first). RSA: PKCS #1 v1.5; with a TLS
 * hash id in the low byte of alg (1 MD5, 2 SHA-1, 3 SHA-224, 4 SHA-256, 5 SHA-384, 6 SHA-512)
 * the hash is put in a DigestInfo first, with 0 it is signed as it is. DSA: r and s. The
 * signature goes to sig[0], its length to sigLen[0] (in: room); without sig only the length.
 */
JNIEXPORT jint JNICALL Java_crypto_ssl_HOBsecJNI_SignDataWithCPrivKey(JNIEnv *env, jobject self,
		jbyteArray cert, jint cOff, jint cLen, jbyteArray hash, jint hOff, jint hLen, jint alg,
		jobjectArray sig, jintArray sigLen)
{
	EVP_PKEY *key = NULL;
	EVP_PKEY_CTX *ctx;
	unsigned char *h, *b, out[1024];
	const unsigned char *p;
	size_t ol = sizeof out;
	int i, size, kt, rc = -6;
	X509 *c;
	DSA_SIG *ds;
	const BIGNUM *r, *s;

	if (cert != NULL && cLen > 0) {
		if ((b = get_bytes(env, cert, cOff, cLen)) == NULL)
			return -1;
		p = b;
		c = d2i_X509(NULL, &p, cLen);
		free(b);
		for (i = 0; c != NULL && i < ncert; i++)
			if (X509_cmp(c, certs[i]) == 0 && keys[i] != NULL)
				key = keys[i];
		X509_free(c);
	} else if (chosen >= 0) {
		key = keys[chosen];
	} else if (nend > 0) {
		key = keys[ends[0]];
	}
	if (key == NULL)
		return -5;
	kt = key_type(key);
	if (kt != 0 && kt != 2)
		return -5;
	size = kt == 0 ? EVP_PKEY_get_size(key) : 40;
	if (sig == NULL) {
		set_int(env, sigLen, size);
		return 0;
	}
	if ((h = get_bytes(env, hash, hOff, hLen)) == NULL)
		return -1;
	if ((ctx = EVP_PKEY_CTX_new(key, NULL)) != NULL && EVP_PKEY_sign_init(ctx) > 0
			&& (kt != 0 || (EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
			&& ((alg & 0xff) == 0 || (tls_hash(alg & 0xff) != NULL
			&& EVP_PKEY_CTX_set_signature_md(ctx, tls_hash(alg & 0xff)) > 0))))
			&& EVP_PKEY_sign(ctx, out, &ol, h, hLen) > 0)
		rc = 0;
	EVP_PKEY_CTX_free(ctx);
	free(h);
	if (rc == 0 && kt == 2) {
		p = out;
		rc = -6;
		if ((ds = d2i_DSA_SIG(NULL, &p, ol)) != NULL) {
			DSA_SIG_get0(ds, &r, &s);
			if (BN_bn2binpad(r, out, 20) == 20 && BN_bn2binpad(s, out + 20, 20) == 20)
				rc = 0;
			DSA_SIG_free(ds);
		}
		ol = 40;
		rev(out + 20, 20);
		rev(out, 20);
	} else {
		rev(out, ol);
	}
	if (rc == 0)
		rc = put_out(env, sig, sigLen, out, ol);
	if (rc == 0)
		set_int(env, sigLen, ol);
	return rc;
}

/* Forgets the end certificate chosen last. */
JNIEXPORT jint JNICALL Java_crypto_ssl_HOBsecJNI_ForgetCertIniEntry(JNIEnv *env, jobject self,
		jint flags)
{
	chosen = -1;
	return 0;
}
