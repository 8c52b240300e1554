/*
 * Runs one turn-based battle between a party of Walker heroes and a group of Walker enemies that
 * is either preset or rolled at random. loadBattle, which startLoadThread runs on a new thread,
 * reads positions, enemy data and images from text resources, builds turnOrder sorted by a speed
 * key, and leaves mode at 1 for command input. Each painted frame can call tickAction, which
 * counts actionTick up to 25 and then calls nextTurn. nextTurn walks turnOrder, loads the acting
 * script and switches mode to 2 (hero acts) or 3 (enemy acts), and the draw methods apply damage
 * on scripted ticks. When one side's HP total reaches zero, finishVictory or finishDefeat fills
 * resultLines and sets mode 4 or 5.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Target and actor ids share one byte space: values below 10 are hero indexes, and values of 10 or
 * more are an enemy index plus 10, so 12 names enemies[2]. turnOrder, the heroes' targets arrays
 * and buildTargets all use this encoding, and any code that reads a target must subtract 10 before
 * indexing enemies.
 */
public final class BattleScreen {
    /**
     * stepHero and stepEnemy are the two values tickAction accepts in stepType; with any other
     * value tickAction returns without advancing the tick counter.
     */
    private static byte stepHero = 1;
    private static byte stepEnemy = 2;
    /**
     * Set once the current action's damage or effect has been applied, so the draw methods, which
     * run on every frame, do not apply it again while actionTick stays on the same value; nextTurn
     * clears it before each action.
     */
    public boolean attackDone;
    /**
     * Kind of the current enemy action: 0 is a plain attack using attackScript and 1 is a skill
     * given by skillId. nextTurn picks it, and loadEnemyAction and drawEnemyAction branch on it.
     */
    public byte actionKind;
    public Image background;
    /**
     * Enemy positions read from the battle position resource for the final enemy count. They are
     * indexed like enemies, and drawing and targeting read them directly, so they need an entry
     * for every enemy.
     */
    public short[] enemyX = null;
    public short[] enemyY = null;
    public Animation[] backEffects;
    public Animation actionEffect;
    public byte[] heroIndices;
    /**
     * Rows parsed from the action script. actSteps rows are [tick, pose, frame, xPercent, xOffset,
     * yPercent, yOffset] for the acting hero; effectSteps rows are [tick, frame, xPercent,
     * xOffset, yPercent, yOffset] for actionEffect; headNums rows start with the tick on which
     * damage numbers show, followed by their vertical offset.
     */
    public byte[][] actSteps;
    public byte[][] effectSteps;
    public byte[][] headNums;
    /**
     * Ticks of the hero action on which the hit enemies flash or shake; drawHeroAction compares
     * each entry with actionTick.
     */
    public byte[] damageFlashFrames;
    /**
     * Tick counter of the running action. nextTurn and the begin-step methods reset it to 0 and
     * tickAction raises it, and every script table above is keyed on it.
     */
    public int actionTick;
    /**
     * Script section used for plain enemy attacks; loadBattle reads it once when it was not
     * preset, and loadEnemyAction reuses it.
     */
    public String attackScript;
    public ScrollText overlay;
    public boolean overlayShown;
    public boolean scriptedBattle;
    public Image fingerImage;
    public ActionPanel skillPanel;
    public Image menuWords;
    public short menuWordWidth;
    public short menuWordHeight;
    public Image menuBack;
    public short menuBackCell;
    public short menuHeight;
    public Image whiteNumber;
    public Image redNumber;
    public int numberOffsetX = 6;
    public int numberOffsetY = 7;
    public Image[] heroImages;
    public Image[] heroImagesGray;
    public short statBarWidth = 48;
    public Timer flashTimer;
    public String[] resultLines;
    /**
     * activeOrder lists hero indexes in the order they appear in the sorted turnOrder, and
     * activeIndex points into it to choose which hero currently takes commands in the menu.
     */
    public byte activeIndex;
    public byte[] activeOrder;
    public boolean skillHit = false;
    public Image scrollBack;
    public int scrollOffset;
    /**
     * Highlighted cell of the five-way action menu, 0 to 4. drawActionMenu maps each value to one
     * position around the menu center and also uses it as the frame of the word strip.
     */
    public byte actionState;
    public boolean missed = false;
    public boolean autoRound;
    /**
     * Index into resultLines of the line shown in the title bar during modes 4 and 5.
     */
    public short resultIndex;
    public byte[] enemyTypes;
    /**
     * heroTarget is the hero that an enemy action hits; enemyTarget holds the index of the enemy
     * acting in the current enemy turn.
     */
    public byte heroTarget;
    public byte enemyTarget;
    /**
     * Position in turnOrder of the entry that acts next. Every finished or skipped step increments
     * it, and once it passes the end nextTurn hands over to advanceTurn, which resets it to 0.
     */
    public byte turnIndex;
    public short[] heroX;
    public short[] heroY;
    public Walker[] heroes;
    public Image[] enemyFlashImages;
    public boolean flashing;
    public boolean deathFxStarted;
    /**
     * One row per combatant, [id, key]: id uses the shared encoding (hero index, or 10 plus the
     * enemy index) and key is the speed value sortByColumn orders by, highest first.
     */
    public short[][] turnOrder;

    /**
     * Battle state that paint switches on: 1 command menu, 2 hero action, 3 enemy action, 4
     * victory results, 5 defeat results.
     */
    public byte mode;
    /**
     * 0 while the loading screen is shown; paint moves it to 1 and sets loaded once
     * GameData.drawLoading reports completion.
     */
    public byte phase;
    public boolean loaded = false;
    public byte enemyCount = 0;
    /**
     * Index of the hero acting in mode 2, or taking commands in mode 1.
     */
    public byte actorIndex;
    public boolean autoBattle;


    /**
     * Vertical bob of the target pointer, switched between 0 and 3 pixels every second frame by
     * toggleBlink.
     */
    public byte blinkOffset;
    public short itemIndex;
    public ActionPanel itemPanel;

    public byte skillIndex;
    /**
     * Sub-screen of the command menu read by drawMenuPanel: 0 action choice, 1 attack target, 2
     * skill list, 3 skill target, 4 item list, 5 item target.
     */
    public byte menuType;
    /**
     * Battle-usable inventory rows copied from GameData.items by buildItemList. Column 0 is the
     * item id (1-based into the item tables) and column 1 is its count; the field is null rather
     * than empty when nothing qualifies.
     */
    public short[][] itemList;
    public byte skillId;
    public Walker[] enemies;
    /**
     * stepPending tells tickAction to count ticks for the current action; stepType says whether
     * that action belongs to a hero or to an enemy.
     */
    private boolean stepPending;
    private byte stepType;
    /**
     * Color passed to the title bar; drawMenuPanel sets it again on every call before drawing
     * text.
     */
    public int textColor = 0xFF0000;


    /**
     * Reports ready as soon as either a preset enemy list or a random enemy pool exists; with both
     * null, loadBattle would have no enemies to pick from.
     */
    public boolean isBattleReady() {
        if (this.enemyTypes == null && GameData.enemies == null) {
            return false;
        }
        return true;
    }


