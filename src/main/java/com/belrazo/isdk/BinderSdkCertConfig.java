package com.belrazo.isdk;

/**
 * Plain holder of the server certificate settings passed to init.
 */
public class BinderSdkCertConfig {
    public boolean ignorBadCert;
    public String certOrgnization;
    public String certCommonName;
}
