package es.gob.torlelor.cert.certrequest;

/** Tipos de clave que puede solicitar la p&aacute;gina web. */
enum KeyType {
	/** Claves RSA. */
	RSA,
	/** Claves de curva el&iacute;ptica (no soportadas). */
	EC
}
