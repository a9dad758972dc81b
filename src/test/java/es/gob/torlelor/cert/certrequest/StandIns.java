package es.gob.torlelor.cert.certrequest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.callback.PasswordCallback;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.mozilla.jcajce.JcaSignedPublicKeyAndChallenge;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

/** Acceso de las pruebas a los sustitutos que arranca <code>stubs/run.sh</code>: el servidor
 * intermedio, la tarjeta (PIN 1234) y su lector. */
final class StandIns {

	static final String PIN = "1234"; //$NON-NLS-1$

	/**
	 * Paths built from this fail with NullPointerException when the variable is not set.
	 */
	private static final String STUBS = System.getenv("CERTREQUEST_STUBS"); //$NON-NLS-1$

	private StandIns() {
		// No instanciable
	}

	static URL server() throws IOException {
		return new URL(System.getenv("CERTREQUEST_SERVER")); //$NON-NLS-1$
	}

	/** Datos del &uacute;ltimo POST recibido por el servidor intermedio para un id. */
	static byte[] data(final String id) throws IOException {
		// Each POST overwrites the file for its id, so tests use ids ending in System.nanoTime()
		// to avoid reading an earlier run's data.
		return Files.readAllBytes(Paths.get(STUBS, "server", id + ".data")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Respuesta de texto (OK o ERR-nnn) recibida para un id. */
	static String reply(final String id) throws IOException {
		// After an install the same data file holds the text reply, read here as UTF-8.
		return new String(data(id), StandardCharsets.UTF_8);
	}

	/** Testigo del &uacute;ltimo POST recibido para un id. */
	static String token(final String id) throws IOException {
		return new String(Files.readAllBytes(Paths.get(STUBS, "server", id + ".token")), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Comprueba la firma del SPKAC recibido para un id y devuelve su clave p&uacute;blica. */
	static PublicKey spkacPublicKey(final String id) throws Exception {
		final JcaSignedPublicKeyAndChallenge spkac = new JcaSignedPublicKeyAndChallenge(data(id));
		// The SPKAC must verify with its own public key, which shows the request was signed by the
		// matching private key.
		assertTrue(spkac.isSignatureValid(new JcaContentVerifierProviderBuilder().build(spkac.getPublicKey())));
		return spkac.getPublicKey();
	}

	/** Emite con una CA nueva un certificado para la clave p&uacute;blica: cadena de dos, CA al final. */
	static X509Certificate[] issue(final PublicKey publicKey, final String commonName) throws Exception {
		// A fresh 2048-bit CA key per call means chains from different calls never share a CA.
		final KeyPair ca = CryptoUtil.generateKeyPair(2048, null);
		final X500Name caName = new X500Name("CN=CA de " + commonName); //$NON-NLS-1$
		// 86400000 ms is 24 hours of validity from now.
		final Date end = new Date(System.currentTimeMillis() + 86400000L);
		final JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withRSA"); //$NON-NLS-1$
		final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
		// The user certificate (serial 2, subject CN=commonName) comes first, followed by the
		// self-signed CA (serial 1); CertPathUtil would order this array the same way.
		return new X509Certificate[] {
			converter.getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(2), new Date(), end,
				new X500Name("CN=" + commonName), publicKey).build(signer.build(ca.getPrivate()))), //$NON-NLS-1$
			converter.getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, new Date(), end,
				caName, ca.getPublic()).build(signer.build(ca.getPrivate())))
		};
	}

	/** Almac&eacute;n de la tarjeta, abierto con su PIN. */
	static KeyStore card() throws Exception {
		// The card store is opened non-interactively with the fixed PIN through a
		// PasswordCallback.
		final PasswordCallback pin = new PasswordCallback("PIN", false); //$NON-NLS-1$
		pin.setPassword(PIN.toCharArray());
		return Pkcs11Util.loadPkcs11(pin, null, null, "00"); //$NON-NLS-1$
	}

	/** Cierra la sesi&oacute;n de la tarjeta, para que el siguiente acceso pida el PIN. */
	static void logoutCard() throws Exception {
		((AuthProvider) card().getProvider()).logout();
	}

	/** Saca la tarjeta del lector o la vuelve a meter, y espera a que el lector lo vea. */
	static void insertCard(final boolean inserted) throws Exception {
		final File removed = new File(STUBS, "card-removed"); //$NON-NLS-1$
		// Inserting deletes the marker and removing creates it; the assertion fails if the marker
		// was already in the wanted state.
		assertTrue(inserted ? removed.delete() : removed.createNewFile());
		final CardTerminals terminals = TerminalFactory.getDefault().terminals();
		// Polls up to 50 times at 100 ms, about 5 s, while the reader's CARD_PRESENT list still
		// shows the old state; it returns silently after the timeout.
		for (int i = 0; i < 50 && terminals.list(CardTerminals.State.CARD_PRESENT).isEmpty() == inserted; i++) {
			Thread.sleep(100);
		}
	}
}
