package com.ixlelor.mysterycastle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Debug;

import com.ixlelor.render.GameSurfaceView;
import com.ixlelor.render.IconPainter;
import com.ixlelor.render.ProgressGauge;
import com.ixlelor.render.RandomUtil;
import com.ixlelor.render.RectLayout;
import com.ixlelor.render.SpriteReader;
import com.ixlelor.render.StringUtil;
import com.ixlelor.render.TickTimer;
import com.ixlelor.render.widget.BitmapFont;
import com.ixlelor.render.widget.BlinkTimer;
import com.ixlelor.render.widget.IconLabelRow;
import com.ixlelor.render.widget.ItemRenderer;
import com.ixlelor.render.widget.OptionPanel;
import com.ixlelor.render.widget.OptionPicker;
import com.ixlelor.render.widget.ScrollableText;
import com.ixlelor.render.widget.TransitionOverlay;

import java.io.IOException;

/**
 * Sizes are given in design units: width-based helpers assume a 1200-unit-wide screen and
 * height-based helpers a 1920-unit-tall one. drawItem, from ItemRenderer, prints a label from
 * labelText with a 2-pixel dark shadow.
 */
public abstract class GameView extends GameSurfaceView implements ItemRenderer, CastleConstants, MovementTables {
	/**
	 * Indexed by level; drawCastleName prefixes the name with this number only in tutorial mode
	 * and only when it is at least 1, so the zero entries (including level 4) get no prefix.
	 */
	public static final int castleNumbers[] = { 1, 2, 3, 4, 0, 5, 0, 0, };

	/**
	 * drawLayout searches this table from the end to turn a key item id into a badge frame; an id
	 * that is not present ends the search at -1.
	 */
	private static final int keyItemOrder[] = Layout.keyItemOrder;

	/**
	 * Hint icon frames, stepped every 300 ms once loadStage 3 sets them; the trailing -1 makes
	 * every draw method skip the icon, because they draw only when hintTimer.value is at least 0.
	 */
	private static final int hintFrames[] = { 0, 0, 1, 1, 2, 2, -1, };

	public boolean wide;

	public boolean tutorialMode;

	public TransitionOverlay tileStrip;

	public SpriteReader assetLoader;

	public boolean textsLoaded;

	public boolean inScene;

	public OptionPicker menu;

	public OptionPanel selectionPanel;

	public ScrollableText infoPanel;

	public IconLabelRow buttonBar;

	/**
	 * Row-major cell index in the level grid, -1 for none. Both layouts hold 12 level slots (4x3
	 * or 6x2) before the last row, so slot 12 is always the previous-page button and slot gridCols
	 * + 11 the next-page button (15 in portrait, 17 in wide).
	 */
	public int selectedSlot;

	/**
	 * Page of twelve levels shown by the grid; the absolute level of a slot is pageIndex * 12 +
	 * selectedSlot.
	 */
	public int pageIndex;

	public int chapter;

	/**
	 * Number of complete passes through creditPairs; drawCredits shows the continue hint only once
	 * this is above zero.
	 */
	public int creditCycles;

	/**
	 * Ratio of the loaded UI sheet to its 3000 by 1920 design size, used to size and anchor the
	 * tiles read from it.
	 */
	public float uiScaleX;

	public float uiScaleY;

	public Rect menuArea;

	public Rect headerRect;

	public Rect contentRect;

	public Rect screenRect;

	public Rect fullRect;

	public boolean victory;

	public boolean bossFight;

	public boolean lastStage;

	/**
	 * Fades driven by ProgressGauge with durations 500, 300 and 500. drawFades darkens to full
	 * black with leftFade and to 0x66 with rightFade; while either is active the button bar is
	 * hidden, and rightFade also suppresses the grid focus. flashFade gives the level banner its
	 * alpha.
	 */
	public ProgressGauge leftFade;

	public ProgressGauge rightFade;

	public ProgressGauge flashFade;

	/**
	 * Called from activateSelection with the absolute level index of the tapped grid cell.
	 */
	public abstract void startLevel(int index, boolean flag);

	public abstract boolean canAccess(CastleRenderer castleRenderer, int level);

	/**
	 * Called with 19 or 20 when a line starts typing, depending on the speaker, and with -1 once
	 * typing ends or is skipped.
	 */
	public abstract void playSound(int action);

	public abstract boolean isUnlocked(int level);

	public abstract boolean isCleared(int level);

	public abstract boolean isDone(int level);

	public abstract boolean isBonus(int level);

	/**
	 * Called when mode 1 has no line to type, and by skipDialog when the current line is already
	 * fully shown.
	 */
	public abstract void advanceDialog();

	/**
	 * Text for the title box, taken from nameTable by layoutTitle; null when the code passed there
	 * is negative.
	 */
	private String levelTitle;

	private String[] miscText;

	private String[] helpText;

	private String[] labelText;

	private String[] castleNames;

	private String[] nameTable;

	private String[] dialogLines;

	/**
	 * One name per level, read by loadAssets with the count from castleRenderer.getColor(0);
	 * drawLevelBanner indexes it by level.
	 */
	private String[] levelNames;

	/**
	 * Flat list alternating a text and its replacement; showMessage swaps a matching line when a
	 * controller is present.
	 */
	private String[] controlPairs;

	private String[] creditText;

	/**
	 * Which of the six posters loadPoster reads next; it wraps from 5 back to 0.
	 */
	private int posterIndex;

	private SparkleEffect backdrop;

	private BitmapFont selectFont;

	private BitmapFont largeFont;

	private BitmapFont mediumFont;

	private BitmapFont bodyFont;

	private BitmapFont smallFont;

	private Bitmap background;

	private Bitmap uiSheet;

	private IconPainter iconStrip;

	private IconPainter markerStrip;

	private Bitmap mapImage;

	private Bitmap titleImage;

	private Bitmap portraitLeft;

	private Bitmap portraitRight;

	private Bitmap posterImage;

	private Bitmap headerImage;

	private Bitmap headerAccent;

	private IconPainter rowIcons;

	private IconPainter rowBadges;

	private IconPainter buttonIcons;

	private IconPainter tabIcons;

	private IconPainter pageMarkers;

	private IconPainter statusIcons;

	private IconPainter overlaySprites;

	private IconPainter hintIcon;

	private Bitmap lifeIcon;

	private Rect dialogRect;

	private RectF bubbleRect;

	private String bubbleText;

	/**
	 * Result of the last wrapLines call, read as width at [0] and height at [1]; shared by every
	 * layout, so only the draw method paired with the most recent layout may use it.
	 */
	private int textSize[];

	/**
	 * Line being typed by the mode 1 timers; null means no dialog box is drawn.
	 */
	private String dialogText;

	private int speaker;

	/**
	 * Milliseconds to wait after the slide-in before typing starts; showMessage sets 200, or 0 for
	 * a null line.
	 */
	private int textDelay;

	/**
	 * Time budget for typing in milliseconds; advance adds the frame time and each non-space
	 * character costs 50, so it may go negative and carry debt into the next frame.
	 */
	private int charAccum;

	private int charIndex;

	/**
	 * Position in creditPairs; startCredits sets -1 so the first nextCredit lands on entry 0.
	 */
	private int stepIndex;

	private int titleIndex;

	private int lineIndex;

	/**
	 * Pause in milliseconds before the next credit stage runs; stage A, B and C timers are counted
	 * down one at a time, in that order, by advance mode 60.
	 */
	private int restTimer;

	private int stageATimer;

	private int stageBTimer;

	private int stageCTimer;

	/**
	 * True when the next credit entry has the same title, so the title stays visible while the
	 * current line fades out and the next entry skips the title fade-in.
	 */
	private boolean sameTitleNext;

	/**
	 * Alpha-only copy, so drawParticle stamps it in the color of fillPaint, as Android does for
	 * ALPHA_8 bitmaps.
	 */
	private Bitmap shadowMask;

	private Paint bitmapPaint;

	private Paint shadowPaint;

	private Paint shaderPaint;

	private Paint outlinePaint;

	private Paint shaderOutline;

	private Shader gradient;

	private int gridCols;

	private int gridRows;

	private int cellWidth;

	private int cellHeight;

	private int cellGapX;

	private int cellGapY;

	private int gridX;

	private int gridY;

	private Rect cellRect;

	private Rect focusRect;

	/**
	 * How far focusRect extends beyond a cell on each side; drawMapGrid moves focusRect by these
	 * amounts so the enlarged panel stays centred on the cell.
	 */
	private int focusDx;

	private int focusDy;

	private TickTimer scrollTimer = new TickTimer();

	private TickTimer hintTimer = new TickTimer();

	private TickTimer pulseTimer = new TickTimer();

	private TickTimer bobTimer = new TickTimer();

	/**
	 * Drives the wide-layout grid highlight, which alternates between the highlight and the normal
	 * edge color; reset whenever the scene or page changes so the blink restarts.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(800, 300);

	private TickTimer typeTimer = new TickTimer();

	private Matrix matrix = new Matrix();

	private Paint fillPaint;

	private Paint antiAliasPaint;

	/**
	 * Only paints and fade gauges are made here; fonts, bitmaps, layout rectangles and panels stay
	 * null until loadStage and loadAssets run.
	 */
	public GameView(Context context, boolean wideView) {
		super(context);
		wide = wideView;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		antiAliasPaint = new Paint();
		antiAliasPaint.setStyle(Paint.Style.FILL);
		antiAliasPaint.setAntiAlias(true);
		leftFade = new ProgressGauge(500);
		rightFade = new ProgressGauge(300);
		flashFade = new ProgressGauge(500);
	}

	public int scaleWidth(int size) {
		// Multiplies before dividing so small sizes keep precision: a 720-pixel-wide view turns
		// 120 design units into 720 * 120 / 1200 = 72 pixels, truncated toward zero.
		return viewBounds.width() * size / 1200;
	}

	public int scaleHeight(int size) {
		return viewBounds.height() * size / 1920;
	}

	public int scale(int size) {
		// Scales by height in the wide layout and by width otherwise, so sizes follow the axis the
		// design was made against.
		return wide ? scaleHeight(size) : scaleWidth(size);
	}

