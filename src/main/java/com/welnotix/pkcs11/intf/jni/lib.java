/*
 * Wraps a native token library behind Java methods that turn Java strings and arrays into
 * byte-array-plus-length arguments, and turn the byte arrays that come back into strings or
 * decoded bytes. Most operations come in pairs: an action method returns an int status, which main
 * treats as success when it is 0, and a separate no-argument getter then reads the result. Because
 * those getters take no input, the result is held on the native side between the two calls and
 * must be read after the action that produced it. main shows the session order: choose a token
 * type, log in, select a certificate, sign or decrypt, then log out. Failures are reported through
 * GetErrorCode and GetErrorMsg, not through Java exceptions.
 */
package com.welnotix.pkcs11.intf.jni;

import com.welnotix.Base64;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Instances hold no Java fields, so any state that lasts from one call to the next, such as the
 * selected certificate or the last signature, lives in the loaded native library rather than in
 * the object.
 */
public class lib {

    static {
        try {

            // Runs once, when the class is initialised. System.loadLibrary maps the bare name to
            // the platform's file naming and searches java.library.path for it.
            System.loadLibrary("TWCAPKCS11JNI4JCIC");
        } catch (Throwable ex) {
            // Catching Throwable also swallows UnsatisfiedLinkError, so the class still loads when
            // the library is missing. The first native call then throws UnsatisfiedLinkError
            // instead.
            ex.printStackTrace();
        }

    }

    // =====================================================================================

    public int SetTokenType(int TokenType) {

        // The token type code is passed through unchanged, and its meaning is defined on the
        // native side; main passes 2. Call this before Login so the later calls address the chosen
        // kind of token.
        return jniSetTokenType(TokenType);

    }

    // =====================================================================================

    public int GetCardType() {

        // Returns the raw native code unchanged, with no mapping or checks on the Java side.
        return jniGetCardType();

    }

    // =====================================================================================

    public int GetCardStatus() {

        return jniGetCardStatus();

    }

    // =====================================================================================

    public int Login(final String C7PIN, final String C9PIN) {

        // Both PINs go into one marked string. For example, "123456" and "123456" give
        // "@PIN@123456@PIN@123456", the same text as the PIN constant in main.
        String PINCode = "@PIN@" + C7PIN + "@PIN@" + C9PIN;
        String pfxPath = "";
        // Both byte arrays come from String.getBytes() in the platform default charset, and each
        // length is that array's byte count. The file path argument is sent as a zero-length array
        // with length 0.
        return jniLogin(PINCode.getBytes(), PINCode.getBytes().length,
                        pfxPath.getBytes(), pfxPath.getBytes().length);
    }

    // =====================================================================================

    public int Logout() {

        // Ends the session that Login opened; main calls it as its last step.
        return jniLogout();

    }

    // =====================================================================================

    public int SelectCert(int CertType) {

        // Picks which certificate on the token the GetSelectedCert getters report on. main reads
        // those getters only when this returns 0.
        return jniSelectCert(CertType);

    }

    // =====================================================================================

    public String GetCertFinger() {
        // new String(byte[]) decodes with the platform default charset, as do the other getters
        // here that do not name a charset.
        return new String(jniGetCertFinger());

    }

    // =====================================================================================

    public String GetSelectedCertB64() {
        return new String(jniGetSelectedCertB64());
    }

    // =====================================================================================

    public String GetSelectedCertSerial() {
        return new String(jniGetSelectedCertSerial());
    }

    // =====================================================================================

