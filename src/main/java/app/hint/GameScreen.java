/*
 * Drives a menu-and-table screen for a card game on top of App. Each step drains server events
 * from the session into the table engine. Draining stops while an intro runs, while an action is
 * pending, or when the subclass refuses input. The step then advances the showdown reveal, runs
 * the base step, relays out a dirty form, handles navigation keys and fires soft-key commands.
 * Forms are built from resource lines into a HintItem tree, and their ids are kept on a stack
 * whose top is the current form. Key presses collect as bits in keys and are cleared at the end of
 * every step, while the subclass supplies drawing, animation and betting UI through the abstract
 * hooks.
 */
package app.hint;

import app.game.GameEvent;
import app.game.Player;
import app.game.TableEngine;

import client.Session;

import core.App;
import core.Resources;
import core.graphics.Graphics;

import data.OptionList;

import text.TextMetrics;

import widget.Widget;

import java.util.Hashtable;
import java.util.Vector;

public abstract class GameScreen extends App {

	/**
	 * SOFT holds both soft-key bits, 131072 and 262144, so either soft key makes step call
	 * onFireKey.
	 */
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, CLEAR = 32768, SOFT = 131072 | 262144;
	/**
	 * Indexed by -key - 1 for key codes -1 to -8: -1 gives UP, -5 gives FIRE, -6 and -7 give the
	 * two soft-key bits and -8 gives CLEAR.
	 */
	private static final int[] PHONE = { UP, DOWN, LEFT, RIGHT, FIRE, 131072, 262144, CLEAR };
	/**
	 * Covers LEFT, RIGHT, the star bit 32, bits 64 through 32768 for digits 0 to 8, the nine bit
	 * 65536 and the hash bit 524288. Bit 32768 is also CLEAR, so CLEAR counts as a text key too.
	 */
	private static final int TEXT = LEFT | RIGHT | 32 | 0xFFC0 | 65536 | 524288;

	protected TableEngine engine = new TableEngine();
	protected Session session;
	protected int state;
	protected boolean editing;
	protected int playIndex;
	protected int queueLength;
	/**
	 * Seats revealed during a showdown, filled in SHOW order at index queueLength; playIndex says
	 * how many of them are shown so far.
	 */
	protected int[] shownSeats = new int[8];
	protected int pendingType;
	protected int pendingCode;
	protected long pendingValue;
	/**
	 * Set to 0 and paired with bannerText 134 whenever a chat line arrives.
	 */
	protected int bannerTime = -1;
	protected int bannerText;
	protected int countdownStart;
	protected int resultCount;
	protected long[] resultAmounts = new long[0];
	protected String[] resultNames = new String[0];
	protected int[] resultIds = new int[0];
	protected int ownId;
	protected int backgroundId;
	protected int itemLayout = 170;
	/**
	 * Static, so every screen instance shares it; slot 3 takes the frame count when the engine
	 * starts and on every POTS event.
	 */
	protected static int[] timers = new int[4];

	private int keys;
	private HintItem form;
	/**
	 * Form ids from the bottom up; only the first depth entries count, and the top one is the form
	 * on screen.
	 */
	private int[] stack = new int[16];
	private int depth;
	/**
	 * Set by invalidate and consumed by updateForms, so many invalidations in one step cost one
	 * relayout.
	 */
	private boolean dirty;
	private Widget focus;
	/**
	 * Index of the selected child inside the focused widget, used for rows of type-47 cells;
	 * selectItem resets it to 0.
	 */
	private int cell;
	private GameEvent event;
	/**
	 * 0 means no showdown, 1 means a showdown is running, 2 means it has finished but has not been
	 * ended.
	 */
	private int showdown;
	private int revealFrame;
	/**
	 * While true, step polls no events; phases 3 to 5 set it on the table form, and finishIntro
	 * clears it.
	 */
	private boolean intro;
	/**
	 * Stays false until the table form opens for the first time; before that, events only feed the
	 * engine and the roster.
	 */
	private boolean started;
	/**
	 * RESULT events ordered by amount won; the result arrays are rebuilt from this vector after
	 * each insert.
	 */
	private Vector results = new Vector();
	private Roster roster = new Roster();
	private OptionList options = new OptionList(new String[] { "Chat", "Sounds", "Hints", "Timer", "Chips", "Names", "Cards" });
	private int tab, selected, level;
	private int chipStyle, sortMode, filterMode, viewMode, detailLevel;

	public static GameScreen getInstance() {
		return (GameScreen) App.getInstance();
	}

	public void setSession(Session s) {
		session = s;
	}

