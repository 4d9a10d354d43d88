/*
 * Actor holds the state of map creatures, duel fighters and thrown duel items, and update()
 * dispatches on type: 16 and up go to updateItem, 10 to 15 go to updateFighter, and the rest run
 * the map logic. On the map, the player follows a path or walks, picks the nearest hostile as
 * GameCanvas.targetActor and sets heartIndex. Every other creature takes the first case that
 * applies: chase once watch() reports alertness 2, face the player at alertness 1, run a path,
 * follow a target, return home, walk to its destination, or stand. Movement goes pixel by pixel
 * through step and tryStep against GameCanvas.canMoveTo. Paths from the static table are started
 * by followPath, consumed by stepPath and closed by endPath. In duels, state indexes a 12-action
 * row of GameCanvas.actionKinds, and damage lowers the shared energies.
 */
import java.util.Enumeration;

/**
 * Every creature of the game: the GameCanvas.player and the other GameCanvas.actors on the map
 * (types 0-9), the two fighters of a duel (types 10-15) and the items thrown
 * in a duel (types 16 and 17).
 */
public class Actor {
  // path data: {flags, layer (-1 keeps it), x0, y0, x1, y1, ...}
  public static final int PATH_START = 1;
  /**
   * When set, stepPath goes back to point 0 after the last point instead of calling endPath.
   */
  public static final int PATH_LOOP = 2;
  /**
   * For the player only, followPath marks the actor busy through GameCanvas.changeBusy, which
   * watch and catchPlayer read through busyCount.
   */
  public static final int PATH_BUSY = 4;
  /**
   * Slots left null make followPath drop the action back to -1.
   */
  public static final int[][] paths = new int[52][];
  /**
   * Indexed by itemKind 0-3 in hitTest.
   */
  public static final int[] itemDamage = {2, 3, 3, 4};
  /**
   * One bit per hint id, at position id - 13, shared by all actors, so each hint is shown at most
   * once.
   */
  public static int hintsShown;

  public int type;
  public int posX;
  public int posY;
  public int layer;
  /**
   * At 0 or below, update skips the actor and draw uses sprite kind 18.
   */
  public int health = 25;
  public boolean hostile;
  /**
   * 0 until watch first sees the player, 1 while seen, 2 once seenTime reaches reactionTime; only
   * 2 makes the actor chase.
   */
  public int alertness;
  /**
   * Compared with the squared distance, scaled by zone visibility: 6000 at full visibility reaches
   * about 77 pixels.
   */
  public int sightRange;
  public int speed = 3;
  /**
   * Each unit adds 2 updates to the duel opponent's thinkTime, and initFighter copies it from
   * duelActor.
   */
  public int attackRate = 2;
  /**
   * Item counts per index 0-6, moved into GameCanvas.itemCounts by giveLoot.
   */
  public int[] loot = new int[7];
  /**
   * Indexes kinds: 0 up, 1 right, 2 down, 3 left, as faceTowards derives it from the signs of dx
   * and dy.
   */
  public int direction = 2;
  public boolean movable = true;
  /**
   * While standing, the actor flips to the opposite direction in the update where timer %
   * patrolTime falls below 100, so about once per patrolTime milliseconds.
   */
  public int patrolTime;
  public int reactionTime;
  public boolean ignoresLayers;
  public int homeX;
  public int homeY;
  /**
   * A pixel budget that, when above 0, replaces the normal one for a single stepPath call.
   */
  public int phase;
  public int action = -1;
  /**
   * For fighters, the current duel action; for items, 5 marks one already reflected.
   */
  public int state;
  public int flashTime;
  /**
   * When not -1, a fixed sprite kind that draw uses instead of the direction sprites.
   */
  public int frameId = -1;
  public Actor target;
  /**
   * Grows by 100 per update and is read as milliseconds.
   */
  public int timer;
  public boolean overlapped;
  public boolean solid = true;

  public int[] kinds = new int[4];
  /**
   * Four direction kinds followed by the walk frame count at index 4.
   */
  public int[] altKinds;
  public int walkFrames = 4;
  public int frameTicks = 2;
  public int standFrame = 4;
  public boolean useAlt;
  /**
   * Compared with the squared distance to target, so 400 keeps the follower within 20 pixels.
   */
  public int followDistance;
  public int destX;
  public int destY;
  public boolean moving;
  public boolean running;
  public int animFrame;
  public int animTicks;
  public int poseFrame;
  public int poseTicks;
  public int[] pathPoints;
  public int pathIndex;
  public int pathFlags;
  public boolean busy;
  public int stunTime;
  public boolean captured;
  public boolean looted;
  /**
   * Milliseconds in sight and out of sight, both counted by watch.
   */
  public int seenTime;
  public int lostTime;
  /**
   * Counts updates in which step made no progress; above 20, step pushes through regardless.
   */
  public int stuckTime;
  /**
   * Compared with layer in updatePlayer so that going down a layer shows hint 18.
   */
  public int lastLayer;
  public int spriteKind = -1;
  public int frame;
  /**
   * Keeps a punch or kick to one hit, whatever its number of frames.
   */
  public boolean hitDone;
  public int thinkTime;
  public int itemKind;
  /**
   * Pixels moved per update; its sign gives the direction of flight.
   */
  public int velocity;
  public boolean bursting;

