/*
 * Provides a KeyInstaller that writes a private key and its certificate chain into a platform
 * store. On Windows that store is Windows-MY, on macOS it is KeychainStore, and elsewhere it is
 * the shared NSS database in ~/.pki/nssdb, opened through SunPKCS11 with a private copy of the
 * soft-token library. installMozilla instead targets the Mozilla profile database with the system
 * NSS library. Both paths end in store, which orders the chain with CertPathUtil and saves it
 * under an alias taken from the first certificate. Any failure is rethrown as IOException.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.keystores.mozilla.MozillaKeyStoreUtilities;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;
import es.gob.torlelor.cert.certrequest.util.CertPathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Proporciona el instalador de claves del sistema operativo actual. */
final class KeyInstallerFactory {

	private static final String SOFTOKN_LIB = "libsoftokn3.so"; //$NON-NLS-1$

	/**
	 * Temporary directory holding the copied library. It is created once per process and reused by
	 * later installs, and access goes through the synchronized getter.
	 */
	private static String sharedNssLibDir = null;

	private KeyInstallerFactory() {
		// No instanciable
	}

	/** Obtiene el instalador de claves del sistema operativo actual: en Linux la base de datos NSS
	 * compartida (<code>~/.pki/nssdb</code>), en Windows el almac&eacute;n <code>Windows-MY</code>
	 * y en macOS el llavero.
	 * @return Instalador de claves. */
	static KeyInstaller getKeyInstaller() {
		return new KeyInstaller() {

			@Override
			public void install(final PrivateKey key, final X509Certificate[] certChain) throws IOException {
				try {
					if (Platform.OS.WINDOWS.equals(Platform.getOS())) {
						store(KeyStore.getInstance("Windows-MY"), key, certChain); //$NON-NLS-1$
					}
					else if (Platform.OS.MACOSX.equals(Platform.getOS())) {
						store(KeyStore.getInstance("KeychainStore"), key, certChain); //$NON-NLS-1$
					}
					else {
						store(getNssKeyStore(Platform.getUserHome() + File.separator + ".pki" + File.separator + "nssdb", getSharedNssLibDir()), key, certChain); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (final Exception e) {
					throw new IOException("No se ha podido instalar el certificado en el almacen del sistema: " + e, e); //$NON-NLS-1$
				}
			}

			@Override
			public void installMozilla(final PrivateKey key, final X509Certificate[] certChain) throws IOException {
				try {
					store(getNssKeyStore(MozillaKeyStoreUtilities.getMozillaUserProfileDirectory(), MozillaKeyStoreUtilities.getSystemNSSLibDir()), key, certChain);
				}
				catch (final Exception e) {
					throw new IOException("No se ha podido instalar el certificado en Mozilla Firefox: " + e, e); //$NON-NLS-1$
				}
			}
		};
	}

	/** NSS solo se inicializa una vez por proceso y biblioteca, y Firefox usa la del sistema: la base
	 * de datos compartida se abre con una copia de la biblioteca, hecha una vez por proceso. */
	private static synchronized String getSharedNssLibDir() throws IOException {
		if (sharedNssLibDir == null) {
			final Path libDir = Files.createTempDirectory("nss"); //$NON-NLS-1$
			// deleteOnExit runs in reverse order of registration. The copied file, registered
			// after the directory, is therefore removed first, and the directory is empty by the
			// time it is deleted.
			libDir.toFile().deleteOnExit();
			Files.copy(Paths.get(MozillaKeyStoreUtilities.getSystemNSSLibDir(), SOFTOKN_LIB), libDir.resolve(SOFTOKN_LIB)).toFile().deleteOnExit();
			sharedNssLibDir = libDir.toString();
		}
		return sharedNssLibDir;
	}

	/** Abre con escritura una base de datos NSS a trav&eacute;s de SunPKCS11. */
	private static KeyStore getNssKeyStore(final String dbDir, final String libDir) throws Exception {
		// Sets the flag named by MozillaKeyStoreUtilities.ENABLE_NSS_WRITE before the provider is
		// built. It is a process-wide property and is left set afterwards.
		System.setProperty(MozillaKeyStoreUtilities.ENABLE_NSS_WRITE, Boolean.TRUE.toString());
		return KeyStore.getInstance("PKCS11", Pkcs11Util.getP11Provider(MozillaKeyStoreUtilities.createPKCS11NSSConfig(dbDir, libDir).getBytes())); //$NON-NLS-1$
	}

	private static void store(final KeyStore ks, final PrivateKey key, final X509Certificate[] certChain) throws Exception {
		// load(null, null) must come before any write to these stores. They have no output file,
		// so store(null, null) is the call that commits the entry.
		ks.load(null, null);
		final X509Certificate[] path = CertPathUtil.buildCertPath(certChain);
		// The alias comes from path[0], the first certificate buildCertPath returns. The key gets
		// an empty password, and setKeyEntry replaces any existing entry with the same alias.
		ks.setKeyEntry(CryptoUtil.getAlias(path[0]), key, new char[0], path);
		ks.store(null, null);
	}
}
