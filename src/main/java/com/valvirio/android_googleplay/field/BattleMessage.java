/*
 * Formats and paces the battle message window. loadTexts and loadOpcodes must run before setPage
 * to fill the shared page and opcode tables, and a constructor call must come before draw because
 * it allocates the row buffers. setPage runs a page's opcode and renders its first step through
 * parseLine. advance is called each frame: it shows any later steps and returns true once the page
 * is done and either its delay has run out or the input is held. The rows, row count, timer, delay
 * and fast flag are static, so all instances share one window.
 */
package com.valvirio.android_googleplay.field;

import app.game.ByteUtils;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.InputState;
import app.game.Painter;
import com.a.game.Renderer;
import java.lang.reflect.Array;

final class BattleMessage {
	/**
	 * Prompt blink cycle in frames; draw shows the icon for counts 7 to 13.
	 */
	private static int blinkPeriod = 14;

	/**
	 * Auto-advance delays in frames, chosen by delayIndex; the last entry, -1, means wait for
	 * input instead.
	 */
	private static final int[] frameDelays = {
	    3, 6, 9, 12, 16, 20, 24, -1
	};

	/**
	 * Up to 340 pages of 6 tokens each, filled by loadTexts; a null slot ends a page.
	 */
	private static String[][] textLines = null;

	/**
	 * One opcode per page, with -1 for none.
	 */
	private static int[] opcodes = null;

	private static StringBuffer[] lineBuffers = null;

	/**
	 * Rows in use, from 0 to 3; clearLines resets only this count.
	 */
	private static int lineCount = 0;

	/**
	 * Frames left of the auto-advance delay, or the prompt's blink phase in no-delay mode.
	 */
	public static int blinkTimer = 0;

	private static int delayIndex = 0;

	private static boolean fast = false;

	private int currentOp;

	private String[] lineTokens;

	private boolean waiting;

	/**
	 * Token index where the next step of the page starts; 0 when no step is left.
	 */
	private int stepIndex;

	/**
	 * Values that parseLine substitutes for the matching placeholders such as <players>.
	 */
	String players;

	String enemies;

	String executor;

	String target;

	String interrupter;

	String ability;

	private String value;

	String value2;

	private String star;

	String[] party;

	String[] enemyNames;

	String[] drops;

	String pasture;

	protected BattleMessage(int setDelay) {
		int i;
		this.lineTokens = null;
		this.waiting = false;
		this.stepIndex = 0;
		this.players = null;
		this.enemies = null;
		this.executor = null;
		this.target = null;
		this.interrupter = null;
		this.ability = null;
		this.value = null;
		this.value2 = null;
		this.star = null;
		this.party = new String[3];
		this.enemyNames = new String[3];
		this.drops = new String[3];
		this.pasture = null;

		lineBuffers = new StringBuffer[3];
		for (i = 0; i < 3; i++) {
			lineBuffers[i] = new StringBuffer(32);
			lineBuffers[i].ensureCapacity(32);
		}
		setDelay(setDelay);
	}

	/**
	 * Shows the used rows 30 pixels apart, starting at y 384. The prompt icon appears only in
	 * no-delay mode, and only while ActorRegistry.isSet(1) and MtxLauncher.isGameResumed() are
	 * both false.
	 */
	protected static void draw(Painter painter) {
		BattleCommands.drawWindow(painter, 112, 368, 576, 112, Renderer.rgb(240, 240, 232));

		painter.setColor(Renderer.rgb(240, 240, 232));
		int offsetY = 384;
		for (int i = 0; i < lineCount; ++i) {
			FieldMap.drawText(painter, lineBuffers[i].toString(), 128, offsetY, Renderer.rgb(240, 240, 232), 0, 20);
			offsetY += 30;
		}
		if ((ActorRegistry.isSet(1) == false) && (hasDelay() == false) && (blinkTimer % blinkPeriod >= blinkPeriod / 2)) {
			if (MtxLauncher.isGameResumed() == false) {
				painter.drawImageRegion(ActorRegistry.messageIcons[0], 388, 456, 24, 0, 24, 24);
			}
		}
	}

	public final static void setFast(boolean isFast) {
		BattleMessage.fast = isFast;
	}

	protected static void clearLines() {
		lineCount = 0;
	}

	/**
	 * Any index outside 0 to 7 becomes 0; index 7 selects wait-for-input mode.
	 */
	protected static void setDelay(int delay) {
		delayIndex = (delay >= 0 && frameDelays.length > delay) ? delay : 0;
	}

	protected static int getDelay() {
		return delayIndex;
	}

	protected static boolean hasDelay() {
		return frameDelays[delayIndex] >= 0;
	}

