package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

/** Trabajo 4: instalaci&oacute;n en la tarjeta del certificado de unas claves generadas en ella. */
class CardInstallTest {

	@Test
	void installWritesIssuedCertificateOnCard() throws Exception {
		final String id = "card-install-" + System.nanoTime(); //$NON-NLS-1$
		final PublicKey publicKey = CardRequestTest.request(id);
		final X509Certificate[] certChain = StandIns.issue(publicKey, id);
		// The alias and CKA_ID are read before installing, because the install deletes the alias
		// file and the card entry must be looked up afterwards.
		final String alias = Pkcs11Util.getCertTempAlias(publicKey);
		final String ckaId = DerbyPrivateKeyDao.getCkaId(alias);
		// Only one prompt is scripted, the card PIN.
		ScriptedUI.answer(StandIns.PIN);
		new OperationSoft().doInstall(certChain, StandIns.server(), id, "reto"); //$NON-NLS-1$

		assertEquals(OperationSoft.OK_RESULT, StandIns.reply(id));
		assertEquals(certChain[0], StandIns.card().getCertificate(ckaId));
		assertFalse(new File(CertRequest.APPLICATION_HOME, alias).exists());
	}

	@Test
	void cancelledCardAndMissingKeyReplyTheirErrors() throws Exception {
		final String id = "card-install-errors-" + System.nanoTime(); //$NON-NLS-1$
		final PublicKey publicKey = CryptoUtil.generateKeyPair(1024, null).getPublic();
		PublicKeyFileSystemDao.storePublicKey(publicKey);
		// Ninguna solicitud genera este CKA_ID, siempre de 111111111 a 199999999
		DerbyPrivateKeyDao.storeCkaId(Pkcs11Util.getCertTempAlias(publicKey), "100000000"); //$NON-NLS-1$
		final X509Certificate[] certChain = StandIns.issue(publicKey, id);
		// The card stays out while the reader is asked for, and finally puts it back so later
		// tests find it even if the install throws.
		StandIns.insertCard(false);
		try {
			ScriptedUI.answer(Integer.valueOf(JOptionPane.CANCEL_OPTION));
			new OperationSoft().doInstall(certChain, StandIns.server(), id, "reto"); //$NON-NLS-1$
		}
		finally {
			StandIns.insertCard(true);
		}
		assertTrue(StandIns.reply(id).startsWith("ERR-221: "), StandIns.reply(id)); //$NON-NLS-1$

		// Logging out makes the next card access ask for the PIN again, which consumes the first
		// scripted answer.
		StandIns.logoutCard();
		ScriptedUI.answer(StandIns.PIN, Integer.valueOf(JOptionPane.NO_OPTION));
		new OperationSoft().doInstall(certChain, StandIns.server(), id, "reto"); //$NON-NLS-1$
		assertTrue(StandIns.reply(id).startsWith("ERR-217: "), StandIns.reply(id)); //$NON-NLS-1$
		// Removes the public key file stored for this test; it is skipped if an assertion above
		// fails.
		PublicKeyFileSystemDao.deletePublicKey(publicKey);
	}
}
