/*
 * Runs one hostile actor in a tile map. It reads its placement bytes, derives level-scaled stats,
 * and then runs each tick through performAction, a pose-driven state machine timed by countdown,
 * and update, which applies velocity, wall clipping and map bounds. Positions and velocities are
 * fixed point with 10 fractional bits, and target falls back to Sprite.sharedInstance, which the
 * actor patrols near, approaches, strikes and takes hits from. Approach spots are claimed in the
 * static reservations vector keyed by layerIndex so actors spread around the target, and
 * releaseSlot drops a claim once the spot is no longer wanted. Death runs through poses 14, 15 and
 * 16, which pay out gold and items before the actor leaves its layer, while paint draws a health
 * bar whose shown value drains toward health at the rate startEffect sets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人类：战斗目标
 *
 */
public final class Hero extends MovingSprite {

    /**
     * Set to 0 or 1 by initStats from the kind. It weights the choices after a swing in pose 2,
     * the choice on arrival in pose 9, and whether pose 7 allows the one-time retreat at a fifth
     * of maxHp (mode 0 only).
     */
    private int mode;
    private int cooldown;

    /**
     * The sprite this actor aims at. performAction fills it with Sprite.sharedInstance when it is
     * null before any branch reads its position, and pose 7 resets it to Sprite.sharedInstance
     * each time it makes a decision.
     */
    private MovingSprite target;
    // 是否被暂停
    private boolean paused;
    // 攻击范围（像素）
    private int range;

    // 是否为精英怪
    public boolean elite;

    /**
     * Values for patrolKind, read from data[8] in load. They select the pose 0 patrol branch:
     * wander inside a leash, turn in place, pace along x around the start, or pace along y around
     * the start.
     */
    private static byte KIND_PASSIVE = 0;
    private static byte KIND_GUARD = 1;
    private static byte KIND_CHASE = 2;
    private static byte KIND_RANGED = 3;

    private byte patrolKind;

    /**
     * Half-width of the pacing band in fixed point, stored as data[9] << 10, so data[9] is in
     * pixels. For example, 40 gives 40960 and paces between startX − 40 px and startX + 40 px.
     */
    private int reach;

    /**
     * The three facings a guard picks from at random every 20 ticks. load sets it from one row of
     * DIRECTION_TABLE, chosen by the starting action.
     */
    private int[] guardFacings;
    /**
     * Facings use Integer.MIN_VALUE for left (negative x), 0 for right, 1 for up (negative y) and
     * 2 for down, matching the velocities that randomWalk pairs with them. Each row lists three of
     * the four, and rows 0 and 1 hold the same values.
     */
    private static int[][] DIRECTION_TABLE = {
            {
                Integer.MIN_VALUE, 1, 2
            }, {
                Integer.MIN_VALUE, 1, 2
            }, {
                0, 1, 2
            }, {
                Integer.MIN_VALUE, 0, 2
            }
        };
    // 是否正在挥击
    private boolean swinging;
    // 是否已经撤退过
    private boolean retreated;
    // 是否正在返回起始位置
    private boolean settling;
    // 活动范围
    private int roamRadius;
    // 最大生命值
    private int maxHp;
    // 当前显示的血条值（用于动画渐退）
    private int shownHealth;
    // 血条每帧递减量
    private int healthDrainStep;
    // 当前移动目标 X 坐标
    private int destX;
    // 当前移动目标 Y 坐标
    private int destY;
    /**
     * 预留占坑向量
     */
    public static Vector reservations = new Vector(4);
    // 是否已进入狂暴状态
    private boolean enraged;

    Hero(int id, SpriteSet res) {
        super(id, res);
    }

    /**
     * Returns without reading anything when GameCanvas.hashMismatch7() is true. Otherwise
     * super.load reads its part first, and then bytes 14, 8, 9 and 7 give the paused flag, the
     * patrol kind, the reach and the level. initStats runs last, with kind as it stands after
     * super.load.
     */
    public final void load(byte[] data) {
        if( GameCanvas.hashMismatch7()) {
            return;
        }
        super.load(data);
        // A nonzero byte 14 starts the actor paused: performAction skips all AI and update skips
        // all movement until resume() clears the flag.
        paused = data[14] != 0;
        patrolKind = data[8];
        reach = data[9] << 10;
        // guardFacings is set only for guards and is read only in the guard branch of
        // performAction.
        if( patrolKind == KIND_GUARD) {
            // The sign-bit test matches a starting action of Integer.MIN_VALUE, the left facing,
            // before the plain values 0, 1 and 2 are compared.
            if( (currentAction & 0x80000000) != 0) {
                guardFacings = DIRECTION_TABLE[0];
            } else if( currentAction == 0) {
                guardFacings = DIRECTION_TABLE[2];
            } else if( currentAction == 1) {
                guardFacings = DIRECTION_TABLE[3];
            } else if( currentAction == 2) {
                guardFacings = DIRECTION_TABLE[1];
            }
        }
        // data[7] is the level. initStats scales every stat by it, and pickUpItem later reads it
        // through actorLevel to pick a drop tier.
        initStats( kind, data[7]);
    }

