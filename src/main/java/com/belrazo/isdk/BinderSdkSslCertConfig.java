/*
 * Holds an SSL certificate as PEM text plus a flag to ignore certificate checks, and prints both
 * through toString.
 */
package com.belrazo.isdk;

public class BinderSdkSslCertConfig {
    public String PemString;
    public boolean ignorSslCert;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PemString =[ ").append(PemString)
                .append("], ignorSslCert=[").append(ignorSslCert)
                .append("]");
        return b.toString();
    }
}
