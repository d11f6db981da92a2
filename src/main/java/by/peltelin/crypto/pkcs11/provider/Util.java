package by.peltelin.crypto.pkcs11.provider;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import sun.security.util.Debug;

/**
 * Logging and formatting helpers of the provider.
 */
public class Util {

    /**
     * provider debug logger instance
     */
    private static Debug debug = Debug.getInstance("avjceprov");

    private static final SimpleDateFormat logSDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");

    final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Format and print a debug message to debug
     * 
     * @param message
     */
    public static void log(sun.security.util.Debug debug, String message) {
        if (debug != null) {
            debug.println(logSDF.format(new Date()) + " [" + Thread.currentThread().getName() + "] " + " " + message);
        }
    }

    /**
     * Format and print a debug message to the provider debug
     * 
     * @param message
     */
    public static void log(String message) {
        log(debug, message);
    }

    /**
     * Returns true if debuging is enabled
     */
    public static boolean isDebug() {
        return debug != null;
    }

    /**
     * Returns class name of specified object
     * 
     * @param obj
     */
    public static String getClassName(Object obj) {
        return (obj == null) ? "null" : obj.getClass().getName();
    }

    /**
     * Returns class name and string form of specified object
     * 
     * @param obj
     */
    public static String toString(Object obj) {
        return (obj == null) ? "null" : getClassName(obj) + ": " + obj;
    }

    public static String toHexLong(long value) {
        return Long.toHexString(value).toUpperCase();
    }

    public static String toHexInt(int value) {
        return Integer.toHexString(value).toUpperCase();
    }

    /**
     * Formats a PKCS#11 template: type and value of each attribute, byte arrays in hex
     * 
     * @param template
     */
    public static String ckAttributesToString(CK_ATTRIBUTE[] template) {
        if (template == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("[");
        for (CK_ATTRIBUTE attribute : template) {
            if (result.length() > 1) {
                result.append(", ");
            }
            Object value = attribute.pValue;
            result.append("0x").append(toHexLong(attribute.type)).append('=')
                    .append(value instanceof byte[] ? ByteArrayUtil.toHexString((byte[]) value) : String.valueOf(value));
        }
        return result.append(']').toString();
    }

    public static void debug(X509Certificate cert) {
        try {
            log("X509Certificate" + ", from: " + formatDate(cert.getNotBefore()) + ", to: "
                    + formatDate(cert.getNotAfter()) + ", serial: "
                    + ByteArrayUtil.toHexString(cert.getSerialNumber().toByteArray()) + ", length: "
                    + cert.getEncoded().length + ", subject: " + cert.getSubjectDN().getName() + ", issuer: "
                    + cert.getIssuerDN().getName());
        } catch (Throwable y) {
            log("Error while printing cert");
            y.printStackTrace();
        }
    }

    public static void debug(X509CRL crl) {
        try {
            Set<? extends X509CRLEntry> revokedCertificates = crl.getRevokedCertificates();
            log("X509CRL" + ", from: " + formatDate(crl.getThisUpdate()) + ", to: " + formatDate(crl.getNextUpdate())
                    + ", certs: " + ((revokedCertificates == null) ? 0 : revokedCertificates.size()) + ", length: "
                    + crl.getEncoded().length + ", issuer: " + crl.getIssuerDN().getName());
        } catch (Throwable y) {
            log("Error while printing crl");
            y.printStackTrace();
        }
    }

    /**
     * Format date
     */
    private static String formatDate(Date date) {
        return (date == null) ? "null" : SDF.format(date);
    }
}
