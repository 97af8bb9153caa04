/*
 * Every test starts from the same session: login sets token type 2 and logs in with the PIN, and
 * logout must succeed afterwards. Tests mostly call selected to pick a certificate, run one lib
 * operation, then read its result through the matching getter and compare it with what the JDK
 * computes. Failing calls must return nonzero, match GetErrorCode and leave that getter empty.
 * cardKey opens the card file itself to undo CertEncrypt, and run captures what the demo programs
 * print.
 */
package com.welnotix.pkcs11.intf.jni;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.welnotix.Base64;
import demo.demo_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives lib as the programs do, with the stand-in for the native library and its card loaded
 * (Surefire sets java.library.path and TWCA_CARD), and checks its results with the JDK's crypto.
 */
class libTest {

    /**
     * Serves both as the two Login arguments and as the password of the PKCS12 file read by
     * cardKey.
     */
    static final String PIN = "123456";
    /**
     * 24 ASCII characters, so 24 bytes under UTF-8, the key length DESede takes. The
     * five-character "short" key is rejected.
     */
    static final String KEY = "123456781234567812345678";

    /**
     * JUnit makes a new test instance per method by default, so each test gets its own lib object.
     */
    final lib tokenLib = new lib();

    @BeforeEach
    void login() {
        assertEquals(0, tokenLib.SetTokenType(2));
        // Both arguments must be right: sessionNeedsTheRightPin shows that a wrong value in either
        // place fails.
        assertEquals(0, tokenLib.Login(PIN, PIN));
    }

    @AfterEach
    void logout() {
        // This must still return 0 after sessionNeedsTheRightPin has logged out and back in.
        assertEquals(0, tokenLib.Logout());
    }