  static {
    // Entry 0 reads flags 5 (PATH_START and PATH_BUSY), layer 0, then a start at (40,370) and a
    // walk to (80,360).
    paths[0] = new int[] {5, 0, 40, 370, 80, 360};
    paths[1] = new int[] {4, -1, 350, 300, 350, 372, 380, 372};
    paths[2] = new int[] {3, 0, 376, 50, 196, 50, 196, 66, 376, 66};
    paths[3] = new int[] {5, 0, 345, 45, 322, 52};
    paths[6] = new int[] {4, -1, 125, 40, 125, 20};
    paths[8] = new int[] {3, 1, 20, 470, 236, 470};
    paths[9] = new int[] {3, 2, 36, 374, 216, 374};
    paths[10] = new int[] {3, 3, 52, 278, 200, 278};
    paths[11] = new int[] {3, 4, 68, 182, 184, 182};
    paths[12] = new int[] {0, -1, 72, 420};
    paths[13] = new int[] {0, -1, 72, 405};
    paths[14] = new int[] {3, 1, 10, 24, 140, 24};
    paths[15] = new int[] {3, 1, 246, 24, 252, 24};
    paths[16] = new int[] {3, 0, 242, 278, 242, 380, 180, 380, 180, 278};
    paths[17] = new int[] {0, -1, 40, 470, 100, 300, 198, 150, 198, 60};
    paths[18] = new int[] {3, 0, 110, 432, 30, 432, 30, 470, 110, 470};
    paths[19] = new int[] {5, 0, 160, 428, 160, 410};
    paths[20] = new int[] {3, 0, 20, 120, 20, 420};
    paths[22] = new int[] {3, 0, 285, 100, 285, 300};
    paths[24] = new int[] {5, 0, 240, 292, 216, 272};
    paths[25] = new int[] {3, 0, 172, 175, 172, 285};
    paths[26] = new int[] {3, 0, 33, 140, 33, 285};
    paths[27] = new int[] {3, 0, 400, 180, 400, 285};
    paths[28] = new int[] {3, 0, 20, 230, 250, 230};
    paths[29] = new int[] {3, 0, 300, 280, 430, 280};
    paths[30] = new int[] {5, 1, 10, 44, 40, 44};
    paths[51] = new int[] {5, 0, 71, 570, 71, 500};
  }

  public Actor(int type) {
    this.type = type;
    int hard = GameCanvas.difficulty;
    switch (type) {
    case 1:
      setKinds(17, 19, 21, 22);
      break;
    case 2:
      setKinds(41, 42, 43, 44);
      hostile = true;
      // At difficulty 1 this gives sightRange 7500 and reactionTime 650, and since watch adds 100
      // per update, the actor needs 7 updates in sight to reach alertness 2.
      sightRange = 6000 + hard * 1500;
      reactionTime = 900 - hard * 250;
      break;
    case 3:
    case 4:
      setKinds(85, 86, 87, 88);
      // Types 3 and 4 share sprites; only 3 is hostile.
      hostile = type == 3;
      sightRange = 12000;
      reactionTime = 300;
      break;
    case 6:
      setKinds(64, 65, 66, 67);
      hostile = true;
      sightRange = 8000 + hard * 2000;
      reactionTime = 600 - hard * 150;
      attackRate = 1;
      break;
    case 7:
      setKinds(68, 69, 70, 71);
      hostile = true;
      sightRange = 5000 + hard * 1500;
      reactionTime = 300;
      break;
    case 8:
      setKinds(81, 82, 83, 84);
      break;
    case 9:
      setKinds(27, 29, 28, 30);
      hostile = true;
      break;
    default:
      setKinds(-1, -1, -1, -1);
      // Types without a case get no sprites, and type 0 alone is not solid.
      solid = type != 0;
      break;
    }
  }

  public Actor(int type, int kind, int frames, int x, int y) {
    this(type);
    // One sprite kind for all four directions, and setPosition sets the destination to the spawn
    // point so the actor does not walk off.
    setKinds(kind, kind, kind, kind);
    walkFrames = frames;
    standFrame = 0;
    setPosition(x, y);
  }

  public void setKinds(int up, int right, int down, int left) {
    kinds[0] = up;
    kinds[1] = right;
    kinds[2] = down;
    kinds[3] = left;
  }

  public void setFrames(int up, int right, int down, int left, int frames, int ticks, int stand) {
    setKinds(up, right, down, left);
    walkFrames = frames;
    frameTicks = ticks;
    standFrame = stand;
  }