	// loop: server events, then keys, tick and paint, then the form and soft keys
	public void step() {
		// The stack is empty on the first step, so form 13 becomes the root form.
		if (getFormId() < 0) {
			showForm(13);
		}
		GameEvent e;
		// The checks are repeated before every poll, so an event that begins an action, starts an
		// intro or makes allowsInput false leaves later events queued in the session until a later
		// step.
		while (session != null && !intro && !hasPending() && allowsInput() && (e = session.poll()) != null) {
			onEvent(e);
		}
		// Reveals one more shown seat once more than 20 frames have passed: a reveal at frame 100
		// lets the next one come at frame 121.
		if (isShowdown() && playIndex < queueLength && getFrameCount() - revealFrame > 20) {
			playIndex++;
			revealFrame = getFrameCount();
		}
		// The showdown is marked over only after every seat is revealed, a countdown was recorded
		// and the engine countdown reaches zero.
		if (isShowdown() && playIndex >= queueLength && countdownStart > 0 && engine.getCountdown() == 0) {
			showdown = 2;
		}
		super.step();
		updateForms();
		updateState();
		// onFireKey runs after updateState, so the form's own key handling sees the same bits
		// first.
		if ((keys & SOFT) != 0) {
			onFireKey();
		}
		// Presses last exactly one step; keyPressed refills the bits before the next one.
		keys = 0;
	}

	protected void paint(Graphics g) {
		// Form 41 is the form that open ties to the engine and state 14; every other form gets the
		// plain background and soft-key labels.
		boolean table = getFormId() == 41;
		g.setColor(0xFFFFFFFF);
		if (table) {
			drawScene(g);
		} else {
			drawBackground(g, -1, 0);
		}
		if (form != null) {
			g.setColor(0xFFFFFFFF);
			paintItems(g, form);
			form.paintTree(g, focus);
			Widget w = focus != null ? focus.getChild(cell) : null;
			// Cells of type 47 get a yellow outline 2 px outside their bounds to show the selected
			// cell.
			if (w != null && w.getType() == 47) {
				drawFrame(g, w.bounds.left - 2, w.bounds.top - 2, w.bounds.getWidth() + 4, w.bounds.getHeight() + 4, 0, 0, 0xFFFFFF00, 0xFFFFFF00, 1);
			}
		}
		if (table) {
			drawOverlay(g);
			// Blinks the overlay frame, drawing it on 4 of every 8 frames.
			if (isFlashing() && getFrameCount() % 8 < 4) {
				drawOverlayFrame(g);
			}
		} else {
			// Soft-key captions come from the form's "lt" and "rt" properties and are drawn at the
			// bottom-left and bottom-right corners.
			String p = Resources.getFormProps(getFormId());
			g.setColor(0xFFFFFFFF);
			g.drawString(Resources.prop(p, "lt", -1), 4, 317, 36);
			g.drawString(Resources.prop(p, "rt", -1), 236, 317, 40);
		}
		// A modal box is drawn over everything while the session is busy, showing "..." while it
		// waits and the session message otherwise.
		if (session != null && session.isBusy()) {
			g.setColor(0xFF000000);
			g.fillRect(20, 130, 200, 60);
			drawFrame(g, 20, 130, 200, 60, 2, 2, 0xFFFFFF00, 0xFFFFFFFF, 1);
			g.setColor(0xFFFFFFFF);
			TextMetrics.setString(139, session.isWaiting() ? "..." : session.getMessage());
			drawText(3, g, 139, 6, 120, 160, 3, 190, true);
		}
	}

	/**
	 * Walks depth first with the parent before its children; all of it runs before paintTree, so
	 * paintItem output lies under the tree's own painting.
	 */
	private void paintItems(Graphics g, Widget w) {
		paintItem(g, w);
		for (int i = 0; i < w.getChildCount(); i++) {
			paintItems(g, w.getChild(i));
		}
	}

	// forms

	protected int getFormId() {
		// Returns -1 when the stack is empty.
		return depth > 0 ? stack[depth - 1] : -1;
	}

	protected Widget getForm() {
		return form;
	}

	/**
	 * If the id is already on the stack, the stack is cut back to just below it before the push,
	 * so later forms are dropped. For example, [13, 41, 43] with showForm(41) becomes [13, 41].
	 */
	protected void showForm(int id) {
		for (int i = depth - 1; i >= 0; i--) {
			if (stack[i] == id) {
				depth = i;
				break;
			}
		}
		pushForm(id);
	}

	protected void pushForm(int id) {
		stack[depth++] = id;
		open(id);
	}

	/**
	 * Looks for the topmost occurrence above the bottom entry and returns the id beneath it;
	 * returns -1 when the id is absent or only at the bottom.
	 */
	protected int getPreviousForm(int id) {
		for (int i = depth - 1; i > 0; i--) {
			if (stack[i] == id) {
				return stack[i - 1];
			}
		}
		return -1;
	}

