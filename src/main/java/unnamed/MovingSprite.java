/*
 * Gives game sprites fixed-point movement, direction-aware animation choice, melee damage, hit
 * reactions, spell spawning and pairwise collision correction. update copies velocity into moveDX
 * and moveDY, clips the facing axis, then adds both to the position; the bump methods correct the
 * same moveDX or moveDY fields against another sprite's hit box. strike works out damage from
 * attack, defense and the stats, skills and buffs on Sprite.sharedInstance, then hands it to
 * takeDamage. takeDamage lowers health and picks a reaction through setAnimation, turnAround,
 * setSpeedFrom and reactToHit, which leave a hold time in countdown. startEffect arms a floating
 * damage number that paintEffect draws over its next six calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for sprites that move, fight and take damage. Positions and velocities are fixed point with
 * 10 fractional bits, so posX >> 10 is in pixels and 1024 units make one pixel. The facing field
 * holds the values that setSpeedFrom maps: Integer.MIN_VALUE is left, 0 is right, 1
 * is up and 2 is down. health is the hit points: damage is subtracted from it, and at zero
 * or below the sprite counts as defeated.
 */
public abstract class MovingSprite extends Sprite {
   /**
    * Last animation id passed to setAnimation; moveToward compares it with 1, and strike treats 33
    * as a target that cannot be hit.
    */
   public int action;
   /**
    * strike skips targets whose pose is above 13; takeDamage sets 13 or 14 when an enemy is
    * defeated or thrown back.
    */
   public int pose;
   public int poisonTimer;
   /**
    * Set to 6 by startEffect; paintEffect decrements it before drawing, so the number shows while
    * it is 0 or more.
    */
   private int effectTimer;
   private int effectValue;
   /**
    * Set on the target by strike; it doubles that hit and makes paintEffect use draw style 62
    * until the effect finishes.
    */
   private boolean critical;
   public boolean poisoned = false;
   /**
    * Compared with the shared instance's actorLevel in the critical-hit chance; a higher target
    * level lowers the chance.
    */
   public int actorLevel;
   /**
    * Per-update step along the main axis used by moveToward, in the same fixed point as position;
    * 4096 is 4 pixels.
    */
   public int speedUnit;
   public int expReward;
   public int spawnY;
   /**
    * Damage starts from attack minus the target's defense, so equal values give zero, which
    * takeDamage then replaces.
    */
   public int attack;
   public int defense;
   public int targetIndex;
   public int spare;
   public int lastDir;

   protected MovingSprite(int type, SpriteSet set) {
      super(type, set);
   }

   public final void reset() {
      // Clearing effectTimer stops a number from the sprite's previous use being drawn after the
      // reset.
      super.reset();
      this.effectTimer = 0;
   }

   public final void removeFromLayer() {
      super.removeFromLayer();
   }

   public final void releaseFromLayer() {
      super.releaseFromLayer();
   }

   public void load(byte[] data) {
      // These defaults are set before super.load runs, so any value super.load writes to these
      // fields replaces them.
      this.action = 0;
      this.pose = 0;
      this.targetIndex = -1;
      super.load(data);
   }

   public void update() {
      // The frame advances before the move, so the new frame and the new position belong to the
      // same update.
      this.advanceFrame();
      this.moveDX = this.velocityX;
      this.moveDY = this.velocityY;
      // Only the axis named by facing goes through a clip method; a sprite moving on both axes, as
      // moveToward can produce, has its cross-axis step added unclipped, and a facing outside the
      // four values clips nothing.
      switch(this.facing) {
      case Integer.MIN_VALUE:
         this.clipMoveLeft();
         break;
      case 0:
         this.clipMoveRight();
         break;
      case 1:
         this.clipMoveUp();
         break;
      case 2:
         this.clipMoveDown();
      }

      // moveDX and moveDY may also have been changed by the bump methods or the clip methods
      // before this addition.
      this.posX += this.moveDX;
      this.posY += this.moveDY;
   }

