/*
 * Runs the field map screen: a background thread loads a scene (tile map, roles, treasure boxes,
 * event script), and afterwards render() runs once per frame to update and then draw whatever
 * `state` and `subState` select. `state` 1 shows the loading bar until `GameData.drawLoading`
 * reports completion. `state` 2 is the map with its sub-screens. `state` 3 scrolls a story text,
 * and `state` 4 shows a chapter screen. Party data, the current scene and flags live in `GameData`
 * statics shared with the rest of the game. Several steps hand control back to the event script
 * through `eventScript.advance(0)`: a role vanishing, the camera settling, sleep ending and scene
 * load finishing. A battle starts by setting a flash countdown; `updateBattleFlash` later frees
 * the map and builds a `BattleScreen`, and `endBattle` brings the map back through `resumeScene`.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * Top-level mode read by render, renderState and the input handlers: 1 loading bar, 2 map, 3
     * scrolling story, 4 chapter screen; 0 is set when returning to the cover.
     */
    public byte state;
    /**
     * Screen inside state 2: 0 walking on the map, 1 menu, 2 battle, 3 shop, 4 upgrade, 5 fixed
     * item list, 6 the `smsScreen`, 7 nothing is drawn or handled.
     */
    public byte subState;

    public Animation smsAnim;
    /**
     * Entries of the list drawn in subState 5; they are compared with fixed labels when confirmed,
     * so their text decides which screen opens.
     */
    public String[] menuItems;

    /**
     * Selected row in `menuItems`; up and down keys wrap it around at both ends and it is reset to
     * 0 after a confirm.
     */
    public int menuIndex;

    public boolean dialogOpen;
    public boolean chatActive;
    public ScrollText bubbleText;

    public GameMenu activeMenu;

    public BattleScreen mapScene;

    public boolean battleFlashing;

    /**
     * Frames of battle flash left; `beginBattle` sets it to 5 and `updateBattleFlash` decrements
     * it on every second frame, so the flash lasts about ten frames.
     */
    public byte flashCount;

    /**
     * Enemy ids for a scripted battle; null means `startBattle` was used and the battle screen is
     * not flagged as scripted.
     */
    public byte[] enemyTypes;
    /**
     * True from `beginBattle` until the flash ends; while set, movement and key presses are
     * ignored.
     */
    public boolean enteringBattle;

    public TextDialog dialog;

    public ChapterScene chapterScreen;

    public Animation emoteAnim;
    public Walker nearbyRole;
    public boolean hasNearbyRole;
    public boolean hasNearbyItem;
    public Sprite nearbyItem;
    public boolean hasNearbyTrigger;
    public FrameSprite nearbyTrigger;

    public short mapWidth;
    public short mapHeight;
    /**
     * Top-left corner of the view in map pixels, kept between 0 and map size minus screen size;
     * maps smaller than the screen keep it at 0.
     */
    public short cameraX;
    public short cameraY;
    /**
     * Screen margin that centres a map narrower or shorter than the screen; all map drawing is
     * translated by it and pointer positions subtract it.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Holds every actor on the map; actor `layer` values sort them for lookups: 1 roles, 3 items,
     * 4 triggers, 12 treasure boxes.
     */
    public Scene sprites;
    public SpriteList overlaySprites;
    public TileMapRenderer tileMap;
    public String mapName;
    public String currentMapName;
    public boolean shaking;
    public byte shakeOffset;

    public boolean loading;

    /**
     * Set when a reload targets the map already shown and no entry point is pending; the leader
     * then keeps its position and the event script is not rebuilt.
     */
    public boolean sameMap;
    /**
     * Entry point id for the next load, matched against a role's `pos` list; `loadScene` resets it
     * to -1, which also makes a later reload of the same map count as `sameMap`.
     */
    public static byte pendingEntryId;
    public boolean nearBoxFound;
    public ImageSprite nearbyBox;

    /**
     * Set by `clearRole` while `vanishingRole` blinks out; render removes the role and advances
     * the script when `vanishTimer` runs out.
     */
    public boolean roleVanishing;

    /**
     * Starts at 10 and drops by one every second frame; visibility toggles while it stays above 0,
     * so the role flickers nine times before removal.
     */
    public byte vanishTimer;

    public Walker vanishingRole;

    public boolean blinking;
    public boolean sleeping;

    /**
     * Counts drawn frames while the black sleep screen is shown; at 0 the screen closes and the
     * event script advances.
     */
    public byte sleepTimer;

    /**
     * Number used in the section names of the story file, e.g. 2 reads the block between
     * `end2Story:` and `end2StoryEnd`.
     */
    public byte storyIndex;

    /**
     * Choice made after the story finishes: 1 returns to the cover, 2 returns to the map in state
     * 2.
     */
    public byte choiceIndex;

    public Image backgroundImage;

    public String storyText;

    public String[] storyLines;

    /**
     * Story scroll speed; the text rises `scrollSpeed * 2` pixels every second frame, 1 normally
     * and 5 after a key press.
     */
    public byte scrollSpeed = 1;

    public int storyTextX;

    /**
     * Top of the first story line on screen; it starts just below the screen and decreases until
     * the whole block has scrolled off.
     */
    public int storyTextY;

    /**
     * Set by `renderStory` once the last line is above the screen; key handling waits for it
     * before leaving the story.
     */
    public boolean storyFinished;

    /**
     * Per-name anchor points `[x, y]` for the labels on scene 1, read once from the name file; row
     * i pairs with row i of `bigMapNames`.
     */
    public short[][] bigMapNamePos;

    /**
     * Per-name glyph indexes drawn from `mapNameImage` in 12-pixel cells; null until scene 1 is
     * first drawn, which triggers the lazy load.
     */
    public short[][] bigMapNames;

    public Image nameBgImage;

    public Image mapNameImage;

    /**
     * While true, `scrollCamera` aims at the scripted target instead of the leader, and
     * `handleMovement` ignores direction keys.
     */
    public boolean customCamera;

    /**
     * Scripted camera target kind: 0 aims at `cameraTargetX/Y`, 1 follows `cameraSprite`; other
     * values aim at the map origin.
     */
    public byte cameraTarget;

    public UiElement cameraSprite;

    public short cameraTargetX;

    public short cameraTargetY;

    /**
     * False while a scripted pan is under way; `scrollCamera` sets it back once both axes reach
     * the target and advances the script, and movement stays blocked until then.
     */
    public boolean cameraSettled = true;

    public SpriteList mapEffects;

    public ScriptRunner eventScript;

    public TransitionEffect transition = new TransitionEffect();

    /**
     * When set, the next scene load queues an extra fixed banner after the scene name and then
     * clears the flag.
     */
    public boolean pendingRestMessage;

    public ShopScreen smsScreen;

    public ShopPanel shopScreen;

    public UpgradeScreen upgradeScreen;

    /**
     * Map-space point of the last pointer press (screen space during battle); with `dragX/dragY`
     * it spans the rectangle drawn and printed in debug mode.
     */
    public int touchX;

    public int touchY;

    public int dragX;

    public int dragY;

    /**
     * Starts at 1; not read anywhere in this class.
     */
    public byte shopEquipRank = 1;

    /**
     * Queue of banner texts; only element 0 is drawn, and each entry is removed after about one
     * second.
     */
    public String[] nameBanner;
    private boolean nameBannerShowing;
    /**
     * Time the current banner entry started; 0 means the timer has not started yet and is set on
     * first draw.
     */
    public long nameBannerStart;
    private Animation nameBannerAnim;

    /**
     * Switches to the loading bar and then does the heavy loading off the UI thread, so render
     * keeps drawing progress while the scene is built.
     */
    public final void startLoading() {
        state = 1;
        // Loading runs on its own thread; the Runnable starts itself.
        new Runnable() {
            // The instance initialiser below runs when the anonymous object is created, so
            // constructing it is enough to start the thread.
            public Thread thread = null;
            private final GameScene owner;

            {
                owner = GameScene.this;
                thread = new Thread(this);
                thread.start();
            }

            public final void run() {
                // A new game with a default chapter shows that chapter first; the id is cleared so
                // the chapter screen plays only once.
                if (Main.self.gameStarted && GameData.defaultChapter > 0) {
                    owner.loadChapter(GameData.defaultChapter);
                    GameData.defaultChapter = 0;
                } else {
                    owner.enterScene();
                }
            }
        };
    }

    /**
     * Picks what to load: a new game, a save slot or just the current scene. Then it reads scene
     * data and builds the map; `progressTarget` steps 8, 20, 40 and onward to 100 feed the loading
     * bar.
     */
    public final void enterScene() {
        loading = true;
        // Music is stopped only when a different track is due, so the same track keeps playing
        // across map changes.
        if (Main.music != null && !Main.music.name.equals(GameData.music)) {
            Main.self.stopMusic();
        }
        GameData.progressTarget = 8;
        // Both flags are one-shot: they are cleared here so a later reload only re-reads the
        // current scene.
        if (Main.self.gameStarted) {
            GameData.loadNewGame();
            GameData.currentScene = GameData.defaultScene;
            Main.self.gameStarted = false;
        } else if (Main.self.loadingSave) {
            GameData.loadGame(Main.self.saveSlot);
            Main.self.loadingSave = false;
        }
        GameData.loadScene((int) GameData.currentScene);
        GameData.progressTarget = 20;
        mapName = GameData.mapName;
        loadScene();
    }

    /**
     * Builds the map in a fixed order. First it frees old resources, then it loads tiles, offsets,
     * actors, roles and boxes, the event script, auto walks and camera. After that it queues
     * banners, opens the transition and starts music. Last, it advances the script. Any exception
     * is only printed, which leaves the scene partly built.
     */
    private void loadScene() {
        try {
            clearResources();
            customCamera = false;
            // The emote animation is loaded once and kept hidden across scene changes.
            if (emoteAnim == null) {
                emoteAnim = new Animation();
                emoteAnim.load("/av/public/em.av");
                emoteAnim.visible = false;
            }
            cameraX = 0;
            cameraY = 0;
            if (tileMap == null) {
                tileMap = new TileMapRenderer();
            } else {
                // A reused renderer is released before loading so the old map's data is dropped
                // first.
                tileMap.release();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    InterruptedException ex = e;
                    e.printStackTrace();
                }
            }
            tileMap.load(mapName, "/map/");
            sameMap = false;
            // Same map name and no entry point pending, e.g. returning from a sub-screen through a
            // reload: the leader keeps its spot and events keep their state.
            if (currentMapName != null && currentMapName.equals(mapName) && pendingEntryId < 0) {
                sameMap = true;
            }
            currentMapName = mapName;
            GameData.progressTarget = 40;
            mapWidth = tileMap.width;
            mapHeight = tileMap.height;
            offsetX = 0;
            // Example: a 240-pixel-wide screen with a 200-pixel map gives `offsetX` 20, so the map
            // is drawn centred.
            if (mapWidth < GameCanvas.instance.width) {
                offsetX = (byte) (GameCanvas.instance.width - mapWidth >> 1);
            }
            offsetY = 0;
            if (mapHeight < GameCanvas.instance.height) {
                offsetY = (byte) (GameCanvas.instance.height - mapHeight >> 1);
            }
            GameData.progressTarget = 60;
            sprites = new Scene();
            if (GameData.buildingType != null) {
                sprites.load(GameData.buildingType, "/map/");
            }
            // A fresh overlay list per scene; walkers can be placed in it and are then moved by
            // `walkRolesToTargets`.
            overlaySprites = null;
            overlaySprites = new SpriteList();
            GameData.progressTarget = 70;
            // Roles must be loaded after `mapWidth/mapHeight` are set, because walkers copy them
            // as movement limits.
            Walker[] walkers = loadRoles();
            for (int i = 0; walkers != null && i < walkers.length; i++) {
                sprites.addActor(walkers[i]);
            }
            ImageSprite[] boxes = loadTreasureBoxes();
            for (int i = 0; boxes != null && i < boxes.length; i++) {
                sprites.addActor(boxes[i]);
            }
            GameData.progressTarget = 90;
            // On the same map the existing script object and its progress are kept; otherwise the
            // event file for the current scene and game mode is parsed anew.
            if (!sameMap) {
                eventScript = new ScriptRunner();
                eventScript.loadEvents(new StringBuffer().append("/bin/scene").append(GameData.currentScene).append("event.txt").toString(), GameData.gameMode);
            }
            // Auto walks start only after all actors are in `sprites`, and the camera is centred
            // after the leader has its final position.
            startAutoWalks();
            centerCamera();
            mapEffects = new SpriteList();
            if (GameData.sceneName != null && !GameData.sceneName.equals("")) {
                showNameBanner(GameData.sceneName);
            }
            // This banner is queued after the scene name, so the two show one after the other.
            if (pendingRestMessage) {
                showNameBanner("\u4f11\u517b\u5b8c\u6bd5");
                pendingRestMessage = false;
            }
            // Clearing `loading` lets key and movement handling run again; `pendingEntryId` goes
            // back to -1 so the next reload of this map counts as `sameMap`.
            loading = false;
            pendingEntryId = -1;
            if (Config.moreSleep) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    InterruptedException ex = e;
                    e.printStackTrace();
                }
            }
            // Effect 0 opens the transition over the newly built scene before the script gets its
            // first step.
            playTransition((byte) 0);
            Main.self.playMusic(GameData.music, -1, 100);
            // Lets the event script run its first step now that the scene, music and transition
            // are ready.
            eventScript.advance(0);
            GameData.progressTarget = 100;
            if (Config.debug) {
                System.out.println("\u8f7d\u5165\u5b8c\u6bd5");
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Reads `/bin/scene<N>role.txt`, takes the `scene<N>:` block, then the block for the current
     * game mode, falling back to `phaseAll:`, and builds one walker per listed role id. Returns
     * null if either block is missing or no walker was made.
     */
    private Walker[] loadRoles() {
        Vector list;
        String rawText;
        String sceneText;
        String phaseText;
        byte roleIds[];
        int i;
        Walker[] walkers = null;
        byte sceneId = GameData.currentScene;
        byte phase = GameData.gameMode;
        if ((sceneText = AssetUtils.extractSection(rawText = AssetUtils.readTextFile((new StringBuffer()).append("/bin/scene").append(sceneId).append("role.txt").toString()), (new StringBuffer()).append("scene").append(sceneId).append(":").toString(), (new StringBuffer()).append("scene").append(sceneId).append("End").toString())) == null) {
            return null;
        }
        if ((phaseText = AssetUtils.extractSection(sceneText, (new StringBuffer()).append("phase").append(phase).append(":").toString(), (new StringBuffer()).append("phase").append(phase).append("End").toString())) == null) {
            phaseText = AssetUtils.extractSection(sceneText, "phaseAll:", "phaseAllEnd");
        }
        if (phaseText == null) {
            return null;
        }
        // Role ids listed between `roles:` and `rolesEnd`; each id also names its own `role<id>:`
        // block, and blocks that are missing are skipped.
        roleIds = AssetUtils.readSectionBytesPlain(phaseText, "roles:", "rolesEnd");
        list = new Vector();
        for (i = 0; i < roleIds.length; i++) {
            String roleText;
            if ((roleText = AssetUtils.extractSection(phaseText, (new StringBuffer()).append("role").append(roleIds[i]).append(":").toString(), (new StringBuffer()).append("role").append(roleIds[i]).append("End").toString())) != null) {
                byte spriteType = AssetUtils.getConfigByte(roleText, "spriteType");
                byte posIndexes[] = AssetUtils.getConfigBytes(roleText, "pos");
                short xs[] = AssetUtils.getConfigShorts(roleText, "x");
                short ys[] = AssetUtils.getConfigShorts(roleText, "y");
                byte defaultPos = AssetUtils.getConfigByte(roleText, "defaultPos");
                byte roleId = roleIds[i];
                byte dirs[] = AssetUtils.getConfigBytes(roleText, "dir");
                byte walk = AssetUtils.getConfigByte(roleText, "walk");
                // Sprite type 1 stands for the party: the leader is placed and every party role is
                // added, rather than a new walker being made.
                if (spriteType == 1) {
                    // The party leader: place it at the saved spot or at the entry point.
                    AnimationData animData;
                    // Placement order: a saved position when a save was just loaded; then the
                    // `pos` entry equal to `pendingEntryId`; then the 1-based `defaultPos`; and
                    // with no `pos` list, the first coordinates.
                    if (!sameMap) {
                        GameData.roles[GameData.leaderIndex].maxX = mapWidth;
                        GameData.roles[GameData.leaderIndex].maxY = mapHeight;
                        // `dataLoaded` is cleared after use, so the saved spot applies to the
                        // first load after a save only.
                        if ((animData = GameData.findSavedRole(((Walker) GameData.roles[GameData.leaderIndex]).delay)) != null && GameData.dataLoaded) {
                            GameData.roles[GameData.leaderIndex].setPosition(animData.originX, animData.originY);
                            GameData.roles[GameData.leaderIndex].setDirection(animData.direction);
                            GameData.dataLoaded = false;
                        } else if (posIndexes != null) {
                            // Example: `pos` [1, 3] with `pendingEntryId` 3 matches index 1, so
                            // the leader goes to `xs[1], ys[1]` with `dirs[1]`.
                            if (pendingEntryId > 0) {
                                int found = 0;
                                for (int j = 0; j < posIndexes.length; j++) {
                                    if (posIndexes[j] == pendingEntryId) {
                                        GameData.roles[GameData.leaderIndex].setPosition(xs[j], ys[j]);
                                        GameData.roles[GameData.leaderIndex].setDirection(dirs[j]);
                                        found = 1;
                                        break;
                                    }
                                }
                                // No matching entry id: `defaultPos` is 1-based, so a value of 2
                                // selects `xs[1]`.
                                if (found == 0) {
                                    GameData.roles[GameData.leaderIndex].setPosition(xs[defaultPos - 1], ys[defaultPos - 1]);
                                    GameData.roles[GameData.leaderIndex].setDirection(dirs[defaultPos - 1]);
                                }
                            } else {
                                GameData.roles[GameData.leaderIndex].setPosition(xs[defaultPos - 1], ys[defaultPos - 1]);
                                GameData.roles[GameData.leaderIndex].setDirection(dirs[defaultPos - 1]);
                            }
                        } else {
                            GameData.roles[GameData.leaderIndex].setPosition(xs[0], ys[0]);
                            GameData.roles[GameData.leaderIndex].setDirection(dirs[0]);
                        }
                        for (int k = 0; k < GameData.roles.length; k++) {
                            list.addElement(GameData.roles[k]);
                        }
                        // Scene 1 uses the small body and hides every follower; other scenes
                        // restore the role's normal body and show them.
                        if (GameData.currentScene == 1) {
                            if (Config.debug) {
                                System.out.println("\u6362\u5c0f\u8eab\u4f53");
                            }
                            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleSmallBody);
                            GameData.roles[GameData.leaderIndex].stepSize = 3;
                            for (int k = 0; k < GameData.roles.length; k++) {
                                if (k != GameData.leaderIndex) {
                                    GameData.roles[k].visible = false;
                                }
                            }
                        } else {
                            if (Config.debug) {
                                System.out.println("\u6362\u5927\u8eab\u4f53");
                            }
                            GameData.roles[GameData.leaderIndex].sprite.setSequence(GameData.roleBodies[roleId - 1]);
                            GameData.roles[GameData.leaderIndex].stepSize = 3;
                            for (int k = 0; k < GameData.roles.length; k++) {
                                if (k != GameData.leaderIndex) {
                                    GameData.roles[k].visible = true;
                                }
                            }
                        }
                        // Screens 208 pixels tall or less get one more pixel per step, e.g. 3
                        // becomes 4.
                        if (GameCanvas.instance.height <= 208) {
                            GameData.roles[GameData.leaderIndex].stepSize++;
                        }
                        // The trail is rebuilt from the new leader position before the followers
                        // are arranged along it.
                        GameData.roles[GameData.leaderIndex].buildTrail();
                        GameData.arrangeFollowers();
                    } else {
                        for (int k = 0; k < GameData.roles.length; k++) {
                            list.addElement(GameData.roles[k]);
                        }
                    }
                    // A flying party leader takes off again at its current spot and facing.
                    if (GameData.flying && GameData.roles[GameData.leaderIndex].isHero) {
                        GameData.roles[GameData.leaderIndex].takeOff(false, false, GameData.roles[GameData.leaderIndex].x, GameData.roles[GameData.leaderIndex].y, GameData.roles[GameData.leaderIndex].direction);
                    }
                } else if (!AssetUtils.containsByte(GameData.teamIds, roleId) && !AssetUtils.containsShort(GameData.clearedRoles, roleId)) {
                    Walker walker;
                    // A body file ending in `.png` or `.gf` is loaded as a still image; any other
                    // file is loaded as an animation.
                    if (!GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".png") && !GameData.roleBodies[roleId - 1].toLowerCase().endsWith(".gf")) {
                        Animation anim;
                        (anim = new Animation()).load(GameData.roleBodies[roleId - 1], 1);
                        walker = new Walker(anim);
                    } else {
                        walker = new Walker(ImageLoader.load(GameData.roleBodies[roleId - 1]));
                    }
                    // `delay` holds the role id; `startAutoWalks` compares it with the team ids,
                    // and `sprites.find(1, id)` presumably matches on it.
                    walker.delay = (short) roleId;
                    walker.layer = 1;
                    walker.spriteType = spriteType;
                    walker.label = GameData.roleNames[roleId - 1];
                    walker.setPosition(xs[0], ys[0]);
                    walker.maxX = mapWidth;
                    walker.maxY = mapHeight;
                    walker.setDirection(dirs[0]);
                    walker.stepSize = 1;
                    walker.passesObstacles = false;
                    // `walk` 1 in the role block turns autopilot on at creation.
                    if (walk == 1) {
                        walker.autoPilot = true;
                    } else {
                        walker.autoPilot = false;
                    }
                    list.addElement(walker);
                } else if (Config.debug) {
                    System.out.println((new StringBuffer()).append("\u7cbe\u7075").append(roleId).append("\u5728\u961f\u4f0d\u91cc\u4e0d\u52a0\u5165\u573a\u666f").toString());
                }
            }
        }
        if (list.size() > 0) {
            walkers = new Walker[list.size()];
            list.copyInto(walkers);
        }
        return walkers;
    }

    /**
     * Builds the treasure boxes of the current scene and game mode from `/bin/treasurebox.bin`,
     * with the same scene and phase fallback as `loadRoles`. Returns null when nothing applies.
     */
    private static ImageSprite[] loadTreasureBoxes() {
        byte sceneId = GameData.currentScene;
        // On screens 208 pixels tall or less, boxes are loaded only for scenes listed in
        // `GameData.treasureBox`.
        if (GameCanvas.instance.height <= 208 && !AssetUtils.containsShort(GameData.treasureBox, sceneId)) {
            return null;
        }
        ImageSprite images[] = null;
        byte phase = GameData.gameMode;
        String sceneText;
        String phaseText;
        String rawText;
        if ((sceneText = AssetUtils.extractSection(rawText = AssetUtils.readTextFile("/bin/treasurebox.bin"), (new StringBuffer()).append("scene").append(sceneId).append(":").toString(), (new StringBuffer()).append("scene").append(sceneId).append("End").toString())) == null) {
            return null;
        }
        if ((phaseText = AssetUtils.extractSection(sceneText, (new StringBuffer()).append("phase").append(phase).append(":").toString(), (new StringBuffer()).append("phase").append(phase).append("End").toString())) == null) {
            phaseText = AssetUtils.extractSection(sceneText, "phaseAll:", "phaseAllEnd");
        }
        if (phaseText == null) {
            return null;
        }
        // `amount` gives how many `box<i>:` blocks to read, numbered from 1.
        byte amount = AssetUtils.getConfigByte(phaseText, "amount");
        Vector list = new Vector();
        Image image = null;
        Image image2 = null;
        for (int i = 1; i <= amount; i++) {
            String boxText;
            short boxId = AssetUtils.getConfigShort(boxText = AssetUtils.extractSection(phaseText, (new StringBuffer()).append("box").append(i).append(":").toString(), (new StringBuffer()).append("box").append(i).append("End").toString()), "id");
            byte boxType = AssetUtils.getConfigByte(boxText, "type");
            short position[] = AssetUtils.getConfigShorts(boxText, "position");
            boolean visible = AssetUtils.getConfigInt(boxText, "visible") == 1;
            AssetUtils.getConfigByte(boxText, "dir");
            short money = AssetUtils.getConfigShort(boxText, "money");
            byte items[] = AssetUtils.getConfigBytes(boxText, "items");
            byte equips[] = AssetUtils.getConfigBytes(boxText, "equips");
            ImageSprite box = null;
            // Each box image is loaded at most once per call and shared by all boxes of that type;
            // a hidden box gets a blank 16x16 sprite that still takes part in hit tests.
            if (visible) {
                if (boxType == 0) {
                    if (image == null) {
                        image = ImageLoader.load("/gf/box1.gf");
                    }
                    box = new ImageSprite(image);
                } else if (boxType == 1) {
                    if (image2 == null) {
                        image2 = ImageLoader.load("/gf/box2.gf");
                    }
                    box = new ImageSprite(image2);
                }
            } else {
                box = new ImageSprite(16, 16);
            }
            box.boxType = boxType;
            box.visible = visible;
            box.boxId = boxId;
            // An opened box is put in state 1 and gets no contents; `findBoxNear` only returns
            // boxes in state 0.
            if (AssetUtils.containsShort(GameData.openedBoxes, boxId)) {
                if (Config.debug) {
                    System.out.println("" + box.boxId + "\u53f7\u5b9d\u7bb1\u5df2\u6253\u5f00");
                }
                box.setState(1);
            } else {
                if (Config.debug) {
                    System.out.println("" + box.boxId + "\u53f7\u5b9d\u7bb1\u672a\u6253\u5f00");
                }
                box.setState(0);
                box.money = money;
                box.items = items;
                box.equips = equips;
            }
            box.setPosition(position[0], position[1]);
            // Layer 12 is how `findBoxNear` tells boxes apart from other actors.
            box.layer = 12;
            list.addElement(box);
        }
        if (list.size() > 0) {
            images = new ImageSprite[list.size()];
            list.copyInto(images);
        }
        return images;
    }

    /**
     * Frees scene memory before a reload or a sub-screen. Auto walks are stopped while `sprites`
     * still exists, and the leader's scripted target is dropped. Then it clears the actor lists,
     * open screens and image cache, and releases the tiles. A GC and a 500 ms pause follow.
     */
    public final void clearResources() {
        if (Config.debug) {
            System.out.println("\u6e05\u9664\u8d44\u6e90clearResource()");
        }
        stopAutoWalks();
        if (GameData.roles != null && GameData.roles[GameData.leaderIndex] != null) {
            GameData.roles[GameData.leaderIndex].hasTarget = false;
        }
        sprites = null;
        overlaySprites = null;
        mapScene = null;
        dialog = null;
        activeMenu = null;
        ImageLoader.clear();
        if (tileMap != null) {
            tileMap.release();
        }
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            InterruptedException ex = e;
            e.printStackTrace();
        }
        if (Config.debug) {
            System.out.println("\u6e05\u9664\u8d44\u6e90\u7ed3\u675f");
        }
    }

    /**
     * Brings the map back after a battle: a full reload when the map was freed before the battle,
     * otherwise a tile reset, music and subState 0.
     */
    public final void resumeScene() {
        if (Config.unloadBeforeBattle) {
            startLoading();
        } else {
            tileMap.reset();
            Main.self.playMusic(GameData.music, -1, 100);
            subState = 0;
        }
        ImageLoader.clearCache(1);
        System.gc();
        try {
            Thread.sleep(400L);
        } catch (InterruptedException e) {
            InterruptedException ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Per-frame update and draw. In state 2 with subState 0 and no banner showing, it runs
     * proximity checks, scripted walking, movement and the event script. The battle flash, shake
     * and vanish run regardless of subState. Then `renderState` draws.
     */
    public final void render(Graphics graphics) {
        if (state == 2) {
            if (subState == 0) {
                scrollCamera();
                // Everything on the map pauses while a name banner is queued, since the banner
                // blocks movement and script updates.
                if (!nameBannerShowing) {
                    // Proximity and event checks run only when no script is active, so a running
                    // event cannot retrigger itself.
                    if (!eventScript.active) {
                        updateNearbyRole();
                        updateNearbyBox();
                        eventScript.triggerAt(GameData.roles[GameData.leaderIndex].getFrameBounds(1));
                        eventScript.findManualEvent(GameData.roles[GameData.leaderIndex].getFrameBounds(1));
                        updateNearbyItem();
                        updateNearbyTrigger();
                    }
                    // Actor animation advances every third frame and the event script every
                    // fourth, which slows them relative to movement.
                    if (sprites != null && GameCanvas.instance.frameCounter % 3 == 0) {
                        sprites.animate();
                    }
                    walkRolesToTargets();
                    playRoleActions();
                    autoWalkRoles();
                    if (!GameData.paused) {
                        handleMovement();
                    }
                    if (GameCanvas.instance.frameCounter % 4 == 0) {
                        eventScript.update();
                    }
                }
            }
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                updateBattleFlash();
            }
            // While shaking, the map is drawn 4 pixels lower on one frame in four.
            if (shaking) {
                if (GameCanvas.instance.frameCounter % 4 == 0) {
                    shakeOffset = 4;
                } else {
                    shakeOffset = 0;
                }
            } else {
                shakeOffset = 0;
            }
            // A role joining the party blinks a few times before it leaves the map.
            if (roleVanishing && GameCanvas.instance.frameCounter % 2 == 0) {
                vanishTimer--;
                if (vanishTimer > 0) {
                    vanishingRole.visible = !vanishingRole.visible;
                } else {
                    vanishingRole.visible = false;
                    if (sprites != null) {
                        sprites.removeActor(vanishingRole);
                    }
                    vanishingRole = null;
                    roleVanishing = false;
                    eventScript.advance(0);
                }
            }
        }
        renderState(graphics);
        // Dead map effects are dropped after drawing, so each one still shows on its last frame.
        if (mapEffects != null) {
            mapEffects.removeDead();
        }
    }

    /**
     * Draws the current state. In the map view the tiles and actors are drawn inside an offset
     * translation, and the translation is switched between screen and map coordinates for the
     * parts that are placed in map space. Overlays such as dialog, bubble, story, banner,
     * transition, sleep and flash come on top.
     */
    private void renderState(Graphics graphics) {
        int index = 0;
        if (state == 1) {
            HitTester.setMode(0);
            boolean loaded;
            // The loading bar reports completion; the first frame after that switches to the map.
            if (loaded = GameData.drawLoading(graphics)) {
                state = 2;
                subState = 0;
            }
        } else if (state == 2) {
            // These models only redraw the scene every other frame.
            int frameDivisor = 1;
            // On these device models the map is redrawn only on even frames.
            if (Config.model.equals("N7610") || Config.model.equals("D608") || Config.model.equals("E398") || Config.model.equals("L6") || Config.model.equals("L7") || Config.model.equals("K1") || Config.model.equals("N6230i")) {
                frameDivisor = 2;
            }
            if (GameCanvas.instance.frameCounter % frameDivisor == 0) {
                graphics.setColor(GameData.bgColor);
                graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                if (subState == 0) {
                    // Pointer mode 1 is chosen only when no chat, dialog, banner, transition or
                    // script lock covers the map.
                    if (!chatActive && !dialogOpen && !nameBannerShowing && !transition.isRunning() && !eventScript.locked) {
                        HitTester.setMode(1);
                    } else {
                        HitTester.setMode(0);
                    }
                    graphics.translate(offsetX, offsetY);
                    if (tileMap != null) {
                        tileMap.paintBase(graphics, 0, shakeOffset);
                    }
                    // Event markers are drawn in map coordinates, so the camera translation is
                    // applied just for them and then undone.
                    graphics.translate(-cameraX, -cameraY);
                    if (eventScript != null) {
                        eventScript.drawMarkers(graphics);
                    }
                    graphics.translate(cameraX, cameraY);
                    if (sprites != null) {
                        sprites.paint(graphics, 0, shakeOffset);
                    }
                    if (tileMap != null) {
                        tileMap.paintOverlay(graphics, 0, shakeOffset);
                    }
                    graphics.translate(-cameraX, -cameraY);
                    // The emote is likewise placed in map coordinates.
                    if (emoteAnim != null) {
                        emoteAnim.paint(graphics);
                        if (GameCanvas.instance.frameCounter % 2 == 0) {
                            emoteAnim.nextFrame(true);
                        }
                    }
                    graphics.translate(cameraX, cameraY);
                    if (mapEffects != null) {
                        mapEffects.draw(graphics, 0, 0);
                    }
                    if (overlaySprites != null) {
                        overlaySprites.draw(graphics, 0, 0);
                    }
                    renderDebug(graphics);
                    graphics.translate(-offsetX, -offsetY);
                    // Scene 1 labels places with names; the images and both tables are loaded on
                    // first draw and kept.
                    if (GameData.currentScene == 1 && !transition.isRunning()) {
                        if (bigMapNames == null) {
                            nameBgImage = ImageLoader.load("/gf/nameBg.gf");
                            mapNameImage = ImageLoader.load("/gf/mapname.gf");
                            String text = AssetUtils.readTextFile("/bin/nameInbigMap.bin");
                            bigMapNames = AssetUtils.readSectionShortRows(text, "nameInBigMap:", "end", "=");
                            bigMapNamePos = AssetUtils.readSectionShortRows(text, "posInBigMap:", "end", "=");
                        }
                        graphics.translate(-cameraX, -cameraY);
                        for (int i = 0; bigMapNames != null && i < bigMapNames.length; i++) {
                            graphics.drawImage(nameBgImage, bigMapNamePos[i][0], bigMapNamePos[i][1], 33);
                            // Text starts half the background width left of the anchor plus half
                            // the spare width, e.g. a 60-pixel background with 3 glyphs (36 px)
                            // starts 18 pixels left of the anchor.
                            AssetUtils.drawTileRow(graphics, mapNameImage, 12, 12, bigMapNames[i], (bigMapNamePos[i][0] - (nameBgImage.getWidth() / 2)) + ((nameBgImage.getWidth() - (12 * bigMapNames[i].length)) / 2), bigMapNamePos[i][1] - 2, 0, 36);
                        }
                        graphics.translate(cameraX, cameraY);
                    }
                    // The animated corner icon is loaded on the first free frame and drawn from
                    // the next one onward.
                    if (!chatActive && !dialogOpen && !nameBannerShowing && !transition.isRunning() && !eventScript.locked) {
                        graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                        if (smsAnim == null) {
                            smsAnim = new Animation();
                            smsAnim.load("/av/public/smsav.av", 2);
                            smsAnim.setPosition(GameCanvas.instance.width - 13, GameCanvas.instance.height - 13);
                        } else {
                            smsAnim.paint(graphics);
                            if (GameCanvas.instance.frameCounter % 2 == 0) {
                                smsAnim.nextFrame(true);
                            }
                        }
                    }
                } else if (subState == 1) {
                    activeMenu.paint(graphics);
                } else if (subState == 2) {
                    if (mapScene != null) {
                        mapScene.paint(graphics);
                    }
                } else if (subState == 5) {
                    HitTester.setMode(3);
                    GameMenu.drawTitleBar(graphics, 0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                    graphics.setColor(255);
                    graphics.drawString("\u8d85\u7ea7\u4f53\u9a8c", GameCanvas.instance.width >> 1, 7, 17);
                    // Centres the list vertically, e.g. height 320, font 16 and 3 items give (320
                    // - 64 - 20 - 3) / 2 + 21 = 137; rows are then 26 pixels apart.
                    int listTop = (GameCanvas.instance.height - (menuItems.length + 1) * AssetUtils.fontHeight - (menuItems.length - 1) * 10 - 3) / 2 + AssetUtils.fontHeight + 5;
                    for (int k = 0; k < menuItems.length; k++) {
                        if (k == menuIndex) {
                            AssetUtils.drawStringShadow(graphics, menuItems[k], GameCanvas.instance.width >> 1, (k * (10 + AssetUtils.fontHeight)) + listTop, 16771409, 0, 17);
                        } else {
                            graphics.setColor(255);
                            graphics.drawString(menuItems[k], GameCanvas.instance.width >> 1, (k * (AssetUtils.fontHeight + 10)) + listTop, 17);
                        }
                    }
                } else if (subState == 6) {
                    if (smsScreen != null) {
                        smsScreen.paint(graphics);
                    }
                } else if (subState == 7) {
                } else if (subState == 3) {
                    if (shopScreen != null) {
                        shopScreen.paint(graphics);
                    }
                } else if (subState == 4 && upgradeScreen != null) {
                    upgradeScreen.paint(graphics);
                }
                // Overlays below are drawn over whichever sub-screen is active, with the full
                // screen as clip.
                graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                if (dialogOpen && dialog != null && dialog.active) {
                    dialog.paint(graphics);
                }
                if (chatActive && bubbleText != null && bubbleText.visible) {
                    bubbleText.paint(graphics);
                }
                if (GameData.paused) {
                    renderStory(graphics);
                }
                if (!transition.isRunning() && nameBanner != null && nameBannerShowing) {
                    renderNameBanner(graphics);
                }
                if (transition != null) {
                    transition.paint(graphics);
                }
                // The sleep screen counts down one per drawn frame and advances the script when it
                // reaches 0.
                if (sleeping) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                    graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                    graphics.setColor(16777215);
                    graphics.drawString("\u7761\u4e86\u4e00\u591c......", GameCanvas.instance.width / 2, GameCanvas.instance.height / 2, 17);
                    sleepTimer--;
                    if (sleepTimer <= 0) {
                        sleeping = false;
                        eventScript.advance(0);
                    }
                }
                // During the battle flash, `blinking` alternates, covering the screen in white
                // every other flash step.
                if (blinking) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
                }
            }
        } else if (state == 3) {
            HitTester.setMode(0);
            graphics.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            // The story background is filled with whatever colour the graphics object last held.
            graphics.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
            renderStory(graphics);
        } else if (state == 4) {
            HitTester.setMode(0);
            if (chapterScreen != null) {
                chapterScreen.paint(graphics);
            }
            if (transition != null) {
                transition.paint(graphics);
            }
        }
        HitTester.paint(graphics);
    }

    /**
     * Debug view: draws map, actor and event area outlines in map space, then the pointer-drawn
     * rectangle with its `(x,y,w,h)` label, drawn once dark and once white with a one-pixel offset
     * as a shadow.
     */
    private void renderDebug(Graphics graphics) {
        try {
            if (Config.debug) {
                graphics.translate(-cameraX, -cameraY);
                if (tileMap != null) {
                    tileMap.paint(graphics);
                }
                if (sprites != null) {
                    sprites.paintOverlay(graphics);
                }
                if (eventScript != null) {
                    eventScript.drawAreas(graphics);
                }
                graphics.translate(cameraX, cameraY);
            }
            if (Config.debug) {
                // Outline the rectangle picked with the pointer.
                graphics.setColor(16777215);
                // Normalises the press and drag points so the rectangle has a positive width and
                // height whichever way it was dragged.
                int left = touchX < dragX ? touchX : dragX;
                int top = touchY < dragY ? touchY : dragY;
                int right = dragX > touchX ? dragX : touchX;
                int bottom = dragY > touchY ? dragY : touchY;
                graphics.translate(-cameraX, -cameraY);
                graphics.drawRect(left, top, right - left, bottom - top);
                graphics.setColor(0);
                graphics.drawString((new StringBuffer()).append("(").append(left).append(",").append(top).append(",").append(right - left).append(",").append(bottom - top).append(")").toString(), left + 1, bottom + 1, 20);
                graphics.setColor(16777215);
                graphics.drawString((new StringBuffer()).append("(").append(left).append(",").append(top).append(",").append(right - left).append(",").append(bottom - top).append(")").toString(), left, bottom, 20);
                graphics.translate(cameraX, cameraY);
            }
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Jumps the camera so the leader is centred, then clamps it to the map. E.g. leader x 100 on a
     * 240-wide screen gives -20, clamped to 0; a map narrower than the screen also gives 0.
     */
    private void centerCamera() {
        if (GameData.roles[GameData.leaderIndex] != null) {
            cameraX = (short) (GameData.roles[GameData.leaderIndex].x - GameCanvas.instance.width / 2);
            cameraY = (short) (GameData.roles[GameData.leaderIndex].y - GameCanvas.instance.height / 2);
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - GameCanvas.instance.width) {
            cameraX = (short) (mapWidth - GameCanvas.instance.width);
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - GameCanvas.instance.height) {
            cameraY = (short) (mapHeight - GameCanvas.instance.height);
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
    }

    /**
     * Moves the camera toward its target by the leader's step size per frame on each axis and
     * snaps when it would overshoot. It then passes the view rectangle to every drawable layer.
     * With the free camera on, only the clip update runs.
     */
    private void scrollCamera() {
        if (!Config.freeCamera) {
            short targetX = 0;
            short targetY = 0;
            byte step = GameData.roles[GameData.leaderIndex].stepSize;
            if (customCamera) {
                if (cameraTarget == 0) {
                    targetX = (short) (cameraTargetX - GameCanvas.instance.width / 2);
                    targetY = (short) (cameraTargetY - GameCanvas.instance.height / 2);
                } else if (cameraTarget == 1) {
                    targetX = (short) (cameraSprite.x - GameCanvas.instance.width / 2);
                    targetY = (short) (cameraSprite.y - GameCanvas.instance.height / 2);
                }
            } else {
                targetX = (short) (GameData.roles[GameData.leaderIndex].x - GameCanvas.instance.width / 2);
                targetY = (short) (GameData.roles[GameData.leaderIndex].y - GameCanvas.instance.height / 2);
            }
            // The target is clamped like in `centerCamera`, so a pan never aims outside the map.
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > mapWidth - GameCanvas.instance.width && (targetX = (short) (mapWidth - GameCanvas.instance.width)) < 0) {
                targetX = 0;
            }
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > mapHeight - GameCanvas.instance.height && (targetY = (short) (mapHeight - GameCanvas.instance.height)) < 0) {
                targetY = 0;
            }
            // Move toward the target by one step per frame on each axis.
            int reachedX = 0;
            int reachedY = 0;
            // Example: camera 10, target 17, step 3 gives 13, 16, then 17 after the snap; an axis
            // counts as reached only on a frame where it does not move.
            if (cameraX < targetX && cameraX < mapWidth - GameCanvas.instance.width) {
                cameraX = (short) (cameraX + step);
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            } else if (cameraX > targetX && cameraX > 0) {
                cameraX = (short) (cameraX - step);
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            } else {
                reachedX = 1;
            }
            if (cameraY < targetY && cameraY < mapHeight - GameCanvas.instance.height) {
                cameraY = (short) (cameraY + step);
                if (cameraY > targetY) {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY && cameraY > 0) {
                cameraY = (short) (cameraY - step);
                if (cameraY < targetY) {
                    cameraY = targetY;
                }
            } else {
                reachedY = 1;
            }
            // A scripted pan ends only when both axes are reached; the script is advanced once,
            // because `cameraSettled` is set first.
            if (reachedX != 0 && reachedY != 0 && !cameraSettled) {
                cameraSettled = true;
                eventScript.advance(0);
            }
        }
        // The clip is the smaller of screen and map size, so a small map is not drawn past its
        // edges.
        short viewW = GameCanvas.instance.width <= mapWidth ? GameCanvas.instance.width : mapWidth;
        short viewH = GameCanvas.instance.height <= mapHeight ? GameCanvas.instance.height : mapHeight;
        if (tileMap != null) {
            tileMap.setClip(cameraX, cameraY, viewW, viewH);
        }
        if (sprites != null) {
            sprites.setClip(cameraX, cameraY, viewW, viewH);
        }
        if (mapEffects != null) {
            // Map effects get the full screen size, unlike the other layers.
            mapEffects.setOffset(cameraX, cameraY, GameCanvas.instance.width, GameCanvas.instance.height);
        }
        if (overlaySprites != null) {
            overlaySprites.setOffset(cameraX, cameraY, viewW, viewH);
        }
    }

    /**
     * Moves the leader one step per frame for a held direction when nothing blocks input. The
     * codes follow MIDP game actions: 2 left, 5 right, 1 up, 6 down. The leader's facing values
     * are 2, 3, 1 and 0 for those directions.
     */
    private void handleMovement() {
        if (!loading && !eventScript.locked && !enteringBattle && !nameBannerShowing && !dialogOpen && !chatActive) {
            if (Config.freeCamera) {
                // In free camera mode the same keys pan the camera by `Config.freeCameraStep`
                // without any clamping.
                if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 2)) {
                    cameraX = (short) (cameraX - Config.freeCameraStep);
                }
                if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 5)) {
                    cameraX = (short) (cameraX + Config.freeCameraStep);
                }
                if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 1)) {
                    cameraY = (short) (cameraY - Config.freeCameraStep);
                }
                if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 6)) {
                    cameraY = (short) (cameraY + Config.freeCameraStep);
                }
            } else if (state == 2) {
                // Player movement waits while the script controls the camera or a pan is still
                // running.
                if (customCamera || !cameraSettled) {
                    return;
                }
                if (subState == 0) {
                    // Only one direction is taken per frame, checked in the order left, right, up,
                    // down.
                    if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 2)) {
                        GameData.roles[GameData.leaderIndex].setDirection(2);
                        GameData.roles[GameData.leaderIndex].moveStep();
                    } else if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 5)) {
                        GameData.roles[GameData.leaderIndex].setDirection(3);
                        GameData.roles[GameData.leaderIndex].moveStep();
                    } else if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 1)) {
                        GameData.roles[GameData.leaderIndex].setDirection(1);
                        GameData.roles[GameData.leaderIndex].moveStep();
                    } else if (AssetUtils.containsInt(GameCanvas.instance.pressedKeys, 6)) {
                        GameData.roles[GameData.leaderIndex].setDirection(0);
                        GameData.roles[GameData.leaderIndex].moveStep();
                    } else if (!GameData.roles[GameData.leaderIndex].flying && !GameData.roles[GameData.leaderIndex].hasTarget) {
                        for (int i = 0; GameData.roles != null && i < GameData.roles.length; i++) {
                            GameData.roles[i].setFrame(0);
                        }
                    } else if (GameData.roles[GameData.leaderIndex].flying && GameCanvas.instance.frameCounter % GameData.updateInterval == 0) {
                        GameData.roles[GameData.leaderIndex].nextFrame(true);
                    }
                }
            }
        }
    }

    /**
     * Routes a key press by state and subState. Nothing is handled while loading, entering a
     * battle or showing a banner. During a paused ending story, a key after the text has finished
     * resets the game and returns to the cover.
     */
    public final void onKeyPressed(int keyCode) {
        if (!loading && !enteringBattle && !nameBannerShowing) {
            if (GameData.paused) {
                if (storyFinished) {
                    GameData.paused = false;
                    storyFinished = false;
                    GameCanvas.screenState = 0;
                    GameCanvas.instance.stageScreen.state = 0;
                    GameData.resetGameState();
                    Main.self.showCover();
                }
            } else if (Config.freeCamera) {
                // Keys are ignored while the free camera is on.
            } else if (state == 2) {
                // In debug mode key code 57, the '9' key, reloads the scene.
                if (Config.debug && keyCode == 57) {
                    startLoading();
                }
                if (subState == 1) {
                    KeyDispatcher.handleKey(keyCode);
                } else if (subState == 2) {
                    BattleInputHandler.handleBattleKey(keyCode);
                } else if (subState == 5) {
                    // Confirm with game action 8 or the left soft key: the map is freed first, and
                    // only the entry equal to the fixed label opens `smsScreen` in subState 6.
                    if (keyCode == 8 || keyCode == KeyMap.SOFT_LEFT) {
                        if (Config.unloadBeforeBattle) {
                            subState = 0;
                            clearResources();
                        } else {
                            tileMap.unload();
                            System.gc();
                        }
                        if (menuItems[menuIndex].equals("\u77ed\u4fe1\u670d\u52a1")) {
                            smsScreen = new ShopScreen();
                            smsScreen.loadConfig("/bin/smsItem.bin");
                            subState = 6;
                        } else if (menuItems[menuIndex].equals("\u9886\u53d6\u793c\u54c1")) {
                        }
                        Main.self.stopMusic();
                        menuIndex = 0;
                    } else if (keyCode == 1) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuItems.length - 1;
                        }
                    } else if (keyCode == 6) {
                        menuIndex++;
                        if (menuIndex > menuItems.length - 1) {
                            menuIndex = 0;
                        }
                    } else if (keyCode == KeyMap.SOFT_RIGHT) {
                        // The right soft key changes `subState` on
                        // `GameCanvas.instance.stageScreen`, not on this object directly.
                        GameCanvas.instance.stageScreen.subState = 0;
                    }
                } else if (subState == 6) {
                    smsScreen.handleKey(keyCode);
                } else if (subState == 7) {
                } else if (subState == 3) {
                    shopScreen.dispatchKey(keyCode);
                } else if (subState == 4) {
                    upgradeScreen.handleKey(keyCode);
                } else {
                    InputController.handleKey(keyCode);
                }
            } else if (state == 3) {
                // Before the story ends a key speeds the scroll to 5; after it ends the key acts
                // on `choiceIndex`.
                if (!storyFinished) {
                    scrollSpeed = 5;
                } else if (choiceIndex == 1) {
                    GameCanvas.screenState = 0;
                    backgroundImage = null;
                    state = 0;
                    GameData.resetGameState();
                    Main.self.showCover();
                } else if (choiceIndex == 2) {
                    GameCanvas.screenState = 5;
                    state = 2;
                    subState = 0;
                    backgroundImage = null;
                    storyLines = null;
                }
            } else if (state == 4 && chapterScreen != null) {
                chapterScreen.handleKey(keyCode);
            }
        }
    }

    /**
     * Routes a press to the active screen, then records it for the debug rectangle. In battle the
     * screen point is kept; otherwise it is turned into map coordinates, e.g. x 50 with camera 100
     * and offset 20 gives 130.
     */
    public final void onPointerPressed(int x, int y) {
        if (state == 2) {
            if (subState == 1) {
                KeyDispatcher.handlePointer(x, y);
            } else if (subState == 2) {
                BattleInputHandler.handleScreenTap(x, y);
            } else if (subState == 3) {
                shopScreen.onPointerPressed(x, y);
            } else if (subState == 4) {
                upgradeScreen.handlePointer(x, y);
            } else if (subState == 6) {
                smsScreen.handlePointer(x, y);
            } else if (subState == 7) {
            } else {
                InputController.handlePointer(x, y);
            }
        } else if (state == 4 && chapterScreen != null) {
            chapterScreen.handlePointer(x, y);
        }
        // This check runs for every state, so outside state 2 the point is still stored in map
        // coordinates.
        if (subState == 2) {
            touchX = x;
            touchY = y;
        } else {
            touchX = (x + cameraX) - offsetX;
            touchY = (y + cameraY) - offsetY;
        }
        dragX = touchX;
        dragY = touchY;
        System.out.println((new StringBuffer()).append("\u6309\u4e0b(").append(touchX).append(",").append(touchY).append(")").toString());
    }

    /**
     * Updates the drag corner in map coordinates and prints the normalised rectangle as
     * `(x,y,w,h)`.
     */
    public final void onPointerDragged(int x, int y) {
        dragX = (x + cameraX) - offsetX;
        dragY = (y + cameraY) - offsetY;
        int minX = touchX < dragX ? touchX : dragX;
        int minY = touchY < dragY ? touchY : dragY;
        int maxX = dragX > touchX ? dragX : touchX;
        int maxY = dragY > touchY ? dragY : touchY;
        System.out.println((new StringBuffer()).append("(").append(minX).append(",").append(minY).append(",").append(maxX - minX).append(",").append(maxY - minY).append(")").toString());
    }

    /**
     * Sets only the drag corner, leaving the press point unchanged.
     */
    public final void setTouchPoint(int x, int y) {
        dragX = (x + cameraX) - offsetX;
        dragY = (y + cameraY) - offsetY;
    }

    /**
     * Refreshes `nearbyBox` each frame unless the script is locked, a sub-screen is open or the
     * leader ignores events.
     */
    private void updateNearbyBox() {
        if (eventScript.locked || subState != 0 || GameData.roles[GameData.leaderIndex] == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        nearbyBox = findBoxNear(GameData.roles[GameData.leaderIndex]);
        if (nearbyBox != null) {
            nearBoxFound = true;
        } else {
            nearBoxFound = false;
        }
    }

    /**
     * Returns the first unopened box (layer 12, state 0) whose frame bounds, grown by 5 pixels on
     * each side, overlap the walker's move box. Any exception gives null.
     */
    private ImageSprite findBoxNear(Walker walker) {
        try {
            for (int i = 0; sprites.actors != null && i < sprites.actors.length; i++) {
                if (sprites.actors[i] != null && walker != sprites.actors[i] && sprites.actors[i].layer == 12) {
                    short[] box = walker.getMoveBox();
                    short[] area;
                    if ((area = sprites.actors[i].getFrameBounds(1)) != null) {
                        // Grow the box by 5 pixels on every side.
                        area[0] = (short) (area[0] - 5);
                        area[1] = (short) (area[1] - 5);
                        area[2] = (short) (area[2] + 10);
                        area[3] = (short) (area[3] + 10);
                        if (AssetUtils.rectsIntersect(box[0], box[1], box[2], box[3], area[0], area[1], area[2], area[3]) && ((ImageSprite) sprites.actors[i]).state == 0) {
                            return (ImageSprite) sprites.actors[i];
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same guard as `updateNearbyBox`; the result is kept in `nearbyItem` and `hasNearbyItem`.
     */
    private void updateNearbyItem() {
        if (eventScript.locked) {
            return;
        }
        if (subState != 0 || GameData.roles[GameData.leaderIndex] == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        nearbyItem = null;
        nearbyItem = findItemAt(GameData.roles[GameData.leaderIndex].getMoveBox());
        if (nearbyItem != null) {
            hasNearbyItem = true;
        } else {
            hasNearbyItem = false;
        }
    }

    /**
     * Returns the first layer 3 actor whose bounds, grown by 5 pixels on each side, overlap `box`,
     * or null.
     */
    private Sprite findItemAt(short[] box) {
        try {
            for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
                if (sprites.actors[i] != null && sprites.actors[i].layer == 3) {
                    short[] area;
                    if ((area = sprites.actors[i].getFrameBounds(1)) != null) {
                        area[0] = (short) (area[0] - 5);
                        area[1] = (short) (area[1] - 5);
                        area[2] = (short) (area[2] + 10);
                        area[3] = (short) (area[3] + 10);
                        if (AssetUtils.rectsIntersect(area[0], area[1], area[2], area[3], box[0], box[1], box[2], box[3])) {
                            return (Sprite) sprites.actors[i];
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same guard as the other checks; the result is kept in `nearbyTrigger` and
     * `hasNearbyTrigger`.
     */
    private void updateNearbyTrigger() {
        if (eventScript.locked) {
            return;
        }
        if (subState != 0 || GameData.roles[GameData.leaderIndex] == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        nearbyTrigger = null;
        nearbyTrigger = findTriggerAt(GameData.roles[GameData.leaderIndex].getMoveBox());
        if (nearbyTrigger != null) {
            hasNearbyTrigger = true;
        } else {
            hasNearbyTrigger = false;
        }
    }

    /**
     * Returns the first layer 4 actor whose grown bounds overlap `box`, cast to `FrameSprite`, or
     * null.
     */
    private FrameSprite findTriggerAt(short[] box) {
        try {
            for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
                if (sprites.actors[i] != null && sprites.actors[i].layer == 4) {
                    short[] area;
                    if ((area = sprites.actors[i].getFrameBounds(1)) != null) {
                        area[0] = (short) (area[0] - 5);
                        area[1] = (short) (area[1] - 5);
                        area[2] = (short) (area[2] + 10);
                        area[3] = (short) (area[3] + 10);
                        if (AssetUtils.rectsIntersect(area[0], area[1], area[2], area[3], box[0], box[1], box[2], box[3])) {
                            return (FrameSprite) sprites.actors[i];
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same guard; the closest match is not sought, only the first one in actor order.
     */
    private void updateNearbyRole() {
        if (eventScript.locked) {
            return;
        }
        if (subState != 0 || GameData.roles[GameData.leaderIndex] == null) {
            return;
        }
        if (GameData.roles[GameData.leaderIndex].ignoresEvents) {
            return;
        }
        nearbyRole = null;
        nearbyRole = findRoleNear(GameData.roles[GameData.leaderIndex]);
        if (nearbyRole != null) {
            hasNearbyRole = true;
        } else {
            hasNearbyRole = false;
        }
    }

    /**
     * Returns the first other layer 1 walker whose bounds, grown by 5 pixels on each side, overlap
     * the walker's move box, or null.
     */
    private Walker findRoleNear(Walker walker) {
        try {
            for (int i = 0; sprites.actors != null && i < sprites.actors.length; i++) {
                if (sprites.actors[i] != null && walker != sprites.actors[i] && sprites.actors[i].layer == 1) {
                    short[] box = walker.getMoveBox();
                    short[] area;
                    if ((area = sprites.actors[i].getFrameBounds(1)) != null) {
                        area[0] = (short) (area[0] - 5);
                        area[1] = (short) (area[1] - 5);
                        area[2] = (short) (area[2] + 10);
                        area[3] = (short) (area[3] + 10);
                        if (AssetUtils.rectsIntersect(box[0], box[1], box[2], box[3], area[0], area[1], area[2], area[3])) {
                            return (Walker) sprites.actors[i];
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Exception ex = e;
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Steps every layer 1 walker that has a target, in both the scene and the overlay list; layer
     * 1 entries are assumed to be `Walker`s.
     */
    private void walkRolesToTargets() {
        int i;
        for (i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
            if (sprites.actors[i] != null && sprites.actors[i].layer == 1 && ((Walker) sprites.actors[i]).hasTarget) {
                ((Walker) sprites.actors[i]).walkToTarget();
            }
        }
        for (i = 0; overlaySprites != null && overlaySprites.items != null && i < overlaySprites.items.length; i++) {
            if (overlaySprites.items[i] != null && overlaySprites.items[i].layer == 1 && ((Walker) overlaySprites.items[i]).hasTarget) {
                ((Walker) overlaySprites.items[i]).walkToTarget();
            }
        }
    }

    /**
     * Advances the action frames of roles currently playing a scripted action.
     */
    private void playRoleActions() {
        for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
            if (sprites.actors[i] != null && sprites.actors[i].layer == 1 && ((Walker) sprites.actors[i]).playingAction) {
                ((Walker) sprites.actors[i]).advanceFrame();
            }
        }
    }

    /**
     * Only type 2 roles with auto walking on move by themselves each frame.
     */
    private void autoWalkRoles() {
        for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
            if (sprites.actors[i] != null && sprites.actors[i].layer == 1 && ((Walker) sprites.actors[i]).spriteType == 2 && ((Walker) sprites.actors[i]).autoWalking) {
                ((Walker) sprites.actors[i]).updateAutoMove();
            }
        }
    }

    /**
     * Opens the dialog with `texts` from `startIndex` onward. A first entry beginning with "0" is
     * skipped, and every "&" is replaced in the caller's array itself. The speaking NPC is turned
     * toward the leader before the first entry loads.
     */
    public final void showDialog(String[] texts, int startIndex) {
        if (dialog == null) {
            dialog = new TextDialog();
        }
        boolean startsWith = texts[startIndex].startsWith("0");
        int firstIndex = startIndex;
        if (startsWith) {
            firstIndex = startIndex + 1;
        }
        Vector list = new Vector();
        String[] options = null;
        for (int i = firstIndex; i < texts.length; i++) {
            // "&" stands for the leader's name.
            if (texts[i].indexOf("&") != -1) {
                texts[i] = replaceAllText(texts[i], "&", GameData.roles[GameData.leaderIndex].label);
            }
            list.addElement(texts[i]);
        }
        // If nothing is left after skipping, `options` stays null.
        if (list.size() > 0) {
            options = new String[list.size()];
            list.copyInto(options);
        }
        dialog.lastItem = eventScript.currentEvent.chatSprite;
        dialog.options = options;
        dialog.selectedIndex = 0;
        turnNpcToward();
        dialog.loadEntry();
        dialog.active = true;
        dialogOpen = true;
    }

    /**
     * Closes and drops the dialog, then clears the remembered nearby role and the input
     * controller's last target before a short GC pause.
     */
    public final void closeDialog() {
        if (dialog != null) {
            dialog.close();
            dialog = null;
        }
        nearbyRole = null;
        InputController.lastTarget = null;
        hasNearbyRole = false;
        dialogOpen = false;
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {
            InterruptedException ex = e;
            e.printStackTrace();
        }
    }

    /**
     * Turns the current event's speaker toward the leader and stops its autopilot; only sprite
     * types 2 and below turn, and their previous facing is saved in `lastDirection`.
     */
    public final void turnNpcToward() {
        if (eventScript.currentEvent == null || eventScript.currentEvent.chatSprite == null) {
            if (Config.debug) {
                System.out.println("eventObj.chatSprite=null");
            }
            return;
        }
        eventScript.currentEvent.chatSprite.disableAutoPilot();
        if (eventScript.currentEvent.chatSprite.spriteType <= 2) {
            if (Config.debug) {
                System.out.println("\u8ba9NPC\u8f6c\u5411");
            }
            eventScript.currentEvent.chatSprite.lastDirection = eventScript.currentEvent.chatSprite.direction;
            int dy = GameData.roles[GameData.leaderIndex].y - eventScript.currentEvent.chatSprite.y;
            int dx = GameData.roles[GameData.leaderIndex].x - eventScript.currentEvent.chatSprite.x;
            // The larger axis decides. E.g. leader (100, 50) and NPC (100, 80) give dy -30 and dx
            // 0, so the NPC faces 1 (up); equal distances pick a horizontal facing.
            if (Math.abs(dy) > Math.abs(dx)) {
                if (dy < 0) {
                    eventScript.currentEvent.chatSprite.setDirection(1);
                } else {
                    eventScript.currentEvent.chatSprite.setDirection(0);
                }
            } else if (dx >= 0) {
                eventScript.currentEvent.chatSprite.setDirection(3);
            } else {
                eventScript.currentEvent.chatSprite.setDirection(2);
            }
        }
    }

    /**
     * Called every second frame. Each call toggles the white flash and counts down. At 0 it frees
     * the map, builds the battle screen with the party and any scripted enemies, and starts
     * loading it. If the battle is not ready, it drops the screen and returns pointer mode 1.
     */
    private void updateBattleFlash() {
        if (battleFlashing) {
            blinking = !blinking;
            flashCount--;
            if (flashCount <= 0) {
                battleFlashing = false;
                blinking = false;
                mapScene = null;
                // The map is freed the same two ways as for shops and upgrades: a full clear, or
                // unloading only the tiles.
                if (Config.unloadBeforeBattle) {
                    subState = 0;
                    clearResources();
                } else {
                    tileMap.unload();
                }
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    InterruptedException ex = e;
                    e.printStackTrace();
                }
                mapScene = new BattleScreen();
                mapScene.enemyTypes = enemyTypes;
                mapScene.heroes = GameData.getActiveRoles();
                if (enemyTypes != null) {
                    mapScene.scriptedBattle = true;
                }
                GameCanvas.instance.stageScreen.mapScene.actionState = 0;
                // Only a ready battle switches to subState 2 and starts its load thread; in every
                // case `enteringBattle` is cleared afterward.
                if (mapScene.isBattleReady()) {
                    subState = 2;
                    mapScene.startLoadThread();
                    Main.self.stopMusic();
                } else {
                    mapScene = null;
                    System.gc();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        InterruptedException ex = e;
                        e.printStackTrace();
                    }
                    HitTester.setMode(1);
                }
                enteringBattle = false;
            }
        }
    }

    /**
     * Parses enemy ids from `texts[startIndex]` onward, e.g. ["battle", "3", "5"] with index 1
     * gives {3, 5}; a non-numeric entry throws `NumberFormatException`.
     */
    public final void startBattleWith(String[] texts, int startIndex) {
        byte[] bytes = new byte[texts.length - startIndex];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(texts[i + startIndex]);
        }
        beginBattle(bytes);
    }

    public final void startBattle() {
        beginBattle((byte[]) null);
    }

    /**
     * Starts the flash countdown; the battle itself begins when `updateBattleFlash` reaches 0.
     */
    private void beginBattle(byte[] enemyTypes) {
        enteringBattle = true;
        Main.self.stopMusic();
        this.enemyTypes = enemyTypes;
        flashCount = 5;
        battleFlashing = true;
    }

    /**
     * Cleans up after a battle: story battles restore stats 3 and 5 from their sums, and any stat
     * 3 at 0 or below is raised to 1. The battle is unloaded, followers are hidden again on scene
     * 1 or when flying, and the map resumes.
     */
    public final void endBattle() {
        if (eventScript.mustLose) {
            eventScript.mustLose = false;
        }
        if (eventScript.storyBattle) {
            for (int i = 0; i < GameData.roles.length; i++) {
                GameData.roles[i].statValues[3] = GameData.roles[i].sumMagic();
                GameData.roles[i].statValues[5] = GameData.roles[i].sumCharisma();
            }
            eventScript.storyBattle = false;
        }
        for (int i = 0; i < GameData.roles.length; i++) {
            if (GameData.roles[i].statValues[3] <= 0) {
                GameData.roles[i].statValues[3] = 1;
            }
        }
        Main.self.stopMusic();
        mapScene.unloadBattle();
        mapScene = null;
        if (GameData.currentScene == 1 || GameData.roles[GameData.leaderIndex].flying) {
            for (int i = 0; i < GameData.roles.length; i++) {
                if (i != GameData.leaderIndex) {
                    GameData.roles[i].visible = false;
                }
            }
        }
        resumeScene();
    }

    /**
     * Replaces every occurrence of `from` by rebuilding the string around each match, e.g. "a&b&"
     * with "X" gives "aXbX".
     */
    private static String replaceAllText(String text, String from, String to) {
        Object unused = null;
        int indexOf;
        int length;
        String replaced;
        for (; (indexOf = text.indexOf(from, 0)) != -1; text = replaced) {
            length = from.length();
            replaced = (new StringBuffer()).append(text.substring(0, indexOf)).append(to).append(text.substring(indexOf + length, text.length())).toString();
        }
        return text;
    }

    /**
     * Marks a role as cleared so later loads skip it. If it is on the map, it blinks out first and
     * the script advances after removal; otherwise the script advances at once.
     */
    public final void clearRole(int roleId) {
        if (!AssetUtils.containsShort(GameData.clearedRoles, roleId)) {
            GameData.clearedRoles = AssetUtils.appendShort(GameData.clearedRoles, roleId);
        }
        Object unused = null;
        Walker walker;
        if ((walker = (Walker) sprites.find(1, roleId)) != null) {
            vanishingRole = walker;
            vanishTimer = 10;
            roleVanishing = true;
        } else {
            eventScript.advance(0);
        }
    }

    /**
     * Takes the role off the cleared list; it appears again the next time the scene's roles are
     * loaded.
     */
    public final void reviveRole(int roleId) {
        GameData.clearedRoles = AssetUtils.removeShortValue(GameData.clearedRoles, roleId);
        eventScript.advance(0);
    }

    /**
     * Sends a walker toward a target with autopilot on. Directions 0 to 3 move `distance` pixels
     * down, up, left or right from its position. Any other direction passes `distance`, `targetX`
     * and `mode` to `setTarget` as they are. A positive `stepSize` sets the speed, with 1 added on
     * short screens.
     */
    public static void moveSprite(Walker walker, int direction, int stepSize, int distance, int targetX, int mode) {
        if (walker != null) {
            walker.autoPilot = true;
            if (stepSize > 0) {
                walker.stepSize = (byte) stepSize;
                if (GameCanvas.instance.height <= 208) {
                    walker.stepSize++;
                }
            }
            switch (direction) {
                case 0:
                    walker.setTarget(walker.x, walker.y + distance, direction);
                    break;
                case 1:
                    walker.setTarget(walker.x, walker.y - distance, direction);
                    break;
                case 2:
                    walker.setTarget(walker.x - distance, walker.y, direction);
                    break;
                case 3:
                    walker.setTarget(walker.x + distance, walker.y, direction);
                    break;
                default:
                    walker.setTarget(distance, targetX, mode);
                    break;
            }
        }
    }

    /**
     * Turns on autopilot for every type 2 role not in the team, with a 50 ms pause between roles.
     */
    public final void startAutoWalks() {
        for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
            if (sprites.actors[i] != null && sprites.actors[i].layer == 1 && ((Walker) sprites.actors[i]).spriteType == 2 && !AssetUtils.containsByte(GameData.teamIds, ((Walker) sprites.actors[i]).delay)) {
                ((Walker) sprites.actors[i]).enableAutoPilot();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    InterruptedException ex = e;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns autopilot off for every type 2 role, whether in the team or not.
     */
    private void stopAutoWalks() {
        for (int i = 0; sprites != null && sprites.actors != null && i < sprites.actors.length; i++) {
            if (sprites.actors[i] != null && sprites.actors[i].layer == 1 && ((Walker) sprites.actors[i]).spriteType == 2) {
                ((Walker) sprites.actors[i]).disableAutoPilot();
            }
        }
    }

    /**
     * Frees the map, then opens the upgrade screen in subState 4.
     */
    public final void openUpgrade(String kind, int level) {
        if (Config.unloadBeforeBattle) {
            subState = 0;
            clearResources();
        } else {
            tileMap.unload();
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            InterruptedException ex = e;
            e.printStackTrace();
        }
        upgradeScreen = new UpgradeScreen();
        // For the equipment label, `level` is 1-based: level 1 gives category 0 and material 0,
        // levels 2 to 4 give material 1, levels 5 to 8 give material 2; other levels leave the
        // material at its default.
        if (kind.equals("\u5347\u7ea7\u88c5\u5907")) {
            upgradeScreen.equipCategory = (byte) (level - 1);
            if (upgradeScreen.equipCategory == 0) {
                upgradeScreen.materialCategory = 0;
            } else if (upgradeScreen.equipCategory > 0 && upgradeScreen.equipCategory <= 3) {
                upgradeScreen.materialCategory = 1;
            } else if (upgradeScreen.equipCategory >= 4 && upgradeScreen.equipCategory <= 7) {
                upgradeScreen.materialCategory = 2;
            }
        }
        upgradeScreen.open();
        subState = 4;
    }

    /**
     * Frees the map and opens a shop in subState 3. The title picks the shop type: 1 buy items, 2
     * sell items, 3 buy equipment (two titles share it), 4 sell equipment.
     */
    public final void openShop(String title, int shopId) {
        if (Config.unloadBeforeBattle) {
            subState = 0;
            clearResources();
        } else {
            tileMap.unload();
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            InterruptedException ex = e;
            e.printStackTrace();
        }
        shopScreen = new ShopPanel();
        shopScreen.shopId = (byte) shopId;
        if (title.equals("\u4e70\u9053\u5177")) {
            shopScreen.shopType = 1;
            shopScreen.title = "\u4e70\u9053\u5177";
            GameData.loadItemData();
            shopScreen.loadItems();
        } else if (title.equals("\u5356\u9053\u5177")) {
            shopScreen.shopType = 2;
            shopScreen.title = "\u5356\u9053\u5177";
            GameData.loadItemData();
            shopScreen.loadItems();
        } else if (title.equals("\u4e70\u88c5\u5907") || title.equals("\u4e70\u7279\u6b8a\u88c5\u5907")) {
            shopScreen.shopType = 3;
            shopScreen.title = "\u4e70\u88c5\u5907";
            EquipData.loadTables();
            shopScreen.loadItems();
        } else if (title.equals("\u5356\u88c5\u5907")) {
            shopScreen.shopType = 4;
            shopScreen.title = "\u5356\u88c5\u5907";
            EquipData.loadTables();
            shopScreen.loadItems();
        }
        // A title matching none of the four still prepares the screen, but loads no item list.
        shopScreen.prepare();
        subState = 3;
    }

    /**
     * Loads story block `storyIndex` from `/bin/story.bin`, wraps it to the screen width minus 10
     * and places it just below the screen at normal speed.
     */
    public final void loadStory() {
        String rawText = AssetUtils.readTextFile("/bin/story.bin");
        storyText = AssetUtils.extractSection(rawText, (new StringBuffer()).append("end").append(storyIndex).append("Story:").toString(), (new StringBuffer()).append("end").append(storyIndex).append("StoryEnd").toString());
        String backName;
        // A background image is loaded only when the game is not paused, and only if the
        // `end<N>Back` value is present and non-empty.
        if (!GameData.paused && (backName = AssetUtils.getConfigValue(rawText, (new StringBuffer()).append("end").append(storyIndex).append("Back").toString())) != null && !backName.equals("")) {
            backgroundImage = ImageLoader.load(backName);
        }
        storyLines = AssetUtils.splitAndWrap(storyText, "\r\n", GameCanvas.instance.width - 10);
        storyText = null;
        storyTextX = 5;
        storyTextY = GameCanvas.instance.height + 5;
        scrollSpeed = 1;
        storyFinished = false;
    }

    /**
     * Draws the story lines over the optional centred background and moves them up on every second
     * frame.
     */
    private void renderStory(Graphics graphics) {
        if (storyLines != null) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, GameCanvas.instance.width / 2, GameCanvas.instance.height / 2, 3);
            }
            for (int i = 0; storyLines != null && i < storyLines.length; i++) {
                AssetUtils.drawStringShadow(graphics, storyLines[i], storyTextX, storyTextY + (i * AssetUtils.fontHeight), 0, 16777215, 36);
            }
            // Scroll the text up until it has left the screen.
            if (GameCanvas.instance.frameCounter % 2 == 0) {
                // Finished once the block's bottom passes -10, e.g. 12 lines of 16 pixels finish
                // when the top reaches -202 or less.
                if (storyTextY + (storyLines.length * AssetUtils.fontHeight) > -10) {
                    storyTextY -= scrollSpeed * 2;
                } else {
                    storyFinished = true;
                }
            }
        }
    }

    /**
     * Builds the chapter screen on `GameCanvas.instance.stageScreen` and switches that object to
     * state 4 with an opening transition; if loading fails, the screen is dropped and the state is
     * unchanged.
     */
    public final void loadChapter(byte chapterId) {
        GameCanvas.instance.stageScreen.chapterScreen = new ChapterScene();
        if (GameCanvas.instance.stageScreen.chapterScreen.loadChapter("/bin/chapter.txt", chapterId)) {
            playTransition((byte) 0);
            GameCanvas.instance.stageScreen.state = 4;
        } else {
            GameCanvas.instance.stageScreen.chapterScreen = null;
        }
    }

    /**
     * Queues a banner text; the animated frame is created once, except on the listed device
     * models, which fall back to a black strip.
     */
    private void showNameBanner(String name) {
        nameBanner = AssetUtils.appendString(nameBanner, name);
        if (!Config.model.equals("E398") && !Config.model.equals("L7") && !Config.model.equals("K1") && !Config.model.equals("L6") && !Config.model.equals("N6230i") && nameBannerAnim == null) {
            nameBannerAnim = new Animation();
            nameBannerAnim.load("/av/public/showname.av", 1);
        }
        nameBannerShowing = true;
    }

    /**
     * Draws the first queued banner. With the animation, the text appears only on its last frame;
     * without it, the text sits on a black strip. Each entry lasts just over a second before the
     * next one starts and the animation restarts.
     */
    private void renderNameBanner(Graphics graphics) {
        if (nameBannerShowing) {
            if (nameBannerAnim != null) {
                nameBannerAnim.setPosition(GameCanvas.instance.width / 2, GameCanvas.instance.height / 2);
                nameBannerAnim.paint(graphics);
                nameBannerAnim.nextFrame(false);
                if (nameBannerAnim.frame == nameBannerAnim.getFrameCount(nameBannerAnim.action) - 1) {
                    graphics.setColor(16777215);
                    if (nameBanner != null && nameBanner[0] != null) {
                        graphics.drawString(nameBanner[0], GameCanvas.instance.width / 2, (GameCanvas.instance.height / 2) + (AssetUtils.fontHeight / 2), 33);
                    }
                }
            } else if (nameBanner != null) {
                graphics.setColor(0);
                graphics.fillRect(0, ((GameCanvas.instance.height / 2) - (AssetUtils.fontHeight / 2)) - 1, GameCanvas.instance.width, AssetUtils.fontHeight + 2);
                graphics.setColor(16777215);
                if (nameBanner[0] != null) {
                    graphics.drawString(nameBanner[0], GameCanvas.instance.width / 2, (GameCanvas.instance.height / 2) + (AssetUtils.fontHeight / 2), 33);
                }
            }
            // Each queued name stays for one second.
            if (nameBannerStart == 0L) {
                nameBannerStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - nameBannerStart > 1000L) {
                nameBanner = AssetUtils.removeStringAt(nameBanner, 0);
                if (nameBanner != null) {
                    nameBannerStart = System.currentTimeMillis();
                    if (nameBannerAnim != null) {
                        nameBannerAnim.setFrame(0);
                    }
                } else {
                    // Clearing the flag when the queue empties lets movement and script updates
                    // run again.
                    nameBannerShowing = false;
                    nameBannerStart = 0L;
                }
            }
        }
    }

    /**
     * Picks a transition type from a random int scaled down by `Integer.MAX_VALUE /
     * TransitionEffect.typeNone`, then opens for effect 0 or closes for effect 1; other effect
     * values do nothing.
     */
    public final void playTransition(byte effect) {
        int typeIndex = 0;
        int mode = 0;
        int divisor = Integer.MAX_VALUE / TransitionEffect.typeNone;
        int type = Math.abs(GameCanvas.random.nextInt()) / divisor;
        if (effect == 0) {
            transition.setType(type);
            transition.open();
        } else if (effect == 1) {
            transition.setType(type);
            transition.close();
        }
    }

    // 关闭过场（换场景、章节结束）播完后载入待进入的场景：显示载入画面，在线程中 enterScene()，载入完毕回到 state 2
    public final void onTransitionEnd() {
        startLoading();
    }
}