	/**
	 * Rescales the array in place, so each array must go through it only once; loadStage 4 does
	 * this for dialogBounceOffsets and bobOffsets, and a second call would shrink or grow them
	 * again.
	 */
	public void scaleWidths(int[] sizes) {
		for (int i = sizes.length; --i >= 0;) {
			sizes[i] = viewBounds.width() * sizes[i] / 1200;
		}
	}

	public void scaleHeights(int[] sizes) {
		for (int i = sizes.length; --i >= 0;) {
			sizes[i] = viewBounds.height() * sizes[i] / 1920;
		}
	}

	/**
	 * Multiplies the HSV brightness only, keeping hue and saturation; 0.75 gives the darker top
	 * color of the panel gradients.
	 */
	public int darken(int color, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= factor;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Header and body come from miscText. Body 17 fills %remaining% and %total% from args, and
	 * body 26 fills %name% with the castle title chosen by args[0]; other bodies ignore args. The
	 * wide layout lays out no option buttons because the button bar carries them.
	 */
	public void showDialog(int headerText, int bodyText, int[] options, int... args) {
		String header;
		String text;
		header = miscText[headerText];
		text = miscText[bodyText];
		switch (bodyText) {
		case 17:
			text = StringUtil.replaceAll(
					text,
					new String[] { "%remaining%", "%total%", },
					args);
			break;
		case 26:
			text = StringUtil.replace(
					text,
					"%name%",
					castleNames[castleTitleIds[args[0]]]);
			break;
		}
		if (wide) {
			dialogRect = selectionPanel.layoutText(header, text, viewBounds
					.centerX(), viewBounds.centerY());
		} else {
			dialogRect = selectionPanel.layoutTextOptions(header, text,
					options, viewBounds.centerX(), viewBounds.centerY());
		}
		int base = 0xFF300030;
		// The gradient spans the dialog's own height from y 0; drawPanel translates it to the
		// rectangle's top when drawing.
		gradient = new LinearGradient(0, 0, 0, dialogRect.height(), darken(base, 0.75f), base,
				Shader.TileMode.CLAMP);
		// The dialog bounces in: scrollTimer steps through the offsets every 30 ms and drawScene
		// lifts the box by its current value.
		scrollTimer.setValues(dialogBounceOffsets, 30);
		scrollTimer.restart(1);
		Firework.setOrigin(dialogRect.centerX(), dialogRect.centerY(),
				(viewBounds.centerX() + viewBounds.centerY()) / 2, dialogRect.height() / 2);
	}

	/**
	 * Same setup as showDialog but with an image and a single text from miscText; drawScene draws
	 * the result.
	 */
	public void showIconTip(int messageCode, Bitmap image, int[] options) {
		String text = miscText[messageCode];
		if (wide) {
			dialogRect = selectionPanel.layoutIcon(text, image, viewBounds.centerX(), viewBounds.centerY());
		} else {
			dialogRect = selectionPanel.layoutIconOptions(text, image, options,
					viewBounds.centerX(), viewBounds.centerY());
		}
		int base = 0xFF300030;
		gradient = new LinearGradient(0, 0, 0, dialogRect.height(), darken(base, 0.75f), base,
				Shader.TileMode.CLAMP);
		scrollTimer.setValues(dialogBounceOffsets, 30);
		scrollTimer.restart(1);
		Firework.setOrigin(dialogRect.centerX(), dialogRect.centerY(),
				(viewBounds.centerX() + viewBounds.centerY()) / 2, dialogRect.height() / 2);
	}

	/**
	 * Counts whole pages by repeated subtraction: level 27 gives 27 to 15 to 3, so page 2; only
	 * the wide layout also moves the highlight to that slot, here 3.
	 */
	public void setPage(int level) {
		pageIndex = 0;
		// twelve levels to a page
		for (; level >= 12; level -= 12) {
			pageIndex++;
		}
		if (wide) {
			selectedSlot = level;
		}
	}

	public void setScene(int mode, CastleRenderer castleRenderer, int[][] options) {
		// Input, controller, menu, button bar and blink timer are cleared first so nothing from
		// the previous scene carries over; without a controller no cell stays highlighted.
		cancelInput();
		if (controller != null)
			controller.reset();
		if (menu != null)
			menu.reset();
		if (buttonBar != null)
			buttonBar.clear();
		if (controller == null) {
			selectedSlot = -1;
		}
		blinkTimer.reset();
		// Each mode sets the button bar items in the wide layout or the menu side choices in
		// portrait; modes not listed keep the cleared state.
		switch (mode) {
		case 0:
			if (wide) {
				buttonBar.setItems(new int[1], new int[] { 4 });
			} else {
				menu.setSideChoice(1, 1);
			}
			break;
		case 1:
			if (wide)
				buttonBar.setItems(new int[] { 1, 2 }, new int[] { 3, 2 });
			break;
		case 2:
			if (wide)
				buttonBar.setItems(new int[] { 1 }, new int[] { 3 });
			break;
		case 3:
			if (wide)
				buttonBar.setItems(new int[] { 1 }, new int[] { 7 });
			hintTimer.rewind();
			break;
		case 10:
			if (wide) {
				buttonBar.setItems(new int[] { 2 }, new int[] { 1 });
			} else {
				menu.setSideChoice(1, 2);
			}
			break;
		case 20: {
			// Grid cells share one gradient in the castle's color, sized to a cell's height, which
			// drawMapGrid's panels reuse.
			int color = castleRenderer.getOpaqueColor(1);
			gradient = new LinearGradient(0, 0, 0, cellHeight, darken(color, 0.75f), color,
					Shader.TileMode.CLAMP);
			boolean done = isCleared(castleRenderer.castleIndex);
			if (wide) {
				// An unfinished bonus castle gets a second button in the wide layout, and in
				// portrait any castle not yet cleared gets the extra side choice 16.
				if (isBonus(castleRenderer.castleIndex) && !done) {
					buttonBar.setItems(new int[] { 2, 4, }, new int[] { 1, 10, });
				} else {
					buttonBar.setItems(new int[] { 2 }, new int[] { 1 });
				}
			} else {
				menu.setSideChoice(1, 2);
				if (!done) {
					menu.setSideChoice(0, 16);
				}
			}
			// Picks the caption under the grid by precedence: victory 27, last stage 30,
			// unfinished 28 or 23 depending on bossFight, finished boss 29, otherwise no caption.
			// Only captions 23 and 28 receive options, since only they count entries in it.
			if (victory) {
				layoutSelection(27, castleRenderer.castleIndex, null);
			} else if (lastStage) {
				layoutSelection(30, castleRenderer.castleIndex, null);
			} else if (!done) {
				if (bossFight) {
					layoutSelection(28, castleRenderer.castleIndex, options);
				} else {
					layoutSelection(23, castleRenderer.castleIndex, options);
				}
			} else if (bossFight){
				layoutSelection(29, castleRenderer.castleIndex, null);
			} else {
				layoutSelection(-1, -1, null);
			}
			break;
		}
		case 70:
			if (wide) {
				buttonBar.setItems(new int[] { 0, 1 }, new int[] { 6, 0 });
			} else {
				menu.setSideChoice(1, 4);
				menu.setSideChoice(0, 0);
			}
			break;
		case 80:
			if (wide) {
				buttonBar.setItems(new int[] { 2 }, new int[] { 1 });
			} else {
				menu.setSideChoice(1, 2);
			}
			break;
		case 90:
			if (wide)
				buttonBar.setItems(new int[] { 1 }, new int[] { 7 });
			break;
		case 91:
			if (wide)
				buttonBar.setItems(new int[] { 1 }, new int[] { 7 });
			break;
		case 93:
			if (wide)
				buttonBar.setItems(new int[] { 1, 2 }, new int[] { 8, 9 });
			break;
		case 94:
			if (wide)
				buttonBar.setItems(new int[] { 1 }, new int[] { 7 });
			break;
		}
	}

	/**
	 * Each cell owns its own extent plus half a gap on both sides. With grid start 100, gap 40 and
	 * cell width 200, position 320 gives 20 - 100 + 320 = 240, then 240 / 240 = cell 1, while 75
	 * gives -5 and returns -1. The sign check is needed because Java division truncates toward
	 * zero and -5 / 240 would otherwise hit cell 0.
	 */
	private int slotIndex(int ref, int offset, int size, int pitch) {
		int pos = ((size >> 1) - offset + ref);
		return (pos < 0) ? -1 : pos / (pitch + size);
	}

	/** put panel highlight to intersected position */
	public void selectAt(Point p, CastleRenderer castleRenderer) {
		// Starts from no selection so a tap outside the grid or on a hidden cell leaves nothing
		// highlighted.
		selectedSlot = -1;
		int x = slotIndex(p.x, gridX, cellGapX, cellRect.width());
		int y = slotIndex(p.y, gridY, cellGapY, cellRect.height());
		if (x >= 0 && y >= 0 && x < gridCols && y < gridRows) {
			int index = pageIndex * 12;
			// The castle's getColor(0) is used as its level count throughout this view.
			int numLevels = castleRenderer.getColor(0);
			boolean firstPage = pageIndex == 0;
			boolean lastPage = numLevels <= index + 12;
			// the last row only holds the page buttons
			if (y + 1 != gridRows ? index + gridCols * y + x < numLevels : (x == 0 ? !firstPage
					: x + 1 == gridCols && !lastPage)) {
				selectedSlot = gridCols * y + x;
			}
		}
	}

	/** activate the highlighted level or page button */
	public void activateSelection(CastleRenderer castleRenderer) {
		// Slot 12 steps back a page and slot gridCols + 11 steps forward; any other slot starts
		// the level at pageIndex * 12 + selectedSlot.
		if (selectedSlot >= 0) {
			int numStages = castleRenderer.getColor(0);
			int nextButton = gridCols + 12 - 1;
			if (selectedSlot == 12) {
				pageIndex--;
				// The previous-page button disappears on page 0, so focus jumps to the next-page
				// button.
				if (pageIndex == 0)
					selectedSlot = nextButton;
				blinkTimer.reset();
				cancelInput();
			} else if (selectedSlot == nextButton) {
				pageIndex++;
				// With 30 levels, moving from page 1 to page 2 gives 30 <= 36, so the next-page
				// button vanishes and focus moves to previous-page slot 12.
				if (numStages <= (pageIndex + 1) * 12)
					selectedSlot = 12;
				blinkTimer.reset();
				cancelInput();
			} else {
				startLevel(pageIndex * 12 + selectedSlot, false);
			}
		}
	}

	@Override
	public void onDrawOverlay(Canvas canvas) {
		fillPaint.setColor(0xFFFFFFFF);
		canvas.drawRect(viewBounds, fillPaint);
	}

	/**
	 * Reads must follow the asset stream's order, and skip keeps the position when an image is not
	 * needed in the current layout. With reused set, the images of the previously loaded castle
	 * are recycled first; that path assumes mapImage, portraitRight and rowIcons were loaded
	 * before.
	 */
	public void loadAssets(SpriteReader reader, CastleRenderer castleRenderer,
			boolean reused) throws IOException {
		if (reused) {
			mapImage.recycle();
			mapImage = null;
			if (titleImage != null) {
				titleImage.recycle();
				titleImage = null;
			}
			portraitRight.recycle();
			portraitRight = null;
			if (headerAccent != null) {
				headerAccent.recycle();
				headerAccent = null;
			}
			rowIcons.release();
			rowIcons = null;
			// Requests a collection after the recycles so the freed bitmap memory is more likely
			// to be available before the new images are decoded.
			System.gc();
		}
		// Later density-based reads are scaled from a 1200-unit design width to the actual view
		// width.
		reader.setDensity(1200, viewBounds.right);
		if (wide) {
			mapImage = reader.readBitmapFit(viewBounds.width(), viewBounds
					.height(), 1);
		} else {
			mapImage = reader.readBitmap(viewBounds.width(), viewBounds
					.height(), true);
		}
		if (tutorialMode || wide) {
			reader.skip(1);
		} else {
			titleImage = reader.readBitmapAtDensity();
		}
		portraitRight = readPortrait(reader);
		if (wide) {
			reader.skip(1);
		} else {
			headerAccent = reader.readBitmapAtDensity();
		}
		rowIcons = reader.readTileSheetSimple(56, 56);
		if (wide) {
			rowIcons.setAlpha(0x88);
		}
		// Reads exactly as many level names as the castle has levels.
		levelNames = reader.readStringArray(castleRenderer.getColor(0), true);
		nameTable = reader.readStringArrayPrefixed(true);
		dialogLines = reader.readStringArrayPrefixed(true);
	}

	/**
	 * Portraits are scaled against 1200 design units of width for resolution class 0, 600 of
	 * height in the wide layout, and 800 of width otherwise.
	 */
	public Bitmap readPortrait(SpriteReader reader) throws IOException {
		return (resolutionClass == 0) ? reader.readScaledBitmap(1200,
				viewBounds.width()) : wide ? reader.readScaledBitmap(600, viewBounds.height()) : reader
				.readScaledBitmap(800, viewBounds.width());
	}

	public void layoutFooter(Layout holder) {
		// Reserves four body lines plus 120 design units, the same minimum the message boxes use.
		holder.setMinHeight(bodyFont.getLineSpacing() * 4 + scaleWidth(120));
	}

	/** prepare message box for level name */
	public void layoutTitle(int level, int code, Layout holder) {
		// Negative codes clear the title so drawSelectionBox prints no text.
		levelTitle = (code < 0) ? null : nameTable[code];
		chapter = level;
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		int hInset = scaleWidth(24);
		int vInset = scaleWidth(48);
		if (wide) {
			hInset += scaleWidth(96);
		}
		int ascender = scaleWidth(32);
		int width = viewBounds.right - (hInset * 2);
		// The box is at least four body lines tall, then gains room for the hint icon, an ascender
		// gap and top and bottom margins.
		int minHeight = bodyFont.getLineSpacing() * 4;
		textSize = bodyFont.wrapLines(levelTitle, width - pad * 2);
		int height = textSize[1];
		if (height < minHeight) {
			height = minHeight;
		}
		height += hintIcon.height + ascender + margin * 2;
		// Anchor 0 places the box just below the content top; otherwise it sits above the button
		// bar in the wide layout or above the content bottom in portrait, in both cases vInset
		// away.
		int footerTop = (holder.anchor == 0) ? contentRect.top
				+ vInset
				: (wide) ? buttonBar.getTop() - (height + vInset) : contentRect.bottom - (height + vInset);
		dialogRect = RectLayout.fromSize(hInset, footerTop, width, height);
		int base = 0xFFFFFFFF;
		int dim = 0xFF5090B0;
		gradient = new LinearGradient(0, 0, 0, height, base, dim, Shader.TileMode.CLAMP);
		// Tells the holder how much vertical room the box and its inset occupy at this level.
		holder.reserve(level, height + vInset);
	}

	public void drawFooter(Canvas canvas) {
		// May run before loadStage 1 has made the fonts, so it does nothing until bodyFont exists.
		if (bodyFont != null) {
			bodyFont.setColor(0xFFFFFFFF);
			int y = bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, versionName, 40, y, 20);
		}
	}