	/**
	 * Each resource line becomes one widget, and its count of leading spaces gives its depth. A
	 * line with d spaces attaches to the last widget read at depth d - 1, so every line must start
	 * with at least one space, and parents allows up to eight levels.
	 */
	private void open(int id) {
		if (form != null) {
			form.destroy();
		}
		form = new HintItem();
		HintItem[] parents = new HintItem[8];
		parents[0] = form;
		String[] lines = Resources.getForm(id);
		for (int i = 0; lines != null && i < lines.length; i++) {
			String s = lines[i];
			// The "tab" property defaults to the current tab, so lines without one always appear
			// and tagged lines appear only on their own tab.
			if (Resources.prop(s, "tab", tab) != tab) {
				continue;
			}
			int d = 0;
			while (s.charAt(d) == ' ') {
				d++;
			}
			// createInstance on a HintItem parent keeps the whole tree in the HintItem subclass.
			HintItem w = (HintItem) parents[d - 1].createInstance();
			w.read(s);
			// "value" is a text id; "label" defaults to that same id, and "tall" set to 1 selects
			// the tall layout.
			int v = Resources.prop(s, "value", -1);
			if (v >= 0) {
				w.setLabelAndValue(TextMetrics.getString(Resources.prop(s, "label", v)), TextMetrics.getString(v), Resources.prop(s, "tall", 0) == 1);
			}
			parents[d - 1].add(w);
			// Records this widget as the parent for any following line that is one space deeper.
			parents[d] = w;
		}
		focus = null;
		cell = 0;
		// The engine is set up once per screen. The game is reset only when the screen was not
		// already in table state 14, so reopening the table form keeps the current hand, and cards
		// are dealt at once if the engine is already in phase 2.
		if (id == 41) {
			if (!started) {
				started = true;
				initEngine();
			}
			if (state != 14) {
				resetGame();
				if (engine.getPhase() == 2) {
					dealCards(0);
				}
			}
			state = 14;
		} else {
			state = 13;
		}
		onFormCreated(form, id);
		form.place(getBounds());
		// Forms holding a type-40 widget let the subclass pick the focus; otherwise the first
		// selectable widget in tree order takes it.
		if (form.findByType(40) != null) {
			selectDefault(form);
		} else {
			Widget w = next(null, 1);
			if (w != null) {
				selectItem(w);
			}
		}
		onFormShown(id);
		// Moves the cell to the type-47 child whose image is the local player's avatar; if several
		// match, the last one wins.
		for (int i = 0; focus != null && Player.getLocal() != null && i < focus.getChildCount(); i++) {
			if (focus.getChild(i).getType() == 47 && focus.getChild(i).getImageId() == Player.getLocal().getAvatarId()) {
				cell = i;
			}
		}
		// onEnter invalidates, so the next updateForms places the form again after the subclass
		// hooks have changed it.
		onEnter();
	}

	protected void invalidate() {
		dirty = true;
	}

	protected void updateForms() {
		if (dirty && form != null) {
			dirty = false;
			form.place(getBounds());
		}
	}

	protected void onFormCreated(Widget f, int id) {
		// Fills list 9 for two forms: form 43 gets one row per occupied seat out of 8, and form 32
		// gets one row per roster name.
		if (id == 43 || id == 32) {
			Widget list = f.findList(9);
			for (int i = 0; i < (id == 43 ? 8 : roster.size()); i++) {
				Player p = id == 43 ? Player.getAt(i) : null;
				if (p != null || id == 32) {
					HintItem item = new HintItem();
					item.setPosition(4, 2, 44);
					// + binds before << and << before |, so row i encodes 56 | (i + 1) << 10. Row
					// 0 gives 1080, which handleCommand splits into command 56 and argument 1.
					item.read("h=20 sel=1 " + (p != null ? "player=" + p.getId() : "cmd=" + (56 | i + 1 << 10)));
					// setPosition gave the new item a default child, so getChild(0) is never null
					// here.
					HintItem label = (HintItem) item.getChild(0);
					label.read("kind=14 font=6 anchor=20 x=4 y=4");
					// Roster entries are numbered from 1, hence i + 1.
					label.setValue(p != null ? p.getName() : roster.getEntry(i + 1));
					list.add(item);
				}
			}
		} else if (id == 34) {
			for (int i = 0; i < f.getChildCount(); i++) {
				Widget w = f.getChild(i);
				if (w.getType() == 38) {
					// Tab buttons (type 38) whose slot matches the current tab get the lighter
					// colour.
					w.setColor(w.getSlot() == tab ? 0xFF23568C : 0xFF0B2238);
				}
			}
		} else if (id == 45 && TextMetrics.getString(135) == null) {
			TextMetrics.setString(135, TextMetrics.getString(301));
		}
	}

	protected void onFormShown(int id) {
		// Forms 46 and 47 are the text-input forms; closeInput goes back from them only when
		// editing is false.
		editing = id == 46 || id == 47;
	}

	public void onEnter() {
		invalidate();
	}

	protected int addItem(Widget f, Widget item, int index) {
		item.read("h=20");
		item.getChild(0).read("kind=14 font=34 anchor=20 x=4 y=4");
		f.findList(9).add(item);
		return index;
	}

