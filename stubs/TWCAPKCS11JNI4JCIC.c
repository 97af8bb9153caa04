/*
 * Stand-in for the native token library TWCAPKCS11JNI4JCIC and the smart card that it drives,
 * which can't be had here. It implements the natives of com.welnotix.pkcs11.intf.jni.lib with
 * OpenSSL's libcrypto. The card is the PKCS#12 file named by the environment variable TWCA_CARD,
 * opened with the PIN at Login. One process is one reader: the session, the selected certificate,
 * each result and the last error live here between calls. Every int call returns 0 on success,
 * else an error code; every byte[] call returns an array, empty while there is no result.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/pkcs12.h>
#include <openssl/pkcs7.h>
#include <openssl/rsa.h>
#include <openssl/x509v3.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_welnotix_pkcs11_intf_jni_lib_##name
#define ARGS JNIEnv *env, jobject self
#define GETTER(name, result) JNI(jbyteArray, name)(ARGS) { return array(env, result.p, result.n); }

enum { OK, NO_CARD = 0x100, BAD_PIN, NO_SESSION, NO_CERT, BAD_ARG, BAD_DATA, NO_FILE, FAILED };
enum { FINGER, B64, SERIAL, SUBJECT, ISSUER, NOT_BEFORE, NOT_AFTER };

typedef struct { unsigned char *p; int n; } buf;
typedef int (*pkeyop)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t);

static int tokenType, errCode;
static const char *errMsg = "OK";
/* The session: the card's key and certificate, set by Login and cleared by Logout. */
static EVP_PKEY *key;
static X509 *cardCert, *selected, *verified;
static buf pkcs7, pkcs1, certEncrypted, hashed, symEncrypted, symDecrypted, desKey, verifiedContent;

static int done(int code, const char *msg)
{
    errCode = code;
    errMsg = msg;
    return code;
}

/* Copies n bytes of p into b, in place of what it held. */
static void keep(buf *b, const void *p, int n)
{
    free(b->p);
    b->p = malloc(n + 1);
    memcpy(b->p, p, n);
    b->n = n;
}

static char *b64(const unsigned char *p, int n)
{
    char *s = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) s, p, n);
    return s;
}

static void keep64(buf *b, const unsigned char *p, int n)
{
    char *s = b64(p, n);
    keep(b, s, strlen(s));
    free(s);
}

/* Decodes n bytes of Base64 text; NULL when it is not Base64. */
static unsigned char *unb64(const unsigned char *in, int n, int *outLength)
{
    unsigned char *out = malloc(n / 4 * 3 + 1);
    int len = n % 4 ? -1 : EVP_DecodeBlock(out, in, n), i;
    if (len < 0) {
        free(out);
        return NULL;
    }
    for (i = n; i > 0 && in[i - 1] == '='; i--)
        len--;
    *outLength = len;
    return out;
}

/* A Java byte[] as a C string: the n bytes and a closing NUL. */
static unsigned char *bytes(JNIEnv *env, jbyteArray a, jint n)
{
    unsigned char *p = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) p);
    p[n] = 0;
    return p;
}

/* What a call reads: the n bytes of a, or the file that they name; NULL when it can't be opened. */
static BIO *input(JNIEnv *env, jbyteArray a, jint n, int isPath)
{
    unsigned char *p = bytes(env, a, n);
    BIO *in = isPath ? BIO_new_file((char *) p, "rb") : BIO_new(BIO_s_mem());
    if (!isPath)
        BIO_write(in, p, n);
    free(p);
    return in;
}

static jbyteArray array(JNIEnv *env, const void *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, p);
    return a;
}

/* 0 when c is set, else the error of a call that needs a session (and c, a certificate). */
static int need(X509 *c)
{
    return c ? OK : key ? done(NO_CERT, "No certificate selected") : done(NO_SESSION, "Not logged in");
}