	/**
	 * A nonzero glow fills a rounded rectangle grown by the resolution's border width behind the
	 * box. The gradient is then applied through shaderOutline, a zero-width stroke, along the
	 * rectangle's rounded edge. The matrix shifts the gradient, which starts at y 0, so it lines
	 * up with the rectangle's top.
	 */
	public void drawBorder(Canvas canvas, Rect rect, int glow, Shader fill) {
		int innerCornerSize = scaleWidth(16);
		float width = borderWidths[resolutionClass];
		RectF outline;
		if (glow != 0) {
			outline = new RectF(rect);
			outline.inset(-width, -width);
			antiAliasPaint.setColor(glow);
			canvas.drawRoundRect(outline, innerCornerSize, innerCornerSize, antiAliasPaint);
		}
		outline = new RectF(rect);
		matrix.reset();
		matrix.postTranslate(0, outline.top);
		fill.setLocalMatrix(matrix);
		shaderOutline.setShader(fill);
		canvas.drawRoundRect(outline, innerCornerSize, innerCornerSize, shaderOutline);
	}

	/**
	 * Draws three layers: a base fill with a drop shadow from shadowPaint, then the gradient only
	 * when the base is fully opaque, then the edge stroke. A translucent base is left without the
	 * gradient.
	 */
	public void drawPanel(Canvas canvas, Rect rect, int base, int edge,
			Shader fill) {
		RectF area = new RectF(rect);
		int cornerSize = scaleWidth(16);
		shadowPaint.setColor(base);
		canvas.drawRoundRect(area, cornerSize, cornerSize, shadowPaint);
		if (Color.alpha(base) == 255) {
			matrix.reset();
			matrix.postTranslate(0, area.top);
			fill.setLocalMatrix(matrix);
			shaderPaint.setShader(fill);
			canvas.drawRoundRect(area, cornerSize, cornerSize, shaderPaint);
		}
		outlinePaint.setColor(edge);
		canvas.drawRoundRect(area, cornerSize, cornerSize, outlinePaint);
	}

	/** show the level grid of a castle with page buttons */
	public void drawMapGrid(Canvas canvas, CastleRenderer castleRenderer,
			CastleProgress progress) {
		drawMap(canvas);
		int base = castleRenderer.getOpaqueColor(1);
		int edge = castleRenderer.getOpaqueColor(2);
		int highlightColor = castleRenderer.getOpaqueColor(3);
		int page = pageIndex * 12;
		int numStages = castleRenderer.getColor(0);
		boolean firstPage = (pageIndex == 0);
		boolean lastPage = (numStages <= page + 12);
		// The level number sits 105/240 of a cell width below the cell top, and the status icon a
		// full cell width below it.
		int hLabel = cellWidth * 105 / 240;
		int hJewel = cellWidth * 240 / 240;
		int i = 0;
		int y = gridY;
		for (int row = 0; row < gridRows; row++) {
			int x = gridX;
			boolean lastRow = row + 1 == gridRows;
			for (int col = 0; col < gridCols; col++) {
				boolean visible;
				if (lastRow) {
					// The last row shows only the previous-page cell (not on the first page) and
					// the next-page cell (not on the last page); other rows show cells while their
					// level exists.
					visible = (col == 0) ? !firstPage : col + 1 == gridCols && !lastPage;
				} else {
					visible = i + page < numStages;
				}
				if (visible) {
					// The highlight is hidden while rightFade runs, and in the wide layout the
					// focus glow blinks between the highlight and edge colors.
					boolean focus = (i == selectedSlot) && !rightFade.isActive();
					cellRect.offsetTo(x, y);
					if (focus) {
						focusRect.offsetTo(x - focusDx, y - focusDy);
						int glow = (wide && blinkTimer.isVisible()) ? (highlightColor)
								: edge;
						drawPanel(canvas, focusRect, base, glow, gradient);
					} else {
						drawPanel(canvas, cellRect, base, edge, gradient);
					}
					if (lastRow) {
						pageMarkers.drawIconAligned(canvas, cellRect.centerX(), y
								+ (cellHeight >> 1), (col == 0) ? 0 : 1, 3);
					} else {
						selectFont.drawNumber(canvas, i + 1 + page,
								cellRect.centerX(), y + hLabel, 3);
						boolean open = canAccess(castleRenderer, i + page);
						boolean clear = progress.isCompleted(i + page);
						// Status icon frame: 0 when locked, 1 when open, 3 when open and
						// completed.
						int index = open ? (clear ? 3 : 1) : 0;
						statusIcons.drawIconAligned(canvas, cellRect.centerX(), y
								+ hJewel, index, 3);
					}
				}
				i++;
				x += cellRect.width() + cellGapX;
			}
			// y is not advanced after the last row, so the page tabs below are drawn in that row's
			// band.
			if (!lastRow) {
				y += cellRect.height() + cellGapY;
			}
		}
		/* page indicators, centered in the last row */
		int outerColor = castleRenderer.getOpaqueColor(4);
		// Three tabs are always drawn, centred on the screen with a gap of 30 design units, and
		// the one at pageIndex uses frame 1.
		int wx = scaleWidth(30);
		int totalWidth = tabIcons.width * 3 + wx * 2;
		int sx = viewBounds.centerX() - (totalWidth / 2);
		y = (cellRect.height() - tabIcons.height) / 2 + y;
		tabIcons.setTint(outerColor);
		for (int dx = 0; dx < 3; dx++) {
			int index = (dx == pageIndex) ? 1 : 0;
			tabIcons.drawTinted(canvas, sx, y, index);
			sx += tabIcons.width + wx;
		}
		if (bubbleText != null) {
			int cornerSize = scaleWidth(16);
			wx = scaleWidth(20);
			fillPaint.setColor(0xFF000000);
			// setAlpha after setColor makes the bubble black at 170 of 255.
			fillPaint.setAlpha(170);
			canvas.drawRoundRect(bubbleRect, cornerSize, cornerSize, fillPaint);
			outlinePaint.setColor(0xFF000000);
			canvas.drawRoundRect(bubbleRect, cornerSize, cornerSize,
					outlinePaint);
			smallFont.setColor(0xFF000000);
			// The caption is drawn twice, black 2 pixels right and down and then white, for a drop
			// shadow.
			smallFont.drawWrapped(canvas, bubbleText, textSize, 2
					+ viewBounds.centerX(), (int) (bubbleRect.top + wx) + 2,
					2);
			smallFont.setColor(0xFFFFFFFF);
			smallFont.drawWrapped(canvas, bubbleText, textSize, viewBounds
					.centerX(), (int) (bubbleRect.top + wx), 2);
		}
	}

