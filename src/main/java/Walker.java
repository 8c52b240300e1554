/*
 * Models one map actor, either a still image or an animated prop, and handles its drawing, bounds,
 * scripted and automatic walking, party flight and stat totals. Movement flows from walkToTarget
 * or updateAutoMove into moveStep. moveStep builds a probe strip ahead of the sprite, tests it
 * with isBlocked and tries a sideways slide through findEscapeVector. It then moves and, for the
 * party leader, pushes the trail that places followers and counts down to a random battle. Shared
 * stage state is read through GameCanvas.instance.stageScreen and party state through
 * GameData.roles and GameData.leaderIndex; buildTrail must run before the leader's steps are
 * recorded, and resetFollowPath expects an existing trail. The sum methods combine statValues, up
 * to eight members and equipment, and several also overwrite a bonus field as they go.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//人物、道具类
public final class Walker extends UiElement {
    public short posRange;
    /**
     * Base stats read by the sum methods at indices 4, 6 to 10, 15, 16 and 19 to 26, so the array
     * needs at least 27 entries, matching STAT_COUNT.
     */
    public int[] statValues;
    /**
     * Repeat count for advanceFrame: the current action plays ranks times in total, and 0 or 1
     * both mean once.
     */
    public int ranks;
    public byte[][] skillTable;
    public int[] battleStats;
    public String label;
    public String subtitle;
    /**
     * Scanned at indices 0 to 7 by every sum method, so when non-null it must hold at least 8
     * slots; null slots are skipped.
     */
    public EquipData[] members;
    /**
     * When true, moveStep only checks the map edges and skips the tile, sprite and slide handling.
     */
    public boolean passesObstacles;
    public int healthBonus;
    public Skill[] items;
    public int reserveCount;
    /**
     * Steps left before a random battle for the leader; -1 means no countdown is armed, and the
     * next moveStep arms one.
     */
    public int waitTicks = -1;
    public short dropItems[];
    public Animation sprite;
    public Image overlayImage;
    public Animation animation;
    public int deployCount;
    public int speedBonus;
    public int attackBonus;
    public int defenseBonus;
    /**
     * Frame bounds as x, y, width, height relative to the anchor point; getBounds hands out this
     * same array.
     */
    private short baseBox[];
    public String title;
    /**
     * Facing applied when walkToTarget arrives; values outside 0 to 3 keep the current facing.
     */
    public byte pendingDir;
    public short dropItemRates[];
    public byte actionKind;
    public short dropStuffs[];
    public String roleFace;
    public String caption;
    public String remark;
    public boolean flying;
    public int luckBonus;
    public boolean ignoresEvents;
    public boolean playingAction;
    public short skillIndex;
    public boolean autoPilot;
    public byte dropItemRanks[];
    public short offsetX;
    public boolean isHero;
    public short dropStuffRates[];
    public Image image;
    public short dropEquips[];
    public byte parts;
    public short carryLimit;
    public short posX;
    public short posY;
    public byte kind;
    public byte lastDirection;
    public short currentHp;
    public short skillPoints;
    public byte status;
    public byte spriteType;
    public byte direction;
    public short offsetY;
    /**
     * kind chooses between drawing a still image (0) and an Animation (1); most movement and frame
     * methods act only on the latter.
     */
    private static final byte TYPE_CHARACTER = 0;
    private static final byte TYPE_PROP = 1;
    public static byte MODE_IDLE = 0;
    public static byte MODE_MOVE = 1;
    public static byte MODE_ATTACK = 2;
    public static byte ENEMY_STAT_COUNT = 20;
    public static byte STAT_COUNT = 27;

    private static final int CHUNK_SIZE = 4;
    public byte dropEquipRanks[];
    public byte pathFlags[];
    public short dropEquipRates[];
    public short dropQualityRates[];
    /**
     * Groups of four shorts (x, y, width, height) relative to the position; for image walkers a
     * single 8-pixel strip along the bottom edge.
     */
    public short hitBoxes[];
    /**
     * Time in milliseconds of the last random turn in updateAutoMove; 0 means the clock has not
     * started.
     */
    public long idleSince;
    public long idleLimit;
    /**
     * Limits checked before an obstacle slide in moveStep; a slide is taken only if the new
     * position stays strictly inside them, unless the event script is active.
     */
    public short minX;
    public boolean hasTarget;
    /**
     * Pixels per step: 3 on foot and 4 in flight, each one more on screens 208 pixels tall or
     * less.
     */
    public byte stepSize;
    public short minY;
    public short maxX;
    public short targetX;
    public short targetY;
    public boolean autoWalking;
    /**
     * Strip just ahead of the sprite in its facing direction, rebuilt by moveStep and read by
     * findEscapeVector.
     */
    public short moveBox[];
    public short carryWeight;
    public boolean moving;
    public short maxY;
    public Skill[] equipment;
    /**
     * Leader path history, each entry x, y, direction, newest at index 0;
     * GameData.arrangeFollowers places followers from it.
     */
    public short[][] trailPoints;
    // 本回合选定的目标：小于10为队员序号，10+i为第i个敌人
    public byte[] targets;
    // 战斗动画框的高度，用于在头顶显示数字和光标
    public short bodyHeight;
    // 紫霞神功提升的防御值（status>0时有效）
    public short guardBonus;
    // 战斗中选定的道具在道具列表中的行号
    public short itemRow;
    // 战斗动画路径(battleAni)
    public String roleBody;
    // 是否在队伍中
    public boolean inTeam;
    public boolean poisoned, silenced, stunned;


    /**
     * Builds an image walker whose bounds and hit strip come from the image size.
     */
    public Walker(Image image) {
        stepSize = 3;
        idleLimit = 10000L;
        waitTicks = -1;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        luckBonus = 0;
        healthBonus = 0;
        kind = TYPE_CHARACTER;
        this.image = image;
        // Centred on x and standing on y: a 24x32 image gives {-12, -32, 24, 32}.
        baseBox = (new short[] { (short) (-this.image.getWidth() / 2), (short) (-this.image
                .getHeight()), (short) this.image.getWidth(), (short) this.image.getHeight() });
        width = baseBox[2];
        height = baseBox[3];

        // Only the bottom 8 pixels collide, across the full image width.
        hitBoxes = (new short[] { (short) (-this.image.getWidth() / 2), -8, (short) this.image.getWidth(), 8 });
    }

    /**
     * Builds an animated prop; width and height are taken from sprite.getBounds().
     */
    public Walker(Animation sprite) {
        stepSize = 3;
        idleLimit = 10000L;
        waitTicks = -1;
        attackBonus = 0;
        defenseBonus = 0;
        speedBonus = 0;
        luckBonus = 0;
        healthBonus = 0;
        kind = TYPE_PROP;
        this.sprite = sprite;
        if (this.sprite != null)
            baseBox = sprite.getBounds();
        width = baseBox[2];
        height = baseBox[3];
    }


    //绘制图片或动画
    public final void paint(Graphics g) {
        if (!visible)
            return;

        switch (kind) {
            case TYPE_CHARACTER:
                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, matching baseBox: the image is
                // centred on x with its bottom edge on y.
                if (image != null)
                    g.drawImage(image, x + offsetX, y + offsetY, 33);
                break;

            case TYPE_PROP:
                // A separate animation is placed at posX/posY rather than x/y, and it is drawn
                // instead of the walker's own sprite.
                if (animation != null) {
                    animation.x = (short) (posX + offsetX);
                    animation.y = (short) (posY + offsetY);
                    animation.paint(g);
                } else if (sprite != null) {
                    sprite.x = (short) (x + offsetX);
                    sprite.y = (short) (y + offsetY);
                    sprite.paint(g);
                }
                break;
        }
    }

    /**
     * Red debug outline: props delegate to the sprite at the current position, and image walkers
     * draw each hitBoxes group offset by x and y.
     */
    public final void drawOverlay(Graphics g) {
        g.setColor(0xff0000);
        if (kind == TYPE_PROP) {
            if (sprite != null) {
                sprite.setPosition(x, y);
                sprite.drawOverlay(g);
            }
        } else if (kind == TYPE_CHARACTER) {
            for (int i = 0; hitBoxes != null && i < hitBoxes.length; i += CHUNK_SIZE)
                g.drawRect(x + hitBoxes[i], y + hitBoxes[i + 1], hitBoxes[i + 2], hitBoxes[i + 3]);

        }

    }

    //通用函数 动画前进一帧，loop 为真时末帧后回到首帧
    public final void nextFrame(boolean loop) {
        if (kind == TYPE_PROP && sprite != null)
            sprite.nextFrame(loop);
    }

    //通用函数 设置动画帧
    public final void setFrame(int frame) {
        if (kind == TYPE_PROP && sprite != null)
            sprite.setFrame(frame);
    }

    //通用函数 获取帧边界
    public final short[] getFrameBounds(int type) {
        // Image walkers return their single hit box moved to world coordinates, ignoring type.
        // Props place the animation (at posX/posY) or the sprite (at x/y) and return getBoxes(0,
        // type). Any exception is printed and yields null, as does a walker with nothing to
        // measure.
        try {
            switch (kind) {
                case TYPE_CHARACTER:
                    if (image != null)
                        return new short[] { (short) (x + hitBoxes[0]), (short) (y + hitBoxes[1]), hitBoxes[2], hitBoxes[3] };
                    break;

                case TYPE_PROP:
                    if (animation != null) {
                        animation.x = posX;
                        animation.y = posY;
                        return animation.getBoxes(0, type);
                    }

                    if (sprite != null) {
                        sprite.x = x;
                        sprite.y = y;
                        return sprite.getBoxes(0, type);
                    }
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    //通用函数 设置方向
    public final void setDirection(int direction) {
        // Only props store the direction and switch the sprite's mode; an image walker's direction
        // never changes here.
        if (kind == TYPE_PROP) {
            this.direction = (byte) direction;
            if (this.sprite != null)
                this.sprite.setMode(direction);
        }
    }


    /**
     * Called once per tick; it closes the x gap first, then the y gap, one moveStep at a time,
     * treating a gap within stepSize as reached. Example: x 100, targetX 90, stepSize 3 gives -10
     * < -3, so it faces 2 (left) and steps; once x is within 3 it works on y.
     */
    public final void walkToTarget() {
        if (hasTarget) {

            if (targetX - x < -stepSize) {
                setDirection(2);
                moveStep();
                return;
            }
            if (targetX - x > stepSize) {
                setDirection(3);
                moveStep();
                return;
            }
            if (targetY - y < -stepSize) {
                setDirection(1);
                moveStep();
                return;
            }
            if (targetY - y > stepSize) {
                setDirection(0);
                moveStep();
                return;
            }

            if (Config.debug) {
                System.out.println("停止");
            }
            // Arrived: stop on frame 0 and clear the target so later ticks do nothing.
            setFrame(0);
            hasTarget = false;
            // A boosted step size returns to the walking value: 3, or 4 on screens no taller than
            // 208 pixels.
            if (stepSize > 3) {
                stepSize = 3;
                if (GameCanvas.instance.height <= 208)
                    stepSize++;
            }

            if (pendingDir >= 0 && pendingDir <= 3) {
                setDirection(pendingDir);
            }

            // Lets the script that is waiting on this walk continue.
            GameCanvas.instance.stageScreen.eventScript.advance(5);
        }

    }

    //沿当前方向走一步
    public final void moveStep() {
        // Only props with a sprite move; the sprite is put at the walker's position so its boxes
        // are measured there.
        if (kind == TYPE_PROP && sprite != null) {
            this.sprite.x = this.x;
            this.sprite.y = this.y;
            boolean passable = true;

            short box[];
            if ((box = sprite.getBoxes(0, 0)) != null) {
                moveBox = new short[box.length];
                // For each box group, builds a strip stepSize thick just past the edge being
                // approached. Example: box {-8, -16, 16, 16}, facing 0, stepSize 3 gives {-8, 0,
                // 16, 3}.
                for (int i = 0; i < box.length; i += CHUNK_SIZE)
                    switch (direction) {
                        default:
                            break;
                        case 0: // '\0'
                            moveBox[i] = box[i];
                            moveBox[i + 1] = (short) (box[i + 1] + box[i + 3]);
                            moveBox[i + 2] = box[i + 2];
                            moveBox[i + 3] = stepSize;
                            break;
                        case 1: // '\001'
                            moveBox[i] = box[i];
                            moveBox[i + 1] = (short) (box[i + 1] - stepSize);
                            moveBox[i + 2] = box[i + 2];
                            moveBox[i + 3] = stepSize;
                            break;
                        case 2: // '\002'
                            moveBox[i] = (short) (box[i] - stepSize);
                            moveBox[i + 1] = box[i + 1];
                            moveBox[i + 2] = stepSize;
                            moveBox[i + 3] = box[i + 3];
                            break;
                        case 3: // '\003'
                            moveBox[i] = (short) (box[i] + box[i + 2]);
                            moveBox[i + 1] = box[i + 1];
                            moveBox[i + 2] = stepSize;
                            moveBox[i + 3] = box[i + 3];
                            break;
                    }
            }
            if (!passesObstacles) {
                boolean blocked;
                // A walk toward a set target skips the collision test and moves regardless.
                if (!hasTarget) {
                    blocked = isBlocked(moveBox);
                } else {
                    blocked = false;
                }

                if (blocked) {
                    short escape[];
                    // Blocked: look for a sideways slide around the obstacle.
                    if ((escape = findEscapeVector()) != null) {
                        // The slide is allowed only if the shifted position stays inside the minX
                        // to maxY limits, adjusted by box height and half the width, or while the
                        // event script runs.
                        if (y + stepSize * escape[1] > minY + box[3] && y + stepSize * escape[1] < maxY
                                && x + stepSize * escape[0] > minX + width / 2
                                && x + stepSize * escape[0] < maxX - width / 2
                                || GameCanvas.instance.stageScreen.eventScript.active) {
                            // The leader's trail records the position before the slide, so
                            // followers keep in step.
                            if ((stepSize * escape[0] != 0 || stepSize * escape[1] != 0)
                                    && this == GameData.roles[GameData.leaderIndex]) {
                                shiftTrail();
                            }
                            // 位移
                            this.shiftBy(stepSize * escape[0], stepSize * escape[1]);
                            // Frames advance only on ticks that are multiples of updateInterval,
                            // which slows the walk cycle relative to movement.
                            if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0)
                                nextFrame(true);
                            return;
                        }

                    } else {
                        // No way around: the walker stays put and shows its standing frame.
                        passable = false;
                        setFrame(0);
                        if (hasTarget) {
                            hasTarget = false;
                            GameCanvas.instance.stageScreen.eventScript.advance(6);
                            setFrame(0);
                            return;
                        }
                    }
                }
            } else if (isOutOfBounds(moveBox)) {
                // Walkers that pass obstacles are still kept inside the map.
                passable = false;
            }
            if (passable) {
                // shiftTrail runs before the position changes, so trail entry 0 holds where the
                // leader stood at the start of this step.
                if (this == GameData.roles[GameData.leaderIndex]) {
                    shiftTrail();
                }

                // Direction codes: 0 down (y grows), 1 up, 2 left, 3 right; other values leave the
                // position unchanged.
                switch (direction) {
                    default:
                        break;
                    case 0: // '\0'
                        y += stepSize;
                        break;

                    case 1: // '\001'
                        y -= stepSize;
                        break;
                    case 2: // '\002'
                        x -= stepSize;
                        break;
                    case 3: // '\003'
                        x += stepSize;
                        break;
                }
            }
            if (GameCanvas.instance.frameCounter % GameData.updateInterval == 0) {
                if (passable)
                    nextFrame(true);
            }

            // 随机遇敌
            if (this == GameData.roles[GameData.leaderIndex] && !Config.alowDebug) {
                // The encounter countdown runs only for the leader outside debug mode, on maps
                // with enemies and with no script running. It counts every call that gets this
                // far, blocked steps included.
                if (GameData.enemyCount > 0 && !GameCanvas.instance.stageScreen.eventScript.active) {
                    if (waitTicks == -1) {
                        Random random;
                        (random = new Random()).setSeed(System.currentTimeMillis());
                        // Arms the countdown at 100 plus 0 to 50, since 2147483647 / 42949672 is
                        // 50; the arming call itself does not count down.
                        waitTicks = 100 + Math.abs(random.nextInt()) / 42949672 + 0;
                        return;
                    }
                    if (waitTicks > 0) {
                        waitTicks--;
                        return;
                    }
                    // Countdown done: it rearms on the next step, and a battle starts only if the
                    // stage is in state 2 with no script or target; otherwise this chance is lost.
                    waitTicks = -1;
                    if (GameCanvas.instance.stageScreen.state == 2 && !GameCanvas.instance.stageScreen.eventScript.active
                            && !hasTarget) {
                        GameCanvas.instance.stageScreen.startBattle();
                    }
                }
            }
        }
    }

    /**
     * Moves without touching the trail or frames; the caller handles both.
     */
    private void shiftBy(int deltaX, int deltaY) {
        x += deltaX;
        y += deltaY;
    }

    //设置移动目标点及到达后的朝向
    public final void setTarget(int x, int y, int direction) {
        // walkToTarget does the moving; pendingDir is applied on arrival.
        targetX = (short) x;
        targetY = (short) y;
        pendingDir = (byte) direction;
        hasTarget = true;

    }

    /**
     * Stats 19 and 23, plus the strength of the first eight members, plus strengthBonus and
     * strengthGain of each equipment piece; the equipment part is also kept in attackBonus.
     * Example: stats 10 + 5, members 3, equipment 2 + 1 gives 21 with attackBonus 3.
     */
    public final int sumAttack() {
        int base = statValues[19] + statValues[23];

        int b = 0;
        // 最多检查 8 个
        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null)
                b += members[idx].strength;
        }
        int total = base + b;

        attackBonus = 0;
        if (equipment != null) {
            for (int idx = 0; idx < equipment.length; idx++) {
                if (equipment[idx] != null) {
                    attackBonus += equipment[idx].strengthBonus;
                    attackBonus += equipment[idx].strengthGain;
                }
            }
        }
        return total + attackBonus;

    }

    /**
     * Stats 20 and 24, plus member agility, plus equipment aptitudeBonus and aptitudeGain; the
     * equipment part is stored in defenseBonus.
     */
    public final int sumDefense() {
        int base = statValues[20] + statValues[24];
        int b = 0;
        for (int idx = 0; members != null && idx < 8; idx++)
            if (members[idx] != null)
                b += members[idx].agility;
        int total = base + b;

        defenseBonus = 0;
        if (equipment != null) {
            for (int idx = 0; idx < equipment.length; idx++) {
                if (equipment[idx] != null) {
                    defenseBonus += equipment[idx].aptitudeBonus;
                    defenseBonus += equipment[idx].aptitudeGain;
                }

            }
        }

        return total + defenseBonus;
    }

    /**
     * Stats 21 and 25 plus member stamina; no equipment is added and no bonus field is touched.
     */
    public final int sumSpeed() {
        int base = statValues[21] + statValues[25];
        int b = 0;
        for (int idx = 0; members != null && idx < 8; idx++)
            if (members[idx] != null)
                b += members[idx].stamina;
        return base + b;
    }

    /**
     * Stats 22 and 26 plus member intellect; no equipment part.
     */
    public final int sumLuck() {
        int base = statValues[22] + statValues[26];
        int b = 0;

        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null)
                b += members[idx].intellect;
        }
        return base + b;
    }

    /**
     * Loads the EquipData tables on first use. It then adds stat 7, the full sumAttack (which also
     * refreshes attackBonus) and each member's attack, plus upgradeBonus() for members whose table
     * row at id - 1 has type 1, so ids are 1-based.
     */
    public final int sumWeight() {
        if (EquipData.equipTable == null) {
            EquipData.loadTables();
        }
        int base = statValues[7] + sumAttack();
        int b = 0;

        for (int l = 0; members != null && l < 8; l++) {
            if (members[l] != null) {
                if (EquipData.equipTable[members[l].id - 1][0] == 1) {
                    b += members[l].upgradeBonus() + members[l].attack;
                } else {
                    b += members[l].attack;
                }
            }
        }
        return base + b;
    }

    /**
     * Stat 8 plus twice sumDefense, then each member's defense, with upgradeBonus() added for
     * table type 2. Example: stat 40, sumDefense 15, member defense 6 gives 76.
     */
    public final int sumCarry() {
        if (EquipData.equipTable == null) {
            EquipData.loadTables();
        }
        int base = statValues[8] + sumDefense() * 2;
        int b = 0;
        for (int k = 0; members != null && k < 8; k++) {
            if (members[k] != null) {
                if (EquipData.equipTable[members[k].id - 1][0] == 2) {
                    b += members[k].upgradeBonus() + members[k].defense;
                } else {
                    b += members[k].defense;
                }
            }
        }

        return base + b;
    }

    /**
     * Stats 9 and 15 plus each member's speed; no equipment part.
     */
    public final int sumHealth() {
        int base = statValues[9] + statValues[15];
        int b = 0;
        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null)
                b += members[idx].speed;
        }
        return base + b;
    }

    /**
     * Stats 10 and 16, plus member dodge, plus equipment evasionBonus and evasionGain; the
     * equipment part is stored in healthBonus.
     */
    public final int sumSkill() {
        int base = statValues[10] + statValues[16];
        int b = 0;
        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null) {
                b += members[idx].dodge;
            }
        }
        int total = base + b;
        healthBonus = 0;
        if (equipment != null) {
            for (int idx = 0; idx < equipment.length; idx++) {
                if (equipment[idx] != null) {
                    healthBonus += equipment[idx].evasionBonus;
                    healthBonus += equipment[idx].evasionGain;
                }

            }
        }
        return total + healthBonus;
    }

    /**
     * Stat 4 plus five times sumSpeed, plus member hp and equipment hp bonuses (stored in
     * speedBonus). Example: 50 + 5 × 12 + 8 + 0 = 118.
     */
    public final int sumMagic() {
        int base = statValues[4] + sumSpeed() * 5;

        int b = 0;

        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null) {
                b += members[idx].hp;
            }
        }
        int total = base + b;
        speedBonus = 0;
        if (equipment != null) {
            for (int idx = 0; idx < equipment.length; idx++) {
                if (equipment[idx] != null) {
                    speedBonus += equipment[idx].hpBonus;
                    speedBonus += equipment[idx].hpGain;
                }

            }
        }
        return total + speedBonus;
    }

    /**
     * Stat 6 plus five times sumLuck, plus member mp and equipment mp bonuses, the latter stored
     * in luckBonus.
     */
    public final int sumCharisma() {
        int base = statValues[6] + sumLuck() * 5;

        int b = 0;

        for (int idx = 0; members != null && idx < 8; idx++) {
            if (members[idx] != null) {
                b += members[idx].mp;
            }
        }
        int total = base + b;
        luckBonus = 0;
        if (equipment != null) {
            for (int idx = 0; idx < equipment.length; idx++) {
                if (equipment[idx] != null) {
                    luckBonus += equipment[idx].mpBonus;
                    luckBonus += equipment[idx].mpGain;
                }

            }
        }
        return total + luckBonus;
    }

    /**
     * Blocked if any box group leaves the map, touches a colliding tile or overlaps a sprite.
     * Auto-walking walkers test the stage sprites with themselves passed in; others test against
     * the party roles array.
     */
    private boolean isBlocked(short box[]) {  //判断是否碰到障碍物
        for (int i = 0; i < box.length; i += CHUNK_SIZE) {
            if (box[i] < 0 || box[i] + box[i + 2] > GameCanvas.instance.stageScreen.mapWidth || box[i + 1] < 0
                    || box[i + 1] + box[i + 3] > GameCanvas.instance.stageScreen.mapHeight)
                return true;
        }

        if (GameCanvas.instance.stageScreen.tileMap.collides(box)) {
            return true;
        }
        if (GameCanvas.instance.stageScreen.sprites != null) {

            if (autoWalking) {
                if (GameCanvas.instance.stageScreen.sprites.collidesWith(box, this, 1))
                    return true;
            } else if (GameCanvas.instance.stageScreen.sprites
                    .collides(box, GameData.roles, 1))
                return true;


        }
        return false;
    }

    // 判断是否越界
    private static boolean isOutOfBounds(short box[]) {
        // Only the map-edge part of isBlocked; a box ending exactly on the far edge (x + width ==
        // mapWidth) still fits.
        for (int i = 0; i < box.length; i += CHUNK_SIZE) {
            if (box[i] < 0 || box[i] + box[i + 2] > GameCanvas.instance.stageScreen.mapWidth || box[i + 1] < 0
                    || box[i + 1] + box[i + 3] > GameCanvas.instance.stageScreen.mapHeight)
                return true;
        }

        return false;
    }

    /**
     * Does nothing unless flying is allowed and this walker is not already flying. The flags are
     * set on this walker, while sprite, speed, position and facing change on the party leader.
     */
    public final void takeOff(boolean passObstacles, boolean ignoreEvents, short posX, short posY, byte d) {
        if (!GameData.allowFly) {
            return;
        }
        if (flying)
            return;

        flying = true;
        if (passObstacles) {
            passesObstacles = true;
        } else {
            passesObstacles = false;
        }
        if (ignoreEvents) {
            ignoresEvents = true;
        } else {
            ignoresEvents = false;
        }

        // Debug builds always fly through obstacles and events.
        if (Config.debug) {
            passesObstacles = true;
            ignoresEvents = true;
        }

        GameData.syncRoleState(GameData.roles);
        // Scene 1 uses the small flying body; both bodies fly at step size 4.
        if (GameData.currentScene == 1) {
            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleSmallFlyBody);
            GameData.roles[GameData.leaderIndex].stepSize = 4;

        } else {
            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleFlyBody);
            GameData.roles[GameData.leaderIndex].stepSize = 4;

        }
        if (GameCanvas.instance.height <= 208)
            GameData.roles[GameData.leaderIndex].stepSize++;

        GameData.roles[GameData.leaderIndex].setPosition(posX, posY);
        GameData.roles[GameData.leaderIndex].setDirection(d);
        GameData.roles[GameData.leaderIndex].setFrame(0);
        // Followers are hidden while flying; land shows them again outside scene 1.
        for (int index = 0; index < GameData.roles.length; index++) {
            if (index != GameData.leaderIndex)
                GameData.roles[index].visible = false;
        }

        // The leader moves from the stage sprites to the overlay sprites; land reverses this under
        // the same condition.
        if (Config.alowDebug || (GameData.unlocked && GameData.currentScene == 1)) {
            if (GameCanvas.instance.stageScreen.sprites != null)
                GameCanvas.instance.stageScreen.sprites.removeActor(GameData.roles[GameData.leaderIndex]);
            if (GameCanvas.instance.stageScreen.overlaySprites != null)
                GameCanvas.instance.stageScreen.overlaySprites.add(GameData.roles[GameData.leaderIndex]);

        }
        // Forces a collection and blocks the calling thread for 300 ms after the switch.
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * Refuses to land, staying in flight, while this walker's type-1 bounds are blocked at the
     * current spot.
     */
    public final void land(short x, short y, byte dir) {
        if (!GameData.allowFly) {
            return;
        }
        short box[] = getFrameBounds(1);
        if (box != null && isBlocked(box))
            return;


        passesObstacles = false;
        ignoresEvents = false;
        flying = false;

        // Outside scene 1 the followers reappear at the leader's position before the leader moves
        // to (x, y).
        if (GameData.currentScene == 1) {
            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleSmallBody);
            GameData.roles[GameData.leaderIndex].stepSize = 3;

        } else {
            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleBodies[delay - 1]);
            GameData.roles[GameData.leaderIndex].stepSize = 3;
            for (int i = 0; i < GameData.roles.length; i++) {
                if (i != GameData.leaderIndex) {
                    GameData.roles[i].setPosition(GameData.roles[GameData.leaderIndex].x,
                            GameData.roles[GameData.leaderIndex].y);
                    GameData.roles[i].visible = true;
                }

            }

        }
        if (GameCanvas.instance.height <= 208)
            GameData.roles[GameData.leaderIndex].stepSize++;

        GameData.roles[GameData.leaderIndex].setPosition(x, y);
        GameData.roles[GameData.leaderIndex].setDirection(dir);
        GameData.roles[GameData.leaderIndex].setFrame(0);
        if (Config.alowDebug || (GameData.unlocked && GameData.currentScene == 1)) {

            if (GameCanvas.instance.stageScreen.overlaySprites != null)
                GameCanvas.instance.stageScreen.overlaySprites.remove(GameData.roles[GameData.leaderIndex]);
            if (GameCanvas.instance.stageScreen.sprites != null)
                GameCanvas.instance.stageScreen.sprites.addActor(GameData.roles[GameData.leaderIndex]);

        }
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (InterruptedException interruptedexception) {
            interruptedexception.printStackTrace();
        }
    }


    //构建跟随轨迹
    public final void buildTrail() {
        // Fills a fresh trail as if the leader had walked straight along its facing: entry 0 is
        // the current spot, and each later entry is stepSize further back. Example: three roles,
        // followSteps 4, x 50, y 80, facing 0, stepSize 3 gives 9 entries (50,80), (50,77),
        // (50,74) and so on.
        trailPoints = (short[][]) null;

        // followSteps is refreshed for the current step size before the length is computed, one
        // run of followSteps per follower.
        GameData.computeFollowSteps(stepSize);
        trailPoints = new short[(GameData.roles.length - 1) * GameData.followSteps + 1][3];
        trailPoints[0][0] = x;
        trailPoints[0][1] = y;
        trailPoints[0][2] = direction;
        for (int idx = 1; idx < trailPoints.length; idx++) {
            trailPoints[idx][0] = trailPoints[idx - 1][0];
            trailPoints[idx][1] = trailPoints[idx - 1][1];
            trailPoints[idx][2] = trailPoints[idx - 1][2];

            switch (direction) {
                case 0: // '\0'
                    trailPoints[idx][1] = (short) (trailPoints[idx - 1][1] - stepSize);
                    break;
                case 1: // '\001'
                    trailPoints[idx][1] = (short) (trailPoints[idx - 1][1] + stepSize);
                    break;
                case 2: // '\002'
                    trailPoints[idx][0] = (short) (trailPoints[idx - 1][0] + stepSize);
                    break;
                case 3: // '\003'
                    trailPoints[idx][0] = (short) (trailPoints[idx - 1][0] - stepSize);
                    break;

            }
        }

    }

    //重构跟随轨迹
    public final void resetFollowPath() {
        // Rebuilds the trail at the length for the current stepSize, keeping only entry 0 from the
        // old trail, which must exist. Each later entry takes the current facing and the walker's
        // x (or y) on the cross axis, and steps stepSize back from the previous entry on the main
        // axis.
        GameData.computeFollowSteps(stepSize);
        short newrec[][] = new short[(GameData.roles.length - 1) * GameData.followSteps + 1][3];
        newrec[0][0] = trailPoints[0][0];
        newrec[0][1] = trailPoints[0][1];
        newrec[0][2] = trailPoints[0][2];
        for (int idx = 1; idx < newrec.length; idx++) {
            newrec[idx][0] = x;
            newrec[idx][1] = y;
            newrec[idx][2] = direction;
            switch (direction) {
                case 0: // '\0'
                    newrec[idx][1] = (short) (newrec[idx - 1][1] - stepSize);
                    break;
                case 1: // '\001'
                    newrec[idx][1] = (short) (newrec[idx - 1][1] + stepSize);
                    break;
                case 2: // '\002'
                    newrec[idx][0] = (short) (newrec[idx - 1][0] + stepSize);
                    break;
                case 3: // '\003'
                    newrec[idx][0] = (short) (newrec[idx - 1][0] - stepSize);
                    break;
            }
        }

        trailPoints = (short[][]) null;
        trailPoints = newrec;
    }

    // 未到末帧时停止播放；到末帧后按剩余次数从头重播
    public final void advanceFrame() {

        // Props only: steps without looping until the last frame of the action, then restarts or
        // finishes. With ranks 3 the action plays three times; with 0 or 1 it plays once, after
        // which playingAction clears and the event script advances.
        if (kind == TYPE_PROP) {
            if (sprite.frame < sprite.getFrameCount(sprite.action) - 1) {
                sprite.nextFrame(false);
                return;
            }

            if (ranks <= 1) {
                playingAction = false;
                GameCanvas.instance.stageScreen.eventScript.advance(2);
                return;
            }
            ranks--;
            sprite.setFrame(0);
        }
    }

    //位置跟随
    private void shiftTrail() {
        // Pushes every entry one slot back, dropping the oldest, records the current spot at 0 and
        // repositions followers; does nothing before buildTrail.
        if (trailPoints != null) {
            for (int idx = trailPoints.length - 1; idx > 0; idx--) {
                trailPoints[idx][0] = trailPoints[idx - 1][0];
                trailPoints[idx][1] = trailPoints[idx - 1][1];
                trailPoints[idx][2] = trailPoints[idx - 1][2];
            }

            trailPoints[0][0] = x;
            trailPoints[0][1] = y;
            trailPoints[0][2] = direction;
            GameData.arrangeFollowers();
        }
    }

    //获取碰撞盒
    public final short[] getMoveBox() {
        // Unlike moveStep's thin strip, this is a full-size copy of the first type-1 bound,
        // shifted one box length ahead. Example: {10, 20, 16, 8} facing 0 gives {10, 28, 16, 8}.
        // Returns null with no bounds or a direction outside 0 to 3.
        short[] moveBox = null;

        short box[];
        if ((box = getFrameBounds(1)) != null) {
            switch (direction) {
                default:
                    break;

                case 0: // '\0'
                    moveBox = new short[] { box[0], (short) (box[1] + box[3]),
                            box[2], (short) (box[3] + 0) };
                    break;

                case 1: // '\001'
                    moveBox = new short[] { box[0],
                            (short) (box[1] - box[3] - 0), box[2],
                            (short) (box[3] + 0) };
                    break;

                case 2: // '\002'
                    moveBox = new short[] { (short) (box[0] - box[2] - 0),
                            box[1], (short) (box[2] + 0), box[3] };
                    break;

                case 3: // '\003'
                    moveBox = new short[] { (short) (box[0] + box[2]), box[1],
                            (short) (box[2] + 0), box[3] };
                    break;
            }
        }
        return moveBox;
    }

    // 开启自动寻路
    public final void enableAutoPilot() {
        // autoPilot is the permission; autoWalking is the running flag that updateAutoMove and
        // isBlocked read.
        if (autoPilot)
            if (!autoWalking) {
                autoWalking = true;

            }
    }

    //关闭自动寻路
    public final void disableAutoPilot() {
        autoWalking = false;
    }

    //自动移动 每隔一段时间随机换方向
    public final void updateAutoMove() {
        // Each call takes one moveStep. The first call starts the clock; once more than idleLimit
        // ms (10000 by default) pass, the clock restarts and a random direction is set.
        if (autoPilot)
            if (autoWalking) {

                if (idleSince == 0L)
                    idleSince = System.currentTimeMillis();
                if (System.currentTimeMillis() - idleSince > idleLimit) {
                    idleSince = System.currentTimeMillis();

                    setDirection(Math.abs(GameCanvas.random.nextInt()) / 0x1fffffff);
                }
                moveStep();
            }
    }

    //寻找绕开障碍的方向
    private short[] findEscapeVector() {
        // Tests the first group of moveBox shifted 3 pixels sideways: for horizontal movement down
        // (+y) first, then up; for vertical movement right first, then left. Returns the unit
        // slide vector of the first free probe, or null. The probe offset stays 3 even when
        // stepSize is 4 or 5.
        if (direction == 2 || direction == 3) {
            short[] leftProbe = {
                    moveBox[0],
                    (short) (moveBox[1] + 3),
                    moveBox[2],
                    moveBox[3]
            };
            short[] rightProbe = {
                    moveBox[0],
                    (short) (moveBox[1] - 3),
                    moveBox[2],
                    moveBox[3]
            };

            if (!isBlocked(leftProbe)) {
                // 下方可行
                return new short[]{0, 1};
            } else if (!isBlocked(rightProbe)) {
                // 上方可行
                return new short[]{0, -1};
            }

        } else if (direction == 1 || direction == 0) {
            short[] upProbe = {
                    (short)(moveBox[0] + 3),
                    moveBox[1],
                    moveBox[2],
                    moveBox[3]
            };

            short[] downProbe = {
                    (short)(moveBox[0] - 3),
                    moveBox[1],
                    moveBox[2],
                    moveBox[3]
            };

            if (!isBlocked(upProbe)) {
                // 右方可行
                return new short[]{1, 0};
            } else if (!isBlocked(downProbe)) {
                // 左方可行
                return new short[]{-1, 0};
            }
        }
        return null;
    }


    /**
     * Returns the baseBox array itself, so a caller that changes it changes this walker's bounds.
     */
    public final short[] getBounds() {
        return baseBox;
    }

    // 闪避率（百分比），即身法值（含梯云纵加成）
    public final int dodgeRate() {
        // Also refreshes healthBonus through sumSkill.
        return sumSkill();
    }

    // 入队时复位：清除位移偏移和移动目标，停在第0帧
    public final void resetPosition() {
        // setFrame only affects props, so an image walker just loses its offsets and target.
        offsetX = 0;
        offsetY = 0;
        hasTarget = false;
        setFrame(0);
    }
}