	public void goBack() {
		int p = getPreviousForm(getFormId());
		if (p != -1) {
			showForm(p);
		}
	}

	protected void closeInput() {
		if (!editing && (getFormId() == 46 || getFormId() == 47)) {
			goBack();
		}
	}

	protected void confirmDialog() {
		session.confirm();
	}

	/**
	 * Stores the text as "$value" in the field-th entry of the messenger's "form_fields".
	 * Messenger.submitForm sends it in place of the default, and text 135 mirrors it.
	 */
	protected void submitText(int field, String text) {
		Hashtable data = session.getMessenger().getFormData();
		((Hashtable) ((Vector) data.get("form_fields")).elementAt(field)).put("$value", text);
		TextMetrics.setString(135, text);
	}

	protected void onTextInput() {
		editing = true;
	}

	/**
	 * Text 138 is cleared first, so it stays null when no seat holds that id; otherwise it reads
	 * name, seat number from 1, and formatted chips.
	 */
	protected void showPlayer(int id) {
		TextMetrics.setString(138, null);
		for (int i = 0; i < 8; i++) {
			Player p = Player.getAt(i);
			if (p != null && p.getId() == id) {
				TextMetrics.setString(138, p.getName() + "  seat " + (i + 1) + "  " + formatChips(p.getChips()));
			}
		}
	}

	protected Roster getRoster() {
		return roster;
	}

	// focus

	protected Widget getFocusedItem() {
		return focus;
	}

	protected void selectItem(Widget w) {
		if (focus != null && focus != w) {
			deselectItem(focus);
		}
		focus = w;
		cell = 0;
	}

	protected void deselectItem(Widget w) {
		focus = null;
	}

	/**
	 * Steps through a flat, tree-ordered list of every selectable widget. A null start picks the
	 * first or last; stepping past either end returns null, so the caller keeps the old focus. A
	 * start not in the list gives index -1 + dir, which is the first widget going down and null
	 * going up.
	 */
	private Widget next(Widget from, int dir) {
		Vector all = new Vector();
		collect(form, all);
		int i = all.indexOf(from) + dir;
		if (from == null) {
			i = dir > 0 ? 0 : all.size() - 1;
		}
		return i >= 0 && i < all.size() ? (Widget) all.elementAt(i) : null;
	}

	private void collect(Widget w, Vector all) {
		if (w.isSelectable()) {
			all.addElement(w);
		}
		for (int i = 0; i < w.getChildCount(); i++) {
			collect(w.getChild(i), all);
		}
	}

	/**
	 * A type-47 cell under the focus carries its own command; otherwise the focused widget's
	 * command is used.
	 */
	protected void activateSelection() {
		if (focus != null) {
			Widget c = focus.getChild(cell);
			handleCommand(c != null && c.getType() == 47 ? c.getCommand() : focus.getCommand());
		}
	}

	protected int getSelectedItemIndex() {
		return selected;
	}

	protected void scrollItems(int direction, int count) {
		// Clamps to 0 to count - 1; a count of 0 gives min(-1, ...) and then max(0, ...), so the
		// index stays 0.
		selected = Math.max(0, Math.min(count - 1, selected + direction));
	}

	protected int getTab() {
		return tab;
	}

	/**
	 * Reopening form 34 rebuilds it, so the tab filter in open takes the new tab.
	 */
	protected void setTab(int t) {
		tab = t;
		open(34);
	}

	protected boolean isListLocked() {
		return session != null && session.isWaiting();
	}

	// keys

	public void keyPressed(int key) {
		// Digits '0' to '8' (48 to 56) map to 64 << (key - 48), from 64 to 16384, and '9' maps to
		// 65536. Key -11 runs the back command at once instead of setting a bit.
		if (key <= -1 && key >= -8) {
			keys |= PHONE[-key - 1];
		} else if (key >= 48 && key <= 57) {
			keys |= key == 57 ? 65536 : 64 << key - 48;
		} else if (key == 42) {
			keys |= 32;
		} else if (key == 35) {
			keys |= 524288;
		} else if (key == -11) {
			handleCommand(18);
		}
	}

	protected boolean isFirePressed() {
		return (keys & FIRE) != 0;
	}

	protected boolean isUpPressed() {
		return (keys & UP) != 0;
	}

	protected boolean isDownPressed() {
		return (keys & DOWN) != 0;
	}

	protected boolean isLeftPressed() {
		return (keys & LEFT) != 0;
	}

	protected boolean isRightPressed() {
		return (keys & RIGHT) != 0;
	}

	protected boolean isClearPressed() {
		return (keys & CLEAR) != 0;
	}

	protected boolean isTextKeyPressed() {
		return (keys & TEXT) != 0;
	}

	/**
	 * Both this test and isCommandPressed test any bit of the given mask against the keys of the
	 * current step.
	 */
	protected boolean isKeyPressed(int code) {
		return (keys & code) != 0;
	}