   public final void setAnimation(int animation, int dir) {
      if (GameCanvas.hashMismatch15()) {
         return;
      }

      // action and facing are stored even when no frame change follows, as for animation 10 or any
      // id not listed below.
      this.action = animation;
      this.facing = dir;
      // Each case turns an animation id and facing into a frame action. For left or right the
      // action is the base ORed with facing & 0xF0000000, which keeps only the sign bit: right
      // gives the base itself and left gives Integer.MIN_VALUE plus the base. Up usually adds 2
      // and down adds 1. Example: animation 1 facing left gives Integer.MIN_VALUE + 3, facing up
      // gives 5 and facing down gives 4.
      switch(animation) {
      case 0:
         this.velocityX = 0;
         this.velocityY = 0;
         if (this.isEnemyKind()) {
            switch(this.kind) {
            // Kind 75 has its own short frame list that ignores facing; the same kind gets 4, 3,
            // 2, 1 or 5 in the cases below.
            case 75:
               this.setAction(0);
               return;
            default:
               break;
            }
         }

         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(0 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(2);
            return;
         case 2:
            this.setAction(1);
         default:
            return;
         }
      case 1:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(3 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(5);
            return;
         case 2:
            this.setAction(4);
         default:
            return;
         }
      case 2:
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(10 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(12);
               return;
            case 2:
               this.setAction(11);
            default:
               return;
            }
         } else if (this.kind == 75) {
            this.setAction(4);
            return;
         } else {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(15 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(17);
               return;
            case 2:
               this.setAction(16);
            default:
               return;
            }
         }
      case 3:
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(13 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(15);
               return;
            case 2:
               this.setAction(14);
            default:
               return;
            }
         } else {
            if (this.isEnemyKind()) {
               switch(this.kind) {
               case 75:
                  this.setAction(3);
                  return;
               default:
                  switch(this.facing) {
                  case Integer.MIN_VALUE:
                  case 0:
                     this.setAction(18 | this.facing & -268435456);
                     return;
                  case 1:
                     this.setAction(20);
                     return;
                  case 2:
                     this.setAction(19);
                  default:
                     return;
                  }
               }
            }

            // Sprites that are neither player kind nor enemy kind get no frame change for this
            // animation.
            return;
         }
      case 4:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(16 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(18);
            return;
         case 2:
            this.setAction(17);
         default:
            return;
         }
      case 5:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(19 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(21);
            return;
         case 2:
            this.setAction(20);
         default:
            return;
         }
      case 6:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(28 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(30);
            return;
         case 2:
            this.setAction(29);
         default:
            return;
         }
      case 7:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(22 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(24);
            return;
         case 2:
            this.setAction(23);
         default:
            return;
         }
      case 8:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(34 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(36);
            return;
         case 2:
            this.setAction(35);
         default:
            return;
         }
      case 9:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(25 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(27);
            return;
         case 2:
            this.setAction(26);
         default:
            return;
         }
      case 10:
      default:
         return;
      case 11:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(37 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(39);
            return;
         case 2:
            this.setAction(38);
         default:
            return;
         }
      case 12:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(40 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(42);
            return;
         case 2:
            this.setAction(41);
         default:
            return;
         }
      case 13:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(46 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(48);
            return;
         case 2:
            this.setAction(47);
         default:
            return;
         }
      case 14:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(43 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(45);
            return;
         case 2:
            this.setAction(44);
         default:
            return;
         }
      // Only kind 75 gets a frame for animation 15; every other kind keeps its current frames with
      // the new action and facing stored.
      case 15:
         switch(this.kind) {
         case 75:
            this.setAction(2);
         default:
            return;
         }
      case 16:
         // Player kinds use frames 6 to 8 for both animation 16 and animation 17; enemy kinds
         // split them into 6 to 8 and 9 to 11.
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(6 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(8);
               return;
            case 2:
               this.setAction(7);
            default:
               return;
            }
         } else if (this.isEnemyKind()) {
            switch(this.kind) {
            case 75:
               this.setAction(1);
               return;
            default:
               switch(this.facing) {
               case Integer.MIN_VALUE:
               case 0:
                  this.setAction(6 | this.facing & -268435456);
                  return;
               case 1:
                  this.setAction(8);
                  return;
               case 2:
                  this.setAction(7);
               default:
                  return;
               }
            }
         } else {
            return;
         }
      case 17:
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(6 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(8);
               return;
            case 2:
               this.setAction(7);
            default:
               return;
            }
         } else if (this.isEnemyKind()) {
            switch(this.kind) {
            case 75:
               this.setAction(1);
               return;
            default:
               switch(this.facing) {
               case Integer.MIN_VALUE:
               case 0:
                  this.setAction(9 | this.facing & -268435456);
                  return;
               case 1:
                  this.setAction(11);
                  return;
               case 2:
                  this.setAction(10);
               default:
                  return;
               }
            }
         } else {
            return;
         }
      case 18:
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(58 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(60);
               return;
            case 2:
               this.setAction(59);
            default:
               return;
            }
         } else if (this.isEnemyKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(12 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(14);
               return;
            case 2:
               this.setAction(13);
            default:
               return;
            }
         } else {
            return;
         }
      case 23:
         // For player kinds the horizontal frame is 9 while up and down use 68 and 67, so the
         // vertical pair is not base plus one and two.
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(9 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(68);
               return;
            case 2:
               this.setAction(67);
            default:
               return;
            }
         } else {
            if (this.isEnemyKind()) {
               switch(this.kind) {
               case 75:
                  this.setAction(5);
                  return;
               default:
                  switch(this.facing) {
                  case Integer.MIN_VALUE:
                  case 0:
                     this.setAction(21 | this.facing & -268435456);
                     return;
                  case 1:
                     this.setAction(23);
                     return;
                  case 2:
                     this.setAction(22);
                  default:
                     return;
                  }
               }
            }

            return;
         }
      case 27:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(31 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(33);
            return;
         case 2:
            this.setAction(32);
         default:
            return;
         }
      case 28:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(24 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(26);
            return;
         case 2:
            this.setAction(25);
         default:
            return;
         }
      case 29:
         // Non-player sprites of any kind, enemy or not, use frames 27 to 29 here.
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(61 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(63);
               return;
            case 2:
               this.setAction(62);
            default:
               return;
            }
         } else {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(27 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(29);
               return;
            case 2:
               this.setAction(28);
            default:
               return;
            }
         }
      case 30:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(12 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(14);
            return;
         case 2:
            this.setAction(13);
         default:
            return;
         }
      case 31:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(21 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(23);
            return;
         case 2:
            this.setAction(22);
         default:
            return;
         }
      case 32:
         switch(this.facing) {
         case Integer.MIN_VALUE:
         case 0:
            this.setAction(64 | this.facing & -268435456);
            return;
         case 1:
            this.setAction(66);
            return;
         case 2:
            this.setAction(65);
         default:
            return;
         }
      case 33:
         // Unlike the other cases, player kinds map up to 70 and down to 71, so up is the lower of
         // the two vertical frames.
         if (this.isPlayerKind()) {
            switch(this.facing) {
            case Integer.MIN_VALUE:
            case 0:
               this.setAction(69 | this.facing & -268435456);
               return;
            case 1:
               this.setAction(70);
               return;
            case 2:
               this.setAction(71);
            default:
               return;
            }
         } else {
            if (this.isEnemyKind()) {
               // Kind 7 uses frames 33 to 35 here; other enemy kinds start at 0.
               int base = 0;
               switch(this.kind) {
               case 7:
                  base = 33;
               default:
                  break;
               }

               switch(this.facing) {
               case Integer.MIN_VALUE:
               case 0:
                  this.setAction(base | this.facing & -268435456);
                  return;
               case 1:
                  this.setAction(base + 1);
                  return;
               case 2:
                  this.setAction(base + 2);
               default:
                  return;
               }
            }

            return;
         }
      }
   }

   public void paint(Graphics g, int x, int y) {
      super.paint(g, x, y);
   }

   public final void pushBack(int amount) {
      // The horizontal axis wins when both velocity parts are non-zero; a sprite with no velocity
      // is left still. A negative amount reverses travel: takeDamage passes -6144, so a sprite
      // moving right at any speed ends up moving 6 pixels per update to the left.
      if (this.velocityX < 0) {
         this.velocityX = -amount;
         this.velocityY = 0;
      } else if (this.velocityX > 0) {
         this.velocityX = amount;
         this.velocityY = 0;
      } else if (this.velocityY < 0) {
         this.velocityY = -amount;
         this.velocityX = 0;
      } else if (this.velocityY > 0) {
         this.velocityY = amount;
         this.velocityX = 0;
      }

   }

   public final void setSpeedFrom(Sprite source, int amount) {
      // The speed follows source's facing, not this sprite's; amount 0 stops the sprite, and a
      // facing outside the four values leaves velocity as it was.
      switch(source.facing) {
      case Integer.MIN_VALUE:
         this.velocityX = -amount;
         this.velocityY = 0;
         return;
      case 0:
         this.velocityX = amount;
         this.velocityY = 0;
         return;
      case 1:
         this.velocityY = -amount;
         this.velocityX = 0;
         return;
      case 2:
         this.velocityY = amount;
         this.velocityX = 0;
      default:
      }
   }

   private int turnAround(Sprite source, int unused) {
      // Only a sprite facing up or down (1 or 2) is turned, and it takes the opposite of source's
      // facing; one facing left or right keeps its facing. Example: source facing up (1) with this
      // facing up makes this face down (2).
      switch(source.facing) {
      case Integer.MIN_VALUE:
         switch(this.facing) {
         case 1:
         case 2:
            this.facing = 0;
         default:
            break;
         }
         break;
      case 0:
         switch(this.facing) {
         case 1:
         case 2:
            this.facing = Integer.MIN_VALUE;
         default:
            break;
         }
         break;
      case 1:
         switch(this.facing) {
         case 1:
         case 2:
            this.facing = 2;
         default:
            break;
         }
         break;
      case 2:
         switch(this.facing) {
         case 1:
         case 2:
            this.facing = 1;
         default:
         }
      }

      // With amount 0 this stops the sprite, so a turned sprite stands still until another call
      // gives it speed.
      this.setSpeedFrom(source, 0);
      return this.facing;
   }

   public final int moveToward(int targetX, int targetY) {
      // The raw distance to the target is kept in velocity only so its sign can be read after the
      // absolute values are taken.
      this.velocityX = targetX - this.posX;
      this.velocityY = targetY - this.posY;
      int distX = this.velocityX;
      int distY = this.velocityY;
      if (distX < 0) {
         distX = -distX;
      }

      if (distY < 0) {
         distY = -distY;
      }

      // Replacing a zero distance with 1 avoids division by zero below; the raw velocity on that
      // axis is 0, so its sign factor still comes out 0.
      if (distX == 0) {
         distX = 1;
      }

      if (distY == 0) {
         distY = 1;
      }

      if (this.speedUnit == 0) {
         // A zero speedUnit would divide by zero when steps are counted, so it is replaced by
         // 4096, one step of 4 pixels.
         System.out.println("Speed error");
         this.speedUnit = 4096;
      }

      int newDir;
      int steps;
      // The longer axis moves speedUnit per update; velocityX / distX is -1, 0 or 1, a pure sign.
      // The other axis covers its distance in the same number of steps. Example: speedUnit 4096,
      // target 20480 right and 8192 down gives steps 5, velocityX 4096 and velocityY 8192 / 5 =
      // 1638; 5 is returned. Equal distances take the vertical branch.
      if (distX > distY) {
         newDir = this.velocityX > 0 ? 0 : Integer.MIN_VALUE;
         steps = distX / this.speedUnit;
         // A target closer than one step still counts as one step, so callers never get zero and
         // the cross-axis division never divides by zero.
         if (steps == 0) {
            steps = 1;
         }

         this.velocityX = this.speedUnit * (this.velocityX / distX);
         this.velocityY = this.velocityY / distY * (distY / steps);
      } else {
         newDir = this.velocityY > 0 ? 2 : 1;
         steps = distY / this.speedUnit;
         if (steps == 0) {
            steps = 1;
         }

         this.velocityY = this.speedUnit * (this.velocityY / distY);
         this.velocityX = this.velocityX / distX * (distX / steps);
      }

      // The animation is reapplied unless the sprite already has no velocity, the same facing, and
      // action 1. Kinds accepted by usesPatrolAnimation go through PatrolSprite instead, so they must be
      // PatrolSprite instances.
      if (this.velocityX != 0 || this.velocityY != 0 || newDir != this.facing || this.action != 1) {
         this.facing = newDir;
         if (this.usesPatrolAnimation()) {
            ((PatrolSprite)this).setPatrolAnimation(1, this.facing);
         } else {
            this.setAnimation(1, this.facing);
         }
      }

      return steps;
   }

   public final boolean strike(MovingSprite target) {
      // Dead targets, targets in pose 14 or above, and targets in action 33 are skipped, and false
      // is returned without any damage.
      if (target.health > 0 && target.pose <= 13 && target.action != 33) {
         int damage = 0;
         // Kind 0 uses its current action to pick the damage formula. Example: attack 50, target
         // defense 20, action 3 and learnCounts[23] of 2 give 30 + 5 + 4 = 39.
         switch(this.kind) {
         case 0:
            switch(this.action) {
            case 2:
               damage = this.attack - target.defense;
               break;
            case 3:
               damage = this.attack - target.defense + 5 + 2 * Sprite.sharedInstance.learnCounts[23];
               break;
            case 4:
            case 6:
               damage = this.attack - target.defense + 10 + 2 * Sprite.sharedInstance.learnCounts[23];
               break;
            case 5:
               // The highest learned skill sets the multiplier: 6 with skill 7, 4 with skill 6,
               // else 3, all applied to attack minus defense.
               if (Sprite.sharedInstance.skills[7]) {
                  damage = 6 * (this.attack - target.defense);
               } else if (Sprite.sharedInstance.skills[6]) {
                  damage = 4 * (this.attack - target.defense);
               } else {
                  damage = 3 * (this.attack - target.defense);
               }
               break;
            case 7:
               if (Sprite.sharedInstance.skills[16]) {
                  damage = 3 * (this.attack - target.defense);
               } else if (Sprite.sharedInstance.skills[15]) {
                  // The 5/2 multiplier rounds down after the product: an attack margin of 9 gives
                  // 45 / 2 = 22.
                  damage = 5 * (this.attack - target.defense) / 2;
               } else {
                  damage = this.attack - target.defense;
               }
            default:
               break;
            }

            // Critical hits apply only when a player kind hits an enemy kind. Example: luck 30,
            // shared level 50, target level 20 and stats[34] of 2 give 60 / 20 + 2 = 5, which is
            // compared against RandomSource.nextInt(100).
            target.critical = target.isEnemyKind() && this.isPlayerKind() && (Sprite.sharedInstance.luck + Sprite.sharedInstance.actorLevel - target.actorLevel) / 20 + Sprite.sharedInstance.learnCounts[34] > RandomSource.nextInt(100);
            if (target.critical) {
               damage += damage;
            }

            // part of the damage flows back to the hero
            if (Sprite.sharedInstance.buffTimers[21] > 0) {
               // Only the first active buff in the order 21, 20, 19, 18, 17 applies. The share is
               // taken from the damage before the rollStrike bonus and before takeDamage replaces
               // non-positive values. Example: damage 40 with only buffTimers[19] active restores
               // 40 * 3 / 20 = 6 HP and 6 MP.
               Sprite.sharedInstance.healHp(damage / 4);
               Sprite.sharedInstance.healMp(damage / 4);
            } else if (Sprite.sharedInstance.buffTimers[20] > 0) {
               Sprite.sharedInstance.healHp(damage / 5);
               Sprite.sharedInstance.healMp(damage / 5);
            } else if (Sprite.sharedInstance.buffTimers[19] > 0) {
               Sprite.sharedInstance.healHp(damage * 3 / 20);
               Sprite.sharedInstance.healMp(damage * 3 / 20);
            } else if (Sprite.sharedInstance.buffTimers[18] > 0) {
               Sprite.sharedInstance.healHp(damage / 10);
               Sprite.sharedInstance.healMp(damage / 10);
            } else if (Sprite.sharedInstance.buffTimers[17] > 0) {
               Sprite.sharedInstance.healHp(damage / 20);
               Sprite.sharedInstance.healMp(damage / 20);
            }

            // rollStrike's result plus one picks a bonus: 1 adds a fifth of the damage and spawns
            // type 17 on the target, 2 spawns type 18 with no damage change, 3 adds a flat 10 and
            // spawns type 20. Example: 39 with result 1 becomes 39 + 7 = 46.
            switch(Sprite.sharedInstance.rollStrike(false) + 1) {
            case 1:
               damage += damage / 5;
               this.spawnByType(target.posX, target.posY, 17, this, target);
               break;
            case 2:
               this.spawnByType(target.posX, target.posY, 18, this, null);
               break;
            case 3:
               damage += 10;
               this.spawnByType(target.posX, target.posY, 20, this, target);
            default:
            }
            break;
         default:
            // Kinds other than 0 deal plain attack minus defense, with no critical roll and no
            // buff share; kind 75 can still add a fifth.
            damage = this.attack - target.defense;
            switch(this.kind) {
            case 7:
               if (Sprite.sharedInstance.rollSkill(2)) {
                  this.spawnByType(target.posX, target.posY, 18, this, null);
               }
               break;
            case 75:
               if (Sprite.sharedInstance.rollSkill(1)) {
                  damage += damage / 5;
                  this.spawnByType(target.posX, target.posY, 17, this, target);
               }
            default:
            }
         }

         // hitType 0 marks this as a melee hit for takeDamage's reaction choice, and the damage
         // number is always shown.
         target.takeDamage(damage, this, 0, true);
         return true;
      }

      return false;
   }

   /**
    * Subtracts damage from health. A surviving sprite plays a hurt reaction and shows the
    * number; otherwise the defeat handling runs. For hitType 3, source must be a Monster, and
    * enemy kinds must be Hero instances.
    */
   public final void takeDamage(int damage, Sprite source, int hitType, boolean showEffect) {
      // The replacement range is 2 to 5 points, since nextInt(4) gives 0 to 3.
      if (damage <= 0) {
         // Zero or negative damage, as when defense meets or beats attack, is replaced by
         // RandomSource.nextInt(4) + 2 so that hits still cost some points.
         damage = RandomSource.nextInt(4) + 2;
      }

      this.health -= damage;
      // A surviving sprite gets a reaction and a number; the code after this block runs only once
      // health has reached zero or below.
      if (this.health > 0) {
         if (this.isPlayerKind()) {
            if (hitType == 0) {
               Sprite.sharedInstance.idle();
               // Nothing reacts while the shared instance is in action 8. A guarding shared
               // instance makes this sprite face up and play animation 16 for a countdown of 3;
               // otherwise three times in four it turns away from source and flinches, and once in
               // four the shared instance runs reactToHit.
               if (Sprite.sharedInstance.action != 8) {
                  if (Sprite.sharedInstance.isGuarding()) {
                     this.facing = 1;
                     this.setAnimation(16, this.facing);
                     this.countdown = 3;
                  } else if (RandomSource.nextInt(4) != 0) {
                     this.turnAround(source, 0);
                     this.setAnimation(16, this.facing);
                     this.countdown = 3;
                  } else {
                     ((MovingSprite)Sprite.sharedInstance).reactToHit(source);
                  }
               }
            } else if (hitType == 3) {
               Sprite.sharedInstance.idle();
               if (Sprite.sharedInstance.action != 8) {
                  if (Sprite.sharedInstance.isGuarding()) {
                     this.facing = 1;
                     this.setAnimation(16, this.facing);
                     this.countdown = 3;
                  } else {
                     if (((Monster)source).state == 20) {
                        // Attacker state 20 knocks back at 70 percent of the shared instance's
                        // speedUnit along its facing, so 4096 gives 4096 * 7 / 10 = 2867; state 18
                        // only stops the movement.
                        this.setSpeedFrom(Sprite.sharedInstance, Sprite.sharedInstance.speedUnit * 7 / 10);
                     } else if (((Monster)source).state == 18) {
                        this.setSpeedFrom(Sprite.sharedInstance, 0);
                     }

                     Monster attacker;
                     // Attacker state 5 always leads to the full reaction; any other state gets it
                     // once in four, else the sprite turns and flinches.
                     if ((attacker = (Monster)source) != null && attacker.state == 5 || RandomSource.nextInt(4) == 0) {
                        ((MovingSprite)Sprite.sharedInstance).reactToHit(source);
                     } else {
                        this.turnAround(source, 0);
                        this.setAnimation(16, this.facing);
                        this.countdown = 3;
                     }
                  }
               }
            }

            if (showEffect) {
               // The effect is placed 20 pixels above the sprite, since 20480 is 20 times 1024.
               this.spawnEffect(2, 35, this.posX, this.posY - 20480);
            }
         } else if (this.isEnemyKind()) {
            MovingSprite self = (Hero)this;
            // A boss starts its number here and returns, so the startEffect below is not reached
            // and the number starts only once.
            if (this.isBossKind()) {
               this.countdown = 3;
               this.startEffect(damage);
               this.setAnimation(16, this.facing);
               return;
            }

            // Non-boss enemies react only to hitType 3; for any other hitType they just get the
            // number below.
            if (hitType == 3) {
               Monster attacker;
               if ((attacker = (Monster)source) != null) {
                  // self is this sprite, so setSpeedFrom(self, ...) moves it along its own facing.
                  // Attacker state 20 gives 70 percent of its speedUnit, 4096 becoming 2867, and
                  // any other state except 5, 25 and 26 stops it; both hold animation 16 for a
                  // countdown of 5.
                  if (attacker.state != 5 && attacker.state != 25 && attacker.state != 26) {
                     if (attacker.state == 20) {
                        this.setSpeedFrom(self, self.speedUnit * 7 / 10);
                        this.countdown = 5;
                        this.setAnimation(16, this.facing);
                     } else if (attacker.state == 18) {
                        this.setSpeedFrom(self, 0);
                        this.countdown = 5;
                        this.setAnimation(16, this.facing);
                     } else {
                        this.setSpeedFrom(self, 0);
                        this.countdown = 5;
                        this.setAnimation(16, this.facing);
                     }
                  } else {
                     // Attacker states 5, 25 and 26 reverse the sprite's current motion at 6
                     // pixels per update and put it in pose 13, which strike no longer treats as
                     // above 13, with the longer hold of animation 18.
                     self.pushBack(-6144);
                     self.pose = 13;
                     // countdown receives the length of animation 12 as the duration of this state.
                     this.countdown = this.spriteSet.getFrameCount(12);
                     this.setAnimation(18, this.facing);
                  }
               } else {
                  // With no source the enemy moves at its full speedUnit along its own facing for
                  // a countdown of 5.
                  this.setSpeedFrom(self, self.speedUnit);
                  this.countdown = 5;
                  this.setAnimation(16, this.facing);
               }
            }
         }

         // Every surviving sprite that reaches here starts the six-call number shown by
         // paintEffect.
         this.startEffect(damage);
         return;
      }

      if (this.health < 0) {
         // Clamping at zero keeps health out of the negatives for later checks and display.
         this.health = 0;
      }

      if (this.isPlayerKind()) {
         // A player kind that dies on tile type 8 plays animation 23, holds for the length of
         // frame 17 in set 26, and sets pitDeath and defeated, skipping the flash below.
         if (world.mapView.isTileType(this.posX, this.posY, 8)) {
            this.setAnimation(23, this.facing);
            this.countdown = SpriteSet.getSet(26).getFrameCount(17);
            this.spawnEffect(17, 26, this.posX, this.posY);
            Sprite.sharedInstance.pitDeath = true;
            Sprite.sharedInstance.defeated = true;
            return;
         }

         ((MovingSprite)Sprite.sharedInstance).reactToHit(source);
         // The frame skip is twice countdown (shift left by one).
         GameScene.setFrameSkip(this.countdown << 1);
         GameScene.startFlash(this.countdown, 16711680);
         Sprite.sharedInstance.defeated = true;
         return;
      }

      if (this.isEnemyKind()) {
         Hero monster = (Hero)this;
         // Kinds accepted by isCommonEnemyKind that stand on tile type 8 are simply taken off the layer
         // with an effect, and onEnemyDefeated is not called.
         if (world.mapView.isTileType(this.posX, this.posY, 8) && this.isCommonEnemyKind()) {
            super.removeFromLayer();
            this.spawnEffect(17, 26, this.posX, this.posY);
            return;
         }

         // Kinds 7 and 75 report the defeat through onEnemyDefeated before reacting; the boss and
         // default paths below do not call it here.
         switch(monster.kind) {
         case 7:
            Sprite.sharedInstance.onEnemyDefeated(this);
            ((MovingSprite)monster).reactToHit(source);
            monster.pose = 13;
            return;
         case 75:
            Sprite.sharedInstance.onEnemyDefeated(this);
            ((MovingSprite)monster).reactToHit(source);
            monster.pose = 14;
            return;
         default:
            // A boss keeps its place, takes pose 14 and holds for as many frames as its current
            // action has.
            if (this.isBossKind()) {
               this.pose = 14;
               monster.setAnimation(23, this.facing);
               this.countdown = this.spriteSet.getFrameCount(this.actionIndex);
               return;
            }

            // Other enemies slide 6 pixels per update along the shared instance's facing, take
            // pose 13 and hold for the length of frame 12 with animation 18.
            monster.setSpeedFrom(Sprite.sharedInstance, 6144);
            monster.pose = 13;
            this.countdown = this.spriteSet.getFrameCount(12);
            this.setAnimation(18, this.facing);
         }
      }
   }

   /**
    * True when this sprite's attack box (altHit) overlaps other's body on an active frame of the
    * current attack. A combatant other with no hit points left, or in action 23, cannot be hit.
    */
   public final boolean overlapsWith(Sprite other) {
      if (other.isCombatantKind()) {
         if (other.health <= 0) {
            return false;
         }

         // The cast assumes every combatant sprite is a MovingSprite.
         if (((MovingSprite)other).action == 23) {
            return false;
         }
      }

      // Equal left and right, or top and bottom, edges mean a box of zero size, and a zero-sized
      // attack box or body never hits.
      if (this.altHitLeft != this.altHitRight && this.altHitTop != this.altHitBottom && other.hitLeft != other.hitRight && other.hitTop != other.hitBottom) {
         if (this.isPlayerKind()) {
            // the attack only lands on its active frame
            switch(this.action) {
            case 2:
            case 4:
            case 6:
               if (this.frameIndex != 2) {
                  return false;
               }
               break;
            case 3:
               if (this.frameIndex != 0) {
                  return false;
               }
               break;
            case 5:
            case 7:
               if (this.frameIndex != 1) {
                  return false;
               }
               break;
            default:
               if (this.frameIndex != 1) {
                  return false;
               }
            }
         } else if (this.pose == 19) {
            // In pose 19 only kind 2 is limited to frame 5; other kinds in pose 19 can hit on any
            // frame.
            switch(this.kind) {
            case 2:
               if (this.frameIndex != 5) {
                  return false;
               }
            default:
               break;
            }
         } else if (this.kind == 75) {
            // Kind 75 hits on frame 5 and every frame after it, not only on a single frame.
            if (this.frameIndex < 5) {
               return false;
            }
         } else if (this.frameIndex != 3) {
            return false;
         }

         // The attack box offsets are in pixels, so the position is shifted down by 10 bits first.
         // Example: posX 102400 is 100 pixels, and altHitLeft -8 puts the left edge at 92.
         return other.overlapsBody((this.posX >> 10) + this.altHitLeft, (this.posY >> 10) + this.altHitTop, (this.posX >> 10) + this.altHitRight, (this.posY >> 10) + this.altHitBottom);
      }

      return false;
   }

   public final boolean inRange(Sprite other, int rangeX, int rangeY) {
      if (other.hitLeft != other.hitRight && other.hitTop != other.hitBottom) {
         // The tested rectangle spans rangeX pixels each side of this sprite's position and rangeY
         // above and below, so it is 2 * rangeX wide; a sprite with no hit box is never in range.
         return other.overlapsRect((this.posX >> 10) - rangeX, (this.posY >> 10) - rangeY, (this.posX >> 10) + rangeX, (this.posY >> 10) + rangeY);
      }

      return false;
   }

   public final void castMagic(int magicType) {
      // Each branch does its work only when world.spawnActor returns a sprite; owner and state are
      // set on the spawned sprite so it carries its caster and spell type.
      switch(magicType) {
      case 2:
         Monster bolt;
         // The bolt starts at the shared instance's x and the camera's top edge, falls 30 pixels
         // per update, and has floorY at the shared instance's posY.
         if ((bolt = (Monster)world.spawnActor(26, -1)) != null) {
            bolt.reset();
            bolt.posX = Sprite.sharedInstance.posX;
            bolt.posY = camera.host.cameraY;
            bolt.floorY = Sprite.sharedInstance.posY;
            bolt.velocityY = 30720;
            bolt.setAction(4);
            bolt.owner = this;
            bolt.state = magicType;
            return;
         }
         break;
      case 4:
      case 15:
         this.castMagicVolley(10, magicType);
         return;
      case 6:
         Monster shot;
         if ((shot = (Monster)world.spawnActor(26, -1)) != null) {
            shot.reset();
            shot.startX = shot.posX = this.posX;
            shot.startY = shot.posY = this.posY;
            // A current action with the sign bit set is a left-facing frame, so the shot goes left
            // even if facing says otherwise.
            if ((this.currentAction & Integer.MIN_VALUE) != 0) {
               this.facing = Integer.MIN_VALUE;
            }

            switch(this.facing) {
            case Integer.MIN_VALUE:
               shot.velocityX = -12288;
               // Integer.MIN_VALUE + 18, the left-facing form of action 18; the shot moves 12
               // pixels per update.
               shot.setAction(-2147483630);
               break;
            case 0:
               shot.velocityX = 12288;
               shot.setAction(18);
               break;
            case 1:
               shot.velocityY = -12288;
               shot.setAction(20);
               break;
            case 2:
               shot.velocityY = 12288;
               shot.setAction(19);
            default:
               break;
            }

            shot.owner = this;
            shot.state = magicType;
            return;
         }
         break;
      case 7:
         Sprite marker;
         if ((marker = (Monster)world.spawnActor(48, -1)) != null) {
            marker.reset();
            int targetX = this.posX;
            int targetY = this.posY;
            // The warp point is 30 pixels from the shared instance along its facing; the other
            // coordinate keeps this sprite's position, not the shared instance's.
            switch(Sprite.sharedInstance.facing) {
            case Integer.MIN_VALUE:
               targetX = Sprite.sharedInstance.posX - 30720;
               break;
            case 0:
               targetX = Sprite.sharedInstance.posX + 30720;
               break;
            case 1:
               targetY = Sprite.sharedInstance.posY - 30720;
               break;
            case 2:
               targetY = Sprite.sharedInstance.posY + 30720;
            default:
               break;
            }

            Sprite.sharedInstance.warpTo(0, targetX, targetY);
            return;
         }
         break;
      case 13:
      case 16:
         this.castMagicVolley(8, magicType);
         return;
      case 14:
         Monster wave;
         if ((wave = (Monster)world.spawnActor(26, -1)) != null) {
            wave.reset();
            wave.startX = wave.posX = this.posX;
            wave.startY = wave.posY = this.posY;
            if ((this.currentAction & Integer.MIN_VALUE) != 0) {
               this.facing = Integer.MIN_VALUE;
            }

            switch(this.facing) {
            case Integer.MIN_VALUE:
               wave.velocityX = -12288;
               // Integer.MIN_VALUE + 26, the left form of action 26; a downward wave uses action 3
               // rather than a number next to 25 and 26.
               wave.setAction(-2147483622);
               break;
            case 0:
               wave.velocityX = 12288;
               wave.setAction(26);
               break;
            case 1:
               wave.velocityY = -12288;
               wave.setAction(25);
               break;
            case 2:
               wave.velocityY = 12288;
               wave.setAction(3);
            default:
               break;
            }

            wave.owner = this;
            wave.state = magicType;
            return;
         }
         break;
      default:
         // An unknown type only prints a message; nothing is spawned.
         System.out.println("magicType Error:" + magicType);
      }

   }

   /**
    * Spawns count falling shots. Types 4 and 15 read rows of Monster.steps, types 13 and 16 rows
    * of Monster.waypoints, so those tables need at least count rows. Types 4 and 13 centre on the
    * shared instance, 15 and 16 on this sprite.
    */
   private void castMagicVolley(int count, int magicType) {
      Monster shot = null;

      for(int index = 0; index < count; ++index) {
         switch(magicType) {
         case 4:
            shot = (Monster)world.spawnActor(26, -1);
            int top = camera.host.cameraY >> 10;
            if (shot != null) {
               // Each shot starts higher the later its index. Example: for type 4 with index 2,
               // the start is 2 * 2 * 20 = 80 pixels plus steps[2][1] above the camera top.
               shot.placeAt(3, (Sprite.sharedInstance.posX >> 10) + Monster.steps[index][0], top - ((index << 1) * 20 + Monster.steps[index][1]));
               // floorY is the landing line in fixed point: the centre's posY plus the row's
               // vertical offset shifted up by 10 bits. The shot falls 20 pixels per update.
               shot.floorY = Sprite.sharedInstance.posY + (Monster.steps[index][1] << 10);
               shot.velocityY = 20480;
            }
            break;
         case 13:
            shot = (Monster)world.spawnActor(26, -1);
            top = camera.host.cameraY >> 10;
            if (shot != null) {
               shot.placeAt(3, (Sprite.sharedInstance.posX >> 10) + Monster.waypoints[index][0], top - (index * 20 + Monster.waypoints[index][2]));
               shot.floorY = Sprite.sharedInstance.posY + (Monster.waypoints[index][1] << 10);
               shot.velocityY = 20480;
            }
            break;
         case 15:
            shot = (Monster)world.spawnActor(26, -1);
            top = camera.host.cameraY >> 10;
            if (shot != null) {
               shot.placeAt(3, (this.posX >> 10) + Monster.steps[index][0], top - ((index << 1) * 20 + Monster.steps[index][1]));
               shot.floorY = this.posY + (Monster.steps[index][1] << 10);
               shot.velocityY = 20480;
            }
            break;
         case 16:
            shot = (Monster)world.spawnActor(26, -1);
            top = camera.host.cameraY >> 10;
            if (shot != null) {
               shot.placeAt(3, (this.posX >> 10) + Monster.waypoints[index][0], top - (index * 20 + Monster.waypoints[index][2]));
               shot.floorY = this.posY + (Monster.waypoints[index][1] << 10);
               shot.velocityY = 20480;
            }
            break;
         default:
            break;
         }

         // A failed spawn leaves shot null for that index, so no owner is written to a sprite from
         // an earlier loop pass.
         if (shot != null) {
            shot.owner = this;
            shot.state = magicType;
         }
      }

   }

   public final boolean bumpLeft(Sprite other) {
      // A sprite moving right is not checked here, and one with moveDX of 0 returns false too
      // since the test below needs moveDX below 0.
      if (this.moveDX > 0) {
         return false;
      }

      int left = (this.posX >> 10) + this.hitLeft;
      int right = (this.posX >> 10) + this.hitRight;
      int top = (this.posY >> 10) + this.hitTop;
      int bottom = (this.posY >> 10) + this.hitBottom;
      int nextLeft = left + (this.moveDX >> 10);
      int nextRight = right + (this.moveDX >> 10);
      int otherLeft = (other.posX >> 10) + other.hitLeft;
      int otherRight = (other.posX >> 10) + other.hitRight;
      // The tested rectangle reaches from the next left edge to the current right edge, so a fast
      // move cannot skip over a thin sprite.
      if (this.moveDX < 0 && other.overlapsRect(nextLeft, top, right, bottom)) {
         // If other is moving toward this sprite, it is stopped. An idle Hero then either
         // idles in pose 7 or calls moveBesidePlayer(61440), chosen at random.
         if (other.moveDX > 0 || other.velocityX > 0) {
            other.velocityX = 0;
            other.moveDX = 0;
            Hero monster;
            if (other instanceof Hero && (monster = (Hero)other).isIdle()) {
               if (RandomSource.nextInt(2) == 0) {
                  monster.idle();
                  monster.pose = 7;
               } else {
                  monster.moveBesidePlayer(61440);
               }
            }
         }

         if (other instanceof Hero && this.posX < other.posX) {
            // When this sprite is left of a Hero, it is pushed out to the left instead. <<
            // binds looser than + and -, so this reads (nextRight - otherLeft + 1) << 10.
            this.moveDX = -(nextRight - otherLeft + 1 << 10);
         } else {
            // The correction puts the next left edge 1 pixel right of other's right edge. Example:
            // nextLeft 95 and otherRight 97 add 3 pixels, 3072 units, to moveDX.
            this.moveDX += otherRight - nextLeft + 1 << 10;
         }

         return true;
      }

      return false;
   }

   public final boolean bumpRight(Sprite other) {
      // The mirror of bumpLeft: only rightward motion is checked, and the swept box runs from the
      // current left edge to the next right edge.
      if (this.moveDX < 0) {
         return false;
      }

      int left = (this.posX >> 10) + this.hitLeft;
      int right = (this.posX >> 10) + this.hitRight;
      int top = (this.posY >> 10) + this.hitTop;
      int bottom = (this.posY >> 10) + this.hitBottom;
      int nextLeft = left + (this.moveDX >> 10);
      int nextRight = right + (this.moveDX >> 10);
      int otherLeft = (other.posX >> 10) + other.hitLeft;
      int otherRight = (other.posX >> 10) + other.hitRight;
      if (this.moveDX > 0 && other.overlapsRect(left, top, nextRight, bottom)) {
         if (other.moveDX < 0 || other.velocityX < 0) {
            other.velocityX = 0;
            other.moveDX = 0;
            Hero monster;
            if (other instanceof Hero && (monster = (Hero)other).isIdle()) {
               if (RandomSource.nextInt(2) == 0) {
                  monster.idle();
                  monster.pose = 7;
               } else {
                  monster.moveBesidePlayer(61440);
               }
            }
         }

         if (other instanceof Hero && this.posX > other.posX) {
            // When this sprite is right of a Hero it is pushed out to the right, to 1 pixel past
            // the Hero's right edge.
            this.moveDX = otherRight - nextLeft + 1 << 10;
         } else {
            // Otherwise moveDX shrinks so the next right edge stops 1 pixel left of other's left
            // edge. Example: nextRight 105 and otherLeft 102 remove 4 pixels.
            this.moveDX -= nextRight - otherLeft + 1 << 10;
         }

         return true;
      }

      return false;
   }

   public final boolean bumpUp(Sprite other) {
      // The vertical form of bumpLeft: only upward motion is checked, and the box sweeps from the
      // next top edge to the current bottom.
      if (this.moveDY > 0) {
         return false;
      }

      int left = (this.posX >> 10) + this.hitLeft;
      int right = (this.posX >> 10) + this.hitRight;
      int top = (this.posY >> 10) + this.hitTop;
      int bottom = (this.posY >> 10) + this.hitBottom;
      int nextTop = top + (this.moveDY >> 10);
      int nextBottom = bottom + (this.moveDY >> 10);
      int otherTop = (other.posY >> 10) + other.hitTop;
      int otherBottom = (other.posY >> 10) + other.hitBottom;
      if (this.moveDY < 0 && other.overlapsRect(left, nextTop, right, bottom)) {
         if (other.moveDY > 0 || other.velocityY > 0) {
            other.velocityY = 0;
            other.moveDY = 0;
            Hero monster;
            if (other instanceof Hero && (monster = (Hero)other).isIdle()) {
               if (RandomSource.nextInt(2) == 0) {
                  monster.idle();
                  monster.pose = 7;
               } else {
                  monster.moveBesidePlayer(61440);
               }
            }
         }

         if (other instanceof Hero && this.posY < other.posY) {
            // Above a Hero this sprite is pushed up until its next bottom edge sits 1 pixel above
            // the Hero's top.
            this.moveDY = -(nextBottom - otherTop + 1 << 10);
         } else {
            this.moveDY += otherBottom - nextTop + 1 << 10;
         }

         return true;
      }

      return false;
   }

   public final boolean bumpDown(Sprite other) {
      if (GameCanvas.hashMismatch7()) {
         return false;
      }

      if (this.moveDY < 0) {
         return false;
      }

      // The vertical form of bumpRight: only downward motion is checked, with the box swept from
      // the current top to the next bottom.
      int left = (this.posX >> 10) + this.hitLeft;
      int right = (this.posX >> 10) + this.hitRight;
      int top = (this.posY >> 10) + this.hitTop;
      int bottom = (this.posY >> 10) + this.hitBottom;
      int nextTop = top + (this.moveDY >> 10);
      int nextBottom = bottom + (this.moveDY >> 10);
      int otherTop = (other.posY >> 10) + other.hitTop;
      int otherBottom = (other.posY >> 10) + other.hitBottom;
      if (this.moveDY > 0 && other.overlapsRect(left, top, right, nextBottom)) {
         if (other.moveDY < 0 || other.velocityY < 0) {
            other.velocityY = 0;
            other.moveDY = 0;
            Hero monster;
            if (other instanceof Hero && (monster = (Hero)other).isIdle()) {
               if (RandomSource.nextInt(2) == 0) {
                  monster.idle();
                  monster.pose = 7;
               } else {
                  monster.moveBesidePlayer(61440);
               }
            }
         }

         if (other instanceof Hero && this.posY > other.posY) {
            // Below a Hero this sprite is pushed down to 1 pixel below the Hero's bottom edge.
            this.moveDY = otherBottom - nextTop + 1 << 10;
         } else {
            this.moveDY -= nextBottom - otherTop + 1 << 10;
         }

         return true;
      }

      return false;
   }

   public void startEffect(int value) {
      // Six calls of paintEffect follow before the number stops being drawn; a new call restarts
      // the count and replaces the value.
      this.effectTimer = 6;
      this.effectValue = value;
   }

   public final void paintEffect(Graphics g, int x, int y) {
      // Decrementing first means the drawn timers are 5 down to 0, six frames. The y offset (timer
      // - 3) * 3 runs from +6 to -9 pixels, so the number rises.
      --this.effectTimer;
      if (this.effectTimer >= 0) {
         if (!this.critical) {
            // Normal hits use style 40 for timers 5 to 3 and style 19 for 2 to 0; critical hits
            // use style 62 for all six.
            if (this.effectTimer >= 3) {
               RandomSource.drawNumber(g, GameScene.buttonSprite, x, y + (this.effectTimer - 3) * 3, this.effectValue, 40, true, false);
               return;
            }

            RandomSource.drawNumber(g, GameScene.buttonSprite, x, y + (this.effectTimer - 3) * 3, this.effectValue, 19, true, false);
            return;
         }

         RandomSource.drawNumber(g, GameScene.buttonSprite, x, y + (this.effectTimer - 3) * 3, this.effectValue, 62, true, false);
         // critical is cleared only on the last drawn frame, so a critical number keeps its style
         // for its whole run.
         if (this.effectTimer == 0) {
            this.critical = false;
         }
      }

   }

   /**
    * Reaction to source. At zero hit points the hero is pushed 4 pixels per update along the
    * source's facing into animation 33; otherwise the hero goes into animation 18. Enemy
    * kinds take the source's facing and stop. countdown receives the hold duration.
    */
   private void reactToHit(Sprite source) {
      if (this.health <= 0) {
         if (this.isPlayerKind()) {
            // The countdown uses frame count 69 of set 0, the right-facing frame that setAnimation
            // picks for animation 33, so the hold lasts that animation.
            this.setSpeedFrom(source, 4096);
            this.setAnimation(33, this.facing);
            this.countdown = SpriteSet.getSet(0).getFrameCount(69);
            return;
         }

         if (this.isEnemyKind()) {
            if (this.isBossKind()) {
               this.setAnimation(23, this.facing);
               // Bosses at zero health play animation 23 with a fixed countdown of 20 and keep
               // their facing and speed.
               this.countdown = 20;
               return;
            }

            this.facing = source.facing;
            this.setSpeedFrom(source, 0);
            // When a fade has been requested the defeat hold is 20 instead of 5.
            if (GameScene.fadeRequested) {
               this.countdown = 20;
               this.setAnimation(33, this.facing);
               return;
            }

            this.setAnimation(33, this.facing);
            this.countdown = 5;
         }
      } else {
         if (this.isPlayerKind()) {
            this.setSpeedFrom(source, 4096);
            this.setAnimation(18, this.facing);
            // Frame count 58 of set 0 is the right-facing frame of animation 18 for player kinds,
            // so the hold lasts that animation.
            this.countdown = SpriteSet.getSet(0).getFrameCount(58);
            return;
         }

         if (this.isEnemyKind()) {
            // Enemies copy source's facing and stop, then hold animation 18 for a countdown of 20.
            this.facing = source.facing;
            this.setSpeedFrom(source, 0);
            this.setAnimation(18, this.facing);
            this.countdown = 20;
         }
      }
   }
}
