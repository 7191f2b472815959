// Stand-in for the poker game server (not the real server): one table on 127.0.0.1, three bots that check or call, real Hold'em hands over the client's line protocol.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class PokerServer {
	static final int TIMEOUT = 15000, BOT_PAUSE = 600, SHOWDOWN = 2500, REVEAL = 1200;
	// big blind of each level, as the level texts name them
	static final long[] BIG = {10, 20, 50, 100, 200, 400, 1000};

	final P[] seats = new P[8];
	final List<Client> clients = new ArrayList<>();
	final Random rnd = new Random();
	int nextId = 1, dealer = -1, hands, level = 1;
	P waiting;
	String action;

	static class P {
		int id, seat, avatar;
		String name;
		long chips = 1000, bet, total, won;
		Client client;
		byte[] hole;
		int score, mask;
		boolean folded, allIn, acted, shown, gone;

		P(int id, String name, int seat, Client client) {
			this.id = id;
			this.name = name;
			this.seat = seat;
			this.client = client;
		}
	}

	static class Pot {
		long amount;
		List<P> players = new ArrayList<>();
	}

	class Client implements Runnable {
		final Socket socket;
		final PrintWriter out;
		final int id;
		String name;
		int avatar;
		P player;

		Client(Socket socket, int id) throws IOException {
			this.socket = socket;
			this.id = id;
			name = id == 1 ? "Player" : "Player" + id;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}

		void send(String line) {
			out.print(line + "\n");
			out.flush();
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					try {
						handle(this, line.trim());
					} catch (RuntimeException e) {
					}
				}
			} catch (IOException e) {
			}
			closed(this);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
		PokerServer server = new PokerServer();
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("PokerServer stand-in listening on 127.0.0.1:" + port);
		new Thread(server::play).start();
		while (true) {
			server.connect(ss.accept());
		}
	}

	PokerServer() {
		String[] names = {"Ann", "Bob", "Cid"};
		for (int i = 0; i < 3; i++) {
			seats[1 + i * 2] = new P(i + 2, names[i], 1 + i * 2, null);
		}
	}

	synchronized void connect(Socket s) throws IOException {
		Client c = new Client(s, nextId++);
		if (nextId == 2) nextId = 5;
		clients.add(c);
		c.send("hello " + c.id + " 1");
		for (P p : seats) {
			if (p != null) c.send(seatLine(p));
		}
		c.send("form Your name|Player");
		c.send("level " + level + " 1");
		new Thread(c).start();
	}

	synchronized void closed(Client c) {
		leave(c);
		clients.remove(c);
	}

	synchronized void handle(Client c, String line) {
		String[] w = line.split(" ");
		switch (w[0]) {
			case "join":
				if (c.player == null) c.send("choose " + freeMask());
				break;
			case "sit": {
				int n = Integer.parseInt(w[1]);
				if (c.player != null) break;
				if (n < 0 || n > 7 || seats[n] != null) {
					c.send("choose " + freeMask());
					break;
				}
				P p = new P(c.id, c.name, n, c);
				p.avatar = c.avatar;
				seats[n] = c.player = p;
				c.send("sat " + n);
				broadcast(seatLine(p));
				break;
			}
			case "leave":
				leave(c);
				break;
			case "avatar":
				c.avatar = Integer.parseInt(w[1]);
				if (c.player != null) {
					c.player.avatar = c.avatar;
					broadcast(seatLine(c.player));
				}
				break;
			case "chat":
				chat(c, line);
				break;
			case "form": {
				String value = line.length() > 5 ? line.substring(5) : "";
				if (!value.isEmpty()) {
					c.name = value;
					if (c.player != null) {
						c.player.name = value;
						broadcast(seatLine(c.player));
					}
				}
				c.send("answer Thank you, " + value);
				break;
			}
			case "check":
			case "call":
			case "raise":
			case "allin":
			case "fold":
				if (waiting != null && waiting == c.player) {
					action = line;
					notifyAll();
				}
				break;
		}
	}

	void chat(Client c, String line) {
		String[] w = line.split(" ", 4);
		int seat = c.player == null ? -1 : c.player.seat;
		if (w[1].equals("table")) {
			broadcast("chat " + seat + " " + c.name + ": " + line.substring(11));
			return;
		}
		String to = w[2];
		for (P p : seats) {
			if (p != null && w[1].equals("seat") && String.valueOf(p.id).equals(w[2])) to = p.name;
		}
		c.send("chat " + seat + " " + c.name + " to " + to + ": " + (w.length > 3 ? w[3] : ""));
	}

	void leave(Client c) {
		P p = c.player;
		if (p == null) return;
		c.player = null;
		p.gone = p.folded = true;
		seats[p.seat] = null;
		broadcast("leave " + p.seat);
		notifyAll();
	}

	void broadcast(String line) {
		for (Client c : clients) {
			c.send(line);
		}
	}

	int freeMask() {
		int m = 0;
		for (int i = 0; i < 8; i++) {
			if (seats[i] == null) m |= 1 << i;
		}
		return m;
	}

	static String seatLine(P p) {
		return "seat " + p.seat + " " + p.id + " " + p.chips + " " + p.avatar + " " + p.name;
	}

	// waits ms while letting the client threads in
	void pause(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms, left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			wait(left);
		}
	}

	synchronized void play() {
		try {
			while (true) {
				List<P> ps = new ArrayList<>();
				for (P p : seats) {
					if (p != null) ps.add(p);
				}
				if (ps.size() < 2) {
					pause(1000);
					continue;
				}
				// the client reveals each shown hand before the results and their countdown
				long wait = hand(ps) * REVEAL + 5000;
				broadcast("next " + wait);
				pause(wait + 300);
				if (++hands % 5 == 0 && level < 7) {
					broadcast("level " + ++level + " 1");
				}
			}
		} catch (InterruptedException e) {
		}
	}

	// returns the number of hands shown
	int hand(List<P> ps) throws InterruptedException {
		int n = ps.size(), d = 0;
		for (int i = n - 1; i >= 0; i--) {
			if (ps.get(i).seat > dealer) d = i;
		}
		Collections.rotate(ps, -(d + 1));
		dealer = ps.get(n - 1).seat;
		for (P p : ps) {
			p.bet = p.total = p.won = 0;
			p.folded = p.allIn = p.acted = p.shown = false;
			p.score = p.mask = 0;
		}
		broadcast("hand " + dealer + " " + TIMEOUT);
		P sb = ps.get(n == 2 ? 1 : 0), bb = ps.get(n == 2 ? 0 : 1);
		post(sb, BIG[level - 1] / 2, 10);
		post(bb, BIG[level - 1], 11);

		List<Byte> deck = new ArrayList<>();
		for (int i = 0; i < 52; i++) {
			deck.add((byte) (i / 13 * 16 + i % 13 + 1));
		}
		Collections.shuffle(deck, rnd);
		Iterator<Byte> top = deck.iterator();
		broadcast("deal");
		for (P p : ps) {
			p.hole = new byte[] {top.next(), top.next()};
			if (p.client != null) p.client.send("cards " + p.hole[0] + " " + p.hole[1]);
		}
		pause(1500);
		round(ps, ps.indexOf(bb) + 1);

		byte[] board = new byte[5];
		for (int phase = 3; phase <= 5 && count(ps, false) > 1; phase++) {
			broadcast(potsLine(pots(ps)));
			for (int i = phase == 3 ? 0 : phase - 1; i < phase; i++) {
				board[i] = top.next();
			}
			for (P p : ps) {
				p.bet = 0;
				p.acted = false;
			}
			broadcast("phase " + phase + boardText(board));
			pause(BOT_PAUSE);
			round(ps, 0);
		}
		broadcast(potsLine(pots(ps)));
		return finish(ps, board);
	}

	void post(P p, long amount, int status) {
		amount = Math.min(amount, p.chips);
		put(p, amount);
		broadcast("blind " + p.seat + " " + status + " " + amount);
	}

	static void put(P p, long amount) {
		p.chips -= amount;
		p.bet += amount;
		p.total += amount;
		if (p.chips == 0) p.allIn = true;
	}

	// players still in the hand (that can still bet, if betting)
	static int count(List<P> ps, boolean betting) {
		int n = 0;
		for (P p : ps) {
			if (!p.folded && !(betting && p.allIn)) n++;
		}
		return n;
	}

	static boolean needs(P p, long cur, List<P> ps) {
		if (p.folded || p.allIn) return false;
		return p.bet < cur || !p.acted && count(ps, true) > 1;
	}

	void round(List<P> ps, int i) throws InterruptedException {
		long cur = 0, raise = BIG[level - 1];
		for (P p : ps) {
			cur = Math.max(cur, p.bet);
		}
		int n = ps.size();
		while (count(ps, false) > 1) {
			P p = null;
			for (int k = 0; k < n && p == null; k++) {
				if (needs(ps.get((i + k) % n), cur, ps)) {
					i = (i + k) % n;
					p = ps.get(i);
				}
			}
			if (p == null) return;
			i++;
			long call = cur - p.bet, before = p.bet;
			broadcast("turn " + p.seat + " " + TIMEOUT);
			String a;
			if (p.client == null) {
				pause(BOT_PAUSE);
				a = call == 0 ? "check" : call < p.chips ? "call" : "allin";
			} else {
				p.client.send(actionsLine(p, call, raise));
				a = await(p, call);
			}
			if (p.gone) continue;
			String[] w = a.split(" ");
			int status;
			if (w[0].equals("fold")) {
				p.folded = true;
				status = 8;
			} else if (w[0].equals("raise")) {
				long by = w.length > 1 ? Long.parseLong(w[1]) : 0;
				put(p, Math.min(p.chips, call + Math.max(raise, by)));
				status = p.allIn ? 6 : 5;
			} else if (w[0].equals("allin")) {
				put(p, p.chips);
				status = 6;
			} else {
				put(p, Math.min(call, p.chips));
				status = p.allIn ? 6 : call == 0 ? 3 : 4;
			}
			if (p.bet > cur) {
				raise = Math.max(raise, p.bet - cur);
				cur = p.bet;
			}
			p.acted = true;
			broadcast("act " + p.seat + " " + status + " " + (p.bet - before) + " " + p.bet + " " + p.chips);
		}
	}

	static String actionsLine(P p, long call, long raise) {
		StringBuilder sb = new StringBuilder("actions " + call + " " + raise + " " + Math.max(0, p.chips - call));
		if (call > 0) sb.append(" 31");
		if (call == 0) sb.append(" 19");
		else if (call < p.chips) sb.append(" 20");
		if (p.chips - call > raise) sb.append(" 21");
		sb.append(" 22");
		return sb.toString();
	}

	// the human player's action, or fold/check when the time runs out or the player leaves
	String await(P p, long call) throws InterruptedException {
		waiting = p;
		action = null;
		long end = System.currentTimeMillis() + TIMEOUT, left;
		while (!p.gone && (left = end - System.currentTimeMillis()) > 0) {
			if (action != null && (call == 0 || !action.equals("check"))) {
				waiting = null;
				return action;
			}
			action = null;
			wait(left);
		}
		waiting = null;
		return call > 0 ? "fold" : "check";
	}

	// main pot then side pots, from what each player put in this hand
	static List<Pot> pots(List<P> ps) {
		List<Long> levels = new ArrayList<>();
		long max = 0;
		for (P p : ps) {
			if (p.allIn && !p.folded && !levels.contains(p.total)) levels.add(p.total);
			max = Math.max(max, p.total);
		}
		if (!levels.contains(max)) levels.add(max);
		Collections.sort(levels);
		List<Pot> pots = new ArrayList<>();
		long prev = 0;
		for (long level : levels) {
			Pot pot = new Pot();
			for (P p : ps) {
				pot.amount += Math.min(p.total, level) - Math.min(p.total, prev);
				if (!p.folded && p.total >= level) pot.players.add(p);
			}
			prev = level;
			if (pot.amount == 0) continue;
			if (pot.players.isEmpty() && !pots.isEmpty()) pots.get(pots.size() - 1).amount += pot.amount;
			else pots.add(pot);
		}
		return pots;
	}

	static String potsLine(List<Pot> pots) {
		StringBuilder sb = new StringBuilder("pots");
		for (Pot pot : pots) {
			sb.append(' ').append(pot.amount);
		}
		return pots.isEmpty() ? "pots 0" : sb.toString();
	}

	static String boardText(byte[] board) {
		StringBuilder sb = new StringBuilder();
		for (byte c : board) {
			sb.append(' ').append(c);
		}
		return sb.toString();
	}

	int finish(List<P> ps, byte[] board) throws InterruptedException {
		int shown = count(ps, false) > 1 ? count(ps, false) : 0;
		if (shown > 0) {
			broadcast("phase 7" + boardText(board));
			// the client holds the showdown 2 s before it reveals the hands
			pause(SHOWDOWN);
			for (P p : ps) {
				if (p.folded) continue;
				p.shown = true;
				broadcast("show " + p.seat + " " + p.hole[0] + " " + p.hole[1]);
				int[] best = best(cards(p, board));
				p.score = best[0];
				p.mask = best[1];
			}
		}
		for (Pot pot : pots(ps)) {
			List<P> winners = new ArrayList<>();
			int top = -1;
			for (P p : pot.players.isEmpty() ? ps : pot.players) {
				if (p.folded) continue;
				if (p.score > top) winners.clear();
				if (p.score >= top) {
					top = p.score;
					winners.add(p);
				}
			}
			for (int i = 0; i < winners.size(); i++) {
				long share = pot.amount / winners.size() + (i == 0 ? pot.amount % winners.size() : 0);
				winners.get(i).won += share;
				winners.get(i).chips += share;
			}
		}
		for (P p : ps) {
			for (Client c : clients) {
				c.send(resultLine(p, board, p.shown || p.client == c));
			}
		}
		broadcast("phase 10" + boardText(board));
		for (P p : ps) {
			if (p.gone) continue;
			if (p.chips == 0) p.chips = 1000;
			broadcast(seatLine(p));
		}
		return shown;
	}

	static String resultLine(P p, byte[] board, boolean open) {
		byte[] c = cards(p, board);
		StringBuilder sb = new StringBuilder("result " + p.id + " " + (p.won - p.total) + " " + (p.folded ? 1 : 0));
		for (int i = 0; i < 7; i++) {
			sb.append(' ').append(i < 2 && !open ? -2 : c[i]);
		}
		return sb.append(' ').append(p.mask).append(' ').append(p.name).toString();
	}

	static byte[] cards(P p, byte[] board) {
		byte[] c = new byte[7];
		c[0] = p.hole[0];
		c[1] = p.hole[1];
		System.arraycopy(board, 0, c, 2, 5);
		return c;
	}

	// {score, mask of the best five among the seven cards}
	static int[] best(byte[] c7) {
		int best = -1, mask = 0;
		for (int m = 0; m < 128; m++) {
			if (Integer.bitCount(m) != 5) continue;
			byte[] h = new byte[5];
			int k = 0;
			for (int i = 0; i < 7; i++) {
				if ((m >> i & 1) != 0) h[k++] = c7[i];
			}
			int s = score(h);
			if (s > best) {
				best = s;
				mask = m;
			}
		}
		return new int[] {best, mask};
	}

	// category << 20 | ranks by group size then rank, 4 bits each (ace 14; a straight scores its top card)
	static int score(byte[] h) {
		int[] count = new int[15];
		boolean flush = true;
		for (byte c : h) {
			int r = c & 15;
			count[r == 1 ? 14 : r]++;
			if (c >> 4 != h[0] >> 4) flush = false;
		}
		int straight = 0;
		for (int hi = 14; hi >= 5 && straight == 0; hi--) {
			boolean run = true;
			for (int r = hi; r > hi - 5; r--) {
				if (count[r == 1 ? 14 : r] != 1) run = false;
			}
			if (run) straight = hi;
		}
		int[] groups = new int[5];
		int kick = 0;
		for (int size = 4; size >= 1; size--) {
			for (int r = 14; r >= 2; r--) {
				if (count[r] != size) continue;
				groups[size]++;
				for (int i = 0; i < size; i++) {
					kick = kick << 4 | r;
				}
			}
		}
		int cat;
		if (straight > 0 && flush) cat = 8;
		else if (groups[4] > 0) cat = 7;
		else if (groups[3] > 0 && groups[2] > 0) cat = 6;
		else if (flush) cat = 5;
		else if (straight > 0) cat = 4;
		else if (groups[3] > 0) cat = 3;
		else cat = groups[2];
		return cat << 20 | (cat == 8 || cat == 4 ? straight : kick);
	}
}