    /**
     * Selects a certificate, then parses the Base64 DER that GetSelectedCertB64 returns. The tests
     * use type 0 for signing and type 1 for encryption and description.
     */
    X509Certificate selected(int certType) throws Exception {
        assertEquals(0, tokenLib.SelectCert(certType));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.base64ToByteArray(tokenLib.GetSelectedCertB64())));
    }

    /**
     * Takes the first alias, so the file at TWCA_CARD is expected to hold the key as its first
     * entry.
     */
    static PrivateKey cardKey() throws Exception {
        KeyStore card = KeyStore.getInstance("PKCS12");
        card.load(new FileInputStream(System.getenv("TWCA_CARD")), PIN.toCharArray());
        return (PrivateKey) card.getKey(card.aliases().nextElement(), PIN.toCharArray());
    }

    /**
     * The finally block restores System.out even when the program throws, so later output isn't
     * lost. UTF-8 on both sides keeps the non-ASCII subject intact for the comparison.
     */
    static String run(Runnable program) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(UTF_8);
    }

    // =====================================================================================

    @Test
    void bothProgramsRunToLogout() {
        // lib.main declares a checked exception, so it is wrapped to fit Runnable.
        for (Runnable program : new Runnable[] {() -> demo_2.main(new String[0]), () -> {
                 try {
                     lib.main(new String[0]);
                 } catch (Exception ex) {
                     throw new RuntimeException(ex);
                 }
             }}) {
            String printed = run(program);
            assertTrue(printed.contains("Login ret=0\nSelectCert ret=0\n"), printed);
            assertTrue(printed.contains("GetSelectedCertSubject =CN=測試用戶"), printed);
            // Requires Logout to be the last line printed.
            assertTrue(printed.endsWith("Logout ret=0\n"), printed);
        }
    }

    @Test
    void cardQueriesFollowTheTokenType() {
        assertEquals(0, tokenLib.SetTokenType(1));
        assertEquals(0, tokenLib.GetCardStatus());
        assertEquals(1, tokenLib.GetCardType());
        // Type 3 is rejected, and the card type stays at the 1 set above.
        assertNotEquals(0, tokenLib.SetTokenType(3));
        assertEquals(1, tokenLib.GetCardType());
    }

    @Test
    void selectedCertificateIsDescribed() throws Exception {
        X509Certificate cert = selected(1);
        // Comparing as BigInteger ignores leading zeros and hex letter case; signum 1 keeps the
        // SHA-1 digest unsigned.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
                     new BigInteger(tokenLib.GetCertFinger(), 16));
        assertEquals(cert.getSerialNumber(), new BigInteger(tokenLib.GetSelectedCertSerial(), 16));
        assertEquals(cert.getSubjectX500Principal(), new X500Principal(tokenLib.GetSelectedCertSubject()));
        assertEquals(cert.getIssuerX500Principal(), new X500Principal(tokenLib.GetSelectedCertIssuer()));
        // Once the space becomes a T, the date strings must parse as ISO-8601 instants, so they
        // carry a UTC zone marker.
        assertEquals(cert.getNotBefore().toInstant(),
                     Instant.parse(tokenLib.GetSelectedCertNotBefore().replace(' ', 'T')));
        assertEquals(cert.getNotAfter().toInstant(),
                     Instant.parse(tokenLib.GetSelectedCertNotAfter().replace(' ', 'T')));
    }

    @Test
    void signHashMakesPkcs1Signature() throws Exception {
        X509Certificate cert = selected(0);
        byte[] message = "to be signed".getBytes(UTF_8);
        // SignHash gets the digest, not the message. Verifying with SHA256withRSA over the message
        // shows the digest is wrapped and padded as PKCS#1 v1.5.
        assertEquals(0, tokenLib.SignHash(MessageDigest.getInstance("SHA-256").digest(message)));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(cert);
        check.update(message);
        assertTrue(check.verify(tokenLib.GetPKCS1Data()));
        // Seven bytes fit no digest length here: the call fails and the previous signature is
        // cleared.
        assertNotEquals(0, tokenLib.SignHash(new byte[7]));
        assertEquals(0, tokenLib.GetPKCS1Data().length);
    }

    @Test
    void pkcs7SignaturesVerify(@TempDir Path dir) throws Exception {
        selected(0);
        Path file = Files.write(dir.resolve("data.txt"), "from a file".getBytes(UTF_8));
        // Three inputs are signed in turn (file, String, byte array). Each result is saved before
        // the next call overwrites GetPKCS7Data.
        assertEquals(0, tokenLib.SignPKCS7ByFile(file.toString()));
        String fromFile = tokenLib.GetPKCS7Data();
        assertEquals(0, tokenLib.SignPKCS7("abc"));
        String fromString = tokenLib.GetPKCS7Data();
        assertEquals(0, tokenLib.SignPKCS7("raw".getBytes(UTF_8)));

        // Verifies the byte-array signature still held in GetPKCS7Data. The signer certificate
        // fields must then equal the selected one's.
        assertEquals(0, tokenLib.VerifyPKCS7(tokenLib.GetPKCS7Data()));
        assertEquals("raw", tokenLib.GetVerifiedContent());
        assertEquals(tokenLib.GetSelectedCertB64(), tokenLib.GetVerifiedCertB64());
        assertEquals(tokenLib.GetSelectedCertSerial(), tokenLib.GetVerifiedCertSerial());
        assertEquals(tokenLib.GetSelectedCertSubject(), tokenLib.GetVerifiedCertSubject());
        assertEquals(tokenLib.GetSelectedCertIssuer(), tokenLib.GetVerifiedCertIssuer());
        assertEquals(tokenLib.GetSelectedCertNotAfter(), tokenLib.GetVerifiedCertNotAfter());
        assertEquals(0, tokenLib.VerifyPKCS7(fromString));
        // String input is signed as UTF-16LE, so "abc" becomes the bytes 61 00 62 00 63 00. The
        // expected value decodes these with the default charset, as GetVerifiedContent is expected
        // to.
        assertEquals(new String("abc".getBytes(UTF_16LE)), tokenLib.GetVerifiedContent());
        assertEquals(0, tokenLib.VerifyPKCS7(fromFile));
        assertEquals("from a file", tokenLib.GetVerifiedContent());

        assertNotEquals(0, tokenLib.SignPKCS7ByFile(dir.resolve("missing").toString()));
    }

    @Test
    void alteredPkcs7DoesNotVerify() throws Exception {
        selected(0);
        assertEquals(0, tokenLib.SignPKCS7("raw".getBytes(UTF_8)));
        byte[] der = Base64.base64ToByteArray(tokenLib.GetPKCS7Data());
        // Flipping the low bit of the last byte alters the signed structure, so verification must
        // fail.
        der[der.length - 1] ^= 1;
        int ret = tokenLib.VerifyPKCS7(Base64.byteArrayToBase64(der));
        assertNotEquals(0, ret);
        assertEquals(ret, tokenLib.GetErrorCode());
        // A failed verify leaves the content and certificate getters empty, not holding stale
        // values.
        assertEquals("", tokenLib.GetVerifiedContent());
        assertEquals("", tokenLib.GetVerifiedCertB64());
        assertNotEquals(0, tokenLib.VerifyPKCS7("not base64"));
    }

    @Test
    void certEncryptIsUndoneByTheCardKey() throws Exception {
        X509Certificate cert = selected(1);
        byte[] desKey = KEY.getBytes(UTF_8);
        assertEquals(0, tokenLib.CertEncrypt(tokenLib.GetSelectedCertB64(), desKey));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cardKey());
        assertArrayEquals(desKey, rsa.doFinal(Base64.base64ToByteArray(tokenLib.GetCertEncryptedData())));

        rsa.init(Cipher.ENCRYPT_MODE, cert);
        byte[] encrypted = rsa.doFinal(desKey);
        // The serial is passed as BigInteger.toByteArray bytes, which are two's complement and may
        // start with a zero byte.
        assertEquals(0, tokenLib.Decrypt3DESKey(encrypted, cert.getSerialNumber().toByteArray()));
        assertArrayEquals(desKey, tokenLib.Get3DESKey());

        // With these bytes in place of the serial, the call must fail and Get3DESKey must return
        // an empty array.
        assertNotEquals(0, tokenLib.Decrypt3DESKey(encrypted, Base64.base64ToByteArray("TlKPHA==")));
        assertEquals(0, tokenLib.Get3DESKey().length);
        assertNotEquals(0, tokenLib.CertEncrypt("TlKPHA==", desKey));
    }

    @Test
    void hashesMatchTheJdk(@TempDir Path dir) throws Exception {
        byte[] data = "11111111".getBytes(UTF_8);
        // Algorithm codes as these asserts fix them: 1 is SHA-1, 2 is SHA-256 and 4 is SHA-512.
        // Code 5 is rejected and clears GetHashedData.
        assertEquals(0, tokenLib.Hash(data, 2));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
                          Base64.base64ToByteArray(tokenLib.GetHashedData()));
        assertEquals(0, tokenLib.Hash("abc", 1));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes(UTF_16LE)),
                          Base64.base64ToByteArray(tokenLib.GetHashedData()));
        assertEquals(0, tokenLib.HashFile(Files.write(dir.resolve("f"), data).toString(), 4));
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(data),
                          Base64.base64ToByteArray(tokenLib.GetHashedData()));

        assertNotEquals(0, tokenLib.Hash(data, 5));
        assertEquals("", tokenLib.GetHashedData());
        assertNotEquals(0, tokenLib.HashFile(dir.resolve("missing").toString(), 1));
    }

    @Test
    void symmetricEncryptionIsTripleDes() throws Exception {
        byte[] data = "1234567890123".getBytes(UTF_8);
        // Encryption is DESede in ECB mode with PKCS5 padding. The 13 data bytes pad to 16, giving
        // 24 Base64 characters.
        assertEquals(0, tokenLib.SymEncrypt(KEY, data));
        String encrypted = tokenLib.GetSymEncryptedData();
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "DESede"));
        assertArrayEquals(data, des.doFinal(Base64.base64ToByteArray(encrypted)));
        assertEquals(0, tokenLib.SymDecrypt(KEY, encrypted));
        assertEquals("1234567890123", tokenLib.GetSymDecryptedData());
        assertEquals(0, tokenLib.SymEncrypt(KEY, "abc"));
        assertEquals(0, tokenLib.SymDecrypt(KEY, tokenLib.GetSymEncryptedData()));
        // As with hashing, String input is encrypted as UTF-16LE, so the decrypted text keeps its
        // zero bytes.
        assertEquals(new String("abc".getBytes(UTF_16LE)), tokenLib.GetSymDecryptedData());

        assertNotEquals(0, tokenLib.SymEncrypt("short", data));
        // Ciphertext that does not decrypt under KEY must fail.
        assertNotEquals(0, tokenLib.SymDecrypt(KEY, "AAAA"));
    }

    @Test
    void sessionNeedsTheRightPin() throws Exception {
        selected(0);
        assertEquals(0, tokenLib.Logout());
        // After Logout, signing and certificate selection must both fail, and the error code must
        // record the failure.
        int ret = tokenLib.SignHash(new byte[20]);
        assertNotEquals(0, ret);
        assertEquals(ret, tokenLib.GetErrorCode());
        assertNotEquals(0, tokenLib.SelectCert(0));

        ret = tokenLib.Login("000000", PIN);
        assertNotEquals(0, ret);
        assertEquals(ret, tokenLib.GetErrorCode());
        // A failed login must also leave a readable error message.
        assertFalse(tokenLib.GetErrorMsg().isEmpty());
        assertNotEquals(0, tokenLib.SelectCert(0));
        assertNotEquals(0, tokenLib.Login(PIN, "000000"));
        assertEquals(0, tokenLib.Login(PIN, PIN));
        // A successful login resets the error code to 0.
        assertEquals(0, tokenLib.GetErrorCode());
    }
}