	public void drawMap(Canvas canvas) {
		drawBitmap(canvas, mapImage, 0, 0);
	}

	/** start a dialog line for the given speaker */
	public void showMessage(int overlayMode, String text) {
		// The portrait slides in only when a new speaker gets text; a repeated speaker or a null
		// line skips the slide.
		boolean appeared = text != null
				&& overlayMode != speaker;
		if (controller != null && text != null && controlPairs != null) {
			// pairs of original text and controller replacement
			for (int i = 0; i < controlPairs.length;) {
				String original = controlPairs[i++];
				String replacement = controlPairs[i++];
				if (text.equals(original)) {
					text = replacement;
					break;
				}
			}
		}
		dialogText = text;
		charIndex = 0;
		speaker = overlayMode;
		textDelay = (text == null) ? 0 : 200;
		charAccum = 0;
		// typeTimer steps through bobOffsets every 30 ms for the slide; clear marks it finished so
		// the box appears at once.
		if (appeared) {
			typeTimer.setValues(bobOffsets, 30);
			typeTimer.restart(1);
		} else {
			typeTimer.clear();
		}
		if (dialogText != null) {
			int w;
			int inset;
			int margin;
			// w is the portrait column width: in portrait a 720-pixel view gives 720 * 250 / 800 =
			// 225 pixels when resolution class is not 0. The box starts right of that column plus
			// two insets and spans to margin from the right edge.
			if (wide) {
				w = viewBounds.height() * 250 / 600;
				inset = scaleWidth(24);
				margin = scaleWidth(96) + scaleWidth(24);
			} else {
				w = (resolutionClass == 0) ? viewBounds.width() * 250 / 1200
						: viewBounds.width() * 250 / 800;
				inset = scaleWidth(8);
				margin = scaleWidth(24);
			}
			int pad = scaleWidth(20);
			int margin2 = scaleWidth(20);
			int padAscender = scaleWidth(32);
			int left = w + inset * 2;
			int width = viewBounds.right - (margin + left);
			int height;
			int minHeight = bodyFont.getLineSpacing() * 4;
			textSize = bodyFont.wrapLines(dialogText, width - pad * 2);
			height = textSize[1];
			if (height < minHeight) {
				height = minHeight;
			}
			// Same height rule as layoutTitle: at least four lines, plus hint icon, ascender gap
			// and margins.
			height += hintIcon.height + padAscender + margin2 * 2;
			int offsetY;
			// The box sits 64 design units above the button bar in the wide layout, or above the
			// screen bottom in portrait.
			if (wide) {
				int bottomGap = scaleHeight(64);
				offsetY = buttonBar.getTop() - (height + bottomGap);
			} else {
				int bottomGap = scaleWidth(64);
				offsetY = viewBounds.bottom - (height + bottomGap);
			}
			dialogRect = RectLayout.fromSize(left, offsetY, width, height);
			int base = 0xFFFFFFFF;
			int dim = 0xFF5090B0;
			gradient = new LinearGradient(0, 0, 0, height, base, dim, Shader.TileMode.CLAMP);
		}
	}

	/** print castle name and boss status */
	public void setEnd(CastleRenderer castleRenderer) {
		// Caption 13 receives the castle title and the boss name through the %subtitle% and %boss%
		// placeholders, and drawTitle prints it under miscText 12.
		String subtitle =
				castleNames[castleTitleIds[castleRenderer.castleIndex]];
		String boss =
				castleNames[bossNameIds[castleRenderer.castleIndex]];
		bubbleText=miscText[13];
		bubbleText=StringUtil.replace(bubbleText, "%subtitle%",subtitle);
		bubbleText=StringUtil.replace(bubbleText, "%boss%",boss);
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		int padAscender = scaleWidth(32);
		int width = scaleWidth(900);
		textSize = bodyFont.wrapLines(bubbleText, width - pad * 2);
		// Height stacks margins, one large-font title line, the wrapped text, two ascender gaps
		// and the hint icon.
		int height = margin * 2 + (largeFont.getLineSpacing() + hintIcon.height
				+ padAscender * 2 + textSize[1]);
		// The box is centred on the screen, raised by scrollTimer's value at the time of layout;
		// it does not move afterwards.
		dialogRect = RectLayout.alignedRect(viewBounds.centerX(), viewBounds
				.centerY()
				- scrollTimer.value, width, height, 3);
		int base = 0xFFFFFFFF;
		int dim = 0xFF5090B0;
		gradient = new LinearGradient(0, 0, 0, height, base, dim, Shader.TileMode.CLAMP);
	}

	public void showLine(int overlayMode, int level) {
		// A negative index clears the dialog so drawDialog draws nothing.
		showMessage(overlayMode, (level < 0) ? null : dialogLines[level]);
	}

	/** callback that advances the timers of the current mode */
	public void advance(int mode, int dt) {
		// The blink timer runs in every mode; the switch then steps only what the given mode
		// draws.
		blinkTimer.tick(dt);
		switch (mode) {
		case 0:
			flashFade.update(dt);
			break;
		case 1:
			// Mode 1 runs one phase per frame in this order: ask for the next line, finish the
			// portrait slide, wait out the delay and play the speaker sound, animate the hint once
			// typed, else type.
			if (dialogText == null) {
				advanceDialog();
			} else if (!typeTimer.exhausted) {
				typeTimer.advance(dt);
			} else if (textDelay > 0) {
				textDelay -= dt;
				if (textDelay <= 0) {
					playSound((speaker == 0) ? 19 : 20);
				}
			} else if (charIndex >= dialogText.length()) {
				hintTimer.advance(dt);
			} else {
				Actor.setSpeaker(speaker);
				charAccum += dt;
				// spaces take no time to type
				while (charAccum >= 0 && ++charIndex < dialogText.length()) {
					char c = dialogText.charAt(charIndex);
					if (c != ' ')
						charAccum -= 50;
				}
				// Typing just ended: the hint restarts from its first frame, the speaker is
				// cleared and sound -1 is played.
				if (charIndex >= dialogText.length()) {
					hintTimer.rewind();
					Actor.setSpeaker(-1);
					playSound(-1);
				}
			}
			break;
		case 2:
		case 3:
			hintTimer.advance(dt);
			break;
		case 10:
			pulseTimer.advance(dt);
			bobTimer.advance(dt);
			break;
		case 60:
			// Credits run rest, stage A, rest 300, stage B, rest 3000, stage C, rest 500, then the
			// next entry; only one counter moves per frame and a finished stage snaps to 0 so
			// later stages start.
			backdrop.update(dt);
			if (restTimer > 0)
				restTimer -= dt;
			else if (stageATimer > 0) {
				stageATimer -= dt;
				if (stageATimer <= 0) {
					stageATimer = 0;
					restTimer = 300;
				}
			} else if (stageBTimer > 0) {
				stageBTimer -= dt;
				if (stageBTimer <= 0) {
					stageBTimer = 0;
					restTimer = 3000;
				}
			} else if (stageCTimer > 0) {
				stageCTimer -= dt;
				if (stageCTimer <= 0) {
					stageCTimer = 0;
					restTimer = 500;
				}
			} else {
				nextCredit();
			}
			hintTimer.advance(dt);
			break;
		case 91:
		case 93:
		case 94:
			scrollTimer.advance(dt);
			break;
		// Mode 90 updates the fireworks and then falls through to share the scroll step with modes
		// 92, 95 and 96.
		case 90:
			Firework.updateAll(dt);
		case 92:
		case 95:
		case 96:
			scrollTimer.advance(dt);
			break;
		}
	}

	/**
	 * A tap selects and activates the cell in one step, then clears the highlight so nothing stays
	 * lit after a touch.
	 */
	public void onTouchEnd(Point p, CastleRenderer castleRenderer) {
		selectAt(p, castleRenderer);
		activateSelection(castleRenderer);
		selectedSlot = -1;
	}

