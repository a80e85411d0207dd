package com.prisavik.portablesoftphonepackage.net;

import android.content.Context;

import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is responsible for managing additional certificates which need to be accepted
 * besides the ones known to the built-in Android trust store.<br>
 *
 * This class maintains a private, persistent key store which contains these additional certificates.
 */
public final class CertificateManager {

    /** Filename of our persistent key store */
    private static final String KS_FILE_NAME = "client-cacerts";

    /** Password of our key store. */
    private static final String KS_ACCESS = "KEYSTORE_PASSWORD_PLACEHOLDER";

    /** Prefix for certificate entries we create in the key store.
     * We append sequential numbers to this. Starting with 0. */
    private static final String CERT_FILE_PREFIX = "certificate-";

    /** Log tag */
    private static final String LOG_TAG = "CertificateManager";

    /**
     * Set when no key store file exists or loading it failed. Together with mKeyStore it decides
     * isKeyStoreInitialized(), and it stops loadKeyStore() from trying again.
     */
    private boolean mNoKeyStoreAvailable;

    /**
     * Stays null until loaded from the file or created by addNewCertificate(). It is the live
     * object handed out by getKeyStore().
     */
    private KeyStore mKeyStore;

    /** Singleton instance */
    private static CertificateManager sInstance;

    /** Get the singleton instance */
    public synchronized static CertificateManager getInstance() {
        // Synchronized, so concurrent first calls still create only one manager. After release()
        // the next call builds a new one, which reads the file again.
        if (sInstance == null) {
            sInstance = new CertificateManager();
        }

        return sInstance;
    }

