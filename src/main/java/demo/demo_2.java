/*
 * Drives a token library through one session: set the token type, query card status and type, log
 * in, select a certificate and print its fields, decrypt a key, sign a hash, then log out. A
 * single lib instance carries state between calls, so later getters read what earlier operations
 * left behind. Each call returns an int status kept in ret. Only three of those statuses decide
 * whether results are read back; the rest are just printed.
 */
package demo;

import com.welnotix.Base64;
import com.welnotix.pkcs11.intf.jni.lib;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class demo_2
{
    public static void main(String[] args)
    {
        // Reused for each call's status. Only SelectCert, Decrypt3DESKey and SignHash are checked
        // against 0 before their results are fetched.
        int ret = 0;

        // Selects which certificate SelectCert picks later in the run.
        int CertType = 1; //1:加解密, 0:簽章
        int TokenType = 2; //1  HiCOS Token 2 HiCOS Smart card.

        String pkcs11name = "c:/TWCAPKCS11.dll,c:/HiCOSPKCS11.dll";         //pkcs11 lib.
        String PIN = "@PIN@123456@PIN@123456";

        String Signdata = "11111111";
        int SigndataSize = 8;
        String SNO = "0001";
        String CertEncryptBase64Cert = "MIIEYDCCA0igAwIBAgIESvQoRDANBgkqhkiG9w0BAQUFADBkMQswCQYDVQQGEwJUVzEbMBkGA1UEChMSVEFJV0FOLUNBLkNPTSBJbmMuMRgwFgYDVQQLEw9FdmFsdWF0aW9uIE9ubHkxHjAcBgNVBAMTFVRhaUNBIFRlc3QgRmluYW5jZSBDQTAeFw0wOTExMDYwNTUwNDFaFw0xNDExMDUwNTUwNDFaMGExCzAJBgNVBAYTAlRXMRswGQYDVQQKExJUQUlXQU4tQ0EuQ09NIEluYy4xGDAWBgNVBAsTD0V2YWx1YXRpb24gT25seTEbMBkGA1UEAxMSVGFpQ0EgVGVzdCBGWE1MIENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwMI28qLa2Z18KaRSb0vq/QuP4Y2wD46PrpV7yVTzT0oLsJ/SvIl+FZ1q68sdMZlRHXjh7PiT8uZXS3a0zVKdnItpaEnF8B/R/1iVGWkkwyJ4GTq31Vg0kbu7HVfkGUUgfa6DVGQvLkXXsFB6Y31KYyJE6T01aWFvxpT4TC2KuYckTdqjMjwAhon1uJSOflkofRadaLVTYnX+9vhgeeuSscM0T55aMUnRhSk+u1m1cM54ooc0LS+oOQFD1NFjQ8B5fFVSXPGBrmWG5Exee2bRJpF4UEoUphIX++xZAvzIqWMr5ItBcOcKNwh52AT3mjiQtfkAWVX6ueKkPF6JPXRypwIDAQABo4IBGzCCARcwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwPwYIKwYBBQUHAQEEMzAxMC8GCCsGAQUFBzABhiNodHRwOi8vT0NTUF9FdmFsLlRhaWNhLmNvbS50dzo4MDAwLzBwBgNVHSAEaTBnMGUGCGCGdgMBAYdnMFkwMgYIKwYBBQUHAgIwJhokVGhpcyBjZXJ0aWZpY2F0ZSBpcyBmb3IgdGVzdGluZyBPbmx5MCMGCCsGAQUFBwIBFhdodHRwOi8vd3d3LnR3Y2EuY29tLnR3LzAfBgNVHSMEGDAWgBSGroYK1/OoLJ3rOIf4cF3Pbcpl9TAdBgNVHQ4EFgQU44JRCM17ivTzBmSmMD77daKyuLowDQYJKoZIhvcNAQEFBQADggEBAGkE7/Ba903OYR6PaZ452BUBoBIOghyQYdJYkejm/cJaWm6G6848vqaXuv3iCiz+xmLkzc2yT9PCaAWQOfI0URaxvaAIp6zPopRW29sb/iZTmPTDpVWuwJmUNu8Tfo/TWTrhzLUvckJ+8gnEk8Fk04fBfFrCmf8Bc2PCSQRaCls1e5pBNSoBpMzfjA1rva6uniAltLP0WeouMyifGW99KXbF/WUUZ6Wba4xdrl3ERrbY0yfTGgHlIcPqoZ0bsm51y5FpGDvoyx7ONrF/TPnAWshUvnP/wnMEN9EU4ZwJ0w2/hqzigkJfuVmVWvBIctTtSS9VEwsGKasXsIeVQm9pN6M=";
        byte[] CertEncryptPIN = "123456".getBytes();
        int CertEncryptEncryptSize = 6;

        byte[] Hashdata = "11111111".getBytes();
        int HashdataSize = 8;

        String pfxPath = "c:/sample.p12";
        String FileName = "c:/certreq.txt";

        byte[] SymEncryptData = "1234567890123".getBytes();
        int SymEncryptDataSize = 13;
        String SymEncryptKey = "123456781234567812345678";

        String encryptdata = "MdGddEKfwaYqpOwjYqcPPj5AEW/K28ywWy7jeZWTaHZMbGnVHxZk297IdTOdvQKPRDRfVKM3nBX3oSojUjC3SvPaLCVehU46riuLJgcDTXFVV3qQwmPMkQYnUicZdMTT0EbbNejnN9PYn/G2jUkZy7QKjCPuvtKFS7+XqFeinWU=";
        String certSN = "TlKPHA==";

        // Every step below goes through this one instance. The selected certificate, the decrypted
        // key and the signature are read back from it with getters after the matching operation.
        lib tokenLib = new lib();

        //================================================================================
        //set token type 1: HiCOS Token or 2: HiCOS SmartCard.
        ret = tokenLib.SetTokenType(TokenType);

        // The status is only printed. The run goes on to query the card whatever SetTokenType
        // returned.
        System.out.println("SetTokenType ret=" + ret);

        //================================================================================

        int m_GetCardStatus = tokenLib.GetCardStatus();
        System.out.println("m_GetCardStatus =" + m_GetCardStatus );

        int m_GetCardType = tokenLib.GetCardType();
        System.out.println("GetCardType  =" + m_GetCardType);

        //================================================================================

        ret = tokenLib.Login("123456", "123456");

        // The error message is printed before the Login status. Nothing branches on Login, so
        // certificate selection is tried even if login failed.
        System.out.println(tokenLib.GetErrorMsg());
        System.out.println("Login ret=" + ret);

        //================================================================================
        ret = tokenLib.SelectCert(CertType);

        System.out.println("SelectCert ret=" + ret);

        // These getters describe the certificate chosen by SelectCert, so they are called only
        // when that selection returned 0.
        if(ret == 0)
        {
            System.out.println("GetCertFinger =" + tokenLib.GetCertFinger());
			System.out.println("GetSelectedCertB64 =" + tokenLib.GetSelectedCertB64());
            System.out.println("GetSelectedCertSerial =" + tokenLib.GetSelectedCertSerial());

            System.out.println("GetSelectedCertSubject =" + tokenLib.GetSelectedCertSubject());
            System.out.println("GetSelectedCertIssuer =" + tokenLib.GetSelectedCertIssuer());
            System.out.println("GetSelectedCertNotBefore =" + tokenLib.GetSelectedCertNotBefore());
            System.out.println("GetSelectedCertNotAfter =" + tokenLib.GetSelectedCertNotAfter());
        }

        //================================================================================
        ret = tokenLib.Decrypt3DESKey(Base64.base64ToByteArray(encryptdata), Base64.base64ToByteArray(certSN));
        // Decrypt3DESKey receives raw bytes decoded from the two Base64 strings above. On a 0
        // status the key is fetched with Get3DESKey and re-encoded to Base64 for printing. The
        // printed label reuses the GetPKCS1Data text.
        if(ret == 0)
        {
            System.out.println("GetPKCS1Data =" + Base64.byteArrayToBase64(tokenLib.Get3DESKey()));
        }        	
        //================================================================================


        byte[] hashdata = new byte[] { 0x71, 0x10, -0x13, -0x5c, -0x30, -0x62, 0x06, 0x2a, -0x5b, -0x1c, -0x5d, -0x70, -0x50, -0x5b, 0x72, -0x54, 0x0d, 0x2c, 0x02, 0x20 };


        // The timestamps printed before and after SignHash bracket the signing call. They resolve
        // only to whole seconds.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        System.out.println(dateFormat.format(date));
        // The 20-byte array is passed to SignHash directly; the Hashdata and HashdataSize values
        // set earlier are not used here. The signature is read with GetPKCS1Data only when the
        // status is 0.
        ret = tokenLib.SignHash(hashdata);//無PIN 碼的RSA簽名
        if(ret == 0)
        {
            System.out.println("GetPKCS1Data =" + Base64.byteArrayToBase64(tokenLib.GetPKCS1Data()));
        }
        Date date1 = new Date();
        System.out.println(dateFormat.format(date1));

        //================================================================================


        ret = tokenLib.Logout();


        // Logout runs whatever the earlier calls returned, so the session is closed even after a
        // failed selection, decryption or signing.
        System.out.println("Logout ret=" + ret);

        //================================================================================

    }
}
