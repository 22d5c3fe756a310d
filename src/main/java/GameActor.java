/*
 * Implements many kinds of world object as one sprite subclass whose type byte selects the
 * behaviour. init resets an object, readState and readTypeData fill per-type parameters from the
 * level stream, update sends each frame to a per-type routine, and setState with applyAnimation
 * turns a state number into an animation frame. Positions are fixed-point with 10 fractional bits
 * (worldX >> 10 is the pixel column), while hit, body, solid and confinement boxes are six-int
 * pixel rectangles whose slot 4 is -1 when unset. Objects interact only through Sprite2.world: its
 * entity, projectile and effect pools, the player, the camera and jumpToEntry. readState must
 * follow init, because it writes into the boxes init allocates.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameActor extends Sprite2 {
   /**
    * Selects the branch taken in init, readState, updateByType, setState and applyAnimation. Type
    * 0 is the object driven by key input, type 2 is what fireProjectile creates, type 3 is handled
    * by updateItem, and readState rewrites type 25 to 3 after reading its data.
    */
   byte type;
   boolean stopped;
   boolean paused;
   /**
    * Current state number. setState writes it and may chain: for types 0 and 1, state 2 costs one
    * health and becomes state 3 at zero. Some routines assign it directly so that neither the side
    * effects nor the animation change run.
    */
   byte state;
   int index;
   short health;
   short maxHealth;
   /**
    * Direction index used by step, directionTo and the frame arithmetic: 0 moves toward negative
    * y, 1 toward positive y, 2 toward negative x and 3 toward positive x.
    */
   byte facing;
   /**
    * Distance moved per step in 1/1024-pixel units. For example, a stored value of 100 read with
    * the player formula becomes (100*18 << 10) / 100 = 18432, which is 18 pixels.
    */
   int speed;
   /**
    * Pixel rectangle {x, y, w, h, flag, flag} that hits() tests against other objects' body boxes
    * and that hitBoxContains tests against positions. Slot 4 is -1 while no hit box is set. Warps
    * (type 6) store direction flags in slots 0-3 instead of a rectangle.
    */
   int[] hitBox;
   /**
    * Pixel rectangle in the same layout that other objects' hit boxes are tested against.
    * syncBoxes refills it from frame layout 1, or from the sequence bounds when the frame has no
    * such layout.
    */
   int[] bodyBox;
   /**
    * Solid box with eight slots. Slots 0-3 are the pixel rectangle and slot 4 is -1 when unset.
    * Slots 6 and 7 keep the offset from the position that syncBoxes and updateSolidBox add back.
    * move shortens steps so that two solid boxes of different types never overlap.
    */
   int[] attackBox;
   /**
    * Index of this object in Sprite2.world.entities. Teleporters hand it to the player, and
    * tryPlaceOrTake uses it to turn an entity id into a slot.
    */
   int slotId;
   /**
    * firstUpdate and initialized decide when syncBoxes stops re-reading the solid-box offsets.
    * Only objects that start with firstUpdate set (the player, in init) lock their offsets after
    * the first frame that has a solid layout. Other objects copy the offsets again on every sync.
    */
   boolean firstUpdate;
   boolean initialized;
   boolean active;
   boolean ignoreTerrain;
   boolean hasHitBox;
   boolean special;
   /**
    * syncOnce marks objects whose boxes need only one refresh: syncBoxes then sets synced, and
    * update stops calling syncBoxes for them.
    */
   boolean syncOnce;
   boolean synced;
   /**
    * Value handed to world.jumpToEntry by triggers, collectables, scrollers, doors and the
    * player's confirm key. Several of these checks skip it unless it is positive. The player's
    * copy is filled in by event zones.
    */
   int target;
   /**
    * Kind selector. For the player it cycles 0-3 through the unlocked slots. For projectiles it
    * chooses frames and which targets react. Type 7 objects open only to a shot of the same
    * variant.
    */
   int variant;
   /**
    * Milliseconds counted up toward a firing check. init starts it at 500, so a fresh player may
    * use the hold attack at once. The player stops adding to it once it reaches 2000, which is
    * also the flying auto-fire interval.
    */
   int cooldown;
   /**
    * Milliseconds a shooter or random hazard waits before acting. Type 22 draws a new one from
    * randomInt(0, 2000) every time setState puts it back in state 0.
    */
   int threshold;
   /**
    * Side of a projectile: 0 when fired by type 0, 1 otherwise. updateProjectile scans all
    * entities for group 0 and only the player slot for group 1, and it ignores targets whose type
    * equals the group.
    */
   byte group;
   int moved;
   /**
    * Travel limit in 1/1024-pixel units. For the player, init sets 63 << 10, which is 63 pixels,
    * as the dash length. For projectiles, 0 means the flight is not limited by distance.
    */
   int maxDistance;
   /**
    * Updates a new projectile sits still before moving. fireProjectile uses 2, except for enemy
    * shots with subMode 3, which start at once.
    */
   int waitFrames;
   /**
    * Code last passed to aimBurst or aimSpread. applyAnimation reads it to choose the frame of
    * variant 6 and 8 shots, and for variant 8 it rewrites the value into the range 0-7.
    */
   int lastAnimCode;
   boolean hasAction;
   /**
    * Collectable kind read from level data. collectItem switches on it, and applyAnimation uses it
    * to index world.itemAnimations, looping for kinds 5-14.
    */
   byte subType;
   boolean alwaysShow;
   int limitY;
   /**
    * Confinement rectangle. While slot 4 is not -1, move clamps the position so it cannot cross
    * the box edges. Lifts copy their body box into the player's, and chasers fill their own from
    * level data.
    */
   int[] interactBox;
   /**
    * Entity slot tied to this object, or -1 for none: the carried object for the player, the
    * object resting on a drop spot (type 8), the linked entity for a scroller.
    */
   int linkedIndex;
   /**
    * Set by a stop zone (type 12) once the player stands in it. While it is set, a direction press
    * in idle only turns the player instead of starting a walk. The end of the warp move clears it.
    */
   boolean visited;
   boolean turning;
   /**
    * Four weapon flags for the player. Slot 0 also gates the hold attack, and variant cycling
    * falls back to 0 when it reaches a locked slot.
    */
   boolean[] unlocked;
   /**
    * Position stored when a slide starts. exitTeleport returns here when the computed exit point
    * is on a slide tile.
    */
   int savedX;
   int savedY;
   /**
    * Distance per update while sliding (states 10 and 14), read as whole pixels before the shift,
    * so fractions of a pixel are dropped.
    */
   int moveRange;
   int stepSize;
   int teleporterSlot;
   boolean playerNear;
   /**
    * Item counts indexed by item number 0-9. collectItem raises them and useItem lowers them.
    */
   byte[] counts;
   /**
    * Ten inventory slots holding item numbers in pickup order, -1 when empty. addItemSlot never
    * stores the same item twice.
    */
   byte[] slots;
   /**
    * For the player, permission to start the hold attack; a rest point clears it while the player
    * faces up inside it. Falling rocks reuse it to remember that they have been on screen.
    */
   boolean canAct;
   boolean flying;
   int elapsed;
   boolean blinking;
   boolean blinkOn;
   /**
    * Flying ability level: 1 or more lets a held confirm key start state 5, and 2 or more lets a
    * double tap start the dashes in states 7 and 8.
    */
   byte flightLevel;
   /**
    * Distance per update of a flying dash. Dashes stop once moved reaches maxDistance.
    */
   int stepDistance;
   int itemIndex;
   int nextIndex;
   int baseFrame;
   int subMode;
   /**
    * Rectangles read by readFrames, partCount of them. senses recentres them on the position at
    * every call, and random hazards pick their spawn points inside rects[0].
    */
   int[][] rects;
   /**
    * Number of rectangles in rects (1 or 2). senses and the debug drawing loop over it.
    */
   byte partCount;
   int tick;
   int idleTime;
   int moveTime;
   int moveLimit;
   int moveStep;
   int[] offset;
   int repeatCount;
   byte phase;
   boolean alerted;
   byte countA;
   int[][] rectsA;
   byte countB;
   int[][] rectsB;
   int homeX;
   int homeY;
   int moveDX;
   int moveDY;
   byte hitCount;
   byte maxHits;
   boolean hasLeft;
   boolean hasRight;
   int animTimerA;
   int animTimerB;
   int rangeA;
   int rangeB;
   int[] boxLeft;
   int[] boxRight;
   int targetSlot;
   int[][] subBoxes;
   /**
    * Array of 17 ints for the boss and its shots. It holds timer and limit pairs in slots 0-5, the
    * low-health threshold in 6, the volley pattern in 7, durations and counters in 8-11, a
    * once-only flag in 12, shot speeds in 13-15 and the bob counter in 16.
    */
   int[] aiData;
   int reach;
   /**
    * On a warp, triggers it without a key press. On the player, set while a lift carries it;
    * updateWarp ignores the player while this flag is set.
    */
   boolean pushing;
   /**
    * Extra x movement per update in 1/1024-pixel units. Angled shots add it sideways after each
    * step, and scrollers use it with pushAmountY as their drift.
    */
   int pushAmount;
   int pushAmountY;
   int linkIdx;
   int range;
   boolean done;
   int dx;
   int dy;
   boolean flip;
   int distTravelled;
   /**
    * Set by applyAnimation for type 7, 8 and 11 objects when the sequence sits on a particular
    * frame. updateAnimatedDoor then advances to the next frame and loops it once the current
    * animation ends.
    */
   boolean pendingSound;
   short[] frames;
   /**
    * Frame counter for blinking in paint. Because the threshold is 1, the visibility flips on
    * every painted frame.
    */
   byte blinkTimer;

   GameActor() {
   }

   /**
    * Resets a pooled or freshly built object as the given type at pixel position (x, y) facing
    * side. New box arrays start with slot 4 = -1 so no box counts until syncBoxes or readState
    * fills it, and the link indices go to -1. Fields not assigned here keep their earlier values,
    * which is why fireProjectile clears pushAmount after calling it.
    */
   void init(byte type, int slot, byte side, int x, int y) {
      this.enabled = true;
      this.type = type;
      this.index = slot;
      this.setPosition(x, y);
      // On compact maps, every type except projectiles has its x scaled by viewWidth/176. For
      // example, viewWidth 240 turns pixel x 88 into 120.
      if (Sprite2.world.compactMaps && type != 2) {
         this.worldX = this.worldX * Sprite2.world.map.viewWidth / 176;
      }

      this.setFacing(side);
      this.hitBox = new int[6];
      this.bodyBox = new int[6];
      this.attackBox = new int[8];
      this.hitBox[4] = -1;
      this.bodyBox[4] = -1;
      this.cooldown = 500;
      this.target = -1;
      this.itemIndex = -1;
      this.subMode = -1;
      this.linkedIndex = -1;
      this.teleporterSlot = -1;
      this.nextIndex = -1;
      this.maxDistance = 0;
      switch(this.type) {
      // The player gets four fresh weapon flags, a new all-true visitedStages array in the world,
      // ten empty inventory slots, a 63-pixel dash limit, and firstUpdate, so the first sync with
      // a solid layout locks its solid-box offsets.
      case 0:
         this.unlocked = new boolean[4];
         this.interactBox = new int[6];
         this.interactBox[4] = -1;
         Sprite2.world.visitedStages = new boolean[4];

         for(int j = 0; j < 4; ++j) {
            Sprite2.world.visitedStages[j] = true;
         }

         this.counts = new byte[10];
         this.slots = new byte[10];

         for(byte idx = 0; idx < 10; ++idx) {
            this.slots[idx] = -1;
         }

         this.elapsed = 0;
         this.maxDistance = 63 << 10;
         this.canAct = true;
         this.firstUpdate = true;
         break;
      case 2:
         // Default projectile speed is 7741/1024, about 7.6 pixels per update. range is the margin
         // updateOnScreen passes to updateVisibility.
         this.speed = 7741;
         this.range = 15;
         // Shots need aiData once the boss is loaded, because spawnBossShot writes slots 7 and 15
         // of it. The boss's readTypeData sets altGraphics for this.
         if (Sprite2.world.altGraphics) {
            this.aiData = new int[17];
         }
         break;
      case 19:
      // Types 19 and 22 start disabled, so update skips them until another routine sets enabled.
      case 22:
         this.enabled = false;
         break;
      case 32:
         this.frames = new short[3];
         break;
      default:
         break;
      }

   }

   /**
    * Reads the per-type parameters that follow an object in the level stream as 16-bit values.
    * Distances are converted to 1/1024-pixel units, and box offsets are made absolute by adding
    * the current pixel position, so position and boxes must already be set. A read error is
    * printed and leaves the remaining fields unset. health is reset to maxHealth afterwards in
    * every case, including a null stream.
    */
   void readState(DataInputStream dis) {
      try {
         if (this.seq != null) {
            // Remembers the sequence's starting frame so that doors, switches and gates can add
            // their state to it. Type 10 may override it below.
            this.baseFrame = this.seq.index;
         }

         if (dis != null) {
            switch(this.type) {
            case 0:
               // Speed is scaled before truncation: 55 gives (55*18 << 10) / 100 = 10137, while
               // the moveRange formula below truncates first, giving 55*18/100 = 9, then 9 << 10 =
               // 9216.
               this.speed = (dis.readShort() * 18 << 10) / 100;
               this.maxHealth = dis.readShort();
               this.flying = dis.readShort() > 0;
               this.moveRange = (dis.readShort() * 18 / 100 << 10);
               this.stepSize = (dis.readShort() * 18 << 10) / 100;
               // A flying player starts with playerNear cleared, so its timed auto-fire waits
               // until playerNear is set.
               if (this.flying) {
                  this.playerNear = false;
               }

               this.flightLevel = (byte)dis.readShort();
               this.stepDistance = (dis.readShort() * 18 << 10) / 100;
               break;
            case 1:
               // A switch kind remembered by the world takes precedence over the stored subMode,
               // but the stored value is still consumed when it is not used.
               if (Sprite2.world.lastSwitchKind == -1) {
                  this.subMode = dis.readShort();
               } else {
                  this.subMode = Sprite2.world.lastSwitchKind;
               }

               this.readTypeData(dis);
               break;
            case 3:
               this.hasAction = dis.readShort() > 0;
               this.subType = (byte)dis.readShort();
               // An item with an action starts in state 2 at once, which makes it collectable
               // without first being broken.
               if (this.hasAction) {
                  this.setState(2);
               }

               // Only kinds 1, 2, 3 and 15, which are also the kinds collectItem follows with a
               // jumpToEntry call, carry an extra target value in the stream.
               if (this.subType == 1 || this.subType == 2 || this.subType == 3 || this.subType == 15) {
                  this.target = dis.readShort();
               }

               this.syncOnce = true;
               break;
            case 4:
               // Lift target y and speed are stored as whole pixels. ignoreTerrain makes canPass
               // accept every tile, so the lift is never stopped by the map.
               this.limitY = dis.readShort() << 10;
               this.speed = dis.readShort() << 10;
               this.ignoreTerrain = true;
               this.syncOnce = true;
               break;
            case 5:
            case 27:
            case 31:
            case 33: {
               this.setState(0);
               // For triggers, rest points and exits the x offset is rescaled on compact maps. The
               // absolute x is then clamped to at least 0, and the width is scaled by the same
               // viewWidth/176 ratio.
               int xx = dis.readShort();
               if (Sprite2.world.compactMaps) {
                  xx = xx * Sprite2.world.map.viewWidth / 176;
               }

               this.hitBox[0] = xx + (this.worldX >> 10);
               this.hitBox[1] = dis.readShort() + (this.worldY >> 10);
               this.hitBox[2] = dis.readShort();
               this.hitBox[3] = dis.readShort();
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.target = dis.readShort();
               if (Sprite2.world.compactMaps) {
                  if (this.hitBox[0] < 0) {
                     this.hitBox[0] = 0;
                  }

                  this.hitBox[2] = this.hitBox[2] * Sprite2.world.map.viewWidth / 176;
               }

               this.hasHitBox = true;
               this.syncOnce = true;
               break;
            }
            case 6: {
               short val = dis.readShort();
               // The first value is a bit set of allowed entry directions. Bit 8 goes to slot 0,
               // bit 4 to slot 1, bit 2 to slot 2 and bit 1 to slot 3, and updateWarp indexes them
               // by player facing. For example, 10 (8+2) allows facings 0 and 2.
               this.hitBox[0] = val & 8;
               this.hitBox[1] = val & 4;
               this.hitBox[2] = val & 2;
               this.hitBox[3] = val & 1;
               this.bodyBox[0] = dis.readShort() + (this.worldX >> 10);
               this.bodyBox[1] = dis.readShort() + (this.worldY >> 10);
               this.bodyBox[2] = dis.readShort();
               this.bodyBox[3] = dis.readShort();
               this.bodyBox[4] = 1;
               this.bodyBox[5] = 1;
               this.pushing = dis.readShort() > 0;
               this.syncOnce = true;
               break;
            }
            case 7:
               this.variant = dis.readShort();
               this.target = dis.readShort();
               break;
            case 8:
               this.target = dis.readShort();
               this.itemIndex = dis.readShort();
               this.nextIndex = dis.readShort();
               if (this.nextIndex >= 0) {
                  this.state = 1;
                  this.applyAnimation(this.state);
               }

               this.syncOnce = true;
               break;
            case 9:
               this.enabled = dis.readShort() > 0;
               this.syncBoxes();
               break;
            case 10: {
               // Switch frames start at a fixed offset chosen by the sequence kind, so a switch of
               // kind 1 or 2 does not use the stream's starting frame.
               if (this.seq.kind == 1) {
                  this.baseFrame = 14;
               } else if (this.seq.kind == 2) {
                  this.baseFrame = 22;
               }

               short val = dis.readShort();
               this.attackBox[0] = dis.readShort() + (this.worldX >> 10);
               this.attackBox[1] = dis.readShort() + (this.worldY >> 10);
               this.attackBox[2] = dis.readShort();
               this.attackBox[3] = dis.readShort();
               this.attackBox[4] = 2;
               this.attackBox[5] = 2;
               // flip is read before setState so that the first frame applyAnimation picks already
               // reflects it.
               this.flip = dis.readShort() > 0;
               this.setState(val);
               break;
            }
            case 11:
               this.setState(dis.readShort());
               this.attackBox[0] = dis.readShort() + (this.worldX >> 10);
               this.attackBox[1] = dis.readShort() + (this.worldY >> 10);
               this.attackBox[2] = dis.readShort();
               this.attackBox[3] = dis.readShort();
               this.attackBox[4] = 2;
               this.attackBox[5] = 2;
               break;
            case 13:
               this.target = dis.readShort();
               this.hitBox[0] = dis.readShort() + (this.worldX >> 10);
               this.hitBox[1] = dis.readShort() + (this.worldY >> 10);
               this.hitBox[2] = dis.readShort();
               this.hitBox[3] = dis.readShort();
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.hasHitBox = true;
               this.syncOnce = true;
               break;
            case 14:
               this.hitBox[0] = dis.readShort() + (this.worldX >> 10);
               this.hitBox[1] = dis.readShort() + (this.worldY >> 10);
               this.hitBox[2] = dis.readShort();
               this.hitBox[3] = dis.readShort();
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.hasHitBox = true;
               this.syncOnce = true;
               break;
            case 15: {
               // The state is assigned directly, so setState's reset of the player's confinement
               // box does not run here. A scroller in state 1 becomes the camera focus right after
               // its rectangle is read.
               this.state = (byte)(dis.readShort() == 1 ? 1 : 0);
               this.linkIdx = dis.readShort();
               this.hitBox[0] = Sprite2.world.viewX;
               this.hitBox[1] = Sprite2.world.viewY;
               this.hitBox[2] = Sprite2.world.map.viewWidth;
               this.hitBox[3] = Sprite2.world.map.viewHeight;
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.partCount = 1;
               this.readFrames(dis);
               if (this.state == 1) {
                  Sprite2.world.focusEntity = this;
               }

               // These four stream values are read and dropped, which keeps the fields after them
               // aligned.
               dis.readShort();
               dis.readShort();
               dis.readShort();
               dis.readShort();
               short val = dis.readShort();
               if (Sprite2.world.compactMaps) {
                  // With compact maps the horizontal drift is scaled by viewWidth/176. For
                  // example, 10 with viewWidth 240 gives 184320*240/176/100 = 2513 instead of
                  // 1843. The vertical drift is scaled by viewHeight/320 only when the view is
                  // shorter than 320.
                  this.pushAmount = (val * 18 << 10) * Sprite2.world.map.viewWidth / 176 / 100;
                  if (Sprite2.world.map.viewHeight < 320) {
                     this.pushAmountY = dis.readShort();
                     this.pushAmountY = (this.pushAmountY * 18 << 10) * Sprite2.world.map.viewHeight / 320 / 100;
                  } else {
                     this.pushAmountY = dis.readShort();
                     this.pushAmountY = (this.pushAmountY * 18 << 10) / 100;
                  }
               } else {
                  this.pushAmount = (val * 18 << 10) / 100;
                  this.pushAmountY = dis.readShort();
                  this.pushAmountY = (this.pushAmountY * 18 << 10) / 100;
               }

               this.target = dis.readShort();
               this.hasHitBox = true;
               // special makes move skip every collision test, so a scroller drifts straight
               // through terrain and solid objects.
               this.special = true;
               this.syncOnce = true;
               break;
            }
            case 16:
               this.hitBox[0] = dis.readShort() + (this.worldX >> 10);
               this.hitBox[1] = dis.readShort() + (this.worldY >> 10);
               this.hitBox[2] = dis.readShort();
               this.hitBox[3] = dis.readShort();
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.hasHitBox = true;
               break;
            case 18:
               this.attackBox[0] = dis.readShort() + (this.worldX >> 10);
               this.attackBox[1] = dis.readShort() + (this.worldY >> 10);
               this.attackBox[2] = dis.readShort();
               this.attackBox[3] = dis.readShort();
               this.attackBox[4] = 2;
               this.attackBox[5] = 2;
               this.active = true;
               this.syncOnce = true;
               break;
            case 19:
               // A checkpoint stores its respawn point in fixed point. updateCheckpoint copies it
               // into the world when the player enters the hit box.
               this.dx = dis.readShort() << 10;
               this.dy = dis.readShort() << 10;
               this.hitBox[0] = dis.readShort() + (this.worldX >> 10);
               this.hitBox[1] = dis.readShort() + (this.worldY >> 10);
               this.hitBox[2] = dis.readShort();
               this.hitBox[3] = dis.readShort();
               this.hitBox[4] = 0;
               this.hitBox[5] = 0;
               this.hasHitBox = true;
               break;
            case 21:
               this.setState(dis.readShort());
               this.attackBox[0] = dis.readShort() + (this.worldX >> 10);
               this.attackBox[1] = dis.readShort() + (this.worldY >> 10);
               this.attackBox[2] = dis.readShort();
               this.attackBox[3] = dis.readShort();
               this.attackBox[4] = 2;
               this.attackBox[5] = 2;
               this.active = true;
               this.syncOnce = true;
               this.nextIndex = dis.readShort();
               break;
            case 22:
               this.setState(0);
               this.partCount = 1;
               this.readFrames(dis);
               break;
            case 24:
               this.speed = (dis.readShort() * 18 << 10) / 100;
               // A trail starts in state 4, where it spawns effects, only when the flag is exactly
               // 1. The state is set directly without changing the animation.
               this.state = (byte)(dis.readShort() == 1 ? 4 : 0);
               break;
            case 25:
               // Type 25 is read as a collectable and then stored as type 3, so from here on it
               // updates, animates and is shot like any collectable. alwaysShow then stops shots
               // other than variant 3 from breaking it.
               this.type = 3;
               this.hasAction = dis.readShort() > 0;
               this.subType = (byte)dis.readShort();
               if (this.hasAction) {
                  this.setState(2);
               }

               this.alwaysShow = dis.readShort() > 0;
               this.nextIndex = dis.readShort();
               this.syncOnce = true;
               break;
            case 26:
               this.setState(dis.readShort());
               this.enabled = false;
               break;
            case 29:
               this.speed = (dis.readShort() * 18 << 10) / 100;
               break;
            default:
               break;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Runs whatever happened above, so objects without a stored health (maxHealth 0) end with
      // health 0.
      this.health = this.maxHealth;
   }

   /**
    * Disabled objects do nothing. While on screen, boxes are refreshed every frame, except for
    * syncOnce objects after their first refresh.
    */
   void update(int dt) {
      if (this.enabled) {
         if (this.onScreen && !this.synced) {
            this.syncBoxes();
         }

         this.updateByType(dt);
      }
   }

   private void updateByType(int dt) {
      // In free-move mode only the player is updated, and every other object is frozen.
      if (Sprite2.world.freeMove) {
         switch(this.type) {
         case 0:
            this.updatePlayer(dt);
            break;
         default:
            break;
         }
         return;
      }

      if (this.type == 8) {
         this.updateDropSpot(dt);
      }

      // A stopped object skips its per-type routine. Rest points use this to hold the player
      // still, and drop spots (type 8) set it after their one-time trigger.
      if (this.stopped) {
         return;
      }

      switch(this.type) {
      case 0:
         this.updatePlayer(dt);
         break;
      case 1:
         this.updateEnemy(dt);
         break;
      case 2:
         this.updateProjectile(dt);
         break;
      case 3:
         this.updateItem(dt);
         break;
      case 4:
         this.updateLift(dt);
         break;
      case 5:
      case 31:
         this.updateTrigger(dt);
         break;
      case 6:
         this.updateWarp(dt);
         break;
      case 7:
         this.updateAnimatedDoor(dt);
         break;
      case 9:
         this.updatePickup(dt);
         break;
      case 10:
         this.updateSwitch(dt);
         break;
      case 11:
         this.updateGate(dt);
         break;
      case 12:
         this.updateStopZone(dt);
         break;
      case 13:
         this.updateEventZone(dt);
         break;
      case 14:
         this.updateTeleporter(dt);
         break;
      case 15:
         this.updateScroller(dt);
         break;
      case 16:
         this.updateHazard(dt);
         break;
      case 19:
         this.updateCheckpoint(dt);
         break;
      case 21:
         this.updateBreakable(dt);
         break;
      case 22:
         this.updateRandomHazard(dt);
         break;
      case 23:
         this.updateEffect(dt);
         break;
      case 24:
         this.updateTrail(dt);
         break;
      case 26:
         this.updateOneShot(dt);
         break;
      case 27:
         this.updateRestPoint(dt);
         break;
      case 32:
         this.updateDecor(dt);
         break;
      case 33:
         this.updateExit(dt);
         break;
      default:
         break;
      }
   }

   /**
    * Runs the player's state machine once per frame: first the debug toggles, free movement, the
    * cooldown and blink timers and the flying auto-fire, then the handler for the current state.
    * The states seen here include 0 idle, 4 walking, 1 the hold attack, 5 the warp move, 6-9
    * picking up, dropping and carrying, 10 and 14 sliding, 11-13 teleport and pickup poses, 2 and
    * 15 damage, 3 death and 16 using a turret.
    */
   private void updatePlayer(int dt) {
      if (GameCanvas.debugKeys) {
         if (GameCanvas.isPressed(512)) {
            Sprite2.world.showBounds = !Sprite2.world.showBounds;
         }

         // Toggling free movement also refills health, and free movement itself ignores all
         // collision because move skips its tests.
         if (GameCanvas.isPressed(1024)) {
            Sprite2.world.freeMove = !Sprite2.world.freeMove;
            this.health = this.maxHealth;
         }

         if (GameCanvas.isPressed(8192)) {
            // Turning unlock-all on saves the four weapon flags into visitedStages and unlocks
            // everything. Turning it off restores the saved flags and resets the weapon to 0.
            if (Sprite2.world.unlockAll) {
               for(int k = 0; k < 4; ++k) {
                  this.unlocked[k] = Sprite2.world.visitedStages[k];
               }

               this.variant = 0;
            } else {
               for(int k = 0; k < 4; ++k) {
                  Sprite2.world.visitedStages[k] = this.unlocked[k];
                  this.unlocked[k] = true;
               }
            }

            Sprite2.world.unlockAll = !Sprite2.world.unlockAll;
         }
      }

      if (Sprite2.world.freeMove) {
         // Free movement uses twice the normal speed and returns before any state logic runs.
         if (GameCanvas.isHeld(64)) {
            this.setFacing(2);
            this.move(-(this.speed << 1), 0);
         } else if (GameCanvas.isHeld(32)) {
            this.setFacing(3);
            this.move(this.speed << 1, 0);
         } else if (GameCanvas.isHeld(256)) {
            this.setFacing(0);
            this.move(0, -(this.speed << 1));
         } else if (GameCanvas.isHeld(128)) {
            this.setFacing(1);
            this.move(0, this.speed << 1);
         }
         return;
      }

      // The counter stops once it reaches 2000, so it can end slightly above that. For example,
      // 1990 plus a 50 ms frame gives 2040.
      if (this.cooldown < 2000) {
         this.cooldown += dt;
      }

      // Blinking lasts 2000 ms; isInvulnerable returns true for the whole of that time.
      if (this.blinking) {
         if (this.elapsed < 2000) {
            this.elapsed += dt;
         } else {
            this.stopBlinking();
         }
      }

      int allowHold = 1;
      // A flying player fires on its own every 2000 ms while playerNear is set and it is not
      // invulnerable. If no projectile slot is free, that shot is skipped but the timer still
      // restarts.
      if (this.flying && !this.isInvulnerable() && this.playerNear && this.cooldown >= 2000) {
         this.cooldown = 0;
         int slot = Sprite2.world.findFreeProjectile();
         if (slot != -1) {
            this.fireProjectile(Sprite2.world.projectiles[slot]);
         }
      }

      switch(this.state) {
      case 0: {
         // Double taps start the flying dashes: key 64 starts state 7 and key 32 starts state 8.
         // Each returns at once so that the same frame does not also turn the player.
         if (this.flying && this.flightLevel >= 2) {
            if (GameCanvas.isDoubleTapped(64)) {
               this.setState(7);
               return;
            }

            if (GameCanvas.isDoubleTapped(32)) {
               this.setState(8);
               return;
            }
         }

         int turned = 0;
         if (GameCanvas.isPressed(64)) {
            this.setFacing(2);
            turned = 1;
         } else if (GameCanvas.isPressed(32)) {
            this.setFacing(3);
            turned = 1;
         } else if (GameCanvas.isPressed(256)) {
            this.setFacing(0);
            turned = 1;
         } else if (GameCanvas.isPressed(128)) {
            this.setFacing(1);
            turned = 1;
         } else if (GameCanvas.isPressed(1048576)) {
            ++this.variant;
            if (this.variant >= 4) {
               this.variant = 0;
            }

            if (!this.unlocked[this.variant]) {
               this.variant = 0;
            }
         } else if (GameCanvas.isPressed(16)) {
            // The confirm key is tried in priority order: a pending event-zone target, picking up
            // a carriable object, taking from a drop spot, then a turret control. Only the first
            // that applies runs.
            if (this.target > 0) {
               GameCanvas.scriptStep = 0;
               Sprite2.world.jumpToEntry(this.target);
               this.target = -1;
               // Clearing allowHold stops the same press from also starting the hold attack below.
               allowHold = 0;
            } else if (this.tryPickUp()) {
               this.setState(6);
               allowHold = 0;
            } else if (this.tryPlaceOrTake()) {
               this.setState(6);
               allowHold = 0;
            } else if (this.hasLeft || this.hasRight) {
               this.setState(16);
               allowHold = 0;
            }
         }

         // Holding confirm starts state 5 when flying with flightLevel 1 or more. On foot it
         // starts the attack in state 1, but only when a rest point has not disabled acting, the
         // cooldown has reached 500 ms and weapon slot 0 is unlocked.
         if (allowHold != 0 && GameCanvas.isHeld(16)) {
            if (this.flying) {
               if (this.flightLevel >= 1) {
                  this.setState(5);
               }
            } else if (this.canAct && this.cooldown >= 500 && this.unlocked[0]) {
               this.setState(1);
            }
         }

         // Outside a stop zone, a direction press starts walking at once. Inside one, it only
         // turns the player and restarts idle.
         if (turned != 0) {
            if (!this.visited) {
               this.setState(4);
               break;
            }

            this.setState(0);
         }
         break;
      }
      case 1:
         // While flying, state 1 lasts as long as confirm is held.
         if (this.flying) {
            if (!GameCanvas.isHeld(16)) {
               this.setState(6);
            }
            break;
         }

         // On foot, one projectile is fired on the first frame whose layout defines a hit box,
         // provided 500 ms have passed. The cooldown reset prevents a second shot in the same
         // swing.
         if (this.cooldown >= 500 && this.hitBox[4] != -1) {
            int slot = Sprite2.world.findFreeProjectile();
            if (slot != -1) {
               this.fireProjectile(Sprite2.world.projectiles[slot]);
               this.cooldown = 0;
            }
            break;
         }

         if (this.seq.isFinished()) {
            this.setState(0);
         }
         break;
      case 2:
         // After the damage animation the player returns to carrying or idle, depending on whether
         // something is carried, and blinks invulnerably for 2000 ms.
         if (this.seq.isFinished()) {
            if (Sprite2.world.getCarriedIndex() != -1) {
               this.setState(8);
            } else {
               this.setState(0);
            }

            this.blinking = true;
            this.elapsed = 0;
         }
         break;
      case 3:
         // The death message opens once the animation has ended or done was set by a failed
         // teleport, and input is disabled while it shows.
         if (!this.seq.isFinished() && !this.done) {
            break;
         }

         GameCanvas.messageLines[0] = Sprite.readString(570360407);
         GameCanvas.messageScale = 18;
         GameCanvas.messageScaleBase = 100;
         GameCanvas.changeState(31);
         GameCanvas.inputEnabled = false;
         GameCanvas.openMessage();
         break;
      case 4:
         if (this.flying && this.flightLevel >= 2) {
            if (GameCanvas.isDoubleTapped(64)) {
               this.setState(7);
               return;
            }

            if (GameCanvas.isDoubleTapped(32)) {
               this.setState(8);
               return;
            }
         }

         // A slide tile under the player takes over from walking, and the start position is stored
         // so exitTeleport can fall back to it.
         if (this.onSlideTile()) {
            this.setState(10);
            this.savedX = this.worldX;
            this.savedY = this.worldY;
            break;
         }

         if (GameCanvas.isHeld(64)) {
            this.setFacing(2);
            this.setState(4);
            // With a solid box, walking is kept inside the visible view by half the box width. For
            // example, viewX 100 and width 20 allow a step left only while worldX - speed > 110 <<
            // 10. Without a solid box, move alone decides.
            if (this.attackBox[4] != -1) {
               if (this.worldX - this.speed > Sprite2.world.viewX + (this.attackBox[2] >> 1) << 10) {
                  this.move(-this.speed, 0);
               }
               break;
            }

            this.move(-this.speed, 0);
            break;
         }

         if (GameCanvas.isHeld(32)) {
            this.setFacing(3);
            this.setState(4);
            if (this.attackBox[4] != -1) {
               if (this.worldX + this.speed < Sprite2.world.viewX + Sprite2.world.map.viewWidth - (this.attackBox[2] >> 1) << 10) {
                  this.move(this.speed, 0);
               }
               break;
            }

            this.move(this.speed, 0);
            break;
         }

         if (GameCanvas.isHeld(256)) {
            this.setFacing(0);
            this.setState(4);
            if (this.attackBox[4] != -1) {
               if (this.worldY - this.speed > Sprite2.world.viewY + (this.attackBox[3] >> 1) << 10) {
                  this.move(0, -this.speed);
               }
               break;
            }

            this.move(0, -this.speed);
            break;
         }

         if (GameCanvas.isHeld(128)) {
            this.setFacing(1);
            this.setState(4);
            if (this.attackBox[4] != -1) {
               if (this.worldY + this.speed < Sprite2.world.viewY + Sprite2.world.map.viewHeight - (this.attackBox[3] >> 1) << 10) {
                  this.move(0, this.speed);
               }
               break;
            }

            this.move(0, this.speed);
            break;
         }

         // With no direction held, walking ends in idle.
         this.setState(0);
         break;
      case 5:
         // When flying, this state is a charge animation that leads into the held state 1.
         if (this.flying) {
            if (this.seq.isFinished()) {
               this.setState(1);
            }
            break;
         }

         if (this.seq.isFinished()) {
            // At the end of the warp move the player is placed on the warp box edge for its
            // facing: the top for facings 0 and 1, the right edge for 2 and the left edge for 3.
            // Then the lift confinement is cleared, the stop-zone flag is reset and the camera
            // follows the player again.
            if (this.hitBox[4] != -1) {
               switch(this.facing) {
               case 0:
               case 1:
                  this.worldY = this.hitBox[1] << 10;
                  break;
               case 2:
                  this.worldX = this.hitBox[0] + this.hitBox[2] << 10;
                  break;
               case 3:
                  this.worldX = this.hitBox[0] << 10;
                  break;
               default:
                  break;
               }
            }

            this.syncBoxes();
            Sprite2.world.player.interactBox[4] = -1;
            this.visited = false;
            this.setState(0);
            Sprite2.world.followEntity(this, false);
            break;
         }

         // While the warp move runs, the camera scrolls by time. For example, a 50 ms frame moves
         // it 4410*50/100/700 = 3 pixels vertically or 3960*50/100/700 = 2 horizontally.
         switch(this.facing) {
         case 0:
            Sprite2.world.scrollY -= 4410 * dt / 100 / 700;
            break;
         case 1:
            Sprite2.world.scrollY += 4410 * dt / 100 / 700;
            break;
         case 2:
            Sprite2.world.scrollX -= 3960 * dt / 100 / 700;
            break;
         case 3:
            Sprite2.world.scrollX += 3960 * dt / 100 / 700;
            break;
         default:
            break;
         }
         break;
      case 6:
         if (this.flying) {
            if (this.seq.isFinished()) {
               this.setState(0);
            }
            break;
         }

         // On foot, the pickup animation always leads to carrying in state 8.
         if (this.seq.isFinished()) {
            this.setState(8);
         }
         break;
      case 7:
         // Flying dash toward negative x, limited by the view when a solid box exists. For
         // example, stepDistance 3686 against maxDistance 64512 ends after 18 updates.
         if (this.flying) {
            if (this.attackBox[4] != -1) {
               if (this.worldX - this.stepDistance > Sprite2.world.viewX + (this.attackBox[2] >> 1) << 10) {
                  this.move(-this.stepDistance, 0);
               }
            } else {
               this.move(-this.stepDistance, 0);
            }

            this.moved += this.stepDistance;
            if (this.moved >= this.maxDistance) {
               this.setState(0);
               this.moved = 0;
            }
            break;
         }

         // On foot, state 7 is the put-down animation. When it ends, dropCarried either places the
         // object on a drop spot or leaves it where placeCarried put it.
         if (this.seq.isFinished()) {
            this.dropCarried();
            this.setState(0);
         }
         break;
      case 8:
         if (this.flying) {
            if (this.attackBox[4] != -1) {
               if (this.worldX + this.stepDistance < Sprite2.world.viewX + Sprite2.world.map.viewWidth - (this.attackBox[2] >> 1) << 10) {
                  this.move(this.stepDistance, 0);
               }
            } else {
               this.move(this.stepDistance, 0);
            }

            this.moved += this.stepDistance;
            if (this.moved >= this.maxDistance) {
               this.setState(0);
               this.moved = 0;
            }
            break;
         }

         // While carrying, a direction press starts the carrying walk and confirm tries to put the
         // object down. State 7 starts only when placeCarried succeeds.
         if (GameCanvas.isPressed(64)) {
            this.setFacing(2);
            this.setState(9);
            break;
         }

         if (GameCanvas.isPressed(32)) {
            this.setFacing(3);
            this.setState(9);
            break;
         }

         if (GameCanvas.isPressed(256)) {
            this.setFacing(0);
            this.setState(9);
            break;
         }

         if (GameCanvas.isPressed(128)) {
            this.setFacing(1);
            this.setState(9);
            break;
         }

         if (GameCanvas.isPressed(16) && this.placeCarried()) {
            this.setState(7);
         }
         break;
      case 9:
         if (this.onSlideTile()) {
            this.setState(14);
            this.savedX = this.worldX;
            this.savedY = this.worldY;
            break;
         }

         // The carrying walk moves by stepSize. A slide tile switches to the carrying slide in
         // state 14, and releasing the keys returns to state 8.
         if (GameCanvas.isHeld(64)) {
            this.setFacing(2);
            this.setState(9);
            if (this.attackBox[4] != -1) {
               if (this.worldX - this.speed > Sprite2.world.viewX + (this.attackBox[2] >> 1) << 10) {
                  this.move(-this.stepSize, 0);
               }
               break;
            }

            this.move(-this.stepSize, 0);
            break;
         }

         if (GameCanvas.isHeld(32)) {
            this.setFacing(3);
            this.setState(9);
            if (this.attackBox[4] != -1) {
               if (this.worldX + this.speed < Sprite2.world.viewX + Sprite2.world.map.viewWidth - (this.attackBox[2] >> 1) << 10) {
                  this.move(this.stepSize, 0);
               }
               break;
            }

            this.move(this.stepSize, 0);
            break;
         }

         if (GameCanvas.isHeld(256)) {
            this.setFacing(0);
            this.setState(9);
            if (this.attackBox[4] != -1) {
               if (this.worldY - this.speed > Sprite2.world.viewY + (this.attackBox[3] >> 1) << 10) {
                  this.move(0, -this.stepSize);
               }
               break;
            }

            this.move(0, -this.stepSize);
            break;
         }

         if (GameCanvas.isHeld(128)) {
            this.setFacing(1);
            this.setState(9);
            if (this.attackBox[4] != -1) {
               if (this.worldY + this.speed < Sprite2.world.viewY + Sprite2.world.map.viewHeight - (this.attackBox[3] >> 1) << 10) {
                  this.move(0, this.stepSize);
               }
               break;
            }

            this.move(0, this.stepSize);
            break;
         }

         this.setState(8);
         break;
      case 10:
         // A slide continues by moveRange each update while the step succeeds and the player is
         // still on a slide tile. Otherwise it ends in idle, or in carrying for state 14.
         if (this.step(this.moveRange) && this.onSlideTile()) {
            break;
         }

         this.setState(0);
         break;
      case 11:
         if (this.seq.isFinished()) {
            // When the teleport animation ends, one health is taken. With health left, the player
            // reappears beside the teleporter in state 12; otherwise the player goes to death
            // state 3 and is hidden.
            if (--this.health > 0) {
               this.setState(12);
               this.exitTeleport();
               break;
            }

            this.setState(3);
            this.done = true;
            this.onScreen = false;
         }
         break;
      case 12:
         if (this.seq.isFinished()) {
            if (Sprite2.world.getCarriedIndex() != -1) {
               this.setState(8);
               break;
            }

            this.setState(0);
         }
         break;
      case 13:
         if (this.seq.isFinished()) {
            if (Sprite2.world.getCarriedIndex() != -1) {
               this.setState(8);
               break;
            }

            this.setState(0);
         }
         break;
      case 14:
         if (this.step(this.moveRange) && this.onSlideTile()) {
            break;
         }

         this.setState(8);
         break;
      case 15:
         if (this.seq.isFinished()) {
            if (Sprite2.world.getCarriedIndex() != -1) {
               this.setState(8);
            } else {
               this.setState(0);
            }

            // Damage in state 15 is applied when its animation ends rather than on entry. Unless
            // this kills the player, blinking starts afterwards.
            --this.health;
            if (this.health <= 0) {
               this.setState(3);
               break;
            }

            this.blinking = true;
            this.elapsed = 0;
         }
         break;
      case 16:
         // Once the turret at targetSlot has settled in state 5, each side the player was offered
         // is removed. Its part entity (id index+1 for left, index+2 for right) is disabled, and
         // the turret goes to state 7 if the other side remains or 8 if not.
         if (this.seq.isFinished() && Sprite2.world.entities[this.targetSlot].state == 5) {
            if (this.hasLeft) {
               this.hasLeft = false;
               Sprite2.world.entities[this.targetSlot].hasLeft = false;
               int partId = Sprite2.world.entities[this.targetSlot].index + 1;
               if (Sprite2.world.findEntityById(partId) != null) {
                  Sprite2.world.findEntityById(partId).enabled = false;
               }

               if (Sprite2.world.entities[this.targetSlot].hasRight) {
                  Sprite2.world.entities[this.targetSlot].setState(7);
               } else {
                  Sprite2.world.entities[this.targetSlot].setState(8);
               }
            }

            if (this.hasRight) {
               this.hasRight = false;
               int partId = Sprite2.world.entities[this.targetSlot].index + 2;
               if (Sprite2.world.findEntityById(partId) != null) {
                  Sprite2.world.findEntityById(partId).enabled = false;
               }

               Sprite2.world.entities[this.targetSlot].hasRight = false;
               if (Sprite2.world.entities[this.targetSlot].hasLeft) {
                  Sprite2.world.entities[this.targetSlot].setState(7);
               } else {
                  Sprite2.world.entities[this.targetSlot].setState(8);
               }
            }

            this.targetSlot = -1;
            this.setState(0);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Fills a pooled projectile from this object and returns it. The shot starts at the hit box's
    * right edge when facing 2 and at its left edge otherwise, at the top of the box, so the hit
    * box must already be set. A flying player's shots always travel in facing 0 as variant 5.
    */
   GameActor fireProjectile(GameActor shot) {
      if (this.type == 0) {
         shot.group = 0;
      } else {
         shot.group = 1;
      }

      int startX;
      if (this.facing == 2) {
         startX = this.hitBox[0] + this.hitBox[2];
      } else {
         startX = this.hitBox[0];
      }

      int startY = this.hitBox[1];
      if (this.type == 0 && this.flying) {
         shot.init((byte)2, -1, (byte)0, startX, startY);
      } else if (this.variant == 5) {
         shot.init((byte)2, -1, (byte)1, startX, startY);
      } else {
         shot.init((byte)2, -1, this.facing, startX, startY);
      }

      if (this.type == 0 && this.flying) {
         shot.variant = 5;
      } else {
         shot.variant = this.variant;
      }

      // Enemy shots with subMode 3 stop where the player is. maxDistance is the current gap along
      // the shot's axis, so a shot fired toward a player 40 pixels away ends after 40 << 10 units.
      if (shot.group == 1 && this.subMode == 3) {
         shot.waitFrames = 0;
         if (this.facing != 2 && this.facing != 3) {
            shot.maxDistance = Math.abs(shot.worldY - Sprite2.world.player.worldY);
         } else {
            shot.maxDistance = Math.abs(shot.worldX - Sprite2.world.player.worldX);
         }

         shot.moved = 0;
      } else {
         shot.waitFrames = 2;
      }

      shot.setState(0);
      shot.updateOnScreen();
      // init does not reset pushAmount, and a recycled slot may still carry sideways drift from an
      // earlier angled shot.
      shot.pushAmount = 0;
      return shot;
   }

   private void updatePickup(int dt) {
   }

   private void updateDropSpot(int dt) {
   }

   /**
    * Moves a shot, handles its impact animation and tests it against targets. State 0 flies and
    * state 1 plays the impact. Leaving the screen disables the shot without an impact, and a
    * variant 7 shot releases a volley when its impact ends.
    */
   private void updateProjectile(int dt) {
      switch(this.state) {
      case 0:
         if (this.waitFrames > 0) {
            --this.waitFrames;
            return;
         }

         // Variant 4 scales its speed so that the whole maxDistance takes about 1200 ms. For
         // example, maxDistance 61440 with a 40 ms frame gives 2048 per update.
         if (this.variant == 4) {
            this.speed = this.maxDistance * dt / 1200;
         }

         if (this.maxDistance > 0) {
            this.moved += this.speed;
            if (this.moved > this.maxDistance) {
               this.setState(1);
            }
         }

         // Terrain stops a shot through step or its sideways move. Either failure starts the
         // impact.
         if (!this.step(this.speed)) {
            this.setState(1);
         } else if (this.pushAmount != 0 && !this.move(this.pushAmount, 0)) {
            this.setState(1);
         }

         if (!this.onScreen) {
            this.enabled = false;
            this.moved = 0;
         }
         break;
      case 1:
         if (this.seq.isFinished() && this.enabled) {
            if (this.variant == 7) {
               int x = this.worldX >> 10;
               int y = this.worldY >> 10;
               this.fireVolley(this.aiData[7], x, y);
            }

            this.enabled = false;
            this.moved = 0;
         }
         break;
      default:
         break;
      }

      // Group 0 shots scan all entities and skip type 0. Group 1 shots test only the player slot
      // and skip type 1. Each shot ends at the first target it reacts to.
      if (this.hitBox[4] != -1 && this.enabled) {
         int first;
         int end;
         if (this.group == 0) {
            first = 0;
            end = Sprite2.world.entityCount;
         } else {
            first = Sprite2.world.playerIndex;
            end = first + 1;
         }

         for(; first < end; ++first) {
            if (Sprite2.world.entities[first] != null && Sprite2.world.entities[first].enabled && this.group != Sprite2.world.entities[first].type) {
               if (Sprite2.world.entities[first].type == 0) {
                  if (this.hits(Sprite2.world.entities[first])) {
                     Sprite2.world.entities[first].setState(2);
                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 1) {
                  // Enemies with subMode 4 or 7 react only to variant 1 shots. For other enemies
                  // any hit ends the shot, but a subMode 5 target takes no damage from it.
                  if (Sprite2.world.entities[first].subMode != 4 && Sprite2.world.entities[first].subMode != 7) {
                     if (this.hits(Sprite2.world.entities[first])) {
                        // The boss loses health directly rather than through setState. Its bar
                        // entity (id index+1) switches to frame state 1, and the boss enters phase
                        // 3 once health is at or below aiData[6]. At zero, the boss starts dying
                        // and the bar is hidden.
                        if (Sprite2.world.entities[first].subMode == 6) {
                           --Sprite2.world.entities[first].health;
                           short hp = Sprite2.world.entities[first].health;
                           int lowHp = Sprite2.world.entities[first].aiData[6];
                           int barId = Sprite2.world.entities[first].index + 1;
                           if (hp > 0) {
                              Sprite2.world.findEntityById(barId).enabled = true;
                              if (hp > lowHp) {
                                 Sprite2.world.findEntityById(barId).setState(0);
                              } else {
                                 Sprite2.world.findEntityById(barId).setState(1);
                                 Sprite2.world.entities[first].phase = 3;
                              }
                           } else {
                              Sprite2.world.entities[first].setState(3);
                              Sprite2.world.player.playerNear = false;
                              Sprite2.world.entities[first].moved = 0;
                              Sprite2.world.findEntityById(barId).enabled = false;
                              Sprite2.world.bossBarState = 0;
                           }
                        } else if (Sprite2.world.entities[first].subMode != 5) {
                           Sprite2.world.entities[first].setState(2);
                        }

                        this.setState(1);
                        return;
                     }
                  } else if (this.variant == 1 && this.hits(Sprite2.world.entities[first])) {
                     Sprite2.world.entities[first].setState(2);
                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 3) {
                  if (Sprite2.world.entities[first].state == 0 && this.hits(Sprite2.world.entities[first])) {
                     int breaks = 1;
                     // A collectable in state 0 breaks on any hit unless it has alwaysShow, which
                     // leaves only variant 3 able to break it. Either way the shot ends.
                     if (Sprite2.world.entities[first].alwaysShow && this.variant != 3) {
                        breaks = 0;
                     }

                     if (breaks != 0) {
                        Sprite2.world.entities[first].setState(1);
                     }

                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 7) {
                  if (Sprite2.world.entities[first].state == 0 && this.hits(Sprite2.world.entities[first])) {
                     if (this.variant == Sprite2.world.entities[first].variant) {
                        Sprite2.world.entities[first].setState(1);
                     }

                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 10) {
                  if (this.variant == 1 && Sprite2.world.entities[first].state == 1 && this.hits(Sprite2.world.entities[first])) {
                     Sprite2.world.entities[first].setState(3);
                     this.setState(1);
                     return;
                  }

                  // A variant 2 shot turns a resting switch to face the opposite of the shot's
                  // direction, but only when the switch lies on the same axis and does not touch
                  // the player. If the switch was not turned, the shot continues, though no later
                  // target is checked in this frame.
                  if (this.variant == 2 && Sprite2.world.entities[first].state == 0 && this.hits(Sprite2.world.entities[first]) && !Sprite2.world.entities[first].bodyTouches(Sprite2.world.player)) {
                     int turned = 0;
                     switch(this.facing) {
                     case 0:
                        if (Sprite2.world.entities[first].facing < 2) {
                           turned = 1;
                           Sprite2.world.entities[first].setFacing(1);
                        }
                        break;
                     case 1:
                        if (Sprite2.world.entities[first].facing < 2) {
                           turned = 1;
                           Sprite2.world.entities[first].setFacing(0);
                        }
                        break;
                     case 2:
                        if (Sprite2.world.entities[first].facing >= 2) {
                           turned = 1;
                           Sprite2.world.entities[first].setFacing(3);
                        }
                        break;
                     case 3:
                        if (Sprite2.world.entities[first].facing >= 2) {
                           turned = 1;
                           Sprite2.world.entities[first].setFacing(2);
                        }
                        break;
                     default:
                        break;
                     }

                     if (turned != 0) {
                        Sprite2.world.entities[first].setState(2);
                        this.setState(1);
                     }
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 21) {
                  if (Sprite2.world.entities[first].state == 0 && this.hits(Sprite2.world.entities[first])) {
                     if (this.variant == 3) {
                        Sprite2.world.entities[first].setState(1);
                     }

                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 11) {
                  // Gates absorb shots except in state 1. Objects of types 18 and 9 absorb any
                  // shot that touches them.
                  if (Sprite2.world.entities[first].state != 1 && this.hits(Sprite2.world.entities[first])) {
                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 18) {
                  if (this.hits(Sprite2.world.entities[first])) {
                     this.setState(1);
                     return;
                  }
               } else if (Sprite2.world.entities[first].type == 9 && this.hits(Sprite2.world.entities[first])) {
                  this.setState(1);
                  return;
               }
            }
         }
      }
   }

   /**
    * A gate's opening animation (state 2) ends in state 1, the only state in which setState makes
    * it non-solid. The closing animation (state 3) ends back in state 0.
    */
   void updateGate(int dt) {
      if (this.state == 2 && this.seq.isFinished()) {
         this.setState(1);
      } else if (this.state == 3 && this.seq.isFinished()) {
         this.setState(0);
      }
   }

   /**
    * Stores the state, runs the type's entry side effects and then picks the matching animation.
    * Re-entering state 2 for types 0 and 1 costs health every time, so callers rely on
    * isInvulnerable to avoid repeats.
    */
   void setState(int newState) {
      this.state = (byte)newState;
      switch(this.type) {
      case 0:
      case 1:
         switch(this.state) {
         case 2:
            --this.health;
            if (this.health <= 0) {
               this.setState(3);
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.state) {
         default:
            break;
         }
         break;
      case 3:
         switch(this.state) {
         default:
            break;
         }
         break;
      case 7:
      case 8:
         // Doors and drop spots run their effects only until they are stopped. A drop spot with a
         // positive id and no itemIndex stops itself after its first trigger, so later state
         // changes only animate.
         if (!this.stopped) {
            switch(this.state) {
            case 0:
               if (this.itemIndex > 0) {
                  Sprite2.world.jumpToEntry(this.itemIndex);
               }
               break;
            case 1:
               Sprite2.world.pushRecent(this);
               if (this.target > 0) {
                  Sprite2.world.jumpToEntry(this.target);
               }

               if (this.type == 8 && this.index > 0 && this.itemIndex < 0) {
                  this.stopped = true;
               }
               break;
            default:
               break;
            }
         }
         break;
      case 10:
         switch(this.state) {
         case 0:
            this.active = false;
            break;
         case 1:
            this.active = true;
            break;
         default:
            break;
         }
         break;
      case 11:
         this.active = this.state != 1;
         break;
      case 15:
         switch(this.state) {
         case 0:
            Sprite2.world.player.interactBox[4] = -1;
            break;
         default:
            break;
         }
         break;
      case 22:
         switch(this.state) {
         case 0:
            // Each time a random hazard returns to state 0 it gets a fresh random delay and its
            // timer is cleared.
            this.threshold = GameCanvas.randomInt(0, 2000);
            this.cooldown = 0;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Falling rocks (type 1, subMode 2) and type 20 keep their current animation through every
      // state change.
      if (this.seq != null && (this.type != 1 || this.subMode != 2) && this.type != 20) {
         this.applyAnimation(this.state);
      }
   }

   /**
    * Maps the current state, type and facing to a frame, looping flag and mirror transform. A
    * value of 99 means no change. It picks a base frame per type, expands it by facing for
    * directional types, applies special tables for the flying player, turret, boss and some shot
    * variants, and finally restarts the sequence only if something differs.
    */
   void applyAnimation(byte anim) {
      if (anim == 99) {
         return;
      }

      int frame = this.seq.index;
      boolean loop = false;
      int transform = 0;
      resolve: {
         switch(this.type) {
         case 0:
         case 1:
            switch(this.state) {
            case 0:
               frame = 0;
               loop = true;
               break;
            case 1:
               if (this.subMode == 0) {
                  loop = true;
               }
               frame = 1;
               break;
            case 2:
               frame = 2;
               break;
            case 3:
               frame = 3;
               break;
            case 4:
               frame = 4;
               loop = true;
               break;
            case 5:
               if (this.subMode == 7) {
                  loop = true;
                  frame = 4;
                  break;
               }
               frame = 5;
               break;
            case 6:
               frame = 6;
               break;
            case 7:
               frame = 7;
               if (this.flying) {
                  loop = true;
               }
               break;
            case 8:
               frame = 8;
               if (this.flying) {
                  loop = true;
               }
               break;
            case 9:
               frame = 9;
               loop = true;
               break;
            case 10:
               frame = 10;
               loop = true;
               break;
            case 11:
               frame = 11;
               break;
            case 12:
               frame = 12;
               break;
            case 13:
               frame = 13;
               break;
            case 14:
               if (this.type == 0 && !this.flying) {
                  loop = true;
               }
               frame = 14;
               break;
            case 15:
               frame = 15;
               break;
            case 16:
               frame = 16;
               break;
            default:
               break;
            }
            break resolve;
         case 2:
            switch(this.state) {
            case 0:
               if (this.variant == 5) {
                  frame = 0;
               } else {
                  frame = this.variant + 0;
               }
               if (this.variant != 4) {
                  loop = true;
               }
               break;
            case 1:
               if (this.variant == 5) {
                  frame = 1;
               } else if (!Sprite2.world.altGraphics) {
                  frame = this.variant + 5;
               } else {
                  frame = this.variant + 1;
               }
               loop = false;
               break;
            default:
               break;
            }
            break resolve;
         case 3:
            switch(this.state) {
            case 1:
               // A collectable being broken advances to the frame after its current one. A resting
               // collectable without an action takes its frame from world.itemAnimations.
               frame = this.seq.index + 1;
               break;
            case 2:
               if (!this.hasAction) {
                  frame = Sprite2.world.itemAnimations[this.subType];
               } else {
                  frame = this.seq.index;
               }
               if (this.subType >= 5 && this.subType <= 14) {
                  loop = true;
               }
               break;
            default:
               break;
            }
            break resolve;
         case 4:
            switch(this.state) {
            case 0:
            case 2:
            case 4:
               return;
            default:
               return;
            }
         case 6:
            break;
         case 7:
         case 8:
         case 11:
            // Doors, drop spots and gates use baseFrame plus the state number. For example, a
            // switch of kind 1 has baseFrame 14, so state 3 shows frame 17.
            frame = this.baseFrame + this.state;
            if (this.seq.kind == 2 && this.seq.index == 35 || this.seq.kind == 1 && this.seq.index == 27) {
               this.pendingSound = true;
            }
            break resolve;
         case 10:
            switch(this.state) {
            case 0:
               // Switch frames come in a vertical set for facings 0 and 1 and a horizontal set for
               // facings 2 and 3. flip chooses between the two variants of states 1 and 3, and
               // turning in state 2 sets flip for the next state.
               if (this.facing != 2 && this.facing != 3) {
                  frame = this.baseFrame + 0;
                  break;
               }
               frame = this.baseFrame + 5;
               break;
            case 1:
               if (this.facing != 2 && this.facing != 3) {
                  if (this.flip) {
                     frame = this.baseFrame + 1;
                     break;
                  }
                  frame = this.baseFrame + 9;
                  break;
               }
               if (this.flip) {
                  frame = this.baseFrame + 6;
                  break;
               }
               frame = this.baseFrame + 10;
               break;
            case 2:
               if (this.facing != 2 && this.facing != 3) {
                  if (this.facing == 0) {
                     frame = this.baseFrame + 3;
                  } else {
                     frame = this.baseFrame + 2;
                  }
               } else if (this.facing == 3) {
                  transform = Transition.TRANS_MIRROR;
                  frame = this.baseFrame + 7;
               } else {
                  frame = this.baseFrame + 7;
               }
               this.flip = true;
               break;
            case 3:
               if (this.facing != 2 && this.facing != 3) {
                  if (this.flip) {
                     frame = this.baseFrame + 4;
                     break;
                  }
                  frame = this.baseFrame + 11;
                  break;
               }
               if (this.flip) {
                  frame = this.baseFrame + 8;
                  break;
               }
               frame = this.baseFrame + 12;
               break;
            default:
               break;
            }
            break resolve;
         case 14:
            switch(this.state) {
            case 0:
               frame = this.baseFrame;
               break;
            case 1:
               frame = this.baseFrame + 1;
               break;
            default:
               break;
            }
            break resolve;
         case 21:
            if (this.state == 1) {
               frame = this.seq.index + 1;
            }
            break resolve;
         case 23:
            switch(this.state) {
            case 0:
               frame = 2;
               break;
            case 3:
               frame = 3;
               break;
            default:
               break;
            }
            break resolve;
         case 24:
            switch(this.state) {
            case 0:
               frame = 0;
               break;
            case 4:
               loop = true;
               frame = 1;
               break;
            default:
               break;
            }
            break resolve;
         case 27:
            // For type 27 objects, state 0 loops frame 0, state 1 loops frame 1, state 2 shows
            // frame 1 once, state 3 shows frame 0 once, and any other state keeps the current
            // frame.
            switch(this.state) {
            case 0:
               loop = true;
               break;
            case 1:
               loop = true;
            case 2:
               frame = 1;
               break resolve;
            case 3:
               break;
            default:
               break resolve;
            }
            frame = 0;
            break resolve;
         case 29:
            switch(this.state) {
            case 0:
               frame = 0;
               loop = true;
               break;
            case 4:
               frame = 1;
               loop = true;
               break;
            default:
               break;
            }
            break resolve;
         default:
            break resolve;
         }
         // Types 4 and 6 end here without any change to the sequence.
         return;
      }

      if (this.type == 0 && !this.flying || this.type == 1 || this.type == 2 || this.type == 24 || this.type == 23 || this.type == 29) {
         // Shooters, trails and effects have four frames per state, ordered by facing: frame =
         // state*4 + 1, 0, 2, 3 for facings 0-3. For example, state 4 facing 0 gives 17. The other
         // directional types have three per state and draw facing 2 as the mirrored facing-3
         // frame.
         if (this.type == 1 && this.subMode == 1 || this.type == 24 || this.type == 23) {
            frame *= 4;
            switch(this.facing) {
            case 0:
               ++frame;
               break;
            case 1:
               frame += 0;
               break;
            case 2:
               frame += 2;
               break;
            case 3:
               frame += 3;
               break;
            default:
               break;
            }
         } else {
            frame *= 3;
            switch(this.facing) {
            case 0:
               ++frame;
               break;
            case 1:
               frame += 0;
               break;
            case 2:
               transform = Transition.TRANS_MIRROR;
               frame += 2;
               break;
            case 3:
               frame += 2;
               break;
            default:
               break;
            }
         }
      }

      // A flying player ignores facing except in walking, where facings 0 and 1 share frame 0.
      if (this.type == 0 && this.flying) {
         loop = false;
         switch(this.state) {
         case 0:
            frame = 0;
            loop = true;
            break;
         case 1:
            frame = 4;
            loop = true;
            break;
         case 2:
            frame = 6;
            break;
         case 4:
            switch(this.facing) {
            case 0:
               frame = 0;
               break;
            case 1:
               frame = 0;
               break;
            case 2:
               frame = 1;
               break;
            case 3:
               frame = 2;
               break;
            default:
               break;
            }
            break;
         case 5:
            frame = 3;
            break;
         case 6:
            frame = 5;
            break;
         case 7:
            frame = 7;
            break;
         case 8:
            frame = 8;
            break;
         default:
            break;
         }
      } else if (this.type == 1 && this.subMode == 5) {
         loop = false;
         switch(this.state) {
         case 0:
            frame = 1;
            loop = false;
            break;
         case 5:
            frame = 5;
            loop = true;
            break;
         case 7:
            frame = 2;
            break;
         case 8:
            frame = 3;
            break;
         case 9:
            frame = 4;
            break;
         default:
            break;
         }

         // When a turret has lost one side, its frames shift to a second or third set: +12 while
         // only the left remains, +6 while only the right remains. For example, state 5 with only
         // the left part shows frame 17.
         if (!this.hasLeft || !this.hasRight) {
            if (this.hasLeft) {
               frame += 12;
            } else if (this.hasRight) {
               frame += 6;
            }
         }
      } else if (this.type == 1 && this.subMode == 6) {
         loop = false;
         switch(this.state) {
         case 0:
            frame = 0;
            break;
         case 1:
            frame = 2;
            break;
         case 2:
            frame = 5;
            break;
         case 3:
            frame = 7;
            break;
         case 6:
            frame = 1;
            break;
         case 7:
            frame = 3;
            loop = true;
            break;
         case 8:
            frame = 1;
            break;
         case 9:
            frame = 4;
            break;
         case 10:
            frame = 0;
            break;
         case 11:
            frame = 3;
            loop = true;
            break;
         case 12:
            frame = 0;
            break;
         case 13:
            frame = 0;
            break;
         default:
            break;
         }
      } else if (this.type == 26) {
         loop = false;
         switch(this.state) {
         case 0:
            frame = 0;
            break;
         case 1:
            frame = 1;
            loop = true;
            break;
         case 3:
            frame = 2;
            break;
         default:
            break;
         }
      } else if (this.type == 2 && this.variant == 7) {
         transform = 0;
         switch(this.state) {
         case 0:
            frame = 6;
            loop = true;
            break;
         case 1:
            frame = 7;
            loop = false;
            break;
         default:
            break;
         }
      } else if (this.type == 2 && this.variant == 6) {
         transform = 0;
         switch(this.state) {
         case 0:
            frame = 8;
            // Variant 6 shots use frame 8, or 9 or 10 for aim codes 5 and 3. The boss's larger
            // codes such as 158 and 203 keep frame 8.
            switch(this.lastAnimCode) {
            case 3:
               frame += 2;
               break;
            case 4:
               frame += 0;
               break;
            case 5:
               ++frame;
               break;
            default:
               break;
            }
            loop = true;
            break;
         case 1:
            frame = this.seq.index;
            loop = false;
            break;
         default:
            break;
         }
      } else if (this.type == 2 && this.variant == 8) {
         transform = 0;
         switch(this.state) {
         case 0: {
            int firstFrame = 11;
            // Variant 8 shots fold the larger aim codes back into 0-7 and store the result. For
            // example, code 158 becomes 3 and shows frame 14.
            switch(this.lastAnimCode) {
            case 0:
               this.lastAnimCode = 0;
               break;
            case 1:
            case 23:
            case 78:
               this.lastAnimCode = 1;
               break;
            case 2:
               this.lastAnimCode = 2;
               break;
            case 3:
            case 113:
            case 158:
               this.lastAnimCode = 3;
               break;
            case 4:
               this.lastAnimCode = 4;
               break;
            case 5:
            case 203:
            case 248:
               this.lastAnimCode = 5;
               break;
            case 6:
               this.lastAnimCode = 6;
               break;
            case 7:
            case 293:
            case 338:
               this.lastAnimCode = 7;
               break;
            default:
               break;
            }
            frame = firstFrame + this.lastAnimCode;
            loop = true;
            break;
         }
         case 1:
            frame = this.seq.index;
            loop = false;
            break;
         default:
            break;
         }
      }

      // Restarting only on a real change lets setState be called every frame with the same state
      // without resetting the animation.
      if (frame != this.seq.index || this.seq.transform != transform || this.seq.isLooping() != loop) {
         this.seq.setFrameAnim(frame, loop, transform);
      }
   }

   void paint(Graphics graphics) {
      if (this.enabled) {
         // While blinking, every other painted frame is skipped entirely. This includes the debug
         // boxes.
         if (this.blinking) {
            ++this.blinkTimer;
            if (this.blinkTimer >= 1) {
               this.blinkTimer = 0;
               this.blinkOn = !this.blinkOn;
            }

            if (this.blinkOn) {
               return;
            }
         }

         super.paint(graphics);
         // Debug bounds re-sync the boxes before drawing, so what is shown matches this frame's
         // position. Each kind of box is drawn in its own colour, and unset boxes are skipped by
         // drawBox.
         if (Sprite2.world.player != null && Sprite2.world.showBounds) {
            this.syncBoxes();
            graphics.setColor(16711935);
            graphics.drawRect((this.worldX >> 10) - Sprite2.world.viewX, (this.worldY >> 10) - Sprite2.world.viewY, 1, 1);
            this.drawBox(graphics, this.hitBox, 16711935);
            this.drawBox(graphics, this.attackBox, 65535);
            this.drawBox(graphics, this.interactBox, 16711680);
            this.drawBox(graphics, this.bodyBox, 255);
            if (this.rects != null) {
               this.drawBox(graphics, this.rects[0], 65280);
               if (this.partCount == 2) {
                  this.drawBox(graphics, this.rects[1], 65280);
               }
            }

            if (this.rectsA != null) {
               this.drawBox(graphics, this.rectsA[0], 0);
               if (this.countA == 2) {
                  this.drawBox(graphics, this.rectsA[1], 0);
               }
            }

            if (this.rectsB != null) {
               this.drawBox(graphics, this.rectsB[0], 15794175);
               if (this.countB == 2) {
                  this.drawBox(graphics, this.rectsB[1], 15794175);
               }
            }

            if (this.boxLeft != null) {
               this.drawBox(graphics, this.boxLeft, 16777215);
            }

            if (this.boxRight != null) {
               this.drawBox(graphics, this.boxRight, 16777215);
            }

            if (this.subBoxes != null) {
               for(int k = 0; k < 5; ++k) {
                  this.drawBox(graphics, this.subBoxes[k], 16711935);
               }
            }
         }
      }
   }

   /**
    * Drops the sequence and every box array. syncBoxes and the hit tests dereference these, so a
    * released object needs init and a new sequence before it is updated or painted again.
    */
   void release() {
      this.seq = null;
      this.hitBox = null;
      this.bodyBox = null;
      this.attackBox = null;
      this.interactBox = null;
      this.unlocked = null;
      this.counts = null;
      this.slots = null;
      this.rects = null;
      this.rectsA = null;
      this.rectsB = null;
      this.offset = null;
      this.boxLeft = null;
      this.boxRight = null;
      this.subBoxes = null;
   }

   /**
    * Shifts the position by the given deltas in 1/1024-pixel units and returns whether it moved.
    * In free movement, or for special objects, it moves without any test and without syncing
    * boxes. Otherwise it clamps to interactBox, checks the destination tile with canPass, shortens
    * the step against other solid boxes, and on success records moveDX/moveDY and re-syncs the
    * boxes.
    */
   boolean move(int deltaX, int deltaY) {
      if (!Sprite2.world.freeMove && !this.special) {
         if (this.interactBox != null && this.interactBox[4] != -1) {
            int nextX = this.worldX + deltaX;
            int nextY = this.worldY + deltaY;
            int right = this.interactBox[0] + this.interactBox[2] << 10;
            int left = this.interactBox[0] << 10;
            int bottom = this.interactBox[1] + this.interactBox[3] << 10;
            int top = this.interactBox[1] << 10;
            // The clamp applies only while the position is inside the box. For example, with the
            // right edge at 200 << 10, worldX 199 << 10 and deltaX 2048, the step is cut to 1024.
            // Standing exactly on the edge cuts it to 0, and the move fails.
            if (deltaX != 0) {
               if (this.worldX <= right && this.worldX >= left) {
                  if (nextX >= right) {
                     deltaX = right - this.worldX;
                  } else if (nextX <= left) {
                     deltaX = left - this.worldX;
                  }
               }

               if (deltaX == 0) {
                  return false;
               }
            }

            if (deltaY != 0) {
               if (this.worldY <= bottom && this.worldY >= top) {
                  if (nextY >= bottom) {
                     deltaY = bottom - this.worldY;
                  } else if (nextY <= top) {
                     deltaY = top - this.worldY;
                  }
               }

               if (deltaY == 0) {
                  return false;
               }
            }
         }

         boolean ok = true;
         // Each axis is tested at its new coordinate with the other axis unchanged, and ok keeps
         // the result of the last test made. Compact maps skip the tile test.
         if (!Sprite2.world.compactMaps) {
            if (deltaX != 0) {
               if (this.canPass(this.worldX + deltaX >> 10, this.worldY >> 10)) {
                  ok = true;
               } else {
                  ok = false;
               }
            }

            if (deltaY != 0) {
               if (this.canPass(this.worldX >> 10, this.worldY + deltaY >> 10)) {
                  ok = true;
               } else {
                  ok = false;
               }
            }
         }

         // The solid-box pass runs only for non-projectiles that are not flying and have their own
         // solid box, and only for steps of at least one whole pixel. Smaller steps pass straight
         // through it.
         if (ok && this.attackBox != null && this.attackBox[4] != -1 && this.type != 2 && !this.flying) {
            int pixels = Math.abs(deltaX) >> 10;
            if (deltaX != 0 && pixels != 0) {
               // The sub-pixel part of the position is added to the step's size before whole
               // pixels are counted. For example, a fraction of 900 and deltaX 1200 give 2100,
               // which is 2 pixels. The final step is rounded to whole pixels, 2048 here, so the
               // fraction is kept.
               if (deltaX < 0) {
                  deltaX -= this.fractionOf(this.worldX);
               } else {
                  deltaX += this.fractionOf(this.worldX);
               }

               int stepX = Math.abs(deltaX) >> 10;
               if (deltaX < 0) {
                  stepX = -stepX;
               }

               int back = 1;
               if (stepX > 0) {
                  back = -1;
               }

               int blocked = 0;
               int n = 0;
               // Active, enabled solid objects of other types are scanned in slot order. The first
               // one that overlaps at the trial offset pulls the step back one pixel at a time
               // until they no longer overlap. Once one has blocked, the shortened step is used
               // without checking later objects, and a step cut to zero fails the move.
               while(true) {
                  if (n < Sprite2.world.entityCount) {
                     if (Sprite2.world.entities[n] == null || !Sprite2.world.entities[n].enabled || !Sprite2.world.entities[n].active || this.type == Sprite2.world.entities[n].type) {
                        ++n;
                        continue;
                     }

                     for(int k = stepX; k != 0 && this.solidOverlapsAt(stepX, 0, Sprite2.world.entities[n]); k += back, stepX += back) {
                        blocked = 1;
                     }

                     if (blocked == 0) {
                        ++n;
                        continue;
                     }
                  }

                  if (stepX == 0) {
                     ok = false;
                     break;
                  }

                  if (stepX > 0) {
                     deltaX = stepX << 10;
                     break;
                  }

                  // For a negative step this equals stepX * 1024, giving a negative fixed-point
                  // delta.
                  deltaX = -(-stepX << 10);
                  break;
               }
            }

            int pixelsY = Math.abs(deltaY) >> 10;
            if (deltaY != 0 && pixelsY != 0) {
               if (deltaY < 0) {
                  deltaY -= this.fractionOf(this.worldY);
               } else {
                  deltaY += this.fractionOf(this.worldY);
               }

               int stepY = Math.abs(deltaY) >> 10;
               if (deltaY < 0) {
                  stepY = -stepY;
               }

               int back = 1;
               if (stepY > 0) {
                  back = -1;
               }

               int blocked = 0;
               int n = 0;
               while(true) {
                  if (n < Sprite2.world.entityCount) {
                     if (Sprite2.world.entities[n] == null || !Sprite2.world.entities[n].enabled || !Sprite2.world.entities[n].active || this.type == Sprite2.world.entities[n].type) {
                        ++n;
                        continue;
                     }

                     for(int k = stepY; k != 0 && this.solidOverlapsAt(0, stepY, Sprite2.world.entities[n]); k += back, stepY += back) {
                        blocked = 1;
                     }

                     if (blocked == 0) {
                        ++n;
                        continue;
                     }
                  }

                  if (stepY == 0) {
                     ok = false;
                     break;
                  }

                  if (stepY > 0) {
                     deltaY = stepY << 10;
                     break;
                  }

                  deltaY = -(-stepY << 10);
                  break;
               }
            }
         }

         if (ok) {
            this.moveDX = deltaX;
            this.moveDY = deltaY;
            this.worldX += deltaX;
            this.worldY += deltaY;
            this.syncBoxes();
         }

         return ok;
      }

      this.moveDX = deltaX;
      this.moveDY = deltaY;
      this.worldX += deltaX;
      this.worldY += deltaY;
      return true;
   }

   /**
    * turning is set only when the direction actually changes, so repeated calls with the same
    * direction clear it.
    */
   void setFacing(int dir) {
      if (this.facing != dir) {
         this.turning = true;
         this.facing = (byte)dir;
      } else {
         this.turning = false;
      }
   }

   /**
    * An invulnerable target is never hit, and both this hit box and the other's body box must be
    * set.
    */
   boolean hits(GameActor other) {
      boolean result = false;
      if (other.isInvulnerable()) {
         return false;
      }

      if (this.hitBox[4] != -1 && other.bodyBox[4] != -1) {
         result = this.overlaps(this.hitBox, other.bodyBox);
      }

      return result;
   }

   boolean bodyTouches(GameActor other) {
      if (this.bodyBox[4] != -1 && other.bodyBox[4] != -1) {
         return this.overlaps(this.bodyBox, other.bodyBox);
      }
      return false;
   }

   /**
    * Tests this body box against the other's solid box. Collectables use it to detect the player
    * walking onto them.
    */
   boolean bodyTouchesSolid(GameActor other) {
      if (this.bodyBox[4] != -1 && other.attackBox[4] != -1) {
         return this.overlaps(this.bodyBox, other.attackBox);
      }
      return false;
   }

   boolean overlaps(int[] first, int[] second) {
      return this.rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
   }

   /**
    * Offsets are in pixels and move only this object's solid box. move uses it to try shorter
    * steps.
    */
   boolean solidOverlapsAt(int offsetX, int offsetY, GameActor other) {
      if (this.attackBox[4] != -1 && other.attackBox[4] != -1) {
         return this.rectsOverlap(this.attackBox[0] + offsetX, this.attackBox[1] + offsetY, this.attackBox[2], this.attackBox[3], other.attackBox[0], other.attackBox[1], other.attackBox[2], other.attackBox[3]);
      }
      return false;
   }

   boolean bodyContains(GameActor other) {
      boolean result = false;
      if (this.bodyBox[4] != -1) {
         result = this.containsPoint(other.worldX >> 10, other.worldY >> 10, this.bodyBox);
      }
      return result;
   }

   // Checks the top-left, top-right and bottom-left corners of the rectangle against the body box.
   boolean bodyContainsRect(int[] rect) {
      int x = rect[0];
      int y = rect[1];
      int w = rect[2];
      int h = rect[3];
      if (!this.containsPoint(x, y, this.bodyBox)) {
         return false;
      }
      if (!this.containsPoint(x + w, y, this.bodyBox)) {
         return false;
      }
      if (!this.containsPoint(x, y + h, this.bodyBox)) {
         return false;
      }
      return true;
   }

   boolean hitBoxContains(GameActor other) {
      boolean result = false;
      if (this.hitBox[4] != -1) {
         result = this.containsPoint(other.worldX >> 10, other.worldY >> 10, this.hitBox);
      }
      return result;
   }

   /**
    * Treats the point as a zero-size rectangle, so a point on any edge, including x + w, counts as
    * inside.
    */
   boolean containsPoint(int x, int y, int[] rect) {
      return this.rectsOverlap(x, y, 0, 0, rect[0], rect[1], rect[2], rect[3]);
   }

   boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Edges are inclusive, so rectangles that only touch still overlap. For example, x 0 width
      // 10 and x 10 width 5 overlap.
      if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
         return true;
      }
      return false;
   }

   /**
    * Converts a pixel position to a cell of the active tile layer and clamps it to the grid, so
    * points off the map read the nearest edge cell. For example, with 16-pixel rows, y -20 gives
    * row -1, which becomes row 0.
    */
   int tileAt(int x, int y) {
      int row = y / Sprite2.tileLayer.cellHeights[Sprite2.tileLayer.activeLayer];
      int col = x / Sprite2.tileLayer.cellWidths[Sprite2.tileLayer.activeLayer];
      if (row < 0) {
         row = 0;
      }

      if (row >= Sprite2.tileLayer.tileRows[Sprite2.tileLayer.activeLayer]) {
         row = Sprite2.tileLayer.tileRows[Sprite2.tileLayer.activeLayer] - 1;
      }

      if (col < 0) {
         col = 0;
      }

      if (col >= Sprite2.tileLayer.tileColumns[Sprite2.tileLayer.activeLayer]) {
         col = Sprite2.tileLayer.tileColumns[Sprite2.tileLayer.activeLayer] - 1;
      }

      return Sprite2.tileLayer.tileIndices[Sprite2.tileLayer.activeLayer][row * Sprite2.tileLayer.tileColumns[Sprite2.tileLayer.activeLayer] + col];
   }

   /**
    * Rebuilds the boxes from the current frame's layouts, read from Transition.layout after each
    * successful setLayout. Layout 0 is the hit box, layouts 3-7 are the boss sub-boxes, layout 1
    * is the body box (falling back to the frame bounds) and layout 2 is the solid box. Objects
    * with hasHitBox keep the rectangle read from the stream when the frame has no hit layout.
    */
   void syncBoxes() {
      if (this.syncOnce) {
         this.synced = true;
      }

      if (this.seq.setLayout(0) != -1) {
         for(byte k = 2; k < 6; ++k) {
            this.hitBox[k] = Transition.layout[k];
         }

         this.hitBox[0] = (this.worldX >> 10) + Transition.layout[0];
         this.hitBox[1] = (this.worldY >> 10) + Transition.layout[1];
      } else if (!this.hasHitBox) {
         this.hitBox[4] = -1;
      }

      if (this.subBoxes != null) {
         for(byte part = 0; part < 5; ++part) {
            if (this.seq.setLayout(3 + part) != -1) {
               for(byte k = 2; k < 6; ++k) {
                  this.subBoxes[part][k] = Transition.layout[k];
               }

               this.subBoxes[part][0] = (this.worldX >> 10) + Transition.layout[0];
               this.subBoxes[part][1] = (this.worldY >> 10) + Transition.layout[1];
            } else if (!this.hasHitBox) {
               this.subBoxes[part][4] = -1;
            }
         }
      }

      if (this.seq.setLayout(1) != -1) {
         for(byte k = 0; k < 6; ++k) {
            this.bodyBox[k] = Transition.layout[k];
         }

         this.bodyBox[0] = (this.worldX >> 10) + Transition.layout[0];
         this.bodyBox[1] = (this.worldY >> 10) + Transition.layout[1];
      } else {
         // Warps keep the body box read from the stream when the frame has none. This return also
         // skips the solid-box update below.
         if (this.type == 6) {
            return;
         }

         this.seq.loadBounds();
         this.bodyBox[0] = (this.worldX >> 10) + Transition.bounds[0];
         this.bodyBox[1] = (this.worldY >> 10) + Transition.bounds[1];
         this.bodyBox[2] = Transition.bounds[4];
         this.bodyBox[3] = Transition.bounds[5];
         this.bodyBox[4] = 1;
         this.bodyBox[5] = 1;
      }

      if (this.seq.setLayout(2) != -1) {
         // Until initialized is set, the solid-box offsets and size are re-read from every frame.
         // After that only the position moves the box.
         if (!this.initialized) {
            this.attackBox[6] = Transition.layout[0];
            this.attackBox[7] = Transition.layout[1];
            this.attackBox[2] = Transition.layout[2];
            this.attackBox[3] = Transition.layout[3];
         }

         if (this.firstUpdate) {
            this.firstUpdate = false;
            this.initialized = true;
         }

         this.attackBox[0] = (this.worldX >> 10) + this.attackBox[6];
         this.attackBox[1] = (this.worldY >> 10) + this.attackBox[7];
         this.attackBox[4] = 2;
         this.attackBox[5] = 2;
         this.active = true;
      }
   }

   private void updateEnemy(int dt) {
      // Enemy behaviour depends on subMode: 0 chasers, 1 shooters, 2 falling rocks, 4 and 7 idle,
      // 5 turrets, 6 the boss. subMode 3 has no per-frame routine here.
      switch(this.subMode) {
      case 0:
         this.updateChaser(dt);
         break;
      case 1:
         this.updateShooter(dt);
         break;
      case 2:
         this.updateFallingRock(dt);
         break;
      case 4:
      case 7:
         this.updateIdle(dt);
         break;
      case 5:
         this.updateTurret(dt);
         break;
      case 6:
         this.updateBoss(dt);
         break;
      default:
         break;
      }
   }

   private void updateItem(int dt) {
      switch(this.state) {
      case 1:
         // When the breaking animation ends, an item with a kind stays as a collectable in state 2
         // with its solid box cleared. One without a kind (-1) disappears. Either way the entity
         // named by nextIndex is enabled.
         if (this.seq.isFinished()) {
            if (this.subType != -1) {
               this.setState(2);
               this.attackBox[4] = -1;
            } else {
               this.enabled = false;
            }

            if (this.nextIndex != -1) {
               Sprite2.world.findEntityById(this.nextIndex).enabled = true;
            }
         }
         break;
      case 2:
         // Collection needs the item's body to touch the player's solid box while the player is
         // not in the warp move.
         if (this.bodyTouchesSolid(Sprite2.world.player) && Sprite2.world.player.state != 5 && this.collectItem()) {
            this.enabled = false;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Applies a collectable's effect to the player and always reports success. Kind 0 heals one
    * point up to the maximum; kinds 1-3 and 15 unlock weapon slots 1-3 and 0 and may call
    * jumpToEntry; kind 4 raises the maximum and refills health; kinds 5-14 add one of items 0-9 to
    * the inventory.
    */
   boolean collectItem() {
      switch(this.subType) {
      case 0:
         if (Sprite2.world.player.health < Sprite2.world.player.maxHealth) {
            ++Sprite2.world.player.health;
         }
         break;
      case 1:
         Sprite2.world.player.unlocked[1] = true;
         if (this.target > 0) {
            Sprite2.world.jumpToEntry(this.target);
         }
         break;
      case 2:
         Sprite2.world.player.unlocked[2] = true;
         if (this.target > 0) {
            Sprite2.world.jumpToEntry(this.target);
         }
         break;
      case 3:
         Sprite2.world.player.unlocked[3] = true;
         if (this.target > 0) {
            Sprite2.world.jumpToEntry(this.target);
         }
         break;
      case 4:
         // The health before the increase is stored in the world before the maximum grows by one
         // and health is filled to it.
         Sprite2.world.previousHealth = (byte)Sprite2.world.player.health;
         ++Sprite2.world.player.maxHealth;
         Sprite2.world.player.health = Sprite2.world.player.maxHealth;
         Sprite2.world.player.setState(13);
         break;
      case 5:
         ++Sprite2.world.player.counts[0];
         Sprite2.world.player.addItemSlot((byte)0);
         break;
      case 6:
         ++Sprite2.world.player.counts[1];
         Sprite2.world.player.addItemSlot((byte)1);
         break;
      case 7:
         ++Sprite2.world.player.counts[2];
         Sprite2.world.player.addItemSlot((byte)2);
         break;
      case 8:
         ++Sprite2.world.player.counts[3];
         Sprite2.world.player.addItemSlot((byte)3);
         break;
      case 9:
         ++Sprite2.world.player.counts[4];
         Sprite2.world.player.addItemSlot((byte)4);
         break;
      case 10:
         ++Sprite2.world.player.counts[5];
         Sprite2.world.player.addItemSlot((byte)5);
         break;
      case 11:
         ++Sprite2.world.player.counts[6];
         Sprite2.world.player.addItemSlot((byte)6);
         break;
      case 12:
         ++Sprite2.world.player.counts[7];
         Sprite2.world.player.addItemSlot((byte)7);
         break;
      case 13:
         ++Sprite2.world.player.counts[8];
         Sprite2.world.player.addItemSlot((byte)8);
         break;
      case 14:
         ++Sprite2.world.player.counts[9];
         Sprite2.world.player.addItemSlot((byte)9);
         break;
      case 15:
         Sprite2.world.player.unlocked[0] = true;
         if (this.target > 0) {
            Sprite2.world.jumpToEntry(this.target);
         }
         break;
      default:
         break;
      }

      Sprite2.world.player.setState(13);
      return true;
   }

   /**
    * Moves a lift vertically toward limitY while carrying the player. State 0 waits for the player
    * to step on, state 4 moves, and state 2 holds after a collectable blocked the way.
    */
   void updateLift(int dt) {
      int y = this.worldY;
      switch(this.state) {
      case 0:
         if (this.bodyTouches(Sprite2.world.player)) {
            Sprite2.world.player.setInteractBox(this.bodyBox);
            // When the player steps on and the lift is not at its target, enabled warps near the
            // lift are disabled. The test area spans two lift widths to each side, five widths in
            // total. The lift then starts moving.
            if (y != this.limitY) {
               for(int n = 0; n < Sprite2.world.entityCount; ++n) {
                  if (Sprite2.world.entities[n] != null && Sprite2.world.entities[n].enabled && Sprite2.world.entities[n].type == 6) {
                     int left = this.bodyBox[0] - (this.bodyBox[2] << 1);
                     int width = (this.bodyBox[2] << 2) + this.bodyBox[2];
                     if (this.rectsOverlap(left, this.bodyBox[1], width, this.bodyBox[3], Sprite2.world.entities[n].bodyBox[0], Sprite2.world.entities[n].bodyBox[1], Sprite2.world.entities[n].bodyBox[2],
                           Sprite2.world.entities[n].bodyBox[3])) {
                        Sprite2.world.entities[n].enabled = false;
                     }
                  }
               }

               this.setState(4);
            }
         }
         break;
      case 2:
         if (this.bodyTouches(Sprite2.world.player) && Sprite2.world.player.state != 2) {
            this.setState(4);
         }
         break;
      case 4: {
         int blocked = 0;
         for(int n = 0; n < Sprite2.world.entityCount; ++n) {
            // A resting collectable touching the lift breaks, and the lift stops in state 2. A
            // player on board is damaged.
            if (Sprite2.world.entities[n].type == 3 && Sprite2.world.entities[n].state == 0 && this.bodyTouches(Sprite2.world.entities[n])) {
               Sprite2.world.entities[n].setState(1);
               this.setState(2);
               blocked = 1;
               break;
            }
         }

         if (blocked != 0) {
            if (this.bodyTouches(Sprite2.world.player)) {
               Sprite2.world.player.setState(2);
            }
            return;
         }

         // Each update moves the lift and the player by speed without passing limitY. For example,
         // y 98, limit 100 and speed 4 pixels give a 2-pixel step. pushing keeps warps from firing
         // while riding.
         if (y < this.limitY) {
            int stepY = this.speed;
            if (y + stepY > this.limitY) {
               stepY = this.limitY - y;
            }

            this.move(0, stepY);
            Sprite2.world.player.move(0, stepY);
            Sprite2.world.player.setInteractBox(this.bodyBox);
            Sprite2.world.player.pushing = true;
            break;
         }

         if (y > this.limitY) {
            int stepY = -this.speed;
            if (y + stepY < this.limitY) {
               stepY = this.limitY - y;
            }

            this.move(0, stepY);
            Sprite2.world.player.move(0, stepY);
            Sprite2.world.player.setInteractBox(this.bodyBox);
            Sprite2.world.player.pushing = true;
            break;
         }

         // Arriving at limitY releases the player's pushing flag and returns the lift to waiting.
         Sprite2.world.player.pushing = false;
         this.setState(0);
         break;
      }
      default:
         break;
      }
   }

   void updateWarp(int dt) {
      // A warp reacts only to an idle or walking player whose position lies in its body box and
      // who is not riding a lift. The direction flag for the player's facing must be set. Pushing
      // warps fire at once; the others need a press in the facing direction.
      if ((Sprite2.world.player.state == 0 || Sprite2.world.player.state == 4) && this.bodyContains(Sprite2.world.player) && !Sprite2.world.player.pushing) {
         int dir = -1;
         if (GameCanvas.isPressed(64)) {
            dir = 2;
         } else if (GameCanvas.isPressed(32)) {
            dir = 3;
         } else if (GameCanvas.isPressed(256)) {
            dir = 0;
         } else if (GameCanvas.isPressed(128)) {
            dir = 1;
         }

         if (this.hitBox[Sprite2.world.player.facing] > 0) {
            if (this.pushing) {
               // The player is moved to the warp's position and starts the warp move in state 5,
               // with the camera released until that move ends.
               Sprite2.world.player.worldX = this.worldX;
               Sprite2.world.player.worldY = this.worldY;
               Sprite2.world.player.setState(5);
               Sprite2.world.followEntity(null, true);
            } else if (dir == Sprite2.world.player.facing) {
               Sprite2.world.player.worldX = this.worldX;
               Sprite2.world.player.worldY = this.worldY;
               Sprite2.world.player.setState(5);
               Sprite2.world.followEntity(null, true);
            }
         }
      }
   }

   /**
    * Fires once when the player enters the hit box; state is assigned directly so the animation is
    * untouched. Type 31 re-arms when the player leaves, while type 5 stays spent.
    */
   void updateTrigger(int dt) {
      if (this.state == 0 && this.hitBoxContains(Sprite2.world.player)) {
         this.state = 1;
         Sprite2.world.jumpToEntry(this.target);
      }

      if (this.type == 31 && !this.hitBoxContains(Sprite2.world.player)) {
         this.state = 0;
      }
   }

   /**
    * Works in stages. In state 0, facing up inside the box disables the player's attack, and
    * confirm then heals, freezes the player and plays the rest animation. State 2 opens the text.
    * State 1 saves. State 3 waits for the text to be advanced, then calls jumpToEntry with the
    * target and releases the player.
    */
   void updateRestPoint(int dt) {
      if (this.state == 0) {
         if (this.hitBoxContains(Sprite2.world.player)) {
            if (Sprite2.world.player.facing == 0) {
               Sprite2.world.player.canAct = false;
               if (GameCanvas.isPressed(16)) {
                  Sprite2.world.player.health = Sprite2.world.player.maxHealth;
                  Sprite2.world.player.setState(13);
                  this.setState(2);
                  Sprite2.world.player.stopped = true;
               }
            } else {
               Sprite2.world.player.canAct = true;
            }
         }
      } else if (this.state == 2) {
         if (this.seq.isFinished()) {
            Sprite2.world.player.stopBlinking();
            Sprite2.world.openText(570360409);
            this.setState(1);
         }
      } else if (this.state == 1) {
         this.setState(0);
         // The player is unfrozen only for the save call and frozen again right after it, so the
         // stored state does not have the player stopped.
         Sprite2.world.player.stopped = false;
         Sprite2.world.saveState();
         Sprite2.world.player.stopped = true;
         this.setState(3);
      } else if (this.state == 3 && this.seq.isFinished() && Sprite2.world.advanceText()) {
         if (this.target >= 0) {
            Sprite2.world.jumpToEntry(this.target);
         }

         Sprite2.world.closeText();
         Sprite2.world.player.canAct = true;
         Sprite2.world.player.stopped = false;
         this.setState(0);
      }
   }

   void updateExit(int dt) {
      if (this.state == 0 && this.hitBoxContains(Sprite2.world.player)) {
         this.setState(1);
         Sprite2.world.saveState();
      }
   }

   /**
    * Copies all six slots, including the flag, so the player becomes confined exactly when the
    * source box is set.
    */
   void setInteractBox(int[] box) {
      for(byte k = 0; k < 6; ++k) {
         this.interactBox[k] = box[k];
      }
   }

   /**
    * Picks up the first enabled carriable object (type 9) that touches the player's body in the
    * direction the player faces. It is hidden and recorded as carried by slot.
    */
   boolean tryPickUp() {
      for(int n = 0; n < Sprite2.world.entityCount; ++n) {
         if (Sprite2.world.entities[n] != null && Sprite2.world.entities[n].enabled && Sprite2.world.entities[n].type == 9 && this.bodyTouches(Sprite2.world.entities[n]) && this.directionTo(Sprite2.world.entities[n]) == this.facing) {
            Sprite2.world.entities[n].enabled = false;
            this.linkedIndex = n;
            Sprite2.world.setCarriedIndex(this.linkedIndex);
            return true;
         }
      }
      return false;
   }

   /**
    * Serves both directions of the drop-spot exchange. While the player is in state 7, the first
    * idle drop spot holding a link receives the carried object and triggers. Otherwise, the first
    * drop spot whose body contains the player's solid box hands back its object, or its nextIndex
    * entity, if it is in state 1.
    */
   boolean tryPlaceOrTake() {
      for(int n = 0; n < Sprite2.world.entityCount; ++n) {
         if (Sprite2.world.entities[n] != null && Sprite2.world.entities[n].enabled && Sprite2.world.entities[n].type == 8) {
            if (this.state == 7) {
               // placeCarried links the spot beforehand. Here the object is moved onto the spot,
               // hidden, and the spot enters state 1, which runs its target through setState.
               if (Sprite2.world.entities[n].state == 0 && Sprite2.world.entities[n].linkedIndex != -1) {
                  Sprite2.world.entities[this.linkedIndex].worldX = Sprite2.world.entities[n].worldX;
                  Sprite2.world.entities[this.linkedIndex].worldY = Sprite2.world.entities[n].worldY;
                  Sprite2.world.entities[this.linkedIndex].enabled = false;
                  Sprite2.world.entities[n].setState(1);
                  Sprite2.world.entities[n].linkedIndex = this.linkedIndex;
                  this.linkedIndex = -1;
                  Sprite2.world.setCarriedIndex(this.linkedIndex);
                  return true;
               }
            } else if (Sprite2.world.entities[n].bodyContainsRect(this.attackBox)) {
               if (Sprite2.world.entities[n].state == 1) {
                  Sprite2.world.entities[n].setState(0);
                  if (Sprite2.world.entities[n].linkedIndex != -1) {
                     this.linkedIndex = Sprite2.world.entities[n].linkedIndex;
                     Sprite2.world.entities[this.linkedIndex].enabled = false;
                     Sprite2.world.setCarriedIndex(this.linkedIndex);
                     Sprite2.world.entities[n].linkedIndex = -1;
                  } else if (Sprite2.world.entities[n].nextIndex > -1) {
                     this.linkedIndex = Sprite2.world.findEntityById(Sprite2.world.entities[n].nextIndex).slotId;
                     Sprite2.world.entities[this.linkedIndex].enabled = false;
                     Sprite2.world.setCarriedIndex(this.linkedIndex);
                     Sprite2.world.entities[n].nextIndex = -1;
                  }
                  return true;
               }
               // The first containing spot decides the result even when it is not in state 1, so
               // later spots are not checked.
               return false;
            }
         }
      }
      return false;
   }

   void updateSwitch(int dt) {
      switch(this.state) {
      case 2:
         if (this.seq.isFinished()) {
            this.setState(1);
         }
         break;
      case 3:
         if (this.seq.isFinished()) {
            this.setState(0);
         }
         break;
      default:
         break;
      }
   }

   void updateStopZone(int dt) {
      // Marks the player as inside a stop zone the first time its position is in this body box.
      // The warp move clears the mark again.
      if (!Sprite2.world.player.visited && this.bodyContains(Sprite2.world.player)) {
         Sprite2.world.player.visited = true;
      }
   }

   /**
    * Offers the target to the player while it stands in the zone facing up. Leaving clears the
    * player's target only if it still holds this zone's target, so another zone's offer is kept.
    */
   void updateEventZone(int dt) {
      if (this.hitBoxContains(Sprite2.world.player) && Sprite2.world.player.facing == 0) {
         Sprite2.world.player.target = this.target;
      } else if (Sprite2.world.player.target == this.target) {
         Sprite2.world.player.target = -1;
      }
   }

   /**
    * Chaser cycle. State 0 waits and then wanders in state 4, state 5 winds up on spotting the
    * player, state 1 charges, state 6 recovers, state 2 reacts to damage and state 3 dies.
    */
   private void updateChaser(int dt) {
      switch(this.state) {
      case 0:
         this.tick += dt;
         if (this.paused) {
            break;
         }

         // Until its first charge, a chaser only watches its sensing rectangles. Afterwards it
         // picks a new random direction, different from the current one, every 800 ms and wanders
         // for 500 or 600 ms.
         if (!this.alerted) {
            if (this.senses(Sprite2.world.player)) {
               this.setFacing(this.directionTo(Sprite2.world.player));
               this.setState(5);
            }
            break;
         }

         if (this.tick >= 800) {
            int dir;
            for(dir = this.facing; dir == this.facing; dir = GameCanvas.randomInt(0, 4)) {
            }

            this.setFacing(dir);
            this.setState(4);
            this.tick = 0;
            if (GameCanvas.randomInt(0, 2) > 0) {
               this.idleTime = 500;
               break;
            }

            this.idleTime = 600;
         }
         break;
      case 1:
         this.alerted = true;
         // A charge ends on touching the player (which is damaged), on hitting an obstacle, or
         // once moveTime reaches moveLimit after repeated moveStep steps.
         if (this.hits(Sprite2.world.player)) {
            Sprite2.world.player.setState(2);
            this.setState(6);
            break;
         }

         if (!this.step(this.moveStep)) {
            this.setState(6);
            break;
         }

         this.moveTime += this.moveStep;
         if (this.moveTime >= this.moveLimit) {
            this.setState(6);
         }
         break;
      case 2:
         if (this.seq.isFinished()) {
            // After damage, a chaser either calms down or turns on the player and winds up again,
            // at random.
            if (GameCanvas.randomInt(0, 4) > 1) {
               this.setState(0);
               break;
            }

            this.setFacing(this.directionTo(Sprite2.world.player));
            this.setState(5);
         }
         break;
      case 3:
         if (this.seq.isFinished() && !this.paused) {
            this.enabled = false;
         }
         break;
      case 4:
         if (this.paused) {
            break;
         }

         if (this.senses(Sprite2.world.player)) {
            this.setFacing(this.directionTo(Sprite2.world.player));
            this.setState(5);
            break;
         }

         this.tick += dt;
         if (this.tick > this.idleTime) {
            this.setState(0);
         }

         if (!this.step(this.speed)) {
            this.setState(0);
         }
         break;
      case 5:
         if (this.seq.isFinished()) {
            // Entering the charge switches the confinement box off, so the charge can leave its
            // area.
            this.moveTime = 0;
            this.setState(1);
            this.interactBox[4] = -1;
         }
         break;
      case 6:
         if (this.seq.isFinished()) {
            this.moveTime = 0;
            this.setState(0);
            // Recovery recentres the confinement box on the current position from the stored
            // offset, but leaves it switched off.
            this.resetInteractBox();
         }
         break;
      default:
         break;
      }
   }

   private void updateShooter(int dt) {
      switch(this.state) {
      case 0:
         if (!this.paused) {
            this.cooldown += dt;
            // A shooter attacks once its cooldown reaches threshold and the player is inside one
            // of its sensing rectangles, turning toward the player first.
            if (this.cooldown >= this.threshold && this.senses(Sprite2.world.player)) {
               this.setFacing(this.directionTo(Sprite2.world.player));
               this.cooldown = 0;
               this.setState(1);
            }
         }

         if (this.repeatCount > 0) {
            this.tick += dt;
            if (this.tick > this.idleTime) {
               this.tick = 0;
               if (this.state != 1) {
                  this.setState(7);
               }
            }
         }
         break;
      case 1:
         // Phase 0 shooters damage by contact during the attack. Other phases fire a projectile on
         // each frame of the attack whose layout defines a hit box, as long as a slot is free.
         if (this.phase == 0) {
            if (this.hits(Sprite2.world.player)) {
               Sprite2.world.player.setState(2);
            }
         } else if (this.hitBox[4] != -1) {
            int slot = Sprite2.world.findFreeProjectile();
            if (slot != -1) {
               this.fireProjectile(Sprite2.world.projectiles[slot]);
               this.cooldown = 0;
            }
         }

         if (this.seq.isFinished()) {
            this.setState(0);
         }
         break;
      case 2:
         if (this.seq.isFinished()) {
            if (this.repeatCount > 0) {
               this.setState(0);
               break;
            }

            this.setState(0);
         }
         break;
      case 3:
         if (this.seq.isFinished() && !this.paused) {
            this.enabled = false;
         }
         break;
      case 4:
      default:
         break;
      case 5:
         if (this.paused || !this.senses(Sprite2.world.player)) {
            break;
         }

         this.setFacing(this.directionTo(Sprite2.world.player));
         this.setState(6);
         break;
      case 6:
         if (this.seq.isFinished() && !this.paused) {
            this.setState(1);
         }
         break;
      case 7:
         if (this.seq.isFinished()) {
            this.setState(5);
         }
         break;
      }
   }

   /**
    * Recentres each rectangle on this position before testing, so the stream's offsets do not
    * matter here. For example, width 60 at pixel x 100 covers x 70-130. The first rectangle that
    * contains the other's position returns true.
    */
   boolean senses(GameActor other) {
      boolean found = false;
      for(int k = 0; k < this.partCount; ++k) {
         this.rects[k][0] = (this.worldX >> 10) - this.rects[k][2] / 2;
         this.rects[k][1] = (this.worldY >> 10) - this.rects[k][3] / 2;
         found = this.containsPoint(other.worldX >> 10, other.worldY >> 10, this.rects[k]);
         if (found) {
            break;
         }
      }
      return found;
   }

   void drawBox(Graphics graphics, int[] box, int color) {
      if (box != null && box[4] != -1) {
         int x = box[0] - Sprite2.world.viewX;
         int y = box[1] - Sprite2.world.viewY;
         graphics.setColor(color);
         graphics.drawRect(x, y, box[2], box[3]);
      }
   }

   /**
    * Reads the enemy parameters for the current subMode, so subMode must already be set. Chasers
    * get speed, health, a confinement box, two sensing rectangles and charge step and limit.
    * Shooters get health, idle time, rectangles, threshold and phase. Falling rocks get speed,
    * start state and reach. Turrets get timers and rectangles. The boss fills aiData.
    */
   void readTypeData(DataInputStream dis) {
      try {
         if (dis != null) {
            switch(this.subMode) {
            case 0:
               this.interactBox = new int[6];
               this.speed = dis.readShort() * 18 / 100 << 10;
               this.maxHealth = dis.readShort();
               // The home position is the spawn point as placed, before any later movement.
               this.homeX = this.worldX;
               this.homeY = this.worldY;
               this.offset = new int[2];
               this.offset[0] = dis.readShort();
               this.offset[1] = dis.readShort();
               this.interactBox[0] = this.offset[0] + (this.worldX >> 10);
               this.interactBox[1] = this.offset[1] + (this.worldY >> 10);
               this.interactBox[2] = dis.readShort();
               this.interactBox[3] = dis.readShort();
               this.interactBox[4] = 1;
               this.partCount = 2;
               this.readFrames(dis);
               this.moveStep = dis.readShort() * 18 / 100 << 10;
               this.moveLimit = dis.readShort() * 18 / 100 << 10;
               break;
            case 1:
               this.repeatCount = dis.readShort();
               this.maxHealth = dis.readShort();
               this.idleTime = dis.readShort();
               this.partCount = 2;
               this.readFrames(dis);
               this.threshold = dis.readShort();
               this.repeatCount = 0;
               if (this.repeatCount > 0) {
                  this.setState(5);
               }

               this.phase = (byte)dis.readShort();
               this.variant = 0;
               break;
            case 2:
               if (Sprite2.world.compactMaps) {
                  // On compact maps shorter than 320 pixels, falling speed is scaled by
                  // viewHeight/320 before truncation.
                  if (Sprite2.world.map.viewHeight < 320) {
                     this.speed = (dis.readShort() * 18 << 10) * Sprite2.world.map.viewHeight / 320 / 100;
                  } else {
                     this.speed = dis.readShort() * 18 / 100 << 10;
                  }
               } else {
                  this.speed = dis.readShort() * 18 / 100 << 10;
               }

               this.state = (byte)dis.readShort();
               this.reach = dis.readShort() * 18 / 100 << 10;
               break;
            case 5:
               this.tick = 0;
               this.hitCount = 0;
               this.idleTime = dis.readShort();
               this.maxHits = (byte)dis.readShort();
               this.rangeA = dis.readShort();
               this.rangeB = dis.readShort();
               this.readRectsA(dis);
               this.readRectsB(dis);
               this.boxLeft = this.readRect(dis, this.boxLeft);
               this.boxRight = this.readRect(dis, this.boxRight);
               this.hasLeft = true;
               this.hasRight = true;
               break;
            case 6:
               this.aiData = new int[17];
               this.homeX = this.worldX;
               this.homeY = this.worldY;
               // On compact maps taller than 320, the boss's home is raised by half the extra
               // height. For example, viewHeight 360 moves it 20 pixels up.
               if (Sprite2.world.compactMaps && 320 < Sprite2.world.map.viewHeight) {
                  this.homeY -= Sprite2.world.map.viewHeight - 320 >> 1 << 10;
               }

               this.aiData[0] = 0;
               this.aiData[2] = 0;
               this.aiData[4] = 0;
               this.aiData[1] = dis.readShort();
               this.aiData[3] = dis.readShort();
               this.aiData[5] = dis.readShort();
               this.rangeA = dis.readShort();
               this.rangeB = dis.readShort();
               this.variant = 6;
               this.health = this.maxHealth = dis.readShort();
               // The low-health threshold is stored as a percentage of maximum health. For
               // example, 30 with 20 health gives 6, at which point a hit moves the boss into
               // phase 3.
               this.aiData[6] = dis.readShort() * this.maxHealth / 100;
               this.phase = 1;
               this.subBoxes = new int[5][6];
               this.maxDistance = dis.readShort() * 18 / 100 << 10;
               this.aiData[13] = dis.readShort() * 18 / 100 << 10;
               this.aiData[14] = dis.readShort() * 18 / 100 << 10;
               this.aiData[15] = dis.readShort() * 18 / 100 << 10;
               this.aiData[8] = dis.readShort();
               this.aiData[10] = dis.readShort();
               this.aiData[11] = dis.readShort();
               this.speed = dis.readShort() * 18 / 100 << 10;
               this.special = true;
               // Setting altGraphics makes init give every later projectile an aiData array, which
               // boss shots need.
               Sprite2.world.altGraphics = true;
               break;
            default:
               break;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Reads one rectangle as offsets from the position and marks it set in slot 4. When count is 2,
    * a second rectangle is derived from the first without reading more data. Returns null if
    * reading fails.
    */
   private int[][] readRects(DataInputStream dis, int count, int[][] previous) {
      try {
         int[][] result = new int[count][6];
         result[0][0] = dis.readShort() + (this.worldX >> 10);
         result[0][1] = dis.readShort() + (this.worldY >> 10);
         result[0][2] = dis.readShort();
         result[0][3] = dis.readShort();
         result[0][4] = 1;
         if (count == 2) {
            result[1][0] = result[0][0];
            result[1][1] = result[1][0];
            result[1][3] = result[0][2];
            result[1][2] = result[0][3];
            result[1][4] = 1;
         }
         return result;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private int[] readRect(DataInputStream dis, int[] previous) {
      try {
         int[] result = new int[6];
         result[0] = dis.readShort() + (this.worldX >> 10);
         result[1] = dis.readShort() + (this.worldY >> 10);
         result[2] = dis.readShort();
         result[3] = dis.readShort();
         result[4] = 1;
         return result;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private void readFrames(DataInputStream dis) {
      this.rects = this.readRects(dis, this.partCount, this.rects);
   }

   private void readRectsA(DataInputStream dis) {
      this.countA = 2;
      if (this.subMode == 5) {
         this.countA = 1;
      }
      this.rectsA = this.readRects(dis, this.countA, this.rectsA);
   }

   private void readRectsB(DataInputStream dis) {
      this.countB = 2;
      if (this.subMode == 5) {
         this.countB = 1;
      }
      this.rectsB = this.readRects(dis, this.countB, this.rectsB);
   }

   /**
    * Chooses the dominant axis of the offset to the other object, with ties going to the x axis.
    * For example, diffX -5 and diffY 5 give facing 3.
    */
   byte directionTo(GameActor other) {
      int x = this.worldX >> 10;
      int y = this.worldY >> 10;
      int otherX = other.worldX >> 10;
      int otherY = other.worldY >> 10;
      int diffX = x - otherX;
      int diffY = y - otherY;
      int dir;
      if (Math.abs(diffX) >= Math.abs(diffY)) {
         if (diffX > 0) {
            dir = 2;
         } else {
            dir = 3;
         }
      } else if (diffY > 0) {
         dir = 0;
      } else {
         dir = 1;
      }
      return (byte)dir;
   }

   byte directionToPoint(int pointX, int pointY) {
      int x = this.worldX >> 10;
      int y = this.worldY >> 10;
      int otherX = pointX >> 10;
      int otherY = pointY >> 10;
      int diffX = x - otherX;
      int diffY = y - otherY;
      int dir;
      if (Math.abs(diffX) >= Math.abs(diffY)) {
         if (diffX > 0) {
            dir = 2;
         } else {
            dir = 3;
         }
      } else if (diffY > 0) {
         dir = 0;
      } else {
         dir = 1;
      }
      return (byte)dir;
   }

   /**
    * Moves by amount in the facing direction and returns false only when move fails. An unknown
    * facing moves nothing and reports success.
    */
   boolean step(int amount) {
      boolean ok = true;
      switch(this.facing) {
      case 0:
         if (!this.move(0, -amount)) {
            ok = false;
         }
         break;
      case 1:
         if (!this.move(0, amount)) {
            ok = false;
         }
         break;
      case 2:
         if (!this.move(-amount, 0)) {
            ok = false;
         }
         break;
      case 3:
         if (!this.move(amount, 0)) {
            ok = false;
         }
         break;
      default:
         break;
      }
      return ok;
   }

   /**
    * Blinking and the damage and death states (2 and 3) protect every object. Enemies are also
    * protected during state 1, shooters in any state except 0, and chasers while winding up in
    * state 5.
    */
   boolean isInvulnerable() {
      if (this.blinking) {
         return true;
      }

      if (this.state != 2 && this.state != 3) {
         if (this.type == 1) {
            if (this.state == 1) {
               return true;
            }

            if (this.subMode == 1 && this.state != 0) {
               return true;
            }

            if (this.subMode == 0 && this.state == 5) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   /**
    * If no drop spot takes the object, it reappears where placeCarried put it. The world's carried
    * index must be valid here, because it is used as a slot.
    */
   void dropCarried() {
      if (!this.tryPlaceOrTake()) {
         this.linkedIndex = Sprite2.world.getCarriedIndex();
         Sprite2.world.entities[this.linkedIndex].enabled = true;
         this.linkedIndex = -1;
         Sprite2.world.setCarriedIndex(this.linkedIndex);
      }
   }

   /**
    * Tries to put the carried object down 2 pixels beyond the player's solid box in the facing
    * direction. Each of the 18 pixels along that line must be passable, or the object stays
    * carried. An empty drop spot under the object is linked and gives success; otherwise the
    * result is whether the object can then move down 2 pixels.
    */
   boolean placeCarried() {
      int distance = 18;
      int x = this.worldX >> 10;
      int y = this.worldY >> 10;
      this.syncBoxes();
      this.linkedIndex = Sprite2.world.getCarriedIndex();
      Sprite2.world.entities[this.linkedIndex].syncBoxes();
      switch(this.facing) {
      case 0:
         for(int k = distance; k > 0; --k) {
            if (!this.canPass(x, y - k)) {
               return false;
            }
         }

         Sprite2.world.entities[this.linkedIndex].worldY = this.attackBox[1] - 2 << 10;
         Sprite2.world.entities[this.linkedIndex].worldX = this.worldX;
         break;
      case 1:
         for(int k = distance; k > 0; --k) {
            if (!this.canPass(x, y + k)) {
               return false;
            }
         }

         Sprite2.world.entities[this.linkedIndex].worldY = this.worldY + (Sprite2.world.entities[this.linkedIndex].attackBox[3] + 0 << 10);
         Sprite2.world.entities[this.linkedIndex].worldX = this.worldX;
         break;
      case 2:
         for(int k = distance; k > 0; --k) {
            if (!this.canPass(x - k, y)) {
               return false;
            }
         }

         Sprite2.world.entities[this.linkedIndex].worldX = this.attackBox[0] - (Sprite2.world.entities[this.linkedIndex].attackBox[2] >> 1) - 2 << 10;
         Sprite2.world.entities[this.linkedIndex].worldY = this.worldY;
         break;
      default:
         for(int k = distance; k > 0; --k) {
            if (!this.canPass(x + k, y)) {
               return false;
            }
         }

         Sprite2.world.entities[this.linkedIndex].worldX = this.attackBox[0] + this.attackBox[2] + (Sprite2.world.entities[this.linkedIndex].attackBox[2] + 2 >> 1) << 10;
         Sprite2.world.entities[this.linkedIndex].worldY = this.worldY;
         break;
      }

      // The object's solid box is recomputed from its stored offsets so the drop-spot test sees
      // its new position.
      Sprite2.world.entities[this.linkedIndex].updateSolidBox();

      for(int n = 0; n < Sprite2.world.entityCount; ++n) {
         if (Sprite2.world.entities[n] != null && Sprite2.world.entities[n].enabled && Sprite2.world.entities[n].type == 8 && Sprite2.world.entities[n].bodyContainsRect(Sprite2.world.entities[this.linkedIndex].attackBox)
               && Sprite2.world.entities[n].state == 0) {
            Sprite2.world.entities[n].linkedIndex = this.linkedIndex;
            return true;
         }
      }

      return Sprite2.world.entities[this.linkedIndex].move(0, 2048);
   }

   /**
    * Rebuilds the solid box from the position and stored offsets without touching the sequence,
    * for objects moved by another object.
    */
   void updateSolidBox() {
      this.attackBox[0] = (this.worldX >> 10) + this.attackBox[6];
      this.attackBox[1] = (this.worldY >> 10) + this.attackBox[7];
      this.attackBox[4] = 2;
      this.attackBox[5] = 2;
   }

   /**
    * Tile value 2 marks a slide tile, which canPass also treats as open. Free movement never
    * slides.
    */
   boolean onSlideTile() {
      if (Sprite2.world.freeMove) {
         return false;
      }

      if (this.tileAt(this.worldX >> 10, this.worldY >> 10) == 2) {
         return true;
      }
      return false;
   }

   /**
    * A player inside the hit box, and not already teleporting or dying, is snapped to the
    * teleporter, enters state 11 and remembers the teleporter slot for exitTeleport.
    */
   void updateTeleporter(int dt) {
      if (this.hitBoxContains(Sprite2.world.player) && Sprite2.world.player.state != 11 && Sprite2.world.player.state != 3) {
         if (this.state == 0) {
            this.setState(1);
         }

         Sprite2.world.player.setState(11);
         Sprite2.world.player.teleporterSlot = this.slotId;
         Sprite2.world.player.worldX = this.worldX;
         Sprite2.world.player.worldY = this.worldY;
      }
   }

   /**
    * Places the player 10 pixels past the teleporter's hit box on the side given by its facing (5
    * pixels for facing 1). If that point is a slide tile, it restores the position saved when the
    * last slide began instead.
    */
   void exitTeleport() {
      int x = this.worldX >> 10;
      int y = this.worldY >> 10;
      int boxX = Sprite2.world.entities[this.teleporterSlot].hitBox[0];
      int boxY = Sprite2.world.entities[this.teleporterSlot].hitBox[1];
      int boxW = Sprite2.world.entities[this.teleporterSlot].hitBox[2];
      int boxH = Sprite2.world.entities[this.teleporterSlot].hitBox[3];
      switch(this.facing) {
      case 0:
         y = boxY + boxH + 10;
         break;
      case 1:
         y = boxY - 5;
         break;
      case 2:
         x = boxX + boxW + 10;
         break;
      case 3:
         x = boxX - 10;
         break;
      default:
         break;
      }

      if (this.tileAt(x, y) == 2) {
         this.worldX = this.savedX;
         this.worldY = this.savedY;
         return;
      }

      this.worldX = x << 10;
      this.worldY = y << 10;
   }

   /**
    * In state 1 the scroller takes the camera, calls jumpToEntry once with its target and, if its
    * linked entity exists, starts drifting in state 4. The drift moves toward the linked entity's
    * x, carries the player, and stops when the scroller is within a pixel of it horizontally and
    * above it.
    */
   void updateScroller(int dt) {
      if (this.state == 1) {
         if (this.linkIdx != -1 && Sprite2.world.findEntityById(this.linkIdx) != null) {
            this.linkedIndex = Sprite2.world.findEntityById(this.linkIdx).slotId;
            this.setState(4);
         }

         Sprite2.world.focusEntity = this;
         if (Math.abs(this.worldX) > Math.abs(this.worldY)) {
            Sprite2.world.setCameraSpeed((this.worldX >> 10) + 1);
         } else {
            Sprite2.world.setCameraSpeed((this.worldY >> 10) + 1);
         }

         Sprite2.world.followEntity(Sprite2.world.focusEntity, true);
         if (this.target >= 0) {
            Sprite2.world.jumpToEntry(this.target);
            this.target = -1;
         }
      } else if (this.state == 4) {
         if (this.pushAmount != 0) {
            int moving = 0;
            int goalX = Sprite2.world.findEntityById(this.linkIdx).worldX;
            // The horizontal drift is cut so it never passes the linked entity's x. For example,
            // 200 units away with a drift of 256 gives a 200-unit step.
            if (goalX != this.worldX) {
               if (this.pushAmount > 0) {
                  if (this.worldX + this.pushAmount >= goalX) {
                     this.pushAmount = goalX - this.worldX;
                  }
               } else if (this.worldX + this.pushAmount <= goalX) {
                  this.pushAmount = goalX - this.worldX;
               }

               moving = 1;
            }

            if (moving != 0) {
               int before = Sprite2.world.viewX - (this.worldX >> 10);
               this.move(this.pushAmount, 0);
               Sprite2.world.updateCamera();
               // The player is pushed along only when the camera kept its offset to the scroller,
               // and only when the player is outside the scroller's recentred hit box.
               if (before == Sprite2.world.viewX - (this.worldX >> 10)) {
                  this.hitBox[0] = (this.worldX >> 10) - this.hitBox[2] / 2;
                  this.hitBox[1] = (this.worldY >> 10) - this.hitBox[3] / 2;
                  int playerX;
                  if (this.pushAmount > 0) {
                     playerX = Sprite2.world.player.worldX - this.pushAmount >> 10;
                  } else {
                     playerX = Sprite2.world.player.worldX + this.pushAmount >> 10;
                  }

                  if (!this.containsPoint(playerX, Sprite2.world.player.worldY >> 10, this.hitBox)) {
                     Sprite2.world.player.move(this.pushAmount, 0);
                  }
               }
            }
         }

         if (this.pushAmountY != 0) {
            this.move(0, this.pushAmountY);
            Sprite2.world.player.move(0, this.pushAmountY);
         }

         // The hit box is returned to the view origin after each drift step, which is where
         // readState placed it.
         this.hitBox[0] = Sprite2.world.viewX;
         this.hitBox[1] = Sprite2.world.viewY;
         Sprite2.world.player.syncBoxes();
         if (this.linkedIndex != -1 && Sprite2.world.entities[this.linkedIndex] != null && Math.abs(Sprite2.world.entities[this.linkedIndex].worldX - this.worldX) < 1024 && this.worldY < Sprite2.world.entities[this.linkedIndex].worldY) {
            this.setState(3);
            Sprite2.world.entities[this.linkedIndex].setState(1);
         }
      }
   }

   void updateFallingRock(int dt) {
      switch(this.state) {
      case 0:
         // A falling rock waits until its position plus reach passes below the top of the view,
         // then falls every update.
         if (this.worldY + this.reach >> 10 > Sprite2.world.viewY) {
            this.state = 1;
         }
         break;
      case 1:
         this.step(this.speed);
         if (Sprite2.world.player.playerNear) {
            this.enabled = false;
         }

         // canAct records that the rock has been on screen, so it is removed once it leaves after
         // appearing but not while it waits off screen. Setting the player's playerNear flag also
         // removes it.
         if (this.onScreen) {
            this.canAct = true;
            break;
         }

         if (this.canAct) {
            this.enabled = false;
         }
         break;
      default:
         break;
      }

      if (this.hits(Sprite2.world.player) && !Sprite2.world.player.stopped) {
         Sprite2.world.player.setState(2);
      }
   }

   void updateHazard(int dt) {
      if (this.hits(Sprite2.world.player)) {
         Sprite2.world.player.setState(2);
      }
   }

   /**
    * Tiles -1 and 2 are open, and objects with ignoreTerrain pass everything. Projectiles also
    * cross tile 1, and tiles 3-6 when facing 0-3 respectively.
    */
   boolean canPass(int x, int y) {
      int tile = this.tileAt(x, y);
      boolean ok;
      if (!this.ignoreTerrain && tile != -1 && tile != 2) {
         ok = false;
      } else {
         ok = true;
      }

      if (this.type == 2 && !ok) {
         switch(tile) {
         case 1:
            ok = true;
            break;
         case 2:
         default:
            break;
         case 3:
            if (this.facing == 0) {
               ok = true;
            }
            break;
         case 4:
            if (this.facing == 1) {
               ok = true;
            }
            break;
         case 5:
            if (this.facing == 2) {
               ok = true;
            }
            break;
         case 6:
            if (this.facing == 3) {
               ok = true;
            }
            break;
         }
      }
      return ok;
   }

   void updateCheckpoint(int dt) {
      if (this.hitBoxContains(Sprite2.world.player)) {
         Sprite2.world.respawnX = this.dx;
         Sprite2.world.respawnY = this.dy;
      }
   }

   /**
    * Objects marked done are hidden, effects (type 23) are always treated as on screen, and
    * everything else uses updateVisibility with its range as the margin.
    */
   void updateOnScreen() {
      if (this.done) {
         this.onScreen = false;
      } else if (this.type == 23) {
         this.onScreen = true;
      } else {
         super.updateVisibility(this.range, this.range);
      }
   }

   int getSortOffset() {
      if (this.type == 1 && this.subMode == 1 && this.state == 5) {
         return 0;
      }

      if (this.type != 23 && this.type != 4) {
         return super.getSortOffset();
      }
      return 0;
   }

   void updateIdle(int dt) {
   }

   void updateBreakable(int dt) {
      if (this.state == 1 && this.seq.isFinished()) {
         this.enabled = false;
         if (this.nextIndex != -1) {
            Sprite2.world.findEntityById(this.nextIndex).enabled = true;
         }
      }
   }

   /**
    * While waiting, done stays true, which hides the hazard through updateOnScreen. Once active,
    * it drives its own animation and, each time a cycle ends, jumps to a random point in rects[0]
    * and restarts.
    */
   void updateRandomHazard(int dt) {
      if (this.state == 0) {
         this.cooldown += dt;
         if (this.cooldown >= this.threshold) {
            this.done = false;
            this.setState(1);
         } else {
            this.done = true;
         }
      } else if (this.state == 1) {
         if (!this.isFrozen()) {
            this.advanceAnimation(dt);
         }

         if (this.seq.isFinished()) {
            this.worldX = this.rects[0][0] + GameCanvas.randomInt(0, this.rects[0][2]) << 10;
            this.worldY = this.rects[0][1] + GameCanvas.randomInt(0, this.rects[0][3]) << 10;
            this.seq.restart();
         }

         if (this.hits(Sprite2.world.player)) {
            Sprite2.world.player.setState(2);
         }
      }
   }

   /**
    * Moves toward a goal one axis at a time, snapping an axis that is within a pixel and turning
    * when the current axis is aligned. Each step is cut so it never overshoots. If blocked, it
    * turns to the other axis, tries one step there and undoes it, keeping only the new facing; if
    * even that fails, or the other axis is already aligned, it jumps straight to the goal.
    */
   void moveToward(int goalX, int goalY) {
      int distX = Math.abs(this.worldX - goalX);
      int distY = Math.abs(this.worldY - goalY);
      if (distX < 1024) {
         this.worldX = goalX;
      }

      if (distY < 1024) {
         this.worldY = goalY;
      }

      if (this.worldX == goalX && this.worldY == goalY) {
         this.setState(0);
      } else {
         int amount = this.speed;
         switch(this.facing) {
         case 0:
            if (this.worldY == goalY) {
               if (this.worldX > goalX) {
                  this.setFacing(2);
                  if (this.worldX - this.speed < goalX) {
                     amount = goalX - this.worldX;
                  }
                  break;
               }

               this.setFacing(3);
               if (this.worldX + this.speed > goalX) {
                  amount = goalX - this.worldX;
               }
               break;
            }

            if (this.worldY - this.speed < goalY) {
               amount = this.worldY - goalY;
            }
            break;
         case 1:
            if (this.worldY == goalY) {
               if (this.worldX > goalX) {
                  this.setFacing(2);
                  if (this.worldX - this.speed < goalX) {
                     amount = goalX - this.worldX;
                  }
                  break;
               }

               this.setFacing(3);
               if (this.worldX + this.speed > goalX) {
                  amount = goalX - this.worldX;
               }
               break;
            }

            if (this.worldY + this.speed > goalY) {
               amount = goalY - this.worldY;
            }
            break;
         case 2:
            if (this.worldX == goalX) {
               if (this.worldY > goalY) {
                  this.setFacing(0);
                  if (this.worldY - this.speed < goalY) {
                     amount = this.worldY - goalY;
                  }
                  break;
               }

               this.setFacing(1);
               if (this.worldY + this.speed > goalY) {
                  amount = goalY - this.worldY;
               }
               break;
            }

            if (this.worldX - this.speed < goalX) {
               amount = goalX - this.worldX;
            }
            break;
         case 3:
            if (this.worldX == goalX) {
               if (this.worldY > goalY) {
                  this.setFacing(0);
                  if (this.worldY - this.speed < goalY) {
                     amount = this.worldY - goalY;
                  }
                  break;
               }

               this.setFacing(1);
               if (this.worldY + this.speed > goalY) {
                  amount = goalY - this.worldY;
               }
               break;
            }

            if (this.worldX + this.speed > goalX) {
               amount = goalX - this.worldX;
            }
            break;
         default:
            break;
         }

         if (!this.step(Math.abs(amount))) {
            int leftX = Math.abs(this.worldX - goalX);
            int leftY = Math.abs(this.worldY - goalY);
            int retry = 1;
            switch(this.facing) {
            case 0:
            case 1:
               if (leftX < 1024) {
                  retry = 0;
                  break;
               }

               if (this.worldX > goalX) {
                  this.setFacing(2);
                  break;
               }

               this.setFacing(3);
               break;
            case 2:
            case 3:
               if (leftY < 1024) {
                  retry = 0;
                  break;
               }

               if (this.worldY > goalY) {
                  this.setFacing(0);
                  break;
               }

               this.setFacing(1);
               break;
            default:
               break;
            }

            this.setState(4);
            if (this.step(this.speed) && retry != 0) {
               this.worldX -= this.moveDX;
               this.worldY -= this.moveDY;
               this.syncBoxes();
            } else {
               this.worldX = goalX;
               this.worldY = goalY;
               this.setState(0);
            }
         } else {
            this.setState(4);
         }
      }
   }

   /**
    * A trail in state 4 adds the size of each move and spawns an effect every 13824 units, which
    * is 13.5 pixels, when an effect slot is free.
    */
   void updateTrail(int dt) {
      switch(this.state) {
      case 4:
         if (this.state == 4) {
            this.distTravelled += Math.abs(this.moveDX);
            this.distTravelled += Math.abs(this.moveDY);
            if (this.distTravelled >= 13824) {
               int slot = Sprite2.world.findFreeEffect();
               if (slot != -1) {
                  this.spawnTrail(Sprite2.world.effects[slot]);
               }

               this.distTravelled = 0;
            }
         }
         break;
      default:
         break;
      }
   }

   void updateEffect(int dt) {
      switch(this.state) {
      case 0:
         if (this.seq.isFinished()) {
            this.setState(3);
         }
         break;
      case 3:
         this.enabled = false;
         break;
      default:
         break;
      }
   }

   /**
    * init places the effect at this object's pixel position, and the fixed-point copy afterwards
    * keeps the sub-pixel part as well.
    */
   void spawnTrail(GameActor effect) {
      int x = this.worldX >> 10;
      int y = this.worldY >> 10;
      effect.init((byte)23, -1, this.facing, x, y);
      effect.setState(0);
      effect.worldX = this.worldX;
      effect.worldY = this.worldY;
      effect.enabled = true;
      effect.updateOnScreen();
   }

   /**
    * Items already listed are ignored. New ones take the first free slot, and nothing is stored
    * when all ten slots are used.
    */
   void addItemSlot(byte item) {
      for(byte k = 0; k < 10; ++k) {
         if (this.slots[k] == item) {
            return;
         }
      }

      for(byte k = 0; k < 10; ++k) {
         if (this.slots[k] == -1) {
            this.slots[k] = item;
            return;
         }
      }
   }

   /**
    * Spending the last of an item removes it from every slot. With some left, it keeps its slot or
    * is re-added in the first free one.
    */
   void useItem(byte item, byte amount) {
      this.counts[item] -= amount;
      if (this.counts[item] <= 0) {
         for(byte k = 0; k < 10; ++k) {
            if (this.slots[k] == item) {
               this.slots[k] = -1;
            }
         }
      } else {
         byte found = -1;
         for(byte k = 0; k < 10; ++k) {
            if (this.slots[k] == item) {
               found = k;
            }
         }

         if (found < 0) {
            for(byte k = 0; k < 10; ++k) {
               if (this.slots[k] == -1) {
                  this.slots[k] = item;
                  return;
               }
            }
            return;
         }

         this.slots[found] = item;
      }
   }

   /**
    * Turret cycle. State 0 leads into state 5, where the player may use either remaining side.
    * State 7 follows the loss of a side and either restarts or, with both gone, ends in state 9.
    */
   void updateTurret(int dt) {
      if (this.animTimerA < this.rangeA) {
         this.animTimerA += dt;
      }

      if (this.animTimerB < this.rangeB) {
         this.animTimerB += dt;
      }

      switch(this.state) {
      case 0:
         if (this.seq.isFinished()) {
            this.setState(5);
         }
         break;
      case 5: {
         // The player's turret offer is cleared every frame and offered again only while the
         // player faces up inside a remaining side's box. The part entities (id index+1 left,
         // index+2 right) are shown for remaining sides and hidden for lost ones.
         Sprite2.world.player.hasLeft = false;
         Sprite2.world.player.hasRight = false;
         Sprite2.world.player.targetSlot = -1;
         int playerX = Sprite2.world.player.worldX >> 10;
         int playerY = Sprite2.world.player.worldY >> 10;
         if (this.hasLeft) {
            int partId = this.index + 1;
            if (Sprite2.world.findEntityById(partId) != null) {
               Sprite2.world.findEntityById(partId).enabled = true;
            }

            if (Sprite2.world.player.facing == 0 && this.containsPoint(playerX, playerY, this.boxLeft)) {
               Sprite2.world.player.hasLeft = true;
               Sprite2.world.player.targetSlot = this.slotId;
            }
         } else {
            int partId = this.index + 1;
            if (Sprite2.world.findEntityById(partId) != null) {
               Sprite2.world.findEntityById(partId).enabled = false;
            }
         }

         if (this.hasRight) {
            int partId = this.index + 2;
            if (Sprite2.world.findEntityById(partId) != null) {
               Sprite2.world.findEntityById(partId).enabled = true;
            }

            if (Sprite2.world.player.facing == 0 && this.containsPoint(playerX, playerY, this.boxRight)) {
               Sprite2.world.player.hasRight = true;
               Sprite2.world.player.targetSlot = this.slotId;
            }
            break;
         }

         int partId = this.index + 2;
         if (Sprite2.world.findEntityById(partId) != null) {
            Sprite2.world.findEntityById(partId).enabled = false;
         }
         break;
      }
      case 7:
         if (this.seq.isFinished()) {
            if (!this.hasLeft && !this.hasRight) {
               this.setState(9);
               Sprite2.world.player.hasLeft = false;
               Sprite2.world.player.hasRight = false;
               break;
            }

            this.hitCount = 0;
            this.setState(0);
         }
         break;
      case 8:
         if (this.seq.isFinished()) {
            this.setState(7);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Boss behaviour. Touching the player or overlapping with its hit box damages the player. State
    * 0 bobs and schedules attacks by phase: in phase 1, timed charges via state 10 and shot bursts
    * via 6; in phase 3, sweeps via state 1 and volley shots via 8. Falling to the low-health
    * threshold once triggers the rise in state 12. The part entity at id index+1 is moved along
    * with the boss.
    */
   void updateBoss(int dt) {
      if (this.animTimerA < this.rangeA) {
         this.animTimerA += dt;
      }

      if (this.animTimerB < this.rangeB) {
         this.animTimerB += dt;
      }

      if ((this.bodyTouches(Sprite2.world.player) || this.hits(Sprite2.world.player)) && !Sprite2.world.player.isInvulnerable()) {
         Sprite2.world.player.setState(2);
      }

      switch(this.state) {
      case 0:
         if (this.tick < 100) {
            this.tick += dt;
         } else {
            // The bob counter cycles -3 to 4. Every 100 ms the boss moves up a pixel for positive
            // values and down otherwise, so each cycle is four pixels up and four down.
            if (this.aiData[16] > 3) {
               this.aiData[16] = -3;
            } else {
               ++this.aiData[16];
            }

            if (this.aiData[16] > 0) {
               this.worldY -= 1024;
            } else {
               this.worldY += 1024;
            }

            this.tick = 0;
         }

         if (this.phase == 1) {
            if (this.aiData[0] < this.aiData[1]) {
               this.aiData[0] += dt;
            }

            if (this.animTimerA >= this.rangeA) {
               this.setState(6);
            }

            if (this.aiData[0] >= this.aiData[1]) {
               this.aiData[0] = 0;
               this.setState(10);
            }
         } else if (this.phase == 3) {
            if (this.aiData[4] < this.aiData[5]) {
               this.aiData[4] += dt;
            } else {
               this.setState(1);
               this.aiData[4] = 0;
            }

            if (this.animTimerB >= this.rangeB) {
               this.setState(8);
            }
         }

         if (this.health <= this.aiData[6] && this.aiData[12] <= 0) {
            this.aiData[12] = 1;
            this.setState(12);
         }
         break;
      case 1:
         if (this.seq.isFinished()) {
            if (this.phase == 1) {
               this.setState(7);
               break;
            }

            // In phase 3, the end of the attack animation starts a sweep in state 11 with its
            // bounce count in aiData[7] reset. The boss faces 3 when it is at or right of the
            // player and 2 otherwise.
            if (this.worldX >= Sprite2.world.player.worldX) {
               this.setFacing(3);
            } else {
               this.setFacing(2);
            }

            this.aiData[7] = 0;
            this.setState(11);
         }
         break;
      case 2:
         if (this.seq.isFinished()) {
            this.setState(0);
         }
         break;
      case 3:
         GameCanvas.endingTimer += dt;
         this.moved += this.speed;
         if (this.moved < 147456) {
            this.setFacing(0);
            this.step(this.speed);
            int partId = this.index + 1;
            Sprite2.world.findEntityById(partId).setFacing(0);
            Sprite2.world.findEntityById(partId).step(this.speed);
            break;
         }

         GameCanvas.changeState(43);
         break;
      case 4:
      case 5:
      default:
         break;
      case 6:
         // Pattern 0 fires one shot from the mouth and one from each side box. Pattern 1 fires a
         // pair from each side box and none from the mouth. The pattern alternates after every
         // burst.
         if (this.animTimerA >= this.rangeA && this.hitBox[4] != -1) {
            this.aiData[7] = GameCanvas.randomInt(0, 2);
            int mouthX = this.hitBox[0];
            int mouthY = this.hitBox[1];
            if (this.aiData[7] == 0) {
               this.spawnBossShot(6, mouthX, mouthY, 4);
            }

            int leftX = this.subBoxes[0][0];
            int leftY = this.subBoxes[0][1];
            if (this.aiData[7] == 0) {
               this.spawnBossShot(6, leftX, leftY, 203);
            } else {
               this.spawnBossShot(6, leftX, leftY, 195);
               this.spawnBossShot(6, leftX, leftY, 203);
            }

            int rightX = this.subBoxes[1][0];
            int rightY = this.subBoxes[1][1];
            if (this.aiData[7] == 0) {
               this.spawnBossShot(6, rightX, rightY, 158);
            } else {
               this.spawnBossShot(6, rightX, rightY, 150);
               this.spawnBossShot(6, rightX, rightY, 158);
            }

            this.animTimerA = 0;
            if (this.aiData[7] == 0) {
               this.aiData[7] = 1;
            } else {
               this.aiData[7] = 0;
            }
         }

         if (this.seq.isFinished()) {
            this.setState(0);
            this.animTimerA = 0;
         }
         break;
      case 7:
         if (this.aiData[2] < this.aiData[3]) {
            this.aiData[2] += dt;
            break;
         }

         this.setState(9);
         break;
      case 8:
         if (this.animTimerB >= this.rangeB && this.hitBox[4] != -1) {
            this.animTimerB = 0;
            this.spawnBossShot(7, this.hitBox[0], this.hitBox[1], 4);
            this.animTimerA = 0;
            if (this.aiData[7] == 0) {
               this.aiData[7] = 1;
            } else {
               this.aiData[7] = 0;
            }
         }

         if (this.seq.isFinished()) {
            this.setState(0);
            this.animTimerB = 0;
         }
         break;
      case 9:
         if (this.seq.isFinished()) {
            this.setFacing(1);
            this.aiData[7] = 0;
            this.aiData[2] = 0;
            this.animTimerA = 0;
            this.animTimerB = 0;
            if (this.phase == 1) {
               this.setState(13);
               break;
            }

            this.setState(0);
         }
         break;
      case 10:
         // For aiData[8] ms the boss slides horizontally toward the player's x, never
         // overshooting, and resets its facing to 1 after each step. Once aligned, it waits
         // aiData[10] ms before attacking.
         if (this.aiData[2] < this.aiData[8]) {
            this.aiData[2] += dt;
            int amount = this.speed;
            if (this.worldX != Sprite2.world.player.worldX) {
               if (this.worldX < Sprite2.world.player.worldX) {
                  if (this.worldX + amount > Sprite2.world.player.worldX) {
                     amount = Sprite2.world.player.worldX - this.worldX;
                  }

                  this.setFacing(3);
               } else {
                  if (this.worldX - amount < Sprite2.world.player.worldX) {
                     amount = this.worldX - Sprite2.world.player.worldX;
                  }

                  this.setFacing(2);
               }

               this.step(amount);
               int partId = this.index + 1;
               Sprite2.world.findEntityById(partId).setFacing(this.facing);
               Sprite2.world.findEntityById(partId).step(amount);
               this.setFacing(1);
               break;
            }

            if (this.aiData[9] <= this.aiData[10]) {
               this.aiData[9] += dt;
               break;
            }

            this.aiData[9] = 0;
            this.setState(1);
            break;
         }

         this.aiData[2] = 0;
         this.setState(1);
         break;
      case 11: {
         // Sweeps turn 62668 units, about 61 pixels, inside each view edge. Each turn is counted
         // until aiData[11] turns have been made, and then the boss returns to homeX.
         int leftEdge = (Sprite2.world.viewX << 10) + 62668;
         int rightEdge = (Sprite2.world.viewX + Sprite2.tileLayer.viewWidth << 10) - 62668;
         if (this.aiData[7] < this.aiData[11]) {
            if (this.worldX <= leftEdge && this.facing == 2) {
               this.setFacing(3);
               ++this.aiData[7];
            }

            if (this.worldX >= rightEdge && this.facing == 3) {
               this.setFacing(2);
               ++this.aiData[7];
            }

            int partId = this.index + 1;
            Sprite2.world.findEntityById(partId).setFacing(this.facing);
            Sprite2.world.findEntityById(partId).step(this.speed);
            this.step(this.speed);
            break;
         }

         int amount = this.speed;
         if (this.worldX == this.homeX) {
            this.setState(9);
            break;
         }

         if (this.worldX < this.homeX) {
            if (this.worldX + amount > this.homeX) {
               amount = this.homeX - this.worldX;
            }
         } else if (this.worldX - amount < this.homeX) {
            amount = this.worldX - this.homeX;
         }

         this.step(amount);
         int partId = this.index + 1;
         Sprite2.world.findEntityById(partId).setFacing(this.facing);
         Sprite2.world.findEntityById(partId).step(this.speed);
         break;
      }
      case 12:
         this.moved += this.speed;
         // The low-health rise lifts the boss 23040 units, which is 22.5 pixels, then makes that
         // height its new home.
         if (this.moved < 23040) {
            this.setFacing(0);
            this.step(this.speed);
            int partId = this.index + 1;
            Sprite2.world.findEntityById(partId).setFacing(0);
            Sprite2.world.findEntityById(partId).step(this.speed);
            break;
         }

         this.homeY = this.worldY;
         this.setFacing(1);
         this.setState(0);
         break;
      case 13: {
         int amount = this.speed;
         if (this.worldX == this.homeX) {
            this.setFacing(1);
            this.setState(0);
            break;
         }

         if (this.worldX < this.homeX) {
            this.setFacing(3);
            if (this.worldX + amount > this.homeX) {
               amount = this.homeX - this.worldX;
            }
         } else {
            this.setFacing(2);
            if (this.worldX - amount < this.homeX) {
               amount = this.worldX - this.homeX;
            }
         }

         this.step(amount);
         int partId = this.index + 1;
         Sprite2.world.findEntityById(partId).setFacing(this.facing);
         Sprite2.world.findEntityById(partId).step(this.speed);
         break;
      }
      }
   }

   void resetInteractBox() {
      if (this.interactBox != null) {
         this.interactBox[0] = this.offset[0] + (this.worldX >> 10);
         this.interactBox[1] = this.offset[1] + (this.worldY >> 10);
         this.interactBox[4] = -1;
      }
   }

   void saveHome() {
      this.homeX = this.worldX;
      this.homeY = this.worldY;
   }

   void updateOneShot(int dt) {
      switch(this.state) {
      case 0:
         if (this.seq.isFinished()) {
            this.setState(3);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Takes a free projectile slot; a projectile firing this way never reuses its own slot. The
    * shot is initialised at pixel (x, y) and given a kind-specific speed and aim: kind 6 aims with
    * aimBurst, kind 8 with aimSpread, and kind 7 travels in facing 1 carrying the boss's distance
    * and volley pattern. The call does nothing when no slot is free.
    */
   GameActor spawnBossShot(int kind, int x, int y, int code) {
      int slot = Sprite2.world.findFreeProjectile();
      if (this.type == 2 && slot == this.slotId) {
         slot = -1;
      }

      if (slot != -1) {
         GameActor shot = Sprite2.world.projectiles[slot];
         shot.pushAmount = 0;
         if (this.type == 0) {
            shot.group = 0;
         } else {
            shot.group = 1;
         }

         shot.init((byte)2, -1, shot.facing, x, y);
         switch(kind) {
         case 6:
            shot.speed = this.aiData[13];
            shot.aimBurst(code);
            shot.variant = 6;
            break;
         case 7:
            shot.speed = this.aiData[14];
            // Kind 7 shots copy the current volley pattern, which updateProjectile passes to
            // fireVolley when the shot's impact ends.
            shot.aiData[15] = this.aiData[15];
            shot.variant = 7;
            shot.facing = 1;
            shot.maxDistance = this.maxDistance;
            shot.aiData[7] = this.aiData[7];
            break;
         case 8:
            shot.speed = this.aiData[15];
            shot.aimSpread(code);
            shot.variant = 8;
            break;
         default:
            break;
         }

         shot.waitFrames = 0;
         shot.setState(0);
         shot.updateOnScreen();
      }

      return null;
   }

   /**
    * Sets the facing and sideways drift for an aim code. Codes 1 and 3 drift by half the speed and
    * 5 and 7 by minus half. The larger codes drift by ±1.25 or ±0.25 of the speed. For example,
    * speed 4096 with code 23 gives a drift of 5120.
    */
   void aimSpread(int code) {
      this.lastAnimCode = code;
      switch(code) {
      case 0:
         this.facing = 0;
         break;
      case 1:
      case 7:
         this.facing = 0;
         break;
      case 2:
         this.facing = 3;
         break;
      case 3:
      case 5:
         this.facing = 1;
         break;
      case 4:
         this.facing = 1;
         break;
      case 6:
         this.facing = 2;
         break;
      case 23:
      case 78:
      case 293:
      case 338:
         this.facing = 0;
         break;
      case 113:
      case 158:
      case 203:
      case 248:
         this.facing = 1;
         break;
      default:
         break;
      }

      switch(code) {
      case 1:
      case 3:
         this.pushAmount = this.speed >> 1;
         break;
      case 5:
      case 7:
         this.pushAmount = -(this.speed >> 1);
         break;
      case 23:
      case 113:
         this.pushAmount = this.speed + (this.speed >> 2);
         break;
      case 78:
      case 158:
         this.pushAmount = this.speed >> 2;
         break;
      case 203:
      case 293:
         this.pushAmount = -(this.speed + (this.speed >> 2));
         break;
      case 248:
      case 338:
         this.pushAmount = -(this.speed >> 2);
         break;
      default:
         break;
      }
   }

   /**
    * Like aimSpread, but codes 1 and 3 drift by the full speed, and 150, 158, 195 and 203 move in
    * facing 1 with quarter or half drift to either side.
    */
   void aimBurst(int code) {
      this.lastAnimCode = code;
      switch(code) {
      case 0:
         this.facing = 0;
         break;
      case 1:
         this.facing = 0;
         this.pushAmount = this.speed;
         break;
      case 2:
         this.facing = 3;
         break;
      case 3:
         this.facing = 1;
         this.pushAmount = this.speed;
         break;
      case 4:
         this.facing = 1;
         break;
      case 5:
         this.facing = 1;
         this.pushAmount = -this.speed;
         break;
      case 6:
         this.facing = 2;
         break;
      case 7:
         this.facing = 0;
         this.pushAmount = -this.speed;
         break;
      case 150:
         this.facing = 1;
         this.pushAmount = this.speed >> 2;
         break;
      case 158:
         this.facing = 1;
         this.pushAmount = this.speed >> 1;
         break;
      case 195:
         this.facing = 1;
         this.pushAmount = -(this.speed >> 2);
         break;
      case 203:
         this.facing = 1;
         this.pushAmount = -(this.speed >> 1);
         break;
      default:
         break;
      }
   }

   /**
    * Pattern 0 fires seven spread shots with codes 1-7, and pattern 1 eight with the larger codes.
    * Each shot is skipped when no projectile slot is free.
    */
   void fireVolley(int pattern, int x, int y) {
      switch(pattern) {
      case 0:
         this.spawnBossShot(8, x, y, 1);
         this.spawnBossShot(8, x, y, 2);
         this.spawnBossShot(8, x, y, 3);
         this.spawnBossShot(8, x, y, 4);
         this.spawnBossShot(8, x, y, 5);
         this.spawnBossShot(8, x, y, 6);
         this.spawnBossShot(8, x, y, 7);
         break;
      case 1:
         this.spawnBossShot(8, x, y, 23);
         this.spawnBossShot(8, x, y, 78);
         this.spawnBossShot(8, x, y, 113);
         this.spawnBossShot(8, x, y, 158);
         this.spawnBossShot(8, x, y, 203);
         this.spawnBossShot(8, x, y, 248);
         this.spawnBossShot(8, x, y, 293);
         this.spawnBossShot(8, x, y, 338);
         break;
      default:
         break;
      }
   }

   void updateAnimatedDoor(int dt) {
      switch(this.state) {
      case 1:
         // After a flagged animation ends, the door moves on to its next frame and loops it, and
         // the flag is cleared so this happens once.
         if (this.pendingSound && this.seq.isFinished()) {
            this.pendingSound = false;
            this.seq.setFrameAnim(this.seq.index + 1, true, this.seq.transform);
         }
         break;
      default:
         break;
      }
   }

   void updateDecor(int dt) {
   }

   // Returns the sub-pixel part of a 22.10 fixed-point value.
   int fractionOf(int value) {
      // Negative values are made positive first, so -1500 gives 476, the same as 1500.
      if (value < 0) {
         value = -value;
      }
      return value - (value >> 10 << 10);
   }

   /**
    * Ends invulnerability and makes sure the object is visible on the next paint.
    */
   void stopBlinking() {
      this.blinking = false;
      this.elapsed = 0;
      this.blinkOn = false;
   }
}