	/**
	 * Stages must run in order 0 to 4: stage 2 opens the UI reader and stage 3 keeps reading from
	 * it before closing it, stage 3 needs the button bar and fonts from stage 1, and stage 4 needs
	 * the cell size from stage 3 and the fonts and button icons from earlier stages.
	 */
	public void loadStage(int stage) throws IOException {
		switch (stage) {
		case 0: {
			assetLoader = SpriteReader.openAsset(assets, "preload.bin");
			if (wide) {
				assetLoader.setDensity(1920, viewBounds.height());
			} else {
				assetLoader.setDensity(1200, viewBounds.width());
			}
			Bitmap mask = assetLoader.readBitmapAtDensity();
			background = assetLoader.readBitmap(viewBounds.width(), viewBounds.height(), false);
			// The transition overlay gets one of three random variants each time the preload stage
			// runs.
			int random = RandomUtil.nextRandom(3);
			tileStrip = new TransitionOverlay(viewBounds, mask, random);
			inScene = true;
			assetLoader.close();
			break;
		}
		case 1:
			// On the last stage the fonts come from the system sans-serif face at fixed sizes and
			// the texts from asset files; otherwise from bundled bitmap fonts and resource
			// strings.
			if (lastStage) {
				largeFont = new BitmapFont(Typeface.SANS_SERIF,
						Typeface.NORMAL, 64);
				mediumFont = new BitmapFont(Typeface.SANS_SERIF,
						Typeface.NORMAL, 56);
				bodyFont = new BitmapFont(Typeface.SANS_SERIF, Typeface.NORMAL,
						48);
				smallFont = new BitmapFont(Typeface.SANS_SERIF, Typeface.NORMAL,
						40);
			} else {
				int scaledWidth = viewBounds.width();
				int typeWidth = viewBounds.width();
				// Resolution class 0 uses the small font scaled against four times the width; the
				// wide layout shrinks the reference widths to 0.75 for most fonts and 0.6 for the
				// small one.
				if (resolutionClass == 0) {
					largeFont = new BitmapFont(resources, ResourceIds.font_small, true);
					scaledWidth *= 4;
					typeWidth *= 4;
				} else {
					largeFont = new BitmapFont(resources, ResourceIds.font, true);
					if (wide) {
						scaledWidth = (int) (scaledWidth * 0.75f);
						typeWidth = (int) (typeWidth * 0.6f);
					}
				}
				largeFont.setScaleByWidth(1000, scaledWidth);
				mediumFont = new BitmapFont(largeFont);
				mediumFont.setScaleByWidth(1400, scaledWidth);
				bodyFont = new BitmapFont(largeFont);
				bodyFont.setScaleToFit(1800, scaledWidth, 12);
				smallFont = new BitmapFont(largeFont);
				smallFont.setScaleToFit(2200, typeWidth, 12);
			}
			if (lastStage) {
				miscText = SpriteReader.readStrings(assets, "misc.bin");
				helpText = SpriteReader.readStrings(assets, "help.bin");
				labelText = SpriteReader.readStrings(assets, "labels.bin");
				castleNames = SpriteReader.readStrings(assets, "castles.bin");
				creditText = SpriteReader.readStrings(assets, "credits.bin");
			} else {
				miscText = SpriteReader.readResourceStrings(resources, ResourceIds.misc);
				helpText = SpriteReader.readResourceStrings(resources, ResourceIds.help);
				labelText = SpriteReader.readResourceStrings(resources, ResourceIds.labels);
				castleNames = SpriteReader.readResourceStrings(resources, ResourceIds.castles);
				creditText = SpriteReader.readResourceStrings(resources, ResourceIds.credits);
			}
			// Only the first two help pages get the app version filled in.
			helpText[0] = StringUtil
					.replace(helpText[0], "%version%", versionName);
			helpText[1] = StringUtil
					.replace(helpText[1], "%version%", versionName);
			if (wide) {
				assetLoader = SpriteReader.openAsset(assets, "navigation.bin");
				assetLoader.setDensity(1920, viewBounds.height());
				IconPainter buttonStrip = assetLoader.readFrameSheet(5);
				assetLoader.close();
				String[] iconText;
				iconText = SpriteReader.readStrings(assets, "buttons.bin");
				int inset = scaleHeight(16);
				// The bar is built from five icon frames and the button labels, then shifted by 48
				// design units of height.
				buttonBar = new IconLabelRow(viewBounds, inset, bodyFont, buttonStrip, iconText, 0x88000000);
				buttonBar.shift(scaleHeight(48));
			}
			if (controller != null && !lastStage) {
				controlPairs = SpriteReader.readStrings(assets, "controller.bin");
			}
			textsLoaded = true;
			break;
		case 2: {
			screenRect = new Rect(viewBounds);
			assetLoader = SpriteReader.openResource(resources, ResourceIds.ui);
			int rows = screenRect.height();
			int cols;
			if (wide) {
				cols = screenRect.width();
			} else {
				// In portrait the UI sheet keeps the 3000 by 1920 design aspect at screen height:
				// 1280 rows give 2000 columns and both scales 0.667.
				cols = rows * 3000 / 1920;
			}
			uiScaleX = cols / 3000.0f;
			uiScaleY = rows / 1920.0f;
			uiSheet = assetLoader.readBitmap(cols, rows, false);
			// Icon tiles are 240 by 292 design units with their anchor at 120, 172, so
			// drawLevelIcon positions refer to that point rather than the tile corner.
			iconStrip = assetLoader.readTileSheetRows(pulseFrames.length, (int) (uiScaleX * 240.0f),
					(int) (292.0f * uiScaleY));
			iconStrip.setAnchor((int) (120.0f * uiScaleX), (int) (172.0f * uiScaleY));
			if (wide) {
				markerStrip = assetLoader.readTileSheetRows(1, (int) (uiScaleX * 240.0f),
						(int) (uiScaleY * 240.0f));
				markerStrip.setAnchor((int) (120.0f * uiScaleX), (int) (180.0f * uiScaleY));
			} else {
				assetLoader.skip(1);
			}
			fullRect = new Rect(0, 0, cols, rows);
			// bobFrames is rescaled in place here, so this stage must run only once.
			scaleHeights(bobFrames);
			pulseTimer.setValues(pulseFrames, 100);
			bobTimer.setValues(bobFrames, 20);
			break;
		}
		case 3: {
			// Continues the reader opened in stage 2; the skip counts differ per layout so the
			// stream stays aligned with the files' order.
			portraitLeft = readPortrait(assetLoader);
			assetLoader.setDensity(1200, viewBounds.width());
			if (wide) {
				assetLoader.skip(2);
			} else if (resolutionClass == 0) {
				assetLoader.skip(1);
				headerImage = assetLoader.readBitmap(viewBounds.right,
						0, false);
			} else {
				headerImage = assetLoader.readBitmapAtDensity();
				assetLoader.skip(1);
			}
			rowBadges = assetLoader.readTileSheetSimple(56, 56);
			if (wide) {
				rowBadges.setAlpha(0x88);
			}
			int buttonSize = scale(145);
			// Buttons are never smaller than 0.3 of the screen density, whatever the scaled size.
			int minButtonSize = (int) (density * 0.3f);
			if (buttonSize < minButtonSize)
				buttonSize = minButtonSize;
			if (resolutionClass == 0) {
				assetLoader.skip(1);
				buttonIcons = assetLoader.readTileSheetRows(34, buttonSize, buttonSize);
			} else {
				buttonIcons = assetLoader.readTileSheetRows(34, buttonSize, buttonSize);
				assetLoader.skip(1);
			}
			int barPad = scaleWidth(145) / 4;
			if (wide) {
				Rect area = new Rect(viewBounds);
				area.inset(scaleWidth(96), 0);
				// In the wide layout the menu is inset 96 design units from the sides and ends at
				// the button bar; in portrait it uses the full view. menuArea is everything above
				// the menu's bottom edge.
				menu = new OptionPicker(this, 0x88000000, area, buttonIcons, barPad, buttonBar.getTop());
				menuArea = new Rect(0, 0, viewBounds.right, buttonBar.getTop());
			} else {
				menu = new OptionPicker(this, 0xAA000000, viewBounds, buttonIcons, barPad, viewBounds.bottom);
				menuArea = new Rect(0, 0, viewBounds.right, menu.bottomOffset);
			}
			hintIcon = assetLoader.readTileSheetSimple(37, 11);
			hintTimer.setValues(hintFrames, 300);
			lifeIcon = assetLoader.readBitmapAtDensity();
			if (wide) {
				assetLoader.setDensity(1920, viewBounds.height());
			} else {
				assetLoader.setDensity(1200, viewBounds.width());
			}
			shadowMask = assetLoader.readBitmapAtDensity().copy(
					Bitmap.Config.ALPHA_8, false);
			backdrop = new SparkleEffect(viewBounds);
			if (wide) {
				gridCols = 6;
				gridRows = 3;
				cellWidth = (int) (viewBounds.width() / 10f);
			} else {
				gridCols = 4;
				gridRows = 4;
				cellWidth = (int) (viewBounds.width() / tileDivisors[densityIndex]);
			}
			// Cells are 4/3 as tall as wide before fitting.
			cellHeight = cellWidth + cellWidth / 3;
			// shrink the cells when the grid would not fit the menu area
			int maxHeight = cellWidth * menuArea.height() * gridCols
					/ (menuArea.width() * gridRows);
			if (cellHeight > maxHeight) {
				cellWidth = cellWidth * maxHeight / cellHeight;
				cellHeight = maxHeight;
			}
			tabIcons = assetLoader.readTileSheetSimple(80, 95);
			// From here sprites are scaled against a 240-unit cell, so page markers and status
			// icons match the computed cell width.
			assetLoader.setDensity(240, cellWidth);
			pageMarkers = assetLoader.readTileSheetSimple(158, 141);
			statusIcons = assetLoader.readTileSheetSimple(110, 110);
			if (wide) {
				int hInset;
				int vInset;
				contentRect = new Rect(viewBounds);
				// The wide content area skips the header band at the top and the button bar at the
				// bottom and is inset from both sides.
				hInset = scaleWidth(56) + scaleWidth(64) + scaleWidth(8);
				vInset = 0;
				Rect contentArea = new Rect(contentRect);
				contentArea.top = scaleHeight(48) + scaleHeight(16);
				contentArea.bottom = buttonBar.getTop();
				contentArea.inset(hInset, vInset);
				Layout.fitRect(contentArea, density, true);
			} else {
				headerRect = new Rect(0, 0, viewBounds.right, headerImage.getHeight());
				contentRect = new Rect(0, headerRect.bottom, viewBounds.right, viewBounds.bottom);
				Layout.fitRect(contentRect, density, false);
			}
			Layout.load(assetLoader);
			overlaySprites = assetLoader.readTileSheetSimple(98, 98);
			overlaySprites.centerAnchor();
			assetLoader.close();
			break;
		}
		case 4: {
			selectFont = new BitmapFont(resources, ResourceIds.font_select, false);
			// Level numbers scale with the cell width, like the grid sprites.
			selectFont.setScaleByWidth(240, cellWidth);

			int panelWidth = scaleWidth(900);
			int sep = scaleWidth(36);
			selectionPanel = new OptionPanel(this, largeFont, bodyFont, panelWidth, sep, buttonIcons);
			int pad = scaleWidth(24);
			int gap = scaleWidth(12);
			int cellPadY = scaleWidth(24);
			infoPanel = new ScrollableText(bodyFont, pad, gap, cellPadY);

			cellRect = new Rect(0, 0, cellWidth, cellHeight);
			focusRect = new Rect(cellRect);
			// The focused cell grows by 9 percent per side in the wide layout and 6 percent in
			// portrait.
			float scale = wide ? 0.09f : 0.06f;
			focusDx = (int) (cellWidth * scale);
			focusDy = (int) (scale * cellHeight);
			focusRect.inset(-focusDx, -focusDy);
			// These offset tables are scaled once here; scaleWidths changes the arrays in place.
			scaleWidths(dialogBounceOffsets);
			scaleWidths(bobOffsets);
			int shadowSize = scale(12);
			shadowPaint = new Paint(fillPaint);
			// The panel shadow falls downward by the shadow size; the bitmap paint's shadow is
			// centred with no offset.
			shadowPaint.setShadowLayer(shadowSize, 0.0f, shadowSize, 0xFF000000);
			bitmapPaint = new Paint(fillPaint);
			bitmapPaint.setShadowLayer(shadowSize, 0.0f, 0.0f, 0xFF000000);
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setFilterBitmap(true);
			shaderPaint = new Paint();
			shaderPaint.setDither(true);
			outlinePaint = new Paint();
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setStrokeWidth(strokeWidths[resolutionClass]);
			outlinePaint.setAntiAlias(true);
			shaderOutline = new Paint();
			shaderOutline.setStyle(Paint.Style.STROKE);
			shaderOutline.setStrokeWidth(0.0f);
			posterIndex = RandomUtil.nextRandom(6);
			Firework.createPool();
			break;
		}
		}
	}