  public void setAltFrames(int up, int right, int down, int left, int frames) {
    altKinds = new int[] {up, right, down, left, frames};
  }

  public void setAnimation(int frame, int ticks) {
    poseFrame = frame;
    poseTicks = ticks;
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
    destX = x;
    destY = y;
  }

  public void moveTo(int x, int y, boolean run) {
    destX = x;
    destY = y;
    // The home point is updated as well, so a type 7 actor later walks back to this spot.
    homeX = x;
    homeY = y;
    running = run;
    moving = true;
  }

  public void stop() {
    moving = false;
    destX = posX;
    destY = posY;
  }

  public void reset() {
    busy = false;
    action = -1;
    pathPoints = null;
    target = null;
    stop();
    stunTime = 0;
    poseTicks = 0;
    flashTime = 0;
    ignoresLayers = false;
    lastLayer = layer;
  }

  public void follow(Actor other, int distance, boolean alt) {
    target = other;
    followDistance = distance;
    useAlt = alt && altKinds != null;
    // walkFrames keeps the alternate count until something sets it again.
    if (useAlt) walkFrames = altKinds[4];
  }

  public void followPath(int id) {
    // Starting the running path again does nothing, except for path 7, which is rebuilt each time
    // to the current aim point.
    if (action == id && id != 7) return;
    endBusy();
    timer = 0;
    action = id;
    pathIndex = 0;
    if (id == 42) {
      // Path 42 sets up a thrown duel item: the item flies right (+5) on layer 1 and left
      // otherwise, and layer also picks its row in setKind.
      velocity = layer == 1 ? 5 : -5;
      state = 0;
      bursting = false;
      return;
    }
    if (id == 7) {
      // A single busy point at the aim position, with layer -1 so the current layer stays.
      pathPoints = new int[] {PATH_BUSY, -1, GameCanvas.aimX, GameCanvas.aimY};
      hint(15);
    } else {
      pathPoints = paths[id];
    }
    if (pathPoints == null) {
      action = -1;
      return;
    }
    pathFlags = pathPoints[0];
    if (pathPoints[1] != -1) layer = pathPoints[1];
    if ((pathFlags & PATH_START) != 0) setPosition(pathPoints[2], pathPoints[3]);
    if ((pathFlags & PATH_BUSY) != 0 && this == GameCanvas.player) {
      busy = true;
      GameCanvas.changeBusy(true);
    }
  }

  public void endBusy() {
    if (busy) {
      busy = false;
      GameCanvas.changeBusy(false);
    }
  }

  public void endPath() {
    // The id is saved first because the switch below needs it after action is cleared.
    int id = action;
    action = -1;
    pathPoints = null;
    timer = 0;
    stop();
    endBusy();
    // Story screens and level ends are triggered only when the player finishes a path.
    if (this != GameCanvas.player) return;
    switch (id) {
    case 0:
      if (GameCanvas.unlockedLevel < 7) GameCanvas.showStory(7);
      break;
    case 1:
      GameCanvas.finishLevel(26, 6);
      break;
    case 6:
      GameCanvas.finishLevel(26, 4);
      break;
    case 24:
      if (GameCanvas.unlockedLevel < 2) GameCanvas.showStory(2);
      break;
    default:
      break;
    }
  }

  public static void hint(int id) {
    // For example, hint 25 uses bit 12. A hint appears only with hints on, on screen 26 and with
    // no screen change pending.
    int bit = 1 << (id - 13);
    if (GameCanvas.hintsOn && (hintsShown & bit) == 0 && GameCanvas.screen == 26 && GameCanvas.pendingScreen == 0) {
      hintsShown |= bit;
      GameCanvas.showStory(id);
    }
  }

  public void update() {
    if (type >= 10) {
      if (type >= 16) {
        updateItem();
      } else {
        updateFighter();
      }
      return;
    }
    // Counted even while stunned or flashing, so patrolTime and the duel-free timers keep running.
    timer += 100;
    if (poseTicks > 0) poseTicks--;
    // Type 0 and dead or captured actors do nothing beyond the counters above.
    if (type == 0 || health <= 0 || captured) return;
    if (this == GameCanvas.player) {
      updatePlayer();
      GameCanvas.checkCollisions(this);
      return;
    }
    // A non-player flashing after a hit freezes until flashTime runs out.
    if (flashTime > 0) {
      flashTime--;
      return;
    }
    // A type 7 actor left at the origin is put back at its home point.
    if (type == 7 && posX == 0 && posY == 0) setPosition(homeX, homeY);
    if (type == 9) hint(25);
    if (stunTime > 0) {
      stunTime--;
      return;
    }
    // watch runs on every update for hostiles, even unmovable ones, so alertness rises or falls
    // either way; type 9 never watches.
    boolean chasing = type != 9 && hostile && watch();
    if (chasing && movable) {
      step(GameCanvas.player.posX, GameCanvas.player.posY, speed, true);
    } else if (alertness == 1) {
      faceTowards(GameCanvas.player.posX, GameCanvas.player.posY);
    } else if (action != -1) {
      stepPath();
    } else if (target != null) {
      int dx = target.posX - posX;
      int dy = target.posY - posY;
      // Hostile actors that follow the player close in without ever stopping at followDistance.
      if (dx * dx + dy * dy > followDistance || (hostile && target == GameCanvas.player)) {
        step(target.posX, target.posY, speed, true);
      } else {
        animFrame = standFrame;
        faceTowards(target.posX, target.posY);
      }
      if (type == 8 && target == GameCanvas.player) hint(22);
    } else if (type == 7 && (Math.abs(posX - homeX) > 2 || Math.abs(posY - homeY) > 2)) {
      step(homeX, homeY, speed, true);
    } else if (moving) {
      moving = step(destX, destY, running ? speed * 2 : speed, true);
    } else {
      animFrame = standFrame;
      // XOR with 2 swaps up with down and right with left.
      if (patrolTime > 0 && timer % patrolTime < 100) direction ^= 2;
    }
    catchPlayer();
    GameCanvas.checkCollisions(this);
  }

