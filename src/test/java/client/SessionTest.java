/*
 * Tests Session on its own, with the test holding the server end of a loopback socket. Events come
 * out of poll in the order their lines arrived. Guest and join state follow the join, choose, sat
 * and leave lines. A submitted form leaves the session waiting until its answer. A refused
 * connection ends in state -1 with a message.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SessionTest {
	private ServerSocket server;
	private Socket peer;
	private PrintWriter out;
	private BufferedReader in;
	private Session session;
	private boolean quick;

	@Before
	public void setUp() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		session = new Session("127.0.0.1", server.getLocalPort()) {
			// with quick set, the answer to a form arrives before send returns
			public void send(String line) {
				super.send(line);
				if (quick && line.startsWith("form ")) {
					long end = System.currentTimeMillis() + 5000;
					// The answer is sent from inside send, and the loop spins until the message
					// shows it, so the answer lands before submitForm returns.
					out.println("answer Quick");
					while (!"Quick".equals(getMessage()) && System.currentTimeMillis() < end) Thread.onSpinWait();
				}
			}
		};
		session.connect();
		peer = server.accept();
		peer.setSoTimeout(5000);
		out = new PrintWriter(peer.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
	}

	@After
	public void tearDown() throws IOException {
		peer.close();
		server.close();
	}

	private GameEvent next(int type) throws InterruptedException {
		// Polls every 5 ms for up to 5 s; each event must have the expected type, so the order of
		// the lines is checked too.
		long end = System.currentTimeMillis() + 5000;
		GameEvent e;
		while ((e = session.poll()) == null) {
			assertTrue("no event", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		assertEquals(type, e.getType());
		return e;
	}

	@Test
	public void seatsAndChoosing() throws Exception {
		out.println("hello 1 1");
		out.println("seat 2 3 1000 5 Ann Lee");
		GameEvent e = next(GameEvent.HELLO);
		assertEquals(1, e.getInt(1));
		e = next(GameEvent.SEAT);
		assertEquals(2, e.getInt(1));
		assertEquals(1000L, e.getLong(3));
		// The name after the four number fields keeps its inner space.
		assertEquals("Ann Lee", e.getText(5));
		// Before joining, the session is in state 9 as a guest that can join.
		assertEquals(9, session.getState());
		assertTrue(session.isGuest());
		assertTrue(session.canJoin());

		session.join();
		assertEquals("join", in.readLine());
		out.println("choose 251");
		assertEquals(251, next(GameEvent.CHOOSE).getInt(1));
		// canJoin turns false as soon as choose arrives.
		assertFalse(session.canJoin());

		session.send("sit 0");
		assertEquals("sit 0", in.readLine());
		out.println("sat 0");
		next(GameEvent.SAT);
		assertFalse(session.isGuest());
		assertFalse(session.canJoin());

		out.println("hand 2 15000");
		next(GameEvent.HAND);
		out.println("leave 0");
		next(GameEvent.LEAVE);
		// A leave line for the player's seat makes the session a guest that can join again.
		assertTrue(session.isGuest());
		assertTrue(session.canJoin());
	}

	@Test
	public void formWaitsForAnswer() throws Exception {
		out.println("form Your name|Bob");
		out.println("level 3 1");
		next(GameEvent.FORM);
		// The form does not hold up the next line: FORM and then LEVEL come out in order.
		next(GameEvent.LEVEL);
		assertEquals(3, session.getTournament().getLevel());
		assertTrue(session.getTournament().isRunning());
		Hashtable<String, Object> data = session.getMessenger().getFormData();
		assertEquals("Your name", data.get("form_title"));
		// The fields are a Vector of Hashtables, and the default after | is stored under $default.
		Hashtable<?, ?> field = (Hashtable<?, ?>) ((Vector<?>) data.get("form_fields")).elementAt(0);
		assertEquals("Bob", field.get("$default"));

		session.getMessenger().submitForm();
		assertTrue(session.isBusy());
		assertTrue(session.isWaiting());
		assertEquals("form Bob", in.readLine());
		out.println("answer Thank you, Bob");
		next(GameEvent.ANSWER);
		// The answer clears waiting but keeps busy until confirm.
		assertTrue(session.isBusy());
		assertFalse(session.isWaiting());
		assertEquals("Thank you, Bob", session.getMessage());
		session.confirm();
		assertFalse(session.isBusy());

		session.getMessenger().sendToSeat(3, "hi there");
		assertEquals("chat seat 3 hi there", in.readLine());

		// Even when the answer arrives before submitForm returns, the session must end up not
		// waiting and holding the answer's message.
		quick = true;
		session.getMessenger().submitForm();
		assertFalse(session.isWaiting());
		assertEquals("Quick", session.getMessage());
	}

	@Test
	public void failedConnect() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A port closed right after binding refuses the connection; the state turns -1 only later,
		// so the test polls for up to 5 s.
		closed.close();
		Session s = new Session("127.0.0.1", closed.getLocalPort());
		s.connect();
		long end = System.currentTimeMillis() + 5000;
		while (s.getState() != -1 && System.currentTimeMillis() < end) Thread.sleep(5);
		assertEquals(-1, s.getState());
		// A failed connect leaves the session busy but not waiting.
		assertTrue(s.isBusy());
		assertFalse(s.isWaiting());
		assertEquals("Cannot connect", s.getMessage());
	}
}