	/** lay out the level grid and its caption bubble */
	public void layoutSelection(int captionCode, int level, int[][] options) {
		int gridWidth = gridCols * cellWidth;
		int gridHeight = gridRows * cellHeight;
		// Minimum height for the grid: all rows plus one small gap per row and two more at the
		// edges.
		int lockHeight = gridHeight + (scaleWidth(12) + 1) * (gridRows + 2);
		int areaHeight;
		if (captionCode < 0) {
			bubbleText = null;
			areaHeight = menuArea.height();
		} else {
			/* wrap description text */
			int pad = scaleWidth(20);
			int margin = scaleWidth(20);
			int width;
			int offsetY;
			// Without a button bar the bubble leaves room for three menu buttons and ends 48 units
			// above the screen bottom; with one it is inset from both sides and sits above
			// menuArea's bottom.
			if (buttonBar == null) {
				width = viewBounds.width() - (buttonIcons.width * 3 + pad * 2);
				offsetY = viewBounds.bottom - scaleHeight(48);
			} else {
				int padAscender = scaleWidth(96) + scaleWidth(36);
				width = viewBounds.width() - (padAscender * 2 + pad);
				offsetY = menuArea.bottom - scaleHeight(48);
			}
			bubbleText = miscText[captionCode];
			if (captionCode == 23 || captionCode == 28) {
				bubbleText = StringUtil.replace(bubbleText, "%name%",
						castleNames[castleTitleIds[level]]);
				bubbleText = StringUtil.replace(bubbleText, "%n%",
						options[level].length);
			}
			textSize = smallFont.wrapLines(bubbleText, width);
			areaHeight = offsetY - (textSize[1] + margin * 2);
			if (areaHeight < lockHeight) {
				// fall back to a shorter caption or none when the grid does not fit
				layoutSelection((captionCode == 23) ? 24 : -1, level, options);
				return;
			}
			bubbleRect = RectLayout.makeRectF(viewBounds.centerX(), offsetY,
					pad * 2 + textSize[0], margin * 2 + textSize[1],
					34);
		}
		// Gaps split the spare space into gridCols + 2 parts. A 720-pixel view with four 150-pixel
		// cells gives (720 - 600) / 6 = 20, then spare 720 - (600 + 60) = 60 and gridX = 30,
		// centring the grid.
		cellGapX = (viewBounds.width() - gridWidth) / (gridCols + 2);
		cellGapY = (areaHeight - gridHeight) / (gridRows + 2);
		// Vertical gaps are capped at half a cell height so a tall area does not spread rows
		// apart.
		if (cellGapY * 2 > cellHeight) {
			cellGapY = cellHeight / 2;
		}
		int spareX = viewBounds.width()
				- (gridWidth + cellGapX * (gridCols - 1));
		int spareY = areaHeight
				- (cellGapY * (gridRows - 1) + gridHeight);
		gridX = spareX / 2;
		gridY = spareY / 2;
	}

	public void drawFrost(Canvas canvas) {
		fillPaint.setColor(0xFF888888);
		canvas.drawRect(viewBounds, fillPaint);
	}

	/**
	 * Rotation and scale are both about the particle's centre; canvas.setMatrix replaces the
	 * canvas transform, which save and restore put back afterwards.
	 */
	public void drawParticle(Canvas canvas, int color, float x, float y, float size, float angle) {
		fillPaint.setColor(color);
		canvas.save();
		matrix.reset();
		matrix.postRotate(angle, x, y);
		matrix.postScale(size, size, x, y);
		int offsetX = scale(85);
		int offsetY = scale(90);
		canvas.setMatrix(matrix);
		canvas.drawBitmap(shadowMask, x - offsetX, y - offsetY, fillPaint);
		canvas.restore();
	}

	public void drawUiSheet(Canvas canvas, int x, int y) {
		drawBitmap(canvas, uiSheet, x, y);
	}

	@Override
	public void drawItem(Canvas canvas, int label, int x, int y) {
		String text = labelText[label];
		bodyFont.setColor(0xFF000000);
		bodyFont.drawTextAligned(canvas, text, x, y + 2, 5);
		bodyFont.setColor(0xFFFFFFFF);
		bodyFont.drawTextAligned(canvas, text, x, y, 5);
	}

	public void drawCastleName(Canvas canvas, int x, int y, int level, int alpha) {
		// Tutorial mode shows no name for level 4.
		if (!tutorialMode || level != 4) {
			String text = castleNames[castleTitleIds[level]];
			if (tutorialMode && !lastStage) {
				int number = castleNumbers[level];
				if (number >= 1) {
					text = number + ". " + text;
				}
			}
			int width = (int) smallFont.measure(text);
			int left = x - width / 2;
			// The name is drawn only when its whole width fits within screenRect; otherwise it is
			// skipped.
			if (left >= screenRect.left && width + left < screenRect.right) {
				if (buttonBar != null) {
					// keep the name above the button bar
					int overlap = smallFont.getLineSpacing() + y - buttonBar.getTop();
					if (overlap > 0) {
						y -= overlap;
					}
				}
				// alpha goes into the top byte: 200 gives a 0xC8000000 shadow and 0xC8FFFFFF text.
				smallFont.setColor(alpha << 24);
				smallFont.drawText(canvas, text, left + 2, y + 2);
				smallFont.setColor(alpha << 24 | 0xffffff);
				smallFont.drawText(canvas, text, left, y);
			}
		}
	}

	@Override
	public void drawItemState(Canvas canvas, int item, int x, int y, boolean selected, boolean enabled) {}

	@Override
	public void drawItemInRect(Canvas canvas, int item, Rect rect, boolean selected, boolean enabled) {}

	/**
	 * In portrait the header shows one icon per collected item and the five key item slots, read
	 * from the last entry backwards, each badge frame found through keyItemOrder.
	 */
	public void drawLayout(Canvas canvas, Layout holder, int level) {
		if (!wide) {
			drawBitmap(canvas, headerImage, 0, headerRect.top);
			if (resolutionClass != 0) {
				drawBitmap(canvas, headerAccent, scaleWidth(455), scaleWidth(120) + headerRect.top);
			}
			for (int i = 0; i < Actor.collected; i++) {
				rowIcons.drawIconAligned(canvas, scaleWidth(slotPositions[i]),
						headerRect.top + scaleWidth(62), 0, 3);
			}
			for (int i = 0; i < 5; i++) {
				int item = Actor.keyItems[5 - (i + 1)];
				if (item >= 0) {
					int index = keyItemOrder.length;
					while (--index >= 0 && item != keyItemOrder[index]) {
					}
					rowBadges.drawIconAligned(canvas, scaleWidth(slotPositions[i]),
							headerRect.top + scaleWidth(172), index, 3);
				}
			}
		}
		holder.draw(canvas, contentRect);
		clipToBounds(canvas);
		// Life icons are laid out for three centred icons, but only livesLeft are drawn, and only
		// when the holder leaves space below the content for them.
		if (Actor.hasBoss()) {
			int space = holder.getBottomSpace() - lifeIcon.getHeight();
			if (space >= 0) {
				int gap = scaleWidth(70);
				int total = lifeIcon.getWidth() * 3 + gap * 2;
				int x = contentRect.centerX() - total / 2;
				int y = contentRect.bottom - space / 2;
				for (int i = 0; i < Actor.livesLeft(); i++) {
					drawBitmapAligned(canvas, lifeIcon, x, y, 32);
					x += lifeIcon.getWidth() + gap;
				}
			}
		}
		int tint = holder.getTint();
		// The header tint applies only when there is a header, the holder gives a nonzero tint and
		// no highlight is active.
		if (tint != 0 && Actor.highlightCount == 0 && headerRect != null) {
			fillPaint.setColor(tint);
			canvas.drawRect(headerRect, fillPaint);
		}
		if (level >= 0 && flashFade.isActive()) {
			drawLevelBanner(canvas, level, flashFade.scaledLevel(255), 0);
		}
		if (wide) {
			int size = scaleWidth(56);
			int edge = scaleWidth(64);
			int gap = size / 2;
			int y;
			// In the wide layout collected icons run down the left edge and badges down the right,
			// both from a y that starts two slot pitches above the menu centre; empty badge slots
			// still advance the position.
			int badgeY = y = menuArea.centerY() - (size + gap) * 4 / 2;
			for (int i = 0; i < Actor.collected; i++) {
				rowIcons.drawIconAligned(canvas, edge, y, 0, 5);
				y += size + gap;
			}
			int badgeX = viewBounds.right - edge;
			for (int i = 0; i < 5; i++) {
				int item = Actor.keyItems[5 - (i + 1)];
				if (item >= 0) {
					int index = keyItemOrder.length;
					while (--index >= 0 && item != keyItemOrder[index]) {
					}
					rowBadges.drawIconAligned(canvas, badgeX, badgeY, index, 9);
				}
				badgeY += size + gap;
			}
		}
	}