	protected boolean isCommandPressed(int command) {
		return (keys & command) != 0;
	}

	protected void clearKeys() {
		keys = 0;
	}

	/**
	 * Injected bits act like a real press for the rest of this step and are cleared with the
	 * others at its end.
	 */
	protected void sendCommandKey(int command) {
		keys |= command;
	}

	/**
	 * The table form handles its own keys, so form navigation is skipped there. Up wins when up
	 * and down come together.
	 */
	public void updateState() {
		if (getFormId() == 41 || form == null) {
			return;
		}
		if (isUpPressed() || isDownPressed()) {
			Widget w = next(focus, isUpPressed() ? -1 : 1);
			if (w != null) {
				selectItem(w);
			}
		} else if ((isLeftPressed() || isRightPressed()) && focus != null && getFormId() != 46 && getFormId() != 47) {
			int d = isLeftPressed() ? -1 : 1;
			if (focus.getType() == 39) {
				int s = focus.getSlot();
				if (s == 4) {
					// Each option wraps around its own count; adding the count first keeps the sum
					// positive. chipStyle 0 with left gives (0 - 1 + 3) % 3 = 2; only chip style
					// is passed on through setOption.
					chipStyle = (chipStyle + d + 3) % 3;
					setOption(chipStyle);
				} else if (s == 1) {
					sortMode = (sortMode + d + 3) % 3;
				} else if (s == 2) {
					filterMode = (filterMode + d + 5) % 5;
				} else if (s == 3) {
					viewMode = (viewMode + d + 4) % 4;
				} else {
					// Any other slot adjusts the detail level, clamped to 0 to 9 rather than
					// wrapped.
					detailLevel = Math.max(0, Math.min(9, detailLevel + d));
				}
			} else if (focus.getChild(cell + d) != null) {
				cell += d;
			}
		}
		onUpdate();
	}

	protected void onFireKey() {
		if (getFormId() != 41) {
			String p = Resources.getFormProps(getFormId());
			// The left soft key reads the form's "left" command and the right one reads "right"; 0
			// means no command.
			int c = Resources.prop(p, isCommandPressed(131072) ? "left" : "right", 0);
			if (c != 0) {
				handleCommand(c);
			}
		}
	}

	public void handleCommand(int action) {
		// Low 10 bits pick the command, and the rest is its argument. For example, 17 | 41 << 10 =
		// 41985 pushes form 41, which is allowed only when a local player exists.
		int arg = action >> 10;
		switch (action & 0x3ff) {
			case 10:
			case 63:
				exit();
				break;
			case 17:
				if (arg != 41 || Player.getLocal() != null) {
					pushForm(arg);
				}
				break;
			case 18:
				goBack();
				break;
			case 22:
				invalidate();
				break;
			case 43:
				pushForm(43);
				break;
			case 47:
				pushForm(32);
				break;
			case 48:
				// Sends the avatar choice to the server, updates the local player at once if there
				// is one, then returns to the previous form.
				session.send("avatar " + arg);
				if (Player.getLocal() != null) {
					Player.getLocal().setAvatar(arg);
				}
				goBack();
				break;
			case 50:
				TextMetrics.setString(413, TextMetrics.getString(111));
				goBack();
				break;
			case 51:
				session.leave();
				// showForm cuts the stack back to form 13 when it is already there, so leaving
				// returns to the root.
				showForm(13);
				break;
			default:
				break;
		}
	}

	// options

	protected OptionList getOptions() {
		return options;
	}

	public void setMode(int m) {
		invalidate();
	}

	protected void enableOption(int option) {
		options.enable(option);
	}

	protected int getChipStyle() {
		return chipStyle;
	}

	protected int getSortMode() {
		return sortMode;
	}

	protected int getFilterMode() {
		return filterMode;
	}

	protected int getViewMode() {
		return viewMode;
	}

	protected int getDetailLevel() {
		return detailLevel;
	}

	protected boolean isSmallScreen() {
		// Screens under 300 px tall count as small.
		return getScreenHeight() < 300;
	}

	protected static boolean hasTouchScreen() {
		return false;
	}

	protected static int getTierImage(int tier) {
		// Tier image ids start at 210, so tier 2 gives image 212.
		return 210 + tier;
	}

	protected void setScreenType(int type) {
		backgroundId = type;
	}

	// state

	protected int getState() {
		return state;
	}

	protected void setState(int s) {
		state = s;
	}

	protected boolean isShowdown() {
		return showdown == 1;
	}

	protected boolean isShowdownOver() {
		return showdown == 2;
	}

	protected boolean isHandRunning() {
		return engine.getPhase() != 0;
	}

