/*
 * Runs the card-table screen: it lays out eight seats, the board cards, the pots and chip stacks,
 * the action menu with its raise slider, and the end-of-hand results list, and it turns key
 * presses into game commands. initEngine computes the seat geometry once, and resetGame or
 * startShowdown fills the shared iconIds table before paintStatus and paintMenu read it. Each tick
 * reads input through handleNavigation and multi-tap text entry, eases the table scroll (scrollX
 * toward scrollOffset2) and advances the board-card slide. Animations started by onActionStarted
 * or dealCards are stepped in updateAnimation through slotOffsets, pendingMask and doneMask, which
 * paintSeats and paintTable then read while drawing. Commands travel as one int with the code in
 * the low 10 bits and a parameter above them.
 */
package app.ui;

import app.hint.GameScreen;
import app.hint.HintItem;
import app.game.GameEvent;
import app.game.Limits;
import app.game.Player;

import client.Session;

import core.App;
import core.Rect;
import core.Resources;
import core.graphics.Graphics;

import text.TextMetrics;

import widget.Widget;

import java.util.Hashtable;
import java.util.Vector;

public final class ShopScreen extends GameScreen {

	/**
	 * Vertical offsets per seat index 0..7, added to panelBottom by slotYFor and chipY; the two
	 * end seats get the larger 68.
	 */
	private static int[] rowHeights   = { 68,  13,  12,  12,  12,  12,  13,  68 };
	/**
	 * Widths of the five raise-slider columns; paintStatus lays them out left to right with a
	 * one-pixel gap after each, so the row is 140 + 5 pixels wide.
	 */
	private static int[] columnWidths = { 22,  32,  31,  30,  25 };
	/**
	 * Shared by every instance and filled by loadIcons: entries 0..4 hold fitted text ids for the
	 * sub-menu rows and entries 5..9 those for the action labels; -1 means fit returned the id it
	 * was given, and callers then draw the full label with drawText instead.
	 */
	private static int[] iconIds;

	/**
	 * Per-seat positions fixed in initEngine; slotX and slotLabelX exclude the table scroll, so
	 * scrollX is added when drawing.
	 */
	private short[] slotX;
	private short[] slotY;
	private short[] slotLabelX;

	/**
	 * Set once in initEngine; panelRight always equals panelX and panelBottom equals panelY, since
	 * both pairs are assigned the same values.
	 */
	private int panelX;
	private int panelY;
	private int panelRight;
	private int panelBottom;

	/**
	 * scrollX is the horizontal table scroll drawn this frame, and scrollOffset2 is the target
	 * that updateScroll eases it toward and that scrollToSlot sets.
	 */
	private int scrollX = 0;
	private int scrollOffset2 = 0;
	/**
	 * Action codes in the order they are drawn, rebuilt by paintStatus on the local player's turn;
	 * selectedIndex indexes it, or is -1 when nothing is selected.
	 */
	private int[] menuItems;
	private int selectedIndex = 0;
	private int menuScroll = 0;
	private int stripOffset = 0;
	/**
	 * Raise-slider column that has focus (0..4) or -1 when the slider is idle; amountValue is the
	 * raise amount being composed. selectDefaultAction resets both.
	 */
	private int focusSlot = -1;
	private long amountValue = 0;

	/**
	 * pageIndex is the first result row shown by drawResults; cursorRow is the highlighted
	 * sub-menu row, counted upward from the soft button.
	 */
	private int pageIndex = 0;
	private int cursorRow = 0;
	private int stripWidth = 0;
	private int gaugeWidth = 0;
	private boolean inSubMenu = false;
	/**
	 * Index of the board card being slid in, -1 when no reveal is running; paintTable draws board
	 * cards only up to this index while it is set.
	 */
	private int cursorColumn = -1;
	/**
	 * Remaining slide distance of the current board card, decayed in tick and reset to the screen
	 * width for each new card.
	 */
	private int slideSpeed = 0;
	/**
	 * Becomes true when the deal animation ends or when dealCards finds nobody to deal to; it
	 * gates hole-card drawing and input in phase 2.
	 */
	private boolean dealt = false;
	/**
	 * Frames left of the flash started by startFlash, counted down once per tick.
	 */
	private int flashTimer = 0;
	private boolean showPanel = false;
	private int currentTier = 0;
	private boolean showHint = false;

	/**
	 * foldedCards holds the local player's two hole cards packed as high byte and low byte, saved
	 * when a fold action starts so paintStatus can still draw them; movingChips is the chip amount
	 * of the running chip animation.
	 */
	private int foldedCards = 0;
	private long movingChips = 0;
	/**
	 * Twenty animation offsets: entries seat*2 and seat*2+1 hold the deal offsets of each seat, 16
	 * and 17 the moving-card offset, 18 and 19 the moving-chip offset. Allocated last in
	 * initEngine.
	 */
	private int[] slotOffsets;
	/**
	 * Three indexes into Limits.raiseSteps for slider columns 1..3, set by setRaiseRange; all
	 * three are -1 when the minimum and maximum raise are equal.
	 */
	private int[] rangeSteps = null;
	private boolean introDone = false;
	/**
	 * State of the bottom message box: messageWrap caches the wrapped lines of messageId, and
	 * setting it to null makes paintMessage wrap the text again.
	 */
	private int messageOffset = 0;
	private int messageHeight = 0;
	private int messageId = 0;
	private short[] messageWrap;

	/**
	 * Frame count taken in resetGame; tick shows the intro message once more than 30 frames have
	 * passed.
	 */
	private int startTime = 0;
	/**
	 * Multi-tap state: letterIndex is the position in the current key's letter group, lastKey and
	 * lastKeyTime decide whether the next press counts as a repeat.
	 */
	private byte letterIndex = 0;
	private long lastKeyTime;
	private int lastKey = 0;
	private int textCaret = 0;
	/**
	 * Caret blink state, toggled every 500 ms by isLetterPending.
	 */
	private long blinkStart = 0;
	private boolean blinkOn = true;
	/**
	 * editIndex is the message target taken from command 56 (-1 for none); editMode picks the send
	 * path used by command 57.
	 */
	private int editIndex = -1;
	private int editMode = 0;
	/**
	 * Time of the last manual table move or action scroll; for 1000 ms after it, tick does not
	 * pull the view back to the turn seat.
	 */
	private long holdStart = 0;
	private int returnForm = -1;
	/**
	 * State of the tier-image slide: direction, the index being slid out, and the distance still
	 * to go in 1/1024-pixel units.
	 */
	private boolean slideRight = true;
	private int previousIndex = 0;
	private int scrollRemaining = 0;
	/**
	 * formMode selects how the text-input form submits and cancels (values 0 to 3, set by
	 * openForm); inputLimit is the maximum text length, -1 meaning none.
	 */
	private int formMode;
	private int inputLimit;
	private long actionStart = 0;
	private long dealStart = 0;
	/**
	 * One bit per seat: pendingMask marks seats still waiting for a card in the current deal
	 * round, doneMask marks seats whose card is in flight.
	 */
	private short pendingMask = 0;
	private short doneMask = 0;

	/**
	 * slotOffsets is the last thing initEngine allocates, so a non-null value means the seat
	 * layout is ready.
	 */
	public final boolean isInitialized() {
		return slotOffsets != null;
	}

	/**
	 * One and a half times the width of image 4, done with shifts: width 20 gives 40 - 10 = 30.
	 */
	private static int scaledGap() {
		return (Resources.getWidth(4) << 1) - (Resources.getWidth(4) >> 1);
	}

	/**
	 * Must run before any drawing, because paintSeats, paintTable and the chip helpers index the
	 * slot arrays it creates.
	 */
	protected final void initEngine() {
		super.initEngine();
		setScreenType(173);

		slotX = new short[8];
		slotY = new short[8];
		slotLabelX = new short[8];

		int panelW = Resources.getWidth(58);
		int slotSize = Resources.getWidth(8);
		Rect bounds = getBounds();

		// Centres the table image horizontally and places its top so that it ends at the bottom of
		// the screen bounds.
		int shiftX = (bounds.getWidth() - panelW) / 2;
		panelX = shiftX;
		panelRight = shiftX;
		panelY = bounds.getHeight() - Resources.getHeight(58);
		panelBottom = panelY;
		// Start values only; paintStatus sets both fields back to 0 for each menu item it draws.
		stripOffset = getGaugeWidth();
		menuScroll = getGaugeHeight();

		// Eight slots with 17-pixel gaps need 8 * slotSize + 7 * 17 = 8 * slotSize + 119 pixels,
		// centred in the panel; slotSize 30 needs 359.
		int gridLeft = panelX + (panelW - (slotSize * 8 + 119)) / 2;
		int labelW = scaledGap() + 1 + (Resources.getWidth(50) * 5 - 12);

		for (int i = 0; i < 8; i++) {
			slotX[i] = (short)(gridLeft + i * (slotSize + 17));
			// The two end seats sit 8 pixels lower than the six middle seats.
			slotY[i] = (short)(18 + ((i == 0 || i == 7) ? 8 : 0));
			// The label of seat 0 is pinned 18 pixels inside the left panel edge and that of seat
			// 7 18 pixels inside the right edge; the other labels are centred under their slot.
			if (i == 0) {
				slotLabelX[i] = (short)(panelRight + 18);
			} else if (i == 7) {
				slotLabelX[i] = (short)(panelRight + panelW - (labelW + 18));
			} else {
				slotLabelX[i] = (short)(slotX[i] + (slotSize - labelW) / 2);
			}
		}

		// No board reveal and no banner yet; allocating slotOffsets here flips isInitialized to
		// true.
		cursorColumn = -1;
		bannerTime = -1;
		slotOffsets = new int[20];
	}

	/**
	 * While an animation is still pending in state 14, only showPanel is set, and onActionFinished
	 * calls this method again when the animation ends. Otherwise showdown state is reset before
	 * super runs, and banner 318 is shown if the showdown queue still has entries.
	 */
	public final void endShowdown() {
		if (hasPending() && getState() == 14) {
			showPanel = true;
		} else {
			pendingType = 0;
			showPanel = false;
			countdownStart = 0;
			pageIndex = 0;
			bannerTime = -1;
			super.endShowdown();
			if (isShowdown() && playIndex < queueLength) {
				bannerTime = 0;
				bannerText = 318;
			}
		}
	}

	/**
	 * Hides the banner only when it is the one endShowdown raised.
	 */
	public final void advanceShowdown() {
		if (bannerText == 318) bannerTime = -1;
		super.advanceShowdown();
	}

	/**
	 * The font in use is saved and restored around the scene; paintMessage is handed the caller's
	 * font and switches to font 4 itself. The action menu is drawn last in paintStatus so it stays
	 * on top.
	 */
	protected final void drawScene(Graphics g) {
		boolean onTable = getFormId() == 41;
		int savedFont = g.getFont();
		g.setFont(6);

		if (!isShowdown() && !isShowdownOver()) {
			if (onTable) {
				paintTable(g, false);
				paintSeats(g);
				if (!isHandRunning() && !isObserver()) {
					int msgW = (getBounds().getWidth() - Resources.getWidth(132)) / 2;
					drawWaiting(g, msgW, 0, 6, (Resources.getHeight(132) - TextMetrics.getFontHeight(6)) / 2);
				}
				// The message box is drawn only while it still has height.
				if (messageOffset > 0 || messageHeight > 0) {
					int innerFont = g.getFont();
					g.setFont(savedFont);
					paintMessage(g);
					g.setFont(innerFont);
				}
				paintStatus(g);
			}
		} else {
			paintOverlay(g);
			if (onTable) {
				if ((messageOffset > 0) || (messageHeight > 0)) {
					int innerFont = g.getFont();
					g.setFont(savedFont);
					paintMessage(g);
					g.setFont(innerFont);
				}
			}
		}

		g.setFont(savedFont);
	}

	protected final void drawOverlay(Graphics g) {
		if (isTurnTimed()) {
			// && binds tighter than ||, so this is true outside the showdown phases, or while
			// showdown queue entries remain.
			boolean beforeResults = !isShowdown() && !isShowdownOver() || playIndex < queueLength;
			int type = beforeResults ? 345 : 346;
			int x = 230 - Resources.getWidth(95);
			// The timer bar is image 48 revealed by a clip whose width follows the timer: a
			// 40-pixel image at 75 percent shows 30 pixels.
			int iw = Resources.getWidth(48) * engine.getTimerPercent() / 100;

			if (iw > 0) {
				g.drawImage(95, x, 29, 20);
				g.saveClip();
				g.setClip(x, 29, iw, Resources.getHeight(48));
				g.drawImage(48, x, 29, 20);
				g.restoreClip();
			}

			int pulse = x - 4;
			// The label blinks: it is drawn on frames whose count modulo 20 is 11 to 19.
			if (getFrameCount() % 20 > 10) {
				int saved = g.getFont();
				int savedColor = g.getColor();
				g.drawString(type, pulse - 1, 29, 24);
				g.setFont(saved);
				g.setColor(savedColor);
			}
		}
	}

	/**
	 * Both widths derive from image 132, the footer being six pixels narrower than the ticker
	 * reserve.
	 */
	protected final int getFooterWidth() { return getTickerReserve() - 6; }
	protected final int getTickerReserve() { return Resources.getWidth(132) - 6; }

	/**
	 * After sitting down, an empty message or message 150 is dropped, and the phase message may
	 * replace it when the box is fully closed.
	 */
	public final boolean takeSeat() {
		boolean sat = super.takeSeat();
		if (sat && (messageId == 150 || messageId == 0)) {
			messageHeight = 0;
			if (messageOffset == 0) {
				setMessage(engine.getPhase());
			}
		}
		return sat;
	}

	/**
	 * messageOffset is set straight to messageHeight on each call, so the box does not animate.
	 * When the offset is 0 while message 150 is up, the phase message replaces it.
	 */
	private void paintMessage(Graphics g) {
		int saved = g.getFont();
		g.setFont(4);
		Rect bounds = getBounds();
		int halfW = bounds.getWidth() >> 1;
		int height = bounds.getHeight();
		if (messageWrap == null) {
			messageWrap = TextMetrics.wrap(messageId, 4, 180);
		}
		messageOffset = messageHeight;
		int tileH = Resources.getHeight(110);
		int tileY = height - messageOffset;
		int endY = tileY + TextMetrics.getTextHeight(messageWrap, 4);
		// Image 110 is tiled downward until it covers the wrapped text: 50 pixels of text with
		// 20-pixel tiles need three tiles.
		while (tileY < endY) {
			g.drawImage(110, halfW, tileY, 17);
			tileY += tileH;
		}
		g.drawWrappedText(messageId, messageWrap, halfW, height - messageOffset, 17);
		if (messageOffset == 0 && messageId == 150) {
			setMessage(engine.getPhase());
		}
		g.setFont(saved);
	}