    public String GetSelectedCertSubject() {
        try {
            // Subject text is decoded as UTF-8, so non-ASCII names survive whatever the default
            // charset is. UTF-8 is a charset every Java platform must support, so the catch and
            // the null return below are not reached in practice.
            return new String(jniGetSelectedCertSubject(), "UTF8");
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    // =====================================================================================

    public String GetSelectedCertIssuer() {

        try {
            // Decoded as UTF-8 for the same reason as the subject.
            return new String(jniGetSelectedCertIssuer(), "UTF8");
        } catch (UnsupportedEncodingException ex) {
        }
        return null;

    }

    // =====================================================================================

    public String GetSelectedCertNotBefore() {
        // Date text is returned exactly as the native side formats it; Java does no parsing.
        return new String(jniGetSelectedCertNotBefore());
    }

    // =====================================================================================

    public String GetSelectedCertNotAfter() {

        // Like the not-before getter, returns the native text unparsed.
        return new String(jniGetSelectedCertNotAfter());

    }

    // =====================================================================================

    public int SignPKCS7(final String toSigndata) {

        byte[] utf16le = null;
        try {
            // "UnicodeLittleUnmarked" is Java's name for UTF-16 little-endian with no byte order
            // mark, so each BMP character becomes two bytes. For example, "11111111" (8 chars)
            // becomes 16 bytes, and 16 is the length sent.
            utf16le = toSigndata.getBytes("UnicodeLittleUnmarked");

        } catch (UnsupportedEncodingException ex) {
        }
        return jniSignPKCS7(utf16le, utf16le.length);
    }

    // =====================================================================================

    public int SignHash(final byte[] hash) {

        // The hash bytes are sent as they are, with no hashing in Java, and the signature is read
        // afterwards through GetPKCS1Data.
        return jniSignHash(hash, hash.length);

    }

    // =====================================================================================

    public int SignPKCS7(final byte[] toSigndata) {

        // This overload signs the exact bytes given. The String overload signs the UTF-16LE form
        // instead, so the same text signed through the two overloads gives different input to the
        // signer.
        return jniSignPKCS7(toSigndata, toSigndata.length);

    }

    // =====================================================================================

    public int SignPKCS7ByFile(final String toSignFilePath) {

        // The file path is encoded with the platform default charset; the native side reads and
        // signs the file. The result is read with GetPKCS7Data.
        return jniSignPKCS7ByFile(toSignFilePath.getBytes(),
                                  toSignFilePath.getBytes().length);
    }

    // =====================================================================================

    public String GetPKCS7Data() {

        // Returned as text without decoding, unlike GetPKCS1Data, which turns its native text into
        // raw bytes.
        return new String(jniGetPKCS7Data());

    }

    // =====================================================================================

    public byte[] GetPKCS1Data() {

        // The native side returns Base64 text; this decodes it, so callers receive raw signature
        // bytes.
        return Base64.base64ToByteArray(new String(jniGetPKCS1Data()));

    }

    // =====================================================================================

    public int VerifyPKCS7(final String toVerifyData) {

        // The input is sent as default-charset bytes. On success, the GetVerified getters report
        // the content and signer certificate from this verification.
        return jniVerifyPKCS7(toVerifyData.getBytes(), toVerifyData.getBytes().length);

    }

    // =====================================================================================

    public String GetVerifiedContent() {

        // The content bytes are decoded with the default charset. If the signed content was
        // UTF-16LE (as SignPKCS7(String) produces), the result will not read as the original text.
        return new String(jniGetVerifiedContent());

    }

    // =====================================================================================

    public String GetVerifiedCertB64() {

        // Reports on the signer certificate found by the last VerifyPKCS7, not the certificate
        // chosen by SelectCert.
        return new String(jniGetVerifiedCertB64());

    }

    // =====================================================================================

    public String GetVerifiedCertSerial() {

        return new String(jniGetVerifiedCertSerial());

    }

    // =====================================================================================

    public String GetVerifiedCertSubject() {
        try {
            // Decoded as UTF-8 for the same reason as the selected certificate's subject.
            return new String(jniGetVerifiedCertSubject(), "UTF8");
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    // =====================================================================================

    public String GetVerifiedCertIssuer() {

        try {
            // Decoded as UTF-8, like the other subject and issuer getters.
            return new String(jniGetVerifiedCertIssuer(), "UTF8");
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    // =====================================================================================

    public String GetVerifiedCertNotBefore() {

        // Returns the native date text unparsed, like the selected-certificate date getters.
        return new String(jniGetVerifiedCertNotBefore());
    }

    // =====================================================================================

    public String GetVerifiedCertNotAfter() {

        return new String(jniGetVerifiedCertNotAfter());

    }

    // =====================================================================================

    public int CertEncrypt(final String Base64Cert, final byte[] EncryptData) {

        // The certificate is passed as its Base64 text bytes, not decoded in Java. The data bytes
        // are sent unchanged, and the output is read with GetCertEncryptedData.
        return jniCertEncrypt(Base64Cert.getBytes(), Base64Cert.getBytes().length,
                              EncryptData, EncryptData.length);

    }

    // =====================================================================================

    public int CertEncrypt(final String Base64Cert, final String EncryptData) {
        byte[] utf16le = null;
        try {
            // The string form is encoded as UTF-16LE without a byte order mark before encryption.
            // For example, "123456" becomes 12 bytes, while the byte overload given
            // "123456".getBytes() sends 6.
            utf16le = EncryptData.getBytes("UnicodeLittleUnmarked");

        } catch (UnsupportedEncodingException ex) {
        }
        return jniCertEncrypt(Base64Cert.getBytes(), Base64Cert.getBytes().length, utf16le,
                              utf16le.length);

    }

    // =====================================================================================

    public String GetCertEncryptedData() {

        // Returns the last CertEncrypt output as default-charset text.
        return new String(jniGetCertEncryptedData());

    }

    // =====================================================================================

    public int Hash(final byte[] Hashdata, final int type) {

        // The algorithm selector is passed through unchanged, and its values are defined natively.
        // The digest is read with GetHashedData.
        return jniHash(Hashdata, Hashdata.length, type);

    }

    // =====================================================================================

    public int Hash(final String Hashdata, final int type) {
        byte[] utf16le = null;
        try {
            // Like the other String overloads, hashes the UTF-16LE bytes. Hashing "11111111" here
            // therefore hashes 16 bytes, not the 8 that the byte overload gets from the same
            // text's default encoding.
            utf16le = Hashdata.getBytes("UnicodeLittleUnmarked");

        } catch (UnsupportedEncodingException ex) {
        }
        return jniHash(utf16le, utf16le.length, type);

    }

    // =====================================================================================

    public int HashFile(final String toFilePath, final int type) {

        // Only the path crosses into native code, encoded with the default charset; the native
        // side reads the file. The result is shared with Hash through GetHashedData.
        return jniHashFile(toFilePath.getBytes(), toFilePath.getBytes().length, type);
    }

    // =====================================================================================

    public String GetHashedData() {

        return new String(jniGetHashedData());

    }

    // =====================================================================================

    public int SymEncrypt(final String Key, final byte[] Data) {

        // The key string's default-charset bytes are the key material. For example, a 24-character
        // ASCII key gives 24 bytes. The output is read with GetSymEncryptedData.
        return jniSymEncrypt(Key.getBytes(), Key.getBytes().length, Data, Data.length);

    }

    // =====================================================================================

    public int SymEncrypt(final String Key, final String Data) {
        byte[] utf16le = null;
        try {
            utf16le = Data.getBytes("UnicodeLittleUnmarked");

        } catch (UnsupportedEncodingException ex) {
        }
        return jniSymEncrypt(Key.getBytes(), Key.getBytes().length, utf16le, utf16le.length);

    }

    // =====================================================================================

    public int SymDecrypt(final String Key, final String Base64Data) {

        // The Base64 ciphertext is passed as text and not decoded in Java, so decoding happens
        // natively. The plaintext is read with GetSymDecryptedData.
        return jniSymDecrypt(Key.getBytes(), Key.getBytes().length,
                             Base64Data.getBytes(), Base64Data.getBytes().length);
    }

    // =====================================================================================

    public String GetSymEncryptedData() {

        // Returns the last SymEncrypt output as default-charset text.
        return new String(jniGetSymEncryptedData());

    }

    // =====================================================================================

    public String GetSymDecryptedData() {

        // Decoded with the default charset. Data that SymEncrypt(String, String) encrypted was
        // UTF-16LE, so it will not come back as the original text this way.
        return new String(jniGetSymDecryptedData());

    }

    // =====================================================================================

    public int GetErrorCode() {

        // Reports the native side's error code for the last operation; the action methods return
        // their own status as well.
        return jniGetErrorCode();
    }

    // =====================================================================================

    public String GetErrorMsg() {

        // Decoded with the default charset; main prints it right after Login.
        return new String(jniGetErrorMsg());

    }

    // =====================================================================================

    public String GetVersion() {

        // A fixed string, with no native call, so it does not reflect the loaded library.
        return "1,0,0,1";

    }

    // =====================================================================================

    public int Decrypt3DESKey(byte[] EncryptData, byte[] CertSN) {

        // Both arrays are Base64-encoded and joined with "@", so the native side receives one text
        // argument and splits it on that separator.
        final String packed = Base64.byteArrayToBase64(EncryptData) + "@"
                              + Base64.byteArrayToBase64(CertSN);
        // length() counts chars, not bytes. Base64 text and "@" are ASCII, so this equals the byte
        // count under an ASCII-compatible default charset.
        return jniDecrypt3DESKey(packed.getBytes(), packed.length());
    }

    // =====================================================================================

    public byte[] Get3DESKey() {

        // Like GetPKCS1Data, decodes the native Base64 text into raw key bytes.
        return Base64.base64ToByteArray(new String(jniGet3DESKey()));

    }

    // =====================================================================================

    // JNI...
    private native int jniSetTokenType(int tokenType);

    // =====================================================================================

    private native int jniGetCardType();

    // =====================================================================================

    private native int jniGetCardStatus();

    // =====================================================================================

    private native int jniLogin(byte[] pin, int pinLength, byte[] pfxPath,
                                int pfxPathLength);

    // =====================================================================================

    private native int jniSelectCert(int certType);

    // =====================================================================================

    private native byte[] jniGetCertFinger();

    // =====================================================================================

    private native byte[] jniGetSelectedCertB64();

    // =====================================================================================

    private native byte[] jniGetSelectedCertSerial();

    // =====================================================================================

    private native byte[] jniGetSelectedCertSubject();

    // =====================================================================================

    private native byte[] jniGetSelectedCertIssuer();

    // =====================================================================================

    private native byte[] jniGetSelectedCertNotBefore();

    // =====================================================================================

    private native byte[] jniGetSelectedCertNotAfter();

    // =====================================================================================

    private native int jniSignPKCS7(byte[] data, int dataLength);

    // =====================================================================================

    private native int jniSignHash(byte[] hash, int hashLength);

    // =====================================================================================

    private native int jniSignPKCS7ByFile(byte[] filePath, int filePathLength);

    // =====================================================================================

    private native byte[] jniGetPKCS7Data();

    // =====================================================================================

    private native byte[] jniGetPKCS1Data();

    // =====================================================================================

    private native int jniVerifyPKCS7(byte[] data, int dataLength);

    // =====================================================================================

    private native byte[] jniGetVerifiedContent();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertB64();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertSerial();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertSubject();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertIssuer();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertNotBefore();

    // =====================================================================================

    private native byte[] jniGetVerifiedCertNotAfter();

    // =====================================================================================

    private native int jniCertEncrypt(byte[] base64Cert, int base64CertLength,
                                      byte[] encryptData, int encryptDataLength);

    // =====================================================================================

    private native byte[] jniGetCertEncryptedData();

    // =====================================================================================

    private native int jniHash(byte[] data, int dataLength, int type);

    // =====================================================================================

    private native int jniHashFile(byte[] filePath, int filePathLength, int type);

    // =====================================================================================

    private native byte[] jniGetHashedData();

    // =====================================================================================

    private native int jniSymEncrypt(byte[] key, int keyLength, byte[] data,
                                     int dataLength);

    // =====================================================================================

    private native int jniSymDecrypt(byte[] key, int keyLength, byte[] base64Data,
                                     int base64DataLength);

    // =====================================================================================

    private native byte[] jniGetSymEncryptedData();

    // =====================================================================================

    private native byte[] jniGetSymDecryptedData();

    // =====================================================================================

    private native int jniLogout();

    // =====================================================================================

    private native int jniDecrypt3DESKey(byte[] data, int dataLength);

    // =====================================================================================

    private native byte[] jniGet3DESKey();

    // =====================================================================================

    private native int jniGetErrorCode();

    // =====================================================================================

    private native byte[] jniGetErrorMsg();

    // =====================================================================================

    public static void main(String[] args) throws UnsupportedEncodingException {
        // A manual driver that runs the wrapper against an attached token and prints each status
        // and result.
        int ret = 0;
        int CertType = 1;
        int TokenType = 2;
        String pkcs11name = "c:/TWCAPKCS11.dll,c:/HiCOSPKCS11.dll";
        String PIN = "@PIN@123456@PIN@123456";
        // =======================================================
        // Sign
        String Signdata = "11111111";
        int SigndataSize = 8;
        String SNO = "0001";
        // CertEncrypt
        String CertEncryptBase64Cert = "MIIEYDCCA0igAwIBAgIESvQoRDANBgkqhkiG9w0BAQUFADBkMQswCQYDVQQGEwJUVzEbMBkGA1UEChMSVEFJV0FOLUNBLkNPTSBJbmMuMRgwFgYDVQQLEw9FdmFsdWF0aW9uIE9ubHkxHjAcBgNVBAMTFVRhaUNBIFRlc3QgRmluYW5jZSBDQTAeFw0wOTExMDYwNTUwNDFaFw0xNDExMDUwNTUwNDFaMGExCzAJBgNVBAYTAlRXMRswGQYDVQQKExJUQUlXQU4tQ0EuQ09NIEluYy4xGDAWBgNVBAsTD0V2YWx1YXRpb24gT25seTEbMBkGA1UEAxMSVGFpQ0EgVGVzdCBGWE1MIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwMI28qLa2Z18KaRSb0vq/QuP4Y2wD46PrpV7yVTzT0oLsJ/SvIl+FZ1q68sdMZlRHXjh7PiT8uZXS3a0zVKdnItpaEnF8B/R/1iVGWkkwyJ4GTq31Vg0kbu7HVfkGUUgfa6DVGQvLkXXsFB6Y31KYyJE6T01aWFvxpT4TC2KuYckTdqjMjwAhon1uJSOflkofRadaLVTYnX+9vhgeeuSscM0T55aMUnRhSk+u1m1cM54ooc0LS+oOQFD1NFjQ8B5fFVSXPGBrmWG5Exee2bRJpF4UEoUphIX++xZAvzIqWMr5ItBcOcKNwh52AT3mjiQtfkAWVX6ueKkPF6JPXRypwIDAQABo4IBGzCCARcwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwPwYIKwYBBQUHAQEEMzAxMC8GCCsGAQUFBzABhiNodHRwOi8vT0NTUF9FdmFsLlRhaWNhLmNvbS50dzo4MDAwLzBwBgNVHSAEaTBnMGUGCGCGdgMBAYdnMFkwMgYIKwYBBQUHAgIwJhokVGhpcyBjZXJ0aWZpY2F0ZSBpcyBmb3IgdGVzdGluZyBPbmx5MCMGCCsGAQUFBwIBFhdodHRwOi8vd3d3LnR3Y2EuY29tLnR3LzAfBgNVHSMEGDAWgBSGroYK1/OoLJ3rOIf4cF3Pbcpl9TAdBgNVHQ4EFgQU44JRCM17ivTzBmSmMD77daKyuLowDQYJKoZIhvcNAQEFBQADggEBAGkE7/Ba903OYR6PaZ452BUBoBIOghyQYdJYkejm/cJaWm6G6848vqaXuv3iCiz+xmLkzc2yT9PCaAWQOfI0URaxvaAIp6zPopRW29sb/iZTmPTDpVWuwJmUNu8Tfo/TWTrhzLUvckJ+8gnEk8Fk04fBfFrCmf8Bc2PCSQRaCls1e5pBNSoBpMzfjA1rva6uniAltLP0WeouMyifGW99KXbF/WUUZ6Wba4xdrl3ERrbY0yfTGgHlIcPqoZ0bsm51y5FpGDvoyx7ONrF/TPnAWshUvnP/wnMEN9EU4ZwJ0w2/hqzigkJfuVmVWvBIctTtSS9VEwsGKasXsIeVQm9pN6M=";
        byte[] CertEncryptData = "123456".getBytes();
        int CertEncryptEncryptSize = 6;
        // Hash
        byte[] Hashdata = "11111111".getBytes();
        int HashdataSize = 8;
        String pfxPath = "c:/user0001.p12";
        String FileName = "c:/certreq.txt";
        // SymEncrypt
        byte[] SymEncryptData = "1234567890123".getBytes();
        int SymEncryptDataSize = 13;
        String SymEncryptKey = "123456781234567812345678";
        // Decrypt3DESKey
        String encryptdata =
            "MdGddEKfwaYqpOwjYqcPPj5AEW/K28ywWy7jeZWTaHZMbGnVHxZk297IdTOdvQKPRDRfVKM3nBX3oSojUjC3SvPaLCVehU46riuLJgcDTXFVV3qQwmPMkQYnUicZdMTT0EbbNejnN9PYn/G2jUkZy7QKjCPuvtKFS7+XqFeinWU=";
        String certSN = "TlKPHA==";
        lib tokenLib = new lib();

        // Follows the required order: set the token type and query the card before Login, then
        // select a certificate before reading it.
        ret = tokenLib.SetTokenType(TokenType);
        System.out.println("SetTokenType ret=" + ret);
        int m_GetCardStatus = tokenLib.GetCardStatus();
        System.out.println("m_GetCardStatus =" + m_GetCardStatus);
        int m_GetCardType = tokenLib.GetCardType();
        System.out.println("GetCardType  =" + m_GetCardType);

        // The error message is printed whatever Login returned, so a failed login can be seen
        // before SelectCert runs.
        ret = tokenLib.Login("123456", "123456");
        System.out.println(tokenLib.GetErrorMsg());
        System.out.println("Login ret=" + ret);

        // Certificate type 1 is chosen; the selected-certificate getters below read whichever
        // certificate this picks.
        ret = tokenLib.SelectCert(CertType);
        System.out.println("SelectCert ret=" + ret);

        // The certificate details are read only after SelectCert returns 0. Otherwise the getters
        // would report on no selected certificate.
        if (ret == 0) {

            System.out.println("GetCertFinger =" + tokenLib.GetCertFinger());
            System.out.println("GetSelectedCertB64 =" + tokenLib.GetSelectedCertB64());
            System.out.println("GetSelectedCertSerial =" +
                               tokenLib.GetSelectedCertSerial());
            System.out.println("GetSelectedCertSubject =" +
                               tokenLib.GetSelectedCertSubject());
            System.out.println("GetSelectedCertIssuer =" +
                               tokenLib.GetSelectedCertIssuer());
            System.out.println("GetSelectedCertNotBefore =" +
                               tokenLib.GetSelectedCertNotBefore());
            System.out.println("GetSelectedCertNotAfter =" +
                               tokenLib.GetSelectedCertNotAfter());

        }

        // Decrypt
        ret = tokenLib.Decrypt3DESKey(Base64.base64ToByteArray(encryptdata),
                                      Base64.base64ToByteArray(certSN));
        // main decodes its Base64 inputs to bytes, and Decrypt3DESKey encodes them back to Base64
        // before the native call, so the native side still receives Base64 text. The key is read
        // only when the call returns 0.
        if (ret == 0) {

            // Get3DESKey decodes the key to bytes, and the line here re-encodes it to Base64 so it
            // can be printed.
            System.out.println("GetPKCS1Data =" +
                               Base64.byteArrayToBase64(tokenLib.Get3DESKey()));

        }

    // A precomputed digest that is passed as is to SignHash; nothing here hashes data.
    byte[] hashdata = { 0x71, 0x10, (byte)0xed, (byte)0xa4, (byte)0xd0, (byte)0x9e, 
        0x06, 0x2a,(byte) 0xa5, (byte)0xe4,(byte) 0xa3, (byte)0x90, (byte)0xb0, (byte)0xa5,0x72,
        (byte)0xac,0x0d, 0x2c,  0x02,  0x20   };

        // Timestamps printed before and after SignHash show how long token signing took, to the
        // nearest second.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        System.out.println(dateFormat.format(date));
        
        // Signs the raw digest with the certificate that SelectCert picked, in the session Login
        // opened.
        ret = tokenLib.SignHash(hashdata); 
            if (ret == 0) {

                // GetPKCS1Data decodes the native Base64 text to bytes, and this line re-encodes
                // it for printing. The printed text should therefore match what the native side
                // returned.
                System.out.println("GetPKCS1Data =" + Base64.byteArrayToBase64(tokenLib.GetPKCS1Data()));

            }
        Date date1 = new Date();
        
        // The second timestamp closes the timing. Logout then ends the session as the final step,
        // after every token operation.
        System.out.println(dateFormat.format(date1));
            
            
// ======================================================================

        ret = tokenLib.Logout();
        System.out.println("Logout ret=" + ret);

    }

}