	protected boolean isObserver() {
		Player p = Player.getLocal();
		boolean table = false;
		for (int i = 0; i < depth; i++) {
			table |= stack[i] == 41;
		}
		// && binds tighter than ||, so a seated player counts as an observer only when not playing
		// while a hand runs (phase not 0), and any of these needs form 41 somewhere on the stack.
		return table && (session == null || session.isGuest() || p != null && !p.isPlaying() && engine.getPhase() != 0);
	}

	protected boolean isViewer() {
		return isObserver() && !engine.isChoosingSeat();
	}

	protected boolean isTurnTimed() {
		Player p = Player.getLocal();
		// Timed only when this client is not observing, it is the local seat's turn and the engine
		// reports a timer above 0.
		return !isObserver() && p != null && engine.getTurnSeat() == p.getSeat() && engine.getTimerPercent() > 0;
	}

	protected boolean hasPending() {
		return pendingType != 0;
	}

	protected void initEngine() {
		timers[3] = getFrameCount();
	}

	protected void resetGame() {
		stopAnimation();
	}

	// server events

	public void onEvent(GameEvent e) {
		// Kept so onPhaseChanged can apply the same event to the engine.
		event = e;
		int t = e.getType();
		Player local = Player.getLocal();
		// HELLO and SEAT are handled in every phase, so the roster collects other players' names
		// even before the table opens.
		if (t == GameEvent.HELLO) {
			ownId = e.getInt(1);
		} else if (t == GameEvent.SEAT && e.getInt(2) != ownId) {
			roster.add(e.getText(5));
		}
		// Before the table opens, events only update the engine and the level, with no animations
		// or forms.
		if (!started) {
			if (t == GameEvent.LEVEL) {
				level = e.getInt(1);
			}
			engine.apply(e);
			return;
		}
		// PHASE and DEAL return early because onPhaseChanged applies the event itself; falling
		// through would apply it twice.
		if (t == GameEvent.PHASE) {
			onPhaseChanged(e.getInt(1));
			return;
		}
		if (t == GameEvent.DEAL) {
			onPhaseChanged(2);
			return;
		}
		// A new hand ends a running or finished showdown before the engine sees the hand.
		if (t == GameEvent.HAND && (isShowdown() || isShowdownOver())) {
			endShowdown();
		}
		engine.apply(e);
		switch (t) {
			case GameEvent.BLIND:
			case GameEvent.ACT: {
				int s = e.getInt(2);
				// Blinds with value 10 animate as type 1 and other blinds as type 7. Actions 4, 5,
				// 6 and 8 map to types 2, 5, 6 and 3; any other action starts no animation.
				int type = t == GameEvent.BLIND ? (s == 10 ? 1 : 7) : s == 4 ? 2 : s == 5 ? 5 : s == 6 ? 6 : s == 8 ? 3 : 0;
				if (type != 0) {
					pendingValue = e.getLong(3);
					startAnimation(e.getInt(1), type, currentTime(), 0L);
				}
				break;
			}
			case GameEvent.TURN:
				if (!isObserver() && local != null && e.getInt(1) == local.getSeat()) {
					onInput(local, 2);
				}
				break;
			case GameEvent.ACTIONS:
				setRaiseRange(engine.getMinRaise(), getMaxRaise());
				break;
			case GameEvent.POTS:
				timers[3] = getFrameCount();
				break;
			case GameEvent.SHOW:
				// begin starts a showdown only from state 0, so SHOW and RESULT events arriving
				// after it has finished add to it without a reset.
				begin();
				shownSeats[queueLength++] = e.getInt(1);
				break;
			case GameEvent.RESULT:
				begin();
				addResult(e);
				break;
			case GameEvent.CHAT:
				TextMetrics.setString(134, e.getText(2));
				// If the text has to be fitted into a new id, the fitted copy replaces 134 and the
				// temporary id is released.
				int id = TextMetrics.fit(134, getFooterWidth(), 6);
				if (id != 134) {
					TextMetrics.setString(134, TextMetrics.getString(id));
					TextMetrics.release(id);
				}
				bannerText = 134;
				bannerTime = 0;
				break;
			case GameEvent.LEVEL:
				// The first LEVEL event, with level still 0, never pushes form 56; later changes
				// push it only while on the table form.
				if (level != 0 && level != e.getInt(1) && getFormId() == 41) {
					pushForm(56);
				}
				level = e.getInt(1);
				break;
			default:
				break;
		}
	}

	protected void onPhaseChanged(int phase) {
		// Applies the stored event, which for a DEAL event is the DEAL itself even though phase 2
		// is passed in.
		engine.apply(event);
		if (phase == 2) {
			dealCards(0);
		} else if (phase == 3 || phase == 4 || phase == 5) {
			// On the table form, phases 3 to 5 pause event polling until the subclass calls
			// finishIntro.
			intro = getFormId() == 41;
			if (phase == 3) {
				onFlop();
			} else if (phase == 4) {
				onTurn();
			} else {
				onRiver();
			}
		} else if (phase == 7) {
			// Phase 7 starts animation type 4 for key 0 with a 2000 ms duration.
			startAnimation(0, 4, currentTime(), 2000L);
		}
	}

