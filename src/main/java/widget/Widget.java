/*
 * Builds trees of drawable boxes from key=value resource lines, then lays them out top-down and
 * paints them. read overwrites only the properties a line names, so lines can be layered on one
 * widget. place works from a parent area: children without x and y, and every child of a list,
 * stack vertically, and list contents are clipped and scrolled. paintTree scrolls a list so the
 * child holding the focus is visible. During layout bounds.right and bottom hold width and height,
 * and they become edges when place returns.
 */
package widget;

import java.util.ArrayList;

import core.Rect;
import core.Resources;
import core.graphics.Graphics;
import text.TextMetrics;

public class Widget {
	protected int kind, pad, gap;
	public Rect bounds = new Rect();
	protected int backgroundMode, backgroundColor, fittedId = -1, font, itemIndex = -1, prefWidth, prefHeight;
	protected short[] wrapId;
	private Widget parent;
	private final ArrayList<Widget> children = new ArrayList<>();
	private int type, id = -1, style, x, y, command, playerId = -1, image = -1, dataKey, slot, icon = -1, anchor = 6, scroll;
	private boolean selectable, list;

	/**
	 * Subclasses override this so widgets built through it keep the subclass type.
	 */
	protected Widget createInstance() {
		return new Widget();
	}

	/**
	 * Every property keeps its current value when the line omits its key; "sel" and "list" are
	 * read as 0 or 1.
	 */
	public void read(String line) {
		type = Resources.prop(line, "type", type);
		kind = Resources.prop(line, "kind", kind);
		id = Resources.prop(line, "id", id);
		itemIndex = Resources.prop(line, "text", itemIndex);
		font = Resources.prop(line, "font", font);
		style = Resources.prop(line, "style", style);
		backgroundColor = Resources.prop(line, "color", backgroundColor);
		backgroundMode = Resources.prop(line, "bgmode", backgroundMode);
		anchor = Resources.prop(line, "anchor", anchor);
		pad = Resources.prop(line, "pad", pad);
		gap = Resources.prop(line, "gap", gap);
		x = Resources.prop(line, "x", x);
		y = Resources.prop(line, "y", y);
		prefWidth = Resources.prop(line, "w", prefWidth);
		prefHeight = Resources.prop(line, "h", prefHeight);
		command = Resources.prop(line, "cmd", command);
		image = Resources.prop(line, "img", image);
		icon = Resources.prop(line, "icon", icon);
		dataKey = Resources.prop(line, "key", dataKey);
		slot = Resources.prop(line, "slot", slot);
		playerId = Resources.prop(line, "player", playerId);
		selectable = Resources.prop(line, "sel", selectable ? 1 : 0) != 0;
		list = Resources.prop(line, "list", list ? 1 : 0) != 0;
	}

	public void add(Widget w) {
		w.parent = this;
		children.add(w);
	}

	public Widget getParent() {
		return parent;
	}

	/**
	 * Returns null out of range, which callers use to stop cell movement at either end.
	 */
	public Widget getChild(int i) {
		return i >= 0 && i < children.size() ? children.get(i) : null;
	}

	public int getChildCount() {
		return children.size();
	}

	public Widget findById(int id) {
		return find(0, id);
	}

	public Widget findByType(int type) {
		return find(1, type);
	}

	public Widget findList(int id) {
		return find(2, id);
	}

