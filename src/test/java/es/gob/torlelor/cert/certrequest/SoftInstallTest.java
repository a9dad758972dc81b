/*
 * Tests installing a certificate whose keys were made in software. A soft request stores the key,
 * a throwaway CA issues the chain, and doInstall gets three answers: the password, YES to a
 * backup, and the backup file. The checks list keys with certutil in the system NSS store and a
 * Firefox profile store, confirm Derby no longer returns the key, and open the PKCS#12 backup with
 * the password. The second test answers a wrong password first and hides Firefox's profiles.ini.
 * It then installs a chain for a key that was never stored.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

/** Trabajo 2: instalaci&oacute;n de un certificado cuyas claves se generaron en software. */
class SoftInstallTest {

	/**
	 * The same password the request encrypted the stored key with.
	 */
	private static final char[] PASSWORD = SoftRequestTest.PASSWORD.toCharArray();
	private static final String SYSTEM_NSS = ".pki/nssdb"; //$NON-NLS-1$
	private static final String FIREFOX_NSS = ".mozilla/firefox/certrequest.default"; //$NON-NLS-1$

	/**
	 * The key password callback is shared across OperationSoft instances; clearing it makes every
	 * install prompt for the password again.
	 */
	@BeforeEach
	void forgetPassword() {
		OperationSoft.getKeyPasswordCallback().clearPassword();
	}

	/** Claves de una base de datos NSS del directorio personal, con el nombre de su certificado. */
	private static String nssKeys(final String db) throws Exception {
		// certutil -K lists private keys of an sql: database; stderr is merged so any error text
		// lands in the returned string.
		final Process certutil = new ProcessBuilder("certutil", "-K", "-d", "sql:" + System.getProperty("user.home") + "/" + db) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.redirectErrorStream(true).start();
		final String keys = new String(certutil.getInputStream().readAllBytes());
		// The output is read to the end before waiting, so the process never blocks on a full
		// pipe.
		certutil.waitFor();
		return keys;
	}

	@Test
	void installWritesKeyAndCertificateIntoBothNssStores(@TempDir final Path dir) throws Exception {
		final String id = "soft-install-" + System.nanoTime(); //$NON-NLS-1$
		final X509Certificate[] certChain = StandIns.issue(SoftRequestTest.request(id), id);
		final File backup = dir.resolve("copia.p12").toFile(); //$NON-NLS-1$
		ScriptedUI.answer(SoftRequestTest.PASSWORD, Integer.valueOf(JOptionPane.YES_OPTION), backup);
		new OperationSoft().doInstall(certChain, StandIns.server(), id, "reto"); //$NON-NLS-1$

		assertEquals(OperationSoft.OK_RESULT, StandIns.reply(id));
		assertEquals("reto", StandIns.token(id)); //$NON-NLS-1$
		// certutil shows each key as the token name followed by the nickname, which here is the id
		// used as the certificate's CN.
		assertTrue(nssKeys(SYSTEM_NSS).contains("NSS Certificate DB:" + id)); //$NON-NLS-1$
		assertTrue(nssKeys(FIREFOX_NSS).contains("NSS Certificate DB:" + id)); //$NON-NLS-1$
		// A null result shows the install removed the key from Derby.
		assertNull(DerbyPrivateKeyDao.getKey(certChain[0].getPublicKey(), PASSWORD));
		DerbyPrivateKeyDao.close();
		final KeyStore pkcs12 = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		try (InputStream is = new FileInputStream(backup)) {
			pkcs12.load(is, PASSWORD);
		}
		assertTrue(pkcs12.isKeyEntry(id));
	}

	@Test
	void wrongPasswordNoFirefoxAndNoStoredKey() throws Exception {
		final String id = "soft-install-errors-" + System.nanoTime(); //$NON-NLS-1$
		final X509Certificate[] certChain = StandIns.issue(SoftRequestTest.request(id), id);
		// Three answers: a wrong password, the right one, and NO to the backup question.
		final ScriptedUI ui = ScriptedUI.answer("incorrecta", SoftRequestTest.PASSWORD, Integer.valueOf(JOptionPane.NO_OPTION)); //$NON-NLS-1$
		final Path profiles = Paths.get(System.getProperty("user.home"), ".mozilla", "firefox", "profiles.ini"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		final Path aside = profiles.resolveSibling("profiles.ini.fuera"); //$NON-NLS-1$
		// Moving profiles.ini away hides Firefox, so only the system store is written; finally
		// moves it back.
		Files.move(profiles, aside);
		// afirma recuerda durante todo el proceso el perfil de Firefox encontrado; cada arranque es un proceso nuevo
		final Field foundProfiles = Class.forName("es.gob.afirma.keystores.mozilla.NSPreferences").getDeclaredField("activeProfilesDir"); //$NON-NLS-1$ //$NON-NLS-2$
		foundProfiles.setAccessible(true);
		foundProfiles.set(null, null);
		try {
			new OperationSoft().doInstall(certChain, StandIns.server(), id, "reto"); //$NON-NLS-1$
		}
		finally {
			Files.move(aside, profiles);
		}
		assertEquals(OperationSoft.OK_RESULT, StandIns.reply(id));
		// The OperationSoft.15 text must be recorded exactly twice, so the wrong first password
		// made it appear again.
		assertEquals(2, Collections.frequency(ui.shown, CertRequestMessages.getString("OperationSoft.15"))); //$NON-NLS-1$
		assertTrue(nssKeys(SYSTEM_NSS).contains("NSS Certificate DB:" + id)); //$NON-NLS-1$
		// The Firefox store must not mention the id at all.
		assertFalse(nssKeys(FIREFOX_NSS).contains(id));

		forgetPassword();
		ScriptedUI.answer(SoftRequestTest.PASSWORD);
		// The chain is issued for a brand-new key that has no stored private key, which must reply
		// ERR-206.
		new OperationSoft().doInstall(StandIns.issue(CryptoUtil.generateKeyPair(1024, null).getPublic(), id), StandIns.server(), id, "reto"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-206: "), StandIns.reply(id)); //$NON-NLS-1$
	}
}