	protected void finishIntro() {
		intro = false;
	}

	protected void onInput(Player player, int type) {
		startFlash(player.getSeat());
	}

	protected void startFlash(int id) {
	}

	protected void drawOverlayFrame(Graphics g, int x, int y, int image) {
		g.drawImage(image, x, y, 20);
	}

	public void startAnimation(int key, int type, long start, long duration) {
		onActionStarted(key, type);
	}

	protected void beginAction(int type, int code) {
		// A non-zero pendingType stops event polling in step until finishAnimation clears it.
		pendingType = type;
		pendingCode = code;
	}

	protected void finishAnimation(int code, int type) {
		pendingType = 0;
		onActionFinished(code, type);
	}

	// betting

	protected long getMaxRaise() {
		return engine.getMaxRaise();
	}

	private void act(String s) {
		// Marks the action as sent in the engine before the message goes out, so engine state
		// changes even if sending fails.
		engine.setActionSent();
		session.send(s);
	}

	protected void check() {
		act("check");
	}

	protected void call() {
		act("call");
	}

	protected void raise(long amount) {
		act("raise " + amount);
	}

	protected void allIn() {
		act("allin");
	}

	protected void fold() {
		act("fold");
	}

	public boolean takeSeat() {
		Player p = Player.getLocal();
		// Asks the server for the local player's seat only when the engine reports that seat as
		// free.
		if (p == null || !engine.isSeatFree(p.getSeat())) {
			return false;
		}
		session.send("sit " + p.getSeat());
		return true;
	}

	// showdown and results

	private void begin() {
		if (showdown == 0) {
			startShowdown();
		}
	}

	protected void startShowdown() {
		showdown = 1;
		playIndex = 0;
		queueLength = 0;
		resultCount = 0;
		results.removeAllElements();
		countdownStart = 0;
		revealFrame = getFrameCount();
	}

	// result lines are kept in order of the amount won, most first
	private void addResult(GameEvent e) {
		int at = 0;
		// Moves past every row with an equal or larger amount, so ties keep arrival order. Amounts
		// [500, 200] with a new 200 insert at index 2.
		while (at < results.size() && row(at).getLong(2) >= e.getLong(2)) {
			at++;
		}
		results.insertElementAt(e, at);
		resultCount = results.size();
		resultAmounts = new long[resultCount];
		resultIds = new int[resultCount];
		resultNames = new String[resultCount];
		for (int i = 0; i < resultCount; i++) {
			resultAmounts[i] = row(i).getLong(2);
			resultIds[i] = row(i).getInt(1);
			// The name is read from value 12 only when the event carries more than 12 values;
			// otherwise it is null.
			resultNames[i] = row(i).size() > 12 ? row(i).getText(12) : null;
		}
	}

	private GameEvent row(int i) {
		return (GameEvent) results.elementAt(i);
	}

	protected boolean isWinner(int row) {
		return resultAmounts[row] > 0;
	}

	protected boolean isFolded(int row) {
		return row(row).getInt(3) == 1;
	}

	// columns 0..4 hold the board, 5 and 6 the hole cards
	protected byte getResultCard(int row, int c) {
		// Board column c reads value c + 6 (6 to 10), and hole columns 5 and 6 read values 4 and
		// 5; a stored 0 means no card and becomes -1.
		byte card = (byte) row(row).getInt(c < 5 ? c + 6 : c - 1);
		return card == 0 ? -1 : card;
	}

	protected boolean isBestCard(int row, int c) {
		// Value 11 is a bit mask: board column c tests bit c + 2 and hole column c tests bit c -
		// 5, so column 6 tests bit 1.
		return (row(row).getInt(11) >> (c < 5 ? c + 2 : c - 5) & 1) != 0;
	}

	protected static boolean isMarkedCard(int c) {
		return c > 4;
	}

	protected String getOwnName(boolean fallback) {
		Player p = Player.getLocal();
		return p != null && p.getName() != null ? p.getName() : fallback ? "You" : null;
	}

	public void advanceShowdown() {
		// The first call reveals all remaining seats at once, and a second call ends the showdown.
		if (playIndex < queueLength) {
			playIndex = queueLength;
		} else {
			endShowdown();
		}
	}

	public void endShowdown() {
		// Resets the counters but keeps results and the arrays until the next startShowdown clears
		// them.
		showdown = 0;
		playIndex = 0;
		queueLength = 0;
		resultCount = 0;
	}

	protected void paintOverlay(Graphics g) {
		// Results appear only after every shown seat has been revealed.
		if (playIndex >= queueLength) {
			drawResults(g);
		}
	}

	// drawing helpers

