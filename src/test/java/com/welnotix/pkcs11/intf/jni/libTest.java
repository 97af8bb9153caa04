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

    static final String PIN = "123456";
    static final String KEY = "123456781234567812345678";

    final lib lib1 = new lib();

    @BeforeEach
    void login() {
        assertEquals(0, lib1.SetTokenType(2));
        assertEquals(0, lib1.Login(PIN, PIN));
    }

    @AfterEach
    void logout() {
        assertEquals(0, lib1.Logout());
    }

    X509Certificate selected(int certType) throws Exception {
        assertEquals(0, lib1.SelectCert(certType));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.base64ToByteArray(lib1.GetSelectedCertB64())));
    }

    static PrivateKey cardKey() throws Exception {
        KeyStore card = KeyStore.getInstance("PKCS12");
        card.load(new FileInputStream(System.getenv("TWCA_CARD")), PIN.toCharArray());
        return (PrivateKey) card.getKey(card.aliases().nextElement(), PIN.toCharArray());
    }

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
            assertTrue(printed.endsWith("Logout ret=0\n"), printed);
        }
    }

    @Test
    void cardQueriesFollowTheTokenType() {
        assertEquals(0, lib1.SetTokenType(1));
        assertEquals(0, lib1.GetCardStatus());
        assertEquals(1, lib1.GetCardType());
        assertNotEquals(0, lib1.SetTokenType(3));
        assertEquals(1, lib1.GetCardType());
    }

    @Test
    void selectedCertificateIsDescribed() throws Exception {
        X509Certificate cert = selected(1);
        assertEquals(new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())),
                     new BigInteger(lib1.GetCertFinger(), 16));
        assertEquals(cert.getSerialNumber(), new BigInteger(lib1.GetSelectedCertSerial(), 16));
        assertEquals(cert.getSubjectX500Principal(), new X500Principal(lib1.GetSelectedCertSubject()));
        assertEquals(cert.getIssuerX500Principal(), new X500Principal(lib1.GetSelectedCertIssuer()));
        assertEquals(cert.getNotBefore().toInstant(),
                     Instant.parse(lib1.GetSelectedCertNotBefore().replace(' ', 'T')));
        assertEquals(cert.getNotAfter().toInstant(),
                     Instant.parse(lib1.GetSelectedCertNotAfter().replace(' ', 'T')));
    }

    @Test
    void signHashMakesPkcs1Signature() throws Exception {
        X509Certificate cert = selected(0);
        byte[] message = "to be signed".getBytes(UTF_8);
        assertEquals(0, lib1.SignHash(MessageDigest.getInstance("SHA-256").digest(message)));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(cert);
        check.update(message);
        assertTrue(check.verify(lib1.GetPKCS1Data()));
        assertNotEquals(0, lib1.SignHash(new byte[7]));
        assertEquals(0, lib1.GetPKCS1Data().length);
    }

    @Test
    void pkcs7SignaturesVerify(@TempDir Path dir) throws Exception {
        selected(0);
        Path file = Files.write(dir.resolve("data.txt"), "from a file".getBytes(UTF_8));
        assertEquals(0, lib1.SignPKCS7ByFile(file.toString()));
        String fromFile = lib1.GetPKCS7Data();
        assertEquals(0, lib1.SignPKCS7("abc"));
        String fromString = lib1.GetPKCS7Data();
        assertEquals(0, lib1.SignPKCS7("raw".getBytes(UTF_8)));

        assertEquals(0, lib1.VerifyPKCS7(lib1.GetPKCS7Data()));
        assertEquals("raw", lib1.GetVerifiedContent());
        assertEquals(lib1.GetSelectedCertB64(), lib1.GetVerifiedCertB64());
        assertEquals(lib1.GetSelectedCertSerial(), lib1.GetVerifiedCertSerial());
        assertEquals(lib1.GetSelectedCertSubject(), lib1.GetVerifiedCertSubject());
        assertEquals(lib1.GetSelectedCertIssuer(), lib1.GetVerifiedCertIssuer());
        assertEquals(lib1.GetSelectedCertNotAfter(), lib1.GetVerifiedCertNotAfter());
        assertEquals(0, lib1.VerifyPKCS7(fromString));
        assertEquals(new String("abc".getBytes(UTF_16LE)), lib1.GetVerifiedContent());
        assertEquals(0, lib1.VerifyPKCS7(fromFile));
        assertEquals("from a file", lib1.GetVerifiedContent());

        assertNotEquals(0, lib1.SignPKCS7ByFile(dir.resolve("missing").toString()));
    }

    @Test
    void alteredPkcs7DoesNotVerify() throws Exception {
        selected(0);
        assertEquals(0, lib1.SignPKCS7("raw".getBytes(UTF_8)));
        byte[] der = Base64.base64ToByteArray(lib1.GetPKCS7Data());
        der[der.length - 1] ^= 1;
        int ret = lib1.VerifyPKCS7(Base64.byteArrayToBase64(der));
        assertNotEquals(0, ret);
        assertEquals(ret, lib1.GetErrorCode());
        assertEquals("", lib1.GetVerifiedContent());
        assertEquals("", lib1.GetVerifiedCertB64());
        assertNotEquals(0, lib1.VerifyPKCS7("not base64"));
    }

    @Test
    void certEncryptIsUndoneByTheCardKey() throws Exception {
        X509Certificate cert = selected(1);
        byte[] desKey = KEY.getBytes(UTF_8);
        assertEquals(0, lib1.CertEncrypt(lib1.GetSelectedCertB64(), desKey));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, cardKey());
        assertArrayEquals(desKey, rsa.doFinal(Base64.base64ToByteArray(lib1.GetCertEncryptedData())));

        rsa.init(Cipher.ENCRYPT_MODE, cert);
        byte[] encrypted = rsa.doFinal(desKey);
        assertEquals(0, lib1.Decrypt3DESKey(encrypted, cert.getSerialNumber().toByteArray()));
        assertArrayEquals(desKey, lib1.Get3DESKey());

        assertNotEquals(0, lib1.Decrypt3DESKey(encrypted, Base64.base64ToByteArray("TlKPHA==")));
        assertEquals(0, lib1.Get3DESKey().length);
        assertNotEquals(0, lib1.CertEncrypt("TlKPHA==", desKey));
    }

    @Test
    void hashesMatchTheJdk(@TempDir Path dir) throws Exception {
        byte[] data = "11111111".getBytes(UTF_8);
        assertEquals(0, lib1.Hash(data, 2));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data),
                          Base64.base64ToByteArray(lib1.GetHashedData()));
        assertEquals(0, lib1.Hash("abc", 1));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("abc".getBytes(UTF_16LE)),
                          Base64.base64ToByteArray(lib1.GetHashedData()));
        assertEquals(0, lib1.HashFile(Files.write(dir.resolve("f"), data).toString(), 4));
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(data),
                          Base64.base64ToByteArray(lib1.GetHashedData()));

        assertNotEquals(0, lib1.Hash(data, 5));
        assertEquals("", lib1.GetHashedData());
        assertNotEquals(0, lib1.HashFile(dir.resolve("missing").toString(), 1));
    }

    @Test
    void symmetricEncryptionIsTripleDes() throws Exception {
        byte[] data = "1234567890123".getBytes(UTF_8);
        assertEquals(0, lib1.SymEncrypt(KEY, data));
        String encrypted = lib1.GetSymEncryptedData();
        Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF_8), "DESede"));
        assertArrayEquals(data, des.doFinal(Base64.base64ToByteArray(encrypted)));
        assertEquals(0, lib1.SymDecrypt(KEY, encrypted));
        assertEquals("1234567890123", lib1.GetSymDecryptedData());
        assertEquals(0, lib1.SymEncrypt(KEY, "abc"));
        assertEquals(0, lib1.SymDecrypt(KEY, lib1.GetSymEncryptedData()));
        assertEquals(new String("abc".getBytes(UTF_16LE)), lib1.GetSymDecryptedData());

        assertNotEquals(0, lib1.SymEncrypt("short", data));
        assertNotEquals(0, lib1.SymDecrypt(KEY, "AAAA"));
    }

    @Test
    void sessionNeedsTheRightPin() throws Exception {
        selected(0);
        assertEquals(0, lib1.Logout());
        int ret = lib1.SignHash(new byte[20]);
        assertNotEquals(0, ret);
        assertEquals(ret, lib1.GetErrorCode());
        assertNotEquals(0, lib1.SelectCert(0));

        ret = lib1.Login("000000", PIN);
        assertNotEquals(0, ret);
        assertEquals(ret, lib1.GetErrorCode());
        assertFalse(lib1.GetErrorMsg().isEmpty());
        assertNotEquals(0, lib1.SelectCert(0));
        assertNotEquals(0, lib1.Login(PIN, "000000"));
        assertEquals(0, lib1.Login(PIN, PIN));
        assertEquals(0, lib1.GetErrorCode());
    }
}