  public void updatePlayer() {
    if (GameCanvas.bonusTime > 0) GameCanvas.bonusTime--;
    if (flashTime > 0) flashTime--;
    if (GameCanvas.levelType == 3 && GameCanvas.unlockedLevel < 3 && GameCanvas.pendingScreen == 0) GameCanvas.showStory(3);
    if (layer < lastLayer) hint(18);
    lastLayer = layer;
    if (action != -1) {
      stepPath();
    } else if (moving) {
      walk();
    } else {
      animFrame = standFrame;
    }
    GameCanvas.targetActor = null;
    // Used as a running minimum of squared distance, starting at 2000000 (about 1414 pixels), so
    // targetActor ends up as the nearest live hostile other than types 3 and 9.
    GameCanvas.bossTimer = 2000000;
    // Stays 2 if no hostile has noticed; becomes 1 if any has alertness 1; becomes 0 if any
    // chases, which overrides 1; becomes 3 below when the player stands in a zone of visibility 10
    // or less.
    int danger = 2;
    Enumeration e = GameCanvas.actors.elements();
    while (e.hasMoreElements()) {
      Actor other = (Actor) e.nextElement();
      if (other != this && other.hostile && other.health > 0 && !other.captured) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if (dx * dx + dy * dy < GameCanvas.bossTimer && other.type != 3 && other.type != 9) {
          GameCanvas.bossTimer = dx * dx + dy * dy;
          GameCanvas.targetActor = other;
        }
        if (other.alertness == 2) {
          danger = 0;
        } else if (other.alertness == 1 && danger > 0) {
          danger = 1;
        }
      }
    }
    if (danger == 2 && zoneVisibility(posX, posY) <= 10) {
      danger = 3;
      hint(19);
    }
    GameCanvas.heartIndex = danger;
    if (GameCanvas.levelType == 1 && GameCanvas.difficulty > 0 && GameCanvas.itemCounts[6] == 0 && posY < 80) hint(20);
  }

  public void walk() {
    int sx = sign(destX - posX);
    int sy = sign(destY - posY);
    if (sx == 0 && sy == 0) {
      moving = false;
      animFrame = standFrame;
      return;
    }
    // Horizontal movement decides the facing: sx 1 gives 1 and sx -1 gives 3, and only pure
    // vertical movement gives 0 or 2.
    direction = sx != 0 ? 2 - sx : 1 + sy;
    boolean moved = false;
    // Each pixel tries x and y separately, so the player slides along a wall that blocks one axis;
    // the loop stops once a move has triggered a screen change.
    for (int i = 0; i < speed && GameCanvas.pendingScreen == 0; i++) {
      boolean stepX = tryStep(sx, 0);
      boolean stepY = GameCanvas.pendingScreen == 0 && tryStep(0, sy);
      moved |= stepX || stepY;
    }
    animate(moved);
  }

  public boolean tryStep(int dx, int dy) {
    if (dx == 0 && dy == 0) return false;
    int oldX = posX;
    int oldY = posY;
    posX += dx;
    posY += dy;
    // A pending screen means the move itself started a transition, so the new position is kept.
    if (GameCanvas.canMoveTo(this) || GameCanvas.pendingScreen != 0) return true;
    // the hatch in the middle of the tower's top floor leads out of level 3
    if (this == GameCanvas.player && GameCanvas.levelType == 3 && layer == 5 && dy < 0 && posX > 115 && posX < 136) return true;
    posX = oldX;
    posY = oldY;
    // If the old spot is blocked too, a non-player is let through, so an actor standing inside an
    // obstacle can walk out of it.
    if (this != GameCanvas.player && !GameCanvas.canMoveTo(this)) {
      posX += dx;
      posY += dy;
      return true;
    }
    return false;
  }

  public boolean step(int x, int y, int pixels, boolean collide) {
    int sx = sign(x - posX);
    int sy = sign(y - posY);
    if (sx == 0 && sy == 0) {
      animate(false);
      return false;
    }
    // On a tie the horizontal direction wins.
    if (Math.abs(x - posX) >= Math.abs(y - posY)) {
      direction = 2 - sx;
    } else {
      direction = 1 + sy;
    }
    boolean moved = false;
    // With 4 pixels from (0,0) toward (3,1), the moves are x to 1, x to 2, x to 3 (a tie stays on
    // x), then y to 1; with collide, a blocked axis falls back to the other.
    for (int i = 0; i < pixels && (posX != x || posY != y); i++) {
      int mx = sign(x - posX);
      int my = sign(y - posY);
      boolean alongX = Math.abs(x - posX) >= Math.abs(y - posY);
      if (!collide) {
        posX += alongX ? mx : 0;
        posY += alongX ? 0 : my;
        moved = true;
      } else {
        moved |= alongX ? tryStep(mx, 0) || tryStep(0, my) : tryStep(0, my) || tryStep(mx, 0);
      }
    }
    stuckTime = moved ? 0 : stuckTime + 1;
    // After more than 20 stuck updates the actor is moved one pixel toward the target without any
    // collision test.
    if (stuckTime > 20) {
      posX += sx;
      posY += sy;
    }
    animate(moved);
    // True while the target is not yet reached, which update stores in moving.
    return posX != x || posY != y;
  }

  public void stepPath() {
    if (pathPoints == null) {
      action = -1;
      return;
    }
    int count = (pathPoints.length - 2) / 2;
    // The aim path moves 2 pixels and the player its speed; others move one less than speed but at
    // least 1, so speed 3 gives 2 pixels per update.
    int pixels = action == 7 ? 2 : this == GameCanvas.player ? speed : Math.max(1, speed - 1);
    if (phase > 0) {
      pixels = phase;
      phase = 0;
    }
    while (pixels > 0 && action != -1) {
      int x = pathPoints[2 + pathIndex * 2];
      int y = pathPoints[3 + pathIndex * 2];
      int distance = Math.abs(x - posX) + Math.abs(y - posY);
      int n = Math.min(pixels, distance);
      // Path walking ignores collisions, so path points must already lie on free ground.
      step(x, y, n, false);
      // At least 1 is taken so the loop still ends when the actor already stands on the point and
      // n is 0.
      pixels -= Math.max(n, 1);
      if (posX == x && posY == y) {
        pathIndex++;
        if (pathIndex >= count) {
          if ((pathFlags & PATH_LOOP) != 0) {
            pathIndex = 0;
          } else {
            // endPath sets action to -1, which also ends the while loop.
            endPath();
          }
        }
      }
    }
  }

  public void animate(boolean moved) {
    if (moved) {
      animTicks++;
      // With walkFrames 4 and frameTicks 2, the frame advances every second moving update and
      // cycles 0 to 3.
      if (animTicks >= frameTicks) {
        animTicks = 0;
        animFrame = (animFrame + 1) % walkFrames;
      }
    } else if (animFrame >= walkFrames || !moving) {
      // The default standFrame 4 lies past the walk frames, so it is a separate standing image.
      animFrame = standFrame;
    }
  }

  public void faceTowards(int x, int y) {
    int dx = x - posX;
    int dy = y - posY;
    if (Math.abs(dx) >= Math.abs(dy)) {
      // With dx and dy both 0 the direction is left as it was.
      if (dx != 0) direction = 2 - sign(dx);
    } else {
      direction = 1 + sign(dy);
    }
  }

  public static int sign(int value) {
    return value > 0 ? 1 : value < 0 ? -1 : 0;
  }

  public static int zoneVisibility(int x, int y) {
    int visibility = 100;
    for (int i = 0; i < GameCanvas.zoneCount; i++) {
      // The smallest visibility of all zones containing the point, or 100 outside every zone.
      if (GameCanvas.rectContains(GameCanvas.zoneRects[i], x, y)) visibility = Math.min(visibility, GameCanvas.zoneKinds[i]);
    }
    return visibility;
  }

  public boolean watch() {
    // While bonusTime runs or anything is busy, the player counts as unseen.
    if (canSee(GameCanvas.player) && GameCanvas.bonusTime == 0 && GameCanvas.busyCount == 0) {
      seenTime += 100;
      lostTime = 0;
      if (alertness == 0) {
        alertness = 1;
        hint(13);
      }
      if (seenTime >= reactionTime && alertness == 1) {
        alertness = 2;
        hint(16);
      }
    } else {
      seenTime = 0;
      lostTime += 100;
      // Alertness 1 drops as soon as the player is out of sight; alertness 2 drops only after 3000
      // ms, 30 updates unseen.
      if (alertness == 1 || lostTime > 3000) alertness = 0;
    }
    return alertness == 2;
  }

  public boolean canSee(Actor other) {
    if (other.layer != layer || other.health <= 0) return false;
    int dx = other.posX - posX;
    int dy = other.posY - posY;
    int distance = dx * dx + dy * dy;
    // For example, sightRange 6000 in a zone of visibility 50 allows squared distance 3000, about
    // 54 pixels.
    if (distance > sightRange * zoneVisibility(other.posX, other.posY) / 100) return false;
    // Beyond 20 pixels and while not chasing, the player must be ahead, with along > 0 and
    // |across| at most twice along, a cone about 127 degrees wide around the facing.
    if (distance > 400 && alertness < 2) {
      int along = direction == 0 ? -dy : direction == 1 ? dx : direction == 2 ? dy : -dx;
      int across = (direction & 1) == 0 ? dx : dy;
      if (along * 2 < Math.abs(across) || along <= 0) return false;
    }
    // Any solid rectangle on this layer that the line between the two crosses blocks sight.
    for (int i = 0; i < GameCanvas.solidCount; i++) {
      if (GameCanvas.solidLayers[i] == layer && GameCanvas.rectIntersects(GameCanvas.solidRects[i], this, other)) return false;
    }
    return true;
  }

  public void catchPlayer() {
    // Type 9 catches only while it is following the player.
    boolean chaser = type == 9 ? target == GameCanvas.player : hostile;
    if (!chaser || GameCanvas.player.flashTime > 0 || GameCanvas.busyCount > 0 || GameCanvas.pendingScreen != 0 || GameCanvas.player.layer != layer) return;
    // Catching needs the player within 14 pixels horizontally and 10 vertically on the same layer.
    if (Math.abs(GameCanvas.player.posX - posX) > 14 || Math.abs(GameCanvas.player.posY - posY) > 10) return;
    if (type == 7 || type == 9) {
      Actor player = GameCanvas.player;
      player.health -= 5;
      player.flashTime = 20;
      int x = player.posX;
      int y = player.posY;
      // The player is knocked 12 pixels away on each axis, and the knock is undone if it lands
      // somewhere blocked.
      player.posX += sign(x - posX) * 12;
      player.posY += sign(y - posY) * 12;
      if (!GameCanvas.canMoveTo(player)) player.setPosition(x, y);
      // The striker waits 20 updates before it can move or hit again.
      stunTime = 20;
      if (GameCanvas.player.health <= 0) {
        GameCanvas.clearScreenStack();
        GameCanvas.setScreen(20, false);
      }
    } else {
      // Any other hostile starts a duel: duelActor is set and screen 21 is pushed.
      alertness = 0;
      GameCanvas.setInputState(1);
      GameCanvas.duelActor = this;
      GameCanvas.pushState(21);
    }
  }

  public void draw() {
    // Flashing actors are skipped whenever bit 1 of flashTime is set, so they blink 2 updates on
    // and 2 off.
    if (type == 0 || (flashTime & 2) != 0) return;
    int x = screenX();
    int y = screenY();
    if (type >= 10) {
      // During the jump (state 5) the fighter is drawn 6, 12 and 6 pixels higher on frames 0, 1
      // and 2.
      if (type < 16) y += 18 - (state == 5 ? 12 - Math.abs(frame * 6 - 6) : 0);
      GameCanvas.drawFrame(spriteKind, frame, x, y, 0);
      return;
    }
    int kind;
    // A pose set by setAnimation wins over the stun frame 6, which wins over the walk frame.
    int shown = poseTicks > 0 ? poseFrame : stunTime > 0 ? 6 : animFrame;
    if (frameId != -1 || health <= 0) {
      kind = frameId != -1 ? frameId : 18;
      shown = 0;
    } else if (captured) {
      kind = 23;
      shown = 0;
    } else if (action == 7) {
      kind = 15;
      shown = 0;
    } else {
      kind = useAlt ? altKinds[direction] : kinds[direction];
    }
    if (kind == -1) return;
    // A frame index past the sprite's own frame count falls back to 0.
    if (shown >= GameCanvas.spriteFrames[kind].length) shown = 0;
    if (this == GameCanvas.player) y += Math.min(GameCanvas.pushOffset, 0);
    GameCanvas.drawFrame(kind, shown, x, y, 0);
  }

  public int screenX() {
    return posX - GameCanvas.cameraX();
  }

  public int screenY() {
    return posY - GameCanvas.cameraY();
  }

  public boolean contains(int x, int y) {
    if (this == GameCanvas.player || type == 0 || health <= 0 || captured) return false;
    // The hit box is 20 pixels wide and reaches from 26 above to 2 below posY.
    return x >= posX - 10 && x <= posX + 10 && y >= posY - 26 && y <= posY + 2;
  }

  public boolean overlaps(Actor other) {
    return Math.abs(posX - other.posX) < 16 && Math.abs(posY - other.posY) < 24;
  }

  public boolean isCaptured() {
    return captured;
  }

  public boolean isFinished() {
    return health <= 0 || captured || (this == GameCanvas.duelActor && GameCanvas.opponentEnergy <= 0);
  }

  /** Fire with item 0, 1, 2 or 4 on this actor: acts on it and says whether the item is used up. */
  public boolean isUsable() {
    // The target types and non-hostile actors do not react to items.
    if (type == 3 || type == 5 || type == 8 || type == 9 || health <= 0 || captured || !hostile) return false;
    switch (GameCanvas.selectedItem) {
    case 0:
      // Item 0 stuns for 40 updates; item 4 stuns for 120.
      stunTime = 40;
      break;
    case 4:
      stunTime = 120;
      break;
    case 1:
      kill();
      break;
    case 2:
      captured = true;
      // Layer -1 matches no real layer, so the captured actor can no longer see or catch the
      // player.
      layer = -1;
      giveLoot(1);
      hint(17);
      break;
    default:
      return false;
    }
    alertness = 0;
    hint(14);
    return true;
  }

  public void kill() {
    health = 0;
    alertness = 0;
    action = -1;
    moving = false;
    target = null;
    layer = -1;
    giveLoot(0);
  }

  public void giveLoot(int category) {
    // The flag keeps loot and score to one payout, whether the actor was killed or captured.
    if (looted) return;
    looted = true;
    for (int i = 0; i < 7; i++) {
      // Counts are capped at 99 and stored as bytes.
      GameCanvas.itemCounts[i] = (byte) Math.min(99, GameCanvas.itemCounts[i] + loot[i]);
      GameCanvas.collectedCount += loot[i];
      loot[i] = 0;
    }
    GameCanvas.addScore(category, 10 + 5 * GameCanvas.difficulty);
  }

  public int scoreValue() {
    // Only living, uncaptured actors of types 2, 6 and 7 are worth points: 5 at difficulty 0 and
    // 10 at difficulty 1.
    if ((type == 2 || type == 6 || type == 7) && health > 0 && !captured) return 5 * (GameCanvas.difficulty + 1);
    return 0;
  }

  // the duel

  public void initFighter() {
    posY = 60;
    if (type == 10) {
      posX = 30;
    } else {
      posX = 98;
      attackRate = GameCanvas.duelActor != null ? GameCanvas.duelActor.attackRate : 2;
    }
    // -1 keeps setAction(2) from being skipped as a repeat of the current state.
    state = -1;
    setAction(2);
  }

  public static boolean oneShot(int action) {
    // These actions play their 3 frames once and then return to action 2.
    return action <= 1 || action == 6 || action == 9 || action == 10 || action == 11;
  }

  public void setAction(int newAction) {
    // Each fighter type owns a row of 12 actions, and a -1 kind means that type lacks the action.
    int row = (type - 10) * 12;
    if (newAction < 0 || newAction > 11 || GameCanvas.actionKinds[row + newAction] == -1) return;
    if (newAction == state && !oneShot(newAction)) return;
    state = newAction;
    spriteKind = GameCanvas.actionKinds[row + newAction];
    frameTicks = GameCanvas.actionTicks[row + newAction];
    frame = 0;
    animTicks = 0;
    hitDone = false;
    // Punches, kicks and throws record the time, which think uses to space out its throws.
    if (newAction <= 1 || newAction == 6) GameCanvas.lastShotTime = GameCanvas.screenTime;
  }

  public void updateFighter() {
    if (flashTime > 0) flashTime--;
    animTicks++;
    if (animTicks >= frameTicks) {
      animTicks = 0;
      frame++;
      if (frame >= 3) {
        frame = 0;
        // At the end of action 9, 6 updates of flashTime make damage ignore new hits, and
        // thinkTime 0 lets the opponent act at once.
        if (state == 9) {
          flashTime = 6;
          thinkTime = 0;
        }
        if (oneShot(state)) setAction(2);
      }
    }
    // The player fighter (type 10) faces right, and the opponent faces left.
    int forward = type == 10 ? 1 : -1;
    switch (state) {
    case 3:
      posX += 2 * forward;
      break;
    case 4:
      posX -= 2 * forward;
      break;
    case 9:
      posX -= forward;
      break;
    case 10:
      posX -= 5 * forward;
      break;
    case 11:
      posX += 5 * forward;
      break;
    default:
      break;
    }
    posX = Math.max(8, Math.min(120, posX));
    int overlap = -GameCanvas.fightDistance();
    // A negative fightDistance means the fighters overlap, so this one is pushed back by the
    // overlap.
    if (overlap > 0) posX -= overlap * forward;
  }

  public void fight(Actor other) {
    if (type == 10) {
      // The player escapes a duel with types 11 or 15 by backing (action 10) into the left edge.
      if (state == 10 && posX <= 8 && GameCanvas.duelActor != null && (other.type == 11 || other.type == 15)) GameCanvas.fightStopped = true;
    } else {
      think(other);
    }
    // Damage falls on frame 1 or later, and only once per blow.
    if (state <= 1 && !hitDone && frame >= 1) {
      hitDone = true;
      // the opponent may jump a kick as it comes (no opponent row has a duck for punches)
      if (type == 10 && state == 1 && !oneShot(other.state) && GameCanvas.randomBelow(10) < 3 + GameCanvas.difficulty) other.setAction(5);
      // A punch (0) is dodged by action 7 and a kick (1) by the jump (5); for example at
      // difficulty 0, the random jump above happens 30% of the time.
      boolean dodged = other.state == (state == 0 ? 7 : 5);
      // hitDamage holds two entries per fighter type, indexed by punch or kick.
      if (GameCanvas.fightDistance() < 6 && !dodged) damage(other, GameCanvas.hitDamage[(type - 10) * 2 + state]);
    }
  }

  public void think(Actor other) {
    // A running one-shot action is not interrupted, except 10 and 11.
    if (oneShot(state) && state < 10) return;
    // On difficulty above 0, opponents of types 11 and 15 give up at 4 energy or less and are
    // captured with their loot.
    if (GameCanvas.opponentEnergy <= 4 && GameCanvas.duelActor != null && GameCanvas.difficulty > 0 && (type == 11 || type == 15)) {
      GameCanvas.levelComplete = true;
      GameCanvas.duelActor.captured = true;
      GameCanvas.duelActor.layer = -1;
      GameCanvas.duelActor.giveLoot(1);
      return;
    }
    if (thinkTime-- > 0) return;
    // With attackRate 2 at difficulty 1, the next decision comes in 5 to 7 updates.
    thinkTime = 2 + attackRate * 2 - GameCanvas.difficulty + GameCanvas.randomBelow(3);
    int choice = GameCanvas.randomBelow(10);
    if (GameCanvas.fightDistance() >= 6) {
      if (choice < 2 && GameCanvas.screenTime - GameCanvas.lastShotTime > 10) {
        // Kind 1 is replaced by 0, so kind 0 comes up half the time.
        int kind = GameCanvas.randomBelow(4);
        GameCanvas.spawnProjectile(kind == 1 ? 0 : kind, 0, posX - 8, posY);
        setAction(6);
        GameCanvas.lastShotTime = GameCanvas.screenTime;
      } else {
        setAction(choice < 8 ? 3 : 2);
      }
    } else if (choice < 7) {
      // Even choices punch and odd ones kick; if the kick is missing, state stays above 1 and a
      // punch is used instead.
      setAction(choice & 1);
      if (state > 1) setAction(0);
    } else {
      setAction(choice < 9 ? 4 : 2);
    }
  }

  public static void damage(Actor fighter, int amount) {
    if (fighter.flashTime > 0) return;
    if (fighter == GameCanvas.fightPlayer) {
      GameCanvas.playerEnergy -= amount;
      // Action 9 is queued as the hit reaction for the fighter that took the damage.
      GameCanvas.queuedPlayerAction = 9;
    } else {
      GameCanvas.opponentEnergy -= amount;
      GameCanvas.queuedOpponentAction = 9;
    }
  }

  /** Kinds 0-3 fly, 4-7 are their bursts (columns of projectileKinds, row = the item's group). */
  public void setKind(int kind) {
    itemKind = kind;
    // A row of 8 per item group, with layer as the row.
    spriteKind = GameCanvas.projectileKinds[layer * 8 + kind];
    frameTicks = GameCanvas.projectileTicks[layer * 8 + kind];
    frame = 0;
    animTicks = 0;
  }

  public void updateItem() {
    if (action == -1) return;
    animTicks++;
    if (animTicks >= frameTicks) {
      animTicks = 0;
      frame++;
      // Flying frames alternate 0 and 1, while a burst plays 3 frames and then frees the item.
      if (bursting && frame >= 3) {
        free();
        return;
      }
      if (!bursting) frame %= 2;
    }
    if (bursting) return;
    posX += velocity;
    Actor facing = velocity > 0 ? GameCanvas.fightOpponent : GameCanvas.fightPlayer;
    // A defender punching (action 0) within 14 pixels sends the item back, only once since state
    // becomes 5.
    if (state != 5 && facing != null && facing.state == 0 && Math.abs(facing.posX - posX) < 14) {
      velocity = -velocity;
      state = 5;
    }
    if (posX < -8 || posX > 136) free();
  }

  public void hitTest(Actor fighter) {
    // Only an item flying toward the fighter can hit it, so a reflected item can hit its thrower.
    if (action == -1 || bursting || sign(fighter.posX - posX) != sign(velocity)) return;
    // A fighter in action 5 or 7 lets the item pass.
    if (Math.abs(fighter.posX - posX) > 8 || fighter.state == 5 || fighter.state == 7) return;
    damage(fighter, itemDamage[itemKind]);
    bursting = true;
    setKind(4 + itemKind);
  }

  public void free() {
    action = -1;
    bursting = false;
    GameCanvas.fightActors.removeElement(this);
  }
}
