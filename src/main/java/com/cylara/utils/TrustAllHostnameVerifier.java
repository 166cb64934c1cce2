/*
 * verify ignores both its arguments, so a TLS connection that uses this verifier goes ahead
 * whatever host name the certificate carries.
 */
package com.cylara.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * BSHttp.TRUST_ALL_HOSTNAMES: accepts every host name.
 */
public class TrustAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
