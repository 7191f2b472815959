/*
 * Starts the client: builds the shop screen, creates a session for the host and port given as
 * arguments (or localhost and 7777), connects it, then starts the screen.
 */
package app;

import app.ui.ShopScreen;
import client.Session;

public final class Main {
	public static void main(String[] args) {
		ShopScreen screen = new ShopScreen();
		Session session = new Session(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 7777);
		screen.setSession(session);
		session.connect();
		screen.start();
	}
}