	// Rows end with '\n', fields within a row are separated by ','.
	public static void loadTexts() {
		int line = 0;
		int ch = 0;
		textLines = (String[][]) Array.newInstance(String.class, 340, 6);
		// Bytes 10 and 44 are the ASCII newline and comma.
		byte[] compactData = Util.extractEntry(BattleController.battleBin, 2, 0);
		int fieldLength = 0;
		int fieldStart = 0;
		while (true) {
			if (fieldStart + fieldLength < compactData.length && compactData[fieldStart + fieldLength] != 10) {
				if (compactData[fieldStart + fieldLength] == 44) {
					byte[] safeLine = new byte[fieldLength];
					ByteUtils.copyArray(safeLine, 0, compactData, fieldStart, fieldLength);
					textLines[line][ch] = ServerUtil.decodeSjis(safeLine, 0, safeLine.length);
					fieldStart = fieldLength + 1 + fieldStart;
					fieldLength = 0;
					++ch;
				} else {
					++fieldLength;
				}
				continue;
			}
			// The end of the data counts as a newline, and an empty last field leaves its slot
			// null. Example: A,B newline C newline gives page 0 {A, B} and page 1 {C}; fieldStart
			// then reaches 6, the length, and the method returns.
			if (fieldLength != 0) {
				byte[] safeLine = new byte[fieldLength];
				ByteUtils.copyArray(safeLine, 0, compactData, fieldStart, fieldLength);
				textLines[line][ch] = ServerUtil.decodeSjis(safeLine, 0, safeLine.length);
			}
			++line;
			fieldStart = fieldLength + 1 + fieldStart;
			if (fieldStart + 0 >= compactData.length) {
				return;
			}
			fieldLength = 0;
			ch = 0;
		}
	}

	public static void loadOpcodes() {
		int i;
		// A 16-bit count comes before one byte per page; byte 255 marks a page with no opcode.
		ByteStream.setBuffer(Util.extractEntry(BattleController.battleBin, 3, 0));
		opcodes = new int[ByteStream.readShort()];
		for (i = 0; i < opcodes.length; ++i) {
			opcodes[i] = ByteStream.readByte();
			if (opcodes[i] == 255) {
				opcodes[i] = -1;
			}
		}
		ByteStream.release();
	}

	/**
	 * Takes tokens from stepIndex up to the next "<step>" or null. If they won't fit below the
	 * used rows it clears the window, then fills one row per token with placeholders replaced.
	 * Example: for {A, <step>, B} the first call shows A and sets stepIndex to 2; the next call
	 * shows B and, since index 2 is the last of 3 tokens, resets stepIndex to 0.
	 */
	private final void parseLine() {
		int tokenStart = stepIndex;
		int stepLines = 0;
		int tokenTotal = 0;
		for (int tokenIndex = 0; tokenIndex < lineTokens.length; ++tokenIndex) {
			if (lineTokens[tokenIndex] != null) {
				++tokenTotal;
			}
		}
		int lineStart = tokenStart;
		while (lineStart < lineTokens.length && lineTokens[lineStart] != null) {
			if (lineTokens[lineStart].equals("<step>")) {
				lineStart++;
				this.stepIndex = lineStart;
				break;
			}
			++lineStart;
			++stepLines;
		}
		// Example: 2 rows shown plus 2 new lines would need 4 rows, so the new lines start at row
		// 0.
		if (lineCount + stepLines > 3) {
			lineCount = 0;
		}
		for (int i = tokenStart; i < (tokenStart + stepLines); ++i) {
			String longTextTable[][] = new String[19][2];
			longTextTable[0][0] = "<players>";
			longTextTable[0][1] = this.players;
			longTextTable[1][0] = "<enemies>";
			longTextTable[1][1] = this.enemies;
			longTextTable[2][0] = "<executor>";
			longTextTable[2][1] = this.executor;
			longTextTable[3][0] = "<target>";
			longTextTable[3][1] = this.target;
			longTextTable[4][0] = "<interrupter>";
			longTextTable[4][1] = this.interrupter;
			longTextTable[5][0] = "<ability>";
			longTextTable[5][1] = this.ability;
			longTextTable[6][0] = "<value>";
			longTextTable[6][1] = this.value;
			longTextTable[7][0] = "<value2>";
			longTextTable[7][1] = this.value2;
			longTextTable[8][0] = "<party1>";
			longTextTable[8][1] = this.party[0];
			longTextTable[9][0] = "<party2>";
			longTextTable[9][1] = this.party[1];
			longTextTable[10][0] = "<party3>";
			longTextTable[10][1] = this.party[2];
			longTextTable[11][0] = "<enemy1>";
			longTextTable[11][1] = this.enemyNames[0];
			longTextTable[12][0] = "<enemy2>";
			longTextTable[12][1] = this.enemyNames[1];
			longTextTable[13][0] = "<enemy3>";
			longTextTable[13][1] = this.enemyNames[2];
			longTextTable[14][0] = "<drop1>";
			longTextTable[14][1] = this.drops[0];
			longTextTable[15][0] = "<drop2>";
			longTextTable[15][1] = this.drops[1];
			longTextTable[16][0] = "<drop3>";
			longTextTable[16][1] = this.drops[2];
			longTextTable[17][0] = "<pasture>";
			longTextTable[17][1] = this.pasture;
			longTextTable[18][0] = "<star>";
			longTextTable[18][1] = this.star;

			String tempLine = lineTokens[i];
			int pos = 0;
			int nextTokenStart = 0;
			int textLength = tempLine.length();
			StringBuffer buffer = lineBuffers[lineCount++];
			buffer.delete(0, buffer.length());
			while (pos < textLength) {
				int textEnd = pos;
				String textToken;
				if ('<' == tempLine.charAt(pos)) {
					nextTokenStart = tempLine.indexOf('>', pos);
					if (nextTokenStart >= 0) {
						textEnd = nextTokenStart + 1;
						textToken = tempLine.substring(pos, textEnd);
						char wildcardToken = 0;
						// Unknown tags are copied as written, and a '<' with no '>' copies the
						// rest of the line.
						while (wildcardToken != 19) {
							if (textToken.equals(longTextTable[wildcardToken][0])) {
								textToken = longTextTable[wildcardToken][1];
								break;
							}
							++wildcardToken;
						}
					} else {
						textEnd = textLength;
						textToken = tempLine.substring(pos, textEnd);
					}
				} else {
					int tokenIndex = tempLine.indexOf('<', pos);
					if (tokenIndex < 0) {
						nextTokenStart = textLength;
						textEnd = nextTokenStart;
					} else {
						textEnd = tokenIndex;
					}
					textToken = tempLine.substring(pos, textEnd);
				}
				buffer.append(textToken);
				pos = textEnd;
			}
			if (i == tokenTotal - 1) {
				this.stepIndex = 0;
			}
		}
		// In no-delay mode the timer starts at 0 and the page waits for input.
		blinkTimer = hasDelay() ? frameDelays[delayIndex] : 0;
		if (hasDelay() == false) {
			this.waiting = true;
		}
	}

