/*
 * Computes the SHA-256 fingerprint of the app's signing certificate and returns it as upper-case
 * hex bytes separated by colons. getAppSignatureSha256 takes the package's first signature, parses
 * it as an X.509 certificate, hashes its encoded form, and formats the digest with toColonHex.
 */
package com.tuya.smart.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.lock.util.StringHelper;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class AppSignatureUtil {
    /**
     * Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only its last
     * two characters are kept, while single digits get a leading zero. Example: {0x0A, -1} becomes
     * "0A:FF".
     */
    private static String toColonHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            String hexString = Integer.toHexString(bytes[i]);
            int length = hexString.length();
            if (length == 1) {
                hexString = StringHelper.concatTwo("0", hexString);
            }
            if (length > 2) {
                hexString = hexString.substring(length - 2, length);
            }
            sb.append(hexString.toUpperCase());
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    public static String getAppSignatureSha256(Context context) {
        PackageInfo packageInfo;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            // 64 is PackageManager.GET_SIGNATURES, which is needed for packageInfo.signatures to
            // be filled in.
            packageInfo = packageManager.getPackageInfo(packageName, 64);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        byte[] byteArray = packageInfo.signatures[0].toByteArray();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
        CertificateFactory instance;
        try {
            instance = CertificateFactory.getInstance("X509");
        } catch (Exception e2) {
            e2.printStackTrace();
            return "";
        }
        X509Certificate x509Certificate;
        try {
            x509Certificate = (X509Certificate) instance.generateCertificate(byteArrayInputStream);
        } catch (Exception e3) {
            e3.printStackTrace();
            return "";
        }
        // Failures before this point return an empty string, but a digest or encoding failure
        // leaves this null, so callers can receive either value.
        String str = null;
        try {
            str = toColonHex(MessageDigest.getInstance("SHA256").digest(x509Certificate.getEncoded()));
        } catch (NoSuchAlgorithmException e5) {
            e5.printStackTrace();
        } catch (CertificateEncodingException e6) {
            e6.printStackTrace();
        }
        return str;
    }
}