	protected static void drawBackground(Graphics g, int image, int y) {
		// Fills a fixed 240 by 320 dark green area, restores the previous colour, and draws the
		// image only for ids above 0.
		int c = g.setColor(0xFF062A1E);
		g.fillRect(0, 0, 240, 320);
		g.setColor(c);
		if (image > 0) {
			g.drawImage(image, 0, y, 20);
		}
	}

	// draws a text id within width, sliding it to and fro when it is wider
	protected static void drawText(int mode, Graphics g, int id, int font, int x, int y, int anchor, int width, boolean scroll) {
		int f = g.getFont();
		g.setFont(font);
		int over = TextMetrics.getStringWidth(id, font) - width;
		if (over <= 0 || !scroll) {
			g.drawString(id, x, y, anchor);
		} else {
			int left = Graphics.ax(anchor, x, width);
			int h = TextMetrics.getFontHeight(font);
			int top = Graphics.ay(anchor, y, h);
			// The cycle lasts over * 2 + 40 frames, with shift clamped to 0 to over. With over =
			// 30 the cycle is 100 frames: rest until t = 10, slide to 30 by t = 40, hold until t =
			// 60, slide back by t = 90, then rest.
			int t = getInstance().getFrameCount() % (over * 2 + 40);
			int shift = Math.max(0, Math.min(over, t < over + 20 ? t - 10 : over * 2 + 30 - t));
			g.saveClip();
			g.clipRect(left, top, width, h);
			g.drawString(id, left - shift, top, 20);
			g.restoreClip();
		}
		g.setFont(f);
	}

	protected static void drawLabel(Graphics g, String s, int x, int y, int anchor) {
		TextMetrics.setString(137, s);
		g.drawString(137, x, y, anchor);
	}

	protected static String formatChips(long v) {
		// Inserts a comma every three digits counting from the right and adds the sign last:
		// -1234567 becomes 1234,567, then 1,234,567, then -1,234,567.
		String s = "" + Math.abs(v);
		for (int i = s.length() - 3; i > 0; i -= 3) {
			s = s.substring(0, i) + "," + s.substring(i);
		}
		return v < 0 ? "-" + s : s;
	}

	protected static int getSuit(byte card) {
		// Suit is bits 4 and 5 and rank the low four bits, so 0x2C gives suit 2 and rank 12.
		return card >> 4 & 3;
	}

	protected static int getRank(byte card) {
		return card & 15;
	}

	protected void drawWaiting(Graphics g, int x, int y, int font, int offset) {
		g.drawImage(132, x, y, 20);
		int f = g.getFont();
		g.setFont(font);
		// The text is centred horizontally at half the image width, offset vertically by the given
		// amount.
		g.drawString(153, x + (Resources.getWidth(132) >> 1), y + offset, 17);
		g.setFont(f);
	}

	/**
	 * Draws two rings: the outer colour inset by a and b, and the inner colour one line width
	 * further in. The previous colour is restored afterwards.
	 */
	protected void drawFrame(Graphics g, int x, int y, int w, int h, int a, int b, int outer, int inner, int line) {
		int c = g.setColor(outer);
		box(g, x + a, y + b, w - 2 * a, h - 2 * b, line);
		g.setColor(inner);
		box(g, x + a + line, y + b + line, w - 2 * (a + line), h - 2 * (b + line), line);
		g.setColor(c);
	}

	private static void box(Graphics g, int x, int y, int w, int h, int line) {
		// Four filled strips of thickness line form the edges of the rectangle.
		g.fillRect(x, y, w, line);
		g.fillRect(x, y + h - line, w, line);
		g.fillRect(x, y, line, h);
		g.fillRect(x + w - line, y, line, h);
	}

	// hooks

	protected abstract void drawScene(Graphics g);

	protected abstract void drawOverlay(Graphics g);

	protected abstract void drawResults(Graphics g);

	protected abstract void paintItem(Graphics g, Widget item);

	protected abstract int getFooterWidth();

	protected abstract boolean isFlashing();

	protected abstract void drawOverlayFrame(Graphics g);

	protected abstract void onUpdate();

	protected abstract void onFlop();

	protected abstract void onTurn();

	protected abstract void onRiver();

	/**
	 * Called with round 0 from open and from onPhaseChanged when phase 2 starts.
	 */
	protected abstract void dealCards(int round);

	protected abstract void selectDefault(Widget w);

	/**
	 * Checked before every poll in step, so returning false holds server events in the session.
	 */
	public abstract boolean allowsInput();

	public abstract void setRaiseRange(long min, long max);

	public abstract void setOption(int value);

	public abstract int getCaret();

	public abstract boolean isLetterPending();

	public abstract boolean isBlinkOff();

	public abstract void paintInputBox(Graphics g);

	public abstract void paintTierBackground(Graphics g, Widget w);

	public abstract void paintTierInfo(Graphics g, Widget list);

	public abstract void onActionStarted(int code, int type);

	public abstract void onActionFinished(int seat, int type);

	public abstract void stopAnimation();
}
