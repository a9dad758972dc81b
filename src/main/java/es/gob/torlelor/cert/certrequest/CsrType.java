package es.gob.torlelor.cert.certrequest;

/** Tipos de solicitud de certificado que puede pedir la p&aacute;gina web. */
enum CsrType {
	/** SignedPublicKeyAndChallenge. */
	SPKAC,
	/** PKCS#10 (no soportado). */
	PKCS10
}
