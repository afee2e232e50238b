/*
 * Runs a castle puzzle game screen as an integer state machine: `state` picks what drawState
 * renders, how touch, panel and controller input are routed, and what onTick advances each frame.
 * While `started` is false, onTick calls loadNextStep once per tick; after that it drives fades,
 * the menu and the per-state logic. setState forwards every new state, with episode and adLevels,
 * to setScene. Panel actions, dialog choices and ad results meet at a few transitions: showMap,
 * startLevel, failLevel and showCredits. A three-byte prefs array is written through PrefsStore
 * after each change, and two per-episode byte scripts are walked in four-byte records.
 */
package com.ixlelor.mysterycastle;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;

import com.ixlelor.input.CounterTable;
import com.ixlelor.render.MusicPlayer;
import com.ixlelor.render.PrefsStore;
import com.ixlelor.render.SoundPlayer;
import com.ixlelor.render.SpriteReader;
import com.ixlelor.render.widget.SequenceMatcher;
import com.ixlelor.ui.BaseScreen;
import com.ixlelor.ui.Chooser;
import com.ixlelor.ui.MenuController;
import com.ixlelor.ui.Navigator;
import com.ixlelor.ui.ValueListener;
import com.ixlelor.ui.Storage;
import com.ixlelor.ui.Tag;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CastleScreen extends GameView implements ValueListener, Tag
{
	/**
	 * Used only by the SequenceMatcher that the constructor builds on non-wide screens; taps in
	 * state 70 feed it, and its result goes to applyCheat.
	 */
	public static final int[][] CHEAT_TAP_CODES = { { 1, 9, 7, 5 }, { 1, 9, 7, 9 }, { 2, 8, 2, 8 }, { 4, 6, 4, 6 }, { 1, 3, 7, 9 }, { 5, 8, 1, 4, 5, 9, 6 } };
	/**
	 * Used only by the CounterTable that the constructor builds on wide screens.
	 */
	public static final int[][] CHEAT_BUTTON_CODES = { { 16, 32, 32, 16, 256 }, { 64, 128, 128, 64, 256 },
		{ 32, 16, 16, 32, 512 }, { 128, 64, 64, 128, 512 }, { 16, 128, 32, 64, 256, 512 }, { 32, 128, 16, 64, 512, 256 } };
	/**
	 * Indexed by episode.castleIndex in unlockCastleAchievement. The entry for episode 4 is -1 and
	 * is passed on unchanged; that same index is always unlocked in showMap and is skipped by
	 * getRequiredAdvert.
	 */
	private static final int[] CASTLE_ACHIEVEMENTS = { 0, 1, 2, 3, -1, 4 };
	private static final int[] AD_SLOTS = { 1, 3, 6 };
	/**
	 * Read per episode in startEpisode and walked by advanceScript in four-byte records: byte 0 is
	 * matched against currentLevel, and bytes 2 and 3 go to layoutTitle.
	 */
	private byte[] scriptB;
	private Layout gameLayout;
	/**
	 * Walked by advanceDialog in four-byte records: byte 0 is matched against pendingEvent, and
	 * bytes 1 and 3 (read unsigned) go to showLine.
	 */
	private byte[] scriptA;
	private int hintCount;
	private int currentLevel;
	private int tapCount;
	private BaseScreen ads;
	private CastleProgress progress;
	private int endingPage;
	/**
	 * Indices 0 to 3 are read through isCheatOn: footer, debug info, the hint bypass and
	 * unrestricted level access.
	 */
	private boolean[] cheatFlags = new boolean[5];
	/**
	 * Byte 0 is the audio flag (on by default), byte 1 the lives counter used by failLevel, and
	 * byte 2 the last episode; -1 there makes showMap fall back to levelOrder[0] or 0.
	 */
	private byte[] prefs = { 0x1, 0x8, -0x1 };
	private int menuMode;
	private MusicPlayer musicPlayer;
	private SoundPlayer soundPlayer;
	private Chooser iap;
	private int[][] adLevels;
	private boolean castleEndingShown;
	private CounterTable cheatButtons;
	private int retryCount;
	private boolean scrolling;
	private TileScroller animationScreen;
	private int extraCount;
	private MenuController achievements;
	private CastleRenderer episode;
	private int pendingLoads;
	private int[] levelOrder;
	private int scriptPosA;
	private int state = -1;
	private boolean firstRun = true;
	private int loadStep;
	private boolean pauseMenuPending;
	private boolean[] levelUnlocked;
	private boolean achievementsDisabled;
	private boolean showExtra;
	private int pendingEpisode;
	/**
	 * Keeps the last track requested from setBGM so that re-enabling audio (panel action 6) can
	 * restart it; -1 means silence.
	 */
	private int pendingBGM = -1;
	private boolean started;
	private Storage storage;
	private int savedState;
	private boolean waiting;
	private Navigator platform;
	private int scriptPosB;
	private SequenceMatcher cheatTaps;
	private Activity activity;
	private int castleEndingPage;
	private int pendingEvent;
	private int idleTimer;

	/**
	 * Exactly one of cheatButtons and cheatTaps is created, chosen by `wide`; adLevels stays null
	 * unless the second constructor is used.
	 */
	public CastleScreen( Activity activity, Navigator navigator, Storage storage, MenuController achievements,
			int[] levelOrder, boolean wide )
	{
		super( activity, wide );
		this.activity = activity;
		this.platform = navigator;
		this.storage = storage;
		this.achievements = achievements;
		this.levelOrder = levelOrder;
		progress = new CastleProgress( storage );
		Actor.clearStatics();
		if( wide ) {
			cheatButtons = new CounterTable( CHEAT_BUTTON_CODES );
		} else {
			cheatTaps = new SequenceMatcher( CHEAT_TAP_CODES );
		}
	}

	/**
	 * getRequiredAdvert and isUnlocked treat a null adLevels as no advert levels.
	 */
	public CastleScreen( Activity activity, Navigator navigator, Storage storage, MenuController achievements,
			int[] levelOrder, int[][] adLevels, boolean wide )
	{
		this( activity, navigator,storage, achievements,levelOrder,wide );
		this.adLevels = adLevels;
	}

	private void showOptionsMenu() {
		// Item 6 turns audio on and item 5 turns it off, so the menu offers the opposite of the
		// current flag; actions 5 and 6 swap the item in place.
		int n = !isFlagOn( 0 ) ? 6 : 5;
		int[] menuItems;
		// Item 12 is offered only with an enabled achievements controller; showExtra drops item
		// 15, and the last item is 14 on wide screens and 4 otherwise.
		if( achievements != null && !achievementsDisabled ) {
			if( showExtra )
				menuItems = new int[] { n, 8, 12, 14 };
			else if( wide )
				menuItems = new int[] { n, 8, 12, 15, 14 };
			else
				menuItems = new int[] { n, 8, 12, 15, 4 };
		} else {
			if( showExtra )
				menuItems = new int[] { n, 8, 14 };
			else if( wide )
				menuItems = new int[] { n, 8, 15, 14 };
			else
				menuItems = new int[] { n, 8, 15, 4 };
		}
		menu.setItems( menuItems, wide );
		if( achievements != null && !achievements.isAvailable() ) {
			menu.disableItem( 12 );
		}
	}

	private void showGameOver() {
		// The text is chosen by Actor.deathCause; state 91 keeps the layout drawn under the dialog
		// while the music fades.
		showDialog( 6, GAME_OVER_TEXTS[Actor.deathCause], new int[] { 3 }, new int[0] );
		setState( 91 );
		setBGM( -1 );
		playSound( 1 );
	}

	private void showCredits() {
		// Pending achievement progress is committed before credits start.
		if( achievements != null ) {
			achievements.commit();
		}
		setBGM( 2 );
		startCredits();
		setState( 60 );
	}

	private void completeLevel( boolean first ) {
		// Achievement counters are added only on a level's first completion, so replaying a
		// cleared level adds nothing twice.
		if( !progress.isCompleted( currentLevel ) ) {
			progress.markCompleted( currentLevel );
			if( achievements != null ) {
				achievements.addProgress( 15, extraCount, 200 );
				achievements.addProgress( 16, tapCount, 100 );
				achievements.addProgress( 18, hintCount, 500 );
				achievements.addProgress( 19, 1, 150 );
			}
		}
		// Passing true shows the completion dialog (state 90); onTick passes false when
		// Actor.finished and then starts script event 50 itself.
		if( first ) {
			showDialog( 4, 5, new int[] { 9 }, new int[0] );
			setState( 90 );
		}
	}

	private void failLevel( boolean allowGiveUp ) {
		setBGM( -1 );
		if( achievements != null ) {
			achievements.commit();
		}
		if( isCleared( episode.castleIndex ) && allowGiveUp && !wide ) {
			// one life lost; when none are left they refill to six and the poster is shown
			byte lives = (byte) ( prefs[1] - 1 );
			// Example: prefs[1] = 1 gives 0 lives, so the counter refills to 6, the poster opens
			// in state 92 and the fade below is skipped; prefs[1] = 8 gives 7, and the method
			// falls through to the map.
			boolean dead = lives <= 0;
			if( dead ) {
				lives = 6;
			}
			prefs[1] = lives;
			savePrefs();
			if( dead ) {
				loadPoster();
				setState( 92 );
				return;
			}
		}
		leftFade.start( -1, 102, 255 );
		setState( 20 );
	}

	/**
	 * Because loadStep++ sits inside the try, a step that throws is retried on the next tick; step
	 * 10 sets `started`, which stops onTick from calling this.
	 */
	private void loadNextStep() {
		if( isFlagOn( 0 ) ) {
			// setBGM does nothing until step 0 has created musicPlayer.
			setBGM( 0 );
		}
		try {
			switch( loadStep ) {
				// Step 0 has no break, so loadStage(0) also runs on the same tick.
				case 0:
					loadPrefs();
					musicPlayer = new MusicPlayer( activity, CASTLE_THEME_IDS );
					// continues with the stage loading below
				case 1:
				case 2:
				case 3:
				case 4:
					loadStage( loadStep );
					break;
				case 5:
					episode = new CastleRenderer();
					episode.loadCommon( resources );
					break;
				case 6:
					gameLayout = new Layout( this, wide );
					Actor.init( this, gameLayout );
					break;
				case 7:
				case 8:
					Actor.loadResources( resources, loadStep );
					break;
				case 9:
					assetLoader = SpriteReader.openResource( resources, ResourceIds.sound );
					// The sound resource is closed even if frame extraction throws, before
					// SoundPlayer opens the same resource id.
					try {
						assetLoader.extractFrames( activity, 20, false );
					} finally {
						assetLoader.close();
					}
					soundPlayer = new SoundPlayer( activity, resources, ResourceIds.sound, 20 );
					break;
				case 10:
					animationScreen = new TileScroller( this, uiScaleX, uiScaleY, tutorialMode ? ANIM_TIMINGS : ANIM_FRAMES );
					started = true;
					showMap();
					if( ads != null ) {
						ads.resetCounters( AD_SLOTS );
					}
					break;
			}
			loadStep++;
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	private void showPauseMenu() {
		flashFade.setEmpty();
		int n = !isFlagOn( 0 ) ? 6 : 5;
		int[] menuItems;
		if( wide ) {
			menuItems = new int[] { 3, 9, n, 7 };
		} else {
			menuItems = new int[] { 9, n, 7, 3, 0 };
		}
		menu.setItems( menuItems, wide );
		int creatureColor = episode.getColor( 0 );
		boolean isDone = progress.isHintUsed( currentLevel );
		// levelsLeft is 1 only while Actor.active and fewer than five hints are used for the
		// episode's colour 0. Example: with five used and no hint taken on this level, item 7 is
		// disabled unless cheat 2 is on.
		int levelsLeft = Actor.active && progress.countHintsUsed( creatureColor ) < 5 ? 1 : 0;
		if( !isCheatOn( 2 ) && levelsLeft == 0 && !isDone ) {
			menu.disableItem( 7 );
		}
	}

	@Override
	public void onPanelEvent( int panelId, int action ) {
		// Panel 1 steps back from the current state; it does nothing on wide screens, and an open
		// menu swallows it, closing only when the menu is full.
		if( panelId == 1 ) {
			if( wide ) {
				return;
			}
			if( menu != null && menu.isActive() ) {
				if( menu.isFull() ) {
					menu.close( false );
				}
				return;
			}
			switch( state ) {
				case 0:
					showPauseMenu();
					break;
				case 1:
					skipScript();
					break;
				case 2:
					setState( 0 );
					break;
				case 10:
					openHelp();
					break;
				case 20:
					showMap();
					break;
				case 60:
					showMap();
					break;
				case 70:
					if( !wide ) {
						showDialog( 20, 21, new int[] { 13, 14 }, new int[0] );
						setState( 95 );
					}
					break;
				case 80:
					// Returns from the board to the state it was opened from, as recorded by
					// setupBoard.
					setState( savedState );
			}
		} else if( panelId == 2 ) {
			// While leftFade runs, panel 2 actions are dropped so no second transition starts
			// mid-fade.
			if( leftFade.isRunning() ) {
				return;
			}
			switch( action ) {
				case 0:
					if( state == 70 ) {
						showMap();
					} else {
						menu.close( false );
					}
					break;
				case 1:
					showPauseMenu();
					break;
				case 2:
					if( state == 10 ) {
						openHelp();
					} else if( state == 20 ) {
						showMap();
					} else if( state == 80 ) {
						leftFade.start( -1, wide ? 102 : 136, 255 );
						setState( savedState );
					}
					break;
				case 3:
					// With ads present, the restart waits for onAdFinished(2), which then does the
					// same close, menuMode and fade as the branch below; menuMode 0 makes onTick
					// restart the level once leftFade is full.
					if( ads != null ) {
						ads.show( 2 );
					} else {
						menu.close( true );
						menuMode = 0;
						leftFade.start( 1, wide ? 102 : 136, 255 );
					}
					break;
				case 4:
					if( menu.isActive() ) {
						menu.close( false );
					} else {
						showOptionsMenu();
					}
					break;
				case 5:
					// Audio off also pauses the music and stops all sounds at once; turning it on
					// resumes pendingBGM.
					setFlag( 0, false );
					musicPlayer.pause();
					soundPlayer.stopAll();
					menu.swapItem( 6 );
					break;
				case 6:
					setFlag( 0, true );
					if( pendingBGM >= 0 ) {
						setBGM( pendingBGM );
					}
					menu.swapItem( 5 );
					break;
				case 7:
					// Passing true asks before spending a hint; the dialog's action 13 in state 93
					// calls useHint(false).
					useHint( true );
					break;
				case 8:
					menu.close( true );
					setupBoard( tutorialMode ? 1 : 0 );
					break;
				case 9:
					// false skips the life deduction in failLevel.
					failLevel( false );
					break;
				case 10:
					gameLayout.talk();
					break;
				case 11:
					gameLayout.search();
					break;
				case 12:
					menu.close( true );
					achievements.showAchievements();
					break;
				case 14:
					activity.finish();
					break;
				case 15:
					menu.close( true );
					platform.navigateTo( "http://www.studio.example/" );
					break;
				case 16:
					openStore( episode );
					break;
			}
		} else if( panelId == 3 ) {
			switch( action ) {
				// Actions 3 and 9 without ads do directly what onAdFinished cases 1 and 0 do after
				// an ad.
				case 3:
					if( ads != null ) {
						ads.show( 1 );
					} else {
						menuMode = 0;
						leftFade.start( 1, 102, 255 );
					}
					break;
				case 9:
					if( ads != null ) {
						ads.show( 0 );
					} else {
						failLevel( true );
					}
					break;
				// Actions 13 and 14 are the two choices of dialogs built with {13, 14}, resolved
				// by the dialog state 92 to 96 that is current.
				case 13:
					if( state == 92 ) {
						openStore( episode );
						leftFade.start( -1, 102, 255 );
						setState( 20 );
					} else if( state == 93 ) {
						useHint( false );
					} else if( state == 94 ) {
						leftFade.start( -1, 102, 255 );
						setState( 0 );
					} else if( state == 95 ) {
						activity.finish();
					} else if( state == 96 ) {
						setState( 10 );
					}
					break;
				case 14:
					leftFade.start( -1, 102, 255 );
					if( state == 92 ) {
						setState( 20 );
					} else if( state == 93 ) {
						setState( 0 );
					} else if( state == 95 ) {
						setState( 70 );
					}
					break;
			}
		}
	}

	@Override
	public void onTouchGesture( int type, Point p, Point moved, int id ) {
		// Only pointer 0 is handled, nothing while an ad is showing, and the menu sees each touch
		// first; the touch stops there if the menu was or became animating.
		if( id != 0 ) {
			return;
		}
		if( ads != null && ads.isShowing() ) {
			return;
		}
		if( menu != null ) {
			boolean v = menu.isAnimating();
			menu.onTouch( type, p, moved );
			if( v || menu.isAnimating() ) {
				return;
			}
		}
		switch( state ){
			case 0:
				// Swipe types 10, 12, 11 and 13 map to directions 0 to 3, the same order onUpdate
				// uses for buttons 16, 128, 32 and 64; types 1 and 2 clear the pending direction.
				if( type == 10 ) {
					Actor.setPendingDirection( 0 );
				} else if( type == 12 ) {
					Actor.setPendingDirection( 1 );
				} else if( type == 11 ) {
					Actor.setPendingDirection( 2 );
				} else if( type == 13 ) {
					Actor.setPendingDirection( 3 );
				} else if( type == 1 || type == 2 ) {
					Actor.setPendingDirection( -1 );
					if( type == 2 ) {
						Actor.player.onTouch( p );
					}
				}
				break;
			case 1:
				if( type == 1 || type == 2 ) {
					skipDialog();
				}
				break;
			case 2:
				if( type == 1 || type == 2 ) {
					advanceScript();
				}
				break;
			case 3:
				if( type == 1 || type == 2 ) {
					scrolling = true;
					castleEndingPage = -1;
					endingPage = -1;
					startScript( -1 );
				}
				break;
			case 10:
				if( type == 0 ) {
					animationScreen.beginDrag( moved, fullRect, screenRect );
				} else if( type == 1 || type == 2 ) {
					animationScreen.onTap( p, touchSlop );
				}
				break;
			case 20:
				if( type == 0 ) {
					// p is moved in place by the drag delta before the selection test.
					p.offset( moved.x, moved.y );
					selectAt( p, episode );
				} else if( type == 1 || type == 2 ) {
					onTouchEnd( p, episode );
				}
				break;
			case 60:
				// Credits can be left by a tap only after at least one full cycle (creditCycles >
				// 0).
				if( ( type == 1 || type == 2 ) && creditCycles > 0 ) {
					showMap();
				}
				break;
			case 70:
				if( type == 1 || type == 2 ) {
					applyCheat( cheatTaps.advance( viewBounds, p ) );
				}
				break;
			case 80:
				if( type == 0 ) {
					infoPanel.onDrag( moved );
				} else if( type == 1 || type == 2 ) {
					infoPanel.resetTouch();
				}
				break;
			case 90:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 96:
				// All dialog states route input to the same selection panel.
				selectionPanel.onTouch( type, p, moved );
				break;
		}
	}

	@Override
	public void startLevel( int level, boolean instantly ) {
		// Nothing changes when canAccess refuses; a load failure also returns before counters,
		// music or state are touched.
		if( canAccess( episode, level ) ) {
			currentLevel = level;
			if( instantly ) {
				// Instant restarts count retries, which checkIntro uses to detect the first retry
				// (retryCount == 1).
				retryCount++;
			} else {
				retryCount = 0;
			}
			try {
				gameLayout.load( assets, episode, level, instantly );
			} catch( Exception ex ) {
				ex.printStackTrace();
				return;
			}
			if( achievements != null ) {
				achievements.onLevelStart();
			}
			scrolling = false;
			castleEndingShown = false;
			tapCount = 0;
			hintCount = 0;
			extraCount = 0;
			// Counted down by elapsed time in onTick once the player exits or dies, delaying the
			// result screen.
			idleTimer = 600;
			setBGM( Actor.hasBoss() ? 1 : 3 );
			setState( 0 );
			leftFade.setEmpty();
			if( !instantly ) {
				// Only a fresh start gets a full flash, which checkIntro later starts lowering.
				flashFade.setFull();
			}
		}
	}

	@Override
	public void drawFrame( Canvas canvas ) {
		drawState( canvas, state );
	}

	public void drawState( Canvas canvas, int state ) {
		if( inScene ) {
			tileStrip.draw( canvas );
		} else if( !started ) {
			drawLoading( canvas );
		} else {
			switch( state ) {
				case 0:
					drawLayout( canvas, gameLayout, currentLevel );
					break;
				case 1:
					drawLayout( canvas, gameLayout, -1 );
					drawDialog( canvas, episode, scrolling );
					if( castleEndingShown ) {
						drawPoster( canvas );
					}
					break;
				case 2:
					drawLayout( canvas, gameLayout, -1 );
					gameLayout.drawChapter( this, canvas, chapter );
					drawSelectionBox( canvas );
					break;
				case 3:
					drawLayout( canvas, gameLayout, -1 );
					drawTitle( canvas );
					break;
				case 10:
					animationScreen.draw( canvas );
					break;
				case 20:
					drawMapGrid( canvas, episode, progress );
					break;
				case 21:
					drawSplash( canvas );
					break;
				case 60:
					drawCredits( canvas );
					break;
				case 70:
					drawBackground( canvas );
					break;
				case 80:
					// the board is drawn over the state it was opened from
					drawState( canvas, savedState );
					drawMenu( canvas );
					break;
				case 90:
				case 91:
				case 93:
				case 94:
					drawLayout( canvas, gameLayout, -1 );
					// While an ad shows, the dialog scene is replaced by a dimmed layout.
					if( ads != null && ads.isShowing() ) {
						fadeScreen( canvas, 102 );
					} else {
						drawScene( canvas );
					}
					break;
				case 92:
					drawMap( canvas );
					drawScene( canvas );
					break;
				case 95:
					drawBackground( canvas );
					drawScene( canvas );
					break;
				case 96:
					animationScreen.draw( canvas );
					drawScene( canvas );
					break;
				default:
					drawFrost( canvas );
					break;
			}
		}
		boolean isHome = state == 0 || state == 10;
		boolean isPromoting = ads != null && ads.isShowing();
		drawFades( canvas );
		drawPanels( canvas, isHome, isPromoting );
		// The board is hidden whenever state 80 is drawn.
		drawBoard( canvas, state != 80 );
		if( state == 0 && menu.isActive() && !wide && !isPromoting ) {
			drawLevelBanner( canvas, currentLevel, 0xff, menu.getRightEdge() );
		}
		if( isCheatOn( 0 ) ) {
			drawFooter( canvas );
		}
		if( isCheatOn( 1 ) ) {
			drawDebugInfo( canvas );
		}
	}

	public void openStore( CastleRenderer episode ) {
		System.out.println( "openStore(" + episode.castleIndex + ")" );
		String packageName = getClass().getPackage().getName();
		// Example: castleIndex 2 in this class's package gives the package name plus ".episode3".
		packageName = packageName + ".episode" + ( episode.castleIndex + 1 );
		platform.openStore( packageName );
	}

	public void useHint( boolean ask ) {
		// A completed level or cheat 2 skips both the question and the hint accounting.
		if( !progress.isCompleted( currentLevel ) && !isCheatOn( 2 ) ) {
			if( ask && !progress.isHintUsed( currentLevel ) ) {
				int creatureColor = episode.getColor( 0 );
				int lostCreatures = progress.countHintsUsed( creatureColor );
				// Example: with two hints already used for colour 0, the dialog receives the
				// numbers {3, 5}.
				showDialog( 16, 17, new int[] { 13, 14 }, new int[] { 5 - lostCreatures, 5 } );
				setState( 93 );
				return;
			}
			progress.markHintUsed( currentLevel );
		}
		// The intro script restarts from its first record, and state 2 plays it.
		scriptPosB = 0;
		waiting = false;
		layoutFooter( gameLayout );
		advanceScript();
		setState( 2 );
	}

	@Override
	public boolean canAccess( CastleRenderer episode, int level ) {
		// An episode that is not cleared allows only the levels listed in adLevels[castleIndex].
		// Example: with {0, 2}, level 2 passes and level 1 fails.
		if( !isCleared( episode.castleIndex ) ) {
			int[] levels = adLevels[episode.castleIndex];
			int i = levels.length;
			while( --i >= 0 ) {
				if( level == levels[i] )
					return true;
			}
			return false;
		}
		if( isCheatOn( 3 ) || progress.canAccess( episode, level ) ) {
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		// Music resumes only when the audio flag is on; soundPlayer stays stopped from onPause.
		if( musicPlayer != null && isFlagOn( 0 ) ) {
			musicPlayer.resume();
		}
		paused = false;
	}

	@Override
	public void onUpdate( int elapsed ) {
		if( controller == null) {
			return;
		}
		// Controller input is ignored while a menu is active.
		if( menu != null && menu.isActive() ) {
			return;
		}
		switch( state ){
			case 0: {
				if( controller.isPressed( 16 ) ) {
					Actor.setPendingDirection( 0 );
				} else if( controller.isPressed( 128 ) ) {
					Actor.setPendingDirection( 1 );
				} else if( controller.isPressed( 32 ) ) {
					Actor.setPendingDirection( 2 );
				} else if( controller.isPressed( 64 ) ) {
					Actor.setPendingDirection( 3 );
				} else {
					Actor.setPendingDirection( -1 );
				}
				// Axes 2 and 3 move the layout in addition to the digital direction.
				float x = controller.getAxis( 2 );
				float y = controller.getAxis( 3 );
				gameLayout.move( x, y );
			}
				break;
			case 80: {
				if( controller.isPressed( 16 ) ) {
					// Buttons 16 and 32 scroll the board up and down at a rate of 100 per elapsed
					// unit passed to infoPanel.
					infoPanel.scroll( -1, elapsed, 100.0F );
				} else if( controller.isPressed( 32 ) ) {
					infoPanel.scroll( 1, elapsed, 100.0F );
				}
			}
				break;
		}
	}

	public void setFlag( int what, boolean value ) {
		// Each change is written to storage immediately.
		prefs[what] = (byte) ( value ? 1 : 0 );
		savePrefs();
	}

	@Override
	public void onTick( int elapsed ) {
		if( musicPlayer != null ) {
			musicPlayer.fade( elapsed );
		}
		// Cutscene playback blocks loading and game logic; it advances only while the view is
		// shown.
		if( inScene ) {
			if( isShown() ) {
				inScene = !tileStrip.update( elapsed );
			}
			return;
		}
		if( !started ) {
			loadNextStep();
			return;
		}
		if( menu != null && menu.isAnimating() ) {
			menu.update( elapsed );
			// A pause requested while the menu animates is discarded instead of reopening the
			// menu.
			if( pauseMenuPending ) {
				pauseMenuPending = false;
			}
		} else if( pendingLoads > 0 ) {
			pendingLoads--;
		} else {
			leftFade.update( elapsed );
			rightFade.update( elapsed );
			// menuMode 0 is the only mode handled; a full left fade restarts the current level
			// instantly.
			if( leftFade.isFull() ) {
				switch( menuMode ) {
					case 0:
						startLevel( currentLevel, true );
						break;
				}
			} else if( !leftFade.isRunning() ) {
				advance( state, elapsed );
				switch( state ){
					case 0:
						if( pauseMenuPending ) {
							showPauseMenu();
							pauseMenuPending = false;
						}
						if( achievements != null ) {
							achievements.commit();
						}
						if( Actor.exited || Actor.playerDead ) {
							idleTimer -= elapsed;
							// Example: starting from 600 with an elapsed of 16 per tick, the
							// result appears after 38 ticks; completeLevel and showGameOver leave
							// state 0, so this fires once.
							if( idleTimer <= 0 ) {
								if( Actor.exited ) {
									completeLevel( true );
								} else if( Actor.playerDead ) {
									showGameOver();
								}
							}
						} else {
							if( Actor.finished ) {
								completeLevel( false );
								startScript( 50 );
							}
							gameLayout.update( elapsed );
							// Side choices 10 and 11 match panel actions 10 (talk) and 11
							// (search); -1 clears the slot while the layout is busy or nothing is
							// near.
							if( !wide ) {
								int id = -1;
								if( !gameLayout.isBusy() ) {
									if( Actor.nearbyItem == 0 ) {
										id = 10;
									} else if( Actor.nearbyItem == 1 ) {
										id = 11;
									}
								}
								menu.setSideChoice( 0, id );
							}
						}
						break;
					case 1:
						// Once a script ends: scrolling leads to credits, event 50 to the ending
						// title in state 3, and anything else back to play.
						if( waiting ) {
							if( scrolling ) {
								showCredits();
							} else if( pendingEvent == 50 ) {
								gameLayout.fadeTo( 204 );
								setEnd( episode );
								setState( 3 );
							} else {
								Actor.resetPlayer();
								setState( 0 );
							}
						} else {
							gameLayout.update( elapsed );
						}
						break;
					case 2:
						gameLayout.updateIntro( elapsed );
						if( waiting ) {
							Actor.centerCamera();
							setState( 0 );
						}
						break;
					case 3:
						gameLayout.update( elapsed );
						break;
					case 10:
						animationScreen.update( elapsed );
						break;
					case 21:
						// State 21 waits until the music fade from startEpisode has stopped, then
						// repeats the call to do the actual load.
						if( !musicPlayer.isPlaying() ) {
							startEpisode( pendingEpisode );
						}
						break;
				}
			}
		}
	}

	@Override
	public void onAdFinished( int value ) {
		System.out.println( "adComplete(" + value + ")" );
		switch( value ){
			case 0:
				failLevel( true );
				break;
			case 1:
				startLevel( currentLevel, true );
				break;
			case 2:
				menu.close( true );
				menuMode = 0;
				leftFade.start( 1, wide ? 102 : 136, 255 );
				break;
		}
	}

	public void onPause() {
		paused = true;
		// The pause menu is queued for onTick to open when play resumes in state 0, unless a full
		// menu is already up.
		if( state == 0 ) {
			if( !menu.isFull() ) {
				pauseMenuPending = true;
			}
		}
		if( musicPlayer != null ) {
			musicPlayer.pause();
		}
		if( soundPlayer != null ) {
			soundPlayer.stopAll();
		}
	}

	public void applyCheat( int control ) {
		// Control 4 rolls the credits, and 5 clears progress, unlocks all achievements and drops
		// levelUnlocked so showMap rebuilds it; 0 to 3 toggle a flag, and negative results are
		// ignored.
		if( control == 4 ) {
			showCredits();
		} else if( control == 5 ) {
			setTransitionTime( 1000 );
			progress.clearAll( 8 );
			if( achievements != null ) {
				achievements.unlockAll();
			}
			levelUnlocked = null;
		} else if( control >= 0 ) {
			setTransitionTime( 100 );
			cheatFlags[control] = !cheatFlags[control];
		}
	}

	public void showMoreGames() {
		platform.showMoreGames();
	}

	@Override
	public void playSound( int index ) {
		// A negative index stops all sounds even when audio is off.
		if( index < 0 ) {
			soundPlayer.stopAll();
		} else {
			if( isFlagOn( 0 ) ) {
				soundPlayer.play( index );
			}
		}
	}

	public void openHelp() {
		setState( 70 );
	}

	public void startEpisode( int episodeIndex ) {
		// Loading is split in two: the first call stores the episode, skips a tick and shows the
		// splash in state 21, and onTick calls again once the music has stopped.
		if( !isUnlocked( episodeIndex ) )
			return;
		setBGM( -1 );
		if( state != 21 ) {
			pendingEpisode = episodeIndex;
			pendingLoads++;
			setState( 21 );
			return;
		}
		// An episode that is already loaded only has its progress reloaded.
		if( episode.castleIndex == episodeIndex ) {
			progress.load( episode );
			setState( 20 );
			return;
		}
		// migrated is true when an earlier episode was loaded, i.e. castleIndex is not negative.
		boolean migrated = episode.castleIndex >= 0;
		try {
			episode.loadCastle( assets, episodeIndex, migrated );
			SpriteReader reader;
			reader = SpriteReader.openAsset( assets, "castle" + episodeIndex + "d.bin" );
			try {
				// All reads share one reader in this order, so they follow the file's layout:
				// layers, assets, two script blocks, one skipped byte, actor scripts and the voice
				// file.
				episode.readLayers( reader );
				loadAssets( reader, episode, migrated );
				scriptB = reader.readBlock();
				scriptA = reader.readBlock();
				reader.skip( 1 );
				Actor.loadScripts( reader );
				File voice = reader.extractFile( activity, "voice" );
				soundPlayer.loadVoice( voice, 20 );
			} finally {
				reader.close();
			}
			musicPlayer.setSoundId( CASTLE_MUSIC_IDS[episodeIndex], 3 );
			reader = Layout.openAsset( assets, "castle" + episodeIndex + "s.bin", "castle" + episodeIndex + "s_s.bin" );
			try {
				Actor.loadThemeFrames( reader, episode, migrated );
			} finally {
				reader.close();
			}
		} catch( IOException ex ) {
			ex.printStackTrace();
		}
		currentLevel = -1;
		int creatureColor = episode.getColor( 0 );
		// The map opens on the page of the first incomplete level for colour 0.
		int creatureCount = progress.firstIncomplete( creatureColor );
		setPage( creatureCount );
		if( !progress.isVisited( episodeIndex ) && achievements != null ) {
			achievements.addProgress( 17, 1, 5 );
			achievements.commit();
		}
		progress.load( episode );
		// Remembered so that the next showMap focuses on this episode.
		prefs[2] = (byte) episodeIndex;
		savePrefs();
		setState( 20 );
	}

	public int getRequiredAdvert() {
		// Wide screens never require an advert; otherwise this returns the first unlocked,
		// uncleared episode other than 4 that has advert levels and has not yet been advertised.
		if( wide ) {
			return -1;
		}
		for( int i = 0; i < 8; i++ ) {
			if( levelUnlocked[i] && i != 4 && !isCleared( i ) ) {
				if( progress.isAdvertised( i ) ) {
					continue;
				}
				boolean ready = adLevels != null && i < adLevels.length && adLevels[i].length > 0;
				if( ready ) {
					return i;
				}
			}
		}
		return -1;
	}

	public void showMap() {
		setBGM( 0 );
		// Built lazily from the asset listing: index 4 is always unlocked, and the others only
		// when their castle file exists; an IOException leaves the remaining entries false.
		if( levelUnlocked == null ) {
			try {
				levelUnlocked = new boolean[8];
				List s = SpriteReader.listAssets( assets );
				for( int i = 0; i < 8; i++ ) {
					levelUnlocked[i] = i == 4 ? true : s.contains( "castle" + i + ".bin" );
				}
			} catch( IOException ex ) {
			}
		}
		int sample = prefs[2];
		if( sample < 0 ) {
			if( levelOrder == null ) {
				sample = 0;
			} else {
				sample = levelOrder[0];
			}
		}
		progress.resetFlags( levelOrder, 8 );
		storage.clear();
		animationScreen.focusTile( sample, fullRect, screenRect, wide );
		int index = getRequiredAdvert();
		if( index >= 0 ) {
			// The episode is marked so the next showMap moves on to the next candidate.
			progress.markAdvertised( index );
			showDialog( 25, 26, new int[] { 13 }, new int[] { index } );
			setState( 96 );
		} else {
			setState( 10 );
		}
	}

	@Override
	public boolean isUnlocked( int episodeIndex ) {
		// An episode needs its asset plus either a clear or at least one advert level.
		if( levelUnlocked[episodeIndex] ) {
			boolean f1 = isCleared( episodeIndex );
			boolean f2 = adLevels != null && episodeIndex < adLevels.length && adLevels[episodeIndex].length > 0;
			return f1 || f2;
		}
		return false;
	}

	public void checkIntro() {
		if( firstRun ) {
			// Shown once per session, on the first instant retry of levels 4 to 11, when no hint
			// has been used for colour 0.
			if( retryCount == 1 && currentLevel >= 4 && currentLevel < 12 ) {
				int creatureColor = episode.getColor( 0 );
				if( progress.countHintsUsed( creatureColor ) == 0 ) {
					showDialog( 18, 19, new int[] { 13 }, new int[0] );
					setState( 94 );
					firstRun = false;
					flashFade.setEmpty();
					return;
				}
			}
		}
		if( flashFade.isFull() ) {
			flashFade.startFalling();
		}
	}

	@Override
	public boolean isCleared( int episodeIndex ) {
		// Purchase ownership decides only when setIAP is active and knows the episode; otherwise
		// stored progress decides.
		if( !tutorialMode || !iap.hasProduct( episodeIndex ) ) {
			return progress.isPurchased( episodeIndex );
		}
		return iap.isOwned( episodeIndex );
	}

	public void playExitSound() {
		setBGM( -1 );
		playSound( 0 );
	}

	@Override
	public boolean isDone( int episodeIndex ) {
		return progress.isVisited( episodeIndex );
	}

	public void addBonus() {
		extraCount++;
		playSound( 4 );
	}

	@Override
	public boolean isBonus( int episodeIndex ) {
		if( tutorialMode ) {
			return iap.hasProduct( episodeIndex );
		}
		return true;
	}

	public void addTap() {
		tapCount++;
	}

	public void unlockAchievement( int id ) {
		if( achievements != null ) {
			achievements.unlock( id );
		}
	}

	public void addHint() {
		hintCount++;
	}

	@Override
	public void setupBoard( int viewType ) {
		super.setupBoard( viewType );
		// Recorded so that state 80 can draw over and return to the state it was opened from.
		savedState = state;
		setState( 80 );
	}

	public void pauseBGM() {
		setBGM( -1 );
		playSound( 2 );
	}

	public void startScript( int parameter ) {
		// pendingEvent picks the scriptA records; event 50 leads to the ending title, and -1 with
		// scrolling set walks the ending pages.
		pendingEvent = parameter;
		scriptPosA = 0;
		waiting = false;
		showLine( -1, -1 );
		flashFade.setEmpty();
		setState( 1 );
	}

	public void unlockCastleAchievement() {
		unlockAchievement( CASTLE_ACHIEVEMENTS[episode.castleIndex] );
	}

	public boolean isFlagOn( int channel ) {
		return prefs[channel] != 0;
	}

	public void skipScript() {
		Actor.setSpeaker( -1 );
		playSound( -1 );
		waiting = true;
	}

	public void advanceScript() {
		waiting = true;
		// A first call (scriptPosB 0) scans forward to the first record for currentLevel; later
		// calls accept only the record at the current position. Example: level bytes {3, 5, 5, 7}
		// with level 5 show records 1 and 2, then stop at 7, leaving waiting true.
		int start = scriptPosB;
		while( scriptPosB < scriptB.length ) {
			int value = scriptB[scriptPosB];
			if( currentLevel == value ) {
				waiting = false;
				break;
			} else if( start > 0 ) {
				break;
			}
			scriptPosB += 4;
		}
		if( !waiting ) {
			layoutTitle( scriptB[scriptPosB + 2], scriptB[scriptPosB + 3], gameLayout );
			scriptPosB += 4;
		}
	}

	public boolean isCheatOn( int what ) {
		return cheatFlags[what];
	}

	@Override
	public void advanceDialog() {
		waiting = true;
		if( !scrolling ) {
			// Matches records in the same way as advanceScript, but keyed by pendingEvent; leaving
			// waiting true ends the script in onTick.
			int start = scriptPosA;
			while( scriptPosA < scriptA.length ) {
				int value = scriptA[scriptPosA];
				if( pendingEvent == value ) {
					waiting = false;
					break;
				}
				if( pendingEvent == 0 ) {
				}
				if( start > 0 ) {
					break;
				}
				scriptPosA += 4;
			}
			if( !waiting ) {
				showLine( scriptA[scriptPosA + 1], scriptA[scriptPosA + 3] & 0xff );
				scriptPosA += 4;
			}
		} else {
			int[] pages = tutorialMode ? ENDING_PAGES_TUTORIAL : ENDING_PAGES;
			// Example: pages {10, -1, 11} with castle pages {20, 21} show 10, 20, 21, then 11; the
			// decrement revisits the -1 slot until castle pages run out, and the recursion moves
			// past it.
			if( ++endingPage < pages.length ) {
				waiting = false;
				int page = pages[endingPage];
				if( page < 0 ) {
					int[] castlePages = CASTLE_ENDING_PAGES[episode.castleIndex];
					// castleEndingShown also makes drawState add the poster while a castle page is
					// up.
					castleEndingShown = ++castleEndingPage < castlePages.length;
					if( !castleEndingShown ) {
						advanceDialog();
						return;
					}
					page = castlePages[castleEndingPage];
					endingPage--;
				}
				showHelp( 0, page );
			}
		}
	}

	public boolean savePrefs() {
		return PrefsStore.save( activity, "prefs", prefs );
	}

	public void setAds( BaseScreen ads ) {
		this.ads = ads;
		// Ads report back through onAdFinished.
		ads.setListener( this );
	}

	public void setBGM( int index ) {
		if( musicPlayer != null ) {
			// Nothing, not even pendingBGM, is recorded before musicPlayer exists; while paused
			// the track is only loaded, and with audio off it is remembered but not played.
			pendingBGM = index;
			if( index < 0 ) {
				musicPlayer.startFade( 700 );
			} else if( paused ) {
				musicPlayer.load( index, true );
			} else if( isFlagOn( 0 ) ) {
				musicPlayer.play( index, true );
			}
		}
	}

	public void setCheatCodes( int[] stuff ) {
		int i = stuff.length;
		while( --i >= 0 ) {
			int flag = stuff[i];
			// Each listed index is toggled, so an index listed twice ends up unchanged.
			cheatFlags[flag] = !cheatFlags[flag];
		}
	}

	public void setIAP( Chooser chooser ) {
		iap = chooser;
		iap.setListener( this );
		// Enables the ownership checks in isCleared and isBonus.
		tutorialMode = true;
	}

	public void setState( int state ) {
		this.state = state;
		setScene( state, episode, adLevels );
	}

	public boolean loadPrefs() {
		boolean valid = false;
		byte[] newPrefs = PrefsStore.load( activity, "prefs" );
		if( newPrefs != null ) {
			// Stored bytes overwrite the defaults; only an exact three-byte match counts as valid.
			// Example: two stored bytes leave prefs[2] at -1 and return false.
			System.arraycopy( newPrefs, 0, prefs, 0, newPrefs.length );
			if( newPrefs.length == prefs.length ) {
				valid = true;
			}
		}
		return valid;
	}
}
