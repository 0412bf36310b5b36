/*
 * Shows scripted dialogue in a panel. Text is revealed character by character and scrolled up one
 * line at a time, and then the box either waits for a confirm press or shows an option menu.
 * update advances a small state machine driven by confirm presses and fixed-point speed
 * accumulators. draw lays out the visible prefix from scratch every frame, expands embedded
 * control codes, and itself changes state when the panel fills or the text ends. loadConfig must
 * run before setAnchor or setSelectText, because it creates the option menu. When the message
 * finishes, the animator's onEvent is called and the callback stream is reactivated.
 */
package app.ui;

import KGame.GameView;
import KGame.Sprite;
import KGame.IniFile;
import KGame.Graphics2;
import KGame.Guard;
import KGame.GameHandler;

import game.state.OptionMenu;
import widget.TextStyle;

import battle.HudPainter;

import app.game.GameCanvas;

import app.script.MessageStream;

public final class DialogBox {

	/**
	 * Fixed-point scale for the speeds. Accumulators grow by the speed each tick and are divided
	 * by 100, so a speed of 100 gives one character or pixel per tick and 250 gives two and a
	 * half.
	 */
	private static final int SPEED_BASE = 100;

	/**
	 * These are the machine's states: revealing, waiting for confirm with the panel full,
	 * scrolling one line, waiting for confirm after the last character, and waiting for a menu
	 * choice.
	 */
	private static final int STATE_DRAW_WORDS = 1;
	private static final int STATE_MOVE_WORDS = 3;
	private static final int STATE_END_WORDS = 5;
	private static final int STATE_WAIT = 2;
	private static final int STATE_CALLBACK = 4;

	/**
	 * Control characters embedded in the text. Each is followed by one character the parser skips,
	 * then a number closed by ']'. Code 5 is matched by its literal value and forces a line break.
	 */
	private static final int FORMAT_NEW_COLOR= 4;
	private static final int FORMAT_INT = 1;
	private static final int FORMAT_PER = 3;

	private static final int MASK_MONEY = 2;

	/**
	 * Set by setSelectText. It decides whether reaching the last character opens the option menu
	 * or waits for a plain confirm.
	 */
	private boolean selecting;

	private TextStyle font = new TextStyle();
	private int width;
	/**
	 * Number of glyphs on the current line while drawing. Multiplied by charWidth, it is compared
	 * with showMaxLength to decide when to wrap.
	 */
	private int charCount;

	private int eventId;
	private int originX;
	private int originY;
	/**
	 * Highest line index reached so far. draw recounts lines from zero every frame, so this keeps
	 * a line already scrolled past from entering the wait state again.
	 */
	private int maxLine;
	private int lineCount;
	private int state;
	private int tickAccum;
	private int targetY;
	private boolean suspended;

	private GameHandler animator;
	private int lineHeight;
	private int charWidth;
	private MessageStream callback;
	private Sprite waitSprite;
	private int waitX;
	private int waitY;
	private int middleX;
	private int middleY;
	private int downX;
	private int downY;
	private int wordsColor;
	private int drawColor; // 颜色
	private int wordsBeginY;
	private int visibleLength; // 绘制长度
	private int cursorY;
	private int height;
	private int wordsBeginX;
	private int wordsStartY;
	private int showMaxLength; // 每行显示最大宽度
	private int showMaxLine; // 每区最多显示行数
	private int upX;
	private int upY;
	private String text;
	private char[] chars;
	private OptionMenu selectBox;
	private int selectBeginX;
	private int selectBeginY;


	/*词组动画移动速度*/
	private static int ySpeed;
	private static int xSpeed;

	private int cursorX;
	/**
	 * Reveal accumulator. revealAccum / SPEED_BASE is the number of text positions shown,
	 * including positions taken by control codes.
	 */
	private int revealAccum;