    /**
     * Creates an anonymous Runnable whose instance initializer builds and starts a Thread over
     * itself, so the load runs off the calling thread. The boolean result of loadBattle is
     * dropped, and progress reaches the screen only through GameData.progressTarget.
     */
    public void startLoadThread() {
        new Runnable() {
            public Thread thread = null;


            {
                this.thread = new Thread(this);
                this.thread.start();
            }


            public void run() {
                loadBattle();
                // When Config.moreSleep is set, the worker waits a further 200 ms after loading
                // before the thread ends.
                if (Config.moreSleep) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }


    /**
     * Loads everything a battle needs in a fixed order (background, positions, enemies, hero
     * images and skills, turn order, items) and raises GameData.progressTarget through 20, 30, 50,
     * 70, 90 and 100 along the way. heroes must be set before the call. It returns false when an
     * enemy section is missing from the enemy resource or when any exception is thrown; fields set
     * before that point keep their new values.
     */
    public boolean loadBattle() {
        try {
            // A garbage-collection request and a 300 ms pause come before the first image load, so
            // that unreferenced images from the previous screen can be collected before new ones
            // are allocated.
            System.gc();


            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            GameData.progressTarget = 20;


            // battleBacks holds [path, x, y], and drawBackground later parses entries 1 and 2 as
            // the draw position. Paths ending in .png or .gf go through ImageLoader; any other
            // extension is loaded as a map image.
            if (GameData.battleBacks != null) {
                if (GameData.battleBacks[0].toLowerCase().endsWith(".png") ||
                        GameData.battleBacks[0].toLowerCase().endsWith(".gf")) {
                    this.background = ImageLoader.load(GameData.battleBacks[0], 1);
                } else
                    this.background = AssetUtils.loadMapImage(GameData.battleBacks[0]);
            }


            // Each non-null bgAnimations row is [path, x, y]; null rows leave null slots in
            // backEffects, which drawBackground skips.
            if (GameData.bgAnimations != null) {
                this.backEffects = new Animation[GameData.bgAnimations.length];


                for (int i = 0; i < GameData.bgAnimations.length; ++i) {
                    if (GameData.bgAnimations[i] != null) {
                        this.backEffects[i] = new Animation();
                        this.backEffects[i].load(GameData.bgAnimations[i][0], 1);
                        this.backEffects[i].setPosition(Integer.parseInt(GameData.bgAnimations[i][1]),
                                Integer.parseInt(GameData.bgAnimations[i][2]));
                        this.backEffects[i].visible = true;
                    }
                }
            }


            // A null or empty bgImage path leaves scrollBack null, and paint then skips the
            // scrolling layer.
            if (GameData.bgImage != null && !GameData.bgImage.equals(""))
                this.scrollBack = ImageLoader.load(GameData.bgImage, 1);


            // The pointer image loaded here is what drawMenuPanel draws above the selected
            // targets.
            GameData.progressTarget = 30;
            this.fingerImage = ImageLoader.load("/battle/finger.gf", 1);
            // The position resource is split into a team block and an enemy block, and each block
            // holds amountN sections chosen by how many units stand on that side.
            String posText = AssetUtils.readTextFile("/bin/battlepos.bin");
            String teamSection = AssetUtils.extractSection(posText, "team:", "teamEnd");
            String enemySection = AssetUtils.extractSection(posText, "enemy:", "enemyEnd");
            this.heroX = new short[this.heroes.length];
            this.heroY = new short[this.heroes.length];
            this.heroIndices = null;


            String amountSection;
            // A single hero reads one x and y into the arrays made above and gets draw order {0};
            // two to four heroes replace those arrays with parsed lists and also read a drawOrder
            // list. Any other party size leaves heroIndices null.
            if (this.heroes.length == 1) {
                amountSection = AssetUtils.extractSection(teamSection, "amount1:", "amount1End");
                this.heroX[0] = AssetUtils.getConfigShort(amountSection, "x");
                this.heroY[0] = AssetUtils.getConfigShort(amountSection, "y");
                this.heroIndices = new byte[]{0};
            } else if (this.heroes.length == 2) {
                amountSection = AssetUtils.extractSection(teamSection, "amount2:", "amount2End");
                this.heroX = AssetUtils.getConfigShorts(amountSection, "x");
                this.heroY = AssetUtils.getConfigShorts(amountSection, "y");
                this.heroIndices = AssetUtils.getConfigBytes(amountSection, "drawOrder");
            } else if (this.heroes.length == 3) {
                amountSection = AssetUtils.extractSection(teamSection, "amount3:", "amount3End");
                this.heroX = AssetUtils.getConfigShorts(amountSection, "x");
                this.heroY = AssetUtils.getConfigShorts(amountSection, "y");
                this.heroIndices = AssetUtils.getConfigBytes(amountSection, "drawOrder");
            } else if (this.heroes.length == 4) {
                amountSection = AssetUtils.extractSection(teamSection, "amount4:", "amount4End");
                this.heroX = AssetUtils.getConfigShorts(amountSection, "x");
                this.heroY = AssetUtils.getConfigShorts(amountSection, "y");
                this.heroIndices = AssetUtils.getConfigBytes(amountSection, "drawOrder");
            }


            // Without preset enemyTypes both the count and the kinds are rolled; a preset list
            // fixes both and skips all randomness here.
            if (this.enemyTypes == null) {
                int roll;
                // roll is 0 to 100, since the largest int divided by 21474836 is 100. Above 90
                // uses the full GameData.enemyCount, 71 to 90 one fewer, 41 to 70 two fewer, and
                // 40 or below a single enemy; a reduction applies only when the count exceeds the
                // amount removed. Example: enemyCount 4 gives 3 enemies on roll 75, 2 on roll 50
                // and 1 on roll 20.
                if ((roll = Math.abs(GameCanvas.random.nextInt()) / 21474836) > 90) {
                    this.enemyCount = GameData.enemyCount;
                } else if (roll > 70) {
                    if (GameData.enemyCount > 1) {
                        this.enemyCount = (byte) (GameData.enemyCount - 1);
                    } else {
                        this.enemyCount = GameData.enemyCount;
                    }
                } else if (roll > 40) {
                    if (GameData.enemyCount > 2) {
                        this.enemyCount = (byte) (GameData.enemyCount - 2);
                    } else {
                        this.enemyCount = GameData.enemyCount;
                    }
                } else {
                    this.enemyCount = 1;
                }


                this.enemyTypes = new byte[this.enemyCount];
                byte[] pool = null;
                // The flying pool replaces the normal one only when the leader's role is flying
                // and either the global flying flag is set or the leader's stat 0 is at least 60;
                // a null flying pool falls back to GameData.enemies.
                if (GameData.roles[GameData.leaderIndex].flying &&
                        (GameData.flying ||
                                GameData.roles[GameData.leaderIndex].statValues[0] >= 60)) {
                    pool = GameData.flyEnemies;
                }


                if (pool == null) {
                    pool = GameData.enemies;
                }


                // Each slot draws on its own, so the same type can appear more than once. bucket
                // splits the non-negative int range into pool.length equal parts and the quotient
                // selects the pool entry; with 4 types bucket is 536870911, and a random value of
                // 1200000000 picks pool[2].
                for (int i = 0; i < this.enemyCount; i++) {
                    int bucket = Integer.MAX_VALUE / pool.length;
                    byte type = pool[Math.abs(GameCanvas.random.nextInt()) / bucket];
                    this.enemyTypes[i] = type;
                }
            } else {
                this.enemyCount = (byte) this.enemyTypes.length;
            }


            // Enemy positions come from the amountN section that matches the final enemy count, 1
            // to 4.
            if (this.enemyCount == 1) {
                amountSection = AssetUtils.extractSection(enemySection, "amount1:", "amount1End");
                this.enemyX = AssetUtils.getConfigShorts(amountSection, "x");
                this.enemyY = AssetUtils.getConfigShorts(amountSection, "y");
            } else if (this.enemyCount == 2) {
                amountSection = AssetUtils.extractSection(enemySection, "amount2:", "amount2End");
                this.enemyX = AssetUtils.getConfigShorts(amountSection, "x");
                this.enemyY = AssetUtils.getConfigShorts(amountSection, "y");
            } else if (this.enemyCount == 3) {
                amountSection = AssetUtils.extractSection(enemySection, "amount3:", "amount3End");
                this.enemyX = AssetUtils.getConfigShorts(amountSection, "x");
                this.enemyY = AssetUtils.getConfigShorts(amountSection, "y");
            } else if (this.enemyCount == 4) {
                amountSection = AssetUtils.extractSection(enemySection, "amount4:", "amount4End");
                this.enemyX = AssetUtils.getConfigShorts(amountSection, "x");
                this.enemyY = AssetUtils.getConfigShorts(amountSection, "y");
            }


            // The enemy resource is read once here and supplies the plain attack script, the name
            // list and every enemy section.
            String enemyText = AssetUtils.readTextFile("/bin/enemy.bin");
            if (this.attackScript == null) {
                this.attackScript = AssetUtils.extractSection(enemyText, "attack:", "attackEnd");
            }


            // Names are listed in type order, so enemy type t reads enemyNames[t - 1].
            String[] enemyNames = AssetUtils.readSectionValues(enemyText, "enemyName:", "end", "=");
            this.enemies = new Walker[this.enemyCount];
            if (Config.useEnemyFlash) {
                this.enemyFlashImages = new Image[this.enemyCount];
            }


            GameData.progressTarget = 50;


            for (int i = 0; i < this.enemyTypes.length; ++i) {
                this.enemies[i] = null;


                String section;
                // Each chosen type needs its own section bounded by enemy<type>: and
                // enemy<type>End; a missing one ends the load with false, after the earlier
                // enemies were already built.
                if ((section = AssetUtils.extractSection(enemyText, "enemy" + this.enemyTypes[i] + ":", "enemy" + this.enemyTypes[i] + "End")) == null) {
                    return false;
                }


                int[] data = AssetUtils.readSectionInts(section, "data:", "dataEnd", "=");
                String imagePath = AssetUtils.getConfigValue(section, "img");


                // The image path is kept in subtitle so that later enemies sharing the same
                // picture can reuse its flash image.
                this.enemies[i] = new Walker(ImageLoader.load(imagePath, 1));
                this.enemies[i].subtitle = imagePath;


                // Flash images are shared between enemies with the same image path: the inner loop
                // copies the flash image of any earlier match, the last match winning, and a new
                // recolored image is decoded from the raw bytes only while this slot is still
                // null.
                if (Config.useEnemyFlash) {
                    for (int j = 0; j < i; ++j) {
                        if (this.enemies[i].subtitle.equals(this.enemies[j].subtitle)) {
                            if (Config.debug) {
                                System.out.println(i + "\u91cd\u7528" + j + "\u7684\u95ea\u5149\u56fe");
                            }


                            this.enemyFlashImages[i] = this.enemyFlashImages[j];
                        }
                    }


                    if (this.enemyFlashImages[i] == null) {
                        if (Config.debug) {
                            System.out.println("\u5efa\u7acb\u654c\u4eba\u95ea\u5149\u56fe");
                        }


                        byte[] imageBytes = AssetUtils.readImageBytes(this.enemies[i].subtitle);
                        byte[] flashBytes;
                        // replaceColor can return null, in which case this enemy gets no flash
                        // image and drawHeroAction draws none for it.
                        if ((flashBytes = PngRecolor.replaceColor(imageBytes, null, 16711680)) != null) {
                            this.enemyFlashImages[i] = Image.createImage(flashBytes, 0, flashBytes.length);
                        }
                    }
                }


                // Stats start as a zero-filled array of ENEMY_STAT_COUNT entries with the parsed
                // data copied over the front, so entries the data line does not cover, such as the
                // effect and stun counters, begin at 0. A data line longer than that array makes
                // arraycopy throw, and the load returns false.
                this.enemies[i].battleStats = new int[Walker.ENEMY_STAT_COUNT];
                System.arraycopy(data, 0, this.enemies[i].battleStats, 0, data.length);


                // deployCount and reserveCount snapshot stats 0 and 2 so that damage numbers can
                // be drawn as the difference from this snapshot; nextTurn takes a fresh snapshot
                // before each action.
                this.enemies[i].deployCount = this.enemies[i].battleStats[0];
                this.enemies[i].reserveCount = this.enemies[i].battleStats[2];
                // Drop tables are parallel arrays: for each index j, dropItems[j] pairs with
                // dropItemRates[j] and dropItemRanks[j], and likewise for materials and equipment.
                // finishVictory accepts rate or rank arrays that are shorter than the id array.
                this.enemies[i].dropItems = AssetUtils.getConfigShorts(section, "item");
                this.enemies[i].dropItemRates = AssetUtils.getConfigShorts(section, "itemrnd");
                this.enemies[i].dropItemRates = AssetUtils.getConfigShorts(section, "itemrnd");
                this.enemies[i].dropItemRanks = AssetUtils.getConfigBytes(section, "itemtype");
                this.enemies[i].dropStuffs = AssetUtils.getConfigShorts(section, "stuff");
                this.enemies[i].dropStuffRates = AssetUtils.getConfigShorts(section, "stuffrnd");
                this.enemies[i].dropEquips = AssetUtils.getConfigShorts(section, "equip");
                this.enemies[i].dropEquipRates = AssetUtils.getConfigShorts(section, "equiprnd");
                this.enemies[i].dropEquipRanks = AssetUtils.getConfigBytes(section, "equiptype");
                this.enemies[i].dropQualityRates = AssetUtils.getConfigShorts(section, "rankrnd");
                this.enemies[i].skillTable = AssetUtils.readSectionByteRows(section, "skill:", "end", "=");
                this.enemies[i].label = enemyNames[this.enemyTypes[i] - 1];

                // Types listed in GameData.strongEnemies get stat 10 set to 1, which makes them
                // eligible for the variant roll below.
                if (AssetUtils.containsShort(GameData.strongEnemies, this.enemyTypes[i])) {
                    this.enemies[i].battleStats[10] = 1;
                }

                // Enhanceable enemies may roll into a stronger variant.
                if (this.enemies[i].battleStats[10] == 1 && !this.scriptedBattle) {
                    // level comes from the section's enhance list: entry 0 is the percentage added
                    // to boosted combat stats, and entries 1, 2 and 3 are the reward percentages
                    // for the rank 1, 2 and 3 variants. Each variant also raises the displayed
                    // level, stat 9, by 5, 10 or 20.
                    short[] level = AssetUtils.getConfigShorts(section, "enhance");
                    short typeRnd;
                    // typeRnd is 0 to 999. 800-834 and 835-869 are rank-1 variants boosting stat 4
                    // or stat 5, 905-939 is a rank-1 HP variant, 940-947, 956-963 and 972-979 are
                    // rank-2 variants, and 988-999 is the rank-3 variant; 0-799 and the gaps
                    // 870-904, 948-955, 964-971 and 980-987 leave the enemy unchanged. Example:
                    // typeRnd 810 doubles HP and, with level[0] 20, scales stat 4 to 120%.
                    if ((typeRnd = (short) Math.abs(GameCanvas.random.nextInt() % 1000)) >= 800 && typeRnd < 835) {
                        this.enemies[i].battleStats[9] += 5;
                        // HP is doubled and stat 1 copied from it, keeping current and maximum
                        // equal; stats 7 and 8 and every item and equipment drop rate are then
                        // scaled by level[1] percent, so exp 40 with level[1] 150 becomes 60.
                        this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 2;
                        this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                        this.enemies[i].battleStats[4] = this.enemies[i].battleStats[4] * (100 + level[0]) / 100;
                        this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[1] / 100;
                        this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[1] / 100;
                        for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                            this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[1] / 100);
                        }
                        for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                            this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[1] / 100);
                        }
                        this.enemies[i].label = "(\u653b\u51fb\u5f3a\u5316)" + this.enemies[i].label;
                        this.enemies[i].ranks = 1;
                    } else if (typeRnd >= 835 && typeRnd < 870) {
                        this.enemies[i].battleStats[9] += 5;
                        this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 2;
                        this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                        this.enemies[i].battleStats[5] = this.enemies[i].battleStats[5] * (100 + level[0]) / 100;
                        this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[1] / 100;
                        this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[1] / 100;
                        for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                            this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[1] / 100);
                        }
                        for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                            this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[1] / 100);
                        }
                        this.enemies[i].label = "(\u9632\u5fa1\u5f3a\u5316)" + this.enemies[i].label;
                        this.enemies[i].ranks = 1;
                    } else if (typeRnd >= 905 && typeRnd < 940) {
                        this.enemies[i].battleStats[9] += 5;
                        this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 2;
                        this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                        this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * (100 + level[0]) / 100;
                        this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                        this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[1] / 100;
                        this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[1] / 100;
                        for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                            this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[1] / 100);
                        }
                        for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                            this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[1] / 100);
                        }
                        this.enemies[i].label = "(\u751f\u547d\u5f3a\u5316)" + this.enemies[i].label;
                        this.enemies[i].ranks = 1;
                    } else if (typeRnd >= 940 && typeRnd < 948) {
                        this.enemies[i].battleStats[9] += 10;
                        this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 3;
                        this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                        this.enemies[i].battleStats[4] = this.enemies[i].battleStats[4] * (100 + level[0] * 2) / 100;
                        this.enemies[i].battleStats[5] = this.enemies[i].battleStats[5] * (100 + level[0] * 2) / 100;
                        this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[2] / 100;
                        this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[2] / 100;
                        for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                            this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[2] / 100);
                        }
                        for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                            this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[2] / 100);
                        }
                        this.enemies[i].label = "(\u7cbe\u82f1)" + this.enemies[i].label;
                        this.enemies[i].ranks = 2;
                    } else if (typeRnd < 948 || typeRnd >= 956) {
                        if (typeRnd >= 956 && typeRnd < 964) {
                            this.enemies[i].battleStats[9] += 10;
                            this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 3;
                            this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                            this.enemies[i].battleStats[4] = this.enemies[i].battleStats[4] * (100 + level[0] * 2) / 100;
                            this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * (100 + level[0] * 2) / 100;
                            this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                            this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[2] / 100;
                            this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[2] / 100;
                            for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                                this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[2] / 100);
                            }
                            for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                                this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[2] / 100);
                            }
                            this.enemies[i].label = "(\u7cbe\u82f1)" + this.enemies[i].label;
                            this.enemies[i].ranks = 2;
                        } else if (typeRnd < 964 || typeRnd >= 972) {
                            if (typeRnd >= 972 && typeRnd < 980) {
                                this.enemies[i].battleStats[9] += 10;
                                this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 3;
                                this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                                this.enemies[i].battleStats[5] = this.enemies[i].battleStats[5] * (100 + level[0] * 2) / 100;
                                this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * (100 + level[0] * 2) / 100;
                                this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                                this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[2] / 100;
                                this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[2] / 100;
                                for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                                    this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[2] / 100);
                                }
                                for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                                    this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[2] / 100);
                                }
                                this.enemies[i].label = "(\u7cbe\u82f1)" + this.enemies[i].label;
                                this.enemies[i].ranks = 2;
                            } else if (typeRnd >= 988 && typeRnd < 1000) {
                                this.enemies[i].battleStats[9] += 20;
                                this.enemies[i].battleStats[4] = this.enemies[i].battleStats[4] * (100 + level[0] * 3) / 100;
                                this.enemies[i].battleStats[5] = this.enemies[i].battleStats[5] * (100 + level[0] * 3) / 100;
                                this.enemies[i].battleStats[0] = this.enemies[i].battleStats[0] * 12;
                                this.enemies[i].battleStats[1] = this.enemies[i].battleStats[0];
                                this.enemies[i].battleStats[7] = this.enemies[i].battleStats[7] * level[3] / 100;
                                this.enemies[i].battleStats[8] = this.enemies[i].battleStats[8] * level[3] / 100;
                                for (short j = 0; this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length; j++) {
                                    this.enemies[i].dropItemRates[j] = (short) (this.enemies[i].dropItemRates[j] * level[3] / 100);
                                }
                                for (short j = 0; this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length; j++) {
                                    this.enemies[i].dropEquipRates[j] = (short) (this.enemies[i].dropEquipRates[j] * level[3] / 100);
                                }
                                this.enemies[i].label = "(\u9996\u9886)" + this.enemies[i].label;
                                this.enemies[i].ranks = 3;
                            } else if (typeRnd >= 0 && typeRnd < 800) {
                                System.out.println(this.enemies[i].label + "\u6ca1\u6709\u5f3a\u5316");
                            }
                        }
                    }
                }


                // Enemy i stands at position i of the layout, so enemyX and enemyY need an entry
                // for every enemy.
                this.enemies[i].x = this.enemyX[i];
                this.enemies[i].y = this.enemyY[i];
                this.enemies[i].visible = true;
            }


            GameData.progressTarget = 70;
            // Gray portraits are built only when Config.useEnemyFlash is set, because
            // drawMenuPanel reads heroImagesGray only in that case.
            this.heroImages = new Image[this.heroes.length];
            if (Config.useEnemyFlash) {
                this.heroImagesGray = new Image[this.heroes.length];
            }


            for (int i = 0; i < this.heroes.length; ++i) {
                if (this.heroes[i].roleFace != null) {
                    this.heroImages[i] = ImageLoader.load(this.heroes[i].roleFace, 1);
                    if (Config.useEnemyFlash) {
                        // The gray portrait is decoded from the same file after
                        // PngRecolor.scaleBrightness edits the raw bytes with factor 60. Heroes
                        // without a face image keep null slots in both arrays, and drawMenuPanel
                        // skips them.
                        byte[] faceBytes = AssetUtils.readImageBytes(this.heroes[i].roleFace);
                        PngRecolor.scaleBrightness(faceBytes, 60);
                        this.heroImagesGray[i] = Image.createImage(faceBytes, 0, faceBytes.length);
                    }
                }


                // A body path ending in .av switches the hero to kind 1 with its own Animation,
                // starting in mode 0; paint and drawActors later call methods on animation for
                // every hero in heroIndices.
                if (this.heroes[i].roleBody.toLowerCase().endsWith(".av")) {
                    this.heroes[i].kind = 1;
                    this.heroes[i].animation = new Animation();
                    this.heroes[i].animation.load(this.heroes[i].roleBody);
                    this.heroes[i].animation.setMode(0);
                }


                this.heroes[i].posX = this.heroX[i];
                this.heroes[i].posY = this.heroY[i];
                this.heroes[i].visible = true;
                // Only equipped skills whose Skill.battleSkills flag, indexed by skill id minus 1,
                // is 1 are copied into items, in equipment order; with none, items stays null and
                // the skill menu shows its empty-list text.
                Vector battleSkills = new Vector();
                this.heroes[i].items = null;


                for (int j = 0; this.heroes[i].equipment != null && j < this.heroes[i].equipment.length; ++j) {
                    if (Skill.battleSkills[this.heroes[i].equipment[j].skillId - 1] == 1) {
                        battleSkills.addElement(this.heroes[i].equipment[j]);
                    }
                }


                if (battleSkills.size() > 0) {
                    this.heroes[i].items = new Skill[battleSkills.size()];


                    for (int j = 0; j < this.heroes[i].items.length; ++j) {
                        this.heroes[i].items[j] = (Skill) battleSkills.elementAt(j);
                    }
                }
            }


            // Heroes take rows 0 to heroCount - 1 with their sumHealth value as the key; enemies
            // follow with id 10 + i and stat 6 as the key.
            this.turnOrder = new short[this.enemyCount + this.heroes.length][2];


            for (int i = 0; this.heroes != null && i < this.heroes.length; ++i) {
                this.turnOrder[i][0] = (short) i;
                this.turnOrder[i][1] = (short) this.heroes[i].sumHealth();
            }


            int heroCount = this.heroes.length;
            for (int i = 0; i < this.enemyCount; ++i) {
                this.turnOrder[heroCount + i][0] = (short) (10 + i);
                this.turnOrder[heroCount + i][1] = (short) this.enemies[i].battleStats[6];
            }


            // After the descending sort the highest key acts first: rows {0,30}, {1,45}, {10,40}
            // become {1,45}, {10,40}, {0,30}, so hero 1 acts, then enemy 0, then hero 0.
            sortByColumn(this.turnOrder, (byte) 1);
            this.activeOrder = new byte[this.heroes.length];


            // activeOrder keeps only the hero entries, in sorted order, giving the sequence in
            // which heroes are asked for commands; for the example above it is {1, 0}.
            int heroSlot = 0;
            for (int i = 0; i < this.turnOrder.length; ++i) {
                if (this.turnOrder[i][0] < 10) {
                    this.activeOrder[heroSlot] = (byte) this.turnOrder[i][0];
                    ++heroSlot;
                }
            }


            this.activeIndex = 0;
            this.actorIndex = this.activeOrder[this.activeIndex];


            // If the first hero in that order has no HP (stat 3), the first living hero in
            // activeOrder is chosen instead; when every hero is down, the first stays selected.
            if (this.heroes[this.actorIndex].statValues[3] <= 0) {
                for (int i = 0; i < this.activeOrder.length; ++i) {
                    if (this.heroes[this.activeOrder[i]].statValues[3] > 0) {
                        this.activeIndex = (byte) i;
                        this.actorIndex = this.activeOrder[this.activeIndex];
                        break;
                    }
                }
            }


            GameData.progressTarget = 90;
            // The item list is rebuilt here and again in every advanceTurn so that item counts
            // match the inventory; the auto flags are cleared and mode 1 opens the command menu.
            this.buildItemList();
            this.autoBattle = false;
            this.autoRound = false;
            this.mode = 1;
            Main.self.playMusic(GameData.battleMusic, -1, 100);
            GameData.progressTarget = 100;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Alternates the pointer offset between 0 and 3 pixels; paint calls it on every second frame.
     */
    private void toggleBlink() {
        if (this.blinkOffset == 0) {
            this.blinkOffset = 3;
        } else {
            this.blinkOffset = 0;
        }
    }


    /**
     * Loads item data, then keeps the inventory rows whose GameData.battleItems flag at id - 1 is
     * 1. The resulting itemList is null rather than empty when nothing qualifies, and itemIndex is
     * reset to 0 in both cases.
     */
    private void buildItemList() {
        GameData.loadItemData();
        Vector usable = new Vector();


        for (int i = 0; GameData.items != null && i < GameData.items.length; ++i) {
            if (GameData.battleItems[GameData.items[i][0] - 1] == 1) {
                usable.addElement(GameData.items[i]);
            }
        }


        if (usable.size() > 0) {
            this.itemList = new short[usable.size()][];
            usable.copyInto(this.itemList);
        } else {
            this.itemList = (short[][]) null;
        }


        if (this.itemList != null) {
            this.itemIndex = 0;
            if (this.itemIndex > this.itemList.length - 1) {
                this.itemIndex = (byte) (this.itemList.length - 1);
            }
        } else {
            this.itemIndex = 0;
        }
    }


    /**
     * Clears per-battle hero state (animation, action kind, targets, skill and item selection,
     * battle skills) and drops the heroes array. It cancels the blink timer so no pending
     * TimerTask runs afterwards, and it clears ImageLoader cache group 1, the group this class
     * loads its images with.
     */
    public void unloadBattle() {
        this.loaded = false;


        for (int i = 0; this.heroes != null && i < this.heroes.length; ++i) {
            this.heroes[i].animation = null;
            this.heroes[i].actionKind = 0;
            this.heroes[i].targets = null;
            this.heroes[i].skillIndex = 0;
            this.heroes[i].itemRow = 0;
            this.heroes[i].items = null;
        }


        this.heroes = null;
        if (this.flashTimer != null) {
            this.flashTimer.cancel();
            this.flashTimer = null;
        }


        ImageLoader.clearCache(1);
        System.gc();
    }


    /**
     * Draws one frame and also drives the battle. During phase 0 it draws the loading screen;
     * afterwards it advances the action timer, scrolls the backdrop, and draws background,
     * enemies, heroes, the mode-specific panel and the overlay, in that back-to-front order. Any
     * exception while drawing is printed and the rest of the frame is skipped.
     */
    public void paint(Graphics g) {
        try {
            if (this.phase == 0) {
                HitTester.setMode(0);
                // drawLoading returns true once loading has finished; battle drawing and
                // tickAction begin only after that, because they need the fields loadBattle fills.
                if (GameData.drawLoading(g)) {
                    this.phase = 1;
                    this.loaded = true;
                }


                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                if (!this.loaded) {
                    return;
                }


                // For the device models listed here tickAction runs on every frame; on all others
                // it runs on every second frame, which halves the speed of action scripts.
                int frameStep = 2;
                if (Config.model.equals("E398") || Config.model.equals("L6") || Config.model.equals("L7") || Config.model.equals("K1") || Config.model.equals("N6230i")) {
                    frameStep = 1;
                }


                if (GameCanvas.instance.frameCounter % frameStep == 0) {
                    this.tickAction();
                }


                if (GameCanvas.instance.frameCounter % 2 == 0) {
                    this.toggleBlink();
                    --this.scrollOffset;
                }


                // Two pairs of the scrolling image are drawn, each an unchanged copy followed by a
                // horizontally mirrored copy (transform 2), so each pair covers twice the image
                // width. With width 100 and scrollOffset -30 the first pair lands at x -30 and 70
                // and the second at 170 and 270; Java's remainder keeps the sign, so the layer
                // wraps back after every 200 pixels of scrolling.
                if (this.scrollBack != null) {
                    for (int i = 0; i < 2; ++i) {
                        g.drawImage(this.scrollBack, this.scrollOffset % (this.scrollBack.getWidth() * 2) + this.scrollBack.getWidth() * 2 * i, 0, 20);
                        g.drawRegion(this.scrollBack, 0, 0, this.scrollBack.getWidth(), this.scrollBack.getHeight(), 2, this.scrollOffset % (this.scrollBack.getWidth() * 2) + this.scrollBack.getWidth() + this.scrollBack.getWidth() * 2 * i, 0, 20);
                    }
                }


                this.drawBackground(g);


                Image badge;
                // Enemies with a visible image get a badge frame from a three-cell strip (frame 2
                // for rank 1, frame 1 for rank 2, frame 0 for rank 3) and an HP bar 20 pixels
                // wide, both placed above the image using its height.
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null) {
                        this.enemies[i].paint(g);
                        if (this.enemies[i].visible && this.enemies[i].image != null) {
                            if (this.enemies[i].ranks == 1) {
                                badge = ImageLoader.load("/battle/jy.gf", 1);
                                AssetUtils.drawGridTile(g, badge, badge.getWidth() / 3, badge.getHeight(), 2, this.enemies[i].x - 11, this.enemies[i].y - this.enemies[i].image.getHeight() - 10, 24, 0);
                            } else if (this.enemies[i].ranks == 2) {
                                badge = ImageLoader.load("/battle/jy.gf", 1);
                                AssetUtils.drawGridTile(g, badge, badge.getWidth() / 3, badge.getHeight(), 1, this.enemies[i].x - 11, this.enemies[i].y - this.enemies[i].image.getHeight() - 10, 24, 0);
                            } else if (this.enemies[i].ranks == 3) {
                                badge = ImageLoader.load("/battle/jy.gf", 1);
                                AssetUtils.drawGridTile(g, badge, badge.getWidth() / 3, badge.getHeight(), 0, this.enemies[i].x - 11, this.enemies[i].y - this.enemies[i].image.getHeight() - 10, 24, 0);
                            }


                            drawHpBar(g, this.enemies[i].battleStats[0], this.enemies[i].battleStats[1], 20, this.enemies[i].x - 10, this.enemies[i].y - this.enemies[i].image.getHeight() - 5);
                        }
                    }
                }


                // Heroes are drawn in heroIndices order, the drawOrder from the position resource,
                // so overlaps follow the layout rather than party order; their animations advance
                // on even frames.
                for (int i = 0; i < this.heroIndices.length; ++i) {
                    this.heroes[this.heroIndices[i]].paint(g);
                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        this.heroes[this.heroIndices[i]].animation.nextFrame(true);
                    }
                }


                this.drawActors(g);
                // Modes 2 and 3 draw the running action before the menu panel and set HitTester to
                // mode 0; modes 1, 4 and 5 draw only the panel.
                switch (this.mode) {
                    case 1:
                    case 4:
                    case 5:
                        this.drawMenuPanel(g);
                        break;
                    case 2:
                        HitTester.setMode(0);
                        this.drawHeroAction(g);
                        this.drawMenuPanel(g);
                        break;
                    case 3:
                        HitTester.setMode(0);
                        this.drawEnemyAction(g);
                        this.drawMenuPanel(g);
                        break;
                    default:
                        break;
                }


                // Drawn last so that an open text overlay covers the whole battle.
                this.drawOverlay(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws the cross-shaped menu backdrop centered 20 pixels below mid-screen, then the
     * highlighted word cell: actionState 0 sits at the top edge, 1 one cell higher, 2 and 3 one
     * cell to the left and right, and 4 one cell lower, with menuBackCell as the step.
     */
    private void drawActionMenu(Graphics g) {
        int centerX = GameCanvas.instance.width / 2;
        int centerY = GameCanvas.instance.height / 2 + 20;
        g.drawImage(this.menuBack, centerX, centerY, 33);
        int top = centerY - this.menuBack.getHeight() / 2;
        int wordX = 0;
        int wordY = 0;
        switch (this.actionState) {
            case 0:
                wordX = centerX;
                wordY = top - 1;
                break;
            case 1:
                wordX = centerX - 1;
                wordY = top - this.menuBackCell - 1;
                break;
            case 2:
                wordX = centerX - this.menuBackCell;
                wordY = top;
                break;
            case 3:
                wordX = centerX + this.menuBackCell;
                wordY = top;
                break;
            case 4:
                wordX = centerX;
                wordY = top + this.menuBackCell - 1;
                break;
            default:
                break;
        }


        // The word strip is indexed by actionState, so its five cells must follow the same order
        // as the positions above.
        AssetUtils.drawGridTile(g, this.menuWords, this.menuWordWidth, this.menuWordHeight, this.actionState, wordX, wordY, 3, 0);
    }


    /**
     * Chooses the acting hero's script by action kind: 0 uses the hero's caption text, 1 reads the
     * section for the selected skill from that skill's own file, and 2 uses
     * GameData.itemDefaultAni. Any other kind leaves script null, and the tables from the previous
     * action then stay in place.
     */
    private void loadActionData() {
        String script = null;
        if (this.heroes[this.actorIndex].actionKind == 0) {
            script = this.heroes[this.actorIndex].caption;
        } else if (this.heroes[this.actorIndex].actionKind == 1) {
            byte id = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId;
            // Skill.skillFiles maps skill id minus 1 to the file and section suffix, so the skill
            // file is read again on every use.
            String skillText = AssetUtils.readTextFile("/bin/skill" + Skill.skillFiles[id - 1] + ".txt");
            script = AssetUtils.extractSection(skillText, "skill" + Skill.skillFiles[id - 1] + ":", "skill" + Skill.skillFiles[id - 1] + "End");
        } else if (this.heroes[this.actorIndex].actionKind == 2) {
            script = GameData.itemDefaultAni;
        }


        String effectPath;
        // Only .av effects are loaded; otherwise actionEffect keeps whatever the previous action
        // left in it.
        if ((effectPath = AssetUtils.getConfigValue(script, "actEffect")) != null &&
                effectPath.toLowerCase().endsWith(".av")) {
            this.actionEffect = new Animation();
            this.actionEffect.load(effectPath, 1);
            if (this.heroes[this.actorIndex].actionKind == 1) {
                byte id = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId;
                // For skills, direction flag 1 draws the effect unmirrored and any other value
                // mirrors it; plain attacks and items keep the effect's default mirroring.
                if (Skill.skillDirections[id - 1] == 1) {
                    this.actionEffect.mirror = false;
                } else {
                    this.actionEffect.mirror = true;
                }
            }
        }


        if (script != null) {
            this.actSteps = AssetUtils.readSectionByteRows(script, "actStep:", "actStepEnd", "=");
            this.effectSteps = AssetUtils.readSectionByteRows(script, "effectStep:", "effectStepEnd", "=");
            this.headNums = AssetUtils.readSectionByteRows(script, "headNum:", "headNumEnd", "=");
            this.damageFlashFrames = AssetUtils.getConfigBytes(script, "damageFlash");
        }
    }


    /**
     * Builds the script for an enemy action: kind 0 uses attackScript, reading and caching it when
     * loadBattle did not, and kind 1 reads the skill section the same way as the hero path. The
     * effect is placed over heroTarget, 8 pixels above its position, and its skill mirroring is
     * the reverse of the hero rule. Only effectSteps and headNums are refreshed, because enemies
     * have no actSteps.
     */
    private void loadEnemyAction() {
        String script = null;
        if (this.actionKind == 0) {
            if (this.attackScript == null) {
                String enemyText = AssetUtils.readTextFile("/bin/enemy.bin");
                script = AssetUtils.extractSection(enemyText, "attack:", "attackEnd");
                this.attackScript = script;
            } else {
                script = this.attackScript;
            }
        } else if (this.actionKind == 1) {
            String skillText = AssetUtils.readTextFile("/bin/skill" + Skill.skillFiles[this.skillId - 1] + ".txt");
            script = AssetUtils.extractSection(skillText, "skill" + Skill.skillFiles[this.skillId - 1] + ":", "skill" + Skill.skillFiles[this.skillId - 1] + "End");
        }


        String effectPath;
        if ((effectPath = AssetUtils.getConfigValue(script, "actEffect")) != null &&
                effectPath.toLowerCase().endsWith(".av")) {
            this.actionEffect = new Animation();
            this.actionEffect.load(effectPath, 1);
            this.actionEffect.x = this.heroes[this.heroTarget].posX;
            this.actionEffect.y = (short) (this.heroes[this.heroTarget].posY - 8);
            if (this.actionKind == 0) {
                this.actionEffect.mirror = false;
            } else if (this.actionKind == 1) {
                if (Skill.skillDirections[this.skillId - 1] == 1) {
                    this.actionEffect.mirror = true;
                } else {
                    this.actionEffect.mirror = false;
                }
            }
        }


        this.effectSteps = AssetUtils.readSectionByteRows(script, "effectStep:", "effectStepEnd", "=");
        this.headNums = AssetUtils.readSectionByteRows(script, "headNum:", "headNumEnd", "=");
    }


    /**
     * Loads the command-menu images on first use only, guarded by menuWords; the
     * garbage-collection request and the optional 400 ms pause run just before those loads.
     */
    private void loadMenuImages() {
        if (this.menuWords == null) {
            System.gc();
            if (Config.moreSleep) {
                try {
                    Thread.sleep(400L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            this.menuWords = ImageLoader.load("/battle/menuWords.gf", 1);
            // The word strip is split into five equal cells and the backdrop into three;
            // drawActionMenu uses these cell sizes to place the words.
            this.menuWordWidth = (short) (this.menuWords.getWidth() / 5);
            this.menuWordHeight = (short) this.menuWords.getHeight();
            this.menuBack = ImageLoader.load("/battle/menuBack.gf", 1);
            this.menuBackCell = (short) (this.menuBack.getWidth() / 3);
            this.whiteNumber = ImageLoader.load("/gf/white_number_s.gf", 1);
            this.redNumber = ImageLoader.load("/gf/red_number_s.gf", 1);
        }
    }


    /**
     * Runs the next entry of turnOrder. It first ends the battle when every hero or every enemy is
     * at zero HP; otherwise it clears per-action flags, snapshots HP and MP for the damage
     * numbers, and either starts the entry's action or skips it and calls itself for the following
     * entry. Skipped entries recurse, so a round with many inactive combatants goes several calls
     * deep. Past the end of turnOrder it hands over to advanceTurn for the next round.
     */
    public void nextTurn() {
        GameCanvas.instance.stageScreen.loading = false;
        GameCanvas.instance.stageScreen.enteringBattle = false;
        this.menuType = 0;
        this.skillIndex = 0;
        int heroHp = 0;


        // Negative hero HP is clamped to 0 before summing, so the total reaches zero only when
        // every hero is down.
        for (int i = 0; i < this.heroes.length; ++i) {
            if (this.heroes[i].statValues[3] < 0) {
                this.heroes[i].statValues[3] = 0;
            }


            heroHp += this.heroes[i].statValues[3];
        }


        // With every hero down, a battle flagged mustLose ends at once in defeat. Otherwise a
        // ShopScreen is prepared in state 12 with a revive prompt, the stage switches to sub-state
        // 6 and the menu is restored; the outcome returns through onBuySucceeded or
        // onBuyCancelled.
        if (heroHp <= 0) {
            if (GameCanvas.instance.stageScreen.eventScript.mustLose) {
                this.resetStatusEffects();
                this.finishDefeat();
                return;
            }
            GameCanvas.instance.stageScreen.smsScreen = new ShopScreen();
            GameCanvas.instance.stageScreen.smsScreen.itemType = 0;
            GameCanvas.instance.stageScreen.smsScreen.state = 12;
            GameCanvas.instance.stageScreen.smsScreen.prompt = "\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u7acb\u5373\u590d\u6d3b\u5168\u4f53\u4eba\u7269\uff1f(" + GameConfig.smsMsg + ")";
            ShopScreen.pendingBonusReward = true;
            GameCanvas.instance.stageScreen.subState = 6;
            this.autoBattle = false;
            this.mode = 1;
            this.menuType = 0;
            return;
        }


        // Dead enemies lose their image so they are no longer drawn; the damage code clamps enemy
        // HP at 0, so the sum reaches zero only when all of them are dead.
        int enemyHp = 0;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].battleStats[0] <= 0) {
                this.enemies[i].image = null;
            }


            enemyHp += this.enemies[i].battleStats[0];
        }


        if (enemyHp <= 0) {
            this.resetStatusEffects();
            this.finishVictory();
            return;
        }


        // Flags from the previous action are cleared so the new action applies its damage once and
        // can schedule its own death blinks.
        this.attackDone = false;
        this.deathFxStarted = false;
        this.flashing = false;
        this.skillHit = false;
        this.missed = false;


        // HP and MP snapshots (enemy stats 0 and 2, hero stats 3 and 5) are taken before the
        // action so that drawDamageNumbers can show the change it causes.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].deployCount = this.enemies[i].battleStats[0];
            this.enemies[i].reserveCount = this.enemies[i].battleStats[2];
        }


        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].deployCount = this.heroes[i].statValues[3];
            this.heroes[i].reserveCount = this.heroes[i].statValues[5];
        }


        if (this.turnIndex < this.turnOrder.length) {
            this.actionTick = 0;
            // Turn entries below 10 are heroes; enemies are stored as 10 + index, as are enemy targets.
            if (this.turnOrder[this.turnIndex][0] < 10) {
                this.actorIndex = (byte) this.turnOrder[this.turnIndex][0];
                if (this.heroes[this.actorIndex].statValues[3] > 0) {
                    // In an auto round every living hero makes a plain attack on id 10, which the
                    // retarget step below moves to a living enemy when needed.
                    if (this.autoRound) {
                        this.heroes[this.actorIndex].actionKind = 0;
                        this.heroes[this.actorIndex].targets = new byte[]{10};
                    }


                    // A hero without targets, unless its action kind is 3, falls back to a plain
                    // attack on id 10.
                    if (this.heroes[this.actorIndex].targets == null && this.heroes[this.actorIndex].actionKind != 3) {
                        this.heroes[this.actorIndex].actionKind = 0;
                        this.heroes[this.actorIndex].targets = new byte[]{10};
                    }


                    // Action kind 3 means the hero does nothing this turn; setRestingPose gives
                    // this kind to a hero that was down and has HP again.
                    if (this.heroes[this.actorIndex].actionKind != 3) {
                        if (this.heroes[this.actorIndex].actionKind == 0) {
                            // These two checks leave a plain attack with a single enemy target: a
                            // list of several collapses to id 10, and a hero id is replaced by 10.
                            if (this.heroes[this.actorIndex].targets.length > 1) {
                                this.heroes[this.actorIndex].targets = new byte[]{10};
                            }


                            if (this.heroes[this.actorIndex].targets.length == 1 && this.heroes[this.actorIndex].targets[0] < 10) {
                                this.heroes[this.actorIndex].targets[0] = 10;
                            }
                        }


                        // A dead single target is replaced by a living enemy. The loop has no
                        // break, so the last living enemy in index order is chosen: with enemies 0
                        // and 2 alive the target becomes 12.
                        if (this.heroes[this.actorIndex].targets.length == 1 && this.heroes[this.actorIndex].targets[0] >= 10 &&
                                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] <= 0) {
                            for (int i = 0; i < this.enemyCount; ++i) {
                                if (this.enemies[i].battleStats[0] > 0) {
                                    this.heroes[this.actorIndex].targets[0] = (byte) (10 + i);
                                }
                            }
                        }


                        // The enemy target list is rebuilt with only the enemies still alive,
                        // keeping their original order.
                        if (this.heroes[this.actorIndex].targets.length >= 1 && this.heroes[this.actorIndex].targets[0] >= 10) {
                            byte[] aliveTargets = null;


                            for (int i = 0; i < this.heroes[this.actorIndex].targets.length; ++i) {
                                if (this.enemies[this.heroes[this.actorIndex].targets[i] - 10].battleStats[0] > 0) {
                                    aliveTargets = AssetUtils.appendByte(aliveTargets, this.heroes[this.actorIndex].targets[i]);
                                }
                            }


                            this.heroes[this.actorIndex].targets = aliveTargets;
                        }


                        if (this.heroes[this.actorIndex].targets[0] >= 10) {
                            this.loadActionData();
                            this.mode = 2;
                            this.beginHeroStep();
                            return;
                        }
                        this.loadActionData();
                        this.mode = 2;
                        this.beginHeroStep();
                        return;
                    }
                    // Skipping increments turnIndex and recurses straight into the next entry
                    // without waiting for any ticks.
                    ++this.turnIndex;
                    this.actionTick = 0;
                    this.nextTurn();
                    return;
                }
                // A hero at zero HP is skipped the same way.
                ++this.turnIndex;
                this.actionTick = 0;
                this.nextTurn();
                return;
            }
            // Enemy entries are stored as 10 + index, so subtracting 10 gives the index of the
            // acting enemy.
            this.enemyTarget = (byte) (this.turnOrder[this.turnIndex][0] - 10);
            if (this.enemies[this.enemyTarget].battleStats[0] > 0) {
                // Stat 19 counts turns the enemy must sit out; while it is positive the enemy
                // loses this turn and the counter drops by one further down.
                if (this.enemies[this.enemyTarget].battleStats[19] <= 0) {
                    // The target hero is drawn uniformly from the party with the same bucket
                    // method used for enemy types; if that hero is down, the first living hero
                    // takes its place.
                    int bucket = Integer.MAX_VALUE / this.heroes.length;
                    this.heroTarget = (byte) (Math.abs(GameCanvas.random.nextInt()) / bucket);
                    if (this.heroes[this.heroTarget].statValues[3] <= 0) {
                        for (int i = 0; i < this.heroes.length; ++i) {
                            if (this.heroes[i].statValues[3] > 0) {
                                this.heroTarget = (byte) i;
                                break;
                            }
                        }
                    }


                    // Skill choice is a weighted roll: roll is 0 to 100, and each row's weight
                    // from column 1, raised by 30%, 50% or 80% for ranks 1, 2 and 3, is added to a
                    // running sum until the sum reaches the roll. Example: weights 20 and 30 on a
                    // rank-2 enemy become 30 and 45, so rolls 0-30 pick row 0, 31-75 pick row 1,
                    // and higher rolls fall back to a plain attack.
                    if (this.enemies[this.enemyTarget].skillTable != null) {
                        int roll = Math.abs(GameCanvas.random.nextInt()) / 21474836;
                        int weightSum = 0;
                        byte chosen = -1;


                        for (int i = 0; i < this.enemies[this.enemyTarget].skillTable.length; ++i) {
                            int weight = this.enemies[this.enemyTarget].skillTable[i][1];
                            if (this.enemies[this.enemyTarget].ranks == 1) {
                                weight += weight * 30 / 100;
                            } else if (this.enemies[this.enemyTarget].ranks == 2) {
                                weight += weight * 50 / 100;
                            } else if (this.enemies[this.enemyTarget].ranks == 3) {
                                weight += weight * 80 / 100;
                            }


                            weightSum += weight;
                            if (roll <= weightSum) {
                                chosen = (byte) i;
                                break;
                            }
                        }


                        if (chosen >= 0) {
                            this.skillId = this.enemies[this.enemyTarget].skillTable[chosen][0];
                            // A chosen skill is used only if stat 2 covers the first column of its
                            // Skill.mpTable row; otherwise the enemy attacks normally.
                            short cost = Skill.mpTable[this.skillId - 1][0];
                            if (this.enemies[this.enemyTarget].battleStats[2] >= cost) {
                                this.actionKind = 1;
                            } else {
                                this.actionKind = 0;
                            }
                        } else {
                            this.actionKind = 0;
                        }
                    } else {
                        this.actionKind = 0;
                    }


                    // The script is loaded before mode 3 begins so that drawEnemyAction has its
                    // tables on the first frame.
                    this.loadEnemyAction();
                    this.mode = 3;
                    this.beginEnemyStep();
                    return;
                }
                // A stunned enemy uses up one count of stat 19 in place of its action.
                --this.enemies[this.enemyTarget].battleStats[19];
                ++this.turnIndex;
                this.actionTick = 0;
                this.nextTurn();
                return;
            }
            ++this.turnIndex;
            this.actionTick = 0;
            this.nextTurn();
            return;
        }
        // Every entry has had its turn, so a new round starts.
        this.advanceTurn();
    }


    /**
     * Runs once per round from advanceTurn. For each living enemy, stats 12, 14, 16 and 18 are
     * turn counters for the values in stats 11, 13, 15 and 17: a positive counter drops by one,
     * and a counter already at 0 clears its value. A change in stat 17 with counter 2 therefore
     * lasts through two calls and is cleared on the third.
     */
    private void countDownEffects() {
        for (int i = 0; this.enemies != null && i < this.enemies.length; ++i) {
            if (this.enemies[i].battleStats[0] > 0) {
                if (this.enemies[i].battleStats[12] > 0) {
                    --this.enemies[i].battleStats[12];
                } else {
                    this.enemies[i].battleStats[11] = 0;
                }


                if (this.enemies[i].battleStats[14] > 0) {
                    --this.enemies[i].battleStats[14];
                } else {
                    this.enemies[i].battleStats[13] = 0;
                }


                if (this.enemies[i].battleStats[16] > 0) {
                    --this.enemies[i].battleStats[16];
                } else {
                    this.enemies[i].battleStats[15] = 0;
                }

                if (this.enemies[i].battleStats[18] > 0) {
                    --this.enemies[i].battleStats[18];
                } else {
                    this.enemies[i].battleStats[17] = 0;
                }
            }
        }


        for (int i = 0; this.heroes != null && i < this.heroes.length; ++i) {
            // Hero skill cooldowns drop by one per round and stop at 0; status drops the same way,
            // and guardBonus is cleared once status is no longer positive.
            for (int j = 0; this.heroes[i].items != null && j < this.heroes[i].items.length; ++j) {
                if (this.heroes[i].items[j].cooldown > 0) {
                    --this.heroes[i].items[j].cooldown;
                }
            }


            if (this.heroes[i].status > 0) {
                --this.heroes[i].status;
            }


            if (this.heroes[i].status <= 0) {
                this.heroes[i].guardBonus = 0;
            }
        }
    }


    /**
     * Advances the current step by one tick per call, and after 25 ticks moves to the next
     * turnOrder entry through nextTurn, for hero and enemy steps alike. A hero step stands still,
     * without counting, while flashing is set.
     */
    private void tickAction() {
        if (this.stepPending) {
            if (this.stepType == stepHero) {
                if (this.actionTick >= 25) {
                    this.stepPending = false;
                    this.actionTick = 0;
                    ++this.turnIndex;
                    this.nextTurn();
                    return;
                }


                if (this.flashing) {
                    return;
                }
            } else if (this.stepType == stepEnemy) {
                if (this.actionTick >= 25) {
                    this.stepPending = false;
                    this.actionTick = 0;
                    ++this.turnIndex;
                    this.nextTurn();
                    return;
                }
            } else {
                return;
            }


            ++this.actionTick;
        }
    }


    /**
     * Starts the 25-tick hero step if the actor is alive; a dead actor is skipped at once by
     * moving to the next entry.
     */
    private void beginHeroStep() {
        if (this.heroes[this.actorIndex].statValues[3] > 0) {
            this.actionTick = 0;
            this.stepType = stepHero;
            this.stepPending = true;
        } else {
            this.actionTick = 0;
            ++this.turnIndex;
            this.nextTurn();
        }
    }


    /**
     * Same as beginHeroStep for the acting enemy, checked on its stat 0.
     */
    private void beginEnemyStep() {
        if (this.enemies[this.enemyTarget].battleStats[0] > 0) {
            this.actionTick = 0;
            this.stepType = stepEnemy;
            this.stepPending = true;
        } else {
            this.actionTick = 0;
            ++this.turnIndex;
            this.nextTurn();
        }
    }


    /**
     * The background is drawn at the position in battleBacks entries 1 and 2; background
     * animations advance on even frames.
     */
    private void drawBackground(Graphics g) {
        if (this.background != null) {
            g.drawImage(this.background, Integer.parseInt(GameData.battleBacks[1]), Integer.parseInt(GameData.battleBacks[2]), 20);
        }


        if (this.backEffects != null) {
            for (int i = 0; i < this.backEffects.length; ++i) {
                if (this.backEffects[i] != null) {
                    this.backEffects[i].paint(g);
                    if (GameCanvas.instance.frameCounter % 2 == 0) {
                        this.backEffects[i].nextFrame(true);
                    }
                }
            }
        }
    }


    /**
     * Draws the bottom command panel: hero portraits with HP and MP bars, then, depending on mode
     * and menuType, the action menu, a skill or item list, or target pointers, and finally a
     * one-line title bar at the top holding the text gathered in buffer. It also sets HitTester's
     * mode for the current sub-screen.
     */
    private void drawMenuPanel(Graphics g) {
        // The panel height fits 45 pixels of bars plus the first portrait's height and a 6-pixel
        // margin, so heroImages[0] must be non-null; a 30-pixel portrait gives 81.
        this.menuHeight = (short) (45 + this.heroImages[0].getHeight() + 6);
        int top = GameCanvas.instance.height - this.menuHeight;
        GameMenu.drawTitleBar(g, 0, top, GameCanvas.instance.width, this.menuHeight);
        if (!this.loaded) {
            return;
        }


        // Menu images load on the first command-mode frame.
        if (this.mode == 1) {
            this.loadMenuImages();
        }


        // Portraits are hidden while the skill list or item list fills the panel in command mode.
        if (this.mode != 1 || this.menuType != 2 && this.menuType != 4) {
            int spacing = 55;
            // Portrait columns are 55 pixels apart, or 85 on a screen exactly 240 pixels wide.
            if (GameCanvas.instance.width == 240) {
                spacing = 85;
            }


            for (int i = 0; i < this.heroes.length; ++i) {
                if (this.heroImages[i] != null) {
                    // Outside mode 4 the current actor keeps its full-color portrait while the
                    // others use the gray copy when flash images are enabled; in mode 4 every
                    // portrait is drawn in color.
                    if (i != this.actorIndex && this.mode != 4) {
                        if (Config.useEnemyFlash) {
                            g.drawImage(this.heroImagesGray[i], 8 + spacing * i, top + 6, 20);
                        } else {
                            g.drawImage(this.heroImages[i], 8 + spacing * i, top + 6, 20);
                        }
                    } else {
                        g.drawImage(this.heroImages[i], 8 + spacing * i, top + 6, 20);
                    }


                    // The bars sit directly under each portrait.
                    this.drawUnitBars(g, this.heroes[i], this.statBarWidth, 8 + spacing * i, top + 6 + this.heroImages[i].getHeight());
                }
            }
        }


        // The five-way action menu appears only on the first command sub-screen.
        if (this.mode == 1 && this.menuType == 0) {
            this.drawActionMenu(g);
        }


        StringBuffer buffer = new StringBuffer();
        if (this.mode == 1) {
            if (this.menuType == 0) {
                // HitTester mode is 1 on the action choice while the map scene is in phase 0, and
                // 3 on the other command sub-screens.
                if (GameCanvas.instance.stageScreen.mapScene.phase == 0) {
                    HitTester.setMode(1);
                } else {
                    HitTester.setMode(3);
                }


                this.textColor = 16711680;
                buffer.append(this.heroes[this.actorIndex].label);
                if (this.heroes[this.actorIndex].statValues[3] > 0) {
                    buffer.append("\u884c\u52a8\u4e2d");
                } else {
                    buffer.append("\u6b7b\u4ea1");
                }
            } else if (this.menuType == 1) {
                HitTester.setMode(3);
                this.textColor = 16711680;
                if (this.heroes[this.actorIndex].statValues[3] > 0) {
                    boolean hasTarget = true;
                    if (this.heroes[this.actorIndex].targets != null && this.heroes[this.actorIndex].targets[0] >= 10) {
                        if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] <= 0) {
                            hasTarget = false;


                            for (int i = 0; i < this.enemies.length; ++i) {
                                if (this.enemies[i].battleStats[0] > 0) {
                                    this.heroes[this.actorIndex].targets[0] = (byte) (i + 10);
                                    hasTarget = true;
                                    break;
                                }
                            }
                        }


                        // Ranks 1 to 3 use the first three EquipData quality colors; unranked
                        // enemies use color 0.
                        if (hasTarget) {
                            if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 1) {
                                this.textColor = EquipData.qualityColors[0];
                            } else if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 2) {
                                this.textColor = EquipData.qualityColors[1];
                            } else if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 3) {
                                this.textColor = EquipData.qualityColors[2];
                            } else {
                                this.textColor = 0;
                            }


                            buffer.append(this.enemies[this.heroes[this.actorIndex].targets[0] - 10].label).append("(LV").append(this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[9] + ")");
                            g.drawImage(this.fingerImage, this.enemyX[this.heroes[this.actorIndex].targets[0] - 10], this.enemyY[this.heroes[this.actorIndex].targets[0] - 10] - this.enemies[this.heroes[this.actorIndex].targets[0] - 10].image.getHeight() - this.blinkOffset - 5, 33);
                        }
                    }
                }
            } else if (this.menuType == 2) {
                HitTester.setMode(3);
                int panelY = top + 3;
                short rows = (short) ((this.menuHeight - 13 - 6) / this.skillPanel.rowHeight);
                this.skillPanel.setHeight(rows);
                this.skillPanel.setPosition(4, panelY);
                this.skillPanel.setSize(GameCanvas.instance.width - 8, this.skillPanel.rowHeight * rows + 6);
                // Columns are five character widths wide for text-only panels and six when icons
                // are shown; the column count is the screen width less 4, divided by that width.
                int columnWidth = 5 * GameData.charWidth;
                if (this.skillPanel.mode == 2) {
                    columnWidth = 6 * GameData.charWidth;
                } else if (this.skillPanel.mode == 3) {
                    columnWidth = 6 * GameData.charWidth;
                }


                this.skillPanel.setColumns((GameCanvas.instance.width - 4) / columnWidth);
                this.skillPanel.setMaxChars((GameCanvas.instance.width - 4) / this.skillPanel.itemSpan);
                this.skillPanel.paint(g);
                this.textColor = 16711680;
                if (this.heroes[this.actorIndex].items != null) {
                    buffer.append(Skill.skillNotes[this.heroes[this.actorIndex].items[this.skillIndex].skillId - 1]);
                    g.setColor(14471551);
                    g.fillRoundRect(GameCanvas.instance.width - 50, top - 18, 48, 17, 4, 4);
                    g.setColor(3355477);
                    g.drawRoundRect(GameCanvas.instance.width - 50, top - 18, 48, 17, 4, 4);
                    Image qiIcon;
                    if ((qiIcon = ImageLoader.load("/gf/qi.gf", 1)) != null) {
                        g.drawImage(qiIcon, GameCanvas.instance.width - 48, top - 15, 20);
                    }


                    // The MP cost box sits just above the panel at the right edge and shows
                    // computeMpCost for the actor at the highlighted skill's level.
                    AssetUtils.drawNumber(g, this.heroes[this.actorIndex].items[this.skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.skillIndex].level), GameCanvas.instance.width - 7, top - 13, this.whiteNumber, 6, 7, 24);
                } else {
                    buffer.append("\u672a\u5b66\u4e60\u4efb\u4f55\u6280\u80fd");
                }
            } else if (this.menuType == 3) {
                HitTester.setMode(3);
                this.textColor = 16711680;
                if (this.heroes[this.actorIndex].items != null) {
                    if (Skill.skillTypes[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1] == 2) {
                        if (this.heroes[this.actorIndex].statValues[3] > 0) {
                            if (this.heroes[this.actorIndex].targets.length == 1) {
                                if (this.heroes[this.actorIndex].targets[0] >= 10 && this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] <= 0) {
                                    for (int i = 0; i < this.enemies.length; ++i) {
                                        if (this.enemies[i].battleStats[0] > 0) {
                                            this.heroes[this.actorIndex].targets[0] = (byte) (i + 10);
                                            break;
                                        }
                                    }
                                }


                                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 1) {
                                    this.textColor = EquipData.qualityColors[0];
                                } else if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 2) {
                                    this.textColor = EquipData.qualityColors[1];
                                } else if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].ranks == 3) {
                                    this.textColor = EquipData.qualityColors[2];
                                } else {
                                    this.textColor = 0;
                                }


                                buffer.append(this.enemies[this.heroes[this.actorIndex].targets[0] - 10].label).append("(LV").append(this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[9] + ")");
                            } else {
                                buffer.append("\u653b\u51fb\u5168\u4f53");
                            }


                            for (int i = 0; i < this.heroes[this.actorIndex].targets.length; ++i) {
                                g.drawImage(this.fingerImage, this.enemyX[this.heroes[this.actorIndex].targets[i] - 10], this.enemyY[this.heroes[this.actorIndex].targets[i] - 10] - this.enemies[this.heroes[this.actorIndex].targets[i] - 10].image.getHeight() - this.blinkOffset - 5, 33);
                            }
                        }
                    } else if (Skill.skillTypes[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1] == 1) {
                        for (int i = 0; i < this.heroes[this.actorIndex].targets.length; ++i) {
                            g.drawImage(this.fingerImage, this.heroX[this.heroes[this.actorIndex].targets[i]], this.heroY[this.heroes[this.actorIndex].targets[i]] - this.heroes[this.heroes[this.actorIndex].targets[i]].bodyHeight - this.blinkOffset - 5, 33);
                        }


                        buffer.append(Skill.skillNotes[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1]);
                    }
                }
            } else if (this.menuType == 4) {
                HitTester.setMode(3);
                int panelY = top + 3;
                short rows = (short) ((this.menuHeight - 13 - 6) / this.itemPanel.rowHeight);
                this.itemPanel.setHeight(rows);
                this.itemPanel.setPosition(4, panelY);
                this.itemPanel.setSize(GameCanvas.instance.width - 8, this.itemPanel.rowHeight * rows + 6);
                int columnWidth = 5 * GameData.charWidth;
                if (this.itemPanel.mode == 2) {
                    columnWidth = 6 * GameData.charWidth;
                } else if (this.itemPanel.mode == 3) {
                    columnWidth = 7 * GameData.charWidth;
                }


                this.itemPanel.setColumns((GameCanvas.instance.width - 8) / columnWidth);
                this.itemPanel.setMaxChars((GameCanvas.instance.width - 8) / this.itemPanel.itemSpan);
                this.itemPanel.paint(g);
                this.textColor = 16711680;
                if (this.itemList != null) {
                    buffer.append(GameData.itemNotes[this.itemList[this.itemIndex][0] - 1]);
                }
            } else if (this.menuType == 5) {
                HitTester.setMode(3);
                this.textColor = 16711680;
                if (this.heroes[this.actorIndex].targets[0] < 10) {
                    g.drawImage(this.fingerImage, this.heroX[this.heroes[this.actorIndex].targets[0]], this.heroY[this.heroes[this.actorIndex].targets[0]] - this.heroes[this.heroes[this.actorIndex].targets[0]].bodyHeight - this.blinkOffset - 5, 33);
                    buffer.append(GameData.itemNotes[this.itemList[this.itemIndex][0] - 1]);
                } else if (this.heroes[this.actorIndex].targets[0] >= 10 && this.heroes[this.actorIndex].statValues[3] > 0) {
                    if (this.heroes[this.actorIndex].targets.length == 1) {
                        if (this.heroes[this.actorIndex].targets[0] >= 10 && this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] <= 0) {
                            for (int i = 0; i < this.enemies.length; ++i) {
                                if (this.enemies[i].battleStats[0] > 0) {
                                    this.heroes[this.actorIndex].targets[0] = (byte) (i + 10);
                                    break;
                                }
                            }
                        }


                        buffer.append(this.enemies[this.heroes[this.actorIndex].targets[0] - 10].label);
                    }


                    for (int i = 0; i < this.heroes[this.actorIndex].targets.length; ++i) {
                        g.drawImage(this.fingerImage, this.enemyX[this.heroes[this.actorIndex].targets[i] - 10], this.enemyY[this.heroes[this.actorIndex].targets[i] - 10] - this.enemies[this.heroes[this.actorIndex].targets[i] - 10].image.getHeight() - this.blinkOffset - 5, 33);
                    }
                }
            }
        } else if (this.mode == 4 || this.mode == 5) {
            HitTester.setMode(0);
            this.textColor = 16711680;
            if (this.resultLines != null && this.resultIndex < this.resultLines.length && this.resultIndex < this.resultLines.length) {
                buffer.append(this.resultLines[this.resultIndex]);
            }
        }


        // Text sits 5 pixels from the top, or at 0 on screens narrower than 240 pixels.
        int textY = 5;
        if (GameCanvas.instance.width < 240) {
            textY = 0;
        }


        String text;
        // Text that contains one of the three quality markers used by finishVictory's equipment
        // lines takes that quality's color, and text containing the prefix of the full-bag lines
        // is forced to 0xFF0000; otherwise the color chosen above is kept.
        if ((text = buffer.toString()) != null && !text.equals("")) {
            if (text.indexOf("(\u666e\u901a)") >= 0) {
                this.textColor = EquipData.qualityColors[0];
            } else if (text.indexOf("(\u7cbe\u81f4)") >= 0) {
                this.textColor = EquipData.qualityColors[1];
            } else if (text.indexOf("(\u5929\u8d50)") >= 0) {
                this.textColor = EquipData.qualityColors[2];
            } else if (text.indexOf("\u5305\u88f9\u4e2d") >= 0) {
                this.textColor = 16711680;
            }


            GameData.drawTitleBar(g, text, 0, textY, GameCanvas.instance.width, this.textColor);
        }
    }


    /**
     * Poses heroes for this frame: in mode 4 living heroes idle and fallen ones use MODE_ATTACK;
     * in mode 2 the actor follows actSteps and every other hero takes a resting pose.
     */
    private void drawActors(Graphics g) {
        if (!this.loaded) {
            return;
        }


        if (this.mode == 4) {
            for (int i = 0; i < this.heroIndices.length; ++i) {
                if (this.heroes[this.heroIndices[i]].statValues[3] > 0) {
                    this.heroes[this.heroIndices[i]].animation.setMode(Walker.MODE_IDLE);
                } else {
                    this.heroes[this.heroIndices[i]].animation.setMode(Walker.MODE_ATTACK);
                }
            }
            return;
        }


        for (int i = 0; this.heroIndices != null && i < this.heroIndices.length; ++i) {
            if (this.mode == 2 && this.heroIndices[i] == this.actorIndex) {
                // Each actSteps row whose tick equals actionTick sets the actor's pose and frame
                // and shifts it toward its first target by a percentage of the distance plus a
                // fixed offset; poses 0, 1 and 2 restore the resting pose instead.
                for (int step = 0; this.actSteps != null && step < this.actSteps.length; ++step) {
                    if (this.actSteps[step][0] == this.actionTick) {
                        byte pose = this.actSteps[step][1];
                        byte frame = this.actSteps[step][2];
                        byte xPercent = this.actSteps[step][3];
                        byte xOffset = this.actSteps[step][4];
                        byte yPercent = this.actSteps[step][5];
                        byte yOffset = this.actSteps[step][6];
                        if (pose != 0 && pose != 1 && pose != 2) {
                            int targetX = 0;
                            short fromX;
                            short fromY;
                            short targetY;
                            // Hero targets use that hero's layout position; enemy targets use the
                            // enemy position plus half the enemy image width, with x left at 0
                            // once the enemy image has been cleared.
                            if (this.heroes[this.actorIndex].targets[0] < 10) {
                                fromX = this.heroX[this.actorIndex];
                                fromY = this.heroY[this.actorIndex];
                                targetX = this.heroX[this.heroes[this.actorIndex].targets[0]];
                                targetY = this.heroY[this.heroes[this.actorIndex].targets[0]];
                            } else {
                                fromX = this.heroX[this.actorIndex];
                                fromY = this.heroY[this.actorIndex];
                                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].image != null) {
                                    targetX = this.enemyX[this.heroes[this.actorIndex].targets[0] - 10] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].image.getWidth() / 2;
                                }


                                targetY = this.enemyY[this.heroes[this.actorIndex].targets[0] - 10];
                            }


                            this.heroes[this.heroIndices[i]].animation.setMode(pose);
                            this.heroes[this.heroIndices[i]].animation.setFrame(frame);
                            // Example: fromX 50, targetX 150, xPercent 50 and xOffset -4 give
                            // offsetX 100 * 50 / 100 - 4 = 46.
                            this.heroes[this.heroIndices[i]].offsetX = (short) ((targetX - fromX) * xPercent / 100 + xOffset);
                            this.heroes[this.heroIndices[i]].offsetY = (short) ((targetY - fromY) * yPercent / 100 + yOffset);
                        } else {
                            this.setRestingPose(this.heroIndices[i]);
                        }
                    }
                }


                // Without actSteps the actor simply rests.
                if (this.actSteps == null) {
                    this.setRestingPose(this.heroIndices[i]);
                    continue;
                }


                // Until the last scripted tick has passed, the actor keeps its scripted pose and
                // offset; afterwards the offset is cleared and the resting pose below is applied.
                if (this.actionTick <= this.actSteps[this.actSteps.length - 1][0]) {
                    continue;
                }


                this.heroes[this.heroIndices[i]].offsetX = 0;
                this.heroes[this.heroIndices[i]].offsetY = 0;
            }


            this.setRestingPose(this.heroIndices[i]);
        }
    }


    /**
     * Picks the resting pose from HP: above half of sumMagic uses MODE_IDLE, half or less
     * MODE_MOVE, and zero MODE_ATTACK, updating bodyHeight from the frame bounds used to place
     * pointers and numbers. A fallen hero is marked actionKind -1 with no targets, and a hero with
     * HP again while still at -1 becomes kind 3, so nextTurn skips its turn.
     */
    private void setRestingPose(int heroIndex) {
        short[] bounds;
        if (this.heroes[heroIndex].statValues[3] > 0) {
            if (this.heroes[heroIndex].statValues[3] <= this.heroes[heroIndex].sumMagic() / 2) {
                this.heroes[heroIndex].animation.setMode(Walker.MODE_MOVE);
                if ((bounds = this.heroes[heroIndex].getFrameBounds(1)) != null) {
                    this.heroes[heroIndex].bodyHeight = bounds[3];
                }
            } else {
                this.heroes[heroIndex].animation.setMode(Walker.MODE_IDLE);
                if ((bounds = this.heroes[heroIndex].getFrameBounds(1)) != null) {
                    this.heroes[heroIndex].bodyHeight = bounds[3];
                }
            }


            if (this.heroes[heroIndex].actionKind == -1) {
                this.heroes[heroIndex].actionKind = 3;
            }
        } else {
            this.heroes[heroIndex].animation.setMode(Walker.MODE_ATTACK);
            if ((bounds = this.heroes[heroIndex].getFrameBounds(1)) != null) {
                this.heroes[heroIndex].bodyHeight = bounds[3];
            }


            this.heroes[heroIndex].actionKind = -1;
            this.heroes[heroIndex].targets = null;
        }
    }


    /**
     * Draws and resolves the acting hero's step on each frame of mode 2: hit feedback on the flash
     * ticks, the action effect, damage numbers, the damage or effect itself one tick before the
     * first number tick, and death blinks after the last number tick.
     */
    private void drawHeroAction(Graphics g) {
        if (!this.loaded) {
            return;
        }


        if (this.heroes[this.actorIndex].statValues[3] > 0) {
            if (Config.useEnemyFlash) {
                // With flash images, each enemy target's recolored copy is drawn over it on the
                // listed ticks; without them, enemy targets are moved 8 pixels left on those ticks
                // and put back on the tick after the last one.
                for (int i = 0; this.damageFlashFrames != null && i < this.damageFlashFrames.length; ++i) {
                    if (this.damageFlashFrames[i] == this.actionTick) {
                        for (int j = 0; this.heroes[this.actorIndex].targets != null && j < this.heroes[this.actorIndex].targets.length; ++j) {
                            if (this.heroes[this.actorIndex].targets[j] >= 10) {
                                int enemyIndex = this.heroes[this.actorIndex].targets[j] - 10;
                                if (this.enemyFlashImages[enemyIndex] != null) {
                                    g.drawImage(this.enemyFlashImages[enemyIndex], this.enemyX[this.heroes[this.actorIndex].targets[j] - 10], this.enemyY[this.heroes[this.actorIndex].targets[j] - 10], 33);
                                }
                            }
                        }
                    }
                }
            } else if (this.heroes[this.actorIndex].targets[0] >= 10) {
                for (int i = 0; this.damageFlashFrames != null && i < this.damageFlashFrames.length; ++i) {
                    if (this.damageFlashFrames[i] == this.actionTick) {
                        for (int j = 0; j < this.heroes[this.actorIndex].targets.length; ++j) {
                            this.enemies[this.heroes[this.actorIndex].targets[j] - 10].offsetX = -8;
                        }
                    }
                }


                if (this.damageFlashFrames != null && this.actionTick == this.damageFlashFrames[this.damageFlashFrames.length - 1] + 1) {
                    for (int i = 0; i < this.heroes[this.actorIndex].targets.length; ++i) {
                        this.enemies[this.heroes[this.actorIndex].targets[i] - 10].offsetX = 0;
                    }
                }
            }


            // Effect end point: a single hero target uses that hero's position, several hero
            // targets keep the effect on the actor, skills whose range is not 1 aim at screen
            // center, and every other action aims at the first enemy target.
            if (this.heroes[this.actorIndex].targets[0] < 10) {
                if (this.heroes[this.actorIndex].targets.length <= 1) {
                    this.drawActionEffect(g, this.heroX[this.actorIndex], this.heroY[this.actorIndex], this.heroX[this.heroes[this.actorIndex].targets[0]], this.heroY[this.heroes[this.actorIndex].targets[0]]);
                } else {
                    this.drawActionEffect(g, this.heroX[this.actorIndex], this.heroY[this.actorIndex], this.heroX[this.actorIndex], this.heroY[this.actorIndex]);
                }
            } else if (this.heroes[this.actorIndex].actionKind == 1 &&
                    this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].range != 1) {
                this.drawActionEffect(g, this.heroX[this.actorIndex], this.heroY[this.actorIndex], GameCanvas.instance.width / 2, GameCanvas.instance.height / 2);
            } else {
                this.drawActionEffect(g, this.heroX[this.actorIndex], this.heroY[this.actorIndex], this.enemyX[this.heroes[this.actorIndex].targets[0] - 10], this.enemyY[this.heroes[this.actorIndex].targets[0] - 10]);
            }


            this.drawDamageNumbers(g, 1);
            // The effect is resolved on the tick before the first headNums tick, so the numbers
            // drawn on that tick already show the change; attackDone stops later frames of the
            // same tick from applying it again.
            if (this.headNums != null &&
                    this.actionTick == this.headNums[0][0] - 1 && !this.attackDone) {
                if (this.heroes[this.actorIndex].actionKind == 0) {
                    // Plain attack: damage is sumWeight times ShopScreen.statMultiplier minus the
                    // target's stats 5 and 17, plus a variance of 0 to 10, with a floor of 1.
                    // Example: 30 * 2 - (40 + 0) + 5 = 25.
                    int variance = Math.abs(GameCanvas.random.nextInt()) / 214748364;
                    int damage;
                    if ((damage = this.heroes[this.actorIndex].sumWeight() * ShopScreen.statMultiplier - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17]) + variance) <= 0) {
                        damage = 1;
                    }


                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                    if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                    }
                } else if (this.heroes[this.actorIndex].actionKind == 1) {
                    // A skill is cast only if the actor's MP (stat 5) covers its current cost;
                    // otherwise the animation plays with no effect.
                    short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                    if (this.heroes[this.actorIndex].statValues[5] >= cost) {
                        this.castSkill(this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId);
                    }
                } else if (this.heroes[this.actorIndex].actionKind == 2 &&
                        this.heroes[this.actorIndex].targets[0] < 10) {
                    if (this.itemList != null && this.heroes[this.actorIndex].itemRow < this.itemList.length && this.itemList[this.heroes[this.actorIndex].itemRow][1] > 0) {
                        Vector receivers = new Vector(1, 1);


                        for (int i = 0; this.heroes[this.actorIndex].targets != null && i < this.heroes[this.actorIndex].targets.length; ++i) {
                            receivers.addElement(this.heroes[this.heroes[this.actorIndex].targets[i]]);
                        }


                        if (receivers.size() > 0) {
                            Walker[] receiverArray = new Walker[receivers.size()];
                            receivers.copyInto(receiverArray);
                            GameData.useItem(receiverArray, this.itemList[this.heroes[this.actorIndex].itemRow][0]);
                        }
                    }


                    this.heroes[this.actorIndex].itemRow = 0;
                }


                this.attackDone = true;
            }


            // On the tick after the last headNums entry, every enemy whose HP fell to 0 during
            // this action, below its snapshot, starts its death blink; deathFxStarted stops later
            // frames from scheduling it again.
            if (this.headNums != null &&
                    this.actionTick == this.headNums[this.headNums.length - 1][0] + 1 && !this.deathFxStarted) {
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].battleStats[0] < this.enemies[i].deployCount &&
                            this.enemies[i].battleStats[0] <= 0) {
                        // Blinks the defeated enemy for a few ticks, then hides it.
                        final Walker dying = this.enemies[i];
                        TimerTask blinkTask;
                        blinkTask = new TimerTask() {
                            public Walker walker = dying;
                            public byte ticks;


                            // The task runs every 50 ms: visibility flips on each even tick, and
                            // on the 11th run it cancels itself, clears the image while holding
                            // the GameCanvas.instance monitor and clears flashing, about half a
                            // second in all.
                            public final void run() {
                                ++this.ticks;
                                if (this.ticks > 10) {
                                    this.cancel();
                                    synchronized (GameCanvas.instance) {
                                        this.walker.image = null;
                                    }
                                    flashing = false;
                                    return;
                                }


                                if (this.ticks % 2 == 0) {
                                    this.walker.visible = !this.walker.visible;
                                }
                            }
                        };
                        // The dead enemy's flash image is released so it is not drawn again.
                        if (Config.useEnemyFlash) {
                            this.enemyFlashImages[i] = null;
                        }


                        // One Timer serves every blink task and is created on first need;
                        // unloadBattle cancels it.
                        if (this.flashTimer == null) {
                            this.flashTimer = new Timer();
                        }


                        this.flashTimer.schedule(blinkTask, 0L, 50L);
                    }
                }


                this.deathFxStarted = true;
            }
        }
    }


    /**
     * Draws actionEffect for each effectSteps row that matches actionTick, placed a percentage of
     * the way from the start point to the end point plus an offset. Example: from (40, 100) to
     * (140, 60) with xPercent 50, xOffset 0, yPercent 100 and yOffset -8 draws at (90, 52).
     */
    private void drawActionEffect(Graphics g, int fromX, int fromY, int toX, int toY) {
        if (this.actionEffect == null) {
            return;
        }
        for (int i = 0; this.effectSteps != null && i < this.effectSteps.length; i++) {
            if (this.effectSteps[i][0] == this.actionTick) {
                byte frame = this.effectSteps[i][1];
                byte xPercent = this.effectSteps[i][2];
                byte xOffset = this.effectSteps[i][3];
                byte yPercent = this.effectSteps[i][4];
                byte yOffset = this.effectSteps[i][5];
                this.actionEffect.setFrame(frame);
                this.actionEffect.x = (short) (fromX + (toX - fromX) * xPercent / 100 + xOffset);
                this.actionEffect.y = (short) (fromY + (toY - fromY) * yPercent / 100 + yOffset);
                this.actionEffect.paint(g);
            }
        }
    }


    /**
     * On each headNums tick, draws the difference between current values and the snapshots taken
     * in nextTurn, shifted by the row's offset. side 1 (hero actions) shows enemy HP losses, hero
     * HP gains or losses and hero MP gains; side 2 (enemy actions) shows enemy MP and HP gains and
     * hero HP and MP changes, or the miss text over heroTarget when the attack missed.
     */
    private void drawDamageNumbers(Graphics g, int side) {
        for (int i = 0; this.headNums != null && i < this.headNums.length; i++) {
            if (this.headNums[i][0] == this.actionTick) {
                byte rise = this.headNums[i][1];
                if (side == 1) {
                    for (int j = 0; j < this.enemies.length; j++) {
                        if (this.enemies[j].battleStats[0] < this.enemies[j].deployCount) {
                            AssetUtils.drawStringBordered(g, String.valueOf(this.enemies[j].battleStats[0] - this.enemies[j].deployCount), this.enemyX[j],
                                    this.enemyY[j] - this.enemies[j].image.getHeight() + rise, 15815936, 7476489, 33);
                        }
                    }
                    for (int j = 0; j < this.heroes.length; j++) {
                        if (this.heroes[j].statValues[3] > this.heroes[j].deployCount) {
                            AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.heroes[j].statValues[3] - this.heroes[j].deployCount),
                                    this.heroX[j], this.heroY[j] - this.heroes[j].bodyHeight + rise, 15815936, 7476489, 33);
                        } else if (this.heroes[j].statValues[3] < this.heroes[j].deployCount) {
                            AssetUtils.drawStringBordered(g, String.valueOf(this.heroes[j].statValues[3] - this.heroes[j].deployCount), this.heroX[j],
                                    this.heroY[j] - this.heroes[j].bodyHeight + rise, 15815936, 7476489, 33);
                        }
                        if (this.heroes[j].statValues[5] > this.heroes[j].reserveCount) {
                            AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.heroes[j].statValues[5] - this.heroes[j].reserveCount),
                                    this.heroX[j], this.heroY[j] - this.heroes[j].bodyHeight + rise, 1343965, 1319251, 33);
                        }
                    }
                }
                if (side == 2) {
                    for (int j = 0; j < this.enemies.length; j++) {
                        if (this.enemies[j].battleStats[2] > this.enemies[j].reserveCount) {
                            AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.enemies[j].battleStats[2] - this.enemies[j].reserveCount),
                                    this.enemyX[j], this.enemyY[j] - this.enemies[j].image.getHeight() + rise, 1343965, 1319251, 33);
                        }
                        if (this.enemies[j].battleStats[0] > this.enemies[j].deployCount) {
                            AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.enemies[j].battleStats[0] - this.enemies[j].deployCount),
                                    this.enemyX[j], this.enemyY[j] - this.enemies[j].image.getHeight() + rise, 15815936, 7476489, 33);
                        }
                    }
                    for (int j = 0; j < this.heroes.length; j++) {
                        // When missed is set, the miss text is drawn over heroTarget once per hero
                        // in place of all hero numbers.
                        if (this.missed) {
                            AssetUtils.drawStringBordered(g, "miss", this.heroX[this.heroTarget], this.heroY[this.heroTarget] - this.heroes[this.heroTarget].bodyHeight + rise, 1343965, 1319251, 33);
                        } else {
                            if (this.heroes[j].statValues[3] > this.heroes[j].deployCount) {
                                AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.heroes[j].statValues[3] - this.heroes[j].deployCount),
                                        this.heroX[j], this.heroY[j] - this.heroes[j].bodyHeight + rise, 15815936, 7476489, 33);
                            } else if (this.heroes[j].statValues[3] < this.heroes[j].deployCount) {
                                AssetUtils.drawStringBordered(g, String.valueOf(this.heroes[j].statValues[3] - this.heroes[j].deployCount), this.heroX[j],
                                        this.heroY[j] - this.heroes[j].bodyHeight + rise, 15815936, 7476489, 33);
                            }
                            if (this.heroes[j].statValues[5] > this.heroes[j].reserveCount) {
                                AssetUtils.drawStringBordered(g, "+" + String.valueOf(this.heroes[j].statValues[5] - this.heroes[j].reserveCount),
                                        this.heroX[j], this.heroY[j] - this.heroes[j].bodyHeight + rise, 1343965, 1319251, 33);
                            } else if (this.heroes[j].statValues[5] < this.heroes[j].reserveCount) {
                                AssetUtils.drawStringBordered(g, String.valueOf(this.heroes[j].statValues[5] - this.heroes[j].reserveCount), this.heroX[j],
                                        this.heroY[j] - this.heroes[j].bodyHeight + rise, 1343965, 1319251, 33);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Plays the acting enemy's timeline: tick 1 shifts it right, tick 2 resolves the attack or
     * skill, ticks 3 to 7 shake a hero hit by a skill, and tick 8 puts every moved unit back; the
     * effect and damage numbers are drawn on every frame.
     */
    private void drawEnemyAction(Graphics g) {
        if (!this.loaded) {
            return;
        }
        if (this.enemies[this.enemyTarget].battleStats[0] > 0) {
            if (this.actionTick == 1) {
                this.enemies[this.enemyTarget].offsetX = 5;
            }
            if (this.actionKind == 0) {
                if (this.actionTick == 2 && !this.attackDone) {
                    this.enemies[this.enemyTarget].offsetX = -5;
                    // The hit is dodged when roll, 0 to 100, does not exceed the target's
                    // dodgeRate.
                    int dodgeChance = this.heroes[this.heroTarget].dodgeRate();
                    int roll;
                    if ((roll = Math.abs(GameCanvas.random.nextInt()) / 21474836) <= dodgeChance) {
                        this.missed = true;
                    } else {
                        this.missed = false;
                    }
                    if (!this.missed) {
                        // Damage is enemy stat 4 plus stat 11, minus the hero's sumCarry times
                        // statMultiplier, plus a variance of 0 to 5, less guardBonus while status
                        // is positive, with a floor of 1. Example: 50 + 0 - 20 * 2 + 3 = 13, or 8
                        // with guardBonus 5.
                        int variance = Math.abs(GameCanvas.random.nextInt()) / 429496729;
                        int damage = this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11] - this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + variance;
                        if (this.heroes[this.heroTarget].status > 0) {
                            damage -= this.heroes[this.heroTarget].guardBonus;
                        }
                        if (damage <= 0) {
                            damage = 1;
                        }
                        this.heroes[this.heroTarget].statValues[3] -= damage;
                        if (this.heroes[this.heroTarget].statValues[3] < 0) {
                            this.heroes[this.heroTarget].statValues[3] = 0;
                        }
                    }
                    this.attackDone = true;
                } else if ((this.actionTick < 3 || this.actionTick > 7) && this.actionTick == 8) {
                    this.enemies[this.enemyTarget].offsetX = 0;
                    this.heroes[this.heroTarget].offsetX = 0;
                    this.heroes[this.heroTarget].offsetY = 0;
                }
                if (!this.missed) {
                    this.drawActionEffect(g, this.enemyX[this.enemyTarget], this.enemyY[this.enemyTarget], this.heroX[this.heroTarget], this.heroY[this.heroTarget]);
                }
            } else if (this.actionKind == 1) {
                // Skill path: the enemy's MP is checked against the skill cost again before
                // casting, and skillHit records that the skill was cast so the hero shake and the
                // effect show only in that case.
                if (this.actionTick == 2 && !this.attackDone) {
                    this.enemies[this.enemyTarget].offsetX = 5;
                    short cost = Skill.mpTable[this.skillId - 1][0];
                    if (this.enemies[this.enemyTarget].battleStats[2] >= cost) {
                        this.skillHit = true;
                        this.castSkill(this.skillId);
                    }
                    this.attackDone = true;
                } else if (this.actionTick >= 3 && this.actionTick <= 7) {
                    if (this.skillHit) {
                        this.heroes[this.heroTarget].offsetX = -5;
                    }
                } else if (this.actionTick == 8) {
                    this.enemies[this.enemyTarget].offsetX = 0;
                    this.heroes[this.heroTarget].offsetX = 0;
                    this.heroes[this.heroTarget].offsetY = 0;
                }
                if (this.skillHit) {
                    // Range 1 sends the effect to the target hero; other ranges aim at screen
                    // center.
                    if (Skill.skillRanges[this.skillId - 1] == 1) {
                        this.drawActionEffect(g, this.enemyX[this.enemyTarget], this.enemyY[this.enemyTarget], this.heroX[this.heroTarget], this.heroY[this.heroTarget]);
                    } else {
                        this.drawActionEffect(g, this.enemyX[this.enemyTarget], this.enemyY[this.enemyTarget], GameCanvas.instance.width / 2, GameCanvas.instance.height / 2);
                    }
                }
            }
            this.drawDamageNumbers(g, 2);
        }
    }


    /**
     * Clears every hero's skill cooldowns, status and guardBonus; called when the battle ends or
     * the party flees, so none of them carry into the next fight.
     */
    public void resetStatusEffects() {
        for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
            for (int j = 0; this.heroes[i].items != null && j < this.heroes[i].items.length; j++) {
                if (this.heroes[i].items[j].cooldown > 0) {
                    this.heroes[i].items[j].cooldown = 0;
                }
            }
            if (this.heroes[i].status > 0) {
                this.heroes[i].status = 0;
                this.heroes[i].guardBonus = 0;
            }
        }
    }


    /**
     * Plays the win music and builds resultLines. Story battles show only the first line.
     * Otherwise it awards experience to each eligible hero and money, applies level-ups and boost
     * counters, syncs hero state back to GameData, then rolls equipment, item and material drops
     * for each enemy, merging repeated drops into one counted line, and sets mode 4.
     */
    private void finishVictory() {
        Main.self.playMusic(GameData.winMusic, 1, 100);
        if (GameCanvas.instance.stageScreen.eventScript.storyBattle) {
            this.resultLines = new String[]{"\u6218\u6597\u80dc\u5229"};
            this.resultIndex = 0;
            this.mode = 4;
            return;
        }
        Vector lines = new Vector();
        int money = 0;
        short rateSum = 0;
        lines.addElement("\u6218\u6597\u80dc\u5229");
        boolean capReached = false;
        for (int i = 0; i < this.heroes.length; i++) {
            // A hero earns experience when its level is below ShopScreen.levelCap, or at or above
            // it once the cap has been unlocked; otherwise a cap notice is added instead.
            if (ShopScreen.levelCapUnlocked && this.heroes[i].statValues[0] >= ShopScreen.levelCap || this.heroes[i].statValues[0] < ShopScreen.levelCap) {
                // Fallen heroes earn only when ShopScreen.expForFallen is set.
                if (this.heroes[i].statValues[3] > 0 || ShopScreen.expForFallen) {
                    int exp = 0;
                    if (!ShopScreen.noLevelPenalty) {
                        // Experience and money scale with the level gap between hero and enemy.
                        for (int j = 0; this.enemies != null && j < this.enemies.length; j++) {
                            // The gap is hero level minus enemy level (stat 9): below -3 pays
                            // 120%, -3 to 3 pays 100%, 4 to 5 pays 80%, 6 to 8 pays 50%, and
                            // larger gaps pay 1 each. A level 10 hero against a level 15 enemy
                            // worth 40 exp gets 48. money and rateSum grow inside the hero loop,
                            // so each eligible hero adds them again.
                            if (this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] < -3) {
                                exp += this.enemies[j].battleStats[7] * 120 / 100;
                                money += this.enemies[j].battleStats[8] * 120 / 100;
                                rateSum += 120;
                            } else if (this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] >= -3 && this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] <= 3) {
                                exp += this.enemies[j].battleStats[7];
                                money += this.enemies[j].battleStats[8];
                                rateSum += 100;
                            } else if (this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] > 3 && this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] <= 5) {
                                exp += this.enemies[j].battleStats[7] * 80 / 100;
                                money += this.enemies[j].battleStats[8] * 80 / 100;
                                rateSum += 80;
                            } else if (this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] > 5 && this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] <= 8) {
                                exp += this.enemies[j].battleStats[7] / 2;
                                money += this.enemies[j].battleStats[8] / 2;
                                rateSum += 50;
                            } else {
                                exp++;
                                money++;
                                rateSum += 50;
                            }
                        }
                    } else {
                        // With noLevelPenalty only the 120% bonus for much stronger enemies
                        // remains; every other gap pays 100%.
                        for (int j = 0; this.enemies != null && j < this.enemies.length; j++) {
                            if (this.heroes[i].statValues[0] - this.enemies[j].battleStats[9] < -3) {
                                exp += this.enemies[j].battleStats[7] * 120 / 100;
                                money += this.enemies[j].battleStats[8] * 120 / 100;
                                rateSum += 120;
                            } else {
                                exp += this.enemies[j].battleStats[7];
                                money += this.enemies[j].battleStats[8];
                                rateSum += 100;
                            }
                        }
                    }
                    // An active or unlocked experience boost multiplies exp by
                    // ShopScreen.expBoost[2] and names the factor in the line.
                    if (exp > 0) {
                        if (ShopScreen.expBoost[0] <= 0 && !ShopScreen.expUnlocked) {
                            lines.addElement(this.heroes[i].label + "\u83b7\u5f97\u7ecf\u9a8c" + exp);
                        } else {
                            exp *= ShopScreen.expBoost[2];
                            lines.addElement(this.heroes[i].label + "\u83b7\u5f97" + ShopScreen.expBoost[2] + "\u500d\u7ecf\u9a8c" + exp);
                        }
                    }
                    this.heroes[i].statValues[1] += exp;
                    // Each level-up raises the level, currentHp by 5 plus upgradeCounts[1] and
                    // skill points by 1, refills stats 3 and 5 to their maximums, and raises the
                    // threshold in stat 2 by (level + 9) * level * 6 using the new level, so
                    // reaching level 5 adds 14 * 5 * 6 = 420. The loop repeats while exp still
                    // meets the threshold.
                    while (this.heroes[i].statValues[1] >= this.heroes[i].statValues[2]) {
                        this.heroes[i].statValues[0]++;
                        this.heroes[i].currentHp += 5 + ShopScreen.upgradeCounts[1];
                        this.heroes[i].skillPoints++;
                        this.heroes[i].statValues[2] += (this.heroes[i].statValues[0] + 9) * this.heroes[i].statValues[0] * 6;
                        this.heroes[i].statValues[3] = this.heroes[i].sumMagic();
                        this.heroes[i].statValues[5] = this.heroes[i].sumCharisma();
                        lines.addElement(this.heroes[i].label + "\u5347\u5230" + this.heroes[i].statValues[0] + "\u7ea7");
                        lines.addElement("\u9886\u609f\u70b9\u589e\u52a0" + (5 + ShopScreen.upgradeCounts[1]));
                        lines.addElement("\u6280\u80fd\u70b9\u589e\u52a01");
                    }
                }
            } else {
                lines.addElement(this.heroes[i].label + "\u5df2\u8fbe" + ShopScreen.levelCap + "\u7ea7\u4e0a\u9650\uff0c\u65e0\u6cd5\u5347\u7ea7");
                capReached = true;
            }
        }
        if (capReached) {
            lines.addElement("\u8bf7\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650\u529f\u80fd");
        }
        // A limited experience boost loses one use per victory, not one per hero, and the line
        // reports the uses left or that they are gone.
        if (!ShopScreen.expUnlocked && ShopScreen.expBoost[0] > 0) {
            ShopScreen.expBoost[0]--;
            if (ShopScreen.expBoost[0] <= 0) {
                lines.addElement(ShopScreen.expBoost[2] + "\u500d\u7ecf\u9a8c\u673a\u4f1a\u5df2\u6d88\u8017\u5b8c");
            } else {
                lines.addElement("\u8fd8\u6709" + ShopScreen.expBoost[0] + "\u6b21" + ShopScreen.expBoost[2] + "\u500d\u7ecf\u9a8c\u673a\u4f1a");
            }
        }
        GameData.syncRoleState(this.heroes);
        if (money > 0) {
            if (ShopScreen.lootBoost[0] <= 0 && !ShopScreen.dropUnlocked) {
                lines.addElement("\u83b7\u5f97\u94f6\u4e24" + money);
            } else {
                money *= ShopScreen.lootBoost[2];
                lines.addElement("\u83b7\u5f97" + ShopScreen.lootBoost[2] + "\u500d\u94f6\u4e24" + money);
            }
        }
        // Money is multiplied the same way when a loot boost is active or unlocked, then added to
        // GameData.gold.
        GameData.gold += money;
        GameData.loadItemData();
        // averageRate is the mean percentage over every hero-enemy pair, dividing by all heroes
        // even when some earned nothing; two heroes and two enemies all at 100% give 400 / 4 =
        // 100.
        short averageRate = (short) (rateSum / (this.enemies.length * this.heroes.length));
        for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
            // Equipment drops are rolled only while the bag has room; otherwise a full-bag line is
            // added for this enemy.
            if (GameData.countBagItems() < GameData.maxBagEquips) {
                for (int j = 0; this.enemies[i].dropEquips != null && j < this.enemies[i].dropEquips.length; j++) {
                    boolean dropped = false;
                    if (this.enemies[i].dropEquipRates != null && j < this.enemies[i].dropEquipRates.length) {
                        byte minRank = 0;
                        if (this.enemies[i].dropEquipRanks != null && j < this.enemies[i].dropEquipRanks.length) {
                            minRank = this.enemies[i].dropEquipRanks[j];
                        }
                        // An entry can drop only from an enemy whose rank is at least the entry's
                        // rank requirement, which defaults to 0.
                        if (this.enemies[i].ranks >= minRank) {
                            int chance = this.enemies[i].dropEquipRates[j];
                            // Loot boost factors 2, 3, 4 and 5 multiply the chance by 2, 2.5, 3
                            // and 3.5.
                            if (ShopScreen.lootBoost[0] > 0 || ShopScreen.dropUnlocked) {
                                if (ShopScreen.lootBoost[2] == 2) {
                                    chance *= 2;
                                } else if (ShopScreen.lootBoost[2] == 3) {
                                    chance = chance * 250 / 100;
                                } else if (ShopScreen.lootBoost[2] == 4) {
                                    chance *= 3;
                                } else if (ShopScreen.lootBoost[2] == 5) {
                                    chance = chance * 350 / 100;
                                }
                            }
                            // The roll is 0 to 1000, so chance counts in tenths of a percent and
                            // is scaled by averageRate; chance 50 with averageRate 80 drops when
                            // the roll is at most 40, about 4%.
                            if (Math.abs(GameCanvas.random.nextInt()) / 2147483 <= chance * averageRate / 100) {
                                dropped = true;
                            } else {
                                dropped = false;
                            }
                        }
                    }
                    if (dropped) {
                        // Ids beyond the equipment name table are only printed.
                        if (this.enemies[i].dropEquips[j] <= EquipData.equipNames.length) {
                            int roll;
                            int quality;
                            String gainText;
                            // Quality comes from dropQualityRates read as cumulative ranges out of
                            // 1000, with quality 1 for rolls beyond all three; rates 700, 250 and
                            // 50 give quality 2 for rolls 701 to 950.
                            if ((roll = EquipData.randomInt(1, 1000)) <= this.enemies[i].dropQualityRates[0]) {
                                quality = 1;
                                gainText = "\u83b7\u5f97" + EquipData.equipNames[this.enemies[i].dropEquips[j] - 1] + "(\u666e\u901a)";
                            } else if (roll <= this.enemies[i].dropQualityRates[0] + this.enemies[i].dropQualityRates[1]) {
                                quality = 2;
                                gainText = "\u83b7\u5f97" + EquipData.equipNames[this.enemies[i].dropEquips[j] - 1] + "(\u7cbe\u81f4)";
                            } else if (roll <= this.enemies[i].dropQualityRates[0] + this.enemies[i].dropQualityRates[1] + this.enemies[i].dropQualityRates[2]) {
                                quality = 3;
                                gainText = "\u83b7\u5f97" + EquipData.equipNames[this.enemies[i].dropEquips[j] - 1] + "(\u5929\u8d50)";
                            } else {
                                quality = 1;
                                gainText = "\u83b7\u5f97" + EquipData.equipNames[this.enemies[i].dropEquips[j] - 1] + "(\u666e\u901a)";
                            }
                            GameData.addEquipment(this.enemies[i].dropEquips[j], quality);
                            // An existing line with the same gain text is rewritten with its count
                            // plus one; the count is read from the single character before the
                            // count marker.
                            boolean merged = false;
                            for (int k = 0; k < lines.size(); k++) {
                                String line;
                                if ((line = (String) lines.elementAt(k)).indexOf(gainText) >= 0) {
                                    int countEnd = line.indexOf("\u4ef6");
                                    int count = Integer.parseInt(line.substring(countEnd - 1, countEnd));
                                    lines.setElementAt(gainText + (count + 1) + "\u4ef6", k);
                                    merged = true;
                                }
                            }
                            if (!merged) {
                                lines.addElement(gainText + "1\u4ef6");
                            }
                        } else {
                            System.out.println("\u654c\u4eba" + this.enemies[i].label + "\u7684\u88c5\u5907" + this.enemies[i].dropEquips[j] + "\u8d8a\u754c");
                        }
                    }
                }
            } else {
                lines.addElement("\u5305\u88f9\u4e2d\u88c5\u5907\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
            }
            // Item and material drops are rolled only while the number of item kinds is below
            // GameData.maxItemKinds.
            if (GameData.countItemKinds() < GameData.maxItemKinds) {
                for (int j = 0; this.enemies[i].dropItems != null && j < this.enemies[i].dropItems.length; j++) {
                    boolean dropped = false;
                    if (this.enemies[i].dropItemRates != null && j < this.enemies[i].dropItemRates.length) {
                        byte minRank = 0;
                        if (this.enemies[i].dropItemRanks != null && j < this.enemies[i].dropItemRanks.length) {
                            minRank = this.enemies[i].dropItemRanks[j];
                        }
                        if (this.enemies[i].ranks >= minRank) {
                            int chance = this.enemies[i].dropItemRates[j];
                            if (ShopScreen.lootBoost[0] > 0 || ShopScreen.dropUnlocked) {
                                if (ShopScreen.lootBoost[2] == 2) {
                                    chance *= 2;
                                } else if (ShopScreen.lootBoost[2] == 3) {
                                    chance = chance * 250 / 100;
                                } else if (ShopScreen.lootBoost[2] == 4) {
                                    chance *= 3;
                                } else if (ShopScreen.lootBoost[2] == 5) {
                                    chance = chance * 350 / 100;
                                }
                            }
                            if (Math.abs(GameCanvas.random.nextInt()) / 2147483 <= chance * averageRate / 100) {
                                dropped = true;
                            } else {
                                dropped = false;
                            }
                        }
                    }
                    if (dropped) {
                        // Item ids beyond the name table are printed and not added.
                        if (this.enemies[i].dropItems[j] <= GameData.itemNames.length) {
                            boolean merged = false;
                            for (int k = 0; k < lines.size(); k++) {
                                String line;
                                if ((line = (String) lines.elementAt(k))
                                        .indexOf("\u83b7\u5f97" + GameData.itemNames[this.enemies[i].dropItems[j] - 1]) >= 0) {
                                    int countEnd = line.indexOf("\u4e2a");
                                    int count = Integer.parseInt(line.substring(countEnd - 1, countEnd));
                                    lines.setElementAt("\u83b7\u5f97" + GameData.itemNames[this.enemies[i].dropItems[j] - 1] + (count + 1) + "\u4e2a", k);
                                    merged = true;
                                }
                            }
                            if (!merged) {
                                lines.addElement("\u83b7\u5f97" + GameData.itemNames[this.enemies[i].dropItems[j] - 1] + "1\u4e2a");
                            }
                            GameData.addItem(this.enemies[i].dropItems[j], 1);
                        } else {
                            System.out.println("\u654c\u4eba" + this.enemies[i].label + "\u7684\u9053\u5177" + this.enemies[i].dropItems[j] + "\u8d8a\u754c");
                        }
                    }
                }
                // Material drops have no rank requirement, and an entry without a rate drops every
                // time; its name comes from stuffNames at id / 10.
                for (int j = 0; this.enemies[i].dropStuffs != null && j < this.enemies[i].dropStuffs.length; j++) {
                    boolean dropped = true;
                    if (this.enemies[i].dropStuffRates != null && j < this.enemies[i].dropStuffRates.length) {
                        int chance = this.enemies[i].dropStuffRates[j];
                        if (ShopScreen.lootBoost[0] > 0 || ShopScreen.dropUnlocked) {
                            if (ShopScreen.lootBoost[2] == 2) {
                                chance *= 2;
                            } else if (ShopScreen.lootBoost[2] == 3) {
                                chance = chance * 250 / 100;
                            } else if (ShopScreen.lootBoost[2] == 4) {
                                chance *= 3;
                            } else if (ShopScreen.lootBoost[2] == 5) {
                                chance = chance * 350 / 100;
                            }
                        }
                        if (Math.abs(GameCanvas.random.nextInt()) / 2147483 <= chance * averageRate / 100) {
                            dropped = true;
                        } else {
                            dropped = false;
                        }
                    }
                    if (dropped) {
                        boolean merged = false;
                        for (int k = 0; k < lines.size(); k++) {
                            String line;
                            if ((line = (String) lines.elementAt(k))
                                    .indexOf("\u83b7\u5f97" + GameData.stuffNames[this.enemies[i].dropStuffs[j] / 10]) >= 0) {
                                int countEnd = line.indexOf("\u4e2a");
                                int count = Integer.parseInt(line.substring(countEnd - 1, countEnd));
                                lines.setElementAt("\u83b7\u5f97" + GameData.stuffNames[this.enemies[i].dropStuffs[j] / 10] + (count + 1) + "\u4e2a", k);
                                merged = true;
                            }
                        }
                        if (!merged) {
                            lines.addElement("\u83b7\u5f97" + GameData.stuffNames[this.enemies[i].dropStuffs[j] / 10] + "1\u4e2a");
                        }
                        GameData.addStuff(this.enemies[i].dropStuffs[j], 1);
                    }
                }
            } else {
                lines.addElement("\u5305\u88f9\u4e2d\u7269\u54c1\u683c\u5b50\u4e0d\u591f\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406");
            }
        }
        // A limited loot boost loses one use per victory and reports it like the experience boost.
        if (!ShopScreen.dropUnlocked && ShopScreen.lootBoost[0] > 0) {
            ShopScreen.lootBoost[0]--;
            if (ShopScreen.lootBoost[0] <= 0) {
                lines.addElement("\u83b7\u5f97\u94f6\u4e24\u3001\u7269\u54c1\u6982\u7387" + ShopScreen.lootBoost[2]
                        + "\u500d\u7684\u673a\u4f1a\u5df2\u6d88\u8017\u5b8c");
            } else {
                lines.addElement("\u8fd8\u6709" + ShopScreen.lootBoost[0]
                        + "\u6b21\u83b7\u5f97\u94f6\u4e24\u3001\u7269\u54c1\u6982\u7387" + ShopScreen.lootBoost[2]
                        + "\u500d\u7684\u673a\u4f1a");
            }
        }
        // resultIndex restarts at the first line and mode 4 shows the results.
        if (lines.size() > 0) {
            this.resultLines = new String[lines.size()];
            lines.copyInto(this.resultLines);
        }
        this.resultIndex = 0;
        this.mode = 4;
    }


    // Shell sort, descending by the given column.
    private static void sortByColumn(short[][] rows, byte column) {
        if (rows == null) {
            return;
        }
        int length;
        // Gaps halve from length / 2 down to 1; with 6 rows the passes use gaps 3 and 1, each an
        // insertion sort over rows that lie gap apart, moving larger keys toward the front.
        for (int gap = (length = rows.length) / 2; gap != 0; gap /= 2) {
            for (int i = gap; i < length; i++) {
                short[] current = rows[i];
                int j = i - gap;
                // The comparison is strict, so a pass does not move a row past another with an
                // equal key.
                for (short[] other = rows[j]; current[column] > other[column] && j >= 0 && j < length; other = rows[j]) {
                    rows[j + gap] = rows[j];
                    if ((j -= gap) < 0 || j >= length) {
                        break;
                    }
                }
                rows[j + gap] = current;
            }
        }
    }


    /**
     * Applies the effect of skill id, matched by its name in Skill.skillNames. In mode 2 most
     * branches charge the acting hero computeMpCost from stat 5 and hit targets[0] - 10, every
     * enemy, or heroes; in mode 3 the acting enemy pays the Skill.mpTable cost from stat 2 and
     * hits heroTarget or every living hero. Damage against enemies is power minus stats 5 and 17,
     * floored at 1, with HP clamped at 0. A name without a branch does nothing.
     */
    private void castSkill(int id) {
        String name = Skill.skillNames[id - 1];
        if (this.mode == 2) {
            // Single-target strike: power is computeDamage at the skill level times
            // statMultiplier; power 80 against stats 5 and 17 of 30 and 0 deals 50.
            if (name.equals("\u7a7f\u4e91\u6c14")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
            } else if (name.equals("\u516d\u8109\u795e\u5251")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
                    int damage;
                    if ((damage = power - (this.enemies[i].battleStats[5] + this.enemies[i].battleStats[17])) <= 0) {
                        damage = 1;
                    }
                    this.enemies[i].battleStats[0] -= damage;
                    if (this.enemies[i].battleStats[0] < 0) {
                        this.enemies[i].battleStats[0] = 0;
                    }
                }
            } else if (name.equals("\u65e0\u76f8\u795e\u529f")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                // Critical chance in percent is damageTable column 4 plus column 5 per skill
                // level, so 10 + 2 * 3 gives 16 at level 3. At max level every enemy is hit and
                // each may take double damage; below it only the first target is hit.
                short critChance = (short) (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                        + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                if (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].isMaxLevel()) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        int damage;
                        if ((damage = power - (this.enemies[i].battleStats[5] + this.enemies[i].battleStats[17])) <= 0) {
                            damage = 1;
                        }
                        byte roll;
                        if ((roll = (byte) EquipData.randomInt(1, 100)) <= critChance) {
                            damage *= 2;
                        }
                        this.enemies[i].battleStats[0] -= damage;
                        if (this.enemies[i].battleStats[0] < 0) {
                            this.enemies[i].battleStats[0] = 0;
                        }
                    }
                    return;
                }
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                byte roll;
                if ((roll = (byte) EquipData.randomInt(1, 100)) <= critChance) {
                    damage *= 2;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
            } else if (name.equals("\u4eba\u5251\u5408\u4e00")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                int power = (this.heroes[this.actorIndex].sumMagic() - this.heroes[this.actorIndex].statValues[3]) * (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level + 1) * ShopScreen.statMultiplier;
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
            } else if (name.equals("\u6ca7\u6d77\u660e\u6708")) {
                // Usable only while its cooldown is 0; casting sets the cooldown to 2, which
                // countDownEffects lowers each round. After the damage a surviving target may be
                // stunned: stat 19 set to 1 makes nextTurn skip that enemy's next turn.
                if (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].cooldown <= 0) {
                    this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].cooldown = 2;
                    short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                    this.heroes[this.actorIndex].statValues[5] -= cost;
                    short stunChance = (short) (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                            + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                    short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                    int damage;
                    if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                        damage = 1;
                    }
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                    if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                    }
                    byte roll;
                    if ((roll = (byte) EquipData.randomInt(1, 100)) <= stunChance && this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] > 0) {
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[19] = 1;
                    }
                }
            } else if (name.equals("\u7384\u51a5\u795e\u638c")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short critChance = (short) (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                        + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                byte roll;
                if ((roll = (byte) EquipData.randomInt(1, 100)) <= critChance) {
                    damage += damage * 4 * (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level + 1) / 100;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
            } else if (name.equals("\u5438\u661f\u5927\u6cd5")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short drainChance = (short) (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                        + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                if (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].isMaxLevel()) {
                    for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
                        int damage;
                        if ((damage = power - (this.enemies[i].battleStats[5] + this.enemies[i].battleStats[17])) <= 0) {
                            damage = 1;
                        }
                        byte roll;
                        if ((roll = (byte) EquipData.randomInt(1, 100)) <= drainChance) {
                            int drained = damage;
                            this.enemies[i].battleStats[2] -= drained;
                            if (this.enemies[i].battleStats[2] < 0) {
                                this.enemies[i].battleStats[2] = 0;
                            }
                            damage += drained * 4 * (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level + 1) / 100;
                        }
                        this.enemies[i].battleStats[0] -= damage;
                        if (this.enemies[i].battleStats[0] < 0) {
                            this.enemies[i].battleStats[0] = 0;
                        }
                    }
                    return;
                }
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                byte roll;
                if ((roll = (byte) EquipData.randomInt(1, 100)) <= drainChance) {
                    int drained = damage;
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[2] -= drained;
                    if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[2] < 0) {
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[2] = 0;
                    }
                    damage += drained * 4 * (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level + 1) / 100;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
            } else if (name.equals("\u4e5d\u9633\u795e\u529f")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                if (!this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].isMaxLevel()) {
                    int damage;
                    if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                        damage = 1;
                    }
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                    if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] >= 0) {
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17] = (short) (-(Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                                + (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level))
                                / 100);
                        this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[18] = (short) (2 + this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level / 3);
                        return;
                    }
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                } else {
                    for (int i = 0; this.enemies != null && i < this.enemies.length; i++) {
                        int damage;
                        if ((damage = power - (this.enemies[i].battleStats[5] + this.enemies[i].battleStats[17])) <= 0) {
                            damage = 1;
                        }
                        this.enemies[i].battleStats[0] -= damage;
                        if (this.enemies[i].battleStats[0] < 0) {
                            this.enemies[i].battleStats[0] = 0;
                        } else {
                            this.enemies[i].battleStats[17] = (short) (-(Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                                    + (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level))
                                    / 100);
                            this.enemies[i].battleStats[18] = (short) (2 + this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level / 3);
                        }
                    }
                }
            } else if (name.equals("\u795e\u6d41\u6c14\u8f6c")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                if (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].isMaxLevel()) {
                    for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
                        if (this.heroes[i].statValues[3] > 0) {
                            short heal = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeHeal(this.heroes[i]);
                            this.heroes[i].statValues[3] += heal;
                            short maxHp = (short) this.heroes[i].sumMagic();
                            if (this.heroes[i].statValues[3] > maxHp) {
                                this.heroes[i].statValues[3] = maxHp;
                            }
                        }
                    }
                    return;
                }
                short heal = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeHeal(this.heroes[this.actorIndex]);
                this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] += heal;
                short maxHp = (short) this.heroes[this.heroes[this.actorIndex].targets[0]].sumMagic();
                if (this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] > maxHp) {
                    this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] = maxHp;
                }
            } else if (name.equals("\u7d2b\u971e\u795e\u529f")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short maxHp = (short) this.heroes[this.heroes[this.actorIndex].targets[0]].sumMagic();
                int hpCost = (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][0]
                        - Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][1] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * maxHp
                        / 100;
                if (this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] > hpCost) {
                    this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] -= hpCost;
                    if (this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] < 0) {
                        this.heroes[this.heroes[this.actorIndex].targets[0]].statValues[3] = 1;
                    }
                    this.heroes[this.heroes[this.actorIndex].targets[0]].guardBonus = (short) ((Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][2]
                            + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][3] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level)
                            * this.heroes[this.heroes[this.actorIndex].targets[0]].sumCarry() / 100);
                    this.heroes[this.heroes[this.actorIndex].targets[0]].status = (byte) (2 + this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level / 3);
                }
            } else if (name.equals("\u72ec\u5b64\u4e5d\u5251")) {
                short cost = this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeMpCost(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level);
                this.heroes[this.actorIndex].statValues[5] -= cost;
                short power = (short) (this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].computeDamage(this.heroes[this.actorIndex], this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) * ShopScreen.statMultiplier);
                int damage;
                if ((damage = power - (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[5] + this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[17])) <= 0) {
                    damage = 1;
                }
                this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] -= damage;
                if (this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] < 0) {
                    this.enemies[this.heroes[this.actorIndex].targets[0] - 10].battleStats[0] = 0;
                }
                int lifeSteal = damage * (Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][4]
                        + Skill.damageTable[this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].skillId - 1][5] * this.heroes[this.actorIndex].items[this.heroes[this.actorIndex].skillIndex].level) / 100;
                this.heroes[this.actorIndex].statValues[3] += lifeSteal;
                short maxHp = (short) this.heroes[this.actorIndex].sumMagic();
                if (this.heroes[this.actorIndex].statValues[3] > maxHp) {
                    this.heroes[this.actorIndex].statValues[3] = maxHp;
                }
            }
        } else if (this.mode == 3) {
            // Single hit at 150% attack: attack 60 against defense 50 deals 90 - 50 = 40.
            if (name.equals("\u5fc5\u6740")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = (this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11]) * 150 / 100
                            - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                }
            } else if (name.equals("\u7834\u9632\u51fb")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = (this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11])
                            - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus) / 2) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                }
            } else if (name.equals("\u9b3c\u71a0\u5929\u5e55")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = Skill.damageTable[id - 1][0] - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                }
            } else if (name.equals("\u7edd\u6247\u51f6\u53f7")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                int attack = this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11];
                for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
                    if (this.heroes[i].statValues[3] > 0) {
                        int damage;
                        if ((damage = attack * 150 / 100 - (this.heroes[i].sumCarry() * ShopScreen.statMultiplier + this.heroes[i].guardBonus)) <= 0) {
                            damage = 1;
                        }
                        this.heroes[i].statValues[3] -= damage;
                        if (this.heroes[i].statValues[3] < 0) {
                            this.heroes[i].statValues[3] = 0;
                        }
                    }
                }
            } else if (name.equals("\u5929\u971c\u96ea\u821e")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = (this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11])
                            - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    this.heroes[this.heroTarget].statValues[5] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                    if (this.heroes[this.heroTarget].statValues[5] < 0) {
                        this.heroes[this.heroTarget].statValues[5] = 0;
                    }
                }
            } else if (name.equals("\u7981\u8840\u707c\u6740")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
                    if (this.heroes[i].statValues[3] > 0) {
                        int damage;
                        if ((damage = this.heroes[i].sumMagic() * 2 / 5) <= 0) {
                            damage = 1;
                        }
                        this.heroes[i].statValues[3] -= damage;
                        if (this.heroes[i].statValues[3] < 0) {
                            this.heroes[i].statValues[3] = 0;
                        }
                    }
                }
            } else if (name.equals("\u5343\u714c\u516b\u7834\u65a9")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                int attack = this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11];
                for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
                    if (this.heroes[i].statValues[3] > 0) {
                        int damage = attack;
                        if (attack <= 0) {
                            damage = 1;
                        }
                        this.heroes[i].statValues[3] -= damage;
                        if (this.heroes[i].statValues[3] < 0) {
                            this.heroes[i].statValues[3] = 0;
                        }
                    }
                }
            } else if (name.equals("\u5e7d\u6c8c\u9b54\u969c")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = (this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11])
                            - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                    byte roll;
                    if ((roll = (byte) EquipData.randomInt(1, 100)) <= 30) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                }
            } else if (name.equals("\u90aa\u9acc\u68a6\u9b47")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int damage;
                    if ((damage = (this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11])
                            - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                    this.heroes[this.heroTarget].statValues[5] = 0;
                }
            } else if (name.equals("\u8bf8\u6740\u706d\u65a5")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                if (this.heroes[this.heroTarget].statValues[3] > 0) {
                    int attack = this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11];
                    byte roll;
                    if ((roll = (byte) EquipData.randomInt(1, 100)) <= 30) {
                        attack = 3 * attack;
                    }
                    int damage;
                    if ((damage = attack - (this.heroes[this.heroTarget].sumCarry() * ShopScreen.statMultiplier + this.heroes[this.heroTarget].guardBonus)) <= 0) {
                        damage = 1;
                    }
                    this.heroes[this.heroTarget].statValues[3] -= damage;
                    if (this.heroes[this.heroTarget].statValues[3] < 0) {
                        this.heroes[this.heroTarget].statValues[3] = 0;
                    }
                }
            } else if (name.equals("\u5343\u9eef\u4e4b\u6e0a")) {
                this.enemies[this.enemyTarget].battleStats[2] -= Skill.mpTable[id - 1][0];
                int attack = this.enemies[this.enemyTarget].battleStats[4] + this.enemies[this.enemyTarget].battleStats[11];
                for (int i = 0; this.heroes != null && i < this.heroes.length; i++) {
                    if (this.heroes[i].statValues[3] > 0) {
                        int damage;
                        if ((damage = attack * 2 - (this.heroes[i].sumCarry() * ShopScreen.statMultiplier + this.heroes[i].guardBonus)) <= 0) {
                            damage = 1;
                        }
                        this.heroes[i].statValues[3] -= damage;
                        this.heroes[i].statValues[5] -= this.heroes[i].sumMagic() * 60 / 100;
                        if (this.heroes[i].statValues[3] < 0) {
                            this.heroes[i].statValues[3] = 0;
                        }
                        if (this.heroes[i].statValues[5] < 0) {
                            this.heroes[i].statValues[5] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the ids (10 + index) of every living enemy in index order, or an empty array when
     * none is alive.
     */
    public byte[] buildTargets() {
        int cnt = 0;
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].battleStats[0] > 0) {
                cnt++;
            }
        }
        byte[] ids = new byte[cnt];
        int out = 0;
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].battleStats[0] > 0) {
                ids[out] = (byte) (i + 10);
                out++;
            }
        }
        return ids;
    }


    /**
     * Plays the loss music and fills resultLines. Scripted and story battles show a single line;
     * otherwise the party loses half its gold, or 1000 when gold exceeds 2000, so 1500 gold loses
     * 750 and 3000 loses 1000. Mode 5 shows the lines, and hero state is synced back to GameData.
     */
    public void finishDefeat() {
        Main.self.playMusic(GameData.loseMusic, 1, 100);
        if (this.scriptedBattle || GameCanvas.instance.stageScreen.eventScript.storyBattle) {
            this.resultLines = new String[]{"\u6218\u6597\u5931\u8d25"};
        } else {
            int loss;
            if (GameData.gold > 2000) {
                loss = 1000;
            } else {
                loss = GameData.gold / 2;
            }


            GameData.gold -= loss;
            this.resultLines = new String[]{"\u6218\u6597\u5931\u8d25", "\u91d1\u94b1\u635f\u5931 " + loss, "\u56de\u7a0b\u4f11\u517b"};
        }


        this.resultIndex = 0;
        this.mode = 5;
        GameData.syncRoleState(this.heroes);
    }


    /**
     * Starts a new round: refreshes the item list and counts down timed effects, then either runs
     * the whole round at once when auto battle is on, or returns to the command menu with
     * turnIndex 0, the first living hero in activeOrder selected, and actionState on cell 0.
     */
    public void advanceTurn() {
        this.buildItemList();
        this.countDownEffects();
        if (this.autoBattle) {
            this.autoRound = true;
        } else {
            this.autoRound = false;
        }


        if (this.autoRound) {
            this.turnIndex = 0;
            this.actionTick = 0;
            this.nextTurn();
        } else {
            this.mode = 1;
            this.menuType = 0;
            this.turnIndex = 0;
            this.actionTick = 0;
            this.activeIndex = 0;
            this.actorIndex = this.activeOrder[this.activeIndex];


            if (this.heroes[this.actorIndex].statValues[3] <= 0) {
                for (int i = 0; i < this.activeOrder.length; ++i) {
                    if (this.heroes[this.activeOrder[i]].statValues[3] > 0) {
                        this.activeIndex = (byte) i;
                        this.actorIndex = this.activeOrder[this.activeIndex];
                        break;
                    }
                }
            }


            this.actionState = 0;
        }
    }


    /**
     * 全部角色指令输入完毕（或选择自动、逃跑失败）后，按出手顺序开始执行本回合
     */
    public void startRound() {
        // turnIndex and actionTick restart so that nextTurn begins with the fastest entry and its
        // script timing starts at tick 0.
        this.turnIndex = 0;
        this.actionTick = 0;
        this.nextTurn();
    }


    /**
     * 逃跑成功：不结算奖励，清除战斗状态并保存角色状态
     */
    public void flee() {
        // No rewards are given; timed hero effects are cleared and hero state is written back.
        this.resetStatusEffects();
        GameData.syncRoleState(this.heroes);
    }


    /**
     * 短信复活成功：全体已恢复，回到指令选择继续战斗
     */
    public void onBuySucceeded() {
        // Clears the pending revive flag and starts a fresh round, which returns to the command
        // menu unless auto battle is on.
        ShopScreen.pendingBonusReward = false;
        this.advanceTurn();
    }


    /**
     * 放弃短信复活：战斗失败
     */
    public void onBuyCancelled() {
        // Declining the revive clears the flag and ends the battle as a defeat.
        ShopScreen.pendingBonusReward = false;
        this.resetStatusEffects();
        this.finishDefeat();
    }


    /**
     * Rebuilds the skill panel for the current actor from its battle skills: Config.pansShowType
     * selects text rows (1), icons (2) or both (3), and each entry carries the skill id and level.
     * The cursor starts at 0 when the list has entries.
     */
    public void openSkillMenu() {
        this.skillPanel = null;
        this.skillPanel = new ActionPanel();
        this.skillPanel.mode = Config.pansShowType;
        this.skillPanel.layout = 0;
        this.skillPanel.drawFrame = false;
        this.skillPanel.drawScrollArrows = false;
        Image icon = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int iconFrame = 0;


        for (int i = 0; this.heroes[this.actorIndex].items != null && i < this.heroes[this.actorIndex].items.length; ++i) {
            // Icons are looked up through two tables: skillIcons[id - 1] gives a 1-based icon
            // sheet and a 1-based frame, and the skillIconPaths row for that sheet gives the path,
            // cell width and cell height.
            if (this.skillPanel.mode > 1) {
                icon = ImageLoader.load(Skill.skillIconPaths[Skill.skillIcons[this.heroes[this.actorIndex].items[i].skillId - 1][0] - 1][0], 1);
                iconWidth = Integer.parseInt(Skill.skillIconPaths[Skill.skillIcons[this.heroes[this.actorIndex].items[i].skillId - 1][0] - 1][1]);
                iconHeight = Integer.parseInt(Skill.skillIconPaths[Skill.skillIcons[this.heroes[this.actorIndex].items[i].skillId - 1][0] - 1][2]);
                iconFrame = Skill.skillIcons[this.heroes[this.actorIndex].items[i].skillId - 1][1] - 1;
            }


            if (this.skillPanel.mode == 1) {
                this.skillPanel.addTextItem(Skill.skillNames[this.heroes[this.actorIndex].items[i].skillId - 1], this.heroes[this.actorIndex].items[i].skillId, this.heroes[this.actorIndex].items[i].level, 255);
            } else if (this.skillPanel.mode == 2) {
                this.skillPanel.addIconItem(icon, iconWidth, iconHeight, iconFrame, this.heroes[this.actorIndex].items[i].skillId, this.heroes[this.actorIndex].items[i].level, 255);
            } else if (this.skillPanel.mode == 3) {
                this.skillPanel.addItem(Skill.skillNames[this.heroes[this.actorIndex].items[i].skillId - 1], icon, iconWidth, iconHeight, iconFrame, this.heroes[this.actorIndex].items[i].skillId, this.heroes[this.actorIndex].items[i].level, 255);
            }
        }


        if (this.skillPanel.getItemCount() > 0) {
            this.skillPanel.cursor = 0;
        }
    }


    /**
     * Builds the item panel the same way from itemList, passing the item id and count of each row;
     * a null itemList gives an empty panel.
     */
    public void openItemMenu() {
        this.itemPanel = null;
        this.itemPanel = new ActionPanel();
        this.itemPanel.mode = Config.pansShowType;
        this.itemPanel.layout = 1;
        this.itemPanel.drawFrame = false;
        this.itemPanel.drawScrollArrows = false;
        Image icon = null;
        int iconWidth = 0;
        int iconHeight = 0;
        int iconFrame = 0;


        for (int i = 0; this.itemList != null && i < this.itemList.length; ++i) {
            if (this.itemPanel.mode > 1) {
                icon = ImageLoader.load(GameData.itemIconPaths[GameData.itemIcons[this.itemList[i][0] - 1][0] - 1][0], 1);
                iconWidth = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.itemList[i][0] - 1][0] - 1][1]);
                iconHeight = Integer.parseInt(GameData.itemIconPaths[GameData.itemIcons[this.itemList[i][0] - 1][0] - 1][2]);
                iconFrame = GameData.itemIcons[this.itemList[i][0] - 1][1] - 1;
            }


            if (this.itemPanel.mode == 1) {
                this.itemPanel.addTextItem(GameData.itemNames[this.itemList[i][0] - 1], this.itemList[i][0], this.itemList[i][1], 255);
            } else if (this.itemPanel.mode == 2) {
                this.itemPanel.addIconItem(icon, iconWidth, iconHeight, iconFrame, this.itemList[i][0], this.itemList[i][1], 255);
            } else if (this.itemPanel.mode == 3) {
                this.itemPanel.addItem(GameData.itemNames[this.itemList[i][0] - 1], icon, iconWidth, iconHeight, iconFrame, this.itemList[i][0], this.itemList[i][1], 255);
            }
        }


        if (this.itemPanel.getItemCount() > 0) {
            this.itemPanel.cursor = 0;
        }
    }


    /**
     * Draws a bar width pixels wide and 3 high whose filled part is proportional to value over
     * max; value 50, max 100 and width 20 fill 50 * 18 / 100 = 9 pixels. max must not be 0.
     */
    private static void drawHpBar(Graphics g, int value, int max, int width, int x, int y) {
        short fill = (short) (value * (width - 2) / max);
        g.setColor(0);
        g.drawRect(x, y, width, 3);
        g.setColor(0);
        g.drawLine(x + 1, y + 1, x + 1 + width - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1 + width - 2, y + 2);
        if (fill > 0) {
            g.setColor(13452288);
            g.drawLine(x + 1, y + 1, x + 1 + fill, y + 1);
            g.setColor(13456640);
            g.drawLine(x + 1, y + 2, x + 1 + fill, y + 2);
        }
    }


    /**
     * Draws HP and MP bars for a hero: each fill is current over maximum (stat 3 over sumMagic,
     * stat 5 over sumCharisma), each bar sits on five slanted dark lines, and current and maximum
     * numbers are drawn above it; 60 of 120 HP with width 48 fills 23 pixels.
     */
    private void drawUnitBars(Graphics g, Walker unit, int width, int x, int y) {
        short hpFill = (short) (unit.statValues[3] * (width - 2) / unit.sumMagic());
        short mpFill = (short) (unit.statValues[5] * (width - 2) / unit.sumCharisma());
        int hpX = x;
        int hpY = y + 8;
        int mpX = x;
        int mpY = y + 24;
        g.setColor(3539200);
        g.drawLine(x + width / 2 - 2, y + 6, x + width / 2 + 2, y + 2);
        g.drawLine(x + width / 2 - 2, y + 19, x + width / 2 + 2, y + 15);
        g.setColor(0);


        for (int i = 0; i < 5; ++i) {
            g.drawLine(hpX - i, hpY + i, hpX - i + width + 4, hpY + i);
        }


        g.drawRect(hpX, hpY + 1, width, 3);


        for (int i = 0; i < 5; ++i) {
            g.drawLine(mpX - i, mpY + i, mpX - i + width + 4, mpY + i);
        }


        g.drawRect(mpX, mpY + 1, width, 3);
        if (hpFill > 0) {
            g.setColor(13456672);
            g.drawLine(hpX + 1, hpY + 1, hpX + 1 + hpFill, hpY + 1);
            g.setColor(13456656);
            g.drawLine(hpX + 1, hpY + 2, hpX + 1 + hpFill, hpY + 2);
            g.setColor(13456640);
            g.drawLine(hpX + 1, hpY + 3, hpX + 1 + hpFill, hpY + 3);
        }


        if (mpFill > 0) {
            g.setColor(3640275);
            g.drawLine(mpX + 1, mpY + 1, mpX + 1 + mpFill, mpY + 1);
            g.setColor(3640081);
            g.drawLine(mpX + 1, mpY + 2, mpX + 1 + mpFill, mpY + 2);
            g.setColor(3640064);
            g.drawLine(mpX + 1, mpY + 3, mpX + 1 + mpFill, mpY + 3);
        }


        AssetUtils.drawNumber(g, unit.statValues[3], x + width / 2 - 3, y, this.redNumber, this.numberOffsetX, this.numberOffsetY, 24);
        AssetUtils.drawNumber(g, unit.sumMagic(), x + width, y, this.whiteNumber, this.numberOffsetX, this.numberOffsetY, 24);
        AssetUtils.drawNumber(g, unit.statValues[5], x + width / 2 - 3, y + 16, this.redNumber, this.numberOffsetX, this.numberOffsetY, 24);
        AssetUtils.drawNumber(g, unit.sumCharisma(), x + width, y + 16, this.whiteNumber, this.numberOffsetX, this.numberOffsetY, 24);
    }


    /**
     * While the overlay is shown it sets the hit-test mode to 0 before drawing.
     */
    private void drawOverlay(Graphics g) {
        if (this.overlayShown) {
            HitTester.setMode(0);
            this.overlay.paint(g);
        }
    }


    /**
     * Routes keys to the text overlay: key 1 scrolls up and key 6 down. The left soft key or key 8
     * closes an overlay in mode 1, and in mode 0 closes it once it is at its end and scrolls it
     * otherwise; the right soft key always closes it.
     */
    public void onKey(int key) {
        if (key == 1) {
            this.overlay.scrollUp();
        } else if (key == 6) {
            this.overlay.scrollDown();
        } else if (key == KeyMap.SOFT_LEFT || key == 8) {
            if (this.overlay.mode == 0) {
                if (this.overlay.isAtEnd()) {
                    this.closeOverlay();
                } else {
                    this.overlay.scrollDown();
                }
            } else if (this.overlay.mode == 1) {
                this.closeOverlay();
            }
        } else if (key == KeyMap.SOFT_RIGHT) {
            this.closeOverlay();
        }
    }


    /**
     * The overlay reference is dropped along with the flag, so a new ScrollText must be assigned
     * before overlayShown is set again, because drawOverlay and onKey call it directly.
     */
    private void closeOverlay() {
        this.overlayShown = false;
        this.overlay = null;
    }


}