static const EVP_MD *hashType(int type)
{
    return type == 1 ? EVP_sha1() : type == 2 ? EVP_sha256() : type == 3 ? EVP_sha384()
           : type == 4 ? EVP_sha512() : NULL;
}

/* RSA PKCS#1 v1.5 with pk: op signs a digest of md, encrypts or decrypts; b keeps it in Base64. */
static int rsa(EVP_PKEY *pk, int (*init)(EVP_PKEY_CTX *), pkeyop op, const EVP_MD *md,
               const unsigned char *in, size_t n, buf *b)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(pk, NULL);
    unsigned char out[1024];
    size_t len = sizeof out;
    int ok = ctx && init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
             && (!md || EVP_PKEY_CTX_set_signature_md(ctx, md) > 0) && op(ctx, out, &len, in, n) > 0;
    if (ok)
        keep64(b, out, len);
    EVP_PKEY_CTX_free(ctx);
    return ok;
}

static void logout(void)
{
    EVP_PKEY_free(key);
    X509_free(cardCert);
    key = NULL;
    cardCert = selected = NULL;
}

/* One field of c as text, the same forms for the selected and the verified certificate. */
static jbyteArray describe(JNIEnv *env, X509 *c, int what)
{
    BIO *out = BIO_new(BIO_s_mem());
    unsigned char md[EVP_MAX_MD_SIZE], *der = NULL;
    unsigned int n, i;
    char *text;
    BIGNUM *bn;
    jbyteArray a;
    if (c && what == FINGER) {
        X509_digest(c, EVP_sha1(), md, &n);
        for (i = 0; i < n; i++)
            BIO_printf(out, "%02X", md[i]);
    } else if (c && what == B64) {
        n = i2d_X509(c, &der);
        BIO_puts(out, text = b64(der, n));
        free(text);
        OPENSSL_free(der);
    } else if (c && what == SERIAL) {
        bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(c), NULL);
        BIO_puts(out, text = BN_bn2hex(bn));
        OPENSSL_free(text);
        BN_free(bn);
    } else if (c && (what == SUBJECT || what == ISSUER)) {
        X509_NAME_print_ex(out, what == SUBJECT ? X509_get_subject_name(c) : X509_get_issuer_name(c),
                           0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    } else if (c) {
        ASN1_TIME_print_ex(out, what == NOT_BEFORE ? X509_get0_notBefore(c) : X509_get0_notAfter(c),
                           ASN1_DTFLGS_ISO8601);
    }
    i = BIO_get_mem_data(out, &text);
    a = array(env, text, i);
    BIO_free(out);
    return a;
}

static int sign7(BIO *in)
{
    PKCS7 *p7 = NULL;
    unsigned char *der = NULL;
    int n = 0, ret = need(selected);
    keep(&pkcs7, "", 0);
    if (!ret && !in)
        ret = done(NO_FILE, "Cannot read the file");
    if (!ret && (p7 = PKCS7_sign(selected, key, NULL, in, PKCS7_BINARY)) && (n = i2d_PKCS7(p7, &der)) > 0)
        keep64(&pkcs7, der, n);
    else if (!ret)
        ret = done(FAILED, "Signing failed");
    OPENSSL_free(der);
    PKCS7_free(p7);
    BIO_free(in);
    return ret ? ret : done(OK, "OK");
}

static int digest(BIO *in, int type)
{
    const EVP_MD *md = hashType(type);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char chunk[4096];
    unsigned int n;
    int read, ret = OK;
    keep(&hashed, "", 0);
    if (!md)
        ret = done(BAD_ARG, "Unknown hash type");
    else if (!in)
        ret = done(NO_FILE, "Cannot read the file");
    else {
        EVP_DigestInit_ex(ctx, md, NULL);
        while ((read = BIO_read(in, chunk, sizeof chunk)) > 0)
            EVP_DigestUpdate(ctx, chunk, read);
        EVP_DigestFinal_ex(ctx, chunk, &n);
        keep64(&hashed, chunk, n);
    }
    EVP_MD_CTX_free(ctx);
    BIO_free(in);
    return ret ? ret : done(OK, "OK");
}

