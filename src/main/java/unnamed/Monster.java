/*
 * A short-lived actor whose integer state picks its behavior. update copies velocity into a step,
 * then lets the state land, pin or range-limit the actor before the step is applied to the
 * fixed-point position. performAction first deals damage for damaging states through hitTarget, to
 * the shared sprite or to enemy-kind actors in GameScene.actors depending on owner. It then runs
 * timers, animation ends and trigger checks, many of which end in removeFromLayer and sometimes a
 * spawn or effect. paint draws an extra floor-level frame for falling states under the normal
 * sprite. paused is static and so shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Sprite {
    /**
     * Fixed-point Y that falling states land on in update; paint also draws at this line instead
     * of posY.
     */
    public int floorY;
    /**
     * Read by update, performAction, hitTarget and paint; performAction also moves it through
     * chains such as 10, 11, 12 and the 21/22 toggle.
     */
    public int state;

    /**
     * Static, so clearing it in one instance affects all of them; mode 1 waits while it is true
     * unless a target is found.
     */
    public static boolean paused;
    public static final int[][] steps = { { -60, 0 }, { -30, 0 }, { 0, 0 }, { 30, 0 }, { 60, 0 }, { 0, -60 }, { 0, -30 }, { 0, 0 }, { 0, 30 }, { 0, 60 } };
    public static final int[][] waypoints = { { 0, -40, -40 }, { -30, -20, -20 }, { -50, 0, 0 }, { -30, 20, 20 }, { 0, 40, 40 }, { 30, 20, 60 }, { 50, 0, 80 }, { 30, -20, 100 } };
    public int mode;
    /**
     * Decides which side hitTarget damages and supplies the attack bonus; landing states pass it
     * on to the actor they spawn.
     */
    public MovingSprite owner;
    /**
     * Filled by findTarget in modes 2 and 3; states 17, 20 and 27 read its position on every
     * update.
     */
    public MovingSprite foundTarget;

    public Monster(int type, SpriteSet sprite) {
        super(type, sprite);
    }

    public final void load(byte[] data) {
        super.load(data);
        // Action 27 selects state 21, the idle half of the 21/22 toggle in performAction.
        if (actionIndex == 27) {
            state = 21;
        }
    }

    public final void update() {
        advanceFrame();
        // Velocity is copied into moveDX and moveDY on every update so a state can cancel the
        // step, as landing does, before it is applied at the end.
        moveDX = velocityX;
        moveDY = velocityY;
        switch (state) {
            case 2:
                // Falling state: on reaching the floor it is clamped there and stopped. It is then
                // replaced by a type 1 spawn that inherits owner.
                if (posY >= floorY) {
                    posY = floorY;
                    moveDY = 0;
                    removeFromLayer();
                    spawnByType(posX, posY, 1, owner, null);
                }
                break;

            case 4:
            case 13:
            case 15:
            case 16:
                // Same landing as state 2, but the replacement spawn is type 3.
                if (posY >= floorY) {
                    posY = floorY;
                    moveDY = 0;
                    removeFromLayer();
                    spawnByType(posX, posY, 3, owner, null);
                }
                break;

            case 17:
            case 20:
            case 27:
                // Pinned to foundTarget's position; the velocity step added at the end still
                // applies on this update.
                posX = foundTarget.posX;
                posY = foundTarget.posY;
                break;

            case 6:
            case 14:
                // travels at most 220 units from its start point before vanishing
                if (velocityX < 0) {
                    // 220 << 10 is 225280 fixed units, which is 220 pixels after the >> 10 used in
                    // paint. velocityX is checked first, so the Y range is tested only when there
                    // is no horizontal velocity.
                    if (posX <= startX - (220 << 10)) {
                        removeFromLayer();
                    }
                } else if (velocityX > 0) {
                    if (posX >= startX + (220 << 10)) {
                        removeFromLayer();
                    }
                } else if (velocityY < 0) {
                    if (posY <= startY - (220 << 10)) {
                        removeFromLayer();
                    }
                } else if (velocityY > 0 && posY >= startY + (220 << 10)) {
                    removeFromLayer();
                }
                break;
            default:
                break;
        }
        // Applied last so that a landing which zeroed moveDY leaves posY on floorY.
        posX += moveDX;
        posY += moveDY;
    }

    /**
     * Runs in two passes: a damage pass for the listed states, then a per-state pass for timers,
     * animation ends and trigger checks.
     */
    public final void performAction() {
        // i is first a flag for the states that deal damage, then the actor loop index.
        int i = 0;
        switch (state) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 10:
            case 11:
            case 14:
            case 18:
            case 20:
            case 25:
            case 26:
                i = 1;
                break;
            default:
        }
        if (i != 0) {
            // Without an owner it hits the shared sprite and all enemy-kind actors.
            // Otherwise it hits only the side its owner is not on.
            if (owner == null) {
                this.hitTarget(Sprite.sharedInstance);
                for (i = 0; i < GameScene.actors.length; i++) {
                    if (GameScene.actors[i] != null && GameScene.actors[i].isEnemyKind()) {
                        // Actors reporting isEnemyKind are cast to Hero; any other type
                        // would throw ClassCastException.
                        this.hitTarget((Hero) GameScene.actors[i]);
                    }
                }
            } else if (!this.owner.isEnemyKind()) {
                for (i = 0; i < GameScene.actors.length; i++) {
                    if (GameScene.actors[i] != null && GameScene.actors[i].isEnemyKind()) {
                        this.hitTarget((Hero) GameScene.actors[i]);
                    }
                }
            } else {
                this.hitTarget(Sprite.sharedInstance);
            }
        }

        switch (state) {
            // One-shot states: when the animation ends, frameIndex is set to the last frame and
            // the actor is removed.
            case 0:
            case 1:
            case 3:
            case 5:
            case 25:
            case 26:
                if (isAnimationDone()) {
                    this.frameIndex = this.frameCount - 1;
                    removeFromLayer();
                }
                break;

            case 7:
            case 8:
            case 9:
                // Position is shifted down by 10 to pixels for the solid and pit checks. While the
                // spot is clear, mode decides what to look for; on a solid or pit spot the else
                // branch picks an effect and removes the actor.
                if (!isSolidAt(posX >> 10, posY >> 10) && !this.isPitAt(posX >> 10, posY >> 10)) {
                    switch (this.mode) {
                        case 0:
                            // Mode 0 decrements reach when it finds a target, then is replaced by
                            // a type 5 spawn.
                            if (findTarget(true) != null) {
                                Sprite.sharedInstance.reach--;
                                this.spawnByType(posX, posY, 5, null, null);
                                this.removeFromLayer();
                            }
                            break;

                        case 1:
                            if (!paused || findTarget(true) != null) {
                                this.spawnByType(posX, posY, 5, null, null);
                                this.removeFromLayer();
                            }

                            break;

                        // Modes 2 and 3 stay alive: a target moves them to state 10 with the
                        // shared sprite as owner, which hitTarget then uses to pick sides. Only
                        // mode 2 clears paused.
                        case 2:
                            this.foundTarget = findTarget(false);
                            if (this.foundTarget != null) {
                                this.owner = Sprite.sharedInstance;
                                this.state = 10;
                                paused = false;
                                this.setAction(1);
                            }

                            break;

                        case 3:
                            this.foundTarget = findTarget(false);
                            if (this.foundTarget != null) {
                                this.owner = Sprite.sharedInstance;
                                this.state = 10;
                                this.setAction(1);
                            }

                            break;
                    }
                } else {
                    switch (this.mode) {
                        // Mode 0 decrements reach on this exit as well as on the target-found exit
                        // above. Modes 2 and 3 decrement settling here and use effect 48 on solid
                        // ground, where modes 0 and 1 use 26.
                        case 0:
                            Sprite.sharedInstance.reach--;
                            if (isSolidAt(posX >> 10, posY >> 10)) {
                                this.spawnEffect(2, 26, posX, posY);
                            }
                            break;

                        case 1:
                            paused = false;
                            if (isSolidAt(posX >> 10, posY >> 10)) {
                                this.spawnEffect(2, 26, posX, posY);
                            }
                            break;

                        case 2:
                            Sprite.sharedInstance.settling--;
                            if (isSolidAt(posX >> 10, posY >> 10)) {
                                this.spawnEffect(2, 48, posX, posY);
                            }
                            break;

                        case 3:
                            Sprite.sharedInstance.settling--;
                            if (isSolidAt(posX >> 10, posY >> 10)) {
                                this.spawnEffect(2, 48, posX, posY);
                            }
                    }

                    // A pit adds effect 17 whatever the mode, so a spot that is both solid and pit
                    // gets two effects.
                    if (this.isPitAt(posX >> 10, posY >> 10)) {
                        this.spawnEffect(17, 26, posX, posY);
                    }

                    this.removeFromLayer();
                }

                return;

            // States 10 to 12 run in turn: the action 1 animation, then a 50-call hold on action
            // 5, then the action 2 animation before removal.
            case 10:
                if (isAnimationDone()) {
                    this.state = 11;
                    this.setAction(5);
                    // countdown doubles as a timer, so state 11 lasts 50 calls before state 12.
                    this.countdown = 50;
                }
                break;

            case 11:
                this.countdown--;
                if (this.timerExpired()) {
                    this.setAction(2);
                    // Mode 3 marks every overlapping enemy-kind actor with poisonTimer 480 and
                    // makes it poisoned.
                    if (this.mode == 3) {
                        for (int z = 0; z < GameScene.actors.length; z++) {
                            if (GameScene.actors[z] != null && GameScene.actors[z].isEnemyKind()) {
                                MovingSprite enemy = (Hero) GameScene.actors[z];
                                // Overlap here uses collidesWith mode 0, while hitTarget uses mode
                                // 1.
                                if (this.collidesWith(enemy, 0)) {
                                    enemy.poisonTimer = 480;
                                    enemy.poisoned = true;
                                }
                            }
                        }
                    }

                    this.state = 12;
                }
                break;

            case 12:
                if (isAnimationDone()) {
                    // settling drops when this chain finishes, as it does on the blocked path for
                    // modes 2 and 3.
                    Sprite.sharedInstance.settling--;
                    this.frameIndex = this.frameCount - 1;
                    this.removeFromLayer();
                }
                break;

            case 17:
                // countdown counts down one per call; removal happens on the call it reaches zero or
                // below.
                this.countdown--;
                if (this.timerExpired()) {
                    this.frameIndex = this.frameCount - 1;
                    this.removeFromLayer();
                }
                break;

            case 18:
                // State 18 makes zero-damage hits in the damage pass while its timer runs, then
                // leaves effect 14 at its final position.
                this.countdown--;
                if (this.timerExpired()) {
                    this.removeFromLayer();
                    this.spawnEffect(14, 26, posX, posY);
                }
                break;

            case 19:
                if (isAnimationDone()) {
                    this.frameIndex = this.frameCount - 1;
                    this.removeFromLayer();
                }
                break;

            case 20:
                this.countdown--;
                if (this.timerExpired()) {
                    this.removeFromLayer();
                }
                break;

            case 21:
            case 22:
                switch (this.state) {
                    case 21:
                        // Toggles on overlap with the shared sprite. Entering switches to action
                        // 28 and state 22. Each later overlapping call runs standOnSavePoint.
                        // Leaving restores action 27 and state 21, then calls leaveSavePoint.
                        if (this.collidesWith(Sprite.sharedInstance, 0)) {
                            this.setAction(28);
                            this.state = 22;
                        }
                        break;

                    case 22:
                        if (!this.collidesWith(Sprite.sharedInstance, 0)) {
                            this.setAction(27);
                            this.state = 21;
                            Sprite.sharedInstance.leaveSavePoint();
                        } else {
                            Sprite.sharedInstance.standOnSavePoint();
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;

            // Placed after default, but Java still matches state 27 here; it ends like state 17.
            case 27:
                this.countdown--;
                if (this.timerExpired()) {
                    this.frameIndex = this.frameCount - 1;
                    this.removeFromLayer();
                }
        }
    }

    /**
     * True once the countdown timer is zero or negative.
     */
    private boolean timerExpired() {
        if (countdown <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Damages target only within hit range. Targets with action 16..29, or with health at zero
     * or below, are skipped.
     */
    private void hitTarget(MovingSprite target) {
        if (target.action >= 16 && target.action <= 29) {
            return;
        }
        if (target.health <= 0) {
            return;
        }

        boolean showEffect = true;
        // collidesWith mode 1 is the hit range. The base is 12 plus RandomSource.nextInt(8), and
        // the state can replace or add to it below.
        if (this.collidesWith(target, 1)) {
            int combatPower = 12 + RandomSource.nextInt(8);
            switch (this.state) {
                case 1:
                    // State 1 is removed on its first hit but still deals the base value, with no
                    // owner bonus, since only the default case adds one.
                    this.frameIndex = this.frameCount - 1;
                    this.removeFromLayer();
                    break;

                case 3:
                    // State 3 uses a smaller roll, 3 plus RandomSource.nextInt(3).
                    combatPower = 3 + RandomSource.nextInt(3);
                    break;

                case 5:
                    int dmg = 5;
                    this.spawnByType(target.posX, target.posY, 17, target, target);

                    if (target.isEnemyKind()) {
                        // damage scales with the highest unlocked element (units 26..30)
                        int highestUnlockedElement = 0;
                        // Scans from unit 30 down. If 28 is the highest unlocked, the element is 3
                        // and dmg is 300; with none unlocked dmg is 0. Non-enemy targets take
                        // 5.
                        for (int element = 5; element >= 1; element--) {
                            if (Sprite.sharedInstance.hasLearned(element + 26 - 1)) {
                                highestUnlockedElement = element;
                                break;
                            }
                        }

                        dmg = highestUnlockedElement * 100;
                    }

                    combatPower = dmg;
                    break;

                case 10:
                // Zero damage with no hit effect. States 18 and 20 also deal zero but still
                // pass showEffect true.
                case 11:
                    combatPower = 0;
                    showEffect = false;
                    break;

                case 20:
                    combatPower = 0;
                    break;

                case 18:
                    combatPower = 0;
                    break;

                case 25:
                    this.spawnByType(target.posX, target.posY, 17, target, target);
                    // Integer division, so attack 31 gives 10. States 25 and 26 differ only in the
                    // spawn type, 17 or 27, placed on the target.
                    combatPower = Sprite.sharedInstance.attack / 3;
                    break;

                case 26:
                    this.spawnByType(target.posX, target.posY, 27, target, target);
                    combatPower = Sprite.sharedInstance.attack / 3;
                    break;

                default:
                    int bonus;
                    // Adds the owner's attack minus the target's defense only when positive, so
                    // a weak owner never lowers the base.
                    if (this.owner != null && (bonus = this.owner.attack - target.defense) > 0) {
                        // Example: owner attack 30 against target defense 20 adds 10 to the base.
                        combatPower += bonus;
                    }
                    break;
            }

            // showEffect is false only for states 10 and 11.
            target.takeDamage(combatPower, this, 3, showEffect);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        // Fixed-point X is shifted to pixels and offset by the view; Y uses floorY, not posY.
        int drawX = (posX >> 10) - x;
        int drawY = (this.floorY >> 10) - y;

        switch (this.state) {
            case 2:
            case 4:
            case 13:
            case 15:
            case 16:
                SpriteSet sprite;
                (sprite = SpriteSet.getSet(26)).drawFrame(g, drawX, drawY, 11, GameScreen2.frameCounter % sprite.getFrameCount(11), 0);
                break;

            default:
                break;
        }

        super.paint(g, x, y);
    }
}