	/** show button layout */
	public void drawBoard(Canvas canvas, boolean alert) {
		// The bar is hidden during the screen fades, and while the menu is open only a single
		// label is drawn.
		if (buttonBar != null && !leftFade.isActive() && !rightFade.isActive()) {
			if (menu!=null && menu.isActive()) {
				buttonBar.drawIconLabel(canvas, 0, 5, false);
			} else {
				buttonBar.drawIcons(canvas, alert);
			}
		}
	}

	public void fillBackground(Canvas canvas, int fillColor) {
		fillPaint.setColor(fillColor);
		canvas.drawRect(viewBounds, fillPaint);
	}

	public void drawMarker(Canvas canvas, int x, int y) {
		markerStrip.draw(canvas, x, y - bobTimer.value, 0);
	}

	public void drawLevelBanner(Canvas canvas, int level, int alpha, int leftLimit) {
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		int cornerSize = scaleWidth(16);
		float stroke = strokeWidths[resolutionClass];
		// Title text is miscText 0 with the 1-based level number and the level's name.
		String text = StringUtil.replace(StringUtil.replace(miscText[0], "%n%", level + 1), "%name%", levelNames[level]);
		int[] size = mediumFont.wrapLines(text, 0);
		int width = pad * 2 + size[0];
		int height = size[1] + margin * 2;
		int left = contentRect.centerX() - width / 2;
		int top = contentRect.top + contentRect.height() / 3 - height / 2;
		// The fill stays translucent relative to the requested alpha: 255 gives 170 and 128 gives
		// 85.
		int fillAlpha = alpha * 170 / 255;
		RectF area = new RectF(left, top, width + left, height + top);
		area.inset(-stroke, -stroke);
		// A banner that would cross leftLimit is shifted right by half that limit.
		if (area.left < leftLimit) {
			area.offset(leftLimit / 2, 0.0f);
		}
		fillPaint.setColor(0xFF000000);
		fillPaint.setAlpha(fillAlpha);
		canvas.drawRoundRect(area, cornerSize, cornerSize, fillPaint);
		outlinePaint.setColor(0xFF000000);
		outlinePaint.setAlpha(alpha);
		canvas.drawRoundRect(area, cornerSize, cornerSize, outlinePaint);
		mediumFont.setColor(alpha << 24 | 0xffffff);
		mediumFont.drawWrapped(canvas, text, size, (int) area.centerX(), top + margin, 2);
	}

	/**
	 * Lays out the help box that drawMenu draws: the wide layout ends it at the button bar,
	 * portrait leaves room for one and a half button heights at the bottom.
	 */
	public void setupBoard(int level) {
		dialogRect = new Rect(viewBounds);
		if (wide) {
			int hInset = scaleWidth(96) + scaleWidth(36);
			int vInset = scaleHeight(192);
			dialogRect.inset(hInset, vInset);
			dialogRect.bottom += buttonBar.getTop() - viewBounds.bottom;
		} else {
			int hInset = scaleWidth(36);
			int vInset = scaleWidth(96);
			dialogRect.inset(hInset, vInset);
			dialogRect.bottom -= buttonIcons.height + buttonIcons.height / 2;
		}
		int size = 0xFFFFFFFF;
		int shade = 0xFF5090B0;
		gradient = new LinearGradient(0, 0, 0, dialogRect.height(), size, shade,
				Shader.TileMode.CLAMP);
		infoPanel.setText(level, helpText[level], dialogRect);
	}

	/**
	 * Draws the box set up by layoutTitle, with the text shadowed 2 pixels and the hint icon in
	 * the lower right while its frame is not -1.
	 */
	public void drawSelectionBox(Canvas canvas) {
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		drawBorder(canvas, dialogRect, 0x88000000, gradient);
		bodyFont.setColor(0xFF000000);
		bodyFont.drawWrapped(canvas, levelTitle, textSize,
				2 + viewBounds.centerX(), dialogRect.top + margin + 2, 2);
		bodyFont.setColor(0xFFFFFFFF);
		bodyFont.drawWrapped(canvas, levelTitle, textSize,
				viewBounds.centerX(), dialogRect.top + margin, 2);
		if (hintTimer.value >= 0) {
			int iconX = dialogRect.right - (hintIcon.width + pad);
			int iconY = dialogRect.bottom - (hintIcon.height + margin);
			hintIcon.setTint(0xFFFFFFFF);
			hintIcon.drawTinted(canvas, iconX, iconY, hintTimer.value);
		}
	}

	/**
	 * Draws the box set up by setEnd: miscText 12 as the heading, then the wrapped caption.
	 */
	public void drawTitle(Canvas canvas) {
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		int padAscender = scaleWidth(32);
		drawBorder(canvas, dialogRect, 0xFF000000, gradient);
		int top = dialogRect.top + margin;
		largeFont.setColor(0xFFFFFFFF);
		largeFont.drawTextAligned(canvas, miscText[12], viewBounds.centerX(), top,
				2);
		int textTop = top + (largeFont.getLineSpacing() + padAscender);
		bodyFont.setColor(0xFFFFFFFF);
		bodyFont.drawWrapped(canvas, bubbleText, textSize, viewBounds.centerX(), textTop,
				2);
		if (hintTimer.value >= 0) {
			int iconX = dialogRect.right - (hintIcon.width + pad);
			int iconY = dialogRect.bottom - (hintIcon.height + margin);
			hintIcon.setTint(0xFFFFFFFF);
			hintIcon.drawTinted(canvas, iconX, iconY, hintTimer.value);
		}
	}

	/**
	 * Draws the help box set up by setupBoard over a dimmed screen.
	 */
	public void drawMenu(Canvas canvas) {
		fadeScreen(canvas, wide ? 0x66 : 0x88);
		int base = 0xBB000000;
		drawBorder(canvas, dialogRect, base, gradient);
		antiAliasPaint.setColor(0xFFFFFFFF);
		infoPanel.draw(canvas, antiAliasPaint);
	}

	public void fadeScreen(Canvas canvas, int level) {
		// The level becomes the alpha of black: 0x66 gives 0x66000000.
		int color = level << 24;
		fillBackground(canvas, color);
	}

	public void drawOverlaySprite(Canvas canvas, int x, int y, int frame) {
		overlaySprites.draw(canvas, x, y, frame);
	}

	/**
	 * Draws the line laid out by showMessage. The portrait always shows and slides by typeTimer's
	 * value, while the box and text appear only after the slide ends.
	 */
	public void drawDialog(Canvas canvas, CastleRenderer castleRenderer, boolean alert) {
		if (dialogText != null) {
			boolean animated = !typeTimer.exhausted;
			boolean complete = dialogText != null
					&& charIndex >= dialogText.length();
			int w;
			int inset;
			if (wide) {
				w = viewBounds.height() * 250 / 600;
				inset = scaleWidth(24);
			} else {
				w = (resolutionClass == 0) ? viewBounds.width() * 250 / 1200
						: viewBounds.width() * 250 / 800;
				inset = scaleWidth(8);
			}
			/* speaker portrait beside the text box */
			Bitmap owl = (speaker == 0) ? portraitLeft : portraitRight;
			drawBitmapAligned(canvas, owl, inset + w / 2 - typeTimer.value,
					viewBounds.bottom, 34);
			if (!animated) {
				int pad = scaleWidth(20);
				int margin = scaleWidth(20);
				drawBorder(canvas, dialogRect, alert ? 0xFF000000 : 0x88000000, gradient);
				bodyFont.setColor(0xFF000000);
				// charIndex limits the text drawn, so the line appears as advance types it; the
				// player speaker is white and others use the castle's color 5.
				bodyFont.drawWrappedAt(canvas, dialogText, textSize, charIndex, 0, 0,
						dialogRect.left + pad + 2, dialogRect.top + margin + 2, 4);
				int color;
				if (speaker != 0) {
					color = castleRenderer.getOpaqueColor(5);
				} else {
					color = 0xFFFFFFFF;
				}
				bodyFont.setColor(color);
				bodyFont.drawWrappedAt(canvas, dialogText, textSize, charIndex, 0, 0,
						dialogRect.left + pad, dialogRect.top + margin, 4);
				// The hint icon appears only after the whole line is shown, in the speaker's
				// color.
				if (complete && hintTimer.value >= 0) {
					int iconX = dialogRect.right - (hintIcon.width + pad);
					int iconY = dialogRect.bottom - (hintIcon.height + margin);
					hintIcon.setTint(color);
					hintIcon.drawTinted(canvas, iconX, iconY, hintTimer.value);
				}
			}
		}
	}

	public void drawFades(Canvas canvas) {
		if (leftFade.isActive()) {
			fadeScreen(canvas, leftFade.scaledLevel(255));
		}
		if (rightFade.isActive()) {
			fadeScreen(canvas, rightFade.scaledLevel(0x66));
		}
	}

	/**
	 * While the menu is open the screen dims with the menu's own alpha; overlay replaces the menu
	 * with the loading text.
	 */
	public void drawPanels(Canvas canvas, boolean blinking, boolean overlay) {
		if (menu != null && !leftFade.isActive()) {
			if (menu.isActive()) {
				fadeScreen(canvas, menu.getAlpha(wide ? 0x66 : 0x88));
			}
			if (overlay) {
				bodyFont.setColor(0xFFFFFFFF);
				bodyFont.drawTextAligned(canvas, miscText[11], viewBounds.centerX(),
						viewBounds.centerY(), 3);
			} else {
				menu.draw(canvas, blinking);
			}
		}
	}

	public void showHelp(int speaker, int page) {
		showMessage(speaker, helpText[page]);
	}

	/**
	 * Tutorial mode marks levels that are unlocked and not done, never level 4; otherwise level 4
	 * and every unlocked level are marked. The frame follows pulseTimer.
	 */
	public void drawLevelIcon(Canvas canvas, int x, int y, int level) {
		boolean show;
		if (tutorialMode) {
			show = !(level == 4 || !isUnlocked(level) || isDone(level));
		} else {
			show = level == 4 || isUnlocked(level);
		}
		if (show) {
			iconStrip.draw(canvas, x, y, pulseTimer.value);
		}
	}