	/**
	 * Mode 0 matches id, 1 matches type and 2 matches id on list widgets only; the search is depth
	 * first, parent before children, and the first match wins.
	 */
	private Widget find(int by, int v) {
		if (by == 1 ? type == v : id == v && (by == 0 || list)) {
			return this;
		}
		for (Widget c : children) {
			Widget w = c.find(by, v);
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public int getItemId() {
		return itemIndex;
	}

	public int getTextFont() {
		return font;
	}

	public void setFont(int font) {
		this.font = font;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public void setColor(int argb) {
		backgroundColor = argb;
	}

	public void setPadding(int h, int v) {
		pad = h;
		gap = v;
	}

	public void setPosition(int x, int y, int type) {
		this.x = x;
		this.y = y;
		this.type = type;
		// Ensures getChild(0) exists by adding one default child when there are none.
		if (children.isEmpty()) {
			add(createInstance());
		}
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getPlayerId() {
		return playerId;
	}

	public int getImageId() {
		return image;
	}

	public int getDataKey() {
		return dataKey;
	}

	public int getSlot() {
		return slot;
	}

	public int getIconId() {
		return icon;
	}

	public int getTextAnchor() {
		return anchor;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getScrollX() {
		return 0;
	}

	public int getScrollY() {
		return -scroll;
	}

	public int getOffsetX() {
		return 0;
	}

	public int getOffsetY() {
		return 0;
	}

	public Rect getClipRect() {
		return new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	/**
	 * Right and bottom are zeroed before layout so they can carry width and height, then turned
	 * into edges. Children placed inside layout read this widget's left and top, so those must be
	 * set first.
	 */
	public void place(Rect area) {
		bounds.left = area.left + x;
		bounds.top = area.top + y;
		bounds.right = 0;
		bounds.bottom = 0;
		layout(new Rect(bounds.left, bounds.top, area.right, area.bottom));
		bounds.right += bounds.left;
		bounds.bottom += bounds.top;
	}

	protected void layout(Rect rect) {
		// Width is the preferred width, else the image width, else the full area; height is the
		// preferred height, else the image height, else font height plus gap for text, else 0.
		int w = prefWidth > 0 ? prefWidth : image >= 0 ? Resources.getWidth(image) : rect.getWidth();
		int h = prefHeight > 0 ? prefHeight : image >= 0 ? Resources.getHeight(image)
				: itemIndex >= 0 ? TextMetrics.getFontHeight(font) + gap : 0;
		int cy = bounds.top, end = bounds.top;
		for (Widget c : children) {
			// Flowing children stack from the current y downward, while positioned children start
			// at the parent's top-left plus their own x and y.
			boolean flow = list || c.x == 0 && c.y == 0;
			c.place(new Rect(bounds.left, flow ? cy : bounds.top, bounds.left + w, rect.bottom));
			if (flow) {
				cy = c.bounds.bottom;
			}
			end = Math.max(end, c.bounds.bottom);
		}
		// Height grows to fit the children unless it is fixed or set by an image, and a list's
		// height is capped at the area's bottom.
		if (prefHeight <= 0 && image < 0) {
			h = Math.max(h, end - bounds.top);
			if (list) {
				h = Math.min(h, rect.bottom - bounds.top);
			}
		}
		if (list) {
			// Scroll is clamped to the hidden overflow. A list at top 100 with area bottom 200 and
			// 300 px of children gets height 100 and scroll 0 to 200.
			scroll = Math.max(0, Math.min(scroll, end - bounds.top - h));
			shift(-scroll);
		}
		bounds.right = w;
		bounds.bottom = h;
	}

	/**
	 * Moves the whole subtree vertically without touching scroll.
	 */
	private void shift(int d) {
		for (Widget c : children) {
			c.bounds.top += d;
			c.bounds.bottom += d;
			c.shift(d);
		}
	}

	/**
	 * Finds this widget's direct child that holds the focus. If that child's bottom is below the
	 * list, d scrolls it up; if its top would then be above the list, the top takes priority. d is
	 * negative when scrolling down, so scroll grows.
	 */
	private void reveal(Widget focus) {
		Widget c = focus;
		while (c != null && c.parent != this) {
			c = c.parent;
		}
		if (c == null) {
			return;
		}
		int d = 0;
		if (c.bounds.bottom > bounds.bottom) {
			d = bounds.bottom - c.bounds.bottom;
		}
		if (c.bounds.top + d < bounds.top) {
			d = bounds.top - c.bounds.top;
		}
		if (d != 0) {
			scroll -= d;
			shift(d);
		}
	}

	public void paintTree(Graphics g, Widget focus) {
		// Anchor bit 1 centres the text point horizontally and bit 8 uses the right edge minus
		// pad, otherwise left plus pad; bit 2 centres vertically and bit 32 uses the bottom edge.
		int tx = (anchor & 1) != 0 ? bounds.left + bounds.right >> 1 : (anchor & 8) != 0 ? bounds.right - pad : bounds.left + pad;
		int ty = (anchor & 2) != 0 ? bounds.top + bounds.bottom >> 1 : (anchor & 32) != 0 ? bounds.bottom : bounds.top;
		paint(g, tx, ty, this == focus, false);
		if (this == focus) {
			paintHighlight(g, true, false);
		}
		if (children.isEmpty()) {
			return;
		}
		if (list) {
			reveal(focus);
			g.saveClip();
			g.clipRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
		}
		for (Widget c : children) {
			// Only list children that overlap the list's vertical range are painted.
			if (!list || c.bounds.bottom > bounds.top && c.bounds.top < bounds.bottom) {
				c.paintTree(g, focus);
			}
		}
		if (list) {
			g.restoreClip();
		}
	}

	protected void paint(Graphics g, int x, int y, boolean hover, boolean paused) {
		// The background is filled only when its alpha byte is non-zero.
		if (backgroundColor >>> 24 != 0) {
			int c = g.setColor(backgroundColor);
			g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
			g.setColor(c);
		}
		if (image >= 0) {
			g.drawImage(image, bounds.left, bounds.top, 20);
		}
		if (itemIndex >= 0) {
			int f = g.getFont();
			g.setFont(font);
			g.drawString(itemIndex, x, y, anchor);
			g.setFont(f);
		}
	}

	/**
	 * Draws a one-pixel outline in the current colour.
	 */
	protected void paintHighlight(Graphics g, boolean focus, boolean paused) {
		int w = bounds.getWidth(), h = bounds.getHeight();
		g.fillRect(bounds.left, bounds.top, w, 1);
		g.fillRect(bounds.left, bounds.bottom - 1, w, 1);
		g.fillRect(bounds.left, bounds.top, 1, h);
		g.fillRect(bounds.right - 1, bounds.top, 1, h);
	}

	/**
	 * Releases the fitted text id and then repeats for every child.
	 */
	public void destroy() {
		TextMetrics.release(fittedId);
		fittedId = -1;
		for (Widget c : children) {
			c.destroy();
		}
	}
}
