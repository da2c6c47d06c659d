/*
 * Trust manager that accepts a TLS peer only if the first certificate in its chain is signed by
 * one fixed certificate from the keystore singleton and is valid at the current time. Client and
 * server checks both go through the same private check. That check parses the fixed certificate on
 * every call, verifies the leaf's signature against its public key, then checks its dates, and
 * turns each failure into a CertificateException. The other chain entries and authType are never
 * examined.
 */
package com.mitara.notes.http;

import com.draberen.keystore.SmartisanKeystore;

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
     * Read once when the class loads. The text is later turned into bytes with the platform
     * default charset and parsed as X.509, so it must hold an encoding that CertificateFactory
     * accepts.
     */
    private static final String GEO2_CERT = SmartisanKeystore.getInstance().getSmartisanCert();    
  
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
        checkTrusted(chain);  
    }  
  
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {  
        checkTrusted(chain);  
    }  
  
    private void checkTrusted(X509Certificate[] chain) throws CertificateException {  
  
        // A null chain fails here with a NullPointerException, not a CertificateException.
        if (chain.length == 0) {  
            throw new CertificateException("No entries in certificate-chain");  
        }  
  
        ByteArrayInputStream bist = null;  
        try {  
            X509Certificate servicex509 = chain[0];  
            bist = new ByteArrayInputStream(GEO2_CERT.getBytes());  
            CertificateFactory cf = CertificateFactory.getInstance("X.509");  
            X509Certificate cax509 = (X509Certificate) cf.generateCertificate(bist);  
            // The signature is checked before the dates, so a leaf not signed by the fixed key is
            // reported as Server Invalid Key even when it has also expired.
            servicex509.verify(cax509.getPublicKey());  
            servicex509.checkValidity();  
        } catch (CertificateExpiredException e) {  
            // These catches must stay ahead of catch Exception, which would otherwise absorb them
            // under the generic message.
            throw new CertificateException("ExtCertPathValidatorException CertificateExpiredException", e);  
        } catch (CertificateNotYetValidException e) {  
            throw new CertificateException("ExtCertPathValidatorException CertificateNotYetValidException", e);  
        } catch (Exception e) {  
            throw new CertificateException("Server Invalid Key", e);  
        } finally {  
            if (bist != null) {  
                try {  
                    bist.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                    // A close failure also rejects the chain, even after verification succeeded.
                    throw new CertificateException("IOException close outputStream ", e);  
                }  
            }  
        }  
    }  
  
    @Override
    public X509Certificate[] getAcceptedIssuers() {  
        // No acceptable issuers are advertised to the peer.
        return new X509Certificate[0];  
    }  
}
