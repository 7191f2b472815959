/*
 * Plays the server end of the line protocol over a loopback socket against a real ShopScreen and
 * Session. The constructor resets the static Player state, binds a free port, connects the
 * session, accepts it and steps the screen once, which leaves it on start form 13. Tests then send
 * server lines, read what the client writes, press keys and poll with until. The screen reacts
 * only when stepped, so key and until step it.
 */
package app.hint;

import app.ui.ShopScreen;

import app.game.Player;
import client.Session;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// plays the server's side of the protocol against the real screen and session
class Fake {
	final ShopScreen screen = new ShopScreen();
	final Session session;
	private final BufferedReader in;
	private final PrintWriter out;

	Fake() throws Exception {
		Player.reset();
		// Port 0 picks a free port, and a backlog of one is enough for the single session; accept
		// below blocks until the session's connection arrives.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		session = new Session("localhost", server.getLocalPort());
		screen.setSession(session);
		session.connect();
		Socket socket = server.accept();
		// With a 5-second read timeout, read and expect throw instead of hanging when the client
		// writes nothing.
		socket.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Autoflush makes each println reach the client at once.
		out = new PrintWriter(socket.getOutputStream(), true);
		screen.step();
	}

	// guest at the table with three players seated, after the lines given
	static Fake atTable(String... first) throws Exception {
		Fake f = new Fake();
		f.send(first);
		f.send("hello 1 1", "seat 0 2 1000 0 Ann", "seat 2 3 1000 0 Bob", "seat 5 4 1000 0 Cid");
		// The local player exists once hello and the seat lines are applied; the key press then
		// has to reach form 41 with Cid's seat 5 filled in.
		f.until(() -> Player.getLocal() != null);
		f.key(-5);
		f.until(() -> f.screen.getFormId() == 41 && Player.getAt(5) != null);
		return f;
	}

	// seated in seat 3 with Ann, Bob and Cid
	static Fake seated() throws Exception {
		Fake f = atTable();
		f.send("sat 3", "seat 3 1 1000 0 Me");
		f.until(() -> !f.session.isGuest() && Player.getAt(3) != null);
		return f;
	}

	void send(String... lines) {
		for (String s : lines) {
			out.println(s);
		}
	}

	String read() throws Exception {
		return in.readLine();
	}

	void expect(String line) throws Exception {
		String s;
		// Other client lines are skipped until the wanted one; end of stream gives null and fails
		// the assert.
		while ((s = read()) != null && !s.equals(line)) {
		}
		assertTrue("no " + line, s != null);
	}

	void key(int code) {
		screen.keyPressed(code);
		screen.step();
	}

	void steps(int n) {
		for (int i = 0; i < n; i++) {
			screen.step();
		}
	}

	void until(BooleanSupplier done) throws Exception {
		// Up to 1000 checks 10 ms apart, about ten seconds, with a step between checks so that
		// lines the client has received get applied.
		for (int i = 0; i < 1000; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			screen.step();
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
