/*
 * Runs a line-based text connection on a daemon thread. connect starts run, which opens the socket
 * and reads lines. Each line whose first word is a known command becomes a GameEvent: it first
 * updates this session's own seat, guest and busy fields, then is queued for the UI thread to
 * poll. state is 1 while connecting, 9 once connected, and -1 after a failure, with message
 * holding the reason.
 */
package client;

import app.game.GameEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Session implements Runnable {
	/**
	 * Index i maps to event type i+1, except index 5, which maps to HAND.
	 */
	private static final String[] NAMES = {"hello", "seat", "leave", "choose", "sat", "hand", "blind", "deal", "cards",
			"phase", "turn", "actions", "act", "pots", "show", "result", "next", "chat", "form", "answer", "level"};
	/**
	 * Points to the most recently constructed session.
	 */
	private static Session instance;

	private final String host;
	private final int port;
	private final Queue<GameEvent> events = new ConcurrentLinkedQueue<>();
	private final Tournament tournament = new Tournament();
	private final Messenger messenger = new Messenger(this);
	/**
	 * These fields are volatile because the reader thread writes them and the UI thread reads
	 * them.
	 */
	private volatile int state, freeMask, seat = -1;
	private volatile boolean busy, waiting, guest = true, choosing;
	private volatile String message;
	private Writer out;

	public Session(String host, int port) {
		this.host = host;
		this.port = port;
		instance = this;
	}

	public static Session getInstance() {
		return instance;
	}

	public void connect() {
		state = 1;
		waiting = true;
		busy = true;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The connect attempt times out after 5000 ms. End of stream, an IOException or a
	 * RuntimeException while reading all end the loop and report "Connection lost".
	 */
	public void run() {
		BufferedReader in;
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 5000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			// The writer is set under the same lock as send, so send sees either no writer or a
			// complete one.
			synchronized (this) {
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			}
			state = 9;
			waiting = false;
		} catch (IOException e) {
			fail("Cannot connect");
			return;
		}
		try {
			String line;
			while ((line = in.readLine()) != null) {
				receive(line);
			}
		} catch (IOException | RuntimeException e) {
		}
		fail("Connection lost");
	}

	/**
	 * Leaves busy set and waiting cleared, the same pair ANSWER sets, so the UI shows the message
	 * until confirm is called.
	 */
	private void fail(String text) {
		state = -1;
		message = text;
		waiting = false;
		busy = true;
	}

	private void receive(String line) {
		// The -1 limit keeps trailing empty words, so argument positions stay fixed; lines with an
		// unknown first word are dropped.
		String[] w = line.split(" ", -1);
		int type = 0;
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(w[0])) type = i == 5 ? GameEvent.HAND : i + 1;
		}
		if (type == 0) return;
		GameEvent e = new GameEvent(type, w);
		switch (type) {
			case GameEvent.HELLO:
				busy = false;
				// Argument 2 equal to 1 marks a guest; a freeMask of 255 means all eight seats are
				// free.
				guest = e.getInt(2) == 1;
				seat = -1;
				freeMask = 255;
				break;
			case GameEvent.SEAT:
				// For example, "seat 3 ..." clears bit 3, turning 255 into 247.
				freeMask &= ~(1 << e.getInt(1));
				break;
			case GameEvent.LEAVE:
				freeMask |= 1 << e.getInt(1);
				if (e.getInt(1) == seat) {
					seat = -1;
					guest = true;
				}
				break;
			case GameEvent.CHOOSE:
				choosing = true;
				freeMask = e.getInt(1);
				break;
			case GameEvent.SAT:
				choosing = false;
				guest = false;
				seat = e.getInt(1);
				break;
			case GameEvent.FORM:
				messenger.setForm(e.getText(1));
				break;
			case GameEvent.ANSWER:
				message = e.getText(1);
				waiting = false;
				busy = true;
				break;
			case GameEvent.LEVEL:
				tournament.set(e.getInt(1), e.getInt(2) == 1);
				break;
		}
		// Every recognized event is queued, including those handled above, so the table engine
		// also sees them.
		events.add(e);
	}

	public synchronized void send(String line) {
		// Lines are dropped without notice before the connection is up or when a write fails.
		if (out == null) return;
		try {
			out.write(line + "\n");
			out.flush();
		} catch (IOException e) {
		}
	}

	public GameEvent poll() {
		return events.poll();
	}

	/**
	 * Marks a request as outstanding: the old message is cleared, and waiting and busy stay set
	 * until an ANSWER or a failure arrives.
	 */
	void await() {
		message = null;
		waiting = true;
		busy = true;
	}

	public boolean isBusy() {
		return busy;
	}

	public boolean isWaiting() {
		return waiting;
	}

	public void confirm() {
		busy = false;
	}

	public String getMessage() {
		return message;
	}

	public int getState() {
		return state;
	}

	public boolean isGuest() {
		return guest;
	}

	/**
	 * Joining is possible only as a guest who is not choosing a seat, while at least one seat bit
	 * is free.
	 */
	public boolean canJoin() {
		return guest && !choosing && freeMask != 0;
	}

	public void join() {
		send("join");
	}

	public void leave() {
		send("leave");
	}

	public Tournament getTournament() {
		return tournament;
	}

	public Messenger getMessenger() {
		return messenger;
	}
}