    /**
     * Get the SSL root certificates from the default X509TrustManager of Android.
     * These certificates are taken from the built-in Keystore of the OS installation.
     *
     * @return a list containing {@code byte[]} objects, each of which containing the DER encoding of a certificate.
     */
    public static ArrayList<byte[]> getRootCertificates() {
        // Any failure is caught and logged, so callers get an empty list rather than an exception
        // or null.
        final ArrayList<byte[]> certDerList = new ArrayList<>();
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // passing a null keystore initializes the TrustManagerFactory with built-in root certificates
            trustManagerFactory.init((KeyStore) null);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            X509TrustManager x509TrustManager = null;

            // Only the first X509TrustManager is used; any others are ignored.
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;

                    LogHandler.d(LOG_TAG, "getRootCertificates() - default trust manager found.");

                    break;
                }
            }

            if (x509TrustManager != null) {
                final X509Certificate[] certificateArray = x509TrustManager.getAcceptedIssuers();
                for (X509Certificate x509Certificate : certificateArray) {
                    // getEncoded() yields the DER form, matching the return contract.
                    certDerList.add(x509Certificate.getEncoded());
                }
            } else {
                LogHandler.e(LOG_TAG, "getRootCertificates() - the default trust manager could not be found!");
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "getRootCertificates() - exception occurred: ", e);
        }

        LogHandler.d(LOG_TAG, "getRootCertificates() - fetched " + certDerList.size() + " certificates from system trust store.");

        return certDerList;
    }


    /**
     * This constructor is private to implement the singleton pattern with
     * the getInstance() method.
     */
    private CertificateManager() {
        // execute() returning false is logged as the load being postponed. Until loadKeyStore()
        // runs, isKeyStoreInitialized() stays false.
        LogHandler.i(LOG_TAG, "CertificateManager() created a new instance - "
                           + "key store loading postponed? " + !(ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
			               @Override
                            public void run(Context context) {
                                loadKeyStore(context);
                            }
                        })));
    }

    /**
     * Load the persistent key store containing the additional certificates.
     * If the key store cannot be found or loaded for some reason, it is marked
     * as unavailable.
     *
     * @param context the Android context for accessing the persistent file storage
     */
    private synchronized void loadKeyStore(final Context context) {
        if (context == null) {
            return;
        }

        // Loading again would replace the in-memory store, dropping certificates added since the
        // first load.
        if (mKeyStore != null || mNoKeyStoreAvailable) {
            return;
        }

        // check if exists
        final File keyStoreFile = context.getFileStreamPath(KS_FILE_NAME);
        if (keyStoreFile.exists()) {
            try {
                final FileInputStream fis = context.openFileInput(KS_FILE_NAME);

	            mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try {
                    mKeyStore.load(fis, KS_ACCESS.toCharArray());

                    LogHandler.d(LOG_TAG, "loadKeyStore() loaded the key store successfully");
                } catch (Exception e) {
                    LogHandler.e(LOG_TAG, "loadKeyStore() exception occoured loading the key store:", e);
                    mKeyStore = null;
                    mNoKeyStoreAvailable = true;
                } finally {
                    if (fis != null)
                        fis.close();
                }
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "loadKeyStore() exception occoured trying to access the key store:", e);
                mNoKeyStoreAvailable = true;
            }
        } else {
            LogHandler.d(LOG_TAG, "loadKeyStore() no key store found");
            mNoKeyStoreAvailable = true;
        }
    }

    /**
     * Release the singleton instance. This allows to reload the key store from disk upon
     * first use.
     */
    public synchronized static void release() {
        // Holders of the old instance can keep using it. Only later getInstance() callers get a
        // fresh instance that reloads from disk.
        sInstance = null;
    }

    /**
     * Save the current state of the key store into the persistent key store.
     *
     * @param context the Android context for accessing the persistent file storage
     */
    private synchronized void saveKeyStore(final Context context) {
		// do not attempt to save a missing key store
		final KeyStore keyStore = mKeyStore;
        // The reference is captured so the writer thread stores this exact object even if
        // resetKeyStore() nulls the field meanwhile.
        if (keyStore == null)
            return;

		if (context == null) {
			return;
		}

		// do writing on a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (CertificateManager.this) {
				FileOutputStream fos = null;
				try {
					// MODE_PRIVATE replaces any previous file content with the whole current
					// store.
					fos = context.openFileOutput(KS_FILE_NAME, Context.MODE_PRIVATE);
					keyStore.store(fos, KS_ACCESS.toCharArray());

					LogHandler.d(LOG_TAG, "saveKeyStore() saved the key store successfully");
				} catch (Exception e) {
					LogHandler.e(LOG_TAG, "saveKeyStore() exception occured while trying to save the key store:" ,e);
				} finally {
					// close the file in both cases - if it was opened
					if (fos != null)
						try {
							fos.close();
						} catch (IOException e) {
						}
				}
				}
			}
		}, LOG_TAG + "-saver").start();
    }

    /**
     * Add a new certificate in the Base64 encoding to the key store.
     * If the certificate already exists, it will be ignored.
     *
     * @param newCertBase64Data the Base64-encoded representation of the new certificate
     */
    public synchronized void addNewCertificate(String newCertBase64Data) {
        // Null or empty input is ignored without logging or saving.
        if (newCertBase64Data == null || newCertBase64Data.length() <= 0)
            return;

        // The stored key store has not been loaded yet: load it first, then add.
        if (mKeyStore == null && !mNoKeyStoreAvailable) {
            final String certData = newCertBase64Data;
            ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
                    loadKeyStore(context);
                    if (isKeyStoreInitialized())
                        addNewCertificate(certData);
                }
            });
            return;
        }

        LogHandler.i(LOG_TAG, "addNewCertificate() length: " + newCertBase64Data.length());

        boolean isNew = false;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The string's bytes are parsed as is. The X.509 factory accepts DER or Base64 framed
            // by BEGIN/END CERTIFICATE lines.
            final InputStream inStream = new ByteArrayInputStream(newCertBase64Data.getBytes());

            final Certificate certificate = cf.generateCertificate(inStream);
            inStream.close();

            if (mKeyStore != null) {
                // check if it already exists
                boolean exists = false;
				// Counts the entries visited. When no match is found it equals the entry count, so
				// with three entries the new alias is "certificate-3". Names stay unique only
				// while the aliases follow this sequence.
				int i = 0;
                final Enumeration<String> aliases = mKeyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();

                    // Certificate.equals() compares encoded forms, so the same certificate stored
                    // under any alias counts as a duplicate.
                    if (mKeyStore.getCertificate(alias).equals(certificate)) {
                        exists = true;
                        break;
                    }
					i++;
                }

                if (!exists) {
                    mKeyStore.setCertificateEntry(CERT_FILE_PREFIX + i, certificate);
                    isNew = true;
                }

            } else {
                // No store is loaded, because the file was missing or unreadable. Start an empty
                // in-memory one; load(null, null) is required before a KeyStore accepts entries.
                mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                mKeyStore.load(null, null);

                mKeyStore.setCertificateEntry(CERT_FILE_PREFIX + 0, certificate);

                // Clears the unavailable mark so the new store counts as initialized and
                // loadKeyStore() leaves it alone.
                mNoKeyStoreAvailable = false;

                isNew = true;
            }

            LogHandler.d(LOG_TAG, "addNewCertificate() certificate added successfully - is new? " + isNew);
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "addNewCertificate() exception occurred while trying to add the new certificate to the keystore:", e);
        }

        // isNew stays false for duplicates and parse failures, so nothing is written then.
        if (isNew) {
            // Do not block here
            ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
					saveKeyStore(context);
                }
            });
        }
    }

    /**
     * Get the reference to the current key store object.
     * This is the key store owned by the singleton instance, so any
     * updates done later with addNewCertificate() will also change it.
     *
     * @return a reference to the current key store object
     */
    public synchronized KeyStore getKeyStore() {
		// May return null. The caller shares the live object, not a copy.
		return mKeyStore;
	}

    /**
     * Returns whether the certificate manager has been initialized.
     * This will be {@code false} if and only if the key store has
     * not been loaded yet (key store is null and the key store is
     * not yet know to be unavailable).
     *
     * @return {@code true} the key store has already been initialized.
     */
    public synchronized boolean isKeyStoreInitialized() {
        return mNoKeyStoreAvailable || mKeyStore != null;
    }

    /**
     * Delete the key store by deleting the file it is
     * stored to.
     */
    public synchronized void resetKeyStore() {
        // Returns early once the store is already marked unavailable.
        if (mNoKeyStoreAvailable)
            return;

        mKeyStore = null;
        mNoKeyStoreAvailable = true;

        // Memory is cleared at once, but the file is deleted only when the executor runs the
        // operation.
        ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
            @Override
            public void run(Context context) {
                context.deleteFile(KS_FILE_NAME);
            }
        });
    }
}
