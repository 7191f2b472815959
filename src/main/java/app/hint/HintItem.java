/*
 * Draws and sizes several kinds of list and menu elements, chosen by the inherited kind in both
 * paint and layout. These include a label-and-value hint panel (kind 8), a text-entry line with
 * caret and ellipsis trimming (11), option labels (12), setting rows with a slot value and arrows
 * (16, 17), a tiled hint box with wrapped text (22) and full-screen fills. For kind 8, layout must
 * run before paint: it fits the label and each value line to a width and stores the fitted string
 * ids and widths that paint then reads, and destroy releases those line ids. TextMetrics slots
 * 129, 130 and 133 serve as scratch strings that are overwritten on each call. Kinds with no case
 * of their own, and kind 4 after its optional fill, fall through to Widget's paint and layout.
 */
package app.hint;

import data.OptionList;
import core.App;
import core.Data;
import core.Rect;
import core.Resources;
import core.math.Trig;
import core.graphics.Graphics;
import text.TextMetrics;
import widget.Widget;

public final class HintItem extends Widget
{
	/**
	 * Fitted string ids from layout kind 8 for the first, second and third value line; -1 means
	 * paint draws that line from the raw text instead.
	 */
	private int firstLineIcon = -1;
	private int secondLineIcon = -1;
	private int thirdLineIcon = -1;
	/**
	 * Width available to the label and to each value line, computed in layout kind 8 and passed to
	 * GameScreen.drawText when painting.
	 */
	private int panelWidth = 0;
	private int textWidth = 0;
	private String label;
	private String text;
	/**
	 * Selects a 45-pixel value panel instead of the 14-pixel one, in both layout and paint.
	 */
	private boolean tall;
	/**
	 * String ids looked up with TextMetrics.getString in kinds 16 and 17, indexed by the matching
	 * GameScreen mode, so that mode must stay below the table length (for example sort mode 0 to
	 * 2).
	 */
	private static final int[] slotOneIcons = { 180, 181, 182 };
	private static final int[] slotTwoIcons = { 184, 185, 186, 187, 188 };
	private static final int[] slotThreeIcons = { 192, 193, 194, 195 };
	public static final int[] slotZeroIcons = { 337, 339, 338 };

	/**
	 * Creates a new instance of the widget.
	 * 
	 * @return the new widget
	 */
	protected final Widget createInstance()
	{
		return new HintItem();
	}