	public final void update() {
		if (!this.suspended) {
			switch (this.state) {
			case STATE_WAIT: {
				// 文本区已满，等待玩家输入后上移一行
				if (GameView.isConfirmPressed()) {
					this.state = STATE_MOVE_WORDS;
					this.tickAccum = 0;
					// Scrolls by exactly one line height. MOVE_WORDS eases wordsBeginY toward this
					// value.
					this.targetY = this.wordsBeginY - this.lineHeight;
				}
				// The wait marker animates every tick while waiting, not only after confirm is
				// pressed.
				this.waitSprite.nextFrame();
				break;
			}
			case STATE_MOVE_WORDS: {
				// 文本移动状态，文本的y坐标逐渐减小
				this.tickAccum += ySpeed;
				if (this.tickAccum > SPEED_BASE) {
					if (this.wordsBeginY > this.targetY) {
						// tickAccum is not reset while moving, so each step grows. With ySpeed 100
						// nothing moves on the first tick (100 is not > 100), then the text moves
						// 2, 3, 4 pixels, clamped at targetY.
						this.wordsBeginY = Math.max(this.targetY, this.wordsBeginY - this.tickAccum / SPEED_BASE);
					} else {
						// Revealing resumes only on the tick after targetY is reached. draw then
						// lays the text out again from the shifted origin.
						this.tickAccum = 0;
						this.state = STATE_DRAW_WORDS;
					}
				}
				break;
			}
			case STATE_DRAW_WORDS: {
				this.revealAccum += xSpeed;
				// Only counts positions. draw detects the end of the text and the full panel, and
				// switches state there.
				this.visibleLength = Math.min(this.revealAccum / SPEED_BASE, this.chars.length);
				break;
			}
			case STATE_CALLBACK: {
				if (GameView.isConfirmPressed()) {
					this.revealAccum = 0;
					this.visibleLength = 0;
					this.selectBox.reset();
					this.lineCount = 0;
					this.selecting = false;
					this.suspended = true;
					this.wordsBeginY = this.wordsStartY;
					this.maxLine = 0;
					// Passes 0 as the result, where the END_WORDS path passes the selected menu
					// index.
					this.animator.onEvent(this.eventId, 0, 1, 0);

					if (this.callback != null) {
						this.callback.setActive(true);
					}
				}
				break;
			}
			case STATE_END_WORDS: {
				// Waits for the menu attached by draw to finish. The same reset as CALLBACK
				// follows, and the chosen index is sent to the animator.
				if (this.selectBox.isDone()) {
					this.revealAccum = 0;
					this.visibleLength = 0;
					this.selectBox.reset();
					this.lineCount = 0;
					this.selecting = false;
					this.suspended = true;
					this.wordsBeginY = this.wordsStartY;
					this.maxLine = 0;
					if (this.callback != null) {
						this.callback.setActive(true);
					}
					this.animator.onEvent(this.eventId, this.selectBox.getSelected(), 1, 0);
				}
			}
			default:
			}
		}
	}