/* DES-EDE3, ECB, PKCS#5 padding, with the 24 bytes of key; b keeps the result. */
static int des3(JNIEnv *env, jbyteArray symKey, jint keyLength, const unsigned char *in, int n, int enc,
                buf *b)
{
    unsigned char *k = bytes(env, symKey, keyLength), *out = malloc(n + 8);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len, last, ret = OK;
    if (keyLength != 24)
        ret = done(BAD_ARG, "The key must be 24 bytes long");
    else if (!in || !EVP_CipherInit_ex(ctx, EVP_des_ede3_ecb(), NULL, k, NULL, enc)
             || !EVP_CipherUpdate(ctx, out, &len, in, n) || !EVP_CipherFinal_ex(ctx, out + len, &last))
        ret = done(BAD_DATA, "The data does not decrypt");
    else if (enc)
        keep64(b, out, len + last);
    else
        keep(b, out, len + last);
    EVP_CIPHER_CTX_free(ctx);
    free(out);
    free(k);
    return ret ? ret : done(OK, "OK");
}

// =====================================================================================

JNI(jint, jniSetTokenType)(ARGS, jint type)
{
    if (type != 1 && type != 2)
        return done(BAD_ARG, "Unknown token type");
    tokenType = type;
    return done(OK, "OK");
}

/* The card in the reader: the file named by TWCA_CARD, opened, or NULL. */
static BIO *openCard(void)
{
    const char *path = getenv("TWCA_CARD");
    return path ? BIO_new_file(path, "rb") : NULL;
}

static int cardStatus(void)
{
    BIO *card = openCard();
    BIO_free(card);
    return card ? done(OK, "OK") : done(NO_CARD, "No card in the reader");
}

JNI(jint, jniGetCardStatus)(ARGS) { return cardStatus(); }

JNI(jint, jniGetCardType)(ARGS) { return cardStatus() ? errCode : tokenType; }

JNI(jint, jniLogin)(ARGS, jbyteArray pin, jint pinLength, jbyteArray pfxPath, jint pfxPathLength)
{
    char *pins = (char *) bytes(env, pin, pinLength);
    char *c9 = strncmp(pins, "@PIN@", 5) ? NULL : strstr(pins + 5, "@PIN@");
    BIO *card = openCard();
    PKCS12 *p12 = card ? d2i_PKCS12_bio(card, NULL) : NULL;
    int ret;
    logout();
    if (c9)
        *c9 = 0; /* "@PIN@c7@PIN@c9": the C7 PIN at pins + 5, the C9 PIN at c9 + 5 */
    if (!c9)
        ret = done(BAD_ARG, "Malformed PIN block");
    else if (!p12)
        ret = done(NO_CARD, "No card in the reader");
    else if (!PKCS12_verify_mac(p12, c9 + 5, -1)
             || !PKCS12_parse(p12, pins + 5, &key, &cardCert, NULL))
        ret = done(BAD_PIN, "Wrong PIN");
    else
        ret = done(OK, "Login OK");
    PKCS12_free(p12);
    BIO_free(card);
    free(pins);
    return ret;
}

JNI(jint, jniLogout)(ARGS)
{
    logout();
    return done(OK, "Logged out");
}

JNI(jint, jniSelectCert)(ARGS, jint certType)
{
    uint32_t use = certType == 0 ? KU_DIGITAL_SIGNATURE : certType == 1 ? KU_KEY_ENCIPHERMENT : 0;
    int ret = need(cardCert);
    selected = NULL;
    if (ret)
        return ret;
    if (!(X509_get_key_usage(cardCert) & use))
        return done(NO_CERT, "No certificate on the card for that use");
    selected = cardCert;
    return done(OK, "OK");
}