	/**
	 * Looks for the two-character sequence backslash then 'n', not a real newline. Text that
	 * begins with it counts as one line because the index must be above 0: "A\\nB" gives index 1
	 * and returns true.
	 */
	private boolean hasMultipleLines()
	{
		if (text != null && text.indexOf("\\n") > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Renders the widget.
	 * 
	 * @param g The graphics context used to draw to.
	 * @param x X-coordinate at which to draw the widget.
	 * @param y Y-coordinate at which to draw the widget.
	 */
	protected final void paint(Graphics g, int x, int y, boolean hover, boolean paused)
	{
		// Each case either returns after drawing itself or breaks to fall through to super.paint
		// at the end.
		switch (kind)
		{
			case 1:
				// Styles 8, 10 and 11 are shifted right by pad, and raised 6 pixels on small
				// screens.
				if (getStyle() == 8 || getStyle() == 10 || getStyle() == 11)
				{
					x += pad;
					if (GameScreen.getInstance().isSmallScreen())
					{
						y -= 6;
					}
				}
				super.paint(g, x, y, hover, paused);
				return;
			case 4:
			{
				// Fills the bounds only for background mode 3, or for mode 1 when the colour is
				// exactly 0xffcc8800; either way it then continues to super.paint.
				if (backgroundMode != 3 && (backgroundMode != 1 || backgroundColor != 0xffcc8800))
				{
					break;
				}
				int prevColor = g.setColor(backgroundColor);
				g.fillRect(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom - bounds.top);
				g.setColor(prevColor);
				break;
			}
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			case 8:
			{
				boolean hovered=false;
				Widget focus;
				// While focused, the full label and lines are drawn through GameScreen.drawText
				// rather than the shortened ids made in layout.
				if ((focus = GameScreen.getInstance().getFocusedItem()) != null && focus.equals(this))
				{
					hovered=true;
				}
				
				int padding = 0;
				int panelSize = 14;
				int offsetY = 0;
				
				// dh is the step between value lines (font height minus 3); dw, the width of 'W',
				// is used as a side margin.
				int dh = TextMetrics.getFontHeight(getTextFont()) - 3;
				int dw = TextMetrics.charWidth('W',getTextFont());
				
				boolean multiLine = hasMultipleLines();
				
				if (tall)
				{
					panelSize = 45;
				}

				// draw background //
				
				g.drawImage(getIconId(), bounds.left, bounds.top, 20);
				
				int prevColor = g.getColor();
				g.setColor(0xff002b4a);
				// The value panel is 220 pixels wide, right- and bottom-aligned to the bounds,
				// matching the offsets used in layout.
				g.fillRect(bounds.right - 220, bounds.bottom - panelSize, 220,panelSize);
				g.setColor(prevColor);

				// draw label first row //
				
				int xOfs = bounds.left + dw;
				// The label is vertically centred on the icon image.
				int yOfs = bounds.top + (Resources.getHeight(getIconId()) >> 1);
				if (!hovered && fittedId > -1)
				{
					g.drawString(fittedId,xOfs,yOfs,6);
				}
				else
				{
					TextMetrics.setString(129,label);
					GameScreen.drawText(3,g,129,getTextFont(),xOfs,yOfs,6,panelWidth,true);
				}

				// prepare for drawing text //

				xOfs = bounds.right - 220 + dw;
				// Value text starts at the panel's vertical centre, or one line step higher when
				// there are several lines. For example, with panelSize 45 and dh 12, yOfs = bottom
				// - 22 - 12.
				yOfs = (bounds.bottom - (panelSize >> 1));
				if (multiLine)
				{
					yOfs -= dh;
				}

				// draw text /

				int start = 0;
				int offsetX = 0;
				int lineIndex = 0;
				int iconId = firstLineIcon;
				while (start < text.length())
				{
					int end;
					if ((end = text.indexOf("\\n",start)) < 0)
					{
						end = text.length();
					}
					if (lineIndex == 1)
					{
						iconId = secondLineIcon;
					}
					else if (lineIndex == 2)
					{
						iconId = thirdLineIcon;
					}
					if (hovered || iconId <= -1)
					{
						TextMetrics.setString(130,text.substring(start,end));
						GameScreen.drawText(3,g,130,getTextFont(),xOfs,yOfs,6,textWidth,true);
					}
					else
					{
						g.drawString(iconId,xOfs,yOfs,6);
					}
					yOfs += dh;
					start = end + 2;
					lineIndex++;
				}
				return;
			}
			case 9:
				GameScreen.getInstance().paintTierBackground(g, this);
				return;
			case 10:
				GameScreen.getInstance().paintTierInfo(g, this);
				return;
			case 11:
			{
				Rect bnds = bounds;
				int textIndex;
				if ((textIndex = getItemId()) >= 0)
				{
					int anchor;
					anchor = getTextAnchor();
					int textFont = getTextFont();
					int fontState = g.getFont();
					g.setFont(textFont);
					String s;
					s = TextMetrics.getString(textIndex);
					int lineCount = s.length();
					int sourceIndex = textIndex;
					// The text may occupy the width of image 17 less 32 pixels before it is
					// trimmed.
					int maxExtent = Resources.getWidth(17) - 32;
					boolean needsEllipsis = false;
					int caret;
					int cursorIndex = caret = Math.min(GameScreen.getInstance().getCaret(),s.length());
					if (TextMetrics.getStringWidth(textIndex,textFont) > maxExtent)
					{
						needsEllipsis = true;
						TextMetrics.setString(133,"...");
						int ellipsisWidth = TextMetrics.getStringWidth(133,textFont);
						TextMetrics.setString(133,s);
						// totalExtent is the width of the text before the caret, and
						// remainingExtent is the width from one character before the caret to the
						// end. Each flags the side that alone overflows.
						int totalExtent = TextMetrics.measureRange(133,0,caret,textFont);
						int remainingExtent = TextMetrics.measureFrom(133,caret > 1 ? caret - 1 : 0,textFont);
						int availableExtent = maxExtent - ellipsisWidth;
						boolean atEnd = false;
						boolean atStart = false;
						if (totalExtent >= maxExtent)
						{
							atEnd = true;
						}
						if (remainingExtent >= maxExtent)
						{
							atStart = true;
						}
						// Trimming happens only when exactly one of the two flags holds; if both
						// or neither hold, the full string is copied to slot 133 untrimmed.
						boolean truncateEnd = atEnd || atStart && totalExtent >= availableExtent;
						boolean truncateStart = atStart || atEnd && remainingExtent >= availableExtent;
						totalExtent = TextMetrics.measureFrom(133,0,textFont);
						int index;
						if (truncateStart && !truncateEnd)
						{
							// Shortens the range measured from the start until it fits within the
							// space left after the ellipsis, then keeps that prefix and appends
							// "...".
							for (index = 0; totalExtent > availableExtent; totalExtent = TextMetrics.measureRange(133,0,s.length() - index++,textFont));
							TextMetrics.setString(133,new StringBuffer().append(TextMetrics.getString(133).substring(0,s.length() - index + 1)).append("...").toString());
						}
						else if (!truncateStart && truncateEnd)
						{
							// Drops leading characters until the rest fits, then prefixes "...".
							// The cursor moves by the net change: with caret 10 and index 4,
							// cursorIndex becomes 10 - 4 + 3 = 9.
							for (index = 0; totalExtent > availableExtent; totalExtent = TextMetrics.measureFrom(133,index++,textFont));
							TextMetrics.setString(133,new StringBuffer().append("...").append(TextMetrics.getString(133).substring(index)).toString());
							cursorIndex = cursorIndex - index + 3;
						}
						s = TextMetrics.getString(133);
						sourceIndex = 133;
					}
					boolean block = GameScreen.getInstance().isBlinkOff();
					boolean showCaret = !GameScreen.getInstance().isLetterPending();
					int lineHeight = TextMetrics.getFontHeight(textFont);
					// Centres the caret vertically in the bounds, raised by half the gap, but
					// never higher than half a line above y.
					int cursorY = Math.max(bnds.top + (bnds.getHeight() - lineHeight >> 1) - (gap >> 1), y - (lineHeight >> 1));
					int x1 = bnds.right - pad;
					if (needsEllipsis)
					{
						// When trimmed, x1 is the right edge of the trimmed text centred in the
						// bounds: left + (bounds width + text width) / 2.
						x1 = bnds.left + (bnds.right - bnds.left + TextMetrics.getStringWidth(133,textFont) >> 1);
					}
					int x0 = 0;
					int cursorWidth = 2;
					if (s != null && s.length() > 0)
					{
						// The caret's x is found by subtracting the width of the text after the
						// cursor from the right edge x1.
						int textStart = x1 - TextMetrics.measureRange(sourceIndex,cursorIndex,s.length() - cursorIndex,g.getFont());
						if (block)
						{
							// In block mode the caret is as wide as the character before the
							// cursor (2 pixels at index 0) and sits just left of the cursor point.
							// Otherwise it is a 2-pixel bar at the cursor point.
							if (showCaret)
							{
								if (cursorIndex > 0)
								{
									cursorWidth = TextMetrics.charWidth(s.charAt(cursorIndex - 1),textFont);
								}
								else
								{
									cursorWidth = 2;
								}
								x0 = textStart - cursorWidth - 1;
							}
						}
						else
						{
							x0 = textStart;
						}
					}
					else
					{
						x0 = bnds.left;
					}
					if (showCaret)
					{
						g.saveClip();
						// The clip and the fill height are both limited to the height of image 17,
						// starting at the parent's scrolled top.
						g.setClip(x0,getParent().bounds.top + getParent().getOffsetY(),cursorWidth,Resources.getHeight(17));
						g.setColor(0x888888);
						g.fillRect(x0,cursorY,cursorWidth,Math.min(lineHeight + gap,Resources.getHeight(17)));
						g.restoreClip();
					}
					GameScreen.drawLabel(g,s,x,y,anchor);
					g.setFont(fontState);
				}
				return;
			}
			case 12:
			{
				OptionList dataList = currentData();
				String text = "";
				// The selection here comes from Data.keyOf on the parent's key, while layout uses
				// this widget's own key shifted right by 10.
				int selection = Data.keyOf(getParent().getDataKey());
				if (dataList != null)
				{
					text = dataList.getLabel(selection);
				}
				TextMetrics.setString(129,text);
				int textFont;
				textFont = getTextFont();
				int fontState = g.getFont();
				g.setFont(textFont);
				g.drawString(129,x,y,20);
				g.setFont(fontState);
				if (dataList != null && dataList.getCount(selection) >= 1)
				{
					// Image 35 is drawn at the right screen edge when the selected option has at
					// least one entry.
					g.drawImage(35, (GameScreen.getInstance().getScreenWidth() - Resources.getWidth(35)), y, 20);
				}
				return;
			}
			case 13:
				GameScreen.getInstance().paintInputBox(g);
				return;
			case 14:
			{
				int anchor;
				anchor = getTextAnchor();
				int textFont;
				textFont = getTextFont();
				int fontState = g.getFont();
				g.setFont(textFont);
				GameScreen.drawLabel(g,text,x,y,anchor);
				g.setFont(fontState);
				return;
			}
			case 15:
			{
				int anchor;
				anchor = getTextAnchor();
				int textFont;
				textFont = getTextFont();
				int fontState = g.getFont();
				g.setFont(textFont);
				Widget w = getParent().getChild(47);
				Rect b = w.bounds;
				int top = b.bottom;
				// Centres the text between the bottom of child 47 and y. For example, top 100, y
				// 140 and font height 20 give (40 - 20) / 2 + 100 = 110.
				int offsetY = y-top;
				offsetY = (offsetY-TextMetrics.getFontHeight(textFont)) >> 1;
				offsetY += top;
				GameScreen.drawLabel(g,text,x,offsetY,anchor);
				g.setFont(fontState);
				return;
			}
			case 16:
			case 17:
			{
				int dw = TextMetrics.charWidth('W',getTextFont());
				int slot = getSlot();
				// With fewer than four siblings, slot numbers shift up by one.
				if(getParent()!=null && getParent().getChildCount()<4) {
					slot++;
				}
				int value = -1;
				int label = -1;
				// Kind 17 always shows the chip-style table whatever the slot; slot 0 shows the
				// detail level as a number rather than a string id.
				if(kind == 17) {
					value = slotZeroIcons[GameScreen.getInstance().getChipStyle()];
					label = 341;
				}
				else if(slot==1) {
					value = slotOneIcons[GameScreen.getInstance().getSortMode()];
					label = 179;
				}
				else if(slot==2) {
					value = slotTwoIcons[GameScreen.getInstance().getFilterMode()];
					label = 183;
				}
				else if(slot==3) {
					value = slotThreeIcons[GameScreen.getInstance().getViewMode()];
					label = 191;
				}
				else if(slot==0) {
					value = GameScreen.getInstance().getDetailLevel();
					label = 236;
				}
				
				g.drawImage(getIconId(),bounds.left,bounds.top,20);

				int sx,sy;

				int color;

				color = g.getColor();
				g.setColor(0xff002b4a);
				g.fillRect(bounds.right - 220, bounds.bottom - 14, 220,14);
				g.setColor(color);

				sx = bounds.left + dw;
				sy = bounds.top + (Resources.getHeight(getIconId()) >> 1);
				g.drawString(label,sx,sy,6);
				
				int xofs = bounds.right - 220;
				// The value is centred between the panel's left edge and whichever is smaller, the
				// screen width or bounds.right, so it stays on screen.
				int width2 = Math.min(GameScreen.getInstance().getBounds().getWidth(), bounds.right);
				xofs += (width2 - xofs) >> 1;
				
				// Seven pixels up is the centre of the 14-pixel strip, and anchor 3 centres on
				// that point.
				int yofs = bounds.bottom - 7;
				
				if(slot==0) {
					GameScreen.drawLabel(g,""+value,xofs,yofs,3);
				} else {
					TextMetrics.setString(130,TextMetrics.getString(value));
					g.drawString(130,xofs,yofs,3);
				}
				
				// Icon 17 selects arrow images 7 and 98; any other icon uses 15 and 65. The left
				// arrow is placed using half the width of image 7 and the right arrow using half
				// the width of image 98.
				boolean specialFont = getIconId() == 17; 
				xofs = (bounds.right - 220) + 2 + (Resources.getWidth(7) >> 1);
				int rightArrowX = width2 - 2 - (Resources.getWidth(98) >> 1);
				g.drawImage(specialFont ? 7 : 15,xofs,yofs,3);
				g.drawImage(specialFont ? 98 : 65,rightArrowX,yofs,3);
				
				return;
			}
			case 18:
				Overlay.clear(g);
				return;
			case 20:
				return;
			case 21:
			{
				// Covers the whole screen with a dark colour before drawing image 78 at the
				// widget's origin.
				int color = g.setColor(0xff011320);
				g.fillRect(0, 0, GameScreen.getInstance().getScreenWidth(),GameScreen.getInstance().getScreenHeight());
				g.setColor(color);
				g.drawImage(78, bounds.left, bounds.top, 3);
				return;
			}
			case 22:
			{
				y+=6;
				
				int textIndex;
				if ((textIndex = getItemId()) >= 0)
				{
					int fontHeight = Resources.getHeight(110);
					int padding = bounds.getHeight();
					g.saveClip();
					// The clip extends 2 pixels beyond the bounds on every side and reaches up
					// from the shifted y by the widget's height.
					int vOffset = (y - padding - 2);
					int vHeight = (bounds.getHeight() + 4);
					g.setClip(bounds.left - 2, vOffset, bounds.getWidth() + 4,vHeight);
					int iconY;
					// tile the hint background across the clipped area
					for (iconY = vOffset; iconY < vOffset + vHeight; iconY += fontHeight)
					{
						// Tiles image 110 downwards, one image height at a time, until the clipped
						// height is covered.
						drawIcon(g,110,x,iconY,17);
					}
					g.restoreClip();
					int textFont;									
					textFont = getTextFont();
					int fontState = g.getFont();
					g.setFont(textFont);
					g.drawWrappedText(textIndex,wrapId,x,y,getTextAnchor());
					g.setFont(fontState);
				}
				return;
			}
			case 23:
			{
				int textFont;
				textFont = getTextFont();
				int fontState = g.getFont();
				g.setFont(textFont);
				g.drawString(getItemId(),x,y,20);
				g.setFont(fontState);
				return;
			}
			default:
				break;
		}
		super.paint(g, x, y, hover, paused);
	}

	/**
	 * Ignores offset and the last argument; it always draws image 110 with anchor 17.
	 */
	private static void drawIcon(Graphics g, int offset, int x, int y, int unused)
	{
		g.drawImage(110, x, y, 17);
	}

	/**
	 * Called when the widget is no longer needed.
	 */
	public final void destroy()
	{
		// Only kind 8 holds line ids from layout, so only it releases them and resets the widths.
		if (kind == 8)
		{
			TextMetrics.release(firstLineIcon);
			TextMetrics.release(secondLineIcon);
			TextMetrics.release(thirdLineIcon);
			panelWidth = 0;
			textWidth = 0;
		}
		super.destroy();
	}

	private static OptionList currentData()
	{
		return GameScreen.getInstance().getOptions();
	}

	/**
	 * Layouts the widget to calculate its size.
	 * 
	 * @param rect The rectangle describing the remaining area in the container.
	 */
	protected final void layout(Rect rect)
	{
		int width = rect.getWidth();
		switch (kind)
		{
			case 5:
				return;
			case 6:
				return;
			case 7:
				return;
			// Sizes the widget to the icon image plus the value panel, then precomputes the fitted
			// ids that paint kind 8 uses.
			case 8:
			{
				int padding = 0;
				int panelSize = 14;

				if (tall)
				{
					panelSize = 45;
				}

				int width2 = Resources.getWidth(getIconId());
				width = Resources.getHeight(getIconId()) + panelSize;

				bounds.right = width2;
				bounds.bottom = width;

				int dw = TextMetrics.charWidth('W',font);
				
				TextMetrics.setString(129,label);
				
				int xOfs = bounds.left + dw;

				// The label may use the screen width to the right of its start, capped by the icon
				// width less a 'W' margin on each side.
				panelWidth = GameScreen.getInstance().getScreenWidth() - xOfs;
				
				if(getIconId()>-1) {
					panelWidth = Math.min(panelWidth, Resources.getWidth(getIconId()) - (dw<<1));
				}
				
				int labelWidth = TextMetrics.getStringWidth(129,getTextFont());
				if (labelWidth > panelWidth)
				{
					int fittedId;
					// An id is stored only when fit returns a slot other than 129, which marks a
					// new shortened string.
					if ((fittedId = TextMetrics.fit(129,panelWidth,font)) != 129)
					{
						this.fittedId = fittedId;
					}
				}

				// fit each line of the text into the value panel
				
				padding = pad << 1;
				// Mirrors the panel position used in paint, with pad counted on both sides.
				// textWidth is capped at the panel width less two margins, for example 220 - 20 =
				// 200 when dw is 10.
				xOfs = bounds.right + padding - 220;
				xOfs += dw;

				textWidth = Math.min(GameScreen.getInstance().getScreenWidth() - xOfs,220 - (dw << 1));

				int start = 0;
				int end = 0;
				int offsetX = 0;
				int lineIndex = 0;
				firstLineIcon = secondLineIcon = thirdLineIcon = -1;
				while (start < text.length())
				{
					if ((end = text.indexOf("\\n",start)) < 0)
					{
						end = text.length();
					}
					TextMetrics.setString(130,text.substring(start,end));
					int fittedId;
					if ((fittedId = TextMetrics.fit(130,textWidth,font)) != 130)
					{
						if (lineIndex == 0)
						{
							firstLineIcon = fittedId;
						}
						else if (lineIndex == 1)
						{
							secondLineIcon = fittedId;
						}
						else
						{
							thirdLineIcon = fittedId;
						}
					}
					start = end + 2;
					lineIndex++;
				}
				
				return;
			}
			case 9:
				bounds.right = 0;
				bounds.bottom = 0;
				return;
			case 10:
				bounds.right = 0;
				bounds.bottom = 0;
				return;
			case 11:
				if (itemIndex >= 0)
				{
					// Width is capped 16 pixels short of the available width.
					bounds.right = Math.min(TextMetrics.getStringWidth(itemIndex,font),width - 16);
					bounds.bottom = TextMetrics.getTextHeight(wrapId,font);
				}
				return;
			case 12:
			{
				OptionList dataList;
				dataList = GameScreen.getInstance().getOptions();
				String text = "";
				int key;
				// The option label is wrapped to the available width, and the wrap id is kept for
				// the height.
				int selection = (key = getDataKey()) >> 10;
				if (dataList != null)
				{
					text = dataList.getLabel(selection);
				}
				TextMetrics.setString(129,text);
				wrapId = TextMetrics.wrap(129,font,width);
				bounds.right = Math.min(TextMetrics.getStringWidth(129,font),width);
				bounds.bottom = TextMetrics.getTextHeight(wrapId,font);
				return;
			}
			case 13:
				int width2;
				width2 = prefWidth;
				int height;
				height = prefHeight;
				bounds.right = width2;
				bounds.bottom = height;
				return;
			case 14:
				if (text != null)
				{
					bounds.right = width;
					bounds.bottom = TextMetrics.getTextHeight(wrapId,font);
				}
				return;
			case 15:
				width = Resources.getWidth(77);
				height = Resources.getHeight(77);
				bounds.right = width;
				bounds.bottom = height;
				return;
			case 16:
			case 17:
			{
				
				width2 = Resources.getWidth(getIconId());
				
				height = Resources.getHeight(getIconId()) + 14;
				
				bounds.right = bounds.left + width2;
				bounds.bottom = height;
				return;
			}
			case 18:
				bounds.top = 0;
				bounds.left = 0;
				bounds.right = GameScreen.getInstance().getScreenWidth();
				bounds.bottom = GameScreen.getInstance().getScreenHeight();
				return;
			case 20:
				return;
			case 21:
				bounds.left = 0;
				bounds.top = 0;
				return;
			case 22:
				if (itemIndex >= 0)
				{
					// A positive prefWidth overrides the container width, and wrapping uses that
					// width minus pad on both sides.
					int targetWidth = this.prefWidth > 0 ? this.prefWidth : width;
					int contentWidth = targetWidth - (pad << 1);
					wrapId = TextMetrics.wrap(itemIndex,font,contentWidth);
					bounds.right = Math.min(TextMetrics.textWidth(itemIndex,wrapId,font),contentWidth);
					bounds.bottom = TextMetrics.getTextHeight(wrapId,font);
				}
				return;
			case 23:
				bounds.left = 0;
				bounds.right = width;
				bounds.bottom = TextMetrics.getTextHeight(wrapId,font);
				return;
		}
		super.layout(rect);
	}

	/**
	 * Sets text.
	 * 
	 * @param label Label string.
	 * @param text Text string.
	 */
	public final void setLabelAndValue(String label, String text, boolean tall)
	{
		this.label = label;
		this.text = text;
		this.tall = tall;
	}

	public final void setValue(String text)
	{
		this.text = text;
	}
	
	public final String getValue()
	{
		return text;
	}

	/**
	 * Renders a border around a focused widget.
	 * 
	 * @param g The graphics context used to draw to.
	 * @param focus Whether the parent container has input focus.
	 * @param paused Whether the game is paused.
	 */
	protected final void paintHighlight(Graphics g, boolean focus, boolean paused)
	{
		int color;
		color = g.getColor();
		// Pulses the alpha of a white highlight over time. The frame count times 30, wrapped to 0
		// to 1023, is passed to Trig.sin; the result is scaled by 70, shifted down 10 bits and
		// added to 185 to form the alpha byte. For example, frame 10 gives phase 300.
		int time = App.getInstance().getFrameCount();
		 // Fade in and out smoothly
		int frequency = 30;
		time = (time * frequency) % 1024;
		int intensity = 70;
		int t = Trig.sin(time);
		t *= intensity;
		t >>= 10;
		intensity = 185 + t;
		int c = 0xffffff;
		c |= (intensity << 24);
		g.setColor(c);
		// The pulsed colour is set only around the inherited highlight drawing, and the caller's
		// colour is restored afterwards.
		super.paintHighlight(g, focus, paused);
		g.setColor(color);
	}
}