	/**
	 * Scratch values cursorX, cursorY, charCount and lineCount restart on every call, because the
	 * layout is rebuilt from the first character. Besides painting, this sets WAIT when a new line
	 * reaches showMaxLine, and END_WORDS or CALLBACK at the last character, so it must keep being
	 * called while the text is revealed.
	 */
	public final void draw(Graphics2 g) {
		if (this.suspended) {
			return;
		}
		HudPainter.drawPanel(g, this.originX, this.originY);
		// The clip is cleared first so the menu can lie outside the text area.
		if (this.state == STATE_END_WORDS) {
			g.resetClip();
			this.selectBox.paint(g);
		}
		g.fillRect(this.originX, this.originY + 10, this.width, this.height);
		if (this.state == STATE_WAIT) {
			this.waitSprite.paint(g, this.originX + this.waitX, this.originY + this.waitY);
		}
		// Clips to showMaxLine rows, so the line scrolling above the top is cut off.
		g.setClip(this.originX, this.originY + 10, this.width, this.lineHeight * this.showMaxLine);
		g.setColor(this.drawColor);
		this.cursorX = this.wordsBeginX + this.originX;
		this.cursorY = this.wordsBeginY + this.originY;
		this.charCount = 0;
		this.lineCount = 0;
		for (int i = 0; i < this.visibleLength; i++) {
			char c = this.chars[i];
			switch (c) {
			case FORMAT_NEW_COLOR: {// 颜色变化
				// 控制符后为 [参数]，参数为 -1 时恢复默认颜色
				int end = this.text.indexOf(']', i);
				// An unterminated code stops drawing for this frame.
				if (end == -1) {
					return;
				}
				String substring = this.text.substring(i + 2, end);
				int colorInt = Integer.parseInt(substring.trim());
				// When the code is the last character shown, the reveal jumps past the whole code.
				// At i = 10 with ']' at 14, revealAccum grows by 500.
				if (i == this.visibleLength - 1) {
					this.revealAccum += (end - i + 1) * SPEED_BASE;
				}
				i = end;
				if (colorInt == -1) {
					g.setColor(this.drawColor);
				} else {
					g.setColor(this.font.getColor(colorInt));
				}
				break;
			}
			case FORMAT_INT: {
				int end = this.text.indexOf(']', i);
				if (end == -1) {
					return;
				}
				String substring = this.text.substring(i + 2, end);
				int intValue = Integer.parseInt(substring.trim());
				char[] intChars = this.font.formatInt(intValue).toCharArray();
				int j = 0;
				for (int length = intChars.length; j < length; j++) {
					// Digits are revealed one per text position, counted from the code character.
					// With the code at i = 10 and visibleLength 12, digit 0 is drawn and the loop
					// returns at j = 1, skipping the end-of-text check for this frame.
					if (this.visibleLength - 1 == j + i) {
						return;
					}
					// On the last digit, i jumps to ']' so the outer loop resumes after the code.
					// The end-of-text and wrap checks below then run for that position.
					if (j == length - 1) {
						i = end;
					}
					g.drawChar(intChars[j], this.cursorX, this.cursorY, 20);
					this.cursorX += this.charWidth;
					this.charCount++;
					// Long expansions wrap mid-number by the same rule as plain glyphs.
					if (this.charCount * this.charWidth >= this.showMaxLength) {
						this.cursorY += this.lineHeight;
						this.charCount = 0;
						this.cursorX = this.wordsBeginX + this.originX;
						this.lineCount++;
						if (this.lineCount > this.maxLine) {
							if (this.lineCount >= this.showMaxLine) {
								this.state = STATE_WAIT;
							}
							this.maxLine = this.lineCount;
						}
					}
				}
				break;
			}
			case FORMAT_PER: {
				int end = this.text.indexOf(']', i);
				if (end == -1) {
					return;
				}
				String substring = this.text.substring(i + 2, end);
				int perInt = Integer.parseInt(substring.trim());
				char[] perChars = this.font.formatPercent(perInt).toCharArray();
				int j = 0;
				for (int length = perChars.length; j < length; j++) {
					if (this.visibleLength - 1 == j + i) {
						return;
					}
					if (j == length - 1) {
						i = end;
					}
					g.drawChar(perChars[j], this.cursorX, this.cursorY, 20);
					this.cursorX += this.charWidth;
					this.charCount++;
					if (this.charCount * this.charWidth >= this.showMaxLength) {
						this.cursorY += this.lineHeight;
						this.charCount = 0;
						this.cursorX = this.wordsBeginX + this.originX;
						this.lineCount++;
						if (this.lineCount > this.maxLine) {
							if (this.lineCount >= this.showMaxLine) {
								this.state = STATE_WAIT;
							}
							this.maxLine = this.lineCount;
						}
					}
				}
				break;
			}
			case MASK_MONEY: {
				int end = this.text.indexOf(']', i);
				if (end == -1) {
					return;
				}
				String substring = this.text.substring(i + 2, end);
				// getMoney maps the parsed number to an amount, which is drawn as plain decimal
				// digits.
				int money = this.font.getMoney(Integer.parseInt(substring.trim()));
				char[] moneyChars = new StringBuffer().append("").append(money).toString().toCharArray();
				int j = 0;
				for (int length = moneyChars.length; j < length; j++) {
					if (this.visibleLength - 1 == j + i) {
						return;
					}
					if (j == length - 1) {
						i = end;
					}
					g.drawChar(moneyChars[j], this.cursorX, this.cursorY, 20);
					this.cursorX += this.charWidth;
					this.charCount++;
					if (this.charCount * this.charWidth >= this.showMaxLength) {
						this.cursorY += this.lineHeight;
						this.charCount = 0;
						this.cursorX = this.wordsBeginX + this.originX;
						this.lineCount++;
						if (this.lineCount > this.maxLine) {
							if (this.lineCount >= this.showMaxLine) {
								this.state = STATE_WAIT;
							}
							this.maxLine = this.lineCount;
						}
					}
				}
				break;
			}
			case 5: {// 强制换行
				// 放大字数计数，使下方的行宽判断成立
				if (this.charCount != 0) {
					this.charCount = 100;
					this.cursorX = this.wordsBeginX + this.originX;
				}
				break;
			}
			default:
				g.drawChar(this.chars[i], this.cursorX, this.cursorY, 20);
				this.cursorX += this.charWidth;
				this.charCount++;

				break;
			}
			// The last position takes priority over wrapping, so a full final line never enters
			// WAIT.
			if (i == this.chars.length - 1) {
				if (this.selecting) {
					this.state = STATE_END_WORDS;
					this.selectBox.attachMenu();
				} else {
					Widget.rootWidget = null;
					this.selecting = false;
					this.state = STATE_CALLBACK;
				}
			} else if (this.charCount * this.charWidth >= this.showMaxLength) {
				this.cursorY += this.lineHeight;
				this.charCount = 0;
				this.cursorX = this.wordsBeginX + this.originX;
				this.lineCount++;
				// With showMaxLine 3, the third wrap gives lineCount 3 and enters WAIT. After the
				// scroll, frames recount to 3 without waiting because maxLine is 3, and the fourth
				// wrap waits again.
				if (this.lineCount > this.maxLine) {
					if (this.lineCount >= this.showMaxLine) {
						this.state = STATE_WAIT;
					}
					this.maxLine = this.lineCount;
				}
			}
		}
	}

