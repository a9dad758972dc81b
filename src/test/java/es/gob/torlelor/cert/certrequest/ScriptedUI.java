/*
 * Stands in for afirma's dialogs with a dynamic proxy over AOUIManager. The proxy answers prompts
 * in call order from a queue and records every text it displays. answer() installs a new proxy
 * globally, replacing any earlier one, so each operation must be preceded by exactly the answers
 * its prompts will consume. Message dialogs only record their text, and password, confirm and save
 * prompts each take the next answer.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.AOCancelledOperationException;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.core.ui.AOUIManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** Gestor de di&aacute;logos de las pruebas: contesta, en orden, con las respuestas previstas
 * (contrase&ntilde;a, opci&oacute;n o fichero donde guardar) y anota los textos mostrados. */
final class ScriptedUI implements InvocationHandler {

	/** Respuesta que cancela el di&aacute;logo. */
	static final Object CANCEL = new Object();

	private final Deque<Object> answers;

	/** Textos de los di&aacute;logos mostrados, en orden. */
	final List<String> shown = new ArrayList<>();

	private ScriptedUI(final Object[] answers) {
		this.answers = new ArrayDeque<>(Arrays.asList(answers));
	}

	/** Instala un gestor de di&aacute;logos con las respuestas indicadas.
	 * @param answers Contrase&ntilde;as (<code>String</code>), opciones (<code>Integer</code>), ficheros
	 * (<code>File</code>) o <code>CANCEL</code>.
	 * @return Gestor instalado. */
	static ScriptedUI answer(final Object... answers) {
		final ScriptedUI ui = new ScriptedUI(answers);
		AOUIFactory.setUIManager((AOUIManager) Proxy.newProxyInstance(
			ScriptedUI.class.getClassLoader(), new Class<?>[] { AOUIManager.class }, ui));
		return ui;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Exception {
		switch (method.getName()) {
			case "showMessageDialog": //$NON-NLS-1$
				this.shown.add(String.valueOf(args[1]));
				return null;
			case "getPassword": //$NON-NLS-1$
			case "showConfirmDialog": //$NON-NLS-1$
			case "saveDataToFile": //$NON-NLS-1$
				this.shown.add(String.valueOf(args[0] instanceof String ? args[0] : args[1]));
				// remove() throws NoSuchElementException when an operation asks more questions
				// than were scripted, which makes an unexpected prompt fail the test.
				final Object answer = this.answers.remove();
				// CANCEL is matched by identity and turned into the exception the real dialogs
				// raise on cancel.
				if (answer == CANCEL) {
					throw new AOCancelledOperationException();
				}
				// A File answer saves the offered bytes there, so a test can read back what the
				// user would have saved.
				if (answer instanceof File) {
					Files.write(((File) answer).toPath(), (byte[]) args[0]);
				}
				// Passwords become char[] as getPassword returns them; Integer options and Files
				// are returned unchanged.
				return answer instanceof String ? ((String) answer).toCharArray() : answer;
			default:
				// Any other UI call fails loudly instead of returning a default.
				throw new UnsupportedOperationException(method.getName());
		}
	}
}
