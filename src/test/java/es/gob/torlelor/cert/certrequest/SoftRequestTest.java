/*
 * Tests requests whose keys are generated in software. request() answers both password prompts,
 * checks that the server got the token, and returns the SPKAC's public key, verified by StandIns.
 * Success also requires Derby to return the private key under that password. The error test
 * expects three replies: ERR-200 for an EC key, ERR-203 for PKCS#10, and ERR-230 after two
 * mismatched passwords and a cancel.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Trabajo 1: solicitud con claves generadas en software. */
class SoftRequestTest {

	/**
	 * Shared with SoftInstallTest, which decrypts the stored key with it.
	 */
	static final String PASSWORD = "clave-de-prueba"; //$NON-NLS-1$

	/** Hace una solicitud software como la arranca <code>CertRequest</code>, con la contrase&ntilde;a dada dos veces.
	 * @return Clave p&uacute;blica del SPKAC que ha recibido el servidor. */
	static PublicKey request(final String id) throws Exception {
		ScriptedUI.answer(PASSWORD, PASSWORD);
		// valueOf parses the key and request types from text, as command-line words would be
		// parsed.
		new OperationSoft().doRequest(KeyType.valueOf("RSA"), 2048, CsrType.valueOf("SPKAC"), StandIns.server(), id, "token-" + id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("token-" + id, StandIns.token(id)); //$NON-NLS-1$
		return StandIns.spkacPublicKey(id);
	}

	@Test
	void requestSendsSignedSpkacAndStoresEncryptedKey() throws Exception {
		final PublicKey publicKey = request("soft-request-" + System.nanoTime()); //$NON-NLS-1$
		// Derby is closed once the key has been read.
		assertNotNull(DerbyPrivateKeyDao.getKey(publicKey, PASSWORD.toCharArray()));
		DerbyPrivateKeyDao.close();
	}

	@Test
	void unsupportedRequestsAndCancelReplyTheirErrors() throws Exception {
		final String id = "soft-errors-" + System.nanoTime(); //$NON-NLS-1$
		// No answers are queued, so if EC were not rejected before any prompt, the queue would
		// throw.
		ScriptedUI.answer();
		new OperationSoft().doRequest(KeyType.EC, 256, CsrType.SPKAC, StandIns.server(), id, "t"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-200: "), StandIns.reply(id)); //$NON-NLS-1$

		ScriptedUI.answer(PASSWORD, PASSWORD);
		new OperationSoft().doRequest(KeyType.RSA, 1024, CsrType.PKCS10, StandIns.server(), id, "t"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-203: "), StandIns.reply(id)); //$NON-NLS-1$

		// "a" and "b" differ, so the mismatch message is shown before the next prompt is
		// cancelled.
		final ScriptedUI ui = ScriptedUI.answer("a", "b", ScriptedUI.CANCEL, Integer.valueOf(JOptionPane.YES_OPTION)); //$NON-NLS-1$ //$NON-NLS-2$
		new OperationSoft().doRequest(KeyType.RSA, 1024, CsrType.SPKAC, StandIns.server(), id, "t"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-230: "), StandIns.reply(id)); //$NON-NLS-1$
		// OperationSoft.9 must be among the recorded texts, as the message shown for the
		// mismatched passwords.
		assertTrue(ui.shown.contains(CertRequestMessages.getString("OperationSoft.9"))); //$NON-NLS-1$
	}
}