    public final void resume() {
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Chooses a row of GameScene.enemyStats, a roam radius and a mode from the kind, and then
     * scales the row by level. Row layout: indices 0–7 are base and per-level pairs for health,
     * attack, defense and experience; 8 is speed in pixels; 9–12 are four item slot ids; 13 is the
     * sight range in pixels.
     */
    public final void initStats(int enemyKind, int level) {
        // Both one-shot flags are cleared here, so after this call the actor can again retreat
        // once (pose 6 or 7) and, if elite, enrage once.
        enraged = false;
        retreated = false;
        int idx;
        // Kinds 1 and 19 share row 1 with the default case; the default differs only by setting
        // elite and the wider radius. Kind 2 uses row 3 and mode 1.
        switch( enemyKind) {
            case 1:
            case 19:
                idx = 1;
                roamRadius = 112640;
                mode = 0;
                break;
            case 2:
                idx = 3;
                roamRadius = 112640;
                mode = 1;
                break;
            case 7:
                idx = 4;
                elite = true;
                // 450560 >> 10 is 440 px, the same distance targetInRange uses as the sight radius
                // for elites.
                roamRadius = 450560;
                mode = 1;
                break;
            // Case 75 leaves roamRadius and mode as they were.
            case 75:
                idx = 12;
                elite = true;
                // Loads sprite set 76 ahead of time; paint draws that set over kind 75 while its
                // actionIndex is 4.
                SpriteSet.preload( 76, 2);
                break;
            default:
                elite = true;
                roamRadius = 450560;
                idx = 1;
                break;
        }
        int[] stats = GameScene.enemyStats[idx];
        // Each stat grows linearly with level as base + perLevel × (level − 1); stats[0] 50 and
        // stats[1] 10 at level 3 give 70. health, maxHp and shownHealth all start at this
        // value, and the health bar and death checks read health.
        health = stats[1] * (level - 1) + stats[0];
        actorLevel = level;
        maxHp = health;
        shownHealth = health;
        attack = stats[3] * (level - 1) + stats[2];
        defense = stats[5] * (level - 1) + stats[4];
        expReward = stats[7] * (level - 1) + stats[6];
        // expReward is kept at least 1.
        if( expReward == 0) {
            expReward = 1;
        }
        // Speed is stored as pixels per tick shifted into fixed point. For example, 4 gives 4096,
        // which update adds to posX each tick as 4 px of movement.
        speedUnit = stats[8] << 10;
        // slotIds receives stats[9] through stats[12]. pickUpItem picks one of them and adds 0 to
        // 4 to get the item id it awards.
        slotIds = new int[4];
        for( int i = 0 ; i < slotIds.length ; i++) {
            slotIds[i] = stats[i + 9];
        }
        // slotCount limits which slots pickUpItem draws from: with 3 or fewer it chooses uniformly
        // among the first slotCount entries.
        slotCount = firstEmptySlot();
        // range is the sight half-width in pixels that targetInRange uses for non-elites; it grows
        // by half above level 3.
        range = stats[13];
        // Pose 0 is patrol, so a freshly set-up actor starts in its patrolKind behaviour on the
        // next performAction.
        pose = 0;
    }

    /**
     * Sight test. It returns false for a null target, a hit box of zero width or height, a target
     * action of 18 or more, or a kind-0 target in action 26. Otherwise it returns whether the
     * target's box overlaps a square of half-side radius centred on this actor's pixel position.
     */
    private final boolean targetInRange(MovingSprite target) {
        if( target == null) {
            return false;
        }
        if( target.hitLeft == target.hitRight || target.hitTop == target.hitBottom || target.action >= 18) {
            return false;
        }
        if( target.kind == 0 && target.action == 26) {
            return false;
        }
        int radius;
        if( elite) {
            radius = 440;
        } else {
            // actorLevel holds the level, so above level 3 the radius grows by half: range 40 becomes
            // 60.
            radius = actorLevel <= 3 ? range : range * 3 / 2;
        }
        // The square is in pixels, built from posX >> 10. For example, an actor at 102400 (100 px)
        // with radius 40 covers x 60 to 140.
        return target.overlapsRect( (posX >> 10) - radius, (posY >> 10) - radius, (posX >> 10) + radius, (posY >> 10) + radius);
    }

    /**
     * Stands still: it switches to animation 0 only when not already in it, so an idle animation
     * already running is not restarted, and then waits 5 + nextInt(5) ticks before the next
     * decision.
     */
    public final void idle() {
        if( action != 0) {
            setAnimation( 0, facing);
        }
        countdown = 5 + RandomSource.nextInt( 5);
    }

    /**
     * blockedDir is the direction just blocked. A roll that would walk that way walks the opposite way
     * instead, and rolls 0 and 9 stand still.
     */
    private void randomWalk(int blockedDir) {
        int roll = RandomSource.nextInt( 10);
        // Velocities are cleared before the roll, so the standing rolls stop the actor and each
        // walking roll moves it on exactly one axis at speedUnit.
        velocityX = 0;
        velocityY = 0;
        switch( roll) {
            case 0:
                if( action != 0) {
                    setAnimation( 0, facing);
                }
                break;
            case 1:
            case 2:
                // For example, after update hits a wall walking left it calls
                // randomWalk(Integer.MIN_VALUE), and roll 1 then walks right instead.
                // performAction passes −1, which matches no facing, so no roll is swapped there.
                if( blockedDir != Integer.MIN_VALUE) {
                    setAnimation( 1, Integer.MIN_VALUE);
                    velocityX = -speedUnit;
                    break;
                }
                setAnimation( 1, 0);
                velocityX = speedUnit;
                break;
            case 3:
            case 4:
                if( blockedDir != 0) {
                    setAnimation( 1, 0);
                    velocityX = speedUnit;
                    break;
                }
                setAnimation( 1, Integer.MIN_VALUE);
                velocityX = -speedUnit;
                break;
            case 5:
            case 6:
                if( blockedDir != 1) {
                    setAnimation( 1, 1);
                    velocityY = -speedUnit;
                    break;
                }
                setAnimation( 1, 2);
                velocityY = speedUnit;
                break;
            case 7:
            case 8:
                if( blockedDir != 2) {
                    setAnimation( 1, 2);
                    velocityY = speedUnit;
                    break;
                }
                setAnimation( 1, 1);
                velocityY = -speedUnit;
                break;
            default:
                if( action != 0) {
                    setAnimation( 0, facing);
                }
                break;
        }
        // countdown counts down once per performAction, so the next decision comes after 2 +
        // nextInt(4) ticks, or 5 + nextInt(8) for elites.
        if( !elite) {
            countdown = 2 + RandomSource.nextInt( 4);
            return;
        }
        countdown = 5 + RandomSource.nextInt( 8);
    }

    /**
     * 随机游走并附加边距偏向
     *
     * @param excludeDir 保留参数（未使用）
     * @param forceDir 强制方向
     * @param forceThreshold 强制概率阈值（满 10）
     * @param stopFacing 停下时面向的方向
     */
    private void wanderStep(int excludeDir, int forceDir, int forceThreshold, int stopFacing) {
        if( GameCanvas.hashMismatch14()) {
            return;
        }
        // Every caller in this file passes a threshold of 10, so a nextInt(10) below 10 takes
        // forceDir, the direction back toward the leash centre.
        int roll;
        // 以 forceThreshold 概率强制走 forceDir，否则随机选取
        if( (roll = RandomSource.nextInt( 10)) < forceThreshold) {
            roll = forceDir;
        } else if( (roll %= 5) == -1) {
            roll = (roll + 1) % 5;
        }
        velocityX = 0;
        velocityY = 0;
        // Here the roll is a step code, not a facing: 1 is left, 2 right, 3 up and 4 down, and 0
        // stops and turns to stopFacing. The timer below matches randomWalk.
        switch( roll) {
            case 0:
                if( action != 0) {
                    setAnimation( 0, stopFacing);
                }
                break;
            case 1:
                setAnimation( 1, Integer.MIN_VALUE);
                velocityX = -speedUnit;
                break;
            case 2:
                setAnimation( 1, 0);
                velocityX = speedUnit;
                break;
            case 3:
                setAnimation( 1, 1);
                velocityY = -speedUnit;
                break;
            case 4:
                setAnimation( 1, 2);
                velocityY = speedUnit;
                break;
        }
        if( !elite) {
            countdown = 2 + RandomSource.nextInt( 4);
            return;
        }
        countdown = 5 + RandomSource.nextInt( 8);
    }

    /**
     * One AI tick. pose is the state and countdown its timer. Pose 0 patrols, 2 attacks, 3
     * charges, 5 casts, 6 is hurt, 7 decides, 9 moves to a spot, 13 is knocked down, 14 downed, 15
     * a corpse, 16 fading and 20 dodging.
     */
    public final void performAction() {
        // 被暂停时不更新
        if( paused) {
            return;
        }

        // Every branch below reads countdown after this decrement.
        countdown--;

        cooldown--;

        // Filling a null target here lets every pose read target.posX and target.posY without its
        // own null check.
        if( target == null) {
            target = Sprite.sharedInstance;
        }
        // Kinds 1, 2, 7 and 19 share one state machine, and kind 75 has a smaller one of its own.
        // Other kinds run no AI branch, but the elite, poison and contact handling after this
        // switch still runs for them.
        switch( kind) {
            case 1:
            case 2:
            case 7:
            case 19:
                switch( pose) {
                    case 0:
                        // rest() set settling and a walk home. While it is set the actor ignores
                        // sight entirely, and patrol resumes only when the walk's countdown runs
                        // out.
                        if( settling) {
                            if( countdown <= 0) {
                                settling = false;
                            }
                        } else if( patrolKind == KIND_PASSIVE) {
                            if( countdown <= 0) {
                                randomWalk( -1);
                            }
                            // Sight is checked every tick, not only when the walk timer expires,
                            // so a wandering actor can break off in mid-step to engage.
                            if( targetInRange( target)) {
                                engage( target);
                            } else {

                                int activeRadius = roamRadius;
                                // This is a leash. Past roamRadius from the start on one axis,
                                // the actor is forced a step back (dir 1 left, 2 right, 3 up, 4
                                // down) and faces that way when it stops. 112640 is 110 px in
                                // fixed point.
                                if( posX > startX + activeRadius) {
                                    wanderStep( -1, 1, 10, Integer.MIN_VALUE);
                                } else if( posX < startX - activeRadius) {
                                    wanderStep( -1, 2, 10, 0);
                                } else if( posY > startY + activeRadius) {
                                    wanderStep( -1, 3, 10, 1);
                                } else if( posY < startY - activeRadius) {
                                    wanderStep( -1, 4, 10, 2);
                                }
                            }
                        } else if( patrolKind == KIND_GUARD) {
                            // A guard never moves while patrolling. It only turns to a random
                            // entry of guardFacings every 20 ticks until the target comes into
                            // sight.
                            if( targetInRange( target)) {
                                engage( target);
                            } else if( countdown <= 0) {
                                countdown = 20;
                                setAnimation( 0, guardFacings[RandomSource.nextInt( 3)]);
                            }
                        } else if( patrolKind == KIND_CHASE) {
                            if( targetInRange( target)) {
                                engage( target);
                            } else if( countdown <= 0) {
                                // When away from home by more than one step on either axis: inside
                                // the ±reach x band it idles, and outside the band it walks home
                                // on a coin flip. At home it picks idle, the left end or the right
                                // end. For example, with startX 102400 and reach 40960, the left
                                // end is 61440.
                                if( Math.abs( startX - posX) > speedUnit || Math.abs( startY - posY) > speedUnit) {
                                    if( posX > startX - reach && posX < startX + reach) {
                                        idle();
                                    } else if( RandomSource.nextInt( 2) == 0) {
                                        countdown = moveToward( startX, startY);
                                    } else {
                                        idle();
                                    }
                                } else

                                switch( RandomSource.nextInt( 3)) {
                                    case 0:
                                        idle();
                                        break;
                                    case 1:
                                        countdown = moveToward( startX - reach, startY);
                                        break;
                                    case 2:
                                        countdown = moveToward( startX + reach, startY);
                                        break;
                                }
                            }
                        } else if( patrolKind == KIND_RANGED) {
                            if( targetInRange( target)) {
                                engage( target);
                            } else if( countdown <= 0) {
                                // This is the same pacing scheme as KIND_CHASE, but the band and
                                // both pacing ends lie on the y axis around startY.
                                if( Math.abs( startX - posX) > speedUnit || Math.abs( startY - posY) > speedUnit) {
                                    if( posY > startY - reach && posY < startY + reach) {
                                        idle();
                                    } else if( RandomSource.nextInt( 2) == 0) {
                                        countdown = moveToward( startX, startY);
                                    } else {
                                        idle();
                                    }
                                } else

                                switch( RandomSource.nextInt( 3)) {
                                    case 0:
                                        idle();
                                        break;
                                    case 1:
                                        countdown = moveToward( startX, startY - reach);
                                        break;
                                    case 2:
                                        countdown = moveToward( startX, startY + reach);
                                        break;
                                }
                            }
                        }
                        break;
                    case 2:
                        // swinging marks a swing in progress. It is cleared on the first reach,
                        // so each swing calls strike at most once, and never on a target with
                        // action 18 or above.
                        if( swinging) {
                            if( countdown > 0) {
                                if( overlapsWith( target)) {
                                    swinging = false;
                                    if( target.action < 18) {
                                        strike( target);
                                    }
                                }
                            } else {
                                swinging = false;
                            }
                        } else if( countdown <= 0) {
                            // Once a swing is over and the target is within 30 px on both axes,
                            // mode 0 swings again on 1 roll of 5, and mode 1 on 2 rolls of 6. The
                            // other rolls idle or step to a spot 30 px (30720) or 60 px (61440)
                            // beside Sprite.sharedInstance.
                            if( isTargetNear( target, 30, 30)) {
                                if( mode == 0) {
                                    int p = RandomSource.nextInt( 5);
                                    if( p == 0) {
                                        startAttack();
                                        swinging = true;
                                    } else if( p == 1) {
                                        idle();
                                    } else if( p == 2) {
                                        moveBesidePlayer( 30720);
                                    } else {
                                        // Setting pose 7 after moveBesidePlayer replaces its
                                        // pose 9, so the next decision comes when the walk's ticks
                                        // run out, not on arrival.
                                        moveBesidePlayer( 61440);
                                        pose = 7;
                                    }
                                } else if( mode == 1) {
                                    int p = RandomSource.nextInt( 6);
                                    if( p == 0 || p == 1) {
                                        startAttack();
                                        swinging = true;
                                    } else if( p == 2 || p == 3) {
                                        moveBesidePlayer( 30720);
                                    } else if( p == 4) {
                                        idle();
                                    } else {
                                        moveBesidePlayer( 61440);
                                        pose = 7;
                                    }
                                }
                            } else if( !isTargetNear( target, 60, 60)) {
                                // Beyond 60 px it chases again if the target is in sight or the
                                // actor is elite; otherwise it walks home through rest().
                                if( targetInRange( target) || elite) {
                                    engage( target);
                                } else {
                                    rest();
                                }
                            } else {
                                // Between 30 and 60 px, the kind decides: 1 either repositions or
                                // flanks, 7 charges into pose 3, and 19 starts the same animation
                                // but enters pose 5, where it casts instead of striking.
                                switch( kind) {
                                    case 1:
                                        if( RandomSource.nextInt( 2) == 0) {
                                            moveBesidePlayer( 61440);
                                            pose = 7;
                                        } else {
                                            engage( target);
                                        }
                                        break;
                                    case 7:
                                        startCharge();
                                        pose = 3;
                                        break;
                                    case 19:
                                        startCharge();
                                        pose = 5;
                                        break;
                                    default:
                                        engage( target);
                                        break;
                                }
                            }
                        }
                        break;
                    // While the charge animation runs, contact strikes a target below action 18 on
                    // every tick, unlike the single hit of pose 2. On frame 5 kind 7 lunges along
                    // its facing at 20480, which is 20 px per tick. When the countdown ends, it
                    // decides again after 3 ticks.
                    case 3:
                        if( countdown > 0) {
                            if( overlapsWith( target) && target.action < 18) {
                                strike( target);
                            }
                            switch( kind) {
                                case 7:
                                    if( frameIndex == 5) {
                                        switch( facing) {
                                            case Integer.MIN_VALUE:
                                                velocityX = -20480;
                                                velocityY = 0;
                                                break;
                                            case 0:
                                                velocityX = 20480;
                                                velocityY = 0;
                                                break;
                                            case 1:
                                                velocityX = 0;
                                                velocityY = -20480;
                                                break;
                                            case 2:
                                                velocityX = 0;
                                                velocityY = 20480;
                                                break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                        pose = 7;
                        countdown = 3;
                        break;
                    // Pose 4 is entered only from pose 14 for kind 2 and simply waits out its
                    // countdown before deciding.
                    case 4:
                        if( countdown <= 0) {
                            pose = 7;
                        }
                        break;
                    // Kind 19 calls castMagic(6) whenever its animation shows frame 5 during the
                    // cast. When the animation's ticks run out, it goes back to deciding.
                    case 5:
                        if( countdown <= 0) {
                            pose = 7;
                        } else if( frameIndex == 5) {
                            switch( kind) {
                                case 19:
                                    castMagic( 6);
                                    break;
                            }
                        }
                        break;
                    // Hurt pose, set by the contact handling at the end of this method and timed
                    // by the countdown chosen there.
                    case 6:
                        if( health <= 0) {
                            System.out.println( "hurt error");
                        }
                        if( countdown <= 0) {
                            // A one-time retreat. It applies to a non-elite that has not retreated
                            // yet, is at or below a third of maxHp and is more than 110 px from
                            // home on both axes. For example, maxHp 90 qualifies at 30 health or
                            // less. Any other case faces the target, stops and decides in 2 ticks.
                            if( !elite && !retreated && health <= maxHp / 3 && Math.abs( startX - posX) > 112640 && Math.abs( startY - posY) > 112640) {
                                retreated = true;
                                rest();
                            } else {
                                pose = 7;
                                setAnimation( 0, directionTo( target.posX, target.posY));
                                velocityY = 0;
                                velocityX = 0;
                                countdown = 2;
                            }
                        }
                        break;
                    // Pose 7 is the hub: most attacks, moves and hurt states end here, and it
                    // picks the next action once its countdown runs out.
                    case 7:
                        if( countdown <= 0) {
                            // A second retreat rule for mode 0 only, at a fifth of maxHp. It
                            // shares the retreated flag with pose 6, so at most one of the two
                            // retreats ever fires.
                            if( mode == 0 && !retreated && health > 0 && health <= maxHp / 5) {
                                retreated = true;
                                rest();
                            } else {
                                releaseSlot();
                                target = Sprite.sharedInstance;
                                int dist = chebyshevDistance( target.posX, target.posY);
                                // Within 110 px it chooses by distance: inside swing reach it
                                // swings, within 70 px the kind decides, and farther out it mostly
                                // flanks. Beyond 110 px only elites keep chasing; the others walk
                                // home.
                                if( dist <= 110) {
                                    // Swing reach is 30 px plus half a step. For example,
                                    // speedUnit 4096 gives (30720 + 2048) >> 10 = 32 px on each
                                    // axis.
                                    if( isTargetNear( target, (30720 + speedUnit / 2) >> 10, (30720 + speedUnit / 2) >> 10)) {
                                        startAttack();
                                        swinging = true;
                                        pose = 2;
                                    } else if( isTargetNear( target, 70, 70)) {
                                        switch( kind) {
                                            case 7:
                                                startCharge();
                                                pose = 3;
                                                break;
                                            case 19:
                                                // Kind 19 casts on a roll of 0. On 1 it turns to
                                                // face the target and idles, but only when not
                                                // already standing; a standing actor falls through
                                                // to engage.
                                                int r = RandomSource.nextInt( 3);
                                                if( r == 0) {
                                                    startCharge();
                                                    pose = 5;
                                                } else if( action != 0 && r == 1) {
                                                    facing = directionTo( target.posX, target.posY);
                                                    idle();
                                                } else {
                                                    engage( target);
                                                }
                                                break;
                                            default:
                                                if( action != 0 && RandomSource.nextInt( 3) == 0) {
                                                    facing = directionTo( target.posX, target.posY);
                                                    idle();
                                                } else {
                                                    engage( target);
                                                }
                                                break;
                                        }
                                    } else {
                                        if( RandomSource.nextInt( 3) == 0 && action != 0) {
                                            facing = directionTo( target.posX, target.posY);
                                            idle();
                                        } else {
                                            engage( target);
                                        }
                                    }
                                } else if( elite) {
                                    engage( target);
                                } else {
                                    rest();
                                }
                            }
                        }
                        break;
                    // Pose 9 walks to destX and destY as set by startMoveTo, and the countdown
                    // holds the estimated number of steps.
                    case 9:
                        if( countdown <= 0) {
                            // Arrival means within one step on both axes. An actor that has not
                            // arrived when its ticks run out starts the same walk again; pose 7
                            // then replaces the pose 9 that startMoveTo set, so the next decision
                            // waits for the new estimate.
                            if( Math.abs( posX - destX) < speedUnit && Math.abs( posY - destY) < speedUnit) {
                                releaseSlot();
                                if( isTargetNear( target, 30, 30)) {
                                    startAttack();
                                    swinging = true;
                                    pose = 2;
                                } else if( mode == 0) {
                                    facing = directionTo( target.posX, target.posY);
                                    idle();
                                    pose = 7;
                                } else if( mode == 1) {
                                    // On arrival, a mode 1 actor that has the target in sight but
                                    // out of swing reach flanks again; out of sight, it faces and
                                    // waits on 1 roll of 3 and otherwise moves to a spot 60 px
                                    // beside Sprite.sharedInstance.
                                    if( targetInRange( target)) {
                                        engage( target);
                                    } else {
                                        int p = RandomSource.nextInt( 3);
                                        if( p == 0) {
                                            facing = directionTo( target.posX, target.posY);
                                            idle();
                                            pose = 7;
                                        } else {
                                            moveBesidePlayer( 61440);
                                        }
                                    }
                                }
                            } else {
                                countdown = startMoveTo( destX, destY);
                                pose = 7;
                            }
                        }
                        break;
                    // Knockdown. Contact moves the actor here with animation 18 and a countdown
                    // equal to the frame count of animation 12. When the countdown reaches 1, it
                    // lies in animation 23 as pose 14 for 10 ticks.
                    case 13:
                        if( countdown <= 1) {
                            setAnimation( 23, facing);
                            pose = 14;
                            countdown = 10;
                            break;
                        }
                        // The push strength follows the animation frame: 12 px (12288) on frames
                        // 0, 6 and 7, 5 + nextInt(3) px on frame 1, and 12 + nextInt(5) px on
                        // frames 2 to 5. Frame 5 also spawns an effect at the actor. Any other
                        // frame stops it.
                        switch( frameIndex) {
                            case 0:
                            case 6:
                            case 7:
                                pushBack( 12288);
                                break;
                            case 1:
                                pushBack( (5 + RandomSource.nextInt( 3)) << 10);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                if( frameIndex == 5) {
                                    spawnEffect( 10, 26, posX, posY);
                                }
                                pushBack( (12 + RandomSource.nextInt( 5)) << 10);
                                break;
                            default:
                                velocityY = 0;
                                velocityX = 0;
                                break;
                        }
                        break;
                    case 14:
                        // At zero health the actor is counted once, then lies in pose 15 for 240
                        // ticks. Elites clear activeElite instead of calling addEnemy.
                        if( health <= 0) {
                            paintOrder = -1;
                            releaseSlot();
                            Sprite.sharedInstance.registerKill( this);
                            if( elite) {
                                GameScene.activeElite = null;
                            } else {
                                Sprite.sharedInstance.addEnemy( this);
                            }
                            addGoldDrop();
                            pose = 15;
                            countdown = 240;
                        } else if( countdown <= 0) {
                            // When a kind 2 actor below a quarter of maxHp gets up from a
                            // knockdown, on a coin flip it plays action 33 and waits in pose 4.
                            // Otherwise it stops and decides in pose 7.
                            if( health < maxHp / 4 && kind == 2 && RandomSource.nextInt( 2) == 0) {
                                velocityY = 0;
                                velocityX = 0;
                                pose = 4;
                                if( posX < Sprite.sharedInstance.posX) {
                                    setAction( 33);
                                } else {
                                    // −2147483615 equals Integer.MIN_VALUE + 33, which is action
                                    // 33 with the sign bit set, the same bit used for the left
                                    // facing. It is chosen when the actor is not left of
                                    // Sprite.sharedInstance.
                                    setAction( -2147483615);
                                }
                                // The shift applies to the frame count minus one, so the wait is
                                // twice that; 9 frames give 16 ticks.
                                countdown = (spriteSet.getFrameCount( 33) - 1 << 1);
                            } else {
                                velocityY = 0;
                                velocityX = 0;
                                pose = 7;
                            }
                        }
                        break;
                    // The corpse pose lasts from 240 until the countdown drops below 10, when it
                    // switches to the fade animation 28 in pose 16. While lying, claimDrop is
                    // called when Sprite.sharedInstance is within 20 px, and removeEnemy
                    // otherwise.
                    case 15:
                        if( countdown < 10) {
                            pose = 16;
                            setAnimation( 28, facing);
                            break;
                        }
                        if( inRange( Sprite.sharedInstance, 20, 20)) {
                            Sprite.sharedInstance.claimDrop( this);
                            break;
                        }
                        Sprite.sharedInstance.removeEnemy( this);
                        break;
                    // Pose 16 is also entered from pickUpItem with a countdown of 10. Once the
                    // countdown goes negative, elites leave through releaseFromLayer and others
                    // through removeFromLayer.
                    case 16:
                        if( countdown < 0) {
                            if( elite) {
                                releaseFromLayer();
                            } else {
                                removeFromLayer();
                            }
                            Sprite.sharedInstance.removeEnemy( this);
                        }
                        break;
                    // Dodge pose, set by dodge() for the length of the dodge animation.
                    // Afterwards, a coin flip chooses between an immediate swing and a decision
                    // after 3 ticks.
                    case 20:
                        if( countdown <= 0) {
                            if( RandomSource.nextInt( 2) == 0) {
                                startAttack();
                                swinging = true;
                                pose = 2;
                            } else {
                                countdown = 3;
                                pose = 7;
                            }
                        }
                        break;
                }
                break;
            // Kind 75 is always elite after initStats, so its sight uses the 440 px radius. It has
            // no patrol: it stands in pose 0 until the target comes into sight.
            case 75:
                switch( pose) {
                    case 0:
                        if( targetInRange( target)) {
                            pose = 7;
                            countdown = 2;
                        }
                        break;
                    case 2:
                        // The swing works as it does for the other kinds: at most one strike per
                        // swing, on the first contact, and none on a target at action 18 or above.
                        if( swinging) {
                            if( countdown > 0) {
                                if( overlapsWith( target)) {
                                    swinging = false;
                                    if( target.action < 18) {
                                        strike( target);
                                    }
                                }
                                break;
                            }
                            swinging = false;
                        } else if( countdown <= 0) {
                            // Between 30 and 60 px it plays action 15 on two rolls of three and
                            // action 3 otherwise, and stays in pose 5 for that animation's frame
                            // count. Any other distance idles in pose 7.
                            if( !isTargetNear( target, 30, 30) && isTargetNear( target, 60, 60)) {
                                switch( kind) {
                                    case 75:
                                        if( RandomSource.nextInt( 3) != 0) {
                                            setAnimation( 15, facing);
                                        } else {
                                            setAnimation( 3, facing);
                                        }
                                        pose = 5;
                                        countdown = spriteSet.getFrameCount( actionIndex);
                                        break;
                                }
                                break;
                            }
                            pose = 7;
                            idle();
                        }
                        break;
                    case 5:
                        // When the ticks run out, it stands, stops and decides after 3 ticks.
                        // While they last, action 3 spawns type 5 at Sprite.sharedInstance's
                        // position on frame 5, and action 15 casts spell 4 or 13 on a coin flip at
                        // frame 12.
                        if( countdown <= 0) {
                            pose = 7;
                            if( action != 0) {
                                setAnimation( 0, facing);
                            }
                            countdown = 3;
                            velocityY = 0;
                            velocityX = 0;
                        } else if( kind == 75) {
                            switch( action) {
                                case 3:
                                    if( frameIndex == 5) {
                                        spawnByType( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY, 5, this, null);
                                    }
                                    break;
                                case 15:
                                    if( frameIndex == 12) {
                                        if( RandomSource.nextInt( 2) == 0) {
                                            castMagic( 4);
                                        } else {
                                            castMagic( 13);
                                        }
                                    }
                                    break;
                            }
                        } else if( action == 3) {
                            if( overlapsWith( target) && target.action < 18) {
                                strike( target);
                            }
                            if( frameIndex == 17) {
                                spawnEffect( 1, 55, posX, posY);
                            }
                        }
                        break;
                    case 6:
                        if( countdown <= 0) {
                            pose = 7;
                        }
                        break;
                    case 7:
                        if( countdown <= 0) {
                            target = Sprite.sharedInstance;
                            int dist = chebyshevDistance( target.posX, target.posY);
                            // Within 220 px it attacks only when the target is within 176 px
                            // horizontally and 220 px vertically, and otherwise idles. Beyond 220
                            // px it returns to pose 0 to wait for sight again.
                            if( dist <= 220) {
                                switch( kind) {
                                    case 75:
                                        if( isTargetNear( target, 176, 220)) {
                                            if( RandomSource.nextInt( 3) != 0) {
                                                setAnimation( 15, facing);
                                            } else {
                                                setAnimation( 3, facing);
                                            }
                                            pose = 5;
                                            countdown = spriteSet.getFrameCount( actionIndex);
                                            break;
                                        }
                                        idle();
                                        break;
                                }
                                break;
                            }
                            pose = 0;
                        }
                        break;
                    // Kind 75 dies straight from pose 14. At zero health it registers the kill,
                    // pays gold and leaves through releaseFromLayer, without the corpse and fade
                    // poses of the other kinds.
                    case 14:
                        if( countdown <= 1) {
                            velocityY = 0;
                            velocityX = 0;
                            if( health <= 0) {
                                Sprite.sharedInstance.registerKill( this);
                                if( elite) {
                                    GameScene.activeElite = null;
                                } else {
                                    Sprite.sharedInstance.addEnemy( this);
                                }
                                addGoldDrop();
                                releaseFromLayer();
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
        if( elite && GameScene.isPlayableLevel()) {
            // An elite takes activeElite when it is free, except in the dying poses 14–16.
            if( GameScene.activeElite == null && pose != 14 && pose != 16 && pose != 15) {
                GameScene.activeElite = this;
            }
            // Enrage is checked each tick while alive and outside the hurt, knockdown and downed
            // poses. Kind 7 at or below a third of maxHp multiplies attack by 3/2 once, so 20
            // becomes 30, and shakes the screen; other elite kinds set the flag at once with no
            // stat change.
            if( !enraged && pose != 6 && pose != 13 && pose != 14 && health > 0) {
                switch( kind) {
                    case 7:
                        if( health <= maxHp / 3) {
                            attack = attack * 3 / 2;
                            enraged = true;
                            Sprite.sharedInstance.shakeScreen( 2);
                        }
                        break;
                    default:
                        enraged = true;
                        break;
                }
            }
        }
        // While poisoned, the poison timer ticks; poisoned is cleared when the timer is spent or
        // health is gone.
        if( super.poisoned) {
            if( poisonTimer > 0 && poisonTimer <= 480) {
                // The modulo tests the value before the decrement, so hits land at 480, 440, …,
                // 40, which is at most 12 hits of 5 from a full timer. Once the timer reaches 0,
                // the next tick clears poisoned.
                if( poisonTimer-- % 40 == 0) {
                    if( health > 0) {
                        takeDamage( 5, null, 3, false);
                    } else {
                        super.poisoned = false;
                        poisonTimer = 0;
                    }
                }
            } else if( poisonTimer <= 0) {
                super.poisoned = false;
            }
        }
        // Contact with Sprite.sharedInstance counts as a hit. It is checked only while alive,
        // outside poses 13 to 17 and not in action 23, so a downed or dying actor cannot be hit
        // again.
        if( health > 0) {
            if( (pose < 13 || pose > 17) && action != 23 && Sprite.sharedInstance.overlapsWith( this)) {
                if( health <= 0) {
                    System.out.println( "hurt error");
                }
                // Kind 75 in the middle of a swing (pose 2) ignores contact entirely: no spark, no
                // reaction and no hitEnemy call.
                if( (kind != 75 || pose != 2)) {
                    // A dodge roll is made only when Sprite.sharedInstance's action is not 6, and
                    // only kinds 1, 2, 7 and 19 can dodge; for other kinds the roll is drawn and
                    // unused.
                    if( Sprite.sharedInstance.action != 6) {
                        int val = RandomSource.nextInt( 100);
                        switch( kind) {
                            case 1:
                            case 19:
                                // val is 0–99. luck/20 shifts the three winning values rather than
                                // widening them; luck 40 makes 2, 3 and 4 the dodge rolls. A dodge
                                // returns before the spark, the knockback and hitEnemy.
                                if( (val - (Sprite.sharedInstance.luck / 20)) < 3 && (val - (Sprite.sharedInstance.luck / 20)) >= 0) {
                                    // When Sprite.sharedInstance's action is 5 or 7, a winning
                                    // roll still returns, so the hit is skipped without the dodge
                                    // animation or the screen shake.
                                    if( Sprite.sharedInstance.action != 5 && Sprite.sharedInstance.action != 7) {
                                        dodge();
                                    }
                                    return;
                                }
                                break;
                            case 2:
                            case 7:
                                if( (val - (Sprite.sharedInstance.luck / 20)) < 3 && (val - (Sprite.sharedInstance.luck / 20)) >= 0) {
                                    if( Sprite.sharedInstance.action != 5 && Sprite.sharedInstance.action != 7) {
                                        dodge();
                                    }
                                    return;
                                }
                                break;
                        }
                    }
                    int sparkAction = 0;
                    int sparkOffsetY = 0;
                    // The spark offset depends on facing and is in fixed point; facing left or
                    // right puts it 20 + nextInt(15) px above.
                    switch( facing) {
                        case Integer.MIN_VALUE:
                        case 0:
                            sparkAction = RandomSource.nextInt( 2);
                            sparkOffsetY = -(20 + RandomSource.nextInt( 15)) << 10;
                            break;
                        case 1:
                            sparkAction = RandomSource.nextInt( 2);
                            // Facing up puts the spark 10 + nextInt(15) px below the actor's
                            // position, and facing down puts it 55 + nextInt(15) px above. For
                            // example, facing down with a roll of 0 gives −56320.
                            sparkOffsetY = +(20 - 10 + RandomSource.nextInt( 15)) << 10;
                            break;
                        case 2:
                            sparkAction = RandomSource.nextInt( 2);
                            sparkOffsetY = -(20 + 35 + RandomSource.nextInt( 15)) << 10;
                            break;
                    }
                    spawnEffect( sparkAction, 35, posX, posY + sparkOffsetY);
                    // Bosses only stop and enter pose 6, with no knockback animation and no new
                    // countdown. Other actors take the hurt length and knockback speed from the
                    // hitter's action.
                    if( isBossKind()) {
                        pose = 6;
                        velocityY = 0;
                        velocityX = 0;
                    } else {
                        // Actions 2, 3 and 4 give 5, 6 and 8 ticks of hurt, pushed at 4096 or
                        // 6144. Actions 5 to 7 knock the actor down into pose 13. Any other action
                        // changes neither pose nor countdown, though hitEnemy below still runs.
                        switch( Sprite.sharedInstance.action) {
                            case 2:
                                countdown = 5;
                                setAnimation( 16, facing);
                                setSpeedFrom( Sprite.sharedInstance, 4096);
                                pose = 6;
                                break;
                            case 3:
                                countdown = 6;
                                setAnimation( 17, facing);
                                setSpeedFrom( Sprite.sharedInstance, 4096);
                                pose = 6;
                                break;
                            case 4:
                                countdown = 8;
                                setAnimation( 16, facing);
                                setSpeedFrom( Sprite.sharedInstance, 6144);
                                pose = 6;
                                break;
                            case 5:
                            case 6:
                            case 7:
                                countdown = spriteSet.getFrameCount( 12);
                                setAnimation( 18, facing);
                                setSpeedFrom( Sprite.sharedInstance, 6144);
                                pose = 13;
                                break;
                        }
                    }
                    // hitEnemy runs for every contact that passed the dodge roll, bosses included,
                    // after the actor's own reaction is set.
                    Sprite.sharedInstance.hitEnemy( this);
                }
            }
            return;
        }
        // Reached only at zero or negative health. Outside the dying poses 13 to 17, and unless in
        // action 23, the actor is taken off its layer at once and a message with its action and
        // pose is printed.
        if( (pose < 13 || pose > 17) && action != 23) {
            removeFromLayer();
            System.out.println( "enemyDie error!" + "state:" + action + "mode:" + pose);
        }
    }

    /**
     * 受到攻击时触发的闪避反应动画
     */
    private void dodge() {
        if( GameCanvas.hashMismatch14()) {
            return;
        }
        setAnimation( 29, facing);
        // The dodge lasts exactly one pass of animation 29; pose 20 in performAction then picks a
        // swing or a decision.
        pose = 20;
        countdown = spriteSet.getFrameCount( actionIndex);
        Sprite.sharedInstance.shakeLightly();
    }

    /**
     * Called each frame. It advances the animation, copies velocity into this tick's move, clips
     * the move against walls for common enemy kinds, applies it, and removes the actor once its
     * pixel position is outside the map.
     */
    public final void update() {
        // advanceFrame runs even while paused.
        advanceFrame();
        if( paused) {
            return;
        }
        // Movement uses moveDX and moveDY set here; the wall clips shorten them before they are
        // added, while velocity changes made during wall handling apply on the next tick.
        moveDX = velocityX;
        moveDY = velocityY;
        // Wall handling runs only for isCommonEnemyKind, and only while input is not locked and the scene
        // is not ending.
        if( isCommonEnemyKind() && !GameScene.inputLocked && !GameScene.scenePaused) {
            // Hurt, knocked-down and dead actors slide without reacting to walls. Velocity is
            // zeroed for the next tick, except in pose 13 so the knockback keeps pushing, and only
            // one axis of this tick's move is clipped, with x checked first.
            if( pose == 6 || pose == 13 || health <= 0) {
                if( pose != 13) {
                    velocityY = 0;
                    velocityX = 0;
                }
                if( moveDX < 0) {
                    clipMoveLeft();
                } else if( moveDX > 0) {
                    clipMoveRight();
                } else if( moveDY < 0) {
                    clipMoveUp();
                } else if( moveDY > 0) {
                    clipMoveDown();
                }
            } else
            switch( facing) {
                // The wall reaction follows facing, not velocity. A bump on Sprite.sharedInstance
                // is handled first, and then the move is clipped in the facing direction.
                case Integer.MIN_VALUE:
                    bumpLeft( Sprite.sharedInstance);
                    // On hitting a wall, patrol re-rolls away from it and a cross-axis walk keeps
                    // its animation. A stopped pose 7 or 9 slides distanceToEdge pixels along the
                    // wall (d << 10 is fixed point). d 0 sets countdown 0 for an immediate decision;
                    // otherwise the +1 adds one tick.
                    if( clipMoveLeft()) {
                        if( pose == 0) {
                            randomWalk( Integer.MIN_VALUE);
                        } else if( velocityY > 0) {
                            setAnimation( 1, 2);
                        } else if( velocityY < 0) {
                            setAnimation( 1, 1);
                        } else if( pose != 7 && pose != 9) {
                            pose = 0;
                            randomWalk( Integer.MIN_VALUE);
                        } else {
                            int d = distanceToEdge( Integer.MIN_VALUE);
                            countdown = 1 + startMoveTo( posX, posY + (d << 10));
                            pose = 7;
                            if( d == 0) {
                                countdown = 0;
                            }
                        }
                    }
                    break;
                case 0:
                    bumpRight( Sprite.sharedInstance);
                    if( clipMoveRight()) {
                        if( pose == 0) {
                            randomWalk( 0);
                        } else if( velocityY > 0) {
                            setAnimation( 1, 2);
                        } else if( velocityY < 0) {
                            setAnimation( 1, 1);
                        } else if( pose != 7 && pose != 9) {
                            pose = 0;
                            randomWalk( 0);
                        } else {
                            int d = distanceToEdge( 0);
                            countdown = 1 + startMoveTo( posX, posY + (d << 10));
                            pose = 7;
                            if( d == 0) {
                                countdown = 0;
                            }
                        }
                    }
                    break;
                case 1:
                    bumpUp( Sprite.sharedInstance);
                    if( clipMoveUp()) {
                        if( pose == 0) {
                            randomWalk( 1);
                        } else if( velocityX > 0) {
                            setAnimation( 1, 0);
                        } else if( velocityX < 0) {
                            setAnimation( 1, Integer.MIN_VALUE);
                        } else if( pose != 7 && pose != 9) {
                            pose = 0;
                            randomWalk( 1);
                        } else {
                            int d = distanceToEdge( 1);
                            countdown = 1 + startMoveTo( posX + (d << 10), posY);
                            pose = 7;
                            if( d == 0) {
                                countdown = 0;
                            }
                        }
                    }
                    break;
                case 2:
                    bumpDown( Sprite.sharedInstance);
                    if( clipMoveDown()) {
                        if( pose == 0) {
                            randomWalk( 2);
                        } else if( velocityX > 0) {
                            setAnimation( 1, 0);
                        } else if( velocityX < 0) {
                            setAnimation( 1, Integer.MIN_VALUE);
                        } else if( pose != 7 && pose != 9) {
                            pose = 0;
                            randomWalk( 2);
                        } else {
                            int d = distanceToEdge( 2);
                            countdown = 1 + startMoveTo( posX + (d << 10), posY);
                            pose = 7;
                            if( d == 0) {
                                countdown = 0;
                            }
                        }
                    }
                    break;
            }
        }
        // The move, possibly shortened by clipping, is applied after all wall handling. Velocity
        // changes made above take effect on the next tick.
        posX += moveDX;
        posY += moveDY;
        // The map test uses pixel coordinates, so it sees the position after this tick's move.
        if( isOutOfMapAt( posX >> 10, posY >> 10)) {
            removeFromLayer();
        }
    }

    /**
     * Faces the target, starts animation 2 and sets the countdown to its frame count, so the swing
     * window lasts exactly one pass. Callers set pose 2 and swinging themselves.
     */
    private void startAttack() {
        int dir = directionTo( target.posX, target.posY);
        setAnimation( 2, dir);
        countdown = spriteSet.getFrameCount( actionIndex);
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Returns the larger axis distance to the target in pixels; offsets of 30720 and -10240 give 30.
     */
    private int chebyshevDistance(int targetX, int targetY) {
        int distX = targetX - posX;
        int distY = targetY - posY;
        int absX = distX;
        if( absX < 0) {
            absX = -absX;
        }
        int absY = distY;
        if( absY < 0) {
            absY = -absY;
        }
        // Taking the larger axis makes the distance square-shaped, matching the square overlap
        // tests in targetInRange and isTargetNear.
        int n = absX > absY ? absX : absY;
        return n >> 10;
    }

    /**
     * Picks the axis with the larger gap. Ties go to the vertical facings, and a target at the
     * same point gives 1 (up).
     */
    private int directionTo(int targetX, int targetY) {
        int distX = targetX - posX;
        int distY = targetY - posY;
        int absX = distX;
        if( absX < 0) {
            absX = -absX;
        }
        int absY = distY;
        if( absY < 0) {
            absY = -absY;
        }
        int dir;
        if( absX > absY) {
            dir = distX > 0 ? 0 : Integer.MIN_VALUE;
        } else {
            dir = distY > 0 ? 2 : 1;
        }
        return dir;
    }

    /**
     * Walks home and sets settling. Pose 0 then ignores sight until the countdown returned by
     * moveToward runs out.
     */
    private void rest() {
        countdown = moveToward( startX, startY);
        settling = true;
        pose = 0;
    }

    /**
     * 为当前实例预约指定位置的占坑区域
     *
     * @param x 目标 X 坐标
     * @param y 目标 Y 坐标
     * @param radius 保留参数（未使用）
     * @return true 代表预约成功，false 代表该区域已被其他精灵占用
     */
    private boolean reserveSlot(int x, int y, int radius) {
        int[] ref = null;
        int i = 0;
        while( i < reservations.size()) {
            ref = (int[]) reservations.elementAt( i);
            // A spot is refused when another actor's entry lies within 5 px (5120) on both axes.
            // The actor's own entry never blocks it. For example, an entry at x 102400 refuses a
            // request at 106000, since the difference 3600 is under 5120.
            if( (ref[0] != layerIndex) && (Math.abs( ref[1] - x) < 5120) && (Math.abs( ref[2] - y) < 5120)) {
                return false;
            }
            i++;
        }
        ref = new int[3];
        ref[0] = layerIndex;
        ref[1] = x;
        ref[2] = y;
        // Entries are {layerIndex, x, y} in the static vector shared by all instances. The
        // actor's older entry is dropped first, so each actor holds at most one.
        releaseSlot();
        reservations.addElement( ref);
        return true;
    }

    private void engage(Sprite target) {
        // Picks the flank distance from the square distance: 100 px or more flanks at 100 px
        // (102400), 31 to 100 px at 60 px, and 30 px or less at 30 px minus half a step. For
        // example, speedUnit 4096 gives 28672, or 28 px.
        int dist = chebyshevDistance( target.posX, target.posY);
        if( dist >= 100) {
            flankTarget( target, 102400);
        } else if( dist <= 100 && dist > 30) {
            flankTarget( target, 61440);
        } else {
            flankTarget( target, 30720 - speedUnit / 2);
        }
    }

    private void flankTarget(Sprite target, int distance) {
        // pose 9 is set before any spot is tried. When every spot fails and idle runs, the pose
        // stays 9 with the countdown from idle.
        pose = 9;
        int dx = posX - target.posX;
        int dy = posY - target.posY;
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        // Tries three spots at distance from the target, each needing tile type 0 there and a
        // successful reservation. When the horizontal gap dominates, it tries the side facing the
        // actor, then below, then above. Otherwise it tries above, right, left when the actor is
        // above, and below, left, right when it is not. If all fail, moveBesidePlayer(61440) runs
        // on two rolls of three, and idle otherwise.
        if( dx < 0) {
            if( dy < 0) {
                if( absX > absY) {
                    if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
                        countdown = startMoveTo( target.posX - distance, target.posY);
                    } else if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
                        countdown = startMoveTo( target.posX, target.posY + distance);
                    } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                        countdown = startMoveTo( target.posX, target.posY - distance);
                    } else if( RandomSource.nextInt( 3) != 0) {
                        moveBesidePlayer( 61440);
                    } else {
                        idle();
                    }
                } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                    countdown = startMoveTo( target.posX, target.posY - distance);
                } else if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
                    countdown = startMoveTo( target.posX + distance, target.posY);
                } else if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
                    countdown = startMoveTo( target.posX - distance, target.posY);
                } else if( RandomSource.nextInt( 3) != 0) {
                    moveBesidePlayer( 61440);
                } else {
                    idle();
                }
                return;
            }
            if( absX > absY) {
                if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
                    countdown = startMoveTo( target.posX - distance, target.posY);
                } else if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
                    countdown = startMoveTo( target.posX, target.posY + distance);
                } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                    countdown = startMoveTo( target.posX, target.posY - distance);
                } else if( RandomSource.nextInt( 3) != 0) {
                    moveBesidePlayer( 61440);
                } else {
                    idle();
                }
                return;
            }
            if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
                countdown = startMoveTo( target.posX, target.posY + distance);
            } else if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
                countdown = startMoveTo( target.posX - distance, target.posY);
            } else if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
                countdown = startMoveTo( target.posX + distance, target.posY);
            } else if( RandomSource.nextInt( 3) != 0) {
                moveBesidePlayer( 61440);
            } else {
                idle();
            }
            return;
        }
        if( dy < 0) {
            if( absX > absY) {
                if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
                    countdown = startMoveTo( target.posX + distance, target.posY);
                } else if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
                    countdown = startMoveTo( target.posX, target.posY + distance);
                } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                    countdown = startMoveTo( target.posX, target.posY - distance);
                } else if( RandomSource.nextInt( 3) != 0) {
                    moveBesidePlayer( 61440);
                } else {
                    idle();
                }
            } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                countdown = startMoveTo( target.posX, target.posY - distance);
            } else if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
                countdown = startMoveTo( target.posX + distance, target.posY);
            } else if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
                countdown = startMoveTo( target.posX - distance, target.posY);
            } else if( RandomSource.nextInt( 3) != 0) {
                moveBesidePlayer( 61440);
            } else {
                idle();
            }
        } else if( absX > absY) {
            if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
                countdown = startMoveTo( target.posX + distance, target.posY);
            } else if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
                countdown = startMoveTo( target.posX, target.posY + distance);
            } else if( (world.mapView.isTileType( target.posX, target.posY - distance, 0) && reserveSlot( target.posX, target.posY - distance, distance))) {
                countdown = startMoveTo( target.posX, target.posY - distance);
            } else if( RandomSource.nextInt( 3) != 0) {
                moveBesidePlayer( 61440);
            } else {
                idle();
            }
        } else if( (world.mapView.isTileType( target.posX, target.posY + distance, 0) && reserveSlot( target.posX, target.posY + distance, distance))) {
            countdown = startMoveTo( target.posX, target.posY + distance);
        } else if( (world.mapView.isTileType( target.posX - distance, target.posY, 0) && reserveSlot( target.posX - distance, target.posY, distance))) {
            countdown = startMoveTo( target.posX - distance, target.posY);
        } else if( (world.mapView.isTileType( target.posX + distance, target.posY, 0) && reserveSlot( target.posX + distance, target.posY, distance))) {
            countdown = startMoveTo( target.posX + distance, target.posY);
        } else if( RandomSource.nextInt( 3) != 0) {
            moveBesidePlayer( 61440);
        } else {
            idle();
        }
    }

    /**
     * 判断目标是否在指定像素范围内
     *
     * @param target 目标精灵
     * @param radiusX X 方向像素半径
     * @param radiusY Y 方向像素半径
     * @return true 代表目标在范围矩形内
     */
    private boolean isTargetNear(MovingSprite target, int radiusX, int radiusY) {
        // The same test as targetInRange with separate horizontal and vertical half-sizes, minus
        // the null check and the action 18 test.
        if( (target.hitLeft == target.hitRight || target.hitTop == target.hitBottom)) {
            return false;
        }
        if( target.kind == 0 && target.action == 26) {
            return false;
        }
        return target.overlapsRect( (posX >> 10) - radiusX, (posY >> 10) - radiusY, (posX >> 10) + radiusX, (posY >> 10) + radiusY);
    }

    /**
     * 朝目标方向播放冲锋动作
     */
    private void startCharge() {
        if( GameCanvas.hashMismatch14()) {
            return;
        }
        if( this.target == null) {
            this.target = Sprite.sharedInstance;
        }
        // Faces the target, plays animation 3 for its frame count and stops. Callers choose pose 3
        // (strike on contact) or pose 5 (cast).
        setAnimation( 3, directionTo( target.posX, target.posY));
        countdown = spriteSet.getFrameCount( actionIndex);
        velocityY = 0;
        velocityX = 0;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // These screen coordinates are the pixel position minus the view offset. The overlays and
        // health bar below are placed relative to them, after super.paint draws the sprite itself.
        int sx = (posX >> 10) - offsetX;
        int sy = (posY >> 10) - offsetY;
        super.paint( g, offsetX, offsetY);
        switch( kind) {
            case 1:
            case 2:
            case 7:
            case 19:
                // A corpse in pose 15 gets a looping overlay from set 77 timed by the global frame
                // counter. Neither pose 15 nor pose 16 draws a health bar.
                if( pose == 15 || pose == 16) {
                    if( pose == 15) {
                        SpriteSet sp = SpriteSet.getSet( 77);
                        sp.drawFrame( g, sx, sy, 0, GameScreen2.frameCounter % sp.getFrameCount( 0), 0);
                    }
                    break;
                }
                // The 36 by 4 bar sits 18 px left of and 60 px above the actor's position, and is
                // drawn only during battle or while Sprite.sharedInstance is not hidden.
                if( GameScene.isBattleActive() || !Sprite.sharedInstance.isHidden()) {
                    drawHealthBar( g, sx - 18, sy - 60, 36, 4);
                }
                break;
            case 75:
                // Kind 75 draws set 76 in step with its own frame while actionIndex is 4; that set
                // was loaded in initStats.
                if( actionIndex == 4) {
                    SpriteSet sp = SpriteSet.getSet( 76);
                    sp.drawFrame( g, sx, sy, 0, frameIndex, 0);
                }
                break;
        }
        paintEffect( g, sx - 5, sy - 60);
    }

    /**
     * 绘制精灵头顶血条
     *
     * @param g 绘图句柄
     * @param x 屏幕 X
     * @param y 屏幕 Y
     * @param barWidth 总宽度
     * @param barHeight 高度
     */
    public final void drawHealthBar(Graphics g, int x, int y, int barWidth, int barHeight) {
        // The layers are drawn in order: an outer frame, the inner background, the drained segment
        // up to shownHealth, and then current health on top. Both fills scale the inner width by
        // maxHp.
        g.setClip( 0, 0, 176, 220);
        g.setColor( 4617);
        g.fillRect( x, y, barWidth, barHeight);
        g.setColor( 3737095);
        g.fillRect( x + 1, y + 1, barWidth - 2, barHeight - 2);
        // shownHealth moves only when the bar is painted, by healthDrainStep per paint. An
        // undershoot below health is hidden under the health fill and snapped back on the next
        // paint.
        if( shownHealth > health) {
            shownHealth -= healthDrainStep;
        } else {
            shownHealth = health;
        }
        g.setColor( 13636354);
        // Widths scale the inner width (barWidth − 2) by health and shownHealth over maxHp. For
        // example, with a width of 36, health 45 of 90 fills 17 px and shownHealth 60 fills 22 px.
        g.fillRect( x + 1, y + 1, shownHealth * (barWidth - 2) / maxHp, barHeight - 2);
        g.setColor( 16756296);
        g.fillRect( x + 1, y + 1, health * (barWidth - 2) / maxHp, barHeight - 2);
    }

    private void addGoldDrop() {
        int amount = 0;
        int i = 0;
        // goldDropTable rows are {kind, base, spread}, and the first matching row gives base +
        // nextInt(spread).
        while( i < GameScene.goldDropTable.length) {
            if( (kind == GameScene.goldDropTable[i][0])) {
                amount = (GameScene.goldDropTable[i][1] + RandomSource.nextInt( GameScene.goldDropTable[i][2]));
                break;
            }
            i++;
        }
        // Kind 19 pays exactly 10 whatever the table gives.
        if( kind == 19) {
            amount = 10;
        }
        // An amount of 0 pays nothing and shows no text; this is the case when the kind has no
        // table row.
        if( amount != 0) {
            Sprite.sharedInstance.addGold( amount);
            Sprite.sharedInstance.showText( amount + "", 10, 13952711, true);
        }
    }

    public final void pickUpItem() {
        // Awards one item and removes the actor. It starts the 10-tick fade of pose 16, rolls the
        // item, spawns an effect, adds the item when there is room, and calls removeEnemy.
        countdown = 10;
        pose = 16;
        setAnimation( 28, facing);
        int itemId = 0;
        int roll = RandomSource.nextInt( 1000);
        int choice = 0;
        // Slot choice: with 3 or fewer filled slots it picks uniformly among them. Otherwise slot
        // 2 or 3 comes up on 1 roll of 5, and slot 0 or 1 the rest of the time.
        if( slotCount <= 3) {
            choice = RandomSource.nextInt( slotCount);
        } else if( RandomSource.nextInt( 5) == 0) {
            choice = 2 + RandomSource.nextInt( 2);
        } else {
            choice = RandomSource.nextInt( 2);
        }
        if( actorLevel > 0) {
            int grade = 0;
            // The tier is actorLevel / 3, capped at 7. For example, level 10 gives tier 3, and
            // level 25 gives 8, which is capped to 7.
            grade = actorLevel / 3;
            if( grade > 7) {
                grade = 7;
            }
            // The roll out of 1000 is compared with the tier row's ascending thresholds. Each band
            // adds 0 to 4 to the chosen slot id, and a roll past them all gives item 91. For
            // example, thresholds 600 and 850 with a roll of 700 give slotIds[choice] + 1.
            int[] probabilities = GameScene.dropTierTable[grade];
            int idx = 0;
            if( isCommonEnemyKind()) {
                // Only common enemy kinds get an item from the table; for other kinds itemId stays
                // 0 and the award below uses that value.
                if( roll < probabilities[idx]) {
                    itemId = slotIds[choice];
                } else if( roll >= probabilities[idx] && roll <= probabilities[idx + 1]) {
                    itemId = slotIds[choice] + 1;
                } else if( roll > probabilities[idx + 1] && roll < probabilities[idx + 2]) {
                    itemId = slotIds[choice] + 2;
                } else if( roll >= probabilities[idx + 2] && roll < probabilities[idx + 3]) {
                    itemId = slotIds[choice] + 3;
                } else if( roll >= probabilities[idx + 3] && roll < probabilities[idx + 4]) {
                    itemId = slotIds[choice] + 4;
                } else {
                    itemId = 91;
                }
            }
        } else {
            System.out.println( "_grade error" + (actorLevel));
        }
        spawnEffect( 7, 26, posX, posY);
        // canAddItem is checked before addItem, and a full inventory shows a message instead.
        // Either way the actor is removed below.
        if( Sprite.sharedInstance.canAddItem( 0, itemId, 1)) {
            Sprite.sharedInstance.addItem( 0, itemId, 1);
            Sprite.sharedInstance.showText( "获得【" + GameCanvas.getLabel( 0, itemId) + "×" + 1 + "】", 10, GameCanvas.getQualityColor( 0, itemId), false);
        } else {
            Sprite.sharedInstance.showText( "物品栏已满", 10, 13952711, false);
        }
        Sprite.sharedInstance.removeEnemy( this);
    }

    /**
     * 移动到玩家周围的预约位置
     *
     * @param distance 与玩家的距离
     */
    public final void moveBesidePlayer(int distance) {
        int dx = posX - Sprite.sharedInstance.posX;
        int dy = posY - Sprite.sharedInstance.posY;
        // Chooses a spot across the dominant axis. An actor mostly left of Sprite.sharedInstance
        // goes above it, mostly right goes below, mostly above goes right, and mostly below goes
        // left. When the spot is held by another actor, it walks to a 60 px spot on that side
        // without reserving.
        if( Math.abs( dx) > Math.abs( dy)) {
            if( dx < 0) {
                if( reserveSlot( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY - distance, distance)) {
                    countdown = startMoveTo( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY - distance);
                } else {
                    countdown = startMoveTo( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY - 61440);
                }
            } else if( reserveSlot( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY + distance, distance)) {
                countdown = startMoveTo( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY + distance);
            } else {
                countdown = startMoveTo( Sprite.sharedInstance.posX, Sprite.sharedInstance.posY + 61440);
            }
        } else if( dy < 0) {
            if( reserveSlot( Sprite.sharedInstance.posX + distance, Sprite.sharedInstance.posY, distance)) {
                countdown = startMoveTo( Sprite.sharedInstance.posX + distance, Sprite.sharedInstance.posY);
            } else {
                countdown = startMoveTo( Sprite.sharedInstance.posX + 61440, Sprite.sharedInstance.posY);
            }
        } else if( reserveSlot( Sprite.sharedInstance.posX - distance, Sprite.sharedInstance.posY, distance)) {
            countdown = startMoveTo( Sprite.sharedInstance.posX - distance, Sprite.sharedInstance.posY);
        } else {
            countdown = startMoveTo( Sprite.sharedInstance.posX - 61440, Sprite.sharedInstance.posY);
        }
    }

    /**
     * 启动 POSITIONING 状态向目标坐标移动
     *
     * @param destX 目标 X
     * @param destY 目标 Y
     * @return 估算到达所需帧数
     */
    private int startMoveTo(int destX, int destY) {
        pose = 9;
        this.destX = destX;
        this.destY = destY;
        velocityX = destX - posX;
        velocityY = destY - posY;
        int absDx = velocityX;
        if( absDx < 0) {
            absDx = -absDx;
        }
        int absDy = velocityY;
        if( absDy < 0) {
            absDy = -absDy;
        }
        // A zero gap is raised to 1 so the divisions below cannot divide by zero. A destination
        // equal to the current position then gives no velocity, 1 step and an unchanged facing.
        if( absDx == 0) {
            absDx = 1;
        }
        if( absDy == 0) {
            absDy = 1;
        }
        int steps = 0;
        int dir = 0;
        // A zero speed is replaced with 4096 (4 px per tick) before any division by it.
        if( speedUnit == 0) {
            System.out.println( "Speed error type is: " + (kind));
            speedUnit = 4096;
        }
        // Moves along the longer axis only, with ties going horizontal. The step count is the gap
        // divided by speedUnit, at least 1. For example, a gap of 30720 by 10240 at speed 4096
        // goes right for 7 steps.
        if( absDx >= absDy) {
            dir = velocityX > 0 ? 0 : Integer.MIN_VALUE;
            steps = absDx / speedUnit;
            if( steps == 0) {
                steps = 1;
            }
            // velocityX / absDx is the sign of the gap, as ±1, so the new velocity is exactly
            // ±speedUnit on one axis.
            velocityX = speedUnit * (velocityX / absDx);
            velocityY = 0;
        } else {
            dir = velocityY > 0 ? 2 : 1;
            steps = absDy / speedUnit;
            if( steps == 0) {
                steps = 1;
            }
            velocityY = speedUnit * (velocityY / absDy);
            velocityX = 0;
        }
        if( velocityX != 0 || velocityY != 0) {
            facing = dir;
            setAnimation( 1, facing);
        }
        return steps;
    }

    public final void startEffect(int kind) {
        // After super.startEffect, the gap between shown and current health is split into fifths,
        // rounded up; 100 shown and 60 current give 8 per paint, and a gap of 1 to 4 gives 1.
        super.startEffect( kind);

        // 让血条平滑渐变
        healthDrainStep = (shownHealth - health + 4) / 5;
    }

    /**
     * 释放本精灵在占用向量中留下的占坑区域
     */
    private void releaseSlot() {
        int index = 0;
        while( index < reservations.size()) {
            // Removes the first entry that carries this actor's layerIndex. Since reserveSlot
            // keeps at most one entry per actor, this clears its claim.
            int[] entry = (int[]) reservations.elementAt( index);
            if( entry[0] == layerIndex) {
                reservations.removeElement( entry);
                return;
            }
            index++;
        }
    }

    public final boolean isIdle() {
        // True in the patrol, decide and move-to-spot poses, which are the poses that are not
        // attacking, hurt, downed or dead.
        if( pose == 0 || pose == 9 || pose == 7) {
            return true;
        }
        return false;
    }
}
