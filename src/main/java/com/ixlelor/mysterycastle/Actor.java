/*
 * Runs a fixed pool of 96 game objects: the player, movable blocks, hazards, pickups, floor
 * plates, a boss and short-lived effects, all sharing one class. Each object is told apart by
 * kind, subtype and a numeric state. Each frame, updateAll advances the player first and then
 * every other live slot. Each slot dispatches on kind or state to an update routine that moves it
 * tile by tile, pushes other objects, or plays scripted animations read from per-subtype byte
 * tables. Dead slots are swapped past count so the pool stays packed. rebuildOrder then links live
 * objects into a layer- and depth-sorted list, which drawRings and drawAll walk to paint shadows
 * and sprites. Most game-wide flags, such as the player reference, the held direction, the timers
 * and key items, live in static fields shared by every instance and reset by resetGame.
 */
package com.ixlelor.mysterycastle;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.ixlelor.render.IconPainter;
import com.ixlelor.render.RandomUtil;
import com.ixlelor.render.SpriteReader;
import com.ixlelor.render.TickTimer;
import com.ixlelor.render.PointTween;

import java.io.IOException;

/**
 * A pooled game object that is also its own TickTimer; that inherited timer drives the sprite
 * frame index and the drawing value passed to the painter.
 */
public class Actor
  extends TickTimer implements CastleConstants
{
  /**
   * Set true by resetGame and cleared when a pickup is taken or when the player's step starts
   * pushing another object.
   */
  public static boolean active;
  /**
   * Number of slots at the front of actors that are in use; acquire grows it and updateAll shrinks
   * it when it swaps a dead slot to the end.
   */
  public static int count;
  /**
   * Recounted by rebuildOrder; while it is nonzero, drawSprite tints every actor whose highlighted
   * flag is off.
   */
  public static int highlightCount;
  public static boolean resting;
  public static boolean finished;
  public static IconPainter[][] frameSets;
  private static IconPainter[] effectFrames;
  /**
   * Per-subtype script bytes: bytes 0 to 4 hold kind, full width, full height, layer and ring
   * index, and animation entries start at offset 5, as read by setSubtype and loadScript.
   */
  public static byte[][] sceneData;
  public static Paint strokePaint;
  public static Paint fillPaint;
  private static RectF[] ringRects;
  public static Actor player;
  public static Actor homeActor;
  public static Actor gateActor;
  public static Actor bossActor;
  public static Actor targetActor;
  public static Actor pendingActor;
  public static Actor bridgeActor;
  /**
   * One shared arc tween, so only one push or transfer flight can be in progress at a time.
   */
  public static PointTween trajectory;
  /**
   * Five item slots where -1 marks an empty slot.
   */
  public static int[] keyItems;
  public static int collectibles;
  public static int collected;
  public static boolean ended;
  public static boolean exited;
  public static boolean interactable;
  public static boolean restart;
  public static boolean dragging;
  public static boolean playerDead;
  public static int killerType;
  public static int deathCause;
  private static CastleScreen screen;
  private static Layout world;
  private static Actor[] actors;
  private static Actor headActor;
  private static int speaker;
  /**
   * Current transformation of the player, or -1 for none; when not negative it indexes the
   * five-entry frame tables such as idleFrames.
   */
  private static int moveMode;
  /**
   * Index into resultFrames of a reward waiting to be applied, or -1; while it is set, the
   * player's tryStep refuses to move.
   */
  private static int nextMode;
  /**
   * Incremented only by recordDeath; the boss ends its sequence once it reaches 3.
   */
  private static int deaths;
  /**
   * Direction currently requested by input, or -1 when nothing is held.
   */
  private static int pendingDirection;
  private static int lastDirection;
  /**
   * Counts down in updateAll only while holding is false; while it is positive, the player's input
   * and movement stay frozen.
   */
  private static int holdTimer;
  /**
   * While positive, input in the direction stored in lastDirection is ignored; updateAll zeroes it
   * as soon as a different direction is requested.
   */
  private static int turnTimer;
  private static boolean holding;
  /**
   * Death animation per deathCause 0 to 2, used after the shared collapse animation 11 finishes.
   */
  public static final int[] deathAnims = { 17, 16, 15 };
  /**
   * Subtypes that grant a transformation; the matching index becomes nextMode.
   */
  public static final int[] rewardStates = { 18, 19, 20 };
  public static final int[] carryStates = { 1, 4, 7 };
  public static final int[] frameDelays = { 75, 75, 50, 50, 40, 40, 75, 40, 40, 50, 40, 75, 100, 100, 60 };
  public static final int[] layers = { 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1 };
  /**
   * These five tables are indexed by moveMode; -1 means that mode has no animation for the
   * situation.
   */
  public static final int[] idleFrames = { 21, -1, 24, 0, 31 };
  public static final int[] runFrames = { 21, -1, 25, 13, 32 };
  public static final int[] pushFrames = { 22, -1, 26, 1, 33 };
  public static final int[] carryFrames = { -1, -1, 27, 4, 34 };
  public static final int[] stunFrames = { 23, -1, 24, 0, 31 };
  public static final int[] resultFrames = { 4, 3, -1 };
  /**
   * Indexed by facing in updatePush, where it sets how far short of the player the pulled object
   * stops.
   */
  private static final int[] moveDelays = { 12, 6, 12, 6 };
  private static boolean fastMode;
  /**
   * Pixels covered per frame at the different speeds; updateAll recomputes all four from the
   * elapsed time before any actor updates.
   */
  private static float baseStep;
  private static float slowStep;
  private static float walkStep;
  private static float runStep;
  private static float currentStep;
  private static int travelTotal;
  private static int travelElapsed;
  private static Point targetPoint;
  public static int nearbyItem;
  private static int countdown;
  private static final int[] dirDx;
  private static final int[] dirDy;
  /**
   * Second timer whose value is added to the mover height when drawing, and which loads scripts
   * separately from the frame timer.
   */
  public TickTimer animator;
  /**
   * Drives the sideways drift of death cause 1 in state 11.
   */
  private TickTimer secondAnimator;
  public Tween mover;
  public int kind;
  public int subtype;
  public int halfWidth;
  public int halfHeight;
  public int layer;
  /**
   * Index into ringRects for the ground shadow, or -1 for no shadow.
   */
  public int ringIndex;
  public int tileX;
  public int tileY;
  public int pixelX;
  public int pixelY;
  /**
   * Bias added to pixelY only when sorting, so a positive value draws the actor over others on the
   * same row and a negative one draws it under them.
   */
  public int stackCount;
  public int animState;
  /**
   * Behaviour code: 0 and 1 are idle, 2 is a tile step, values of 10 or more are dying or scripted
   * sequences that block interaction.
   */
  private int state;
  private int facing;
  private int direction;
  /**
   * Pixels still to travel to the centre of tileX, tileY along facing; a full step starts at 72
   * and counts down to 0.
   */
  private float moveProgress;
  private int waitTimer;
  private int hideTimer;
  /**
   * The object this actor is pushing in front of it; its movement is advanced from this actor's
   * updateMovement.
   */
  private Actor occupant;
  /**
   * The actor pushing this one, or null.
   */
  private Actor owner;
  private Actor effect;
  /**
   * Next actor in the draw list that rebuildOrder builds.
   */
  private Actor nextActor;
  /**
   * When true, pixelX and pixelY were set directly this frame, so update skips recomputing them
   * from the tile.
   */
  private boolean moved;
  private boolean plateDown;
  private boolean highlighted;
  private boolean ready;
  private boolean dead;
  private byte[] data;
  /**
   * Index into frames of the sprite to draw; loadScript sets it only when it loads into this
   * actor's own timer.
   */
  private int frameIndex;
  private IconPainter[] frames;
  
  /**
   * Each pooled slot owns its timers and tween for life; setupAs, setSubtype and setupAsCursor
   * reinitialise the rest when the slot is reused.
   */
  public Actor()
  {
    animator = new TickTimer();
    secondAnimator = new TickTimer();
    mover = new Tween(this);
  }
  
  /**
   * Direction offsets are shared with Layout, so direction indices mean the same thing here as in
   * the world grid; directions 0 and 2 lie on the y axis.
   */
  static
  {
    fastMode = false;
    dirDx = Layout.dirDx;
    dirDy = Layout.dirDy;
  }
  
  /**
   * Counts down from 3 as recordDeath is called; for example, two recorded deaths leave 1.
   */
  public static int livesLeft()
  {
    return 3 - deaths;
  }
  
  /**
   * Drops every static reference to the screen, layout, pool and paints, and releases the sprite
   * painters, so a later init must run before any other static call.
   */
  public static void clearStatics()
  {
    screen = null;
    world = null;
    actors = null;
    headActor = null;
    strokePaint = null;
    fillPaint = null;
    sceneData = null;
    ringRects = null;
    bridgeActor = null;
    pendingActor = null;
    targetActor = null;
    bossActor = null;
    gateActor = null;
    homeActor = null;
    player = null;
    trajectory = null;
    keyItems = null;
    // frameSets stays allocated; only the painters it holds are released.
    if (frameSets != null) {
      IconPainter.release(frameSets);
    }
    if (effectFrames != null) {
      IconPainter.release(effectFrames);
    }
  }
  
  /**
   * Restores per-instance defaults before a slot is reused; position, kind, data and frames are
   * left for the caller to set.
   */
  private void reset()
  {
    state = 0;
    halfWidth = 0;
    halfHeight = 0;
    layer = 1;
    ringIndex = -1;
    stackCount = 0;
    facing = 2;
    direction = 2;
    moveProgress = 0.0F;
    waitTimer = 0;
    hideTimer = 0;
    animState = 0;
    occupant = null;
    owner = null;
    effect = null;
    // With a negative id, loadScript never reads data, so this is valid even for a fresh slot
    // whose data is still null.
    loadScript(-1, animator);
    mover.reset();
    moved = false;
    plateDown = false;
    highlighted = false;
    ready = false;
    dead = false;
  }
  
  // Inserts this actor into the draw list, ordered by layer and then by depth.
  private void insertSorted()
  {
    Actor current = headActor;
    Actor previous = null;
    for (;;)
    {
      int depthDelta;
      int layerDelta;
      if (current != null)
      {
        depthDelta = current.pixelY - (pixelY + stackCount);
        layerDelta = current.layer - layer;
      }
      else
      {
        layerDelta = 0;
        depthDelta = 0;
      }
      if ((layerDelta < 0) || ((layerDelta == 0) && (depthDelta >= 0))) {
        break;
      }
      previous = current;
      current = current.nextActor;
    }
    nextActor = current;
    if (previous == null) {
      headActor = this;
    } else {
      previous.nextActor = this;
    }
  }
  
  /**
   * Chooses the animation id for the current state and moveMode. State 0 is idle, 1 is the ready
   * pose, and 2 is a step that distinguishes carts (kind 2), slide tiles (flag 9), carrying an
   * occupant and a plain push.
   */
  private int pickAnimation()
  {
    int anim = 0;
    switch (state)
    {
    case 0: 
      if (moveMode >= 0) {
        anim = idleFrames[moveMode];
      }
      break;
    case 1: 
      anim = moveMode >= 0 ? runFrames[moveMode] : 13;
      break;
    case 2: 
      boolean sliding = world.isTile(tileX, tileY, 9);
      if (kind == 2) {
        anim = 1;
      } else if (sliding)
      {
        if (moveMode < 0)
        {
          // On a slide tile without a transformation, only a step straight along direction plays
          // 39; otherwise the default 0 stays.
          if (facing == direction) {
            anim = 39;
          }
        }
        else {
          anim = stunFrames[moveMode];
        }
      }
      else if (occupant != null) {
        anim = moveMode < 0 ? 4 : carryFrames[moveMode];
      } else {
        anim = moveMode < 0 ? 1 : pushFrames[moveMode];
      }
      break;
    default: 
      anim = -1;
    }
    return anim;
  }
  
  /**
   * Turns the actor toward something it can act on and puts it in state 1. Standing one row below
   * the gate takes priority and sets nearbyItem to 0. Otherwise world.findTarget supplies a
   * direction, with negative meaning none, and nearbyItem becomes 1. When nothing is found,
   * nearbyItem keeps its previous value.
   */
  private void faceNearbyItem()
  {
    if (gateActor != null)
    {
      int i = tileX - gateActor.tileX;
      int j = tileY - gateActor.tileY;
      // j equal to 1 means the gate is on the row above, so the actor faces direction 0.
      if ((i == 0) && (j == 1))
      {
        direction = 0;
        trySetAnim(0);
        state = 1;
        nearbyItem = 0;
        return;
      }
    }
    int k = world.findTarget(tileX, tileY);
    if (k >= 0)
    {
      direction = k;
      trySetAnim(0);
      state = 1;
      nearbyItem = 1;
    }
  }
  
  /**
   * Drives both ends of a transfer through the shared trajectory: state 52 is the actor sending
   * the flight, and state 53 is the target waiting for it.
   */
  private void updateBridge()
  {
    switch (state)
    {
    // The target drops its marker and calls world.setBridge once the flight lands; only the player
    // subtype 0 returns to the idle animation.
    case 53: 
      if (trajectory.finished)
      {
        effect.dead = true;
        effect = null;
        world.setBridge(subtype != 0);
        if (subtype == 0) {
          startIdle();
        } else {
          state = 0;
        }
      }
      break;
    case 52: 
      // Nothing happens until the target's own update has moved it to state 53 by spawning its
      // marker.
      if (waitTimer <= 0) {
        if (bridgeActor == null)
        {
          if (targetActor.state == 53)
          {
            // The flying projectile is a pooled effect drawn one sort step above the sender; its
            // animator value is raised to 60.
            bridgeActor = acquire();
            bridgeActor.setupAs(7, 3);
            bridgeActor.restart(0);
            bridgeActor.setPixel(pixelX, pixelY);
            bridgeActor.stackCount += 1;
            bridgeActor.highlighted = true;
            bridgeActor.animator.value = 60;
            int i = targetActor.pixelX - pixelX;
            int j = targetActor.pixelY - pixelY;
            // Arc height grows with vertical distance: for j of -144 the peak offset is 144 / 3 +
            // 216 = 264 pixels, passed as a negative y to lift the arc.
            int k = ((j < 0 ? -j : j) / 3 + 216);
            trajectory.setup(pixelX, pixelY, i, j, 8, 1800, 3000);
            trajectory.setArc(0, -k);
            screen.playSound(8);
          }
        }
        else if ((effect != null) && (trajectory.hasReached(0.5F)))
        {
          effect.dead = true;
          effect = null;
        }
        else if (trajectory.finished)
        {
          bridgeActor.dead = true;
          bridgeActor = null;
          // On landing, control passes to the target: it becomes the player, and the fade set up
          // by beginBridge is returned to 0.
          player = targetActor;
          targetActor = null;
          world.fadeTo(0);
          if (subtype == 0) {
            startIdle();
          } else {
            state = 0;
          }
          screen.unlockAchievement(8);
        }
      }
      break;
    }
  }
  
  /**
   * Animates a kind 1 actor from the global speaker value. Anim 2 leads into the steady pose 1
   * when speaker becomes 1, and anim 3 leads back to 0 when it changes away. If a transition
   * script is missing, trySetAnim fails and the steady pose is set directly. Each transition
   * re-checks on completion in case speaker changed while it played.
   */
  private void updateVariant()
  {
    switch (animState)
    {
    case 0: 
      if ((speaker == 1) && (!trySetAnim(2))) {
        trySetAnim(1);
      }
      break;
    case 1: 
      if (speaker != 1)
      {
        if (trySetAnim(3)) {
          break;
        }
        trySetAnim(0);
      }
      break;
    case 2: 
      if (exhausted)
      {
        trySetAnim(1);
        if (speaker != 1) {
          updateVariant();
        }
      }
      break;
    case 3: 
      if (exhausted)
      {
        trySetAnim(0);
        if (speaker == 1) {
          updateVariant();
        }
      }
      break;
    }
  }
  
  /**
   * Moves a kind 2 actor other than subtype 3, after its waitTimer, in its direction, turning on
   * failure by the amount its subtype sets. It also kills the player on contact while interactable
   * is set.
   */
  private void updateControl()
  {
    switch (state)
    {
    case 0: 
      if (waitTimer <= 0) {
        if (this == targetActor)
        {
          spawnMarker();
          
          state = 53;
        }
        else if (!isBlockedAhead())
        {
          // A failed try turns by 1, -1 or 2 according to subtype and retries until direction
          // comes back to facing. For example, subtype 1 tries all four directions once and
          // subtype 4 tries two. A successful tryMoveFrom sets facing to the direction it took and
          // puts the actor in state 2.
          for (;;)
          {
            boolean moving = tryMoveFrom(direction, 0, null, false);
            if (!moving)
            {
              if (subtype == 1) {
                turn(1);
              } else if (subtype == 2) {
                turn(-1);
              } else if (subtype == 4) {
                turn(2);
              }
              if (direction != facing) {
                continue;
              }
            }
            if (moving)
            {
              trySetAnim(1);
              updateMovement(walkStep);
            }
            break;
          }
        }
      }
      break;
    case 2: 
      updateMovement(walkStep);
      if ((moveProgress <= 0.0F) && (state == 2))
      {
        settle(false, false);
        // After each finished step the actor pauses for 100 ms before it may move again.
        waitTimer = 100;
      }
      break;
    case 52: 
    case 53: 
      updateBridge();
    }
    if ((interactable) && (collidesWith(player)))
    {
      killerType = subtype;
      player.die(0);
      screen.playSound(17);
    }
  }
  
  /**
   * True only when the next tile ahead holds a kind 3 object (mask 8 = 1 << 3) that is in a state
   * of 10 or more.
   */
  private boolean isBlockedAhead()
  {
    int i = tileX + dirDx[direction];
    int j = tileY + dirDy[direction];
    Actor blocker = findActorHere(8, i, j, true);
    return (blocker != null) && (blocker.state >= 10);
  }
  
  /**
   * Logic for a kind 2 actor of subtype 3. When it is pendingActor and the world is not busy, it
   * spawns two effects and launches the shared trajectory toward the player. Otherwise it turns
   * toward the player with a transition animation chosen by the pair of old and new directions. It
   * then checks whether the player lines up with it close enough to be pulled in.
   */
  private void updatePush()
  {
    boolean canPull = false;
    int dx = player.pixelX - pixelX;
    int dy = player.pixelY - pixelY;
    
    if (this == pendingActor)
    {
      if (!world.isBusy())
      {
        effect = acquire();
        effect.setupAs(7, 10);
        effect.setTile(tileX, tileY);
        effect.setPixel(pixelX, pixelY);
        effect.stackCount += 1;
        effect.highlighted = true;
        loadScript(1, effect.animator);
        bridgeActor = acquire();
        bridgeActor.setupAs(7, 11);
        bridgeActor.restart(0);
        bridgeActor.setPixel(pixelX, pixelY);
        bridgeActor.highlighted = true;
        loadScript(6, bridgeActor.animator);
        // The flight stops short of the player by a per-facing amount that PointTween.scaleBy
        // splits between the x and y axes.
        int pull = moveDelays[facing];
        int offsetX = PointTween.scaleBy(dx, dy, pull);
        int offsetY = PointTween.scaleBy(dy, dx, pull);
        trajectory.setup(pixelX, pixelY, dx - offsetX, dy - offsetY, 5, 0, 0);
        // Clearing pendingActor keeps this launch from repeating; the player's update waits out
        // the flight and then dies with cause 1.
        pendingActor = null;
      }
    }
    else
    {
      if (exhausted) {
        trySetAnim(0);
      }
      if (player.subtype == 0)
      {
        int newDirection = Layout.directionOf(dx, dy);
        int oldDirection = direction;
        if (newDirection != direction)
        {
          direction = newDirection;
          if (((newDirection == 0) && (oldDirection == 1)) || ((newDirection == 1) && (oldDirection == 0))) {
            trySetAnim(2);
          } else if (((newDirection == 2) && (oldDirection == 1)) || ((newDirection == 1) && (oldDirection == 2))) {
            trySetAnim(3);
          } else if (((newDirection == 2) && (oldDirection == 3)) || ((newDirection == 3) && (oldDirection == 2))) {
            trySetAnim(4);
          } else if (((newDirection == 0) && (oldDirection == 3)) || ((newDirection == 3) && (oldDirection == 0))) {
            trySetAnim(5);
          } else {
            trySetAnim(0);
          }
        }
        if (interactable)
        {
          int tileDx = player.tileX - tileX;
          int tileDy = player.tileY - tileY;
          // Directions 1 and 3 look along the x axis, so the player must share the row, be
          // vertically within currentStep, be at most 2 tiles away and have a clear lane that
          // world.canSlide also allows.
          if ((direction != 0) && (direction != 2))
          {
            if (tileDy != 0) {
              return;
            }
            if (!verticallyNear(player, currentStep)) {
              return;
            }
            if ((tileDx > 2) || (-tileDx > 2)) {
              return;
            }
            boolean pathClear = isPathClear(player, dx, 0);
            boolean slides = world.canSlide(player, tileDx, 0);
            if ((pathClear) && (slides)) {
              canPull = true;
            }
          }
          else
          {
            if (tileDx != 0) {
              return;
            }
            if (!horizontallyNear(player, currentStep)) {
              return;
            }
            if ((tileDy > 2) || (-tileDy > 2)) {
              return;
            }
            boolean pathClear = isPathClear(player, 0, dy);
            boolean slides = world.canSlide(player, 0, tileDy);
            if ((pathClear) && (slides)) {
              canPull = true;
            }
          }
          // Commits the pull: the world is faded, only this actor and the player stay highlighted,
          // and dragging freezes the other kind 2 actors until the sequence ends.
          if (canPull)
          {
            world.fadeTo(204);
            clearHighlights();
            highlighted = true;
            player.highlighted = true;
            dragging = true;
            pendingActor = this;
          }
        }
      }
    }
  }
  
  /**
   * Steps a kind 3 object through its states: 60 and 61 are track entry and exit, 2 is a push step
   * at run speed, and 10, 93, 94 and 95 are scripted endings that set dead when their animation is
   * exhausted.
   */
  private void updateInteract()
  {
    switch (state)
    {
    case 60: 
      if (exhausted) {
        world.enterTrack(this, tileX, tileY, true);
      }
      break;
    case 61: 
      if (exhausted)
      {
        state = 2;
        // On leaving the track, the object gets back its own subtype frames, which updateMovement
        // swapped for set 6 when it fell in.
        frames = frameSets[subtype];
        trySetAnim(0);
      }
      break;
    case 2: 
      updateMovement(runStep);
      if ((moveProgress <= 0.0F) && (state == 2)) {
        settle(false, false);
      }
      break;
    case 10: 
      dead = exhausted;
      break;
    case 93: 
      if (subtype == 9)
      {
        if (exhausted) {
          dead = true;
        }
      }
      else if (animator.exhausted)
      {
        world.onEnter(this);
        dead = true;
      }
      break;
    case 94: 
      // Frame event 7 of the animator releases the actor to the world before the animation ends.
      if (animator.changedIndex == 7)
      {
        world.releaseActor(this);
      }
      else if (animator.exhausted)
      {
        dead = true;
      }
      break;
    case 95: 
      // Frame event 9 either damages the boss when this hold sits inside the boss footprint, or
      // clears the tile; when the animation ends, the global hold is released.
      if (changedIndex == 9)
      {
        if ((bossActor != null) && (bossActor.occupies(tileX, tileY, true))) {
          bossActor.recordDeath();
        } else {
          world.clearTile(tileX, tileY);
        }
      }
      else if (exhausted)
      {
        holding = false;
        dead = true;
        screen.unlockAchievement(14);
      }
      break;
    }
  }
  
  /**
   * Collects a kind 4 pickup when the player overlaps it and is not in a blocking state. Subtype
   * 10 counts toward finishing the level. Other non-reward subtypes go into the first free key
   * slot, scanning from slot 4 down to 0. Reward subtypes queue a transformation, but only for the
   * untransformed player. A full key list still consumes the item.
   */
  private void updatePickup()
  {
    if ((player.state >= 10) || (!collidesWith(player))) {
      return;
    }
    int reward = RandomUtil.lastIndexOfInt(subtype, rewardStates);
    if (subtype == 10)
    {
      collected += 1;
      if (collected >= collectibles) {
        world.finishLevel();
      }
    }
    else if (reward < 0)
    {
      for (int slot = 5; --slot >= 0;) {
        if (keyItems[slot] < 0)
        {
          keyItems[slot] = subtype;
          break;
        }
      }
    }
    else
    {
      if (player.subtype != 0) {
        return;
      }
      nextMode = reward;
    }
    // The slot is turned into effect 6 in place, keeping its animator value so the effect starts
    // from the same bob height.
    int savedOffset = animator.value;
    
    setupAs(7, 6);
    animator.value = savedOffset;
    screen.playSound(3);
    active = false;
  }
  
  /**
   * A floor plate goes down when pressed by the player's centre inside its box, a kind 3 object on
   * its tile that nobody is pushing, or an overlapping kind 2 actor (mask 4). Only subtype 17
   * springs back up when nothing presses it; other plates stay down once pressed.
   */
  private void updatePlate()
  {
    Actor below = findActorAt(8, tileX, tileY, true, null);
    Actor pickup = findOverlapping(4);
    boolean playerInside = containsPoint(player.pixelX, player.pixelY);
    boolean pressed = (playerInside) || ((below != null) && (below.owner == null)) || (pickup != null);
    if ((pressed) && (!plateDown))
    {
      screen.playSound(11);
      world.setTileFlag(tileX, tileY, 3);
      plateDown = true;
      trySetAnim(1);
      if (playerInside) {
        screen.unlockAchievement(13);
      }
    }
    else if ((!pressed) && (plateDown) && (subtype == 17))
    {
      screen.playSound(12);
      world.clearTileFlag(tileX, tileY);
      plateDown = false;
      trySetAnim(0);
    }
  }
  
  /**
   * Runs the boss after each waitTimer delay. In state 0, animation 1 from recordDeath either
   * rests until the third death or starts the final sequence. State 10 then emits one spark every
   * 200 ms, 20 in all, so the finale lasts 4 seconds before the boss is marked dead.
   */
  private void updateBoss()
  {
    if (waitTimer > 0) {
      return;
    }
    switch (state)
    {
    case 0: 
      if (animState == 1) {
        if (deaths >= 3)
        {
          screen.pauseBGM();
          countdown = 20;
          trySetAnim(2);
          state = 10;
          waitTimer = 200;
        }
        else
        {
          resting = false;
          trySetAnim(0);
        }
      }
      break;
    case 10: 
      // Sparks spread over x offsets from -72 to 71 around the boss and start their bob at a
      // random point from 0 to 143.
      int spreadX = RandomUtil.nextRandom(144) - 72;
      int startOffset = RandomUtil.nextRandom(144);
      Actor spark = acquire();
      spark.setupAs(7, 9);
      spark.setTile(tileX, tileY);
      spark.setPixel(spreadX + pixelX, pixelY);
      spark.animator.value = startOffset;
      spark.stackCount++;
      
      waitTimer += 200;
      if (--countdown == 0)
      {
        player.startIdle();
        resting = false;
        finished = true;
        dead = true;
        screen.unlockCastleAchievement();
      }
      break;
    }
  }
  
  /**
   * Spawns a marker effect on this tile, drawn one sort step below the actor and kept highlighted
   * through the fade.
   */
  private void spawnMarker()
  {
    effect = acquire();
    effect.setupAs(7, 2);
    effect.restart(0);
    effect.setTile(tileX, tileY);
    effect.stackCount -= 1;
    effect.highlighted = true;
  }
  
  /**
   * Returns how far the bottom of the sprite at screenY lies above the screen line for the top of
   * the given row; drawSprite keeps only negative values for clipping while an actor is on stairs.
   */
  private int yOffset(IconPainter painter, int screenY, int row)
  {
    return world.screenY(row * 72) - (screenY - painter.pivotY + painter.height);
  }
  
  /**
   * Scans live slots from the top down and returns the first that is not skip, matches kindMask
   * (bit 1 << kind, 0 meaning any kind) and occupies the tile. With exact set to false, the tile
   * an actor is leaving also counts.
   */
  public static Actor findActorAt(int kindMask, int x, int y, boolean exact, Actor skip)
  {
    int i = count;
    while (--i >= 0)
    {
      Actor candidate = actors[i];
      if (candidate != skip)
      {
        if (candidate.dead) {
          continue;
        }
        if ((kindMask != 0) && ((1 << candidate.kind & kindMask) == 0)) {
          continue;
        }
        if (candidate.occupies(x, y, exact)) {
          return candidate;
        }
      }
    }
    return null;
  }
  
  /**
   * Advances one step by step pixels and handles everything that depends on progress. Special
   * tiles 22 and 15 stop a player mid-step, and flag 16 makes a kind 3 object fall in. The pushed
   * occupant moves in lockstep. Arrival is reported at the midpoint, and the next step is chained
   * near the end so motion does not stall at tile centres.
   */
  private void updateMovement(float step)
  {
    moveProgress -= step;
    boolean slideTile = tileHasFlag(9);
    boolean dropTile = tileHasFlag(16);
    if (subtype == 0)
    {
      // Once the player is within 48 pixels of a tile 22 centre, it locks there, facing 0, and
      // state 96 waits for the exit animation.
      if ((world.tileAt(tileX, tileY) == 22) && (moveProgress < 48.0F))
      {
        moveProgress = 48.0F;
        direction = 0;
        facing = 0;
        ringIndex = -1;
        trySetAnim(18);
        state = 96;
        return;
      }
      if ((world.tileAt(tileX, tileY) == 15) && (facing == 0) && (moveProgress < 36.0F))
      {
        moveProgress = 0.0F;
        trySetAnim(35);
        ringIndex = -1;
        state = 70;
        return;
      }
      // On a slide tile, a held direction steers the player mid-slide.
      if ((slideTile) && (pendingDirection >= 0) && (direction != pendingDirection))
      {
        direction = pendingDirection;
        trySetAnim(pickAnimation());
      }
    }
    else if ((kind == 3) && (dropTile) && (moveProgress < 48.0F))
    {
      if (owner != null) {
        owner.occupant = null;
      }
      moveProgress = 48.0F;
      state = 60;
      frames = frameSets[6];
      trySetAnim(3);
      return;
    }
    // The occupant uses the same step because tryStep gave both actors the same moveProgress when
    // the push began.
    if (occupant != null) {
      occupant.updateMovement(step);
    }
    if ((occupant != null) && (occupant.dead)) {
      occupant = null;
    }
    if ((occupant == null) && ((animState == 4) || (animState == 27) || (animState == 34)) && (subtype == 0)) {
      setAnimIfChanged(pickAnimation());
    }
    // Crossing the middle of the step between two tiles.
    if ((moveProgress < 36.0F) && (moveProgress + step >= 36.0F))
    {
      // At the midpoint the actor is taken to have entered tileX, tileY; the previous tile is
      // found by stepping back along facing.
      int prevX = tileX - dirDx[facing];
      int prevY = tileY - dirDy[facing];
      world.arriveAt(this, tileX, tileY);
      if ((kind == 3) && (bossActor != null) && (bossActor.occupies(tileX, tileY, true)))
      {
        world.absorb(this);
        facing = 0;
        moveProgress = 18.0F;
      }
      // The vacated tile is reported only for kind 2 actors and for a player transformed into
      // modes other than 0 and 3; mode 2 reports it as heavy.
      if (((subtype == 0) && (moveMode != 0) && (moveMode != 3)) || (kind == 2))
      {
        boolean heavy = (subtype == 0) && (moveMode == 2);
        world.leaveTile(this, prevX, prevY, heavy);
      }
      if (this == player) {
        world.setTileFlag(tileX, tileY, 2);
      }
    }
    // Chains the next step one frame early: when what is left is smaller than a step, a successful
    // tryMoveFrom adds 72. For example, with a step of 3.84 and 2.0 left, progress becomes 74.0.
    // If chaining fails, the next frame drops below zero and the caller settles.
    if ((moveProgress < step) && (state == 2))
    {
      boolean sliding = world.isTile(tileX, tileY, 9);
      boolean keepGoing;
      // The player keeps going while sliding or while the same direction is held; carts always
      // try, and kind 3 objects continue only on slide tiles.
      if (this == player) {
        keepGoing = ((sliding) && (subtype == 0)) || (pendingDirection == facing);
      } else if (kind == 2) {
        keepGoing = true;
      } else if (kind == 3) {
        keepGoing = sliding;
      } else {
        keepGoing = false;
      }
      if (keepGoing)
      {
        tryMoveFrom(facing, 0, owner, false);
        // Progress of 72 or more here means the slide step just chained successfully.
        if ((this == player) && (sliding) && (moveProgress >= 72.0F)) {
          screen.unlockAchievement(10);
        }
        if (subtype == 0)
        {
          int anim = pickAnimation();
          if (anim >= 0) {
            setAnimIfChanged(anim);
          }
        }
        else if (kind != 3)
        {
          setAnimIfChanged(1);
        }
      }
    }
  }
  
  /**
   * Loads sprites for one resource group: group 7 cuts the player frames (type 0), and group 8
   * cuts types 1 to 21, the 15 effect frames and the four shadow rectangles, then reads the
   * animation scripts.
   */
  public static void loadResources(Resources resources, int which) throws IOException
  {
    switch (which)
    {
    case 7: 
    {
      SpriteReader reader = Layout.openResource(resources, ResourceIds.monty, ResourceIds.monty_s);
      loadFrames(reader, 0);
      reader.close();
      break;
    }
    case 8: 
    {
      SpriteReader reader = Layout.openResource(resources, ResourceIds.actors, ResourceIds.actors_s);
      for (int i = 1; i < 22; i++) {
        loadFrames(reader, i);
      }
      for (int i = 0; i < 15; i++) {
        effectFrames[i] = Layout.cutFrame(reader, EFFECT_X[i], EFFECT_Y[i], EFFECT_WIDTH[i], EFFECT_HEIGHT[i]);
      }
      // The ring sizes are passed through Layout.scaleArray before the base rectangles are built,
      // and drawRing later reads the same arrays.
      Layout.scaleArray(RING_WIDTHS);
      Layout.scaleArray(RING_HEIGHTS);
      for (int i = 0; i < 4; i++) {
        ringRects[i] = new RectF(0.0F, 0.0F, RING_WIDTHS[i], RING_HEIGHTS[i]);
      }
      reader.close();
      SpriteReader scripts = SpriteReader.openResource(resources, ResourceIds.scripts);
      loadScripts(scripts);
      scripts.close();
      break;
    }
    }
  }
  
  public static void drawAll(Canvas canvas)
  {
    for (Actor current = headActor; current != null; current = current.nextActor) {
      current.drawSprite(canvas);
    }
  }
  
  /**
   * Reads 22 script chunks; an empty chunk leaves the existing entry for that subtype unchanged,
   * which can still be null.
   */
  public static void loadScripts(SpriteReader reader) throws IOException
  {
    byte[][] chunks = reader.readByteArrays(22);
    for (int i = 0; i < 22; i++) {
      if (chunks[i].length > 0) {
        sceneData[i] = chunks[i];
      }
    }
  }
  
  /**
   * Types with a frame count of 0 get no frame set, so their frameSets entry stays as it was.
   */
  public static void loadFrames(SpriteReader reader, int type) throws IOException
  {
    int frameCount = FRAME_COUNTS[type];
    if (frameCount != 0)
    {
      frameSets[type] = new IconPainter[frameCount];
      for (int i = 0; i < frameCount; i++) {
        frameSets[type][i] = Layout.cutFrame(reader, FRAME_X[type][i], FRAME_Y[type][i], FRAME_WIDTH[type][i], FRAME_HEIGHT[type][i]);
      }
    }
  }
  
  /**
   * Cuts the castle-specific frames for the boss (set 21), the gate (set 5) and the collectible
   * (set 10) for level.castleIndex; with replace set, the painters from the previous castle are
   * released first.
   */
  public static void loadThemeFrames(SpriteReader reader, CastleRenderer level, boolean replace) throws IOException
  {
    if (replace)
    {
      IconPainter.release(frameSets[21]);
      IconPainter.release(frameSets[5]);
      IconPainter.release(frameSets[10]);
    }
    frameSets[21] = new IconPainter[1];
    for (int i = 0; i < 1; i++) {
      frameSets[21][i] = Layout.cutFrame(reader, BOSS_X[level.castleIndex][i], BOSS_Y[level.castleIndex][i], BOSS_WIDTH[level.castleIndex][i], BOSS_HEIGHT[level.castleIndex][i]);
    }
    int gateCount = GATE_FRAME_COUNTS[level.castleIndex];
    frameSets[5] = new IconPainter[gateCount];
    for (int i = 0; i < gateCount; i++) {
      frameSets[5][i] = Layout.cutFrame(reader, GATE_X[level.castleIndex][i], GATE_Y[level.castleIndex][i], GATE_WIDTH[level.castleIndex][i], GATE_HEIGHT[level.castleIndex][i]);
    }
    frameSets[10] = new IconPainter[] { Layout.cutFrame(reader, COLLECTIBLE_X[level.castleIndex], COLLECTIBLE_Y[level.castleIndex], COLLECTIBLE_WIDTH[level.castleIndex], COLLECTIBLE_HEIGHT[level.castleIndex]) };
  }
  
  /**
   * Must run before resetGame and any level setup: it allocates the fixed pool of 96 slots and all
   * static tables and paints. The fill paint is translucent black and is used for shadows.
   */
  public static void init(CastleScreen screen, Layout layout)
  {
    int i = 96;
    Actor.screen = screen;
    world = layout;
    actors = new Actor[96];
    while (--i >= 0) {
      actors[i] = new Actor();
    }
    sceneData = new byte[22][];
    frameSets = new IconPainter[22][];
    effectFrames = new IconPainter[15];
    ringRects = new RectF[4];
    trajectory = new PointTween();
    keyItems = new int[5];
    fillPaint = new Paint();
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(0x44000000);
    strokePaint = new Paint();
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(0xFFFF0000);
  }
  
  /**
   * Ends a step at a tile centre. It settles any pushed occupant and lets the world trigger the
   * tile, which can take over. For the player it also applies a pending transformation, looks for
   * a nearby item, or picks the idle pose. With chain set, it starts another step when on a slide
   * tile.
   */
  private void settle(boolean chain, boolean noWait)
  {
    boolean sliding = onTileFlag(9);
    boolean pushedByPlayer = owner == player;
    // An occupant that is itself still in state 2 has already chained its own step, so it is
    // detached rather than settled.
    if ((occupant != null) && (occupant.state == 2)) {
      occupant = null;
    }
    if (occupant != null)
    {
      occupant.settle(true, false);
      // If the occupant slid on after settling, this actor keeps sliding behind it.
      if ((occupant.state == 2) && (sliding)) {
        chain = true;
      }
      occupant = null;
    }
    moveProgress = 0.0F;
    owner = null;
    if (world.triggerTile(this, tileX, tileY)) {
      return;
    }
    if (subtype == 0)
    {
      // A pending reward takes priority: the player goes to state 51, and the transformation plays
      // after 300 ms.
      if (nextMode >= 0)
      {
        startIdle();
        waitTimer = 300;
        state = 51;
        return;
      }
      if (moveMode == -1)
      {
        faceNearbyItem();
        if (nearbyItem >= 0) {
          return;
        }
      }
    }
    state = 0;
    int anim;
    if (this == player)
    {
      // When input is frozen, the player is left in state 1. If it stopped on a slide tile,
      // restart makes the next input pass resume the slide in the facing direction.
      boolean blocked = (world.isPaused()) || (holding) || (holdTimer > 0) || (resting);
      hideTimer = 400;
      if (subtype == 0)
      {
        anim = pickAnimation();
        if (blocked) {
          state = 1;
        } else {
          waitTimer = 1000;
        }
      }
      else
      {
        anim = 0;
      }
      if ((blocked) && (sliding)) {
        restart = true;
      }
    }
    else
    {
      anim = 0;
    }
    trySetAnim(anim);
    if ((chain) && (sliding) && (tryMoveFrom(facing, 0, null, false))) {
      if (this == player)
      {
        waitTimer = noWait ? 0 : 500;
      }
      else if (pushedByPlayer)
      {
        screen.cancelInput();
        pendingDirection = -1;
        turnTimer = 550;
        lastDirection = facing;
      }
    }
  }
  
  // Looks up the script for the given animation and direction and loads it into the timer.
  private boolean loadScript(int anim, TickTimer timer)
  {
    byte delay = 1;
    int frameCount = 0;
    int[] track = null;
    byte firstFrame;
    boolean found;
    if (anim >= 0)
    {
      int pos = 5;
      for (;;)
      {
        if (pos >= data.length)
        {
          firstFrame = 0;
          found = false;
          break;
        }
        int length = data[(pos++)];
        int id = data[(pos++)];
        int dir = data[(pos++)];
        if ((id == anim) && ((dir < 0) || (dir == direction)))
        {
          firstFrame = data[(pos++)];
          int entryCount = data[(pos++)];
          delay = data[(pos++)];
          track = new int[length - 6];
          for (int i = 0; i < track.length; i++) {
            track[i] = data[(pos++)];
          }
          frameCount = entryCount;
          found = true;
          break;
        }
        pos += length - 3;
      }
    }
    else
    {
      firstFrame = 0;
      found = true;
    }
    if (found)
    {
      timer.setValues(track, delay * 20);
      timer.restart(frameCount);
      if (timer == this) {
        frameIndex = firstFrame;
      }
    }
    return found;
  }
  
  /**
   * Box overlap from both half sizes, with strict comparisons, so boxes that only touch do not
   * collide. For example, half widths 20 and 16 collide only when the centres are less than 36
   * pixels apart on x.
   */
  private boolean collidesWith(Actor other)
  {
    int width = halfWidth + other.halfWidth;
    int height = halfHeight + other.halfHeight;
    return (other.pixelX + width > pixelX) && (other.pixelX < width + pixelX) && (other.pixelY + height > pixelY) && (other.pixelY < height + pixelY);
  }
  
  private boolean horizontallyNear(Actor other, float margin)
  {
    return (other.pixelX + halfWidth + margin > pixelX) && (other.pixelX < pixelX + halfWidth + margin);
  }
  
  /**
   * Checks the lane between this actor and other for kind 3 objects. For directions 0 and 2, only
   * objects overlapping on x are checked, and their y offset must lie outside the open span from 0
   * to rangeY; directions 1 and 3 check x in the same way. The loop stops at the first blocker
   * found.
   */
  private boolean isPathClear(Actor other, int rangeX, int rangeY)
  {
    boolean clear = true;
    for (int i = count; (--i >= 0) && (clear);)
    {
      Actor candidate = actors[i];
      if ((candidate != this) && (!candidate.dead) && (candidate.kind == 3))
      {
        if ((direction == 0) || (direction == 2))
        {
          if (!overlapsHorizontally(candidate)) {
            continue;
          }
          int delta = candidate.pixelY - pixelY;
          clear = (rangeY < 0) ? ((delta >= 0) || (delta <= rangeY)) : ((delta <= 0) || (delta >= rangeY));
        }
        else
        {
          if (!overlapsVertically(candidate)) {
            continue;
          }
          int delta = candidate.pixelX - pixelX;
          clear = (rangeX < 0) ? ((delta >= 0) || (delta <= rangeX)) : ((delta <= 0) || (delta >= rangeX));
        }
      }
    }
    return clear;
  }
  
  private int distanceTo(Actor other)
  {
    int dx = other.pixelX - pixelX;
    int dy = other.pixelY - pixelY;
    return RandomUtil.distance(dx, dy);
  }
  
  public static void drawRings(Canvas canvas)
  {
    for (Actor current = headActor; current != null; current = current.nextActor) {
      current.drawRing(canvas);
    }
  }
  
  /**
   * Besides its own tile, the boss (subtype 21) covers a 3-wide, 3-tall footprint: x from tileX -
   * 1 to tileX + 1 and y from tileY - 2 to tileY. When exact is false, a moving actor also
   * occupies the tile it is leaving.
   */
  private boolean occupies(int x, int y, boolean exact)
  {
    boolean result = false;
    if ((tileX == x) && (tileY == y)) {
      result = true;
    } else if (subtype == 21)
    {
      int dx = x - tileX;
      int dy = y - tileY;
      if ((dx + 1 >= 0) && (--dx <= 0) && (dy + 2 >= 0) && (dy <= 0)) {
        result = true;
      }
    }
    else if ((moveProgress > 0.0F) && (!exact))
    {
      int prevX = tileX - dirDx[facing];
      int prevY = tileY - dirDy[facing];
      if ((prevX == x) && (prevY == y)) {
        result = true;
      }
    }
    return result;
  }
  
  private boolean verticallyNear(Actor other, float margin)
  {
    return (other.pixelY + halfHeight + margin > pixelY) && (other.pixelY < pixelY + halfHeight + margin);
  }
  
  /**
   * Draws the current frame lifted by the mover and animator heights. While any actor is
   * highlighted, the others get the world tint painted over them. Transform mode 3 is drawn faded
   * to 0.6. Stair states 70 and 71 clip the sprite at the tile row so it seems to pass through the
   * floor, and a negative lift is clipped the same way.
   */
  private void drawSprite(Canvas canvas)
  {
    if ((dead) || (value < 0)) {
      return;
    }
    int tint;
    if (highlightCount == 0) {
      tint = 0;
    } else {
      tint = world.getTint();
    }
    // Kind 9 has no frames; it is drawn as the world cursor on its tile.
    if (kind == 9)
    {
      world.drawCursor(canvas, tileX, tileY, tint);
      return;
    }
    int x = world.screenX(pixelX);
    int y = world.screenY(pixelY);
    
    int lift = Layout.heightOffset(mover.getIntValue() + animator.value);
    IconPainter painter = frames[frameIndex];
    if ((tint != 0) && (!highlighted))
    {
      painter.setTint(tint);
      painter.draw(canvas, x, y - lift, value);
      painter.drawTinted(canvas, x, y - lift, value);
    }
    else
    {
      int clip;
      if ((subtype == 0) && (moveMode == 3))
      {
        painter.drawFaded(canvas, x, y - lift, value, 0.6F);
      }
      else
      {
        if ((state == 70) && (facing == 2))
        {
          clip = yOffset(painter, y, tileY);
          if (clip > 0) {
            clip = 0;
          }
          painter.drawClipped(canvas, x, y - lift, value, 0, clip);
        }
        else if ((state == 71) && (facing == 0))
        {
          clip = yOffset(painter, y, tileY + 1);
          if (clip > 0) {
            clip = 0;
          }
          painter.drawClipped(canvas, x, y - lift, value, 0, clip);
        }
        else if (lift >= 0)
        {
          painter.draw(canvas, x, y - lift, value);
        }
        else
        {
          painter.drawClipped(canvas, x, y - lift, value, 0, lift);
        }
      }
    }
  }
  
  private boolean overlapsHorizontally(Actor other)
  {
    int width = halfWidth + other.halfWidth;
    return (other.pixelX + width > pixelX) && (other.pixelX < width + pixelX);
  }
  
  /**
   * Draws the ground shadow centred on the actor, shrinking with height: each side is inset by
   * size * height / 400. For example, a 40-wide ring at height 100 is inset 10 per side to 20
   * wide, and at height 200 it vanishes, which is why greater heights are skipped.
   */
  private void drawRing(Canvas canvas)
  {
    if (dead) {
      return;
    }
    float x = world.screenX(pixelX);
    float y = world.screenY(pixelY);
    if ((ringIndex < 0) || (value < 0)) {
      return;
    }
    float height = mover.getValue() + animator.value;
    if (height > 200.0F) {
      return;
    }
    RectF rect = ringRects[ringIndex];
    if (height > 0.0F)
    {
      float insetX = RING_WIDTHS[ringIndex] * height / 400.0F;
      float insetY = height * RING_HEIGHTS[ringIndex] / 400.0F;
      // A copy is inset so the shared base rectangle keeps its full size; the unlifted case moves
      // the shared rectangle itself, which is harmless because each call repositions it.
      rect = new RectF(rect);
      rect.inset(insetX, insetY);
    }
    rect.offsetTo(x - rect.width() / 2.0F, y - rect.height() / 2.0F);
    if (subtype == 15) {
      canvas.drawRect(rect, fillPaint);
    } else {
      canvas.drawOval(rect, fillPaint);
    }
  }
  
  private boolean overlapsVertically(Actor other)
  {
    int height = halfHeight + other.halfHeight;
    return (other.pixelY + height > pixelY) && (other.pixelY < height + pixelY);
  }
  
  /**
   * Mask 512 (1 << 9) limits the search to kind 9 cursor slots.
   */
  public static void removeAt(int x, int y)
  {
    Actor found = findActorAt(512, x, y, true, null);
    if (found != null) {
      found.dead = true;
    }
  }
  
  public static boolean hasFrames(int type)
  {
    return sceneData[type] != null && sceneData[type].length > 0;
  }
  
  private boolean containsPoint(int x, int y)
  {
    return (x + halfWidth > pixelX) && (x < halfWidth + pixelX) && (y + halfHeight > pixelY) && (y < halfHeight + pixelY);
  }
  
  /**
   * Advances the whole game by elapsed milliseconds. It first resolves the input timers and
   * recomputes the per-frame steps, for example 3.84 pixels at base speed for 16 ms. It updates
   * the player before any other actor so they react to its new position. It compacts dead slots
   * and finally points the camera at the player or at a flight in progress.
   */
  public static void updateAll(int elapsed)
  {
    // Fast mode divides elapsed by 8, for example 16 ms becomes 2.
    if (fastMode) {
      elapsed >>= 3;
    }
    if (turnTimer > 0)
    {
      turnTimer -= elapsed;
      if ((pendingDirection >= 0) && (pendingDirection != lastDirection)) {
        turnTimer = 0;
      }
      if (turnTimer <= 0) {
        lastDirection = -1;
      }
    }
    else if (pendingDirection == lastDirection)
    {
      pendingDirection = -1;
    }
    else
    {
      lastDirection = -1;
    }
    if ((holdTimer > 0) && (!holding)) {
      holdTimer -= elapsed;
    }
    baseStep = elapsed * 72 / 300.0F;
    slowStep = elapsed * 72 / 500.0F;
    walkStep = elapsed * 72 / 500.0F;
    runStep = elapsed * 72 / 200.0F;
    
    // The player is updated first and then skipped inside the loop, but a dead player slot is
    // still compacted there.
    player.update(elapsed);
    for (int i = count; --i >= 0;)
    {
      Actor current = actors[i];
      if (current != player) {
        current.update(elapsed);
      }
      // A dead slot is swapped with the last used slot and count shrinks. The loop runs downward,
      // so the slot swapped in has already been updated this frame.
      if (current.dead)
      {
        actors[i] = actors[(--count)];
        actors[count] = current;
      }
    }
    if ((targetActor != null) && (bridgeActor != null)) {
      world.follow(bridgeActor.pixelX, bridgeActor.pixelY);
    } else {
      world.follow(player.pixelX, player.pixelY);
    }
  }
  
  public static void setPendingDirection(int dir)
  {
    pendingDirection = dir;
  }
  
  public static void setSpeaker(int value)
  {
    speaker = value;
  }
  
  /**
   * Scans all five slots; duplicates do not matter because any match is enough.
   */
  public static boolean hasKeyItem(int item)
  {
    boolean found = false;
    for (int i = 5; --i >= 0;) {
      if (keyItems[i] == item) {
        found = true;
      }
    }
    return found;
  }
  
  /**
   * Clears only the first match, searching from slot 4 down.
   */
  public static void removeKeyItem(int item)
  {
    for (int i = 5; --i >= 0;) {
      if (keyItems[i] == item)
      {
        keyItems[i] = -1;
        break;
      }
    }
  }
  
  public static boolean matchesMode(int mode)
  {
    return (moveMode < 0) || (moveMode == mode);
  }
  
  /**
   * Action 10 applies to the untransformed player (subtype 0), and action 11 applies to any other
   * player subtype.
   */
  public static boolean matchesAction(int action)
  {
    return ((action == 10) && (player.subtype == 0)) || ((action == 11) && (player.subtype != 0));
  }
  
  public static boolean isMode(int mode)
  {
    return moveMode == mode;
  }
  
  /**
   * Per-frame update for one slot. Kind 2 actors freeze while a hold, rest, drag, pause, transfer
   * or cinematic is active. The player is held still during a drag until the pulled flight lands,
   * then dies with cause 1. The timers and tween are advanced before any state logic. Unless a
   * routine set the pixels directly, the position is finally recomputed from the tile and
   * moveProgress.
   */
  private void update(int elapsed)
  {
    if ((kind == 9) || (dead)) {
      return;
    }
    if (kind == 2)
    {
      // During a transfer, only the sender and the target keep running.
      boolean otherBridge = (targetActor != null) && (this != player) && (this != targetActor);
      boolean otherDrag = (dragging) && (this != pendingActor);
      if ((holding) || (holdTimer > 0) || (resting) || (otherDrag) || (world.isPaused()) || (otherBridge) || (world.isCinematic())) {
        return;
      }
    }
    else
    {
      if ((this == player) && (world.isCinematic())) {
        return;
      }
      if ((this == player) && (dragging) && ((bridgeActor != null) || (pendingActor != null)))
      {
        if ((bridgeActor != null) && (trajectory.finished))
        {
          bridgeActor.dead = true;
          bridgeActor = null;
          
          die(1);
          screen.playSound(17);
        }
        else
        {
          return;
        }
      }
    }
    // Advances the actor's own frame timer before state logic, so exhausted and changedIndex
    // reflect this frame.
    advance(elapsed);
    if (waitTimer > 0) {
      waitTimer -= elapsed;
    }
    animator.advance(elapsed);
    mover.advance(elapsed);
    // Any subtype 0 actor runs updateState even after control has passed to another actor.
    if ((this == player) || (subtype == 0)) {
      updateState(elapsed);
    } else if (this == bridgeActor)
    {
      trajectory.advance(elapsed);
      pixelX = trajectory.posX;
      pixelY = trajectory.posY;
    }
    else
    {
      switch (kind)
      {
      case 1: 
        updateVariant();
        break;
      case 2: 
        if (subtype == 3) {
          updatePush();
        } else {
          updateControl();
        }
        break;
      case 3: 
        updateInteract();
        break;
      case 4: 
        updatePickup();
        break;
      case 7: 
        if (exhausted) {
          dead = true;
        }
        break;
      case 5: 
        updatePlate();
        break;
      case 6: 
        updateBoss();
        break;
      case 8: 
        // Mask 13 covers kinds 0, 2 and 3, so such an actor entering this tile removes a kind 8
        // slot at once.
        if (findActorHere(13, tileX, tileY, true) != null) {
          dead = true;
        }
        if (exhausted) {
          dead = true;
        }
        break;
      }
    }
    if (!moved) {
      updatePixelPosition();
    }
  }
  
  /**
   * State machine for the player and for other subtype 0 actors. Idle states 0 and 1 set
   * handleInput so held directions are read after the switch. Scripted states use frame events
   * (changedIndex) and completion (exhausted) to advance. States that end the level set checkExit
   * so the exit sound plays once the current animation finishes.
   */
  private void updateState(int elapsed)
  {
    if (exited) {
      return;
    }
    currentStep = baseStep;
    boolean handleInput = false;
    boolean checkExit = false;
    switch (state)
    {
    case 0: 
      if ((subtype == 0) && (waitTimer <= 0)) {
        startIdle();
      }
      handleInput = true;
      break;
    case 1: 
      handleInput = true;
      break;
    case 2: 
      if (waitTimer <= 0)
      {
        if (occupant != null) {
          currentStep = slowStep;
        }
        updateMovement(currentStep);
        if ((moveProgress <= 0.0F) && (state == 2)) {
          settle(false, false);
        }
      }
      break;
    // Search animation: frame event 9 plays a sound and, facing 2, spawns effect 8. Event 12,
    // facing 0, spawns effect 7. Event 16 opens the tile ahead and marks it with effect 0.
    // Completion returns to the ready state.
    case 4: 
      if (changedIndex == 9) {
        screen.playSound(6);
      }
      if ((changedIndex == 9) && (direction == 2))
      {
        Actor spawnedActor = acquire();
        spawnedActor.setupAs(7, 8);
        spawnedActor.setTile(tileX, tileY);
      }
      if ((changedIndex == 12) && (direction == 0))
      {
        Actor spawnedActor = acquire();
        spawnedActor.setupAs(7, 7);
        spawnedActor.setTile(tileX, tileY);
        break;
      }
      if (changedIndex == 16)
      {
        int x = tileX + dirDx[direction];
        int y = tileY + dirDy[direction];
        world.openTile(x, y);
        Actor spawnedActor = acquire();
        spawnedActor.setupAs(7, 0);
        spawnedActor.setTile(x, y);
        break;
      }
      if (exhausted)
      {
        screen.addTap();
        screen.unlockAchievement(5);
        trySetAnim(0);
        state = 1;
      }
      break;
    // After the shared collapse (11), the cause-specific death animation plays; cause 1 instead
    // drifts away in state 11, and any other cause records playerDead once its animation ends.
    case 10: 
      if (exhausted) {
        if (animState == 11)
        {
          trySetAnim(deathAnims[deathCause]);
          if (deathCause == 0) {
            ringIndex = -1;
          }
        }
        else if (deathCause == 1)
        {
          loadScript(37, animator);
          state = 11;
          loadScript(38, secondAnimator);
          moved = true;
        }
        else
        {
          if (deathCause == 2) {
            screen.unlockAchievement(22);
          } else if (deathCause == 3) {
            screen.unlockAchievement(24);
          } else if (killerType == 4) {
            screen.unlockAchievement(21);
          } else {
            screen.unlockAchievement(20);
          }
          playerDead = true;
        }
      }
      break;
    case 11: 
      secondAnimator.advance(elapsed);
      if (secondAnimator.exhausted)
      {
        playerDead = true;
        screen.unlockAchievement(23);
      }
      else
      {
        // The drift moves the sprite by the second timer's value on each frame until that script
        // runs out.
        pixelX += secondAnimator.value;
      }
      break;
    case 50: 
      // Jump sequence started by jump: the mover rises, and onTouch can send it back down with
      // anim 5. Each time the mover lands without reaching 0, the next bounce (6, then 7) is
      // smaller. Reaching height 0 plays anim 8, after which the level ends.
      if (animState == 8)
      {
        if (exhausted)
        {
          startIdle();
          
          ended = true;
          setPendingDirection(-1);
          world.stopAll();
          checkExit = true;
        }
      }
      else if (mover.isFinished())
      {
        if (mover.getIntValue() == 0)
        {
          trySetAnim(8);
        }
        else if (animState == 5)
        {
          trySetAnim(6);
          mover.start(30, 18, -40);
        }
        else if (animState == 6)
        {
          trySetAnim(7);
          mover.start(18, 0, -10);
        }
        checkExit = true;
      }
      break;
    // Transformation: after waitTimer, a swirl effect is spawned. At its frame event 4 the new
    // moveMode is applied from resultFrames and the hit box is rebuilt from the script sizes; mode
    // 3 scales it to 60%, so 36 becomes 21. A queued death is applied afterwards, so the player
    // dies in its restored form.
    case 51: 
      if (waitTimer <= 0)
      {
        if (effect == null)
        {
          effect = acquire();
          effect.setupAs(7, 1);
          effect.setTile(tileX, tileY);
          screen.playSound(7);
          layer = 1;
        }
        if (effect.changedIndex == 4)
        {
          if (nextMode >= 0) {
            moveMode = resultFrames[nextMode];
          }
          halfWidth = ((data[1] & 0xFF) >> 1);
          halfHeight = ((data[2] & 0xFF) >> 1);
          if (moveMode == 3)
          {
            halfWidth = ((int)(halfWidth * 0.6F));
            halfHeight = ((int)(halfHeight * 0.6F));
          }
          effect = null;
          // Each mode sets its own state: no mode restores the shadow and idles, mode 1 waits 600
          // ms in state 91 before travelling, and mode 0 stays ready without a shadow.
          if (moveMode == -1)
          {
            ringIndex = 0;
            startIdle();
          }
          else if (moveMode == 1)
          {
            trySetAnim(19);
            loadScript(20, animator);
            state = 91;
            waitTimer = 600;
            layer = 0;
          }
          else if (moveMode == 0)
          {
            ringIndex = -1;
            trySetAnim(21);
            
            state = 1;
          }
          else
          {
            ringIndex = -1;
            startIdle();
          }
          if (deathCause >= 0)
          {
            die(deathCause);
          }
          else if (nextMode >= 0)
          {
            nextMode = -1;
            screen.unlockAchievement(9);
          }
          else
          {
            world.markTile(tileX, tileY);
            world.triggerTile(this, tileX, tileY);
            screen.unlockAchievement(7);
          }
        }
      }
      break;
    case 52: 
    case 53: 
      updateBridge();
      break;
    case 54: 
      if (direction == 0) {
        setAnimIfChanged(speaker == 0 ? 14 : 0);
      }
      break;
    // Falling into a track: once the animation ends, hideTimer must run out before the actor
    // enters the track on the row above; wasHidden tells world.enterTrack whether any delay was
    // left at that point.
    case 60: 
      if (exhausted)
      {
        boolean wasHidden = hideTimer > 0;
        hideTimer -= elapsed;
        if (hideTimer <= 0) {
          world.enterTrack(this, tileX, tileY - 1, wasHidden);
        }
      }
      break;
    case 61: 
      if (exhausted)
      {
        settle(true, true);
        screen.unlockAchievement(6);
      }
      break;
    // Stairs: going up (facing 0) plays the climb animation, then moves one row up and walks the
    // last 72 pixels in state 71. Going down walks to the centre first, then plays anim 36 and
    // moves one row down when it ends.
    case 70: 
      if (facing == 0)
      {
        if (exhausted)
        {
          trySetAnim(22);
          tileY -= 1;
          moveProgress = 72.0F;
          state = 71;
        }
      }
      else
      {
        moveProgress -= currentStep;
        if (moveProgress <= 0.0F)
        {
          trySetAnim(36);
          moveProgress = 0.0F;
          state = 71;
        }
      }
      break;
    case 71: 
      if (facing == 0)
      {
        moveProgress -= currentStep;
        if (moveProgress <= 0.0F) {
          settle(true, false);
        }
      }
      else if (exhausted)
      {
        tileY += 1;
        startIdle();
      }
      break;
    // Travel in mode 1: the actor moves in a straight line from its tile centre to targetPoint
    // over travelTotal ms. For example, halfway across a 4-tile route, pixelX is the start centre
    // plus 144. On arrival, the tile is updated and state 92 registers it after 600 ms.
    case 91: 
      if (waitTimer <= 0)
      {
        travelElapsed += elapsed;
        if (travelElapsed >= travelTotal)
        {
          tileX = targetPoint.x;
          tileY = targetPoint.y;
          state = 92;
          waitTimer = 600;
          moved = false;
        }
        else
        {
          pixelX = (tileX * 72);
          pixelY = (tileY * 72);
          int i = targetPoint.x * 72 - pixelX;
          int j = targetPoint.y * 72 - pixelY;
          pixelX = (pixelX + 72 / 2 + i * travelElapsed / travelTotal);
          pixelY = (pixelY + Y_OFFSETS[subtype] + 72 / 2 + j * travelElapsed / travelTotal);
          moved = true;
        }
      }
      break;
    case 92: 
      if (waitTimer <= 0) {
        world.registerAt(this, tileX, tileY);
      }
      break;
    case 96: 
      checkExit = true;
      break;
    }
    if ((checkExit) && (exhausted))
    {
      screen.playExitSound();
      
      exited = true;
    }
    // Input is read only for the active player while nothing is freezing it. restart resumes an
    // interrupted slide; otherwise a held direction is used once the turn block has expired.
    if (handleInput)
    {
      if (this == targetActor)
      {
        spawnMarker();
        state = 53;
      }
      else if ((!world.isPaused()) && (this == player) && (!holding) && (holdTimer <= 0) && (!resting))
      {
        boolean moving;
        if (restart)
        {
          moving = tryMoveFrom(facing, 0, null, false);
          restart = false;
        }
        else if ((pendingDirection >= 0) && (turnTimer <= 0))
        {
          // Turning in place plays the new facing and sets waitTimer to 1000 ms; the step is still
          // tried at once in the new direction.
          if (pendingDirection != direction)
          {
            direction = pendingDirection;
            state = 0;
            waitTimer = 1000;
            trySetAnim(pickAnimation());
          }
          moving = tryMoveFrom(direction, 0, null, false);
        }
        else
        {
          // With no input, hideTimer counts down and registers the player on its tile once when it
          // expires.
          if ((hideTimer > 0) && ((hideTimer -= elapsed) <= 0)) {
            world.registerAt(this, tileX, tileY);
          }
          moving = false;
        }
        if (moving)
        {
          nearbyItem = -1;
          if (occupant != null) {
            currentStep = slowStep;
          }
          waitTimer = 0;
          int anim = pickAnimation();
          if (anim >= 0)
          {
            trySetAnim(anim);
            updateMovement(currentStep);
          }
        }
      }
    }
    if (this == player) {
      interactable = (subtype == 0) && (state < 10);
    }
  }
  
  /**
   * Restores the game-wide flags for a new level; the pool contents are not cleared, only count is
   * set to 0 so slots are reused from the start.
   */
  public static void resetGame()
  {
    active = true;
    count = 0;
    highlightCount = 0;
    player = null;
    homeActor = null;
    gateActor = null;
    bossActor = null;
    targetActor = null;
    pendingActor = null;
    bridgeActor = null;
    speaker = -1;
    moveMode = -1;
    nextMode = -1;
    deaths = 0;
    pendingDirection = -1;
    turnTimer = 0;
    lastDirection = -1;
    nearbyItem = -1;
    holdTimer = 0;
    holding = false;
    resting = false;
    finished = false;
    ended = false;
    exited = false;
    interactable = false;
    restart = false;
    dragging = false;
    playerDead = false;
    deathCause = -1;
    fastMode = false;
    int i = 5;
    while (--i >= 0) {
      keyItems[i] = -1;
    }
    collectibles = 0;
    collected = 0;
  }
  
  private boolean onTileFlag(int flag)
  {
    return world.isTile(tileX, tileY, flag);
  }
  
  /**
   * Hands out the next pool slot without reinitialising it, so callers follow with setupAs or
   * setSubtype; count must be below 96 before each call.
   */
  public static Actor acquire()
  {
    return actors[(count++)];
  }
  
  /**
   * Reads the flag from the tile being left while more than half a step remains (over 36 pixels),
   * since the actor is still mostly on it.
   */
  private boolean tileHasFlag(int flag)
  {
    int x = tileX;
    int y = tileY;
    if (moveProgress > 36.0F)
    {
      x -= dirDx[facing];
      y -= dirDy[facing];
    }
    return world.isTile(x, y, flag);
  }
  
  private void setAnimIfChanged(int anim)
  {
    if (animState != anim) {
      trySetAnim(anim);
    }
  }
  
  public static boolean hasReadyActors()
  {
    int readyCount = 0;
    int i = count;
    while (--i >= 0) {
      if (actors[i].ready) {
        readyCount++;
      }
    }
    return readyCount > 0;
  }
  
  /**
   * Only the used slots below count are cleared.
   */
  public static void clearHighlights()
  {
    int i = count;
    while (--i >= 0) {
      actors[i].highlighted = false;
    }
  }
  
  /**
   * animState changes only when a script was found, so a failed change keeps the current animation
   * running.
   */
  private boolean trySetAnim(int anim)
  {
    boolean loaded = loadScript(anim, this);
    if (loaded) {
      animState = anim;
    }
    return loaded;
  }
  
  public static void centerCamera()
  {
    world.snapCamera(player.pixelX, player.pixelY);
  }
  
  /**
   * Rebuilds the draw list from scratch each time, inserting each live slot by layer and depth and
   * counting the highlighted ones for drawSprite.
   */
  public static void rebuildOrder()
  {
    highlightCount = 0;
    headActor = null;
    
    int i = count;
    while (--i >= 0)
    {
      Actor current = actors[i];
      if (!current.dead)
      {
        current.insertSorted();
        if (current.highlighted) {
          highlightCount += 1;
        }
      }
    }
  }
  
  /**
   * Puts the player into the ready state and flags its tile with 8.
   */
  public static void resetPlayer()
  {
    speaker = -1;
    player.state = 1;
    world.setTileFlag(player.tileX, player.tileY, 8);
  }
  
  public static boolean hasBoss()
  {
    return bossActor != null;
  }
  
  /**
   * Starts a transfer from this actor. The untransformed player targets the nearest kind 2 actor
   * other than subtype 3 and turns to face 2; any other player targets homeActor. Both ends are
   * highlighted over a faded world, and state 52 waits until the target is ready to receive the
   * flight.
   */
  public void beginBridge()
  {
    if (player.subtype == 0)
    {
      targetActor = findNearest();
      if (targetActor == null) {
        return;
      }
      direction = 2;
      facing = 2;
    }
    else
    {
      targetActor = homeActor;
    }
    world.fadeTo(204);
    
    clearHighlights();
    highlighted = true;
    targetActor.highlighted = true;
    spawnMarker();
    
    trajectory.restart();
    trySetAnim(0);
    state = 52;
  }
  
  public Actor findActorHere(int kindMask, int x, int y, boolean exact)
  {
    return findActorAt(kindMask, x, y, exact, this);
  }
  
  /**
   * Toggles a transformation: asking for the current mode clears it, and a new mode is accepted
   * only when none is active. Mode 1 also plans travel at 150 ms per unit of distance, so a
   * distance of 4 gives 600 ms. State 51 plays the change; the 300 ms delay is skipped when a
   * death is queued.
   */
  public void startRoute(int mode, int x, int y)
  {
    if (moveMode == mode) {
      moveMode = -1;
    } else if (moveMode < 0) {
      moveMode = mode;
    }
    if (moveMode == 1)
    {
      targetPoint = world.routeTarget(x, y);
      travelTotal = (RandomUtil.distance(targetPoint.x - tileX, targetPoint.y - tileY) * 150);
      travelElapsed = 0;
    }
    facing = 2;
    direction = 2;
    if (moveMode != -1) {
      trySetAnim(0);
    }
    if (deathCause < 0) {
      waitTimer = 300;
    }
    state = 51;
  }
  
  /**
   * Places this actor at x, y when a step in direction 2 would be possible from there, pushes
   * whatever sits on the row below in direction 2, and sets tileY to the row below. If the test
   * fails and force is off, it only sets hideTimer to 1200 ms and returns; otherwise it goes to
   * exit state 61 either way.
   */
  public void moveTo(int x, int y, boolean force)
  {
    if (tryStep(x, y, 2, 0, owner, true))
    {
      tileX = x;
      tileY = y;
      Actor below = findActorHere(0, tileX, tileY + 1, true);
      if (below != null) {
        below.tryMoveFrom(2, 0, this, false);
      }
      tileY = (y + 1);
    }
    else
    {
      if (!force)
      {
        hideTimer = 1200;
        return;
      }
    }
    owner = null;
    
    direction = 2;
    facing = 2;
    state = 61;
    if (subtype == 0)
    {
      trySetAnim(30);
      loadScript(-1, animator);
    }
    else if (kind == 3)
    {
      moveProgress = 24.0F;
      trySetAnim(4);
    }
    screen.playSound(9);
    if (this == player) {
      lastDirection = 0;
    }
  }
  
  /**
   * During a jump, a touch within heightOffset(80) of the sprite, or a null point, starts the fall
   * from the current height with anim 5; once anim 8 has begun, touches are ignored.
   */
  public void onTouch(Point point)
  {
    if ((state == 50) && (animState != 8))
    {
      boolean near = point == null;
      if (!near) {
        near = RandomUtil.distance(point.x - getScreenX(), point.y - getScreenY()) < Layout.heightOffset(80);
      }
      if (near)
      {
        int current = mover.getIntValue();
        mover.start(current, 0, -800);
        trySetAnim(5);
      }
    }
  }
  
  /**
   * For the player, a tap either reverts an active transformation other than mode 3 or starts
   * death cause 3. Subtypes 6, 7 and 8 are removed at once or burst in state 93. Any other subtype
   * plays anim 1 and also goes to state 93.
   */
  public void onTap(boolean remove)
  {
    if (subtype == 0)
    {
      if ((moveMode >= 0) && (moveMode != 3))
      {
        startRoute(moveMode, -1, -1);
      }
      else
      {
        screen.playSound(16);
        trySetAnim(2);
        loadScript(3, animator);
        deathCause = 3;
        state = 10;
        ringIndex = -1;
      }
    }
    else if ((subtype == 6) || (subtype == 7) || (subtype == 8))
    {
      if (remove)
      {
        dead = true;
      }
      else
      {
        loadScript(1, animator);
        state = 93;
        
        Actor burst = acquire();
        burst.setupAs(7, 4);
        burst.setTile(tileX, tileY);
        burst.stackCount++;
      }
    }
    else
    {
      trySetAnim(1);
      state = 93;
    }
  }
  
  /**
   * Tests, and unless testOnly is set performs, a one-tile step from fromX, fromY in dir. depth
   * counts how many objects deep in a push chain this actor is: only kind 3 objects can be pushed,
   * a second object in a chain only in player mode 2, and never a third. A blocking object is
   * pushed recursively at depth + 1 first, so the whole chain moves or none of it does. On success
   * the actor enters state 2 only at depth 0; pushed objects are driven through occupant.
   */
  public boolean tryStep(int fromX, int fromY, int dir, int depth, Actor pusher, boolean testOnly)
  {
    if (dead) {
      return false;
    }
    boolean blocked = this == targetActor;
    if ((this == player) && ((holding) || (holdTimer > 0) || (resting))) {
      blocked = true;
    }
    if (blocked) {
      return false;
    }
    if (depth > 0)
    {
      if (kind != 3) {
        return false;
      }
      if ((depth > 2) || ((depth > 1) && (moveMode != 2))) {
        return false;
      }
    }
    if ((subtype == 0) && (nextMode >= 0)) {
      return false;
    }
    if (!world.canMove(this, fromX, fromY, dir, depth, pusher)) {
      return false;
    }
    int toX = fromX + dirDx[dir];
    int toY = fromY + dirDy[dir];
    // Mask 2 is kind 1: a kind 1 actor on the target tile, including one just leaving, always
    // blocks.
    if (findActorHere(2, toX, toY, false) != null) {
      return false;
    }
    Actor pushed = findActorHere(8, toX, toY, false);
    if ((subtype == 0) || (kind == 2))
    {
      if (bossActor != null) {
        if (bossActor.occupies(toX, toY, true)) {
          return false;
        }
      }
      if (pushed != null)
      {
        if ((pushed.owner != null) && (pushed.owner != this)) {
          return false;
        }
        // A busy object in the way blocks unless it is already leaving that tile in the same
        // direction, in which case it is ignored as a push target.
        if (!pushed.isIdle())
        {
          boolean leaving = (pushed.tileX != toX) || (pushed.tileY != toY);
          leaving = (leaving) && (pushed.facing == dir);
          if (!leaving) {
            return false;
          }
          pushed = null;
        }
      }
      if (pushed != null)
      {
        // Transform modes 0 and 3 and carts of subtype 4 cannot push, and subtypes other than 2
        // cannot push from a slide tile or push their own occupant further across one.
        if ((subtype == 0) && ((moveMode == 0) || (moveMode == 3))) {
          return false;
        }
        if (subtype == 4) {
          return false;
        }
        if (subtype != 2)
        {
          boolean slidingHere = onTileFlag(9);
          boolean slidingThere = pushed.onTileFlag(9);
          if (slidingHere) {
            return false;
          }
          if ((slidingThere) && (pushed == occupant)) {
            return false;
          }
        }
      }
    }
    if (kind == 2)
    {
      if ((this == player) && (findActorHere(1, toX, toY, true) != null)) {
        return false;
      }
      Actor pickup = findActorHere(4, toX, toY, true);
      if ((pickup != null) && (pickup.subtype == 3)) {
        return false;
      }
    }
    if (kind == 3)
    {
      // A kind 3 object cannot leave a tile that has a kind 5 plate (mask 32) or enter one holding
      // a kind 0, 2 or 4 actor (mask 21). It enters the boss footprint only if world.isBomb
      // accepts its subtype, and it never pushes another object unless something is pushing it.
      if (findActorHere(32, fromX, fromY, true) != null) {
        return false;
      }
      if (findActorHere(21, toX, toY, true) != null) {
        return false;
      }
      if ((bossActor != null) && (bossActor.occupies(toX, toY, true)))
      {
        if (!world.isBomb(subtype)) {
          return false;
        }
      }
      if ((pushed != null) && (pusher == null)) {
        return false;
      }
    }
    if ((pushed != null) && (!pushed.tryMoveFrom(dir, depth + 1, this, testOnly))) {
      return false;
    }
    if (!testOnly)
    {
      // Reversing mid-step drops the leftover progress, so the new step starts a full 72 pixels
      // from the new centre.
      if ((moveProgress > 0.0F) && (facing != dir)) {
        moveProgress = 0.0F;
      }
      int tile = world.tileAt(toX, toY);
      boolean trackTile = tile == 16;
      boolean stairTile = tile == 15;
      // Stepping down onto a stair tile starts the stair sequence instead of a normal step, and
      // the player entering a track tile stays put and starts falling in.
      if ((stairTile) && (dir == 2))
      {
        tileX = toX;
        tileY = toY;
        direction = 2;
        facing = 2;
        moveProgress += 72.0F;
        
        trySetAnim(22);
        state = 70;
      }
      else if ((trackTile) && (subtype == 0))
      {
        direction = 0;
        facing = 0;
        moveProgress = 0.0F;
        hideTimer = 0;
        trySetAnim(28);
        loadScript(29, animator);
        state = 60;
      }
      else
      {
        tileX = toX;
        tileY = toY;
        facing = dir;
        occupant = pushed;
        owner = pusher;
        if (pushed == null)
        {
          moveProgress += 72.0F;
        }
        else
        {
          if (this == player) {
            active = false;
          } else if ((pushed.subtype != 9) && ((subtype == 1) || (subtype == 2)))
          {
            screen.unlockAchievement(11);
          }
          // A pusher shares the pushed object's progress, which its own tryStep just raised by 72,
          // so both move together.
          moveProgress = pushed.moveProgress;
        }
        if (depth == 0) {
          state = 2;
        }
      }
    }
    return true;
  }
  
  public boolean tryMoveFrom(int dir, int depth, Actor pusher, boolean testOnly)
  {
    return tryStep(tileX, tileY, dir, depth, pusher, testOnly);
  }
  
  public void setupAsCursor()
  {
    reset();
    kind = 9;
    subtype = -1;
    frames = null;
    frameIndex = -1;
    clear();
  }
  
  /**
   * Turns this slot into a scene object of the given subtype by reading its script header: half
   * sizes from bytes 1 and 2 (72 gives 36), layer and ring from bytes 3 and 4. It also registers
   * the special roles: subtype 0 is home and player, 5 is the gate, 21 is the boss, and each 10
   * adds to the collectible target.
   */
  public void setSubtype(int type)
  {
    reset();
    data = sceneData[type];
    kind = data[0];
    subtype = type;
    frames = frameSets[type];
    halfWidth = ((data[1] & 0xFF) >> 1);
    halfHeight = ((data[2] & 0xFF) >> 1);
    layer = data[3];
    ringIndex = data[4];
    if (kind == 4) {
      loadScript(1, animator);
    }
    switch (type)
    {
    case 0: 
      homeActor = this;
      player = this;
      break;
    case 5: 
      gateActor = this;
      break;
    case 21: 
      bossActor = this;
      break;
    case 10: 
      collectibles += 1;
      break;
    case 3: 
      loadScript(1, animator);
      break;
    case 4: 
      loadScript(2, animator);
    }
  }
  
  /**
   * Reloads the current animation because scripts can differ per direction.
   */
  public void setFacing(int dir)
  {
    direction = facing = dir;
    trySetAnim(animState);
  }
  
  /**
   * Turns this slot into a one-shot effect: frameIndex selects the effect painter, and the
   * inherited timer runs once over its cells at the table delay for that effect.
   */
  public void setupAs(int actorKind, int effectIndex)
  {
    reset();
    kind = actorKind;
    subtype = -1;
    frames = effectFrames;
    layer = layers[effectIndex];
    frameIndex = effectIndex;
    setLength(frames[frameIndex].cells.length, frameDelays[effectIndex]);
    
    restart(1);
  }
  
  public boolean isPlayer()
  {
    return this == player;
  }
  
  /**
   * A transformed player (any mode except 3) first reverts through startRoute, and case 51 applies
   * the death after the change; otherwise the collapse animation starts at once.
   */
  public void die(int cause)
  {
    deathCause = cause;
    if ((moveMode >= 0) && (moveMode != 3))
    {
      startRoute(moveMode, -1, -1);
    }
    else
    {
      trySetAnim(11);
      loadScript(12, animator);
      state = 10;
    }
  }
  
  public void setTile(int x, int y)
  {
    tileX = x;
    tileY = y;
    updatePixelPosition();
  }
  
  public boolean isIdle()
  {
    return (state == 0) || (state == 1);
  }
  
  /**
   * Turns by steps quarter turns and wraps into 0 to 3, for example 3 + 1 gives 0; steps must be
   * between -4 and 4 for one correction to suffice.
   */
  public void turn(int steps)
  {
    direction += steps;
    if (direction < 0) {
      direction += 4;
    } else if (direction >= 4) {
      direction -= 4;
    }
  }
  
  /**
   * Sets moved, so the next update keeps these pixels instead of recomputing them from the tile.
   */
  public void setPixel(int x, int y)
  {
    pixelX = x;
    pixelY = y;
    moved = true;
  }
  
  public boolean isCarrying()
  {
    return ((subtype == 0) && (moveMode == 4)) || (RandomUtil.lastIndexOfInt(subtype, carryStates) >= 0);
  }
  
  /**
   * Same mask rule as findActorAt, but tests box overlap and does not skip this actor, so a mask
   * that includes its own kind can return itself.
   */
  public Actor findOverlapping(int kindMask)
  {
    int i = count;
    while (--i >= 0)
    {
      Actor candidate = actors[i];
      if (candidate.dead) {
        continue;
      }
      if ((kindMask != 0) && ((1 << candidate.kind & kindMask) == 0)) {
        continue;
      }
      if (collidesWith(candidate)) {
        return candidate;
      }
    }
    return null;
  }
  
  /**
   * Idles facing 2 with the animator cleared; pickAnimation then picks the idle pose for the
   * current mode.
   */
  public void startIdle()
  {
    direction = 2;
    state = 1;
    loadScript(-1, animator);
    trySetAnim(pickAnimation());
  }
  
  public void enterWait()
  {
    faceNearbyItem();
    state = 54;
  }
  
  /**
   * Faces any nearby item first, so the search animation for that direction is loaded.
   */
  public void enterSearch()
  {
    faceNearbyItem();
    trySetAnim(9);
    loadScript(10, animator);
    state = 4;
    nearbyItem = -1;
  }
  
  /**
   * The player dies with cause 2, subtype 6 ends in state 10 drawn one sort step higher, and
   * subtype 8 starts a burst in state 94.
   */
  public void interact()
  {
    if (subtype == 0)
    {
      die(2);
      screen.playSound(18);
    }
    else if (subtype == 6)
    {
      stackCount++;
      trySetAnim(2);
      state = 10;
      screen.playSound(14);
    }
    else if (subtype == 8)
    {
      loadScript(2, animator);
      state = 94;
      
      Actor burst = acquire();
      burst.setupAs(7, 5);
      burst.setTile(tileX, tileY);
      burst.stackCount++;
      screen.playSound(15);
    }
  }
  
  public void jump()
  {
    trySetAnim(5);
    mover.start(200, 30, -300);
    state = 50;
  }
  
  public void markReady()
  {
    ready = true;
  }
  
  /**
   * Converts this object into the hold subtype 9 in state 95 and sets holding, which freezes the
   * player and carts until its animation finishes. A 200 ms hold delay is added when the player
   * was pushing it, and the pusher lets go of it.
   */
  public void enterHold()
  {
    if (subtype != 9) {
      setSubtype(9);
    }
    screen.playSound(13);
    holding = true;
    if (owner == player) {
      holdTimer = 200;
    }
    if (owner != null) {
      owner.occupant = null;
    }
    moveProgress = 0.0F;
    trySetAnim(2);
    state = 95;
  }
  
  /**
   * Sets resting and a 1500 ms wait; updateBoss then either ends the rest or starts the finale
   * once deaths reaches 3.
   */
  public void recordDeath()
  {
    deaths += 1;
    resting = true;
    trySetAnim(1);
    waitTimer = 1500;
  }
  
  public int getScreenX()
  {
    return frames[frameIndex].toLocalX(world.screenX(pixelX));
  }
  
  public int getScreenY()
  {
    int y = world.screenY(pixelY);
    
    int lift = Layout.heightOffset(mover.getIntValue() + animator.value);
    return frames[frameIndex].toLocalY(y - lift);
  }
  
  /**
   * Centre of the tile minus the remaining progress along facing. For example, tileX 3 with 72
   * pixels left in direction dx 1 gives 3 * 72 + 36 - 72 = 180, the centre of tile 2. A
   * per-subtype y offset is added for scene objects.
   */
  public void updatePixelPosition()
  {
    pixelX = (tileX * 72 + 72 / 2 - (int)(moveProgress * dirDx[facing]));
    pixelY = (tileY * 72 + 72 / 2 - (int)(moveProgress * dirDy[facing]));
    if (subtype >= 0) {
      pixelY += Y_OFFSETS[subtype];
    }
  }
  
  /**
   * Returns the closest live kind 2 actor other than subtype 3, or null; on equal distances the
   * first found, which has the higher slot index, wins.
   */
  public Actor findNearest()
  {
    Actor nearest = null;
    int best = 0;
    int i = count;
    while (--i >= 0)
    {
      Actor candidate = actors[i];
      if ((!candidate.dead) && (candidate.kind == 2) && (candidate.subtype != 3))
      {
        int distance = distanceTo(candidate);
        if ((nearest == null) || (distance < best))
        {
          best = distance;
          nearest = candidate;
        }
      }
    }
    return nearest;
  }
}