JNI(jbyteArray, jniGetCertFinger)(ARGS) { return describe(env, selected, FINGER); }
JNI(jbyteArray, jniGetSelectedCertB64)(ARGS) { return describe(env, selected, B64); }
JNI(jbyteArray, jniGetSelectedCertSerial)(ARGS) { return describe(env, selected, SERIAL); }
JNI(jbyteArray, jniGetSelectedCertSubject)(ARGS) { return describe(env, selected, SUBJECT); }
JNI(jbyteArray, jniGetSelectedCertIssuer)(ARGS) { return describe(env, selected, ISSUER); }
JNI(jbyteArray, jniGetSelectedCertNotBefore)(ARGS) { return describe(env, selected, NOT_BEFORE); }
JNI(jbyteArray, jniGetSelectedCertNotAfter)(ARGS) { return describe(env, selected, NOT_AFTER); }

JNI(jint, jniSignHash)(ARGS, jbyteArray hash, jint hashLength)
{
    unsigned char *h = bytes(env, hash, hashLength);
    const EVP_MD *md;
    int type = 1, ret = need(selected);
    keep(&pkcs1, "", 0);
    while ((md = hashType(type)) && EVP_MD_get_size(md) != hashLength)
        type++;
    if (!ret && !md)
        ret = done(BAD_ARG, "The digest length names no hash algorithm");
    if (!ret && !rsa(key, EVP_PKEY_sign_init, EVP_PKEY_sign, md, h, hashLength, &pkcs1))
        ret = done(FAILED, "Signing failed");
    free(h);
    return ret ? ret : done(OK, "OK");
}

JNI(jint, jniSignPKCS7)(ARGS, jbyteArray data, jint dataLength)
{
    return sign7(input(env, data, dataLength, 0));
}

JNI(jint, jniSignPKCS7ByFile)(ARGS, jbyteArray filePath, jint filePathLength)
{
    return sign7(input(env, filePath, filePathLength, 1));
}

GETTER(jniGetPKCS7Data, pkcs7)
GETTER(jniGetPKCS1Data, pkcs1)

JNI(jint, jniVerifyPKCS7)(ARGS, jbyteArray data, jint dataLength)
{
    unsigned char *text = bytes(env, data, dataLength), *der;
    const unsigned char *p;
    char *content;
    int n, ret;
    PKCS7 *p7 = NULL;
    BIO *out = BIO_new(BIO_s_mem());
    STACK_OF(X509) *signers;
    X509_free(verified);
    verified = NULL;
    keep(&verifiedContent, "", 0);
    if ((p = der = unb64(text, dataLength, &n)) && (p7 = d2i_PKCS7(NULL, &p, n))
        && PKCS7_verify(p7, NULL, NULL, NULL, out, PKCS7_NOVERIFY) > 0) {
        signers = PKCS7_get0_signers(p7, NULL, 0);
        X509_up_ref(verified = sk_X509_value(signers, 0));
        sk_X509_free(signers);
        n = BIO_get_mem_data(out, &content);
        keep(&verifiedContent, content, n);
        ret = done(OK, "Signature verified");
    } else {
        ret = done(BAD_DATA, "The signature does not verify");
    }
    PKCS7_free(p7);
    BIO_free(out);
    free(der);
    free(text);
    return ret;
}

GETTER(jniGetVerifiedContent, verifiedContent)
JNI(jbyteArray, jniGetVerifiedCertB64)(ARGS) { return describe(env, verified, B64); }
JNI(jbyteArray, jniGetVerifiedCertSerial)(ARGS) { return describe(env, verified, SERIAL); }
JNI(jbyteArray, jniGetVerifiedCertSubject)(ARGS) { return describe(env, verified, SUBJECT); }
JNI(jbyteArray, jniGetVerifiedCertIssuer)(ARGS) { return describe(env, verified, ISSUER); }
JNI(jbyteArray, jniGetVerifiedCertNotBefore)(ARGS) { return describe(env, verified, NOT_BEFORE); }
JNI(jbyteArray, jniGetVerifiedCertNotAfter)(ARGS) { return describe(env, verified, NOT_AFTER); }

