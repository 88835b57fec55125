package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPager {
	private static int transitionOffset = 0;
	private static int scrollY = 0;
	private static int phase = 0;
	public static String lines[];
	private static int charOffset;
	private static byte visibleLines;
	private static byte pageIndex;
	private static boolean revealPending;
	private static boolean pendingFlag = false;
	private static String pages[][] = null;
	private static String wrappedLines[] = null;
	private static int listPage = 0;
	private static int listPageCount;

	public static boolean drawScrollIntro(Graphics g) {
		int visLines = (180 / (TextStyle.lineHeight + 2)) + 2;
		if (phase == 0) {
			if (transitionOffset < 30) {
				transitionOffset++;
			} else {
				ScreenTransition.setClipRect(g, 0, 15, 320, 180);
				g.setFont(TextStyle.font);
				g.setColor(16777215);
				int startLine = 0;
				if ((30 - (210 - scrollY)) > 0) {
					startLine = (30 - (210 - scrollY)) / (TextStyle.lineHeight + 2);
				}
				int endLine = startLine + visLines > lines.length ? lines.length : startLine + visLines;
				for (int line = startLine; line < endLine; line++) {
					drawOutlinedText(g, lines[line], -1, (210 - scrollY) + (line * (TextStyle.lineHeight + 2)),
							16444975, 6881869, 20);
				}
				scrollY += 4;
				if (scrollY > (lines.length + 1) * (TextStyle.lineHeight + 2) + 240 - 60) {
					phase = 1;
				}
			}
		} else {
			if (transitionOffset <= 0) {
				phase = 0;
				scrollY = 0;
				lines = null;
				return true;
			}
			transitionOffset--;
		}
		ScreenTransition.setClipRect(g, 0, 0, 320, 240);
		ScreenTransition.fillRectColor(g, 0, 0, 320, transitionOffset, 0);
		ScreenTransition.fillRectColor(g, 0, 240 - transitionOffset, 320, transitionOffset, 0);
		drawFooter(g, null, "\u8df3\u8fc7");
		return false;
	}

	public static void finishScroll() {
		phase = 1;
	}

	public static void drawPagedText(Graphics g, String text, int color, int x, int y, int maxWidth, int maxHeight) {
		if (pages == null) {
			String[] lines = wrapText(text, TextStyle.font, maxWidth);
			int linesPerPage = maxHeight / TextStyle.lineHeight;
			// Count total pages (handles empty line groups)
			int pageCount = 0;
			int lineCount = 0;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].equals("\u4e0b\u4e00\u9875")) {
					if (lineCount == 0)
						continue;
				} else {
					lineCount++;
					if (lineCount % linesPerPage != 0 && i != lines.length - 1)
						continue;
				}
				pageCount++;
				lineCount = 0;
			}
			if (pageCount == 0)
				pageCount = 1;
			Vector lineBuffer = new Vector();
			String[] resultPages[] = new String[pageCount][];
			int pageIdx = 0;
			lineCount = 0;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].equals("\u4e0b\u4e00\u9875")) {
					if (lineCount == 0)
						continue;
				} else {
					lineCount++;
					lineBuffer.addElement(lines[i]);
					if (lineCount % linesPerPage != 0 && i != lines.length - 1)
						continue;
				}
				resultPages[pageIdx] = new String[lineBuffer.size()];
				lineBuffer.copyInto(resultPages[pageIdx]);
				lineBuffer.removeAllElements();
				pageIdx++;
				lineCount = 0;
			}
			System.gc();
			pages = (String[][]) resultPages;
			pageIndex = 0;
			visibleLines = 0;
			charOffset = 0;
			if (revealPending) {
				revealPage();
			}
			revealPending = false;
		}
		int shownChars = charOffset;
		for (int i = 0; i < pages[pageIndex].length; i++) {
			if (i < visibleLines) {
				drawString(g, pages[pageIndex][i], color, x, y + (TextStyle.lineHeight * i), 20);
			}
		}
		if (visibleLines < pages[pageIndex].length) {
			if (shownChars > 0) {
				drawSubstring(g, pages[pageIndex][visibleLines], color, x, y + (TextStyle.lineHeight * visibleLines), 0,
						shownChars);
			}
			if (shownChars < pages[pageIndex][visibleLines].length()) {
				charOffset++;
				return;
			}
			charOffset = 0;
			visibleLines++;
		}
	}

	public static void drawWrappedText(Graphics g, String text, int color, int x, int y, int maxWidth) {
		if (wrappedLines == null) {
			wrappedLines = wrapText(text, TextStyle.font, maxWidth);
		}
		byte maxLines = (byte) wrappedLines.length;
		for (int i = 0; i < wrappedLines.length; i++) {
			if (i < maxLines) {
				drawString(g, wrappedLines[i], color, x, y + (TextStyle.lineHeight * i), 20);
			}
		}
	}

	public static void resetWrappedText() {
		wrappedLines = null;
	}

	public static void revealPage() {
		visibleLines = (byte) pages[pageIndex].length;
	}

	public static boolean isPageRevealed() {
		return (visibleLines >= pages[pageIndex].length);
	}

	public static boolean nextPage() {
		if (pageIndex < pages.length - 1) {
			pageIndex++;
			charOffset = 0;
			visibleLines = 0;
			return true;
		}
		return false;
	}

	public static void previousPage() {
		if (pageIndex > 0) {
			pageIndex--;
			charOffset = 0;
			visibleLines = 0;
		}
	}

	public static boolean hasNextPage() {
		return (pageIndex < pages.length - 1);
	}

	public static void clearPages(boolean flag) {
		pages = null;
		revealPending = false;
	}

	public static boolean advance() {
		if (isPageRevealed()) {
			if (!nextPage()) {
				clearPages(false);
				return true;
			}
		} else {
			revealPage();
		}
		return false;
	}

	public static final String[] wrapText(String text, Font font, int maxWidth) {
		if (text == null)
			return null;
		if (maxWidth < font.charWidth('\u54c8')) {
			maxWidth = font.charWidth('\u54c8');
		}
		int lineWidth = 0, charIndex = 0, charsSinceSpace = 0;
		Vector lineList = new Vector();
		char ch;
		while (text.length() > charIndex) {
			switch (ch = text.charAt(charIndex)) {
			case '\u0008':
				StringBuffer sb1 = new StringBuffer(text);
				sb1.deleteCharAt(charIndex);
				text = sb1.toString();
				break;
			case '\u000c':
				// form feed becomes a page-break marker line
				StringBuffer sb2 = new StringBuffer(text);
				sb2.deleteCharAt(charIndex);
				text = sb2.toString();
				lineList.addElement("\u4e0b\u4e00\u9875");
				break;
			case '\r':
				StringBuffer sb3 = new StringBuffer(text);
				sb3.deleteCharAt(charIndex);
				text = sb3.toString();
				break;
			case '\n':
				lineList.addElement(text.substring(0, charIndex));
				text = text.substring(charIndex + 1);
				lineWidth = 0;
				charIndex = 0;
				charsSinceSpace = 0;
				break;
			case '\t':
				StringBuffer sb4 = new StringBuffer(text);
				sb4.deleteCharAt(charIndex);
				sb4.insert(charIndex, "\u3000\u3000");
				text = sb4.toString();
				break;
			default:
				if (lineWidth + font.charWidth(ch) > maxWidth && ch != ' ') {
					int breakPos = charIndex - charsSinceSpace;
					if (breakPos == 0) {
						breakPos = charIndex;
					}
					lineList.addElement(text.substring(0, breakPos));
					text = text.substring(breakPos);
					lineWidth = 0;
					charIndex = 0;
					charsSinceSpace = 0;
				} else {
					if (ch == ' ') {
						charsSinceSpace = 0;
						charIndex++;
						lineWidth += font.charWidth(ch);
					} else {
						if (ch != '&' && ch != '^') {
							lineWidth += font.charWidth(ch);
						}
						charIndex++;
						charsSinceSpace++;
					}
				}
				break;
			}
		}
		lineList.addElement(text);
		String[] result = new String[lineList.size()];
		lineList.copyInto(result);
		return result;
	}

	public static final void drawString(Graphics g, String str, int color, int x, int y, int anchor) {
		int fx = x;
		int fy = y;
		ScreenTransition.resetClip(g);
		g.setFont(TextStyle.font);
		g.setColor(color);
		g.drawString(str, fx, fy, anchor);
	}

	public static final void drawStringPlain(Graphics g, String str, int color, int x, int y, int anchor) {
		int fx = x;
		int fy = y;
		g.setFont(TextStyle.font);
		g.setColor(color);
		g.drawString(str, fx, fy, anchor);
	}

	private static void drawSubstring(Graphics g, String str, int color, int x, int y, int start, int len) {
		int fx = x;
		int fy = y;
		ScreenTransition.resetClip(g);
		g.setFont(TextStyle.font);
		g.setColor(color);
		g.drawSubstring(str, start, len, fx, fy, 20);
	}

	public static void drawOutlinedText(Graphics g, String str, int x, int y, int color, int outlineColor, int arg) {
		if (x == -1) {
			x = (320 - TextStyle.font.stringWidth(str)) / 2;
		}
		ScreenTransition.resetClip(g);
		if (outlineColor >= 0) {
			drawString(g, str, outlineColor, x + 1, y, 20);
			drawString(g, str, outlineColor, x - 1, y, 20);
			drawString(g, str, outlineColor, x, y + 1, 20);
			drawString(g, str, outlineColor, x, y - 1, 20);
		}
		drawString(g, str, color, x, y, 20);
	}

	public static void drawCenteredShadowText(Graphics g, String str, int x, int y, int color, int shadowColor,
			int arg) {
		int textWidth = TextStyle.font.stringWidth(str);
		x = (320 - textWidth) / 2;
		drawStringPlain(g, str, shadowColor, x + 1, y, 20);
		drawStringPlain(g, str, shadowColor, x - 1, y, 20);
		drawStringPlain(g, str, shadowColor, x, y + 1, 20);
		drawStringPlain(g, str, shadowColor, x, y - 1, 20);
		drawStringPlain(g, str, color, x, y, 20);
	}

	public static void drawShadowText(Graphics g, String str, int x, int y, int color, int shadowColor, int arg) {
		ScreenTransition.resetClip(g);
		drawString(g, str, shadowColor, x + 1, y, 20);
		drawString(g, str, shadowColor, x - 1, y, 20);
		drawString(g, str, shadowColor, x, y + 1, 20);
		drawString(g, str, shadowColor, x, y - 1, 20);
		drawString(g, str, color, x, y, 20);
	}

	public static void drawFooter(Graphics g, String leftText, String rightText) {
		if (leftText != null) {
			drawOutlinedText(g, leftText, 3, 240 - TextStyle.lineHeight, 15597476, 6362880, 20);
		}
		drawOutlinedText(g, rightText, 320 - TextStyle.font.stringWidth(rightText) - 2,
				240 - TextStyle.lineHeight, 15597476, 6362880, 20);
	}

	public static void drawPagedList(Graphics g, String[] items, int x, int y, int itemHeight, Image selectImg,
			Image unselectImg) {
		int totalItems = items.length;
		// itemHeight param reused for items per page
		itemHeight = (210 / (TextStyle.lineHeight + 2)) - 1;

		listPageCount = (totalItems % itemHeight == 0) ? (totalItems / itemHeight) : ((totalItems / itemHeight) + 1);

		int itemsThisPage;
		if ((listPage + 1) * itemHeight >= totalItems) {
			itemsThisPage = totalItems - (itemHeight * listPage);
		} else {
			itemsThisPage = itemHeight;
		}

		ScreenTransition.fillScreen(g, 0);

		for (int i = 0; i < itemsThisPage; i++) {
			int itemY = 30 + i * (TextStyle.lineHeight + 2);
			drawString(g, items[i + (listPage * itemHeight)], 16769321, 160, itemY, 17);
		}

		String pageInfo = (listPage + 1) + "/" + listPageCount;
		drawFooter(g, pageInfo, "Quay l\u1ea1i");
	}

	public static void previousListPage() {
		if (listPage > 0) {
			listPage--;
		}
	}

	public static void nextListPage() {
		if (listPage < listPageCount - 1) {
			listPage++;
		}
	}

	public static void resetListPage() {
		listPage = 0;
	}

	public static final String[] splitByWidth(String text, int chunkWidth) {
		Vector chunks = new Vector();
		int startPos = 0;
		int i = 0;
		int len = text.length();
		while (true) {
			if (i > len)
				break;
			if (i - startPos >= chunkWidth) {
				chunks.addElement(text.substring(startPos, i));
				startPos = i;
			} else {
				i += chunkWidth;
			}
			if (i <= len)
				continue;
			chunks.addElement(text.substring(startPos, len));
			break;
		}
		String[] result = new String[chunks.size()];
		chunks.copyInto(result);
		return result;
	}
}
