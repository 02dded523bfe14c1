/*
 * Encrypts a parameter string in two layers. The input is UTF-8 encoded and Base64'd, then
 * encrypted with an RC4-style stream cipher under a fresh 21-character random key, and that key is
 * RSA-encrypted with the embedded public key. The result is the RSA part followed by the RC4 part.
 * The PEM key is parsed again on every RSA call. The class also has a hex digest helper and a
 * random alphanumeric string generator.
 */
package com.veldavik.mobile.crypto;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

@SuppressWarnings("WeakerAccess")
public class EncryptionUtil {

    /**
     * PEM text read line by line by getPublicKeyFromPemFormat, so each line break inside it must
     * stay.
     */
    private static final String publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk6usRR8XenjHG/Tv7qPC\n" +
            "GH25vczdHUDKROhBiD08MkC9Rrhn82UWdSMjgvF4fEJSj9QVubZjKBfiDJCWtNSb\n" +
            "XYGyywTKsT33boRwhstcLOqpoPf5veBMXmF0EQ6qZJYLO0gemw+q3kHIx6hvIJJg\n" +
            "QDlwqOXoUhD+pgKaYzk4QHyC7rTRu6ftwf6+fjAUhf7e6NTgCCeB2HmQmcXP/PJj\n" +
            "AZQBrqu1tHnePZPnZMfgBslFhVdwAYXe6H5rHcXqjFNQtjrMA+9zMqSdcmAPVGnv\n" +
            "GgQ5juzCBRl2zr2n1JVPdv1wtcqCcxLumS/tu84cs67nUPPvCTYTFvKEulAPBoK6\n" +
            "vwIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    /**
     * Public entry point; the elapsed-time prefix is never added through it.
     */
    public static String encryptParams(String re) {
        return encryptParams(re, false);
    }

    /**
     * When includeTime is true, the milliseconds spent encrypting are prepended as decimal digits
     * ahead of the RSA part.
     */
    private static String encryptParams(String re, boolean includeTime) {
        Long start = new Date().getTime();
        String b64re = "";
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            byte[] reBytes = re.getBytes("UTF-8");
            b64re = Base64.encodeToString(reBytes, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A new key for each call, so the same input gives different output each time.
        String randomString = RandomString.getRandomString(21);
        String RC4Encrypted = RC4(randomString, b64re);
        // Only the short random key goes through RSA; the payload itself goes through the stream
        // cipher.
        String RSAEncrypted = RSAEncrypt(randomString);
        Long end = new Date().getTime();
        Long diff = end - start;
        if (includeTime) {
            return diff + "" + RSAEncrypted + RC4Encrypted;
        } else {
            return RSAEncrypted + RC4Encrypted;
        }
    }

    /**
     * Returns unwrapped Base64 of the PKCS#1-padded ciphertext, or null if key parsing or
     * encryption throws.
     */
    private static String RSAEncrypt(String re) {
        try {
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.ENCRYPT_MODE, getPublicKeyFromPemFormat(publicKey));
            return Base64.encodeToString(rsaCipher.doFinal(re.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Key scheduling: the 256-entry table starts as the identity and is shuffled by the key's
     * characters.
     */
    private static String RC4(String key, String ze) {
        int sbox[] = new int[256];
        for (int i = 0; i < 256; i++) {
            sbox[i] = i;
        }
        int j = 0;
        int klen = key.length();
        for (int i = 0; i < 256; i++) {
            // The key is cycled with i % klen, so an empty key would throw ArithmeticException;
            // callers here always pass 21 characters.
            j = (j + sbox[i] + key.charAt(i % klen)) % 256;
            int temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }
        String fc = "";
        int i = 0, k = 0;
        j = 0;
        // Keystream phase: each step swaps two table entries and XORs the input character with the
        // entry at their summed index (mod 256).
        for (int n = 0; n < ze.length(); n++) {
            i++;
            i %= 256;
            k = sbox[i];
            j = (j + k) % 256;
            sbox[i] = sbox[j];
            sbox[j] = k;
            int offset = (sbox[i] + sbox[j]) % 256;
            int cI = sbox[offset];
            fc += Character.toString((char) (ze.charAt(n) ^ cI));
        }
        // Unlike the RSA part, this Base64 uses DEFAULT flags, so it can contain line breaks.
        return Base64.encodeToString(fc.getBytes(), Base64.DEFAULT);
    }

    private static PublicKey getPublicKeyFromPemFormat(String publicKeyPem)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        ByteArrayInputStream bis = new ByteArrayInputStream(publicKeyPem.getBytes("UTF-8"));
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
        StringBuilder content = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.contains("")) {
                break;
            }
        }
        // Collects the trimmed Base64 body lines until the END marker; reaching the end of the
        // text without it leaves line null.
        while ((line = reader.readLine()) != null) {
            if (line.contains("-----END PUBLIC KEY")) {
                break;
            }
            content.append(line.trim());
        }
        if (line == null) {
            throw new IOException("PUBLIC KEY not found");
        }
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Flag 0 is Base64.DEFAULT; the decoded bytes are parsed as an X.509 SubjectPublicKeyInfo
        // structure.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(content.toString(), 0));
        return keyFactory.generatePublic(keySpec);
    }

    public static String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString= new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0–255, so -1 becomes "ff" rather than
                // a negative value.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static class RandomString {
        private static final String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        /**
         * SecureRandom picks each of the 62 symbols with equal chance.
         */
        private static final Random random = new SecureRandom();

        public static String getRandomString(final int length) {
            String ret = "";
            for (int i = 0; i < length; i++) {
                ret += symbols.charAt(random.nextInt(symbols.length()));
            }
            return ret;
        }
    }

}