JNI(jint, jniCertEncrypt)(ARGS, jbyteArray base64Cert, jint base64CertLength, jbyteArray encryptData,
                          jint encryptDataLength)
{
    unsigned char *text = bytes(env, base64Cert, base64CertLength), *der;
    unsigned char *data = bytes(env, encryptData, encryptDataLength);
    const unsigned char *p;
    int n, ret;
    X509 *c = (p = der = unb64(text, base64CertLength, &n)) ? d2i_X509(NULL, &p, n) : NULL;
    keep(&certEncrypted, "", 0);
    if (!c)
        ret = done(BAD_DATA, "Bad certificate");
    else if (!rsa(X509_get0_pubkey(c), EVP_PKEY_encrypt_init, EVP_PKEY_encrypt, NULL, data,
                  encryptDataLength, &certEncrypted))
        ret = done(FAILED, "Encryption failed");
    else
        ret = done(OK, "OK");
    X509_free(c);
    free(der);
    free(data);
    free(text);
    return ret;
}

GETTER(jniGetCertEncryptedData, certEncrypted)

JNI(jint, jniHash)(ARGS, jbyteArray data, jint dataLength, jint type)
{
    return digest(input(env, data, dataLength, 0), type);
}

JNI(jint, jniHashFile)(ARGS, jbyteArray filePath, jint filePathLength, jint type)
{
    return digest(input(env, filePath, filePathLength, 1), type);
}

GETTER(jniGetHashedData, hashed)

JNI(jint, jniSymEncrypt)(ARGS, jbyteArray key, jint keyLength, jbyteArray data, jint dataLength)
{
    unsigned char *p = bytes(env, data, dataLength);
    int ret;
    keep(&symEncrypted, "", 0);
    ret = des3(env, key, keyLength, p, dataLength, 1, &symEncrypted);
    free(p);
    return ret;
}

JNI(jint, jniSymDecrypt)(ARGS, jbyteArray key, jint keyLength, jbyteArray base64Data,
                         jint base64DataLength)
{
    unsigned char *text = bytes(env, base64Data, base64DataLength), *p;
    int n = 0, ret;
    keep(&symDecrypted, "", 0);
    p = unb64(text, base64DataLength, &n);
    ret = des3(env, key, keyLength, p, n, 0, &symDecrypted);
    free(p);
    free(text);
    return ret;
}

GETTER(jniGetSymEncryptedData, symEncrypted)
GETTER(jniGetSymDecryptedData, symDecrypted)

JNI(jint, jniDecrypt3DESKey)(ARGS, jbyteArray data, jint dataLength)
{
    int encLength, snLength, ret = need(cardCert);
    char *text, *at;
    unsigned char *enc = NULL, *sn = NULL;
    BIGNUM *want = NULL, *have = NULL;
    keep(&desKey, "", 0);
    if (ret)
        return ret;
    text = (char *) bytes(env, data, dataLength);
    if (!(at = strchr(text, '@')) || !(enc = unb64((unsigned char *) text, at - text, &encLength))
             || !(sn = unb64((unsigned char *) at + 1, strlen(at + 1), &snLength)))
        ret = done(BAD_DATA, "Malformed input");
    else if (BN_cmp(want = BN_bin2bn(sn, snLength, NULL),
                    have = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cardCert), NULL)))
        ret = done(NO_CERT, "No certificate with that serial number on the card");
    else if (!rsa(key, EVP_PKEY_decrypt_init, EVP_PKEY_decrypt, NULL, enc, encLength, &desKey))
        ret = done(BAD_DATA, "The data does not decrypt");
    else
        ret = done(OK, "OK");
    BN_free(want);
    BN_free(have);
    free(enc);
    free(sn);
    free(text);
    return ret;
}

GETTER(jniGet3DESKey, desKey)

JNI(jint, jniGetErrorCode)(ARGS) { return errCode; }

JNI(jbyteArray, jniGetErrorMsg)(ARGS) { return array(env, errMsg, strlen(errMsg)); }
