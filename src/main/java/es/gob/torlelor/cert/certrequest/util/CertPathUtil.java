/*
 * Orders X.509 certificates into a chain from the end-entity toward the root by matching names
 * only, with no signature check. getUserCert picks the certificate that issued none of the others,
 * and buildCertPath then repeatedly picks the certificate whose subject equals the current one's
 * issuer.
 */
package es.gob.torlelor.cert.certrequest.util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/** Utilidades para ordenar cadenas de certificados. */
public final class CertPathUtil {

	private CertPathUtil() {
		// No instanciable
	}

	/** Ordena una cadena de certificados desde el del usuario hacia la ra&iacute;z.
	 * @param certs Certificados en cualquier orden.
	 * @return Cadena ordenada, empezando por el certificado del usuario. */
	public static X509Certificate[] buildCertPath(final X509Certificate[] certs) {
		final List<X509Certificate> path = new ArrayList<>();
		X509Certificate current = getUserCert(certs);
		// The contains check ends the walk at a self-signed root, which matches itself as issuer,
		// and also at any name loop. For example, [CA, user] gives user, then CA, then CA again,
		// which stops the walk with [user, CA].
		while (current != null && !path.contains(current)) {
			path.add(current);
			final X509Certificate issued = current;
			current = null;
			for (final X509Certificate cert : certs) {
				// No break, so if several certificates share the issuer's subject, the last one in
				// the array wins.
				if (issued(cert, issued)) {
					current = cert;
				}
			}
		}
		return path.toArray(new X509Certificate[0]);
	}

	/** Obtiene el certificado del usuario: el que no ha emitido ninguno de los dem&aacute;s.
	 * @param certs Certificados de la cadena.
	 * @return Certificado del usuario, o <code>null</code> si todos han emitido alguno. */
	public static X509Certificate getUserCert(final X509Certificate[] certs) {
		for (final X509Certificate cert : certs) {
			boolean issuer = false;
			for (final X509Certificate other : certs) {
				// Skipping the certificate itself keeps a self-signed root from counting as its
				// own issuer.
				issuer |= other != cert && issued(cert, other);
			}
			if (!issuer) {
				return cert;
			}
		}
		// Null happens only when every certificate issued some other one, as in a name cycle; an
		// empty array also gives null, and buildCertPath then returns an empty array.
		return null;
	}

	private static boolean issued(final X509Certificate issuer, final X509Certificate cert) {
		return issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}
}