	/**
	 * Out-of-range pages are ignored. Unless the battle is interrupted, the opcode runs first: 9
	 * becomes 10 outside fast mode, and a set high bit passes its low seven bits to
	 * ActorRegistry.setValue (0x85 gives 5). Opcode 8 also sets a 6-frame controller delay, and a
	 * page with no opcode in no-delay mode applies opcode 1.
	 */
	protected final void setPage(int page) {
		if (page < 0 || textLines.length <= page) {
			return;
		}
		if (BattleController.interrupted == false && opcodes.length > page) {
			this.currentOp = opcodes[page];
			if (this.currentOp != -1) {
				if (this.currentOp == 9 && fast == false)
					this.currentOp = 10;
				if ((this.currentOp & 0x80) != 0) {
					ActorRegistry.setTarget(-1);
					ActorRegistry.setValue(this.currentOp & 127);
					blinkTimer = 7;
				} else {
					ActorRegistry.applyOpcode(this.currentOp);
					if (this.currentOp == 8) {
						BattleController.delayFrames = 6;
					}
				}
			} else if (hasDelay() == false) {
				ActorRegistry.applyOpcode(1);
			}
		}
		this.lineTokens = textLines[page];
		parseLine();
	}

	/**
	 * With delay index 0 the timer starts at 3, so the fourth call after setPage is the first to
	 * return true. In no-delay mode calls return false until the input mask is held, while
	 * blinkTimer cycles down from 14.
	 */
	protected final boolean advance() {
		boolean advance = true;

		// An interruption drops the rows and any remaining steps at once.
		if (BattleController.interrupted) {
			lineCount = 0;
			BattleMessage.blinkTimer = 0;
			this.waiting = false;
			this.stepIndex = 0;
			advance = true;
		} else {
			if (hasDelay()) {
				--blinkTimer;
				if (blinkTimer >= 0) {
					advance = false;
				}
			} else {
				if (this.waiting == true && lineCount > 0) {
					if (InputState.isHeld(2035711) != true) {
						advance = false;
					}

					--blinkTimer;
					if (blinkTimer < 0) {
						blinkTimer = blinkPeriod;
					}
				}
				if (advance != false) {
					this.waiting = false;
					blinkTimer = 0;
				}
			}
			// More steps left on this page: show the next one and keep the message open.
			if ((advance == true) && (this.stepIndex > 0)) {
				parseLine();
				advance = false;
			}
		}
		return advance;
	}

	/**
	 * Stores numeric for <value>, with each ASCII digit swapped for its Unicode full-width form,
	 * U+FF10 to U+FF19; a minus sign is kept.
	 */
	protected final void setFullWidthValue(int numeric) {
		char[] fw = { 65296, 65297, 65298, 65299, 65300, 65301, 65302, 65303,
				65304, 65305 };
		String src = Integer.toString(numeric);
		char[] dst = new char[src.length()];
		for (int i = 0; i < src.length(); i++) {
			dst[i] = src.charAt(i);
			if ('0' <= dst[i] && dst[i] <= '9') {
				dst[i] = (char) fw[dst[i] - '0'];
			}
		}
		value = String.valueOf(dst);
	}
}
