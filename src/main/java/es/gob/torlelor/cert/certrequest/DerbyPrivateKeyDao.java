/*
 * Keeps key material in an embedded Derby database under the application home. It holds
 * password-encrypted PKCS#8 private keys from software requests, stored as Base64 text, and
 * alias/CKA_ID pairs for keys generated on a card. One static connection is opened lazily on first
 * use, creating the database and both tables if they are absent. Every method shares that
 * connection until close drops it. Private-key rows carry no index, so a lookup decrypts every row
 * with the given password and compares RSA moduli with the public key.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Base64;
import es.gob.torlelor.cert.certrequest.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/** Base de datos local (Derby embebido en el directorio de la aplicaci&oacute;n) con las claves
 * privadas cifradas de las solicitudes software y los CKA_ID de las claves generadas en tarjeta. */
final class DerbyPrivateKeyDao {

	/**
	 * Run on every new connection. A table that already exists fails with state X0Y32, which
	 * getConnection ignores, so running these statements again is harmless.
	 */
	private static final String[] TABLES = {
		"CREATE TABLE PRIVATE_KEYS (PKCS8 VARCHAR(16000) NOT NULL)", //$NON-NLS-1$
		"CREATE TABLE CKA_IDS (ALIAS VARCHAR(64) NOT NULL, CKA_ID VARCHAR(64) NOT NULL)" //$NON-NLS-1$
	};

	/** Estado SQL de Derby que indica que la tabla ya existe. */
	private static final String TABLE_EXISTS = "X0Y32"; //$NON-NLS-1$

	/**
	 * Shared connection with no synchronisation. It is null before the first use or after close,
	 * and the next call reopens it.
	 */
	private static Connection connection = null;

	private DerbyPrivateKeyDao() {
		// No instanciable
	}

