package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** Trabajo 3: solicitud con claves generadas en la tarjeta. */
class CardRequestTest {

	/** Hace una solicitud con claves en tarjeta como la arranca <code>CertRequest</code>, con el PIN de la tarjeta.
	 * @return Clave p&uacute;blica del SPKAC que ha recibido el servidor. */
	static PublicKey request(final String id) throws Exception {
		final ScriptedUI ui = ScriptedUI.answer(StandIns.PIN);
		new OperationCard().doRequest(KeyType.RSA, 2048, CsrType.SPKAC, StandIns.server(), id, "token-" + id); //$NON-NLS-1$
		// The failure message prints every recorded dialog text, to show what appeared instead.
		assertTrue(ui.shown.contains(CertRequestMessages.getString("KeyInstallerCardExternal.2")), ui.shown.toString()); //$NON-NLS-1$
		return StandIns.spkacPublicKey(id);
	}

	@Test
	void requestGeneratesKeysOnCardAndSendsSpkac() throws Exception {
		final PublicKey publicKey = request("card-request-" + System.nanoTime()); //$NON-NLS-1$
		final String alias = Pkcs11Util.getCertTempAlias(publicKey);
		assertArrayEquals(publicKey.getEncoded(), Files.readAllBytes(Paths.get(CertRequest.APPLICATION_HOME, alias)));
		final String ckaId = DerbyPrivateKeyDao.getCkaId(alias);
		// Derby is closed once the CKA_ID has been read, before the card store is opened.
		DerbyPrivateKeyDao.close();
		final KeyStore card = StandIns.card();
		assertTrue(card.isKeyEntry(ckaId));
		// The key entry must carry a temporary certificate holding the same public key that was
		// sent in the SPKAC.
		final X509Certificate temporal = (X509Certificate) card.getCertificate(ckaId);
		assertEquals("CN=TEMPORAL", temporal.getSubjectX500Principal().getName()); //$NON-NLS-1$
		assertArrayEquals(publicKey.getEncoded(), temporal.getPublicKey().getEncoded());
	}

	@Test
	void cancelledCardAndWrongPinReplyTheirErrors() throws Exception {
		final String id = "card-request-errors-" + System.nanoTime(); //$NON-NLS-1$
		// Without the card the operation asks for it, and the scripted CANCEL answer is given;
		// finally reinserts the card whatever happens.
		StandIns.insertCard(false);
		try {
			ScriptedUI.answer(Integer.valueOf(JOptionPane.CANCEL_OPTION));
			new OperationCard().doRequest(KeyType.RSA, 2048, CsrType.SPKAC, StandIns.server(), id, "t"); //$NON-NLS-1$
		}
		finally {
			StandIns.insertCard(true);
		}
		assertTrue(StandIns.reply(id).startsWith("ERR-228: "), StandIns.reply(id)); //$NON-NLS-1$

		// After logout the next access asks for the PIN, so the wrong "0000" is really checked; NO
		// then answers the following question.
		StandIns.logoutCard();
		ScriptedUI.answer("0000", Integer.valueOf(JOptionPane.NO_OPTION)); //$NON-NLS-1$
		new OperationCard().doRequest(KeyType.RSA, 2048, CsrType.SPKAC, StandIns.server(), id, "t"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-227: "), StandIns.reply(id)); //$NON-NLS-1$
	}
}
