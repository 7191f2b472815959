/*
 * Holds one text form whose title and default value come from a server string split at the first
 * '|'. Callers may store a typed value under "$value", and submitForm sends it, or the default
 * when none was typed, after session.await. The chat helpers send text tagged for the table, a
 * seat or a named player.
 */
package client;

import java.util.Hashtable;
import java.util.Vector;

public class Messenger {
	private final Session session;
	private final Hashtable<String, Object> form = new Hashtable<>();
	private final Hashtable<String, String> field = new Hashtable<>();

	Messenger(Session session) {
		this.session = session;
		Vector<Hashtable<String, String>> fields = new Vector<>();
		fields.add(field);
		form.put("form_title", "");
		form.put("form_fields", fields);
		field.put("$default", "");
	}

	void setForm(String text) {
		int i = text.indexOf('|');
		form.put("form_title", i < 0 ? text : text.substring(0, i));
		// Removing "$value" makes a new form start from its default, not from the last typed text.
		field.put("$default", i < 0 ? "" : text.substring(i + 1));
		field.remove("$value");
	}

	public Hashtable<String, Object> getFormData() {
		return form;
	}

	public void submitForm() {
		String v = field.get("$value");
		session.await();
		session.send("form " + (v != null ? v : field.get("$default")));
	}

	public void sendToTable(String text) {
		session.send("chat table " + text);
	}

	public void sendToSeat(int id, String text) {
		session.send("chat seat " + id + " " + text);
	}

	public void sendToPlayer(String name, String text) {
		session.send("chat player " + name + " " + text);
	}
}