	private static Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DriverManager.getConnection(
				"jdbc:derby:" + CertRequest.APPLICATION_HOME + File.separator + "db;create=true" //$NON-NLS-1$ //$NON-NLS-2$
			);
			for (final String table : TABLES) {
				try (Statement st = connection.createStatement()) {
					st.executeUpdate(table);
				}
				catch (final SQLException e) {
					// Any other SQL error propagates. By then connection is already assigned, so
					// later calls reuse it without running the CREATE statements again.
					if (!TABLE_EXISTS.equals(e.getSQLState())) {
						throw e;
					}
				}
			}
		}
		return connection;
	}

	/** Guarda una clave privada cifrada.
	 * @param base64Pkcs8 PKCS#8 cifrado en Base64.
	 * @throws SQLException Si falla la base de datos. */
	static void storeKey(final String base64Pkcs8) throws SQLException {
		// No duplicate check is made, so storing the same text twice gives two rows.
		try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO PRIVATE_KEYS (PKCS8) VALUES (?)")) { //$NON-NLS-1$
			ps.setString(1, base64Pkcs8);
			ps.executeUpdate();
		}
	}

	/** Obtiene la clave privada guardada que corresponde a una clave p&uacute;blica.
	 * @param publicKey Clave p&uacute;blica.
	 * @param password Contrase&ntilde;a de la clave privada.
	 * @return Clave privada, o <code>null</code> si no hay ninguna guardada para esa clave p&uacute;blica.
	 * @throws SQLException Si falla la base de datos.
	 * @throws CryptoUtil.BadPkcs8PasswordException Si la contrase&ntilde;a no abre las claves guardadas. */
	static PrivateKey getKey(final PublicKey publicKey, final char[] password) throws SQLException, CryptoUtil.BadPkcs8PasswordException {
		final String pkcs8 = findKey(publicKey, password);
		// The matching row is decrypted twice: once inside findKey to compare moduli, and again
		// here from the returned Base64 text to produce the key.
		return pkcs8 != null ? CryptoUtil.decodePkcs8(decode(pkcs8), password) : null;
	}

	/** Borra la clave privada guardada que corresponde a una clave p&uacute;blica.
	 * @param publicKey Clave p&uacute;blica.
	 * @param password Contrase&ntilde;a de la clave privada.
	 * @throws SQLException Si falla la base de datos.
	 * @throws CryptoUtil.BadPkcs8PasswordException Si la contrase&ntilde;a no abre las claves guardadas. */
	static void deleteKey(final PublicKey publicKey, final char[] password) throws SQLException, CryptoUtil.BadPkcs8PasswordException {
		// The row is deleted by its exact Base64 text, as found by findKey, so every row with
		// identical text goes.
		try (PreparedStatement ps = getConnection().prepareStatement("DELETE FROM PRIVATE_KEYS WHERE PKCS8 = ?")) { //$NON-NLS-1$
			ps.setString(1, findKey(publicKey, password));
			ps.executeUpdate();
		}
	}

	/** Busca, entre las claves guardadas, la que corresponde a una clave p&uacute;blica. Las que
	 * la contrase&ntilde;a no abre se saltan, y si no se encuentra la clave y alguna no se ha podido
	 * abrir se informa de la contrase&ntilde;a incorrecta. */
	private static String findKey(final PublicKey publicKey, final char[] password) throws SQLException, CryptoUtil.BadPkcs8PasswordException {
		// Holds the last password failure, so it is reported only when no row matched. A match on
		// any row wins, even if other rows rejected the password.
		CryptoUtil.BadPkcs8PasswordException badPassword = null;
		try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT PKCS8 FROM PRIVATE_KEYS")) { //$NON-NLS-1$
			while (rs.next()) {
				try {
					// Rows encrypted under another password fail here and are skipped. A row with
					// invalid Base64 raises SQLException from decode instead, which ends the whole
					// search.
					final PrivateKey key = CryptoUtil.decodePkcs8(decode(rs.getString(1)), password);
					// Keys are matched by RSA modulus alone. Both sides are cast to RSAKey, so a
					// public key that is not RSA throws ClassCastException.
					if (((RSAKey) key).getModulus().equals(((RSAKey) publicKey).getModulus())) {
						return rs.getString(1);
					}
				}
				catch (final CryptoUtil.BadPkcs8PasswordException e) {
					badPassword = e;
				}
			}
		}
		// For example, with two rows, one that opens but has another modulus and one that rejects
		// the password, the result is BadPkcs8PasswordException. With no rows, or with all rows
		// opening and none matching, the result is null.
		if (badPassword != null) {
			throw badPassword;
		}
		return null;
	}

	private static byte[] decode(final String base64) throws SQLException {
		try {
			return Base64.decode(base64);
		}
		catch (final IOException e) {
			// Wrapped as SQLException, so callers handle a corrupt stored row like any other
			// database failure.
			throw new SQLException("Clave guardada con Base64 no valido: " + e, e); //$NON-NLS-1$
		}
	}

	/** Guarda el CKA_ID de unas claves generadas en tarjeta.
	 * @param alias Alias temporal de la clave p&uacute;blica.
	 * @param ckaId CKA_ID de las claves.
	 * @throws SQLException Si falla la base de datos. */
	static void storeCkaId(final String alias, final String ckaId) throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement("INSERT INTO CKA_IDS (ALIAS, CKA_ID) VALUES (?, ?)")) { //$NON-NLS-1$
			ps.setString(1, alias);
			ps.setString(2, ckaId);
			ps.executeUpdate();
		}
	}

	/** Obtiene el CKA_ID de unas claves generadas en tarjeta.
	 * @param alias Alias temporal de la clave p&uacute;blica.
	 * @return CKA_ID de las claves.
	 * @throws SQLException Si falla la base de datos o no hay CKA_ID para el alias. */
	static String getCkaId(final String alias) throws SQLException {
		// If several rows share the alias, whichever row Derby returns first is used. Having no
		// row throws instead of returning null.
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT CKA_ID FROM CKA_IDS WHERE ALIAS = ?")) { //$NON-NLS-1$
			ps.setString(1, alias);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException("No hay CKA_ID para el alias " + alias); //$NON-NLS-1$
				}
				return rs.getString(1);
			}
		}
	}

	/** Cierra la conexi&oacute;n con la base de datos. */
	static void close() {
		if (connection != null) {
			try {
				connection.close();
			}
			catch (final SQLException e) {
				Operation.LOGGER.log(Level.WARNING, "No se ha podido cerrar la BBDD local: " + e, e); //$NON-NLS-1$
			}
			// Cleared even when closing fails, so the next call to any method opens a new
			// connection.
			connection = null;
		}
	}
}