	/**
	 * A resource that cannot be loaded leaves an array with one null entry, and IniFile is
	 * built from it. Missing keys fall back to the defaults shown.
	 */
	public final void loadConfig(String fileName) {
		byte[][] fileData = Guard.loadFiles(new String[]{fileName});
		if (fileData == null) {
			fileData = new byte[1][];
		}
		IniFile ini = new IniFile(fileName, fileData[0]);
		String skinName = ini.getString("SKIN", "");
		String selectSkinName = ini.getString("SELECT_SKIN", "");
		SkinFrame skinFrame = null;
		SkinFrame selectSkinFrame = null;
		try {
			skinFrame = new SkinFrame();
			skinFrame.loadIni(skinName);
			selectSkinFrame = new SkinFrame();
			selectSkinFrame.loadIni(selectSkinName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Three anchor origins, chosen later by setAnchor.
		this.upX = ini.getInt("UP_X", 0);
		this.upY = ini.getInt("UP_Y", 0);
		this.middleX = ini.getInt("MIDDLE_X", 0);
		this.middleY = ini.getInt("MIDDLE_Y", 0);
		this.downX = ini.getInt("DOWN_X", 0);
		this.downY = ini.getInt("DOWN_Y", 0);
		this.width = ini.getInt("WIDTH", 0);
		this.height = ini.getInt("HEIGHT", 0);
		this.wordsColor = ini.getInt("WORDS_COLOR", 0);
		// drawColor keeps the configured color, which color code -1 restores.
		this.drawColor = this.wordsColor;
		this.wordsBeginX = ini.getInt("WORDS_BEGIN_X", 0);
		this.wordsBeginY = ini.getInt("WORDS_BEGIN_Y", 0);
		// The finishing states reset wordsBeginY to this value, undoing any scrolling.
		this.wordsStartY = this.wordsBeginY;
		this.charWidth = ini.getInt("WORDS_WIDTH", 0);
		this.lineHeight = ini.getInt("WORDS_WIDTH", 0);
		this.showMaxLength = ini.getInt("WORDS_SHOW_MAX_LENGTH", 0);
		this.showMaxLine = ini.getInt("WORDS_SHOW_MAX_LINE", 0);
		// The speeds are static, so loading a config changes them for every instance. The default
		// of 100 means one unit per tick.
		xSpeed = ini.getInt("X_SPEED", 100);
		ySpeed = ini.getInt("Y_SPEED", 100);
		String spriteName = ini.getString("WAIT_SPRITE", "");
		String pngName = ini.getString("WAIT_PNG", "");
		byte[] sprData = null;
		byte[] pngData = null;
		// When loadFiles returns null, both data arrays stay null and are passed to Sprite
		// unchanged.
		if ((fileData = Guard.loadFiles(new String[]{spriteName, pngName})) != null) {
			sprData = fileData[0];
			pngData = fileData[1];
		}
		this.waitSprite = new Sprite(spriteName, pngName, sprData, pngData);
		this.waitX = ini.getInt("WAIT_BEGIN_X", 0);
		this.waitY = ini.getInt("WAIT_BEGIN_Y", 0);
		this.selectBeginX = ini.getInt("SELECT_BEGIN_X", 0);
		this.selectBeginY = ini.getInt("SELECT_BEGIN_Y", 0);
		// The menu exists only after this call. setAnchor and setSelectText use it.
		this.selectBox = new OptionMenu();
		this.selectBox.setItemWidth(ini.getInt("SELECT_WIDTH", 0));
		this.selectBox.setItemSpacing(ini.getInt("SELECT_HEIGHT", 0));
		this.selectBox.setTextColor(this.wordsColor);
		this.selectBox.setStyle(selectSkinFrame);
	}

	/**
	 * 1 selects the upper origin, 2 the middle one, and any other value the lower one. The menu is
	 * placed at its SELECT_BEGIN offset from the chosen origin.
	 */
	public final void setAnchor(int position) {
		switch (position) {
		case 1:
			this.originX = this.upX;
			this.originY = this.upY;
			break;
		case 2:
			this.originX = this.middleX;
			this.originY = this.middleY;
			break;
		default:
			this.originX = this.downX;
			this.originY = this.downY;
		}
		this.selectBox.setOrigin(this.selectBeginX + this.originX, this.selectBeginY + this.originY);
	}

	public final void setFont(TextStyle font) {
		this.font = font;
	}

	public final void setAnimator(GameHandler anim) {
		// When GameCanvas.verify14() returns true the call is ignored and the previous value
		// stays. setEventId below does the same.
		if (GameCanvas.verify14()) {
			return;
		}
		this.animator = anim;
	}

	public final void setEventId(int eventId) {
		if (GameCanvas.verify14()) {
			return;
		}
		this.eventId = eventId;
	}

	public final void setSuspended(boolean flag) {
		this.suspended = flag;
	}

	/**
	 * Marks the message as a question. The flag and the menu are cleared again once the choice
	 * completes.
	 */
	public final void setSelectText(String text) {
		this.selectBox.setLabels(text);
		this.selecting = true;
	}

	public final void setCallback(MessageStream stream) {
		this.callback = stream;
	}

	/**
	 * draw indexes chars and searches text at the same positions, so both must hold the same
	 * string. Reveal progress is not reset here; the finishing states of update do that.
	 */
	public final void setText(String text) {
		this.text = text;
		this.chars = text.toCharArray();
	}

	/**
	 * Only sets the reveal state. suspended is not cleared, so setSuspended(false) is also needed
	 * before update and draw do anything.
	 */
	public final void start() {
		this.state = STATE_DRAW_WORDS;
	}
}
