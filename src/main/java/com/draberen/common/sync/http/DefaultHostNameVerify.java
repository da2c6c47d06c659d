/*
 * Checks an HTTPS host against the peer's leaf certificate. verify takes the first component of
 * the subject name, and continues only when it equals one fixed wildcard name. The match itself is
 * done by verifyHostName, which handles exact names, a bare domain against a "*." pattern, and a
 * single asterisk in the first label. Any exception during verify yields false.
 */
package com.draberen.common.sync.http;

import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class DefaultHostNameVerify implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean result = false;
        try {
            X509Certificate ssc = (X509Certificate) session.getPeerCertificates()[0];
            String commonName = ssc.getSubjectDN().getName();
            // Drops the first three characters of the first comma-separated part, so "CN=name,
            // O=Org" gives "name".
            commonName = commonName.split(",")[0].substring(3);
            if (commonName.equals("*.cloud.example")) {
                result = verifyHostName(hostname, commonName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean verifyHostName(String hostName, String commonName) {
        if (hostName == null || hostName.isEmpty() || commonName == null || commonName.isEmpty()) {
            return false;
        }
        boolean result = true;
        String asteriskSymbol = "*";
        commonName = commonName.toLowerCase(Locale.US);
        if (!commonName.contains(asteriskSymbol)) {
            result = hostName.equals(commonName);
        } else {
            String asteriskDotSymbol = "*.";
            // A host equal to the pattern minus "*." matches, so "*.a.b" accepts "a.b".
            if (commonName.startsWith(asteriskDotSymbol) &&
                hostName.equals(commonName.substring(asteriskDotSymbol.length()))) {
                result = true;
            } else {
                int indexOfAsterisk = commonName.indexOf('*');
                int indexOfDot = commonName.indexOf('.');
                // An asterisk after the first dot is rejected outright.
                if(indexOfAsterisk > indexOfDot) return false;

                String firstPartOfCn = commonName.substring(0, indexOfAsterisk);
                String lastPartOfCn = commonName.substring(indexOfAsterisk + 1);

                if (!hostName.regionMatches(0, firstPartOfCn, 0, indexOfAsterisk)) {
                    result = false;
                } else {
                    // For "*.a.b" and "x.a.b" this is 5 - 4 = 1, and ".a.b" matches from there. A
                    // host shorter than the suffix gives a negative start, and regionMatches
                    // returns false.
                    int hostNameLastStartIpdex = hostName.length() - lastPartOfCn.length();
                    if (!hostName.regionMatches(hostNameLastStartIpdex, lastPartOfCn,
                        0, lastPartOfCn.length())) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }
}