	/**
	 * Changes nothing unless the phase is 0 and the user is not an observer; clearing messageWrap
	 * makes the next paint wrap text 153 again.
	 */
	private void setMessage(int phase) {
		if (phase == 0 && !isObserver()) {
			messageHeight = 110;
			messageId = 153;
			messageWrap = null;
		}
	}

	/**
	 * For form 42 with an avatar in use, the first child of type 45 is searched row by row for a
	 * type-47 cell whose image is that avatar. The break only leaves the cell loop, so later rows
	 * are still searched, and the method returns after that first type-45 child.
	 */
	protected final void onFormShown(int formId) {
		super.onFormShown(formId);
		Player local;
		if (formId == 42 && (local = Player.getLocal()) != null && local.getAvatarId() > 0) {
			Widget form = getForm();
			int count = form.getChildCount();
			for (int i = 0; i < count; i++) {
				Widget child = form.getChild(i);
				if (child.getType() == 45) {
					int rows = child.getChildCount();
					for (int r = 0; r < rows; r++) {
						Widget row = child.getChild(r);
						int cells = row.getChildCount();
						for (int c = 0; c < cells; c++) {
							Widget cell = row.getChild(c);
							// preselect the avatar the local player already uses
							if (cell.getType() == 47 && cell.getImageId() == local.getAvatarId()) {
								selectItem(row);
								break;
							}
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * Only type-44 items are drawn here: image 21 is clipped to the parent's clip rectangle,
	 * offset by the parent scroll and by the gap between the clip top and the first child's top.
	 */
	protected final void paintItem(Graphics g, Widget item) {
		if (item.getType() == 44) {
			Widget parent = item.getParent();
			Rect clip = parent.getClipRect();
			Widget first = parent.getChild(0);
			int shift = clip.top - first.bounds.top;
			g.saveClip();
			g.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());
			Rect rect = item.bounds;
			g.drawImage(21, rect.left + item.getOffsetX() + item.getParent().getScrollX(),
					rect.top + item.getOffsetY() + item.getParent().getScrollY() + shift, 20);
			g.restoreClip();
		}
	}

	/**
	 * Uses the same geometry as drawResults. Each result row takes 38 pixels (a 36-pixel box plus
	 * 2), and when the results do not all fit, arrow space is taken off the top and bottom.
	 */
	private int visibleResultRows() {
		int height = getBounds().getHeight();
		boolean joining = isObserver() && session != null && session.canJoin();
		int rowH = Resources.getHeight(54) + 4;
		int countdownH = joining ? 0 : Resources.getHeight(13);
		int top = 16 + Resources.getHeight(100) + (joining ? 0 : countdownH + 8);
		int bottom = height - 3 - (Resources.getHeight(134) + 8);
		// Example: 200 pixels between top and bottom with a 24-pixel separator row give (200 - 24
		// + 2) / 38 = 4 rows.
		int rows = (bottom - top - rowH + 2) / 38;
		int arrowH = Resources.getHeight(82) + 4;
		int scrolledRows = ((bottom - arrowH) - (top + arrowH) + 2) / 38;
		// Never more rows than there are results.
		return Math.min(resultCount, resultCount > rows ? scrolledRows : rows);
	}

	/**
	 * Draws the results page: title, countdown bar or waiting message, one row per result with a
	 * separator row before the first non-winning entry, scroll arrows, the left button, and
	 * finally the right-hand menu.
	 */
	protected final void drawResults(Graphics g) {
		Rect bounds = getBounds();
		int width = bounds.getWidth();
		int height = bounds.getHeight();
		boolean joining = isObserver() && session != null && session.canJoin();
		int countdownH = joining ? 0 : Resources.getHeight(13);
		int barH = Resources.getHeight(71);
		int countdownY = 8 + Resources.getHeight(100) + 8;
		// >> binds looser than -, so the bar is centred in the countdown area by half of
		// (countdownH - barH).
		int barY = countdownY + (countdownH - barH >> 1);
		GameScreen.drawBackground(g, backgroundId, 47);
		int titleX = Math.max(getScreenWidth() - Resources.getWidth(100) >> 1, 0);
		g.drawImage(100, titleX, 2, 20);
		int savedFont = g.getFont();
		g.setFont(4);
		g.drawString(322, titleX + (Resources.getWidth(100) >> 1), 2 + (Resources.getHeight(100) >> 1), 3);
		g.setFont(savedFont);
		int cardStep = Resources.getWidth(63);
		int rowX = width - 236 >> 1;
		int separatorH = Resources.getHeight(54);
		int rowH = separatorH + 4;
		int top = 16 + Resources.getHeight(100) + (joining ? 0 : countdownH + 8);
		int bottom = height - 3 - (Resources.getHeight(134) + 8);
		int rows = (bottom - top - rowH + 2) / 38;
		int arrowH = Resources.getHeight(82) + 4;
		int listTop = top + arrowH;
		int listBottom = bottom - arrowH;
		boolean scrolling = resultCount > rows;
		int visible = visibleResultRows();
		int countdown = 0;
		if (!joining) {
			countdown = engine.getCountdown();
		}
		if (countdown > 0) {
			// The first positive countdown seen becomes the full-width reference: from a start of
			// 10, a value of 4 fills 40 percent of the bar.
			if (countdownStart == 0) {
				countdownStart = countdown;
			}
			g.drawImage(71, getScreenWidth() >> 1, barY, 17);
			int fillW = Resources.getWidth(27);
			int fillH = Resources.getHeight(27);
			int fillX = (getScreenWidth() - fillW) / 2;
			int fillY = barY + (barH - fillH >> 1);
			g.saveClip();
			g.setClip(fillX, fillY, fillW * countdown / countdownStart, fillH);
			g.drawImage(27, fillX, fillY, 20);
			g.restoreClip();
			g.drawString(342, getScreenWidth() >> 1, barY + (Resources.getHeight(71) >> 1), 3);
		} else if (isShowdownOver() && !joining) {
			// Once the showdown is over and the countdown has run out, the bar gives way to
			// message 153 and the reference value is cleared for the next hand.
			countdownStart = 0;
			g.drawImage(13, getScreenWidth() >> 1, countdownY, 17);
			GameScreen.drawText(3, g, 153, 6, getScreenWidth() >> 1, countdownY + (countdownH >> 1), 3, getScreenWidth() - 8, true);
		}
		// The visible rows are centred vertically, between the arrows when the list scrolls,
		// otherwise in the whole list area.
		int y = scrolling ? listTop + (listBottom - listTop - visible * 38 >> 1) : top + (bottom - top - visible * 38 >> 1);

		// the first entry without winnings is preceded by a separator row
		int separator = -1;
		// If every amount is positive, separator stays -1 and no separator row is drawn.
		for (int i = 0; i < resultAmounts.length; i++) {
			if (resultAmounts[i] <= 0L) {
				separator = i;
				break;
			}
		}
		int row = 0;
		int textX = rowX + 4;
		// Runs one step past resultCount because the separator takes a row of its own.
		for (int i = 0; i < resultCount + 1; i++) {
			// The window starts at pageIndex and holds visible rows, plus one more while the
			// separator is not yet scrolled past, since that row is shorter.
			if (row >= pageIndex && row < pageIndex + visible + (pageIndex > separator ? 0 : 1)) {
				if (i == separator) {
					g.drawImage(54, rowX, y, 20);
					y += separatorH + 2;
				} else {
					// Entries after the separator are shifted back by one, to undo the extra row.
					int index = separator > -1 && i > separator ? i - 1 : i;
					int fill = -16777216;
					int border = -13285008;
					// Winner rows get their own fill and border colours.
					if (isWinner(index)) {
						fill = -10777366;
						border = -13278275;
					}
					int savedColor = g.getColor();
					g.setColor(border);
					// A 236 x 36 border box with a 234 x 34 fill inset one pixel.
					g.fillRect(rowX, y, 236, 36);
					g.setColor(fill);
					g.fillRect(rowX + 1, y + 1, 234, 34);
					g.setColor(savedColor);
					int cardX = rowX + 62;
					int textW = cardX - 4 - textX;
					String name = resultNames[index];
					// A row with no name that belongs to the player's own id shows the own name
					// instead.
					if (name == null && resultIds[index] == ownId) {
						name = getOwnName(true);
					}
					if (name != null) {
						TextMetrics.setString(112, name);
						GameScreen.drawText(3, g, 112, 6, textX, y + 8, 6, textW, true);
					}
					TextMetrics.setString(112, GameScreen.formatChips(resultAmounts[index]));
					GameScreen.drawText(3, g, 112, 6, textX, y + 18, 6, textW, true);
					// Label 332 for a win, 100 for a fold, otherwise 333; the line is drawn only
					// for a nonzero amount or a fold.
					int labelId = resultAmounts[index] > 0L ? 332 : isFolded(index) ? 100 : 333;
					if (resultAmounts[index] != 0L || isFolded(index)) {
						TextMetrics.setString(112, TextMetrics.getString(labelId));
						GameScreen.drawText(3, g, 112, 6, textX, y + 28, 6, textW, true);
					}
					int step = cardStep + 4;
					// Seven cards per row, with an extra 8-pixel gap after the fifth card (c ==
					// 4).
					for (int c = 0; c < 7; c++) {
						byte card = getResultCard(index, c);
						boolean best = isBestCard(index, c);
						boolean marked = GameScreen.isMarkedCard(c);
						paintSlotIcon(g, cardX, y + 4, card, best, marked);
						cardX += step + (c == 4 ? 8 : 0);
					}
					y += 38;
				}
			}
			row++;
		}
		if (scrolling) {
			if (canScroll(true)) {
				g.drawImage(82, width >> 1, top + 2, 17);
			}
			if (canScroll(false)) {
				// The down arrow moves lower by the separator height while the separator row is on
				// screen.
				g.drawImage(26, width >> 1, listBottom + 2 + (pageIndex <= separator && pageIndex + visible > separator ? Resources.getHeight(54) : 0), 17);
			}
		}
		int font = savedFont;
		int buttonW = Resources.getWidth(134);
		int buttonH = Resources.getHeight(134);
		int buttonY = bounds.getHeight() - 3;
		// If label 117 is wider than the button image, the button is drawn in two clipped halves
		// pulled apart.
		int labelW = TextMetrics.getStringWidth(117, font) + 4;
		if (labelW < buttonW) {
			g.drawImage(134, 2, buttonY, 36);
			labelW = buttonW;
		} else {
			// stretch the button by drawing its two halves apart
			int extra = labelW - buttonW;
			// Example: a 60-pixel button with an 80-pixel label gives extra 20; the left half is
			// clipped at 32, and the right half is drawn 20 pixels further right.
			int half = buttonW >> 1;
			g.saveClip();
			g.setClip(2, buttonY - buttonH, half + 2, buttonH);
			g.drawImage(134, 2, buttonY, 36);
			g.setClip(half + 2 - 2, buttonY - buttonH, buttonW, buttonH);
			g.drawImage(134, extra + 2, buttonY, 36);
			g.restoreClip();
		}
		// The label is centred over the possibly stretched width.
		g.drawString(117, 2 + (labelW >> 1), buttonY - (buttonH >> 1), 3);
		paintMenu(g);
	}

	/**
	 * Up is possible past the first row. Down is possible while the window ends before the last
	 * row, counting the separator row when the list scrolls: 6 results with 4 visible allow
	 * pageIndex 0..2.
	 */
	private boolean canScroll(boolean up) {
		if (up) {
			return pageIndex > 0;
		}
		int visible = visibleResultRows();
		return pageIndex + visible < resultCount + (resultCount <= visible ? 0 : 1);
	}

	/**
	 * A non-negative card gets its suit image, the rank drawn with colour set 2 for suits 0 and 2,
	 * an optional highlight drawn one pixel up and left, and an optional mark on top. Any negative
	 * value draws image 4 alone.
	 */
	private static void paintSlotIcon(Graphics g, int x, int y, byte card, boolean highlighted, boolean marked) {
		if (card > -1) {
			int suit = GameScreen.getSuit(card);
			int rank = GameScreen.getRank(card) - 1;
			boolean altColor = suit == 0 || suit == 2;
			if (highlighted) {
				g.drawImage(92, x - 1, y - 1, 20);
			}
			g.drawImage(suit == 0 ? 63 : suit == 2 ? 140 : suit == 1 ? 44 : 90, x, y, 20);
			g.drawRank(altColor ? 2 : 0, x + 3, y + 3, rank);
			if (marked) {
				g.drawImage(31, x, y, 20);
			}
			return;
		}
		g.drawImage(4, x, y, 20);
	}

	/**
	 * While showdown entries are still queued at the table form, the table and seats are drawn
	 * over the overlay.
	 */
	protected final void paintOverlay(Graphics g) {
		super.paintOverlay(g);
		if (isAtTable() && playIndex < queueLength) {
			paintTable(g, false);
			paintSeats(g);
			if (!isHandRunning() && !isObserver()) {
				drawWaiting(g, (getBounds().getWidth() - Resources.getWidth(132)) / 2, 0, 6, (Resources.getHeight(132) - TextMetrics.getFontHeight(6)) / 2);
			}
			paintStatus(g);
		}
	}

	/**
	 * A flash lasts 48 ticks.
	 */
	protected final void startFlash(int id) {
		super.startFlash(id);
		flashTimer = 48;
	}

	protected final boolean isFlashing() {
		return flashTimer > 0;
	}

	/**
	 * Needs a local player; false inside the sub-menu or once an action has been sent.
	 */
	private boolean isPlayerTurn() {
		return !inSubMenu && engine.getTurnSeat() == Player.getLocal().getSeat() && !engine.isActionSent();
	}

	/**
	 * Card value 0 stands for an empty slot and is skipped.
	 */
	private void paintCard(Graphics g, byte card, int x, int y, boolean marked) {
		if (card != 0) {
			paintSlotIcon(g, x, y, card, false, marked);
		}
	}

	private static int menuHeight() {
		return 3 * Resources.getHeight(52) + Resources.getHeight(122) + Resources.getHeight(24) + Resources.getHeight(134);
	}

	/**
	 * Draws the local player's hole cards and bet, the stacked action menu with the raise slider
	 * or call box, the join button, and the timed banner, then the right-hand menu.
	 */
	private void paintStatus(Graphics g) {
		Rect bounds = getBounds();
		int height = bounds.getHeight();
		Player local;
		if ((local = Player.getLocal()) != null) {
			// Hole cards appear only after the deal animation or when none are pending.
			if (local.getCards() != null && (dealt || local.getPendingCards() == 0)) {
				boolean folded = local.getStatus() == 8;
				// After a fold, the cards come from foldedCards: a value of 0x2311 yields 0x23
				// from the high byte and 0x11 from the low byte.
				byte first = folded ? (byte) (foldedCards >> 8) : local.getCards()[0];
				int screenHeight = getScreenHeight();
				paintCard(g, first, 133, screenHeight - 32, folded);
				paintCard(g, folded ? (byte) foldedCards : local.getCards()[1], 153, screenHeight - 32, folded);
			}
			if (local.getBet() > -1L) {
				int y = height - 3;
				g.drawImage(5, 63, y, 36);
				int cx = 63 + (Resources.getWidth(5) >> 1);
				int cy = y - (Resources.getHeight(5) + 1 >> 1);
				GameScreen.drawLabel(g, GameScreen.formatChips(local.getBet()), cx, cy, 3);
			}
			boolean myTurn;
			// Off-turn, the selection is cleared to -1 and the raise slider reset.
			if (!(myTurn = isPlayerTurn())) {
				selectDefaultAction(true);
			}
			if (myTurn) {
				int[] actions;
				// A missing action list or a selection past its end picks the default again.
				if ((actions = engine.getActions()) == null || selectedIndex > actions.length - 1) {
					selectDefaultAction(actions == null);
				}
				if (actions != null) {
					// actions[0] holds how many buttons to show. They are filled in the fixed
					// order 31, 19, 20, 21, 22 (fold, check, call, raise and all-in in
					// handleNavigation), each code used at most once.
					int count = actions[0];
					menuItems = new int[count];
					boolean hasAllIn = engine.hasAction(22);
					boolean hasRaise = engine.hasAction(21);
					boolean hasCall = engine.hasAction(20);
					boolean hasCheck = engine.hasAction(19);
					boolean hasShow = engine.hasAction(31);
					for (int i = 0; i < count; i++) {
						if (hasShow) {
							menuItems[i] = 31;
							hasShow = false;
						} else if (hasCheck) {
							menuItems[i] = 19;
							hasCheck = false;
						} else if (hasCall) {
							menuItems[i] = 20;
							hasCall = false;
						} else if (hasRaise) {
							menuItems[i] = 21;
							hasRaise = false;
						} else if (hasAllIn) {
							menuItems[i] = 22;
							hasAllIn = false;
						}
					}
					if (selectedIndex == -1) {
						selectDefaultAction(false);
					}
					// + binds tighter than >>, so this is (2 + button width) / 2, the centre of
					// the button column.
					int labelX = 2 + Resources.getWidth(134) >> 1;
					int y = height - 3;
					for (int i = 0; i < count; i++) {
						boolean selected = selectedIndex == i;
						int frame;
						// Buttons stack upward from the bottom: index 0 uses the bottom frame, the
						// last index the top frame, a single button its own frame, each with a
						// selected variant.
						if (count == 1) {
							frame = selected ? 146 : 134;
						} else if (i == 0) {
							frame = selected ? 121 : 24;
						} else if (i == count - 1) {
							frame = selected ? 112 : 122;
						} else {
							frame = selected ? 128 : 52;
						}
						int frameH = Resources.getHeight(frame);
						int label = iconFor(menuItems[i], false);
						int fitted = iconFor(menuItems[i], true);
						g.drawImage(frame, 2, y, 36);
						// Unselected buttons use the fitted short label when there is one;
						// otherwise the full label is drawn, limited to getIconWidth.
						if (!selected && fitted > -1) {
							g.drawString(fitted, labelX, y - (frameH >> 1), 3);
						} else {
							GameScreen.drawText(3, g, label, g.getFont(), labelX, y - (frameH >> 1), 3, getIconWidth(), true);
						}
						// Both offsets are zeroed before use, so the slider and call box below are
						// drawn without a shift.
						int callW = getGaugeHeight();
						stripOffset = 0;
						menuScroll = 0;
						// Label 99 is the one iconFor gives to raise (21); the slider is drawn to
						// the right of the selected raise button.
						if (label == 99 && selected) {
							// raise slider with step columns
							int centerY = y - (Resources.getHeight(frame) >> 1);
							int font = g.getFont();
							int sliderH = Resources.getHeight(136);
							int sliderTop = centerY - (sliderH >> 1);
							int sliderBottom = sliderTop + sliderH;
							int clipX = 2 + Resources.getWidth(52);
							int sliderX = clipX - stripOffset;
							int arrowH = Resources.getHeight(1);
							// A single-value range draws only a box with the minimum raise instead
							// of columns.
							if (rangeSteps != null && rangeSteps[0] < 0) {
								g.saveClip();
								g.setClip(clipX, sliderTop - arrowH, getGaugeWidth(), sliderH + (arrowH << 1));
								g.drawImage(119, sliderX, centerY, 6);
								TextMetrics.setString(112, GameScreen.formatChips(engine.getMinRaise()));
								GameScreen.drawText(3, g, 112, font, sliderX + (Resources.getWidth(119) >> 1), centerY, 3, getIconWidth(), true);
							} else {
								g.saveClip();
								g.setClip(clipX, sliderTop - arrowH, getGaugeWidth(), sliderH + Resources.getHeight(76) + arrowH);
								// The composed amount sits in a box under the slider once it is
								// positive.
								if (amountValue > 0L) {
									g.drawImage(76, sliderX, sliderBottom, 20);
									GameScreen.drawLabel(g, GameScreen.formatChips(amountValue), sliderX + (Resources.getWidth(76) >> 1),
											sliderBottom + (Resources.getHeight(76) >> 1), 3);
								}
								g.drawImage(136, sliderX, sliderTop, 20);
								int columnX = sliderX;
								// Column 0 shows label 104, column 4 label 105, and columns 1..3
								// the raise-step values picked by rangeSteps.
								for (int c = 0; c < 5; c++) {
									int columnCenter = columnX + (columnWidths[c] >> 1);
									// The focused column is highlighted by drawing image 96
									// clipped to that column, cut off at the left edge of the
									// slider clip.
									if (c == focusSlot) {
										int left = columnCenter - (columnWidths[c] >> 1);
										int right = left + columnWidths[c];
										if (right > clipX) {
											int from = Math.max(left, clipX);
											g.setClip(from, sliderTop, right - from, sliderH);
											g.drawImage(96, sliderX, sliderTop, 20);
											g.setClip(clipX, sliderTop - arrowH, getGaugeWidth(), sliderH + (arrowH << 1));
										}
									}
									int textId;
									if (c == 0) {
										textId = 104;
									} else if (c == 4) {
										textId = 105;
									} else {
										int step = rangeSteps == null ? 0 : rangeSteps[c - 1];
										TextMetrics.setString(112, "" + Limits.raiseSteps[step]);
										textId = 112;
									}
									GameScreen.drawText(3, g, textId, font, columnCenter, centerY, 3, columnWidths[c], true);
									// The arrows show only where a step would keep the amount
									// between the minimum raise and getMaxRaise, using the same
									// bounds that handleNavigation checks.
									if (c == focusSlot && c > 0 && c < 4) {
										int step = Limits.raiseSteps[rangeSteps == null ? 0 : rangeSteps[c - 1]];
										if (amountValue + step <= getMaxRaise()) {
											g.drawImage(1, columnCenter, sliderTop, 33);
										}
										if (amountValue - step >= engine.getMinRaise()) {
											g.drawImage(99, columnCenter, sliderBottom, 17);
										}
									}
									columnX += columnWidths[c] + 1;
								}
							}
							g.restoreClip();
						}
						// Label 102 is the call label; the call amount box is drawn beside the
						// selected call button.
						if (label == 102 && selected) {
							int boxX = 2 + Resources.getWidth(frame);
							int boxY = y - (Resources.getHeight(frame) >> 1) - (Resources.getHeight(119) >> 1);
							g.saveClip();
							g.setClip(boxX, boxY, callW, Resources.getHeight(119));
							int amountX = boxX - menuScroll;
							g.drawImage(119, amountX, boxY, 20);
							TextMetrics.setString(112, GameScreen.formatChips(engine.getCallAmount()));
							GameScreen.drawText(3, g, 112, g.getFont(), amountX + (Resources.getWidth(119) >> 1),
									boxY + (Resources.getHeight(119) >> 1), 3, getIconWidth(), true);
							g.restoreClip();
						}
						y -= frameH;
					}
				}
			}
			// Off-turn, an observer whose local status is 8 and who may join gets the join button
			// (label 331).
			if (!myTurn) {
				if (isObserver() && session != null && session.canJoin() && Player.getLocal() != null
						&& Player.getLocal().getStatus() == 8 && !isPlayerTurn()) {
					int labelX = 2 + Resources.getWidth(134) >> 1;
					int y = height - 3;
					g.drawImage(134, 2, y, 36);
					g.drawString(331, labelX, y - (Resources.getHeight(134) >> 1), 3);
				}
			}
		}
		// bannerTime grows by 20 on each paint and passes 1024 after 52 paints (20 * 52 = 1040),
		// which hides the banner.
		if (bannerTime >= 0) {
			int width = getBounds().getWidth();
			g.drawImage(110, width >> 1, 144, 17);
			g.drawString(bannerText, width >> 1, 144, 17);
			bannerTime += 20;
			if (bannerTime > 1024) {
				bannerTime = -1;
			}
		}
		paintMenu(g);
	}

	/**
	 * Turns a raise range into three raise-step indexes for the slider. Each bound maps to the
	 * index of an exact match, else to the index before the first larger step, else to 0; a bound
	 * above every step leaves its index at 0.
	 */
	public final void setRaiseRange(long min, long max) {
		if (rangeSteps == null) {
			rangeSteps = new int[3];
		}
		// Equal bounds mark all three entries -1, which paintStatus and handleNavigation treat as
		// a fixed raise.
		if (min == max) {
			for (int i = 0; i < 3; i++) {
				rangeSteps[i] = -1;
			}
			return;
		}
		int low = 0;
		int high = 0;
		boolean lowFound = false;
		boolean highFound = false;
		// Example with steps 1, 2, 5, 10, 20, 50, 100, min 3 and max 60: low is index 1 (value 2)
		// and high is index 5 (value 50).
		for (int i = 0; i < Limits.raiseSteps.length; i++) {
			if (!lowFound && Limits.raiseSteps[i] >= min) {
				int index = 0;
				if (Limits.raiseSteps[i] == min) {
					index = i;
				} else if (i > 0) {
					index = i - 1;
				}
				low = index;
				lowFound = true;
			}
			if (!highFound && Limits.raiseSteps[i] >= max) {
				int index = 0;
				if (Limits.raiseSteps[i] == max) {
					index = i;
				} else if (i > 0) {
					index = i - 1;
				}
				high = index;
				highFound = true;
			}
		}
		int span;
		// A span under three uses three neighbouring steps from low, moved back so that they stay
		// inside the table.
		if ((span = high - low) < 3) {
			if (low + 3 > Limits.raiseSteps.length) {
				low = Limits.raiseSteps.length - 3;
			}
			rangeSteps[0] = low;
			rangeSteps[1] = low + 1;
			rangeSteps[2] = low + 2;
			return;
		}
		// In the example the span is 4, and 50 is more than half of 60, so high drops to index 4
		// (value 20) and the span becomes 3.
		if (span > 3 && Limits.raiseSteps[high] > max >> 1) {
			high--;
			span = high - low;
		}
		// Low, midpoint and high: the example yields indexes 1, 2 and 4, i.e. values 2, 5 and 20.
		rangeSteps[0] = low;
		rangeSteps[1] = low + (span >> 1);
		rangeSteps[2] = high;
	}

	/**
	 * Form 48 gets one selectable item per seated player other than the local one; the other forms
	 * set up messages or input state before super runs, and input forms 46 and 47 skip super.
	 */
	protected final void onFormCreated(Widget form, int formId) {
		if (formId == 48) {
			int x = Resources.unpack(itemLayout, 3);
			int y = Resources.unpack(itemLayout, 4);
			int index = 0;
			for (int i = 0; i < 8; i++) {
				Player player;
				if ((player = Player.getAt(i)) != null) {
					String name = player.getName();
					byte id;
					if ((id = player.getId()) != Player.getLocal().getId()) {
						// The command packs code 0x38 (56) with the player id above bit 10;
						// through command 62 it reaches case 56, which stores the id as editIndex.
						int command = 0x38 | id << 10;
						Widget item = new HintItem();
						item.setPosition(x, y, 37);
						item.setSelectable(true);
						item.setColor(-1878975434);
						HintItem label = (HintItem) item.getChild(0);
						label.setPadding(8, 0);
						label.setFont(34);
						label.setValue(name);
						item.setCommand(command);
						// addItem returns the index it used, and the next item takes the one after
						// it.
						index = addItem(form, item, index);
						index++;
					}
				}
			}
			invalidate();
			return;
		}
		if (formId != 46 && formId != 47) {
			if (formId == 56) {
				int level;
				// A level above 0 maps to tier level - 1, anything else to tier 6, which uses text
				// slot 9 instead of 8.
				int tier = (level = session.getTournament().getLevel()) > 0 ? level - 1 : 6;
				currentTier = tier;
				if (tier == 6) {
					TextMetrics.setString(9, TextMetrics.getString(Resources.lookup(150, tier, 0)));
					messageId = 9;
				} else {
					TextMetrics.setString(8, TextMetrics.getString(Resources.lookup(150, tier, 0)));
					messageId = 8;
				}
				messageWrap = TextMetrics.wrap(messageId, 4, 180);
				// Box height is 1.25 times the height of image 51 plus the wrapped text: 40 pixels
				// and 30 pixels of text give 80.
				messageHeight = Resources.getHeight(51) + (Resources.getHeight(51) >> 2) + TextMetrics.getTextHeight(messageWrap, 4);
			} else if (formId == 29) {
				editMode = 0;
			} else if (formId == 47) {
				showHint = false;
			}
			super.onFormCreated(form, formId);
			return;
		}
		// On the input forms the counter widget shows the length limit (text slot 6) with style 1,
		// or style 0 when there is no limit.
		Widget counter = form.findById(52);
		if (inputLimit != -1) {
			TextMetrics.setString(6, String.valueOf(inputLimit));
			if (counter != null) {
				counter.setStyle(1);
			}
		} else if (counter != null) {
			counter.setStyle(0);
		}
		// Form 47 enters chat mode: openForm(1) sets a 15-character limit and clears the text.
		if (formId == 47) {
			openForm(1);
		}
	}

	/**
	 * Draws the right soft button, labelled 36 while a raise is being composed and 95 otherwise,
	 * and while the sub-menu is open, its rows stacked upward above the button inside a clip of
	 * menuHeight.
	 */
	private void paintMenu(Graphics g) {
		Rect bounds = getBounds();
		int width = bounds.getWidth();
		int height = bounds.getHeight();
		int menuH = menuHeight();
		boolean raising = isAdjustingRaise();
		int right = width - 2;
		int buttonW = Resources.getWidth(134);
		int labelX = right - (buttonW >> 1);
		int bottom = height - 3;
		int textW = getIconWidth();
		g.drawImage(134, right, bottom, 40);
		GameScreen.drawText(3, g, !inSubMenu && raising ? 36 : 95, 6, labelX, bottom - (Resources.getHeight(134) >> 1), 3, textW, true);
		if (raising) {
			return;
		}
		if (!inSubMenu) {
			if (0 < menuH) {
				return;
			}
		} else {
			g.saveClip();
			g.setClip(right - buttonW, bottom - Resources.getHeight(134) - menuH, buttonW, menuH);
			int y = bottom - Resources.getHeight(134);
			boolean choosingSeat = engine.isChoosingSeat();
			int rows = getRowCount();
			// While choosing a seat only one row exists (getRowCount returns 1), so the cursor is
			// held at row 0.
			if (choosingSeat && cursorRow > 0) {
				cursorRow = 0;
			}
			for (int i = 0; i < rows; i++) {
				boolean selected = cursorRow == i;
				int frame;
				if (i == 0) {
					if (rows > 1) {
						frame = selected ? 121 : 24;
					} else {
						frame = selected ? 146 : 134;
					}
				} else if (i == rows - 1) {
					frame = selected ? 112 : 122;
				} else {
					frame = selected ? 128 : 52;
				}
				int frameH = Resources.getHeight(frame);
				g.drawImage(frame, right, y, 40);
				// mapRow turns the visible row into an entry of resource table 161, skipping
				// entries for guests and viewers.
				int row = mapRow(i);
				int textId = Resources.lookup(161, 0, row);
				int fitted = iconIds[row];
				if (!selected && fitted > -1) {
					g.drawString(fitted, labelX, y - (frameH >> 1), 3);
				} else {
					GameScreen.drawText(3, g, textId, 6, labelX, y - (frameH >> 1), 3, textW, true);
				}
				y -= frameH;
			}
			g.restoreClip();
		}
	}

	/**
	 * With none set, or no menu, the selection becomes -1. Otherwise check is preferred, then
	 * call, raise, all-in and fold, with index 0 as the fallback. Every call also clears the
	 * slider focus and the amount.
	 */
	private void selectDefaultAction(boolean none) {
		int selected = -1;
		if (!none && menuItems != null && menuItems.length > 0) {
			selected = 0;
			int checkIdx = -1;
			int callIdx = -1;
			int raiseIdx = -1;
			int allInIdx = -1;
			int showIdx = -1;

			for (int i = 0; i < menuItems.length; i++) {
				int item = menuItems[i];
				if (item == 19) checkIdx = i;
				else if (item == 20) callIdx = i;
				else if (item == 21) raiseIdx = i;
				else if (item == 22) allInIdx = i;
				else if (item == 31) showIdx = i;
			}

			if (checkIdx > -1) selected = checkIdx;
			else if (callIdx > -1) selected = callIdx;
			else if (raiseIdx > -1) selected = raiseIdx;
			else if (allInIdx > -1) selected = allInIdx;
			else if (showIdx > -1) selected = showIdx;
		}
		selectedIndex = selected;
		focusSlot = -1;
		amountValue = 0;
	}

	/**
	 * True only on the player's turn with raise selected and a slider column focused.
	 */
	private boolean isAdjustingRaise() {
		boolean valid = isPlayerTurn() && selectedIndex > -1 && menuItems != null && menuItems.length > selectedIndex;
		return valid && menuItems[selectedIndex] == 21 && focusSlot > -1;
	}

	protected final void onUpdate() {
		if (isFirePressed()) activateSelection();
	}

	/**
	 * With active set, returns the fitted short text id from iconIds (which loadIcons must have
	 * filled); otherwise returns the full label id. Unknown codes give -1.
	 */
	private static int iconFor(int code, boolean active) {
		switch (code) {
			case 20: return active ? iconIds[7] : 102;
			case 19: return active ? iconIds[6] : 101;
			case 21: return active ? iconIds[8] : 99;
			case 31: return active ? iconIds[5] : 100;
			case 22: return active ? iconIds[9] : 103;
			default: return -1;
		}
	}

	private static int getIconWidth() {
		return Resources.getWidth(134) - 4;
	}

	/**
	 * Fits each sub-menu row text and each action label into the button width with font 6.
	 */
	private void loadIcons() {
		if (iconIds == null) iconIds = new int[10];
		int cellWidth = getIconWidth();

		for (int i = 0; i < 5; i++) {
			int resId = Resources.lookup(161, 0, i);
			int roundW = TextMetrics.fit(resId, cellWidth, 6);
			if (roundW == resId) roundW = -1;
			iconIds[i] = roundW;
		}

		int w;
		w = TextMetrics.fit(100, cellWidth, 6);
		iconIds[5] = (w == 100) ? -1 : w;
		w = TextMetrics.fit(101, cellWidth, 6);
		iconIds[6] = (w == 101) ? -1 : w;
		w = TextMetrics.fit(102, cellWidth, 6);
		iconIds[7] = (w == 102) ? -1 : w;
		w = TextMetrics.fit(99, cellWidth, 6);
		iconIds[8] = (w == 99) ? -1 : w;
		w = TextMetrics.fit(103, cellWidth, 6);
		iconIds[9] = (w == 103) ? -1 : w;
	}

	/**
	 * Four plus the width of image 119 rounded down to even: 31 gives 34. Used as the clip width
	 * of the call box.
	 */
	private static int getGaugeHeight() {
		return 4 + (Resources.getWidth(119) >> 1 << 1);
	}

	/**
	 * Clip width of the raise slider: image 136 plus four pixels.
	 */
	private static int getGaugeWidth() {
		return Resources.getWidth(136) + 4;
	}

	/**
	 * Resets navigation, scroll, message and page state and reloads iconIds before super.resetGame
	 * runs; startTime restarts the intro delay.
	 */
	protected final void resetGame() {
		cursorRow = 0;
		inSubMenu = false;
		scrollX = 0;
		scrollOffset2 = scrollX;
		introDone = false;
		messageHeight = 0;
		messageOffset = 0;
		startTime = getFrameCount();
		pageIndex = 0;
		loadIcons();
		dealt = false;
		super.resetGame();
	}

	/**
	 * With plain set, only the table image is drawn, without scroll, as used behind the tier
	 * screen. Otherwise the screen is cleared or backed, then the table, board cards, pots and pot
	 * chip stacks are drawn with the current scroll.
	 */
	private void paintTable(Graphics g, boolean plain) {
		int[] backImages = { -1, -1, -1, -1, -1, -1, -1 };
		int[] tableImages = { 58, -1, -1, -1, -1, -1, -1 };

		// backImages holds only -1, so the first branch below is not taken and the screen is
		// filled black instead.
		int topImage = backImages[0];
		int bottomImage = tableImages[0];

		if (!plain) {
			if (topImage > 0) {
				g.drawImage(topImage, scrollX + panelX, panelY, 36);
			} else {
				Rect bounds = getBounds();
				int w = bounds.getWidth();
				int h = bounds.getHeight();
				int savedColor = g.getColor();
				g.setColor(-16777216);
				g.saveClip();
				g.setClip(0, 0, w, h);
				g.fillRect(0, 0, w, h);
				g.restoreClip();
				g.setColor(savedColor);
			}

			g.drawImage(bottomImage, scrollX + panelRight, panelBottom, 20);

			byte[] cards = engine.getBoardCards();
			// Five board columns of image 147 plus 2-pixel gaps: width 30 gives 5 * 32 - 2 = 158,
			// centred on screen.
			int cardY = 237 - (Resources.getHeight(147) + 2);
			int colW = Resources.getWidth(147);
			int barW = colW + 2;
			int totalW = 5 * (colW + 2) - 2;
			int startX = getScreenWidth() - totalW >> 1;
			int endX = startX + totalW;
			int limitX = scrollX + slotLabelX[7] - 2;

			// The row is pushed left if it would run into seat 7's label, otherwise pushed right
			// if it would start inside the space reserved after seat 0's label.
			if (endX > limitX) {
				startX = limitX - totalW;
			} else {
				int minX = scrollX + slotLabelX[0] + scaledGap() + 1 + (Resources.getWidth(50) << 2);
				if (startX < minX) {
					startX = minX;
				}
			}

			if (cards != null) {
				// During a reveal only the cards up to cursorColumn are drawn.
				int limit = (cursorColumn > -1 && cursorColumn < 5) ? (cursorColumn + 1) : 5;
				for (int i = 0; i < limit; i++) {
					int tx = startX + i * barW;
					byte val = cards[i];
					if (val != 0) {
						// 0 is an empty slot and -2 draws image 147; other values draw the suit
						// image and rank.
						if (val == -2) {
							g.drawImage(147, tx, cardY, 20);
						} else {
							int suit = GameScreen.getSuit(val);
							int rank = GameScreen.getRank(val) - 1;
							boolean altColor = suit == 0 || suit == 2;
							g.drawImage(suit == 0 ? 64 : suit == 2 ? 103 : suit == 1 ? 25 : 62, tx, cardY, 20);
							g.drawRank(altColor ? 2 : 0, tx + 4, cardY + 4, rank);
						}
					}
				}
			}

			// One pot row is the mean of the heights of images 29 and 9, plus 2.
			int rowStep = (Resources.getHeight(29) + Resources.getHeight(9) >> 1) + 2;
			long[] pots = engine.getPots();
			int potCount = 0;
			if (pots != null) {
				potCount = pots.length;
			}

			// Pots are drawn only when the main pot is positive: the main pot with label 313, side
			// pots in one clipped row below it.
			if (pots != null && pots[0] > 0L) {
				int mainX = 100 + (Resources.getWidth(29) >> 1);
				int sideX = 100 + (Resources.getWidth(9) >> 1);
				int baseY = 237 + (Resources.getHeight(29) >> 1);
				long total = 0L;
				for (int i = 0; i < potCount; i++) {
					int y = baseY + i * rowStep;
					long amount = pots[i];
					if (i > 0) {
						g.saveClip();
						int sideH = Resources.getHeight(9);
						int clipY = baseY + rowStep - (sideH >> 1);
						if (potCount > 2) {
							// side pots share one row and scroll through it over time
							int range = (potCount - 2) * rowStep;
							// The side pots cycle over 4 * range frames: scroll up for range
							// frames, hold at the top, scroll back down, hold. With 4 pots and a
							// 20-pixel rowStep, range is 40 and one cycle takes 160 frames.
							int phase = (App.getInstance().getFrameCount() - GameScreen.timers[3]) % (range << 2);
							int upY = y - range;
							int downY = y;
							int scrolledY;
							if (phase <= range) {
								scrolledY = downY - phase;
							} else if (phase <= range << 1) {
								scrolledY = upY;
							} else if (phase <= range * 3) {
								scrolledY = downY - range * 3 + phase;
							} else {
								scrolledY = downY;
							}
							y = scrolledY;
						}
						g.setClip(0, clipY, getScreenWidth(), sideH);
						g.drawImage(9, mainX, y, 3);
						int iconX = sideX - (Resources.getWidth(9) >> 1) + 5;
						g.drawImage(139, iconX, y, 6);
						int textX = iconX + Resources.getWidth(139) + 2;
						int textRight = 100 + Resources.getWidth(9) - 2;
						int textW = textRight - textX;
						TextMetrics.setString(112, GameScreen.formatChips(amount));
						GameScreen.drawText(3, g, 112, 6, textX + (textW >> 1), y, 3, textW, true);
						g.restoreClip();
					} else {
						g.drawImage(29, mainX, y, 3);
						int labelX = mainX - (Resources.getWidth(29) >> 1) + 5;
						int textX = labelX + TextMetrics.getStringWidth(313, g.getFont()) + 2;
						int textRight = 100 + Resources.getWidth(29) - 2;
						int textW = textRight - textX;
						g.drawString(313, labelX, y, 6);
						TextMetrics.setString(112, GameScreen.formatChips(amount));
						GameScreen.drawText(3, g, 112, 6, textX + (textW >> 1), y, 3, textW, true);
					}
					total += amount;
				}
				// While chips are moving, their amount is left out of the pot stack.
				paintGauge(g, getGaugeX(), getGaugeY(), chipLevels(isMovingChips() ? total - movingChips : total));
			}
			return;
		}
		// The plain path ignores scrollX.
		g.drawImage(bottomImage, panelRight, panelBottom, 20);
	}

	/**
	 * Icons are reloaded except in states 2 and 0, and the current message is wrapped again.
	 */
	protected final void startShowdown() {
		if (getState() != 2 && getState() != 0) {
			loadIcons();
		}
		if (messageId >= 0) {
			messageWrap = TextMetrics.wrap(messageId, 4, 180);
		}
		super.startShowdown();
	}

	/**
	 * The flop reveal starts at board column 0 with a slide of one screen width; tick moves on to
	 * later columns.
	 */
	protected final void onFlop() {
		slideSpeed = getScreenWidth();
		cursorColumn = 0;
		bannerTime = 0;
		bannerText = 314;
	}

	/**
	 * The turn reveal starts at column 3 only.
	 */
	protected final void onTurn() {
		slideSpeed = getScreenWidth();
		cursorColumn = 3;
		bannerTime = 0;
		bannerText = 315;
	}

	protected final void onRiver() {
		slideSpeed = getScreenWidth();
		cursorColumn = 4;
		bannerTime = 0;
		bannerText = 316;
	}

	/**
	 * dealStart times the deal stagger used by updateAnimation; banner 317 is raised.
	 */
	protected final void onInput(Player player, int type) {
		dealStart = currentTime();
		bannerTime = 0;
		bannerText = 317;
		super.onInput(player, type);
	}

	protected final void drawOverlayFrame(Graphics g) {
		super.drawOverlayFrame(g, -10, 11, 133);
	}

	// draws up to five chip stacks whose heights are given in percent
	private void paintGauge(Graphics g, int x, int baseY, byte[] values) {
		// Each stack is cut from one image in three clipped slices: a one-pixel base, a body of
		// even height and a three-pixel cap. The clip is saved once and restored after all stacks.
		g.saveClip();
		int count = values.length;
		int cellW = Resources.getWidth(50);
		int cellH = Resources.getHeight(50) - 4;
		int x2 = x;

		for (int i = 0; i < count; i++) {
			// Stacks are visited from index 4 down to 0.
			int idx = 4 - i;
			byte pct = values[idx];
			if (pct > 0) {
				if (pct > 100) pct = 100;
				// Stacks 2..4 stand 3 pixels higher than stacks 0 and 1.
				int y = baseY + ((idx < 2) ? 0 : -3);
				int resId = Resources.lookup(167, 0, idx + engine.getChipStyle());
				y--;
				g.clipRect(x2, y, cellW, 1);
				g.drawImage(resId, x2, y - 3, 20);
				// Body height scales the percentage to cellH and is rounded down to even: 50
				// percent of 26 gives 13 / 2 = 6, shifted back to 12.
				int roundBox = pct * cellH / 100 / 2 << 1;
				if (roundBox > 0) {
					y -= roundBox;
					g.clipRect(x2, y, cellW, roundBox);
					g.drawImage(resId, x2, y - 4, 20);
				}
				y -= 3;
				g.clipRect(x2, y, cellW, 3);
				g.drawImage(resId, x2, y, 20);
			}
			// Stacks 4, 3 and 2 are placed 2 * cellW - 6 apart, then x restarts so stacks 1 and 0
			// fall between them: with cellW 20 the offsets are 0, 34, 68, then 17 and 51.
			if (idx == 2) {
				x2 = x + cellW - 3;
			} else {
				x2 += (cellW << 1) - 6;
			}
		}
		g.restoreClip();
	}

	/**
	 * A bouncing slot is shifted by one eighth of the height of image 4.
	 */
	private int slotXFor(int idx, boolean bouncing) {
		return scrollX + slotX[idx] + (bouncing ? Resources.getHeight(4) >> 3 : 0);
	}

	private int slotYFor(int idx, boolean bouncing) {
		return panelBottom + rowHeights[idx] + (bouncing ? Resources.getHeight(4) >> 3 : 0);
	}

	/**
	 * The two half-width terms cancel, leaving 100 minus four widths of image 50: width 20 gives
	 * 20.
	 */
	private static int getGaugeX() {
		return 100 + (Resources.getWidth(29) >> 1) - (Resources.getWidth(29) >> 1) - (Resources.getWidth(50) << 2);
	}

	private static int getGaugeY() {
		return 237 + Resources.getHeight(50) + 3;
	}

	/**
	 * For each seat draws either the free-seat marker, or the player's chips, hole cards, frame,
	 * avatar, name, bet, action badge and timer bar.
	 */
	private void paintSeats(Graphics g) {
		for (int i = 0; i < 8; i++) {
			// While choosing a seat, an empty free seat shows marker image 59 and nothing else.
			if (engine.isChoosingSeat() && engine.isSeatFree(i) && Player.getAt(i) == null) {
				g.drawImage(59, scrollX + slotX[i], slotY[i], 20);
				continue;
			}
			Player player = Player.getAt(i);
			if (player != null) {
				int bodyH = Resources.getHeight(8);
				long bet = player.getBet();

				if (player.isPlaying()) {
					int seatX = slotXFor(i, false);
					int seatY = slotYFor(i, false);
					int chipsY = chipY(i);
					int chipsX = chipX(i);

					if (bet > 0L) {
						paintGauge(g, chipsX, chipsY, chipLevels(bet));
					}

					if (isMovingChips() && pendingCode == i) {
						paintGauge(g, chipsX + slotOffsets[18], chipsY + slotOffsets[19], chipLevels(movingChips));
					}

					byte[] cards = player.getCards();
					if (cards != null && cards[0] != 0) {
						boolean dealing = engine.getPhase() == 2;
						// Cards move while this seat's animation is pending or while the deal
						// (phase 2) runs.
						boolean moving = (pendingCode == i && hasPending()) || dealing;
						int cardY = seatY;
						int cardX = seatX;
						int shift = 0;
						if (moving) {
							// Dealt cards start at the table centre below the screen and are
							// offset by this seat's pair in slotOffsets.
							if (dealing) {
								int originX = panelRight + (Resources.getWidth(58) - Resources.getWidth(4) >> 1);
								cardY = getScreenHeight() + Resources.getHeight(4) + slotOffsets[(i << 1) + 1];
								cardX = scrollX + originX + slotOffsets[i << 1];
							} else {
								cardY += slotOffsets[17];
								cardX += slotOffsets[16];
							}
						}

						// -2 makes paintSlotIcon draw image 4 rather than a face.
						byte first = -2;
						byte second = -2;

						// In the showdown, cards of status 8 or 9 turn face up only if the seat
						// appears in shownSeats up to playIndex; shown cards drop 9 pixels and the
						// second card moves 10 pixels.
						if ((isShowdown() || isShowdownOver()) && (player.getStatus() == 8 || player.getStatus() == 9)) {
							boolean shown = false;
							int q = 0;
							while (q <= playIndex && q < queueLength && !shown) {
								shown = shownSeats[q] == i;
								q++;
							}
							if (shownSeats[playIndex] == i) {
								cardY += 9;
								shift = 10;
							} else if (shown) {
								cardY += 9;
								shift = 10;
							}
							if (shown) {
								first = cards[0];
								second = cards[1];
							}
						}

						// With two cards pending only the first card is in flight; with one
						// pending, the first card rests at the seat and the second one flies.
						if (dealing && moving) {
							int pending = player.getPendingCards();
							if (pending == 2) {
								paintSlotIcon(g, cardX, cardY, first, false, false);
							} else {
								paintSlotIcon(g, seatX, seatY, first, false, false);
								paintSlotIcon(g, cardX + shift + secondCardOffset(), cardY + cardOffsetY(), second, false, false);
							}
						} else {
							// Outside the deal animation, during phase 2 a card is hidden until it
							// has been dealt.
							int pending = player.getPendingCards();
							if (!dealing || pending < 2) {
								paintSlotIcon(g, cardX, cardY, first, false, false);
							}
							if (!dealing || pending < 1) {
								paintSlotIcon(g, cardX + shift + secondCardOffset(), cardY + cardOffsetY(), second, false, false);
							}
						}
					}
				}

				// The seat frame is built from images 8, 53 and 123 stacked vertically, with the
				// avatar over it.
				int bx = scrollX + slotX[i];
				short by = slotY[i];
				int headerH = Resources.getHeight(8);
				int sectionH = headerH + Resources.getHeight(53);
				int handleOffX = (Resources.getWidth(8) - Resources.getWidth(131)) / 2;
				int handleOffY = (sectionH + Resources.getHeight(123) - Resources.getHeight(131)) / 2;

				// The active seat gets image 131 when its status is 2, outside phases 7 and 10.
				if (engine.getTurnSeat() == i && engine.getPhase() != 7 && engine.getPhase() != 10 && player.getStatus() == 2) {
					g.drawImage(131, bx + handleOffX, by + handleOffY, 20);
				}

				if (engine.isChoosingSeat() && player.isOnline()) {
					g.drawImage(6, bx + handleOffX, by + handleOffY, 20);
				}

				g.drawImage(8, bx, by, 20);
				g.drawImage(53, bx, by + headerH, 20);
				g.drawImage(123, bx, by + sectionH, 20);
				g.drawImage(player.getAvatarId(), bx + 1, by + bodyH, 20);

				String roleName = player.getName();
				if (roleName != null) {
					int nameH = Resources.getHeight(8);
					int nameW = Resources.getWidth(8) - 2;
					int nameH2 = nameH - 2;
					// The dealer's name is fitted to a narrower width beside the dealer marker.
					int bodyGrow = Resources.getWidth(8) + Math.min(Resources.getWidth(133) / 3, 8) - Resources.getWidth(133);

					if (player.isPlaying() && engine.getDealerSeat() == player.getSeat()) {
						int zoomW = bodyGrow - 2;
						TextMetrics.setString(112, roleName);
						GameScreen.drawText(5, g, 112, 6, bx + 2 + (bodyGrow - 2 >> 1), by + 1 + (nameH2 >> 1), 3, zoomW, true);
					} else {
						int truncW = nameW - 4;
						TextMetrics.setString(112, roleName);
						GameScreen.drawText(5, g, 112, 6, bx + 2 + (truncW >> 1), by + 1 + (nameH2 >> 1), 3, truncW, true);
					}
				}

				if (bet > 0L) {
					int betH = Resources.getHeight(8);
					int betW = Resources.getWidth(8) - 2;
					int betH2 = betH - 2;
					int betY = betH + Resources.getHeight(53) + 1;
					int betTxtW = betW - 4;
					TextMetrics.setString(112, GameScreen.formatChips(bet));
					GameScreen.drawText(5, g, 112, 6, bx + 1 + (betW >> 1), by + betY + (betH2 + 1 >> 1), 3, betTxtW, true);
				}

				// Status 9 shows the badge of the previous status.
				int state = player.getStatus();
				if (state == 9) {
					state = player.getLastStatus();
				}
				int targetImg = -1;
				if (state == 10) {
					targetImg = 4;
				} else if (state == 11) {
					targetImg = 4;
				} else if (state == 1) {
					targetImg = 1;
				} else if (state == 3) {
					targetImg = 2;
				} else if (state == 4) {
					targetImg = 3;
				} else if (state == 5) {
					targetImg = 4;
				} else if (state == 6) {
					targetImg = 5;
				} else if (state == 8) {
					targetImg = 6;
				}

				// The seat on turn always takes selector 1, which suppresses the action badge.
				int drawSel = targetImg;
				if (i == engine.getTurnSeat() && player.getStatus() == 2 && engine.getPhase() != 7 && engine.getPhase() != 10) {
					drawSel = 1;
				}

				if (drawSel != -1) {
					int panelH = Resources.getHeight(8) + Resources.getHeight(53) + Resources.getHeight(123);
					int overlayX = bx + (Resources.getWidth(8) + Math.min(Resources.getWidth(133) / 3, 8) - Resources.getWidth(133));
					int overlayY = by - 1;
					if (engine.getDealerSeat() == i) {
						g.drawImage(49, overlayX, overlayY, 20);
					}
					if (drawSel != 1) {
						int etaImg = -1;
						int etaStrId = -1;
						long amount = -1L;
						// Image 95 carries text alone (states 8 and 3); image 18 carries text plus
						// an amount.
						if (state == 10) {
							etaImg = 18;
							etaStrId = 319;
							amount = player.getActionAmount();
						} else if (state == 11) {
							etaImg = 18;
							etaStrId = 320;
							amount = player.getActionAmount();
						} else if (state == 8) {
							etaImg = 95;
							etaStrId = 100;
						} else if (state == 3) {
							etaImg = 95;
							etaStrId = 101;
						} else if (state == 4) {
							etaImg = 18;
							etaStrId = 102;
							amount = player.getActionAmount();
						} else if (state == 5) {
							etaImg = 18;
							etaStrId = 99;
							amount = player.getActionAmount();
						} else if (state == 6) {
							etaImg = 18;
							etaStrId = 103;
							amount = player.getActionAmount();
						}
						if (etaImg > -1) {
							int etaBgY = by + panelH + 2;
							int etaBgX = bx + (Resources.getWidth(123) - Resources.getWidth(etaImg)) / 2;
							g.drawImage(etaImg, etaBgX, etaBgY, 20);
							int etaTxtW = Resources.getWidth(etaImg) - 4;
							int etaTxtX = etaBgX + (Resources.getWidth(etaImg) >> 1);
							if (etaImg == 95) {
								GameScreen.drawText(3, g, etaStrId, 6, etaTxtX, etaBgY + (Resources.getHeight(etaImg) >> 1), 3, etaTxtW, true);
							} else {
								int etaMsgY = etaBgY + (Resources.getHeight(etaImg) >> 2);
								int amountY = etaMsgY + (Resources.getHeight(etaImg) >> 1);
								GameScreen.drawText(3, g, etaStrId, 6, etaTxtX, etaMsgY + 2, 3, etaTxtW, true);
								TextMetrics.setString(112, GameScreen.formatChips(amount));
								// For states 10 and 11 with no bet, label 103 replaces the amount.
								GameScreen.drawText(3, g, (state == 10 || state == 11) && player.getBet() == 0L ? 103 : 112, 6, etaTxtX, amountY, 3, etaTxtW, true);
							}
						}
					}
				}

				paintCell(g, i, player, bx, by);
			}
		}
	}

	/**
	 * The timer bar shows only to a non-observer, under an online player whose turn it is, before
	 * the action is sent, and when it has positive width.
	 */
	private void paintCell(Graphics g, int i, Player player, int x, int y) {
		int w;
		if (!isObserver() && engine.getTurnSeat() == i && player.isOnline() && !engine.isActionSent()
				&& (w = Resources.getWidth(48) * engine.getTimerPercent() / 100) > 0) {
			int sectionH = Resources.getHeight(8) + Resources.getHeight(53);
			int sectionH2 = sectionH + Resources.getHeight(123);
			int barX = x + (Resources.getWidth(123) - Resources.getWidth(95)) / 2;
			int barY = y + sectionH2 + 2;
			g.drawImage(95, barX, barY, 20);
			g.saveClip();
			g.setClip(barX, barY, w, Resources.getHeight(48));
			g.drawImage(48, barX, barY, 20);
			g.restoreClip();
		}
	}

	/**
	 * Horizontal offset of the second hole card: with image 4 twenty pixels wide, 30 - 20 = 10.
	 */
	private int secondCardOffset() {
		return scaledGap() - Resources.getWidth(4);
	}

	private static int cardOffsetY() {
		return Resources.getHeight(4) >> 3;
	}

	/**
	 * Phase 2 waits for the deal. Phases 3, 4 and 5 wait until the board reveal has reached column
	 * 2, 3 or 4 with its slide finished, or has ended (column -1).
	 */
	public final boolean allowsInput() {
		boolean allowed = true;
		if (engine != null) {
			int k = engine.getPhase();
			allowed = (k != 2 || dealt)
					&& (k != 3 || (cursorColumn == 2 && slideSpeed == 0) || cursorColumn < 0)
					&& (k != 4 || (cursorColumn == 3 && slideSpeed == 0) || cursorColumn < 0)
					&& (k != 5 || (cursorColumn == 4 && slideSpeed == 0) || cursorColumn < 0);
		}
		return allowed;
	}

	/**
	 * The first five entries of engine.splitChips(10, total) are read as stack counts and turned
	 * into percentages by multiplying by 10: a count of 7 becomes 70.
	 */
	private byte[] chipLevels(long total) {
		byte[] result = new byte[5];
		int[] stacks = engine.splitChips(10, total);
		for (int i = 0; i < 5; i++) {
			if (stacks[i] > 0) result[i] = (byte)(stacks[i] * 100 / 10);
		}
		return result;
	}

	/**
	 * Key -11 before initialisation, or in states up to 9, sends command 10 before normal key
	 * handling.
	 */
	public final void keyPressed(int key) {
		if (key == -11 && (!isInitialized() || getState() <= 9)) {
			handleCommand(10);
		}
		super.keyPressed(key);
	}

	public final void keyReleased(int key) {
		super.keyReleased(key);
	}

	public final int getCaret() {
		return textCaret;
	}

	/**
	 * True within 2000 ms of the last multi-tap key. As a side effect the caret blink flips every
	 * 500 ms.
	 */
	public final boolean isLetterPending() {
		long now = currentTime();
		boolean pending = now - lastKeyTime <= 2000;
		if (now - blinkStart >= 500) {
			blinkOn = !blinkOn;
			blinkStart = now;
		}
		return pending;
	}

	/**
	 * Mode 0 enables option 0; any other mode enables options 1 to 6.
	 */
	public final void setMode(int mode) {
		if (mode == 0) {
			enableOption(0);
		} else {
			enableOption(6);
			enableOption(5);
			enableOption(3);
			enableOption(1);
			enableOption(4);
			enableOption(2);
			enableOption(4);
		}
		super.setMode(mode);
	}

	public final boolean isBlinkOff() { return !blinkOn; }

	/**
	 * Runs once per frame: busy-session handling, intro message, multi-tap text entry, table
	 * navigation and scroll, tab switching, and the board-card slide, in that order.
	 */
	public final void tick() {
		// While the session is busy, fire confirms the dialog unless the session is waiting, and
		// keys are cleared so the rest of the tick sees none.
		if (Session.getInstance() != null && Session.getInstance().isBusy()) {
			if (!session.isWaiting() && isFirePressed()) confirmDialog();
			clearKeys();
		}
		// The intro message appears once, after 30 frames of seat choosing, for anyone but a
		// viewer.
		if (!introDone && !isViewer() && engine.isChoosingSeat() && getFrameCount() - startTime > 30) {
			introDone = true;
			messageHeight = 110;
			messageId = 150;
			messageWrap = null;
		}
		int formId = getFormId();
		if ((state == 11 || state == 13 || state == 14) && (formId == 46 || formId == 47)) {
			// multi-tap text entry
			boolean filtered = formMode != 1;
			// Handles multi-tap text entry on input forms 46 and 47 in states 11, 13 and 14;
			// filtered is off only in chat mode.
			boolean typed = isTextKeyPressed();
			if (typed) {
				boolean left = isLeftPressed();
				boolean right = isRightPressed();
				boolean repeat = false;
				char key = '\0';
				long now = currentTime();
				// The key map is a flat list of groups: key code, letter count, then that many
				// characters; groups for keys not pressed are skipped by count.
				int[] keyMap = Resources.getInts(156);
				int i = 0;
				while (keyMap != null && i < keyMap.length) {
					int code = keyMap[i++];
					int count = keyMap[i++];
					if (!isKeyPressed(code)) {
						i += count;
						continue;
					}
					// A repeat is the same key again with more than one letter, and not code 64.
					repeat = lastKey == code && count > 1 && code != 64;
					if (code == 32768) {
						key = '\u00a7';
					} else {
						int length = TextMetrics.getString(111) == null ? 0 : TextMetrics.getString(111).length();
						int limit = inputLimit == -1 ? 100000 : inputLimit;
						if (length <= limit) {
							// A repeat within 2000 ms moves to the next letter and wraps: a
							// three-letter group gives a, b, c, a. A late repeat starts over as a
							// new letter.
							if (repeat) {
								if (now - lastKeyTime <= 2000L) {
									if (letterIndex + 1 < count) {
										letterIndex++;
									} else {
										letterIndex = 0;
									}
								} else {
									letterIndex = 0;
									repeat = false;
								}
							} else {
								letterIndex = 0;
							}
							key = (char) keyMap[i + letterIndex];
							if (length >= limit && !repeat) {
								key = '^';
							}
						}
					}
					// After a delete or a refused character the time is zeroed, so the next press
					// never counts as a repeat.
					lastKeyTime = key != '\u00a7' && key != '^' ? now : 0L;
					lastKey = code;
					break;
				}
				// A repeat sets bit 24 as the replace flag; the low byte carries the character,
				// and 0 becomes the '^' no-character value.
				int packed = repeat ? key + 16777216 : key;
				boolean replace = packed >> 24 != 0;
				char c;
				if ((c = (char) (packed & 0xff)) == '\0') {
					c = '^';
				}
				int length = TextMetrics.getString(111) == null ? 0 : TextMetrics.getString(111).length();
				int limit = inputLimit == -1 ? 100000 : inputLimit;
				if (c != '\u00a7' && length >= limit) {
					c = '^';
				} else {
					// Outside chat mode, letters become upper case and the listed punctuation is
					// refused.
					if (filtered) {
						char[] symbols = {'.', ',', '?', '!', '"', '\'', '-', '(', ')', '@', '/', ':', ';', '+', '&', '%',
								'*', '=', '<', '>', '$', '#'};
						char upper = Character.toUpperCase(c);
						for (int s = 0; s < symbols.length && upper != '^'; s++) {
							if (upper == symbols[s]) {
								upper = '^';
							}
						}
						c = upper;
					}
					// Only input that is not refused for length reaches onTextInput.
					onTextInput();
				}
				if (c != '^') {
					String text = TextMetrics.getString(111);
					if (textCaret < 0) {
						textCaret = 0;
					} else if (text != null && textCaret > text.length()) {
						textCaret = text.length();
					}
					String updated;
					// Delete removes the character before the caret, or the last one when the
					// caret is at the end, and moves the caret back.
					if (c == '\u00a7') {
						if (text == null) {
							updated = "";
						} else {
							int len = text.length();
							if (textCaret >= len && textCaret > 0 && len > 0) {
								updated = text.substring(0, len - 1);
							} else if (textCaret > 0 && len > 0) {
								updated = text.substring(0, textCaret - 1) + text.substring(textCaret, len);
							} else {
								updated = text;
							}
						}
						if (textCaret - 1 >= 0) {
							textCaret--;
						}
					} else if (!replace) {
						// A new letter is inserted at the caret, which then moves past it.
						if (text != null && text.length() != 0) {
							if (textCaret >= text.length()) {
								updated = text + c;
							} else {
								updated = text.substring(0, textCaret) + c + text.substring(textCaret, text.length());
							}
						} else {
							updated = "" + c;
						}
						textCaret++;
					} else if (text != null && text.length() != 0) {
						// A repeat overwrites the character before the caret, the letter placed by
						// the previous press, and leaves the caret where it is.
						if (textCaret >= text.length()) {
							updated = text.substring(0, text.length() - 1) + c;
						} else if (textCaret > 0) {
							updated = text.substring(0, textCaret - 1) + c + text.substring(textCaret, text.length());
						} else {
							updated = text;
						}
					} else {
						updated = "" + c;
					}
					TextMetrics.setString(111, updated);
					// Command 22 follows every change of the text.
					handleCommand(22);
				} else if (left) {
					// Left and right move the caret and end any multi-tap repeat.
					if (textCaret > 0) {
						textCaret--;
					}
					lastKey = 0;
					lastKeyTime = 0L;
				} else if (right) {
					String text = TextMetrics.getString(111);
					int len = text == null ? 0 : text.length();
					if (textCaret < len) {
						textCaret++;
					}
					lastKey = 0;
					lastKeyTime = 0L;
				}
			}
		}

		// An observer away from the table form only updates forms.
		if (isObserver() && getFormId() != 41) {
			updateForms();
			return;
		}

		// A pending animation is stepped before navigation reads input.
		if (hasPending()) updateAnimation();

		if (flashTimer > 0) flashTimer--;

		if (isAtTable()) {
			// handleNavigation returns the seat to follow. In the showdown only the scroll easing
			// runs; otherwise the table scrolls to that seat unless a manual move happened less
			// than a second ago.
			int scr = handleNavigation();
			int k = engine.getPhase();
			if (isShowdown() || isShowdownOver()) {
				updateScroll();
			} else if (scr > -1 || k == 0) {
				if (scr > -1) {
					boolean held = true;
					if (holdStart > 0) {
						if (System.currentTimeMillis() - holdStart < 1000) {
							held = false;
						} else {
							holdStart = 0;
						}
					}
					if (held) scrollToSlot(scr);
				}
				updateScroll();
			} else if (k == 2 || k == 3 || k == 4 || k == 5) {
				updateScroll();
			}
		} else if (formId == 34 && !isListLocked() && (session == null || !session.isBusy())) {
			// Tabs 0..2 on form 34 wrap at both ends.
			if (isRightPressed()) {
				int sel = getTab();
				setTab(sel < 2 ? sel + 1 : 0);
			} else if (isLeftPressed()) {
				int sel = getTab();
				setTab(sel > 0 ? sel - 1 : 2);
			}
		}

		// slide the intro panels in one after another
		if (cursorColumn > -1) {
			int k = engine.getPhase();
			if (slideSpeed > 0) {
				// Fixed point with 8 fraction bits; each tick removes a quarter, so 240 goes to
				// 180, 135, 101 and on down to 0.
				int value = slideSpeed << 8;
				int step;
				if (value != 0 && (step = -value >> 2) != 0) {
					value += step;
				}
				slideSpeed = value >> 8;
				// The reveal ends when the slide stops on the last column of the current phase.
				if (slideSpeed <= 0 && ((k == 3 && cursorColumn >= 2) || (k == 4 && cursorColumn >= 3) || (k == 5 && cursorColumn >= 4))) {
					finishIntro();
					return;
				}
			} else {
				// Otherwise the next column starts a new full-width slide, and outside phases 3 to
				// 5 the reveal is dropped.
				int next = cursorColumn + 1;
				if ((k == 3 && next > 2) || (k == 4 && next > 3) || (k == 5 && next > 4)) {
					next = -1;
				}
				slideSpeed = getScreenWidth();
				if (k == 3 || k == 4 || k == 5) {
					cursorColumn = next;
					return;
				}
				cursorColumn = -1;
			}
		}
	}

	/**
	 * Handles keys in three modes: sub-menu navigation, seat choosing, and play (showdown paging,
	 * table scrolling or action selection). Returns the seat the table should follow.
	 */
	private int handleNavigation() {
		Player local = Player.getLocal();
		int seat;
		if (inSubMenu) {
			// Rows stack upward from the soft button, so up increases cursorRow.
			if (isUpPressed()) {
				int maxIdx = getRowCount() - 1;
				if (cursorRow < maxIdx) {
					cursorRow++;
				}
			} else if (isDownPressed()) {
				// Down at the bottom row closes the sub-menu.
				if (cursorRow > 0) {
					cursorRow--;
				} else {
					inSubMenu = false;
				}
			} else if (isFirePressed()) {
				clearKeys();
				invalidate();
				editMode = 0;
				// The chosen row's text id picks the command; parameters are packed above bit 10.
				switch (Resources.lookup(161, 0, mapRow(cursorRow))) {
					case 31:
						invalidate();
						handleCommand(17 | 20 << 10);
						break;
					case 90:
						editMode = 3;
						handleCommand(47 | 0 << 10);
						break;
					case 106:
						editMode = 1;
						handleCommand(56 | 0 << 10);
						break;
					case 108:
						if (isObserver() && session.getTournament().isRunning()) {
							handleCommand(17 | 50 << 10);
							break;
						}
						handleCommand(17 | 49 << 10);
						break;
					case 176:
						handleCommand(43 | 0 << 10);
						inSubMenu = false;
						cursorRow = 0;
						break;
					case 196:
						editMode = 2;
						handleCommand(61 | 0 << 10);
						break;
					default:
						break;
				}
				// Any sub-menu activation then enables options 1 to 6 through setMode.
				setMode(6);
			}
			seat = getCurrentSlot();
		} else {
			if (engine.isChoosingSeat()) {
				if (isLeftPressed()) {
					engine.moveSeatCursor(-1);
				} else if (isRightPressed()) {
					engine.moveSeatCursor(1);
				} else if (isFirePressed()) {
					takeSeat();
				}
				seat = Player.getLocal().getSeat();
			} else {
				seat = getCurrentSlot();
				// A viewer without a turn seat follows the first occupied seat.
				if (seat < 0 && isViewer()) {
					for (int k = 0; k < 8; k++) {
						if (Player.getAt(k) != null) {
							seat = k;
							break;
						}
					}
				}
				// When the local player cannot act, the slider is reset; in the showdown, fire
				// advances and up and down page the results, otherwise left and right scroll the
				// table.
				if (local == null || isViewer() || engine.getTurnSeat() != local.getSeat() || menuItems == null || menuItems.length <= 0 || engine.isActionSent()) {
					selectDefaultAction(true);
					if (local != null) {
						if (isShowdown()) {
							if (isFirePressed()) {
								clearKeys();
								invalidate();
								advanceShowdown();
							} else if (isUpPressed()) {
								if (canScroll(true)) {
									pageIndex--;
								}
							} else if (isDownPressed()) {
								if (canScroll(false)) {
									pageIndex++;
								}
							}
						} else {
							boolean menuMoveLeft = isLeftPressed();
							boolean menuMoveRight = isRightPressed();
							if (menuMoveLeft || menuMoveRight) {
								moveCursor(menuMoveLeft);
							}
						}
					}
				} else {
					// Up and down move the selection, or while composing a raise they change the
					// amount by the focused column's step within the limits: step 50 at 200 with
					// maximum 220 leaves the amount alone.
					if (selectedIndex > menuItems.length - 1) {
						selectDefaultAction(false);
					}
					int count = menuItems.length;
					boolean raising = selectedIndex > -1 && menuItems[selectedIndex] == 21;
					boolean adjusting = raising && focusSlot > -1;
					if (isUpPressed()) {
						if (adjusting) {
							if (focusSlot > 0 && focusSlot < 4) {
								int step = Limits.raiseSteps[rangeSteps == null ? 0 : rangeSteps[focusSlot - 1]];
								if (amountValue + step <= getMaxRaise()) {
									amountValue += step;
								}
							}
						} else if (selectedIndex < count - 1) {
							selectedIndex++;
						}
					} else if (isDownPressed()) {
						if (adjusting) {
							if (focusSlot > 0 && focusSlot < 4) {
								int step = Limits.raiseSteps[rangeSteps == null ? 0 : rangeSteps[focusSlot - 1]];
								if (amountValue - step >= engine.getMinRaise()) {
									amountValue -= step;
								}
							}
						} else if (selectedIndex > 0) {
							selectedIndex--;
						}
					} else if (isLeftPressed()) {
						// Left and right on raise move focus between -1 and 4: column 0 loads the
						// minimum raise, column 4 the maximum, -1 clears the amount. A fixed range
						// always sets the minimum and keeps focus at -1.
						if (raising) {
							if (rangeSteps != null && rangeSteps[0] < 0) {
								focusSlot = -1;
								amountValue = engine.getMinRaise();
							} else if (focusSlot > -1) {
								focusSlot--;
								if (focusSlot == 0) {
									amountValue = engine.getMinRaise();
								} else if (focusSlot == -1) {
									amountValue = 0;
								}
							}
						} else {
							moveCursor(true);
						}
					} else if (isRightPressed()) {
						if (raising) {
							if (rangeSteps != null && rangeSteps[0] < 0) {
								focusSlot = -1;
								amountValue = engine.getMinRaise();
							} else if (focusSlot < 4) {
								focusSlot++;
								if (focusSlot == 0) {
									amountValue = engine.getMinRaise();
								} else if (focusSlot == 4) {
									amountValue = getMaxRaise();
								}
							}
						} else {
							moveCursor(false);
						}
					} else if (isFirePressed()) {
						int index = selectedIndex;
						if (index >= 0 && index < menuItems.length) {
							switch (menuItems[index]) {
								case 19:
									check();
									break;
								case 20:
									call();
									break;
								case 21: {
									// Raise is sent only for a fixed range or a focused slider,
									// outside the showdown and sub-menu; a fixed range sends the
									// minimum raise.
									boolean raiseChosen = menuItems[index] == 21;
									boolean confirm = rangeSteps != null && rangeSteps[0] < 0;
									boolean act = raiseChosen && (confirm || focusSlot > -1 && isAdjustingRaise());
									if (act && !isShowdown() && !isShowdownOver() && !inSubMenu) {
										long amount = amountValue;
										if (confirm) {
											amount = engine.getMinRaise();
										}
										raise(amount);
									}
									break;
								}
								case 22:
									allIn();
									break;
								case 31:
									fold();
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		return seat;
	}

	private int getCurrentSlot() {
		return engine.getTurnSeat();
	}

	private void moveCursor(boolean back) {
		int margin = (Resources.getWidth(8) - Resources.getWidth(131)) / 2;
		holdStart = System.currentTimeMillis();
		if (back) {
			// Going back, seats are checked from 7 downward for the first one whose box starts
			// left of the screen.
			for (int j = 7; j > -1; j--) {
				if (slotX[j] + margin + scrollOffset2 < 0) {
					scrollToSlot(j);
					return;
				}
			}
			return;
		}
		Rect bounds = getBounds();
		int screenW = bounds.getWidth();
		// Going forward, seats are checked from 0 upward for the first one whose box ends past the
		// right edge.
		int slotW = Resources.getWidth(8) + margin * -2;
		for (int j = 0; j < 8; j++) {
			if (slotX[j] + margin + slotW + scrollOffset2 > screenW) {
				scrollToSlot(j);
				return;
			}
		}
	}

	public final void updateState() {
		int formId = getFormId();
		// On the listed forms, except the input forms 46 and 47, the clear key is turned into
		// command key 131072 and normal handling is skipped.
		if ((Session.getInstance() == null || !Session.getInstance().isBusy())
				&& (formId == 39 || formId == 40 || formId == 38 || formId == 58 || formId == 61 || formId == 18 || formId == 49 || formId == 17 || formId == 55 || formId == 56 || formId == 51 || formId == 52 || formId == 34 || formId == 47 || formId == 46)
				&& isClearPressed() && !(formId == 47 || formId == 46)) {
			clearKeys();
			invalidate();
			sendCommandKey(131072);
			return;
		}

		super.updateState();
		// After super, state 11 closes input on form 46; state 13 closes input on 46 and 47, shows
		// the focused player on 43 and 44 in session state 9, and pages list 9 on 35 and 54
		// without a touch screen.
		switch (getState()) {
			case 11:
				if (formId == 46) {
					closeInput();
				}
				break;
			case 13:
				if (formId == 46 || formId == 47) {
					closeInput();
					return;
				}
				if (formId == 43 || formId == 44) {
					if (session.getState() == 9 && getFocusedItem() != null) {
						showPlayer(getFocusedItem().getPlayerId());
						return;
					}
				} else if (formId == 35 || formId == 54) {
					if (!GameScreen.hasTouchScreen()) {
						if (isRightPressed()) {
							scrollItems(1, getForm().findList(9).getChildCount());
							return;
						}
						if (isLeftPressed()) {
							scrollItems(-1, getForm().findList(9).getChildCount());
							return;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * For guests, rows after the first move up by two (1 becomes 3). For viewers, rows 1, 2 and 3
	 * become 2, 3 and 4.
	 */
	private int mapRow(int idx) {
		if (session.isGuest() && idx > 0) {
			return idx + 3 - 1;
		}
		if (isViewer()) {
			if (idx > 0) {
				if (idx == 3) {
					return 4;
				}
				return idx + 1;
			}
			return idx;
		}
		return idx;
	}

	protected final void selectItem(Widget w) {
		// Types 33 and 36 switch colour on selection, going back to the colour given to new items
		// in onFormCreated when deselected.
		if (w.getType() == 33 || w.getType() == 36) {
			w.setColor(-1878903452);
		}
		super.selectItem(w);
	}

	protected final void deselectItem(Widget w) {
		if (w.getType() == 33 || w.getType() == 36) {
			w.setColor(-1878975434);
		}
		super.deselectItem(w);
	}

	protected final void selectDefault(Widget w) {
		selectItem(w.findByType(40));
	}

	protected final void onFireKey() {
		// Nothing happens while the session is busy.
		if (Session.getInstance() != null && Session.getInstance().isBusy()) return;
		if (getFormId() == 41 && getState() == 14) {
			if (!isShowdown() && !isShowdownOver()) {
				// Soft key 262144 either sends the composed raise or toggles the sub-menu; key
				// 131072 makes a folded guest who may join take a seat.
				if (isCommandPressed(262144)) {
					if (!inSubMenu && isAdjustingRaise()) {
						raise(amountValue);
					} else {
						cursorRow = 0;
						inSubMenu = !inSubMenu;
					}
				} else if (isCommandPressed(131072) && Player.getLocal() != null && Player.getLocal().getStatus() == 8
						&& session != null && session.isGuest() && session.canJoin()) {
					cursorRow = 0;
					inSubMenu = false;
					session.join();
				}
			} else {
				if (isCommandPressed(131072)) {
					if (isShowdown()) advanceShowdown();
				} else if (isCommandPressed(262144)) {
					cursorRow = 0;
					inSubMenu = !inSubMenu;
				}
			}
		}
		super.onFireKey();
	}

	protected final void scrollToSlot(int idx) {
		int margin = (Resources.getWidth(8) - Resources.getWidth(131)) / 2;
		int left = slotX[idx] + margin;
		int w = Resources.getWidth(8) + margin * -2;
		int right = left + w;
		Rect bounds = getBounds();
		int screenW = bounds.getWidth();
		// During play the scroll moves only as far as needed to bring the seat box on screen,
		// checking the left edge first.
		if (!engine.isChoosingSeat()) {
			if (left + scrollOffset2 < 0) {
				scrollOffset2 = -left;
				return;
			}
			if (right + scrollOffset2 > screenW) {
				scrollOffset2 = -(right - screenW);
				return;
			}
		} else {
			// center the slot, limited to the overhang of the table image
			int maxOffset = Resources.getWidth(58) - screenW;
			// Example: a 300-pixel table on a 240-pixel screen allows 30 pixels either way, so a
			// centring offset of -50 is clamped to -30.
			int margin2;
			if (maxOffset < 0) {
				margin2 = 0;
			} else {
				margin2 = maxOffset >> 1;
			}
			int center = -(left - (screenW >> 1) + (w >> 1));
			if (Math.abs(center) > margin2) {
				scrollOffset2 = center > 0 ? margin2 : -margin2;
				return;
			}
			scrollOffset2 = center;
		}
	}

	public final void setOption(int value) {
		engine.setOption((byte) value);
	}

	public final void handleCommand(int action) {
		// The low 10 bits select the case, and the bits above carry the parameter.
		switch (action & 0x3ff) {
			case 18: {
				// Without a previous form, back becomes command 63.
				if (getPreviousForm(getFormId()) == -1) {
					handleCommand(63 | 0 << 10);
					return;
				}
				super.handleCommand(action);
				return;
			}
			case 44:
				openForm(0);
				return;
			case 45:
				// If the first field's text equals string 301, the mode-3 form opens instead of
				// the form being submitted.
				if (getFormId() == 45 && TextMetrics.getString(getForm().getChild(1).getChild(0).getItemId()).equals(TextMetrics.getString(301))) {
					openForm(3);
					return;
				}
				session.getMessenger().submitForm();
				return;
			case 55:
				// The parameter names the form that cancel returns to.
				returnForm = action >> 10;
				openForm(2);
				return;
			case 56: {
				// Parameter 0 means no target, stored as -1.
				int target = action >> 10;
				editIndex = target != 0 ? target : -1;
				TextMetrics.setString(132, "");
				showForm(47);
				return;
			}
			case 57:
				// Submit follows formMode: 3 submits and reruns command 45, 0 shows form 45 and
				// submits, 2 runs command 50, 1 sends non-empty chat text.
				editing = false;
				if (formMode == 3) {
					submitText(0, TextMetrics.getString(111));
					handleCommand(45);
					return;
				}
				if (formMode == 0) {
					showForm(45);
					submitText(0, TextMetrics.getString(111));
					return;
				}
				if (formMode == 2) {
					handleCommand(50);
					return;
				}
				if (formMode == 1) {
					// Chat goes to the table in edit mode 1, to seat editIndex in mode 2, else to
					// the roster entry at editIndex; the text is cleared after sending.
					String mv = TextMetrics.getString(111);
					if (mv != null && mv.length() > 0) {
						int toPage = editMode != 1 ? editIndex : -1;
						Session current = Session.getInstance();
						if (current != null) {
							if (editMode == 1) {
								current.getMessenger().sendToTable(mv);
							} else if (editMode == 2) {
								current.getMessenger().sendToSeat(toPage, mv);
							} else {
								current.getMessenger().sendToPlayer(getRoster().getEntry(toPage), mv);
							}
							TextMetrics.setString(111, "");
						}
					}
					return;
				}
				break;
			case 58:
				// Cancel returns to form 45 in modes 0 and 3, to returnForm in mode 2, and to form
				// 47 in mode 1.
				if (formMode != 0 && formMode != 3) {
					if (formMode == 2) {
						showForm(returnForm);
						return;
					}
					if (formMode == 1) {
						showForm(47);
						return;
					}
					break;
				}
				showForm(45);
				return;
			case 59:
				openForm(1);
				return;
			case 60:
				// With an edit mode set, goes back to the table form and state 14; otherwise form
				// 32 opens.
				if (editMode != 0) {
					showForm(41);
					if (getState() != 14) {
						setState(14);
						return;
					}
					break;
				}
				showForm(32);
				return;
			case 61:
				showForm(48);
				return;
			case 62:
				// Re-dispatches the focused item's own command, such as the player items built for
				// form 48.
				handleCommand(getFocusedItem().getCommand());
				return;
			default:
				super.handleCommand(action);
				break;
		}
	}

	public final void onEnter() {
		super.onEnter();
		if (getFormId() != 47) {
			showHint = true;
		}
	}

	public final void paintInputBox(Graphics g) {
		Widget title = getForm().findById(18);
		Rect zb = title.bounds;
		Widget box = getForm().findById(58);
		int startY = zb.bottom + box.getOffsetY();
		int imgW = box.bounds.getWidth();
		int imgH = box.bounds.getHeight();
		int cx = (getBounds().getWidth() - imgW) / 2;
		int cy = startY + 9;
		int color = g.getColor();
		g.setColor(-16777216);
		// A black 260 x 130 box is drawn 9 pixels below the box's top, then the frame is drawn
		// with a clip inset by 8 pixels.
		g.fillRect(cx, cy, 260, 130);
		cy -= 9;
		g.setColor(color);
		g.saveClip();
		g.setClip(cx + 8, cy + 8, imgW - 16, imgH - 16);
		drawFrame(g, cx, cy, imgW, imgH, 8, 8, -256, -1, 1);
		g.restoreClip();
	}

	/**
	 * Slide distance of the tier images in 1/1024-pixel units: a 240-pixel screen gives 260 << 10
	 * = 266240.
	 */
	private int getScrollWidth() {
		return getBounds().getWidth() + 20 << 10;
	}

	/**
	 * Stores the direction and the outgoing index, then restarts the slide at the full distance.
	 */
	protected final void scrollItems(int direction, int count) {
		slideRight = direction > 0;
		previousIndex = getSelectedItemIndex();
		super.scrollItems(direction, count);
		scrollRemaining = getScrollWidth();
	}

	public final void paintTierBackground(Graphics g, Widget w) {
		if (w == null) return;
		int screenW = getBounds().getWidth();
		int midX = screenW >> 1;
		int topY = w.getParent().findById(18).bounds.bottom;
		int bottomY = w.getParent().findById(20).bounds.top;
		int areaH = bottomY - topY;
		g.saveClip();
		g.setClip(0, topY, screenW, areaH);
		paintTable(g, true);
		// The tier image sits one sixteenth of the way down the area between widgets 18 and 20.
		g.drawImage(GameScreen.getTierImage(currentTier), midX, topY + (areaH >> 4), 17);
		g.restoreClip();
		if (messageOffset > 0 || messageHeight > 0) {
			paintMessage(g);
		}
	}

	public final void paintTierInfo(Graphics g, Widget list) {
		if (list != null && list.getChildCount() > 0) {
			int count = list.getChildCount();
			if (list != null && count > 0) {
				boolean running = session.getTournament().isRunning();
				int tip = running ? session.getTournament().getLevel() : -1;
				int width = getBounds().getWidth();
				int rc = width;
				int cellW = width - 4;
				int topY = list.getParent().findById(18).bounds.bottom;
				int botY = list.getParent().findById(20).bounds.top;
				int scrollH = botY - topY;
				// Each paint removes a quarter of the remaining distance, at least 2048 units (2
				// pixels): 266240 goes to 199680, then 149760.
				if (scrollRemaining != 0 && scrollRemaining > 0) {
					int spin = scrollRemaining >> 2;
					if (spin < 2048) spin = 2048;
					scrollRemaining -= spin;
					if (scrollRemaining < 0) scrollRemaining = 0;
				}
				int cx = width >> 1;
				int idx = getSelectedItemIndex();
				HintItem hi;
				if (idx > -1 && idx < count && list != null && (hi = (HintItem) list.getChild(idx)) != null) {
					String text = hi.getValue();
					int img0 = GameScreen.getTierImage(idx);
					int img1 = GameScreen.getTierImage(previousIndex);
					int imgH = Resources.getHeight(img0);
					int blockH = imgH + 10 + 45;
					int imgY = topY + (scrollH - blockH >> 1);
					int tipY = imgY + blockH - 45;
					// Arrows appear only before the tournament runs and without a touch screen,
					// with different images at the first and last item.
					if (!running && !GameScreen.hasTouchScreen()) {
						int topCy = imgY + (imgH >> 1);
						int edgeMargin = Resources.getWidth(7);
						g.drawImage(idx == 0 ? 15 : 7, 0 + (edgeMargin >> 1), topCy, 3);
						g.drawImage(idx == count - 1 ? 65 : 98, rc - (edgeMargin >> 1), topCy, 3);
					}
					// the previous tier image slides out while the new one slides in
					int scrollDist = getScrollWidth();
					// The new image approaches from the side of travel while the old one leaves
					// the other way; at the start the old image is centred and the new one is 260
					// pixels away.
					int travelX = slideRight ? scrollRemaining >> 10 : -(scrollRemaining >> 10);
					g.drawImage(img1, cx - (slideRight ? scrollDist - scrollRemaining >> 10 : -(scrollDist - scrollRemaining) >> 10), imgY, 17);
					g.drawImage(img0, cx + travelX, imgY, 17);
					int prevColor = g.getColor();
					g.setColor(-16766134);
					g.fillRect(cx - 110, tipY, 220, 45);
					g.setColor(prevColor);
					// Before the tournament runs only the item text is shown; while running,
					// string 97, the current level's name and the item text fill three lines.
					if (!running) {
						TextMetrics.setString(130, text);
						GameScreen.drawText(3, g, 130, list.getTextFont(), cx, tipY + 22, 3, cellW, true);
						return;
					}
					int lineH = TextMetrics.getFontHeight(g.getFont()) + 2;
					int linesY = tipY + (45 - (lineH * 3 - 2)) / 2;
					TextMetrics.setString(130, TextMetrics.getString(97));
					GameScreen.drawText(3, g, 130, list.getTextFont(), cx, linesY, 17, cellW, true);
					TextMetrics.setString(130, TextMetrics.getString(Resources.lookup(150, tip, 0)));
					GameScreen.drawText(3, g, 130, list.getTextFont(), cx, linesY + lineH, 17, cellW, true);
					TextMetrics.setString(130, text);
					GameScreen.drawText(3, g, 130, list.getTextFont(), cx, linesY + (lineH << 1), 17, cellW, true);
				}
			}
		}
	}

	/**
	 * Four rows by default, two for guests, one while choosing a seat; the last matching rule
	 * wins.
	 */
	private int getRowCount() {
		boolean nameSet = session.isGuest();
		boolean sub = isViewer();
		boolean playing = engine.isChoosingSeat();
		int rows = 4;
		if (sub) {
			rows = 4;
		}
		if (nameSet) {
			rows = 2;
		}
		if (playing) {
			rows = 1;
		}
		return rows;
	}

	/**
	 * Loads the title and start text into slots 110 and 111 and sets the length limit for the
	 * chosen mode.
	 */
	private void openForm(int mode) {
		formMode = mode;
		if (formMode == 0 || formMode == 3) {
			inputLimit = 12;
			Hashtable form = session.getMessenger().getFormData();
			String title = (String) form.get("form_title");
			if (formMode == 3) {
				title = TextMetrics.getString(321);
			}
			Vector sections = (Vector) form.get("form_fields");
			Hashtable fields = (Hashtable) sections.elementAt(0);
			String value = (String) fields.get("$default");
			if (value == null) value = "";
			TextMetrics.setString(110, title);
			TextMetrics.setString(111, value);
			showForm(46);
		} else if (formMode == 2) {
			// Mode 2 starts from the value of item 54 and pushes the input form, so cancel can
			// return.
			inputLimit = 20;
			HintItem name = (HintItem) getForm().findById(54);
			String value = "";
			if (name != null && name.getValue() != null) {
				value = name.getValue();
			}
			TextMetrics.setString(110, TextMetrics.getString(167));
			TextMetrics.setString(111, value);
			pushForm(46);
		} else if (formMode == 1) {
			// Mode 1 clears the text and shows no form itself.
			inputLimit = 15;
			TextMetrics.setString(110, TextMetrics.getString(167));
			TextMetrics.setString(111, "");
		}
	}

	public final void onEvent(GameEvent event) {
		if (event.getType() == GameEvent.HAND) {
			showPanel = false;
		}
		super.onEvent(event);
	}

	/**
	 * The joining hint (153) is hidden when the engine still reports phase 0 and the new phase
	 * differs; otherwise setMessage, which acts only on phase 0.
	 */
	protected final void onPhaseChanged(int phase) {
		if (engine.getPhase() == 0 && phase != 0 && messageId == 153) {
			messageHeight = 0;
		} else {
			setMessage(phase);
		}
		super.onPhaseChanged(phase);
	}

	// eases the table scroll towards its target
	private void updateScroll() {
		// Moves a third of the remaining distance per tick, at least one pixel, and freezes while
		// the session waits: 0 toward -90 goes -30, -50, -63.
		if (session == null || !session.isWaiting()) {
			int current = scrollX;
			int target = scrollOffset2;
			if (current != target) {
				int step = (target - current) / 3;
				if (step == 0) {
					step = target > current ? 1 : -1;
				}
				current += step;
			}
			scrollX = current;
		}
	}

	public final void onActionFinished(int seat, int type) {
		actionStart = 0;
		if (type == 3) {
			Player player = Player.getAt(seat);
			if (player != null) {
				player.setCard(0, (byte) 0);
				player.setCard(1, (byte) 0);
			}
		}
		// After any action the moving-card and moving-chip offsets return to 0; a fold (type 3)
		// first empties that seat's cards.
		slotOffsets[19] = 0;
		slotOffsets[18] = 0;
		slotOffsets[17] = 0;
		slotOffsets[16] = 0;
		if (showPanel) endShowdown();
	}

	public final void stopAnimation() {
		if (hasPending()) {
			finishAnimation(pendingCode, pendingType);
		}
	}

	/**
	 * Any running animation is finished first, so only one is pending at a time.
	 */
	public final void startAnimation(int key, int type, long start, long duration) {
		if (pendingType != 0) {
			finishAnimation(pendingCode, pendingType);
		}
		super.startAnimation(key, type, start, duration);
	}

	public final void onActionStarted(int code, int type) {
		actionStart = currentTime();
		beginAction(type, code);
		slotOffsets[18] = 0;
		slotOffsets[19] = 0;
		slotOffsets[17] = 0;
		slotOffsets[16] = 0;
		// Action types 3 to 8 scroll the view to the acting seat and stamp holdStart, keeping the
		// automatic turn scroll away for a second.
		if (type == 3 || type == 4 || type == 5 || type == 6 || type == 7 || type == 8) {
			holdStart = System.currentTimeMillis();
			scrollToSlot(code);
		}
		// Chip action types record the amount in flight.
		if (type == 1 || type == 2 || type == 5 || type == 6 || type == 7) {
			movingChips = pendingValue;
		} else if (type == 3) {
			Player cur = Player.getLocal();
			if (cur != null && code == cur.getSeat() && Player.getLocal().getCards() != null) {
				byte[] cards = Player.getLocal().getCards();
				// A local fold saves both cards before onActionFinished empties them.
				foldedCards = ((cards[0] & 255) << 8) + (cards[1] & 255);
			}
		}
	}

	public final void updateAnimation() {
		long t = currentTime();
		switch (pendingType) {
			// Chip animations set the chip offset to the pot gauge and finish at once.
			case 1:
			case 2:
			case 5:
			case 6:
			case 7: {
				chipX(pendingCode);
				chipY(pendingCode);
				int gx = getGaugeX();
				int gy = getGaugeY();
				slotOffsets[19] = gy;
				slotOffsets[18] = gx;
				finishAnimation(pendingCode, pendingType);
				break;
			}
			// A card animation sets its offset below the centre of the screen and finishes at
			// once.
			case 3: {
				int ox = getBounds().getWidth() - scaledGap() >> 1;
				int oy = getScreenHeight() + 10;
				slotOffsets[16] = ox;
				slotOffsets[17] = oy;
				finishAnimation(pendingCode, pendingType);
				return;
			}
			case 4: {
				// Type 4 finishes 2000 ms after the action started.
				if (t - actionStart >= 2000) {
					finishAnimation(pendingCode, pendingType);
					return;
				}
				break;
			}
			case 8: {
				// deal cards one seat after another, starting left of the dealer
				boolean allDealt = true;
				// Cards start from below the screen at the table centre.
				int ox = panelRight + (Resources.getWidth(58) - Resources.getWidth(4) >> 1);
				int oy = getScreenHeight() + Resources.getHeight(4);
				// Dealing starts at the seat left of the dealer and moves round all eight seats.
				int num = (engine.getDealerSeat() + 1) % 8;
				for (int k = 0; k < 8; k++) {
					int idx = (k + num) % 8;
					// The k-th seat after the dealer may start once k * 200 ms have passed since
					// dealStart; starting moves its bit from pendingMask to doneMask.
					if ((pendingMask & (1 << idx)) != 0 && (doneMask & (1 << idx)) == 0 && currentTime() - dealStart >= k * 200) {
						doneMask = (short)(doneMask | (1 << idx));
						pendingMask = (short)(pendingMask & (~(1 << idx)));
					}
					// allDealt stays true only while each seat in flight has one card left.
					if ((doneMask & (1 << idx)) != 0) {
						boolean lastCard = Player.getAt(idx) != null && Player.getAt(idx).getPendingCards() == 1;
						if (!lastCard) {
							allDealt = false;
						}
						int offX = slotOffsets[idx << 1];
						int offY = slotOffsets[(idx << 1) + 1];
						int targetX = slotXFor(idx, lastCard) - scrollX;
						int targetY = slotYFor(idx, lastCard);
						int currentY = oy + offY;
						int dx = targetX - ox;
						int dy = targetY - oy;
						// A card is placed at its target in one step; when a later call finds it
						// there, the seat's in-flight bit is cleared.
						if (currentY == targetY && offX == dx) {
							doneMask = (short)(doneMask & (~(1 << idx)));
						} else {
							slotOffsets[idx << 1] = dx;
							slotOffsets[(idx << 1) + 1] = dy;
						}
					}
				}
				// With nothing in flight, either the deal ends and pending counts are cleared, or
				// every seat with cards left gives up one more and a new round is timed from now.
				if (doneMask == 0) {
					if (allDealt) {
						finishAnimation(pendingCode, pendingType);
						dealt = true;
						for (int i = 0; i < 8; i++) {
							int idx = (num + i) % 8;
							Player slot = Player.getAt(idx);
							if (slot != null && slot.isPlaying() && slot.getPendingCards() > 0) {
								slot.setPendingCards(0);
							}
						}
						break;
					}
					for (int i = 0; i < 8; i++) {
						int idx = (num + i) % 8;
						Player slot = Player.getAt(idx);
						if (slot != null && slot.isPlaying() && slot.getPendingCards() > 0) {
							slot.setPendingCards(slot.getPendingCards() - 1);
							pendingMask = (short)(pendingMask | (1 << idx));
						}
						slotOffsets[idx << 1] = 0;
						slotOffsets[(idx << 1) + 1] = 0;
					}
					dealStart = currentTime();
				}
				return;
			}
			default:
				break;
		}
	}

	protected final void dealCards(int round) {
		for (int i = 0; i < 8; i++) {
			slotOffsets[i << 1] = 0;
			slotOffsets[(i << 1) + 1] = 0;
			doneMask = 0;
			pendingMask = 0;
		}
		// scanFirst is the lowest seat with pending cards, used as the animation key.
		int scanFirst = -1;
		for (int i = 0; i < 8; i++) {
			Player slot = Player.getAt(i);
			if (slot != null && slot.isPlaying() && slot.getPendingCards() > 0) {
				pendingMask = (short)(pendingMask | (1 << i));
				if (scanFirst < 0) {
					scanFirst = i;
				}
			}
		}
		// Only bits 0..7 can be set, so the short is positive whenever any seat has cards to deal.
		if (pendingMask > 0) {
			dealt = false;
			startAnimation(scanFirst < 0 ? 0 : scanFirst, 8, 0L, 0L);
			return;
		}
		dealt = true;
	}

	private boolean isMovingChips() {
		int t = pendingType;
		return t == 1 || t == 2 || t == 5 || t == 6 || t == 7;
	}

	/**
	 * Chips sit just right of the seat label, one pixel past scaledGap.
	 */
	private int chipX(int slot) {
		return scrollX + slotLabelX[slot] + scaledGap() + 1;
	}

	/**
	 * Chips sit below the seat row by the height of image 4.
	 */
	private int chipY(int slot) {
		return panelBottom + rowHeights[slot] + Resources.getHeight(4);
	}

	protected final boolean isAtTable() {
		return getFormId() == 41;
	}

	/**
	 * Leaving the table form in state 14 shows form 13 before the usual back handling.
	 */
	public final void goBack() {
		int mode = getState();
		int formId = getFormId();
		if (mode == 14 && formId == 41) {
			showForm(13);
		}
		super.goBack();
	}
}