	public void drawBackground(Canvas canvas) {
		drawBitmap(canvas, background, 0, 0);
	}

	public void drawNewTag(Canvas canvas, int x, int y, int level) {
		// The tag appears only on unlocked levels that are neither cleared nor done, outside
		// tutorial mode and never on level 4.
		if (level != 4 && isUnlocked(level) && !isCleared(level) && !isDone(level) && !tutorialMode) {
			String text = miscText[22];
			smallFont.setColor(0xFF000000);
			smallFont.drawTextAligned(canvas, text, x + 2, y + 2, 3);
			smallFont.setColor(0xFFFFFFFF);
			smallFont.drawTextAligned(canvas, text, x, y, 3);
		}
	}

	public void drawCredits(Canvas canvas) {
		int pad = scaleWidth(20);
		int margin = scaleWidth(20);
		int gap = scaleWidth(32);
		int titleAlpha;
		int lineAlpha;
		// Once stage C runs, both texts fade out with its countdown, e.g. 750 ms left gives 127.
		// Before that the title fades in as stage A counts down (200 ms left gives 128) and the
		// line as stage B counts down.
		if (stageCTimer < 1500) {
			titleAlpha = stageCTimer * 255 / 1500;
			lineAlpha = titleAlpha;
			// the title stays when the next credit shares it
			if (sameTitleNext) {
				titleAlpha = 255;
			}
		} else {
			if (stageATimer < 400) {
				titleAlpha = 255 - stageATimer * 255 / 400;
			} else {
				titleAlpha = 0;
			}
			if (stageBTimer < 800) {
				lineAlpha = 255 - stageBTimer * 255 / 800;
			} else {
				lineAlpha = 0;
			}
		}
		fillBackground(canvas, 0xFF000000);
		backdrop.draw(canvas, this);
		String title = creditText[titleIndex];
		String line = creditText[lineIndex];
		// The title and line are stacked and centred on the screen as one block.
		int total = bodyFont.getLineSpacing() + gap + largeFont.getLineSpacing();
		int titleY = viewBounds.centerY() - total / 2;
		if (titleAlpha > 0) {
			bodyFont.setColor(titleAlpha << 24 | 0xffffff);
			bodyFont.drawTextAligned(canvas, title, viewBounds.centerX(), titleY, 18);
		}
		int lineY = titleY + (bodyFont.getLineSpacing() + gap);
		if (lineAlpha > 0) {
			largeFont.setColor(lineAlpha << 24 | 0xffffff);
			largeFont.drawTextAligned(canvas, line, viewBounds.centerX(), lineY, 18);
		}
		// The continue prompt appears after the first full pass, on the button bar when there is
		// one, else as the hint icon.
		if (creditCycles > 0) {
			if (buttonBar != null) {
				buttonBar.drawIconLabel(canvas, 1, 7, false);
			} else if (hintTimer.value >= 0) {
				int iconX = viewBounds.right - (hintIcon.width + pad);
				int iconY = viewBounds.bottom - (hintIcon.height + margin);
				hintIcon.setTint(0xFFFFFFFF);
				hintIcon.drawTinted(canvas, iconX, iconY, hintTimer.value);
			}
		}
	}

	public void drawLoading(Canvas canvas) {
		fillPaint.setColor(0xFF000000);
		canvas.drawRect(viewBounds, fillPaint);
		bodyFont.setColor(0xFFFFFFFF);
		bodyFont.drawTextAligned(canvas, miscText[11], viewBounds.centerX(), viewBounds.centerY(), 3);
	}

	/**
	 * Before loadStage 1 has read the texts nothing is drawn.
	 */
	public void drawSplash(Canvas canvas) {
		if (textsLoaded) {
			drawBitmap(canvas, background, 0, 0);
			String text = miscText[11];
			if (buttonBar != null) {
				buttonBar.drawText(canvas, text, true);
			} else {
				fillPaint.setColor(0xFF000000);
				int margin = scaleWidth(12);
				int top = viewBounds.bottom - (bodyFont.getLineSpacing() + margin * 2);
				canvas.drawRect(0.0f, top, viewBounds.right, viewBounds.bottom, fillPaint);
				bodyFont.setColor(0xFFFFFFFF);
				bodyFont.drawTextAligned(canvas, text, viewBounds.right - margin, top + margin, 24);
			}
		}
	}

	/**
	 * Portrait only; it needs titleImage, which loadAssets reads only in portrait outside tutorial
	 * mode, and is centred midway between the content top and the dialog top.
	 */
	public void drawPoster(Canvas canvas) {
		if (!wide) {
			int margin = scaleWidth(36);
			int posterX = viewBounds.centerX();
			int posterY = contentRect.top / 2 + dialogRect.top / 2;
			Rect posterRect = RectLayout.alignedRect(
					posterX, posterY, titleImage.getWidth(), titleImage.getHeight(),
					3);
			posterRect.inset(-margin, -margin);
			int frame = 0xFF000000;
			int shade = 0xFFFFFFFF;
			int dim = 0xFF5090B0;
			Shader gradient = new LinearGradient(0, 0, 0, posterRect.height(), shade, dim,
					Shader.TileMode.CLAMP);
			drawBorder(canvas, posterRect, frame, gradient);
			drawBitmapAligned(canvas, titleImage, posterX, posterY, 3);
		}
	}

	public void drawDebugInfo(Canvas canvas) {
		// Skipped until Layout has a tile size, which also keeps the tiles line from dividing by
		// zero.
		if (bodyFont != null && Layout.tileSize != 0) {
			bodyFont.setColor(0xFFFFFFFF);
			String resolution = "Resolution: " + viewBounds.width() + "x" + viewBounds.height() + " ("
					+ resolutionClass + ")";
			int y = bodyFont.getLineSpacing() * 2;
			bodyFont.drawTextAligned(canvas, resolution, 5, y, 20);
			String size = "Size: " + screenLayoutIndex;
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, size, 5, y, 20);
			String densityText = "Density: " + density + " (" + densityIndex + ")";
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, densityText, 5, y, 20);
			String tiles = "Tiles: " + density / Layout.tileSize + " (" + Layout.tileSize + ")";
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, tiles, 5, y, 20);
			String memory = "Memory: " + memoryClass + "/" + largeMemoryClass;
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, memory, 5, y, 20);
			// Sizes are shifted right by 10 to print kilobytes.
			String nativeHeap = "Native: " + (Debug.getNativeHeapAllocatedSize() >> 10) + "/"
					+ (Debug.getNativeHeapSize() >> 10);
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, nativeHeap, 5, y, 20);
			long total = Runtime.getRuntime().totalMemory() >> 10;
			long free = Runtime.getRuntime().freeMemory() >> 10;
			String heap = "Heap: " + total + "/" + (Runtime.getRuntime().maxMemory() >> 10) + " (" + (total - free) + ")";
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, heap, 5, y, 20);
			String acceleration = "Accelerated? " + hardwareAccelerated;
			y += bodyFont.getLineSpacing();
			bodyFont.drawTextAligned(canvas, acceleration, 5, y, 20);
		}
	}

	/**
	 * Any previous poster is recycled first. The reader skips posterIndex images to reach the
	 * current one; a failed read leaves no poster and the tip still shows.
	 */
	public void loadPoster() {
		if (posterImage != null) {
			posterImage.recycle();
			posterImage = null;
			System.gc();
		}
		try {
			assetLoader=SpriteReader.openAsset(assets,"posters.bin");
			assetLoader.setDensity(1200, viewBounds.right);
			assetLoader.skip(posterIndex);
			posterImage=assetLoader.readBitmapAtDensity();
			assetLoader.close();
		} catch (IOException e) {
			// the tip is shown without a poster
		}
		showIconTip(14, posterImage, new int[] { 13, 14 });
		++posterIndex;
		if (posterIndex >= 6) {
			posterIndex = 0;
		}
	}

	/**
	 * Resets the backdrop and counters, then starts at entry 0.
	 */
	public void startCredits() {
		backdrop.reset();
		creditCycles = 0;
		stepIndex = -1;
		sameTitleNext = false;
		nextCredit();
	}

	/** move on to the next credit entry */
	public void nextCredit() {
		// Wrapping past the last entry counts a full cycle.
		if (++stepIndex >= creditPairs.length) {
			stepIndex = 0;
			creditCycles++;
		}
		titleIndex = creditPairs[stepIndex][0];
		lineIndex = creditPairs[stepIndex][1];
		// When this entry shares its title with the previous one, the rest and title fade-in are
		// skipped and the line stage starts at once.
		if (!sameTitleNext) {
			restTimer = 1000;
			stageATimer = 400;
		}
		stageBTimer = 800;
		stageCTimer = 1500;
		// The last entry never shares a title with the next one, so the title always fades out
		// before the list starts over.
		sameTitleNext = stepIndex + 1 < creditPairs.length && titleIndex == creditPairs[stepIndex + 1][0];
	}

	/** finish typing the current line, or continue when it is complete */
	public void skipDialog() {
		// A first call shows the whole line at once, stops the speaker and sound and starts the
		// hint; a call on a complete line moves on to the next one.
		if (dialogText != null) {
			boolean typing = charIndex < dialogText.length();
			charIndex = dialogText.length();
			if (typing) {
				Actor.setSpeaker(-1);
				playSound(-1);
				textDelay = 0;
				hintTimer.rewind();
			} else {
				advanceDialog();
			}
		}
	}

	/**
	 * Draws the box set up by showDialog or showIconTip. The bounce offset is applied to a copy,
	 * so dialogRect itself never moves and the panel content is shifted by the same amount.
	 */
	public void drawScene(Canvas canvas) {
		Firework.drawAll(canvas, this);
		int animation = scrollTimer.value;
		Rect newSelectionRect = dialogRect;
		if (animation != 0) {
			newSelectionRect = new Rect(dialogRect);
			newSelectionRect.offset(0, -animation);
		}
		fadeScreen(canvas, 0x66);
		int outline = 0xFF300030;
		int edge = 0xFFF6BB00;
		drawPanel(canvas, newSelectionRect, outline, edge, gradient);
		largeFont.setColor(0xFFFFFFFF);
		bodyFont.setColor(0xFFFFFFFF);
		selectionPanel.draw(canvas, -animation);
	}
}
