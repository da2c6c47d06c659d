/*
 * Trusts a certificate chain only when its first certificate is signed by the embedded certificate
 * and is valid at the current time. Client and server checks run the same routine. Nothing past
 * the first chain entry is examined, and there is no revocation check. The embedded certificate is
 * parsed again on every check.
 */
package com.draberen.common.sync.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class GeoTrustManager implements X509TrustManager {

    /**
     * The issuer certificate the first certificate of the chain must be signed by.
     */
    private static final String GEO2_CERT =
          "-----BEGIN CERTIFICATE-----\n"
        + "MIIEWTCCA0GgAwIBAgIDAjpjMA0GCSqGSIb3DQEBBQUAMEIxCzAJBgNVBAYTAlVT\n"
        + "MRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMRswGQYDVQQDExJHZW9UcnVzdCBHbG9i\n"
        + "YWwgQ0EwHhcNMTIwODI3MjA0MDQwWhcNMjIwNTIwMjA0MDQwWjBEMQswCQYDVQQG\n"
        + "EwJVUzEWMBQGA1UEChMNR2VvVHJ1c3QgSW5jLjEdMBsGA1UEAxMUR2VvVHJ1c3Qg\n"
        + "U1NMIENBIC0gRzIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC5J/lP\n"
        + "2Pa3FT+Pzc7WjRxr/X/aVCFOA9jK0HJSFbjJgltYeYT/JHJv8ml/vJbZmnrDPqnP\n"
        + "UCITDoYZ2+hJ74vm1kfy/XNFCK6PrF62+J589xD/kkNm7xzU7qFGiBGJSXl6Jc5L\n"
        + "avDXHHYaKTzJ5P0ehdzgMWUFRxasCgdLLnBeawanazpsrwUSxLIRJdY+lynwg2xX\n"
        + "HNil78zs/dYS8T/bQLSuDxjTxa9Akl0HXk7+Yhc3iemLdCai7bgK52wVWzWQct3Y\n"
        + "TSHUQCNcj+6AMRaraFX0DjtU6QRN8MxOgV7pb1JpTr6mFm1C9VH/4AtWPJhPc48O\n"
        + "bxoj8cnI2d+87FLXAgMBAAGjggFUMIIBUDAfBgNVHSMEGDAWgBTAephojYn7qwVk\n"
        + "DBF9qn1luMrMTjAdBgNVHQ4EFgQUEUrQcznVW2kIXLo9v2SaqIscVbwwEgYDVR0T\n"
        + "AQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwOgYDVR0fBDMwMTAvoC2gK4Yp\n"
        + "aHR0cDovL2NybC5nZW90cnVzdC5jb20vY3Jscy9ndGdsb2JhbC5jcmwwNAYIKwYB\n"
        + "BQUHAQEEKDAmMCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5nZW90cnVzdC5jb20w\n"
        + "TAYDVR0gBEUwQzBBBgpghkgBhvhFAQc2MDMwMQYIKwYBBQUHAgEWJWh0dHA6Ly93\n"
        + "d3cuZ2VvdHJ1c3QuY29tL3Jlc291cmNlcy9jcHMwKgYDVR0RBCMwIaQfMB0xGzAZ\n"
        + "BgNVBAMTElZlcmlTaWduTVBLSS0yLTI1NDANBgkqhkiG9w0BAQUFAAOCAQEAPOU9\n"
        + "WhuiNyrjRs82lhg8e/GExVeGd0CdNfAS8HgY+yKk3phLeIHmTYbjkQ9C47ncoNb/\n"
        + "qfixeZeZ0cNsQqWSlOBdDDMYJckrlVPg5akMfUf+f1ExRF73Kh41opQy98nuwLbG\n"
        + "mqzemSFqI6A4ZO6jxIhzMjtQzr+t03UepvTp+UJrYLLdRf1dVwjOLVDmEjIWE4ry\n"
        + "lKKbR6iGf9mY5ffldnRk2JG8hBYo2CVEMH6C2Kyx5MDkFWzbtiQnAioBEoW6MYhY\n"
        + "R3TjuNJkpsMyWS4pS0XxW4lJLoKaxhgVRNAuZAEVaDj59vlmAwxVG52/AECu8Egn\n"
        + "TOCAXi25KhV6vGb4NQ==\n"
        + "-----END CERTIFICATE-----\n";

    public GeoTrustManager() {
        super();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkTrusted(chain);
    }

    /**
     * A null chain throws NullPointerException here, before any wrapping.
     */
    private void checkTrusted(X509Certificate[] chain) throws CertificateException {
        if (chain.length == 0) {
            throw new CertificateException("No entries in certificate-chain");
        }
        ByteArrayInputStream inputStream = null;
        try {
            X509Certificate endCert = chain[0];
            // The PEM text is ASCII, so the platform default charset reads it unchanged.
            inputStream = new ByteArrayInputStream(GEO2_CERT.getBytes());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate geo2Cert = (X509Certificate) cf.generateCertificate(inputStream);
            // The signature is checked before the dates. A certificate that is both expired and
            // wrongly signed is reported as "Server Invalid Key", since verify's exceptions fall
            // to the last catch.
            endCert.verify(geo2Cert.getPublicKey());
            endCert.checkValidity();
        } catch (CertificateExpiredException e) {
            throw new CertificateException("ExtCertPathValidatorException CertificateExpiredException", e);

        } catch (CertificateNotYetValidException e) {
            throw new CertificateException("ExtCertPathValidatorException CertificateNotYetValidException", e);

        } catch (Exception e) {
            throw new CertificateException("Server Invalid Key", e);

        } finally {
            // An exception thrown from this finally block would replace any CertificateException
            // already raised above. ByteArrayInputStream.close has no effect, however.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new CertificateException("IOException close outputStream ", e);

            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised, so peers get no hint about which client certificate to
        // present.
        return new X509Certificate[0];
    }
}
