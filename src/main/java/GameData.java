/*
 * Holds the game's global state in static fields and moves it between text config files under
 * /bin, the live team of Walker objects and record-store saves. loadSceneConfig and loadScene read
 * the config text; loadNewGame or loadGame then build each role through addRole, createRole,
 * loadRoleData and joinTeam. savedRoles is the in-memory copy of role state: syncRoleState
 * refreshes it, loadRoleData prefers it over text, and writeGameData serialises it. Item,
 * material, bag and skill lists grow and shrink by copying into new arrays. writeSave puts three
 * description strings before the game data, which readSaveInfo reads alone and readGameData skips,
 * while the drawing helpers keep their scroll, loading and paging counters in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * 游戏数据类
 */

public final class GameData {
	/**
	 * 游戏模式
	 */
	public static byte gameMode = 1;

	/**
	 * 当前场景的地图
	 */
	public static String mapName;

	/**
	 * Scene number read from the default key of /bin/scene1.bin by loadSceneConfig.
	 */
	public static byte defaultScene;

	/**
	 * Read from the defaultChapter key of /bin/scene1.bin by loadSceneConfig.
	 */
	public static byte defaultChapter;

	/**
	 * 该场景建筑物（类型）
	 */
	public static String buildingType;

	/**
	 * 当前场景编号
	 */
	public static byte currentScene;

	/**
	 * 屏幕底色
	 */
	public static int bgColor;

	/**
	 * 怪物编号
	 */
	public static byte[] enemies;

	/**
	 * 飞行怪物编号
	 */
	public static byte[] flyEnemies;

	/**
	 * Per-scene value that loadScene reads from the enemyCount key of the scene block.
	 */
	public static byte enemyCount;

	/**
	 * 可飞
	 */
	public static boolean allowFly;

	/**
	 * 已开启飞行（坐骑“麒麟”），由短信购买或脚本“开启飞行”设置，保存在短信记录中
	 */
	public static boolean unlocked;

	/**
	 * 场景音乐
	 */
	public static String music;

	/**
	 * 战斗背景图片
	 */
	public static String[] battleBacks;

	/**
	 * 战斗背景动画
	 */
	public static String[][] bgAnimations;

	/**
	 * 战斗背景图片
	 */
	public static String bgImage;

	/**
	 * 场景名称
	 */
	public static String sceneName;

	/**
	 * Within this class it is only written to and read back from the save data, after liveBackPos.
	 */
	public static boolean encounterFlag;

	/**
	 * Persisted as the last boolean of the save data and set to false by resetGameState.
	 */
	public static boolean flying;

	/**
	 * 跟随角色刷新间隔
	 */
	public static byte updateInterval = 2;

	/**
	 * 当前队伍中的角色
	 */
	public static Walker[] roles;

	/**
	 * 当前队伍中角色的编号
	 */
	public static byte[] teamIds;

	/**
	 * 道具表，结构为<道具ID，数量>
	 */
	public static short[][] items;

	/**
	 * 主角在队伍中的索引
	 */
	public static byte leaderIndex;

	/**
	 * Spacing between team members along the leader's trail; computeFollowSteps divides it by the
	 * step size to get followSteps.
	 */
	public static byte followDistance = 15;

	/**
	 * Number of trail entries between consecutive followers, set by computeFollowSteps;
	 * arrangeFollowers places the nth follower at trail index (n+1)*followSteps.
	 */
	public static byte followSteps = 0;

	/**
	 * 金钱
	 */
	public static int gold;

	/**
	 * 装备背包，按装备类型分为8栏
	 */
	public static EquipData[][] bag;

	/**
	 * 材料栏，结构为<材料ID，数量>
	 */
	public static short[][][] stuffs;

	/**
	 * Progress lists like this one are saved by writeGameData as a short count followed by each
	 * short, and resetGameState sets them to null.
	 */
	public static short[] openedBoxes;

	public static short[] clearedHurdles;

	public static short[] openedGates;

	public static short[] strongEnemies;

	public static short[] clearedRoles;

	/**
	 * Task ids; addTask appends an id only when it is absent, so ids added through it do not
	 * repeat.
	 */
	public static short[] tasks;

	/**
	 * 已结束的事件
	 */
	public static short[] finishedEvents;

	/**
	 * Display names indexed by role id minus one, read from role.bin; entry 0 is replaced by a
	 * chosen hero name and saved as the last string of the game data.
	 */
	public static String[] roleNames;

	/**
	 * Indexed by role id minus one; createRole and loadRoleData copy the entry into the role's
	 * subtitle.
	 */
	public static String[] roleFaces;

	/**
	 * Sprite path per role id minus one; createRole chooses image or animation loading from its
	 * file extension.
	 */
	public static String[] roleBodies;

	/**
	 * Read from the roleSmallBody key of role.bin by loadSceneConfig, like the two fly body paths
	 * below.
	 */
	public static String roleSmallBody;

	public static String roleFlyBody;

	public static String roleSmallFlyBody;

	/**
	 * 保存在内存中的角色数据
	 */
	public static AnimationData[] savedRoles;

	/**
	 * Rows from the emotion section of role.bin, read by loadSceneConfig.
	 */
	public static String[][] emotionTable;

	/**
	 * 存档是否已读入
	 */
	public static boolean dataLoaded;

	/**
	 * The three music names come from the battleMusic section of scene1.bin in loadSceneConfig.
	 */
	public static String battleMusic = null;

	public static String winMusic = null;

	public static String loseMusic = null;

	/**
	 * Item tables from item.bin are filled once by loadItemData; useItem indexes useTypes and
	 * itemRunOut by item id minus one.
	 */
	public static String[] itemNames;

	public static byte[] itemTypes;

	public static byte[] itemTargets;

	public static byte[] itemRanges;

	/**
	 * 使用后是否消耗（1-消耗）
	 */
	public static byte[] itemRunOut;

	/**
	 * Per-item byte table from the battleItem section of item.bin.
	 */
	public static byte[] battleItems;

	public static String[] itemNotes;

	/**
	 * Raw text between itemDefaultAni: and itemDefaultAniEnd in item.bin.
	 */
	public static String itemDefaultAni;

	/**
	 * Short table from the itemBuyPrice section; sellPrices below comes from itemSellPrice.
	 */
	public static short[] itemBuyPrices;

	public static short[] sellPrices;

	public static String[][] itemIconPaths;

	public static byte[][] itemIcons;

	/**
	 * 道具使用效果，第一项为效果类型
	 */
	public static short[][] useTypes;

	/**
	 * Material tables are read from the same item.bin text in loadItemData.
	 */
	public static String[] stuffNames;

	public static String[][] stuffIconPaths;

	public static byte[][] stuffIcons;

	public static short[] stuffSellPrices;

	public static String[] stuffNotes;

	/**
	 * loadSceneConfig fills this from scene1.bin only while it is still 0, so a nonzero value set
	 * earlier, for example by readGameData, is kept.
	 */
	public static short liveBackScene;

	/**
	 * Same rule as liveBackScene: the config value is used only while this is 0.
	 */
	public static byte liveBackPos;

	/**
	 * 路标
	 */
	public static String signpost;

	/**
	 * Shorts from the treasurebox key of scene1.bin.
	 */
	public static short[] treasureBox;

	public static boolean paused = false;

	/**
	 * 存档记录名
	 */
	public static String[] saveNames;

	/**
	 * Saved directly after openedBoxes in the game data and cleared by resetGameState.
	 */
	public static short[] openedDoors;

	/**
	 * 字符宽度
	 */
	public static short charWidth = (short) AssetUtils.defaultFont.stringWidth("字");

	public static short maxBagEquips = 99;

	public static short maxItemKinds = 100;

	/**
	 * 存档的描述信息
	 */
	public static String[][] saveInfos;

	/**
	 * Record store name used by createMovieStore and hasMovieStore.
	 */
	public static String movieStoreName = "JX_Movie";

	/**
	 * 滚动文字偏移量
	 */
	public static short scrollOffset;

	/**
	 * 滚动文字停顿计数
	 */
	public static short scrollDelay = 10;

	/**
	 * 标题栏图片
	 */
	public static Image msgLeft;

	/**
	 * Tile repeated across the middle of the title bar by drawTitleBar.
	 */
	public static Image msgMiddle;

	/**
	 * Mirrored copy of msgLeft built in drawTitleBar and drawn against the bar's right edge.
	 */
	public static Image msgRight;

	/**
	 * 载入界面图片
	 */
	public static Image swordImage;

	/**
	 * Drawn over swordImage in drawLoading, clipped to loadProgress percent of its width.
	 */
	public static Image swordRedImage;

	/**
	 * 载入进度目标（0-100）
	 */
	public static byte progressTarget;

	/**
	 * 载入动画播放百分比（0-100）
	 */
	public static byte loadProgress;

	/**
	 * Loading tips from tips.bin; drawLoading picks one at random and wraps it into tipLines.
	 */
	public static String[] tips;

	/**
	 * Wrapped lines of the chosen tip; while null and tips exist, drawLoading picks a new tip, and
	 * it sets this back to null when loading finishes.
	 */
	public static String[] tipLines;

	/**
	 * Page count from computePaging; drawPagedText uses it to decide which paging hints to show.
	 */
	public static int pageTotal;

	/**
	 * Zero-based page drawn by drawPagedText; computePaging resets it to 0.
	 */
	public static int currentPage;

	/**
	 * Recomputed by computePaging from the display height and font height.
	 */
	public static short linesPerPage = 6;

	/**
	 * 读取新游戏数据
	 */
	public static void loadNewGame() {
		// Builds a fresh team from /bin/team.bin. roleNames, roleFaces and roleBodies must already
		// be loaded by loadSceneConfig, because createRole indexes them by role id.
		if (Config.debug) {
			System.out.println("读取新游戏数据");
		}

		// 初始化角色数据，取第一个角色为主角色
		byte ids[] = { 1 };

		// Must be 0 before addRole runs, since joinTeam builds the trail of roles[leaderIndex] and
		// the first role added lands at index 0.
		leaderIndex = 0;

		String s = AssetUtils.readTextFile("/bin/team.bin");

		for (int i = 0; i < ids.length; i++) {
			addRole(ids[i], s);

			// 恢复生命值和内力
			roles[i].statValues[3] = roles[i].sumMagic();
			// Setting statValues[3] and [5] to sumMagic and sumCharisma fills them to the same
			// maxima that restoreHp and restoreMp clamp to.
			roles[i].statValues[5] = roles[i].sumCharisma();

			// The role's section between roleN: and roleNend supplies the battle face, battle
			// animation and attack text.
			String s2 = AssetUtils.extractSection(s, "role" + ids[i] + ":", "role" + ids[i] + "end");

			loadBattleInfo(roles[i], s2);
		}

		// 取出主角
		roles[leaderIndex].isHero = true;

		// A nonempty Main.RoleName replaces both the hero's label and roleNames[0], and
		// roleNames[0] is what writeGameData saves as the hero name.
		if (Main.RoleName != null && !Main.RoleName.equals("")) {
			roles[leaderIndex].label = Main.RoleName;
			roleNames[0] = Main.RoleName;
		}

		gameMode = 1;

		// 读取道具
		items = AssetUtils.readSectionShortRows(s, "item:", "end", "=");

		// Three material categories, matching addStuff's cases 0 to 2; each category stays null
		// until the first addStuff into it.
		stuffs = new short[3][][];

		// Each row of the bag section becomes one bag column of rank-1 equipment through
		// createBag.
		short[][] bagItems = AssetUtils.readSectionShortRows(s, "bag:", "end", "=");

		if (bagItems != null) {
			bag = createBag(bagItems);
		} else {
			// Without a bag section the bag gets eight empty columns, the count writeGameData
			// writes.
			bag = new EquipData[8][];
		}

		// 读取金钱
		gold = AssetUtils.getConfigInt(s, "gold");

		// 读取技能表
		Skill.loadTables();

		// loadItemData reads item.bin only when itemNames is still null, so repeated calls cost
		// nothing.
		loadItemData();

		if (Config.debug) {
			System.out.println("读取新游戏数据完成");
		}
	}

	/**
	 * 游戏载入，初始化全局数据
	 * 
	 * @param index
	 *            存档索引
	 */
	public static void loadGame(byte index) {
		// Restores a save: loadSave fills teamIds, savedRoles and the other saved fields first, so
		// the roles rebuilt below pick up saved stats through loadRoleData instead of the text
		// defaults.
		leaderIndex = 0;

		// 读入存档
		loadSave(index);

		// 将队员信息读入
		String s = AssetUtils.readTextFile("/bin/team.bin");

		// Role order follows teamIds as saved, so the first saved member becomes roles[0] and the
		// hero.
		for (int i = 0; i < teamIds.length; i++) {
			addRole(teamIds[i], s);

			String s2 = AssetUtils.extractSection(s, "role" + teamIds[i] + ":", "role" + teamIds[i] + "end");

			loadBattleInfo(roles[i], s2);
		}

		// 取出主角
		roles[leaderIndex].isHero = true;

		// 读入技能表
		Skill.loadTables();

		loadItemData();
	}

	public static void loadBattleInfo(Walker role, String s) {
		// Fills battle presentation fields from a role's team.bin section; a null section leaves
		// the role unchanged, and the attack text falls back to the attackDefault section when the
		// attack section is absent.
		if (s == null)
			return;

		role.roleFace = AssetUtils.getConfigValue(s, "battleFace");

		role.roleBody = AssetUtils.getConfigValue(s, "battleAni");

		role.caption = AssetUtils.extractSection(s, "attack:", "attackEnd");

		if (role.caption == null) {
			role.caption = AssetUtils.extractSection(s, "attackDefault:", "attackDefaultEnd");
		}
	}

	/**
	 * 装入场景、角色和提示的配置文件
	 */
	public static void loadSceneConfig() {
		// Must run before any role is created, since createRole and loadRoleData index roleBodies,
		// roleNames and roleFaces by role id.
		String text = AssetUtils.readTextFile("/bin/scene1.bin");

		defaultScene = AssetUtils.getConfigByte(text, "default");

		defaultChapter = AssetUtils.getConfigByte(text, "defaultChapter");

		String temp = AssetUtils.extractSection(text, "battleMusic:", "end");

		// inbattle, win and lose are keys inside the battleMusic section extracted just above, not
		// in the whole file.
		battleMusic = AssetUtils.getConfigValue(temp, "inbattle");

		winMusic = AssetUtils.getConfigValue(temp, "win");

		loseMusic = AssetUtils.getConfigValue(temp, "lose");

		AssetUtils.getConfigInt(temp, "inbattleVolume");

		AssetUtils.getConfigInt(temp, "winVolume");

		AssetUtils.getConfigInt(temp, "loseVolume");

		// Only a still-zero value is replaced, so a value restored from a save survives a later
		// call.
		if (liveBackScene == 0) {
			liveBackScene = AssetUtils.getConfigShort(text, "liveBackScene");
		}
		if (liveBackPos == 0) {
			liveBackPos = AssetUtils.getConfigByte(text, "liveBackPos");
		}

		// 路标
		signpost = AssetUtils.getConfigValue(text, "lubiao");

		treasureBox = AssetUtils.getConfigShorts(text, "treasurebox");

		// 读取人物描述
		String roleText = AssetUtils.readTextFile("/bin/role.bin");

		// roleName, roleFace and roleBody entries line up by position, entry i belonging to role
		// id i+1.
		roleNames = AssetUtils.readSectionValues(roleText, "roleName:", "end", "=");

		roleFaces = AssetUtils.readSectionValues(roleText, "roleFace:", "end", "=");

		roleBodies = AssetUtils.readSectionValues(roleText, "roleBody:", "roleBodyEnd", "=");

		roleFlyBody = AssetUtils.getConfigValue(roleText, "roleFlyBody");

		roleSmallBody = AssetUtils.getConfigValue(roleText, "roleSmallBody");

		roleSmallFlyBody = AssetUtils.getConfigValue(roleText, "roleSmallFlyBody");

		// 表情动画表：每行 动画路径,显示帧数
		emotionTable = AssetUtils.readSectionStringRows(roleText, "emotion:", "end", "=");

		// 读取tips
		String tipText = AssetUtils.readTextFile("/bin/tips.bin");

		// drawLoading chooses among these entries and wraps the chosen one to the screen width.
		tips = AssetUtils.readSectionValues(tipText, "tip:", "end", "=");

		ShopScreen.loadProgress();
	}

	/**
	 * 装入场景配置
	 * 
	 * @param index
	 *            场景编号
	 * @return 场景是否存在
	 */
	public static boolean loadScene(int index) {
		// Clearing mapName and buildingType first means a missing scene leaves them null rather
		// than holding the previous scene's values.
		mapName = null;
		buildingType = null;

		// 每个文件保存10个场景
		int file = (index - 1) / 10 + 1;

		// Ten scenes per file: scenes 1 to 10 read scene1.txt, and scene 23 gives (23-1)/10+1 = 3,
		// so it reads scene3.txt.
		String text = AssetUtils.readTextFile("/bin/scene" + file + ".txt");

		// The scene block runs from sceneN: to sceneNEnd, for example scene23: up to scene23End.
		String s = AssetUtils.extractSection(text, "scene" + index + ":", "scene" + index + "End");

		mapName = AssetUtils.getConfigValue(s, "map");

		// A missing map key marks the scene as absent; the per-scene fields below then keep their
		// old values.
		if (mapName == null) {
			return false;
		}

		buildingType = AssetUtils.getConfigValue(s, "building");

		enemies = AssetUtils.getConfigBytes(s, "enemy");

		flyEnemies = AssetUtils.getConfigBytes(s, "flyEnemy");

		enemyCount = AssetUtils.getConfigByte(s, "enemyCount");

		// Flying is allowed only when the allowFly value is exactly 1.
		allowFly = AssetUtils.getConfigByte(s, "allowFly") == 1;

		AssetUtils.getConfigByte(s, "rain");

		music = AssetUtils.getConfigValue(s, "music");

		battleBacks = AssetUtils.getConfigStrings(s, "battleBack");

		bgAnimations = AssetUtils.readSectionStringRows(s, "bBgAv:", "end", null);

		bgImage = AssetUtils.getConfigValue(s, "bBg");

		AssetUtils.getConfigShorts(s, "out");

		sceneName = AssetUtils.getConfigValue(s, "name");

		bgColor = AssetUtils.getConfigInt(s, "bgCor");

		return true;
	}

	public static void addItem(int id, int count) {
		// Adds count to the first row whose id matches, otherwise appends a new <id, count> row; a
		// null table starts as a single row. Ids and totals are stored as short, so totals past
		// 32767 wrap around.
		if (items == null) {
			items = new short[1][2];
			items[0][0] = (short) id;
			items[0][1] = (short) count;
			return;
		}

		boolean found = false;

		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i][0] == id) {
				items[i][1] += count;
				found = true;
				break;
			}
		}

		if (!found) {
			// The new table is one row longer and takes over the existing row arrays; only the
			// last row is newly created.
			short[][] list = new short[items.length + 1][2];
			System.arraycopy(items, 0, list, 0, items.length);
			list[list.length - 1][0] = (short) id;
			list[list.length - 1][1] = (short) count;
			items = list;
		}
	}

	private static short[][] addToList(short[][] list, int id, int count) {
		// Same add-or-append scheme as addItem for one material category, returning the possibly
		// new list; ids are stored after a byte cast, matching the single byte writeGameData uses
		// for material ids.
		if (list != null) {
			boolean found = false;

			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i][0] == id) {
					list[i][1] += count;
					found = true;
					break;
				}
			}

			if (!found) {
				short[][] newList = new short[list.length + 1][2];
				System.arraycopy(list, 0, newList, 0, list.length);
				newList[newList.length - 1][0] = (short) (byte) id;
				newList[newList.length - 1][1] = (short) count;
				list = newList;
			}

			return list;
		}

		list = new short[1][2];
		list[0][0] = (short) (byte) id;
		list[0][1] = (short) count;

		return list;
	}

	public static void addStuff(int id, int count) {
		// The category is id/10: ids 0-9 go to stuffs[0], 10-19 to stuffs[1] and 20-29 to
		// stuffs[2], so id 15 lands in stuffs[1]; other ids are ignored. stuffs itself must be
		// non-null here.
		switch ((byte) (id / 10)) {
		case 0:
			stuffs[0] = addToList(stuffs[0], id, count);
			break;
		case 1:
			stuffs[1] = addToList(stuffs[1], id, count);
			break;
		case 2:
			stuffs[2] = addToList(stuffs[2], id, count);
			break;
		default:
			break;
		}
	}

	public static void learnSkill(Walker role, int id) {
		// Skills are kept in role.equipment; an id that is already present is not added again, so
		// repeated calls leave one copy.
		if (indexOfSkill(role.equipment, id) < 0) {
			Skill skill = new Skill(id, role);
			role.equipment = appendSkill(role.equipment, skill);
		}
	}

	public static void forgetSkill(Walker role, int id) {
		// Removing the last remaining skill leaves role.equipment null, because removeSkillAt
		// returns null for a one-element array.
		short index = indexOfSkill(role.equipment, id);

		if (index >= 0) {
			role.equipment = removeSkillAt(role.equipment, index);
		}
	}

	public static void removeItem(int id, int count) {
		// Takes count units from rows with this id in order until count reaches 0; if they hold
		// fewer, they drop to 0 and the rest is ignored. For rows (5,2),(5,3) and count 4, the
		// first row becomes 0 with 2 left, the second becomes 1, and the first row is then
		// removed.
		if (items == null) {
			return;
		}

		for (int i = 0; count > 0 && i < items.length; i++) {
			if (items[i][0] == id) {
				if (items[i][1] >= count) {
					items[i][1] -= count;
					count = 0;
				} else {
					count -= items[i][1];
					items[i][1] = 0;
				}
			}
		}

		// 移除数量为0的道具
		for (int i = items.length - 1; i >= 0; i--) {
			// Pruning runs backwards so removing a row does not shift rows that have not been
			// checked yet; any row at 0 or below goes, not just those touched above.
			if (items[i][1] <= 0) {
				items = AssetUtils.removeShortRowAt(items, i);
			}
		}
	}

	public static void dropItem(int id) {
		// Removes the first row with this id whatever its count; items must be non-null here.
		for (int i = 0; i < items.length; i++) {
			if (items[i][0] == id) {
				items = AssetUtils.removeShortRowAt(items, i);
				return;
			}
		}
	}

	public static void removeStuff(int id, int count) {
		// Same take-then-prune scheme as removeItem inside category id/10; removeEntry returns
		// null when the last row goes, which leaves that category null.
		byte kind = (byte) (id / 10);

		if (stuffs != null && stuffs[kind] != null) {
			for (int i = 0; count > 0 && i < stuffs[kind].length; i++) {
				if (stuffs[kind][i][0] == id) {
					if (stuffs[kind][i][1] >= count) {
						stuffs[kind][i][1] -= count;
						count = 0;
					} else {
						count -= stuffs[kind][i][1];
						stuffs[kind][i][1] = 0;
					}
				}
			}

			// 移除数量为0的材料
			for (int i = stuffs[kind].length - 1; i >= 0; i--) {
				if (stuffs[kind][i][1] <= 0) {
					stuffs[kind] = removeEntry(stuffs[kind], i);
				}
			}
		}
	}

	public static void dropStuff(int id) {
		// Removes the first row with this id from category id/10 regardless of its count.
		byte kind = (byte) (id / 10);

		for (int i = 0; i < stuffs[kind].length; i++) {
			if (stuffs[kind][i][0] == id) {
				stuffs[kind] = removeEntry(stuffs[kind], i);
				return;
			}
		}
	}

	/**
	 * 向背包加入装备
	 * 
	 * @param id
	 *            装备编号
	 * @param type
	 *            品级（1-3），其他值时随机
	 */
	public static void addEquipment(int id, int type) {
		// Loaded first because equipTypes is read below to choose the bag column.
		EquipData.loadTables();

		if (bag == null) {
			bag = new EquipData[8][];
		}

		int rank;

		switch (type) {
		case 1:
			rank = 1;
			break;
		case 2:
			rank = 2;
			break;
		case 3:
			rank = 3;
			break;
		default: {
			Random random = new Random();
			random.setSeed(System.currentTimeMillis());

			// 取0-100之间的随机数
			int roll = Math.abs(random.nextInt()) / 21474836;

			// The roll decides the rank: 0-34 gives rank 1, 35-67 rank 2 and higher rolls rank 3,
			// so a roll of 50 yields rank 2.
			if (roll <= 34) {
				rank = 1;
				break;
			}
			if (roll <= 67) {
				rank = 2;
				break;
			}
			rank = 3;
			break;
		}
		}

		EquipData equip = new EquipData(id, rank);

		// The bag column is equipTypes[id-1]-1, so a piece whose type is 3 goes into bag[2]; it is
		// appended at the end of that column.
		bag[EquipData.equipTypes[id - 1] - 1] = appendEquip(bag[EquipData.equipTypes[id - 1] - 1], equip);
	}

	public static void addTask(short s) {
		// Appends the task id only when tasks does not already contain it.
		if (!AssetUtils.containsShort(tasks, s)) {
			tasks = AssetUtils.appendShort(tasks, s);
		}
	}

	public static void removeTask(short s) {
		tasks = AssetUtils.removeShortValue(tasks, s);
	}

	private static void restoreHp(Walker role, int value) {
		// Adds value to statValues[3] and caps it at sumMagic(); for example 80 with a maximum of
		// 100 plus 50 gives 100.
		role.statValues[3] += value;

		int max = role.sumMagic();

		if (role.statValues[3] > max) {
			role.statValues[3] = max;
		}
	}

	private static void restoreMp(Walker role, int value) {
		// Same as restoreHp for statValues[5], capped at sumCharisma().
		role.statValues[5] += value;

		int max = role.sumCharisma();

		if (role.statValues[5] > max) {
			role.statValues[5] = max;
		}
	}

	/**
	 * 读取道具表
	 */
	public static void loadItemData() {
		// itemNames doubles as the loaded flag: once it is non-null the whole block is skipped, so
		// item.bin is parsed at most once per run.
		if (itemNames == null) {
			String s = AssetUtils.readTextFile("/bin/item.bin");

			itemNames = AssetUtils.readSectionValues(s, "itemName:", "end", "=");

			itemTypes = AssetUtils.readSectionBytes(s, "itemType:", "end", "=");

			useTypes = AssetUtils.readSectionShortRows(s, "useType:", "end", "=");

			itemTargets = AssetUtils.readSectionBytes(s, "itemTarget:", "end", "=");

			battleItems = AssetUtils.readSectionBytes(s, "battleItem:", "end", "=");

			itemRunOut = AssetUtils.readSectionBytes(s, "itemRunOut:", "end", "=");

			itemRanges = AssetUtils.readSectionBytes(s, "itemRange:", "end", "=");

			itemNotes = AssetUtils.readSectionValues(s, "itemNote:", "end", "=");

			itemDefaultAni = AssetUtils.extractSection(s, "itemDefaultAni:", "itemDefaultAniEnd");

			itemNotes = AssetUtils.readSectionValues(s, "itemNote:", "end", "=");

			itemBuyPrices = AssetUtils.readSectionShorts(s, "itemBuyPrice:", "end", "=");

			sellPrices = AssetUtils.readSectionShorts(s, "itemSellPrice:", "end", "=");

			itemIconPaths = AssetUtils.readSectionStringRows(s, "itemIconPath:", "end", "=");

			itemIcons = AssetUtils.readSectionByteRows(s, "itemIcon:", "end", "=");

			stuffNames = AssetUtils.readSectionValues(s, "stuffName:", "end", "=");

			stuffIconPaths = AssetUtils.readSectionStringRows(s, "stuffIconPath:", "end", "=");

			stuffIcons = AssetUtils.readSectionByteRows(s, "stuffIcon:", "end", "=");

			stuffSellPrices = AssetUtils.readSectionShorts(s, "stuffSellPrice:", "end", "=");

			stuffNotes = AssetUtils.readSectionValues(s, "stuffNote:", "end", "=");
		}
	}

	/**
	 * 对角色使用物品，编号从1开始
	 */
	public static void useItem(Walker targets[], int index) {
		// index is the 1-based item id; nothing happens unless at least one of that item is held.
		if (itemCount(index) <= 0)
			return;

		// Loaded before useTypes and itemRunOut are indexed; column 0 of useTypes[index-1] is the
		// effect type and columns 1 and 2 hold its amounts.
		loadItemData();

		// 物品使用分类
		if (useTypes[index - 1][0] == 1) {
			// 恢复生命
			if (targets[0].statValues[3] <= 0) {
				// A dead target, statValues[3] at 0 or below, is refused, and the return skips the
				// consumption at the end, so the item is kept.
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// Column 1 is the amount restored, capped at the maximum by restoreHp.
			restoreHp(targets[0], useTypes[index - 1][1]);
		} else if (useTypes[index - 1][0] == 2) {
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// 恢复内力
			restoreMp(targets[0], useTypes[index - 1][1]);
		} else if (useTypes[index - 1][0] == 3) {
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// 恢复生命和内力
			restoreHp(targets[0], useTypes[index - 1][1]);
			restoreMp(targets[0], useTypes[index - 1][2]);
		} else if (useTypes[index - 1][0] == 4) {
			// 复活，按百分比恢复生命
			if (targets[0].statValues[3] == 0) {
				// Works only when life is exactly 0, setting it to column 1 percent of sumMagic,
				// so 30 with a maximum of 500 gives 150; on a living target nothing changes, yet
				// the item is still consumed below.
				targets[0].statValues[3] = targets[0].sumMagic() * useTypes[index - 1][1] / 100;
			}
		} else if (useTypes[index - 1][0] == 5) {
			// 学习技能
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// A skill the target already has is reported and the item is kept.
			if (indexOfSkill(targets[0].equipment, useTypes[index - 1][1]) >= 0) {
				GameCanvas.instance.postMessage("已习得该技能");
				return;
			}

			learnSkill(targets[0], useTypes[index - 1][1]);

			// skillNames is indexed by skill id minus one.
			GameCanvas.instance.postMessage("习得" + Skill.skillNames[useTypes[index - 1][1] - 1]);

			// 提交数据
			syncRoleState(new Walker[] { targets[0] });
		} else if (useTypes[index - 1][0] == 7) {
			// 增加潜能点
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// currentHp is the field loadRoleData fills from the 潜能点 key, so this effect adds
			// column 1 to those points.
			targets[0].currentHp += useTypes[index - 1][1];
		} else if (useTypes[index - 1][0] == 8) {
			// 增加技能点
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			targets[0].skillPoints += useTypes[index - 1][1];
		} else if (useTypes[index - 1][0] == 9) {
			// 已分配的属性点退回为潜能点
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			// Stats 23 to 26 are summed back into currentHp and then zeroed; values 3, 2, 0 and 5
			// add 10.
			targets[0].currentHp += targets[0].statValues[23];
			targets[0].currentHp += targets[0].statValues[24];
			targets[0].currentHp += targets[0].statValues[25];
			targets[0].currentHp += targets[0].statValues[26];

			targets[0].statValues[23] = 0;
			targets[0].statValues[24] = 0;
			targets[0].statValues[25] = 0;
			targets[0].statValues[26] = 0;

			// 提交数据
			syncRoleState(new Walker[] { targets[0] });
		} else if (useTypes[index - 1][0] == 10) {
			// 技能等级清零，退回技能点
			if (targets[0].statValues[3] <= 0) {
				GameCanvas.instance.postMessage("死亡者不可用");
				return;
			}

			short points = 0;
			if (targets[0].equipment != null) {

				byte count = (byte) targets[0].equipment.length;

				for (int i = 0; i < count; i++) {
					if (targets[0].equipment[i] != null) {
						// Each skill refunds sumUpTo(level), so a level-4 skill returns 1+2+3+4 =
						// 10 points, and its level and gain fields are then reset to 0.
						points += sumUpTo(targets[0].equipment[i].level);

						targets[0].equipment[i].level = 0;
						targets[0].equipment[i].strengthGain = 0;
						targets[0].equipment[i].mpGain = 0;
						targets[0].equipment[i].evasionGain = 0;
						targets[0].equipment[i].aptitudeGain = 0;
						targets[0].equipment[i].hpGain = 0;
						targets[0].equipment[i].extraDamage = 0;
						targets[0].equipment[i].critBonus = 0;
					}
				}

				targets[0].skillPoints += points;
			}

			// 提交数据
			syncRoleState(new Walker[] { targets[0] });
		}

		// itemRunOut 1 consumes one unit; other values leave the count as it was. Effect types not
		// handled above also reach this step.
		if (itemRunOut[index - 1] == 1) {
			removeItem(index, 1);
		}
	}

	/**
	 * 升到某级所花的技能点总数（1+2+...+level）
	 */
	private static int sumUpTo(int level) {
		// Loop form of level*(level+1)/2; a level of 0 or below gives 0.
		int sum = 0;

		for (int k = 1; k <= level; k++) {
			sum += k;
		}

		return sum;
	}

	public static int itemCount(int index) {
		// Sums every row with this id; a null table or null rows contribute 0.
		int itemCount = 0;

		for (int i = 0; items != null && i < items.length; i++) {
			if (items[i] != null && items[i][0] == index) {
				itemCount += items[i][1];
			}
		}

		return itemCount;
	}

	/**
	 * 材料栏查询
	 * 
	 * @param index
	 * @return 材料数量
	 */
	public static int stuffCount(int index) {
		// Looks only in category index/10, so id 23 is counted in stuffs[2]; stuffs itself must be
		// non-null.
		int itemCount = 0;

		byte kind = (byte) (index / 10);

		for (int i = 0; stuffs[kind] != null && i < stuffs[kind].length; i++) {
			if (stuffs[kind][i] != null && stuffs[kind][i][0] == index) {
				itemCount += stuffs[kind][i][1];
			}
		}

		return itemCount;
	}

	/**
	 * 取出队伍中前4个在队的角色
	 */
	public static Walker[] getActiveRoles() {
		// Considers just the first four slots of roles and keeps those with inTeam set; returns
		// null rather than an empty array when none qualify.
		Vector members = new Vector();

		Walker walkers[] = null;

		for (int i = 0; i < 4 && i < roles.length; i++) {
			if (roles[i].inTeam) {
				members.addElement(roles[i]);
			}
		}

		if (members.size() > 0) {
			walkers = new Walker[members.size()];
			members.copyInto(walkers);
		}

		return walkers;
	}

	public static void addEventId(int id) {
		// Ids of 0 or below are rejected, and an id already in finishedEvents is not appended
		// again.
		if (id > 0) {
			if (Config.debug) {
				System.out.println("加入id=" + id + "的结束事件");
			}

			if (!AssetUtils.containsShort(finishedEvents, id)) {
				finishedEvents = AssetUtils.appendShort(finishedEvents, id);
				return;
			}
		} else if (Config.debug) {
			System.out.println("不能加入id=0的事件");
		}
	}

	public static boolean isEventFinished(int id) {
		// Membership test on finishedEvents through AssetUtils.containsShort.
		if (AssetUtils.containsShort(finishedEvents, id)) {
			return true;
		}
		return false;
	}

	/**
	 * 按角色编号创建角色
	 */
	public static Walker createRole(int id, String s) {
		Walker role = null;

		// The loader follows the roleBodies extension, compared in lower case: .png and .gf load
		// an image, .av loads an Animation, and any other extension leaves role null.
		if (!roleBodies[id - 1].toLowerCase().endsWith(".png") && !roleBodies[id - 1].toLowerCase().endsWith(".gf")) {
			if (roleBodies[id - 1].toLowerCase().endsWith(".av")) {
				Animation sprite = new Animation();
				sprite.load(roleBodies[id - 1]);
				role = new Walker(sprite);
			} else if (Config.debug) {
				System.out.println("未知的精灵图片格式：" + roleBodies[id - 1]);
			}
		} else {
			role = new Walker(ImageLoader.load(roleBodies[id - 1]));
		}

		role.setDirection(0);
		// From here on delay holds the role id, and roleNames and roleFaces are read at that id
		// minus one.
		role.delay = (short) (byte) id;
		role.label = roleNames[role.delay - 1];
		role.subtitle = roleFaces[role.delay - 1];
		role.layer = 1;

		// Stats, points, skills and equipment come from loadRoleData, which may take them from
		// savedRoles.
		loadRoleData(role, s);

		return role;
	}

	/**
	 * 读取角色属性，优先使用内存中保存的数据
	 */
	public static void loadRoleData(Walker role, String s) {
		// A role is treated as in the team when the text has a roleN: to roleNend section for its
		// id; without one, inTeam is cleared and only the subtitle is set.
		if (s == null) {
			return;
		}

		String s1 = AssetUtils.extractSection(s, "role" + role.delay + ":", "role" + role.delay + "end");

		if (s1 != null) {
			role.inTeam = true;

			// A savedRoles entry with this id wins over the text, and the role takes that entry's
			// arrays directly, so both refer to the same stats, skills and equipment.
			AnimationData saved = findSavedRole(role.delay);

			if (saved != null) {
				if (Config.debug) {
					System.out.println("角色" + role.delay + "从内存数据里获得");
				}

				role.statValues = saved.stats;
				role.currentHp = saved.potentialPoints;
				role.skillPoints = saved.skillPoints;
				role.equipment = saved.skills;
				role.members = saved.equips;

				// spriteType is 1 for role id 1 and 2 for the others, in both branches.
				if (role.delay == 1) {
					role.spriteType = 1;
				} else {
					role.spriteType = 2;
				}
			} else {
				if (Config.debug) {
					System.out.println("角色" + role.delay + "从文本数据里获得");
				}

				// baseInfo values fill the front of a STAT_COUNT-long array and the remaining
				// stats stay 0.
				int[] base = AssetUtils.readSectionInts(s1, "baseInfo:", "end", "=");

				role.statValues = new int[Walker.STAT_COUNT];
				System.arraycopy(base, 0, role.statValues, 0, base.length);

				role.currentHp = AssetUtils.getConfigShort(s1, "潜能点");
				role.skillPoints = AssetUtils.getConfigShort(s1, "技能点");

				setSkills(role, AssetUtils.readSectionIntsPlain(s1, "skill:", "end"));

				// Equipment ids and ranks are paired by position through createEquips.
				role.members = createEquips(AssetUtils.readSectionShorts(s1, "equip:", "end", "="),
						AssetUtils.readSectionBytes(s1, "equipRank:", "end", "="));

				if (role.delay == 1) {
					role.spriteType = 1;
				} else {
					role.spriteType = 2;
				}
			}

			// 装备栏固定为8格
			if (role.members == null) {
				// Eight equipment slots are guaranteed, so slot indexes 0 to 7 are valid
				// afterwards.
				role.members = new EquipData[8];
			} else if (role.members.length < 8) {
				// A shorter array is widened to eight with entries kept in place; a longer one is
				// left as it is.
				EquipData[] full = new EquipData[8];
				System.arraycopy(role.members, 0, full, 0, role.members.length);
				role.members = null;
				role.members = full;
			}

			role.subtitle = roleFaces[role.delay - 1];

			// Writes the role back into savedRoles, adding an entry if its id is new, so the
			// memory copy exists before any later save.
			syncRoleState(new Walker[] { role });
			return;
		}

		role.subtitle = roleFaces[role.delay - 1];
		role.inTeam = false;
	}

	private static void addRole(int id, String s) {
		// Creates the role and appends it to the team in one step.
		joinTeam(createRole(id, s), s);
	}

	/**
	 * 角色加入队伍
	 */
	public static void joinTeam(Walker role, String s) {
		// Appends the role at the end of roles, loading its data if statValues is still null, then
		// prepares the leader's trail, repositions followers and records the id in teamIds if
		// absent.
		if (roles == null) {
			roles = new Walker[1];
		} else {
			Walker[] list = new Walker[roles.length + 1];
			System.arraycopy(roles, 0, list, 0, roles.length);
			roles = list;
		}

		roles[roles.length - 1] = role;

		if (role.statValues == null) {
			loadRoleData(role, s);
		}

		role.resetPosition();
		role.dead = false;

		// The leader's trail is built on first use and only reset afterwards; arrangeFollowers
		// reads it, so this has to run first.
		if (roles[leaderIndex].trailPoints == null) {
			roles[leaderIndex].buildTrail();
		} else {
			roles[leaderIndex].resetFollowPath();
		}

		arrangeFollowers();

		if (!AssetUtils.containsByte(teamIds, role.delay)) {
			teamIds = AssetUtils.appendByte(teamIds, role.delay);
		}
	}

	/**
	 * 角色离队
	 */
	public static void removeRole(int id) {
		// Saves the role's state into savedRoles before removal, so loadRoleData uses that state
		// if the same id is loaded again; an id with no matching role does nothing.
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].delay == id) {
				syncRoleState(new Walker[] { roles[i] });
				removeFromTeam(roles[i]);
				return;
			}
		}
	}

	private static void removeFromTeam(Walker role) {
		// Shifts the entries after the removed role down by one and trims the last slot; when the
		// role is the last entry the shift does nothing and the trim alone drops it.
		boolean found = false;

		for (int i = 0; roles != null && i < roles.length; i++) {
			if (found) {
				if (i < roles.length - 1) {
					roles[i] = roles[i + 1];
				} else {
					roles[i] = null;
				}
			} else if (roles[i] == role && i < roles.length - 1) {
				roles[i] = roles[i + 1];
				found = true;
			}
		}

		Walker[] list = new Walker[roles.length - 1];
		System.arraycopy(roles, 0, list, 0, roles.length - 1);
		roles = list;

		// The leader's follow path is reset because follower positions change once a member is
		// gone.
		roles[leaderIndex].resetFollowPath();

		role.setDirection(0);

		// The role id is also removed from teamIds so the next save does not include it.
		for (int i = 0; i < teamIds.length; i++) {
			if (teamIds[i] == role.delay) {
				teamIds = AssetUtils.removeByteAt(teamIds, i);
				break;
			}
		}

		System.gc();
	}

	/**
	 * 按主角走过的路径排列跟随的队员
	 */
	public static void arrangeFollowers() {
		// Follower n, counting only non-leaders, takes trail entry (n+1)*followSteps as x, y and
		// direction; with followSteps 3 the followers stand at entries 3, 6 and 9.
		int n = 0;

		short[][] path = roles[leaderIndex].trailPoints;

		for (int i = 0; roles != null && i < roles.length; i++) {
			if (i != leaderIndex) {
				roles[i].x = path[(n + 1) * followSteps][0];
				roles[i].y = path[(n + 1) * followSteps][1];
				roles[i].setDirection(path[(n + 1) * followSteps][2]);

				// Animation advances only on frames where frameCounter is a multiple of
				// updateInterval, every second frame with the default 2.
				if (GameCanvas.instance != null && GameCanvas.instance.frameCounter % updateInterval == 0) {
					roles[i].nextFrame(true);
				}

				n++;
			}
		}
	}

	/**
	 * 清空游戏数据
	 */
	public static void resetGameState() {
		// Clears progress lists, team, inventory, gold and saved roles before a new game; scene,
		// role and item tables read from files stay loaded.
		openedBoxes = null;
		clearedHurdles = null;
		openedGates = null;
		finishedEvents = null;
		strongEnemies = null;
		clearedRoles = null;
		teamIds = null;
		roles = null;
		items = null;
		gold = 0;
		savedRoles = null;
		stuffs = null;
		tasks = null;
		openedDoors = null;
		Main.RoleName = "";
		bag = null;
		flying = false;
	}

	public static void computeFollowSteps(byte stepSize) {
		// Ceiling of followDistance / stepSize: with the default 15 and step size 4, 15/4 is 3
		// remainder 3, giving 4; step size 5 gives exactly 3; a step size of 0 throws
		// ArithmeticException.
		byte steps = (byte) (followDistance / stepSize);
		byte rest = (byte) (followDistance % stepSize);

		byte result;
		if (rest > 0) {
			result = (byte) (steps + 1);
		} else {
			result = steps;
		}

		followSteps = result;
	}

	/**
	 * 把角色状态保存到内存数据中
	 */
	public static void syncRoleState(Walker[] list) {
		// For each role, overwrites the savedRoles entry with the same id or, when none matches
		// and the id is positive, appends a new entry. The entry holds the role's own arrays, so
		// later edits to the role also show in savedRoles.
		for (int i = 0; list != null && i < list.length; i++) {
			boolean found = false;

			if (Config.debug) {
				System.out.println("更新角色" + list[i].delay + "的状态数据");
			}

			int j = 0;
			while (savedRoles != null && j < savedRoles.length) {
				if (savedRoles[j].roleId != list[i].delay) {
					j++;
					continue;
				}

				found = true;

				if (Config.debug) {
					System.out.println("找到更新");
				}

				// Life and inner power are clamped to their maxima before storing, so a saved role
				// never holds more than sumMagic and sumCharisma allow.
				if (list[i].statValues[3] > list[i].sumMagic()) {
					list[i].statValues[3] = list[i].sumMagic();
				}
				if (list[i].statValues[5] > list[i].sumCharisma()) {
					list[i].statValues[5] = list[i].sumCharisma();
				}

				savedRoles[j].stats = list[i].statValues;
				savedRoles[j].skillPoints = list[i].skillPoints;
				savedRoles[j].potentialPoints = list[i].currentHp;
				savedRoles[j].skills = list[i].equipment;
				savedRoles[j].equips = list[i].members;
				break;
			}

			if (!found && list[i].delay > 0) {
				if (Config.debug) {
					System.out.println("添加人物");
				}

				if (savedRoles == null) {
					savedRoles = new AnimationData[1];
				} else {
					AnimationData[] newList = new AnimationData[savedRoles.length + 1];
					System.arraycopy(savedRoles, 0, newList, 0, savedRoles.length);
					savedRoles = newList;
				}

				savedRoles[savedRoles.length - 1] = new AnimationData();
				savedRoles[savedRoles.length - 1].roleId = list[i].delay;

				if (list[i].statValues[3] > list[i].sumMagic()) {
					list[i].statValues[3] = list[i].sumMagic();
				}
				if (list[i].statValues[5] > list[i].sumCharisma()) {
					list[i].statValues[5] = list[i].sumCharisma();
				}

				savedRoles[savedRoles.length - 1].stats = list[i].statValues;
				savedRoles[savedRoles.length - 1].skillPoints = list[i].skillPoints;
				savedRoles[savedRoles.length - 1].potentialPoints = list[i].currentHp;
				savedRoles[savedRoles.length - 1].skills = list[i].equipment;
				savedRoles[savedRoles.length - 1].equips = list[i].members;
				// Position and direction are recorded here only for new entries; existing entries
				// get them for the leader in writeGameData.
				savedRoles[savedRoles.length - 1].originX = list[i].x;
				savedRoles[savedRoles.length - 1].originY = list[i].y;
				savedRoles[savedRoles.length - 1].direction = list[i].direction;
			}
		}
	}

	public static AnimationData findSavedRole(int id) {
		// Returns the first entry whose roleId matches, or null when none does or savedRoles is
		// null.
		for (int i = 0; savedRoles != null && i < savedRoles.length; i++) {
			if (savedRoles[i].roleId == id) {
				return savedRoles[i];
			}
		}

		return null;
	}

	/**
	 * 全队恢复生命和内力
	 */
	public static void healAllRoles() {
		// Refills statValues[3] and [5] of each role that has stats, while poison, silence and
		// stun are cleared on the leader alone.
		for (int i = 0; roles != null && i < roles.length; i++) {
			if (roles[i].statValues != null) {
				roles[i].statValues[3] = roles[i].sumMagic();
				roles[i].statValues[5] = roles[i].sumCharisma();
			}
		}

		roles[leaderIndex].poisoned = false;
		roles[leaderIndex].silenced = false;
		roles[leaderIndex].stunned = false;
	}

	/**
	 * 查询装备是否存在
	 * 
	 * @param where
	 *            0-背包和角色身上，1-角色身上，2-背包
	 */
	public static boolean hasEquipment(int roleId, int equipId, byte where) {
		// where 2 searches every bag column, where 1 only the equipment of the role whose id is
		// roleId, and where 0 tries the bag first and then the role.
		if (where == 2 || where == 0) {
			for (int i = 0; bag != null && i < bag.length; i++) {
				for (int j = 0; bag[i] != null && j < bag[i].length; j++) {
					if (bag[i][j].id == equipId) {
						return true;
					}
				}
			}
		}

		if (where == 1 || where == 0) {
			for (int i = 0; roles != null && i < roles.length; i++) {
				if (roles[i] != null && roles[i].delay == roleId && roles[i].members != null
						&& containsEquip(roles[i].members, equipId)) {
					return true;
				}
			}
		}

		return false;
	}

	public static short indexOfSkill(Skill[] skills, int id) {
		// Returns the position of the first skill with this id, or -1 when absent or the array is
		// null.
		for (int i = 0; skills != null && i < skills.length; i++) {
			if (skills[i] != null && skills[i].skillId == id) {
				return (short) i;
			}
		}

		return -1;
	}

	private static boolean containsEquip(EquipData[] equips, int id) {
		for (int i = 0; equips != null && i < equips.length; i++) {
			if (equips[i] != null && equips[i].id == id) {
				return true;
			}
		}

		return false;
	}

	public static EquipData findBagItem(int serial) {
		// Matches on slotId, not on the equipment id, across every bag column.
		for (int i = 0; bag != null && i < bag.length; i++) {
			for (int j = 0; bag[i] != null && j < bag[i].length; j++) {
				if (bag[i][j] != null && bag[i][j].slotId == serial) {
					return bag[i][j];
				}
			}
		}

		return null;
	}

	public static short countBagItems() {
		short count = 0;

		// Counts array slots per column, so null entries in a column also count.
		for (int i = 0; bag != null && i < bag.length; i++) {
			if (bag[i] != null) {
				count += bag[i].length;
			}
		}

		return count;
	}

	/**
	 * 道具和材料的种类总数
	 */
	public static short countItemKinds() {
		// Rows in items plus rows in each material category; 5 items and categories of 2, 0 and 3
		// give 10.
		short count = 0;

		if (items != null) {
			count = (short) items.length;
		}

		for (int i = 0; stuffs != null && i < stuffs.length; i++) {
			if (stuffs[i] != null) {
				count += stuffs[i].length;
			}
		}

		return count;
	}

	private static void setSkills(Walker role, int[] ids) {
		// A null id list leaves role.equipment as it was.
		if (ids != null) {
			role.equipment = new Skill[ids.length];

			for (int i = 0; i < ids.length; i++) {
				role.equipment[i] = new Skill(ids[i], role);
			}
		}
	}

	private static EquipData[] createEquips(short[] ids, byte[] ranks) {
		// Returns null for missing ids or when the rank list's length differs; ids of 0 or below
		// leave a null slot, so positions stay aligned with equipment slots.
		if (ids == null) {
			return null;
		}

		if (ids.length != ranks.length) {
			return null;
		}

		if (ids != null) {
			EquipData[] equips = new EquipData[ids.length];

			for (int i = 0; i < ids.length; i++) {
				if (ids[i] > 0) {
					equips[i] = new EquipData(ids[i], ranks[i]);
				}
			}

			return equips;
		}

		return null;
	}

	private static EquipData[][] createBag(short[][] table) {
		// One bag column per table row, each equipment created at rank 1.
		if (table == null) {
			return null;
		}

		byte count = (byte) table.length;

		EquipData[][] result = new EquipData[count][];

		for (int i = 0; i < count; i++) {
			if (table[i] != null) {
				byte size = (byte) table[i].length;

				result[i] = new EquipData[size];

				for (int j = 0; j < size; j++) {
					result[i][j] = new EquipData(table[i][j], 1);
				}
			}
		}

		return result;
	}

	private static short[][] removeEntry(short[][] list, int index) {
		// Shifts the rows after index down, mutating the given array, and returns a copy one
		// shorter; a null or one-row list yields null, which callers treat as empty.
		if (list != null && list.length != 1) {
			for (int i = index; i < list.length - 1; i++) {
				list[i] = list[i + 1];
			}

			short[][] newList = new short[list.length - 1][];
			System.arraycopy(list, 0, newList, 0, list.length - 1);

			return newList;
		}

		return null;
	}

	public static EquipData[] appendEquip(EquipData[] equips, EquipData equip) {
		// A null array is treated as empty and becomes a one-element array.
		if (equips == null) {
			EquipData[] newList = new EquipData[1];
			newList[0] = equip;
			return newList;
		}

		EquipData[] newList = new EquipData[equips.length + 1];
		System.arraycopy(equips, 0, newList, 0, equips.length);
		newList[newList.length - 1] = equip;

		return newList;
	}

	public static EquipData[] removeEquip(EquipData[] equips, int index) {
		// Same shift-and-trim as removeEntry; removing from a one-element array returns null.
		if (equips != null && equips.length != 1) {
			for (int i = index; i < equips.length - 1; i++) {
				equips[i] = equips[i + 1];
			}

			EquipData[] newList = new EquipData[equips.length - 1];
			System.arraycopy(equips, 0, newList, 0, equips.length - 1);

			return newList;
		}

		return null;
	}

	private static Skill[] appendSkill(Skill[] skills, Skill skill) {
		// Copies into an array one longer with the new skill last; null acts as empty.
		if (skills == null) {
			Skill[] newList = new Skill[1];
			newList[0] = skill;
			return newList;
		}

		Skill[] newList = new Skill[skills.length + 1];
		System.arraycopy(skills, 0, newList, 0, skills.length);
		newList[newList.length - 1] = skill;

		return newList;
	}

	private static Skill[] removeSkillAt(Skill[] skills, int index) {
		// Returns null when the single remaining skill is removed, otherwise a shifted copy one
		// shorter.
		if (skills != null && skills.length != 1) {
			for (int i = index; i < skills.length - 1; i++) {
				skills[i] = skills[i + 1];
			}

			Skill[] newList = new Skill[skills.length - 1];
			System.arraycopy(skills, 0, newList, 0, skills.length - 1);

			return newList;
		}

		return null;
	}

	public static void initSaveNames(int count) {
		// Slot i gets the fixed prefix followed by i+1; a count of 0 or below leaves saveNames
		// unchanged.
		if (count > 0) {
			saveNames = new String[count];

			for (int i = 0; i < saveNames.length; i++) {
				saveNames[i] = "JX_save" + (i + 1);
			}
		}
	}

	public static void loadSaveInfos() {
		// Re-reads every slot's description; a slot without a store, or one that cannot be read,
		// gets null.
		saveInfos = new String[saveNames.length][];

		for (int i = 0; i < saveNames.length; i++) {
			saveInfos[i] = readSaveInfo(i);
		}
	}

	/**
	 * 绘制存档
	 */
	public static void drawSaveSlots(Graphics graphics, int index, int startY, int x, int width) {
		// Descriptions are read lazily only when saveInfos is null, so a fresh save is not shown
		// until loadSaveInfos runs again.
		if (saveInfos == null) {
			saveInfos = new String[saveNames.length][];
			for (int i = 0; i < saveNames.length; i++) {
				saveInfos[i] = readSaveInfo(i);
			}
		}

		// 存档框Y坐标
		int iy = startY;

		// Each box is two text lines tall plus 12 pixels of padding.
		int box_height = AssetUtils.fontHeight * 2 + 12;

		// The gap spreads the boxes over the screen, keeping startY clear at top and bottom:
		// height 320, startY 20 and three 40-pixel boxes give (320-40-120)/2 = 80.
		int box_interval = (GameCanvas.instance.height - 2 * iy - saveInfos.length * box_height)
				/ (saveInfos.length - 1);

		// A gap of 0 or less, when the boxes do not fit, falls back to 4 pixels.
		if (box_interval <= 0)
			box_interval = 4;

		for (int iIndex = 0; iIndex < saveInfos.length; iIndex++) {
			// The selected slot has a red frame, the others black.
			if (index == iIndex) {
				graphics.setColor(0xff0000);
			} else {
				graphics.setColor(0x000000);
			}
			graphics.drawRect(x, iy, width, box_height);

			graphics.setColor(0x0000ff);

			graphics.drawString("记录" + (iIndex + 1) + " :", x + 2, iy + 4, Graphics.LEFT | Graphics.TOP);

			if (saveInfos[iIndex] != null) {
				// Name and level follow the slot label on the first line and the time goes on the
				// second, matching the time, name, level order written by writeSave.
				graphics.drawString(saveInfos[iIndex][1] + " " + saveInfos[iIndex][2],
						x + 2 + AssetUtils.defaultFont.stringWidth("记录" + (iIndex + 1) + " :"), iy + 4,
						Graphics.LEFT | Graphics.TOP);
				graphics.drawString(saveInfos[iIndex][0], x + 2, iy + 4 + box_height / 2,
						Graphics.LEFT | Graphics.TOP);
			}

			iy += box_height + box_interval;
		}
	}

	/**
	 * 读取存档的描述信息
	 * 
	 * @param index
	 * @return 时间、主角名字、等级
	 */
	private static String[] readSaveInfo(int index) {
		// Reads only the three UTF strings writeSave puts before the game data; any failure,
		// including a missing store, gives null, and the store is closed in finally.
		RecordStore rs = null;

		try {
			byte[] temp = null;

			rs = RecordStore.openRecordStore(saveNames[index], false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			// Only the first enumerated record is used; an empty store leaves temp null and the
			// resulting exception is caught below, returning null.
			if (re.hasNextElement()) {
				temp = rs.getRecord(re.nextRecordId());
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(temp);
			DataInputStream dis = new DataInputStream(bais);

			String time = dis.readUTF();
			String name = dis.readUTF();
			String level = dis.readUTF();

			return new String[] { time, name, level };
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			return null;
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeSave(int index) {
		try {
			// The time string is built without zero padding, so 9:05:03 appears as 9:5:3.
			Calendar c = Calendar.getInstance();

			int year = c.get(Calendar.YEAR);

			int month = c.get(Calendar.MONTH) + 1;

			int day = c.get(Calendar.DAY_OF_MONTH);

			int hour = c.get(Calendar.HOUR_OF_DAY);

			int minute = c.get(Calendar.MINUTE);

			int second = c.get(Calendar.SECOND);

			String sysTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;

			// Runs before the header is written; writeGameData also copies the leader's current
			// position into its savedRoles entry.
			byte[] allInfo = writeGameData();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// Header order is time, leader label, then LV plus statValues[0]; readSaveInfo reads
			// these three and readGameData skips them.
			dos.writeUTF(sysTime);
			dos.writeUTF(roles[leaderIndex].label);
			dos.writeUTF("LV " + roles[leaderIndex].statValues[0]);

			dos.write(allInfo);

			byte[] bs = baos.toByteArray();

			// Replaces the slot's store contents with this one record.
			writeRecordStore(saveNames[index], bs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param index
	 * @return 返回是否成功
	 */
	private static boolean loadSave(int index) {
		try {
			// Returns false when the store has no data or reading throws; the caller in loadGame
			// continues either way.
			byte[] temp = readRecordStore(saveNames[index]);

			if (temp == null)
				return false;

			readGameData(temp);

			return true;
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	private static byte[] writeGameData() throws IOException {
		// Field order here must match readGameData exactly, since the data carries no tags; adding
		// or moving a field needs the same change in both.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeByte(gameMode);

		dos.writeByte(currentScene);

		dos.writeByte(Config.playMusic ? 1 : 0);

		// Each progress list is a short count followed by its shorts, and a null list writes count
		// 0.
		int n = openedBoxes != null ? openedBoxes.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < openedBoxes.length; i++) {
				dos.writeShort(openedBoxes[i]);
			}
		}

		n = openedDoors != null ? openedDoors.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < openedDoors.length; i++) {
				dos.writeShort(openedDoors[i]);
			}
		}

		n = clearedHurdles != null ? clearedHurdles.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(clearedHurdles[i]);
			}
		}

		n = openedGates != null ? openedGates.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(openedGates[i]);
			}
		}

		// 已结束的事件
		n = finishedEvents != null ? finishedEvents.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(finishedEvents[i]);
			}
		}

		n = strongEnemies != null ? strongEnemies.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(strongEnemies[i]);
			}
		}

		n = clearedRoles != null ? clearedRoles.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(clearedRoles[i]);
			}
		}

		n = tasks != null ? tasks.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				dos.writeShort(tasks[i]);
			}
		}

		// 当前队员
		dos.writeByte(teamIds.length);
		// Team size is one byte followed by the raw id bytes.
		dos.write(teamIds);

		// 道具
		n = items != null ? items.length : 0;
		dos.writeShort(n);
		if (n > 0) {
			for (int i = 0; i < items.length; i++) {
				dos.writeShort(items[i][0]);
				dos.writeShort(items[i][1]);
			}
		}

		// 材料
		n = stuffs != null ? stuffs.length : 0;
		// Materials: a byte category count, then per category a byte row count and rows of byte id
		// plus short amount.
		dos.writeByte(n);
		if (n > 0) {
			for (int i = 0; i < stuffs.length; i++) {
				int m = stuffs[i] != null ? stuffs[i].length : 0;
				dos.writeByte(m);
				if (m > 0) {
					for (int j = 0; j < stuffs[i].length; j++) {
						dos.writeByte(stuffs[i][j][0]);
						dos.writeShort(stuffs[i][j][1]);
					}
				}
			}
		}

		// 背包装备
		for (int i = 0; i < 8; i++) {
			// Eight bag columns are written, each a short size followed by its entries.
			int size = bag[i] != null ? bag[i].length : 0;
			dos.writeShort(size);
			if (size > 0) {
				for (int j = 0; j < size; j++) {
					short itemId = bag[i][j].id;
					dos.writeShort(itemId);

					// An entry with id 0 or below writes only the id, and readGameData leaves that
					// position null.
					if (itemId > 0) {
						dos.writeByte(bag[i][j].quality);
						dos.writeByte(bag[i][j].rank);
						dos.writeByte(bag[i][j].slot);
						dos.writeShort(bag[i][j].hp);
						dos.writeShort(bag[i][j].mp);
						dos.writeShort(bag[i][j].attack);
						dos.writeShort(bag[i][j].defense);
						dos.writeShort(bag[i][j].magicAttack);
						dos.writeShort(bag[i][j].magicDefense);
						dos.writeShort(bag[i][j].speed);
						dos.writeShort(bag[i][j].hit);
						dos.writeShort(bag[i][j].dodge);
						dos.writeShort(bag[i][j].critical);
						dos.writeShort(bag[i][j].strength);
						dos.writeShort(bag[i][j].agility);
						dos.writeShort(bag[i][j].intellect);
						dos.writeShort(bag[i][j].stamina);
						dos.writeShort(bag[i][j].spirit);
						dos.writeShort(bag[i][j].luck);
						dos.writeShort(bag[i][j].fireResist);
						dos.writeShort(bag[i][j].iceResist);
						dos.writeShort(bag[i][j].thunderResist);
						dos.writeShort(bag[i][j].poisonResist);
						dos.writeShort(bag[i][j].durability);
						dos.writeBoolean(bag[i][j].identified);
					}
				}
			}
		}

		// 金钱
		if (gold < 0) {
			// A negative gold total is stored as 99999, and readGameData applies the same rule on
			// load.
			gold = 99999;
		}
		dos.writeInt(gold);

		// 角色数据
		dos.writeByte(savedRoles != null ? savedRoles.length : 0);
		// Each saved role: byte id, byte stat count with int stats, two shorts of points, skills,
		// equipment, then position and direction.
		for (int i = 0; savedRoles != null && i < savedRoles.length; i++) {
			dos.writeByte(savedRoles[i].roleId);

			// 属性数据
			dos.writeByte(savedRoles[i].stats.length);
			for (int j = 0; j < savedRoles[i].stats.length; j++) {
				dos.writeInt(savedRoles[i].stats[j]);
			}

			dos.writeShort(savedRoles[i].potentialPoints);
			dos.writeShort(savedRoles[i].skillPoints);

			// 技能
			n = savedRoles[i].skills != null ? savedRoles[i].skills.length : 0;
			dos.writeByte(n);
			if (n > 0) {
				for (int j = 0; j < savedRoles[i].skills.length; j++) {
					dos.writeByte(savedRoles[i].skills[j].skillId);
					dos.writeByte(savedRoles[i].skills[j].level);
					dos.writeByte(savedRoles[i].skills[j].series);
					dos.writeByte(savedRoles[i].skills[j].range);
					dos.writeShort(savedRoles[i].skills[j].strengthBonus);
					dos.writeShort(savedRoles[i].skills[j].mpBonus);
					dos.writeShort(savedRoles[i].skills[j].evasionBonus);
					dos.writeShort(savedRoles[i].skills[j].aptitudeBonus);
					dos.writeShort(savedRoles[i].skills[j].hpBonus);
					dos.writeShort(savedRoles[i].skills[j].damageBonus);
					dos.writeShort(savedRoles[i].skills[j].attackBonus);
					dos.writeShort(savedRoles[i].skills[j].strengthGain);
					dos.writeShort(savedRoles[i].skills[j].mpGain);
					dos.writeShort(savedRoles[i].skills[j].evasionGain);
					dos.writeShort(savedRoles[i].skills[j].aptitudeGain);
					dos.writeShort(savedRoles[i].skills[j].hpGain);
					dos.writeShort(savedRoles[i].skills[j].extraDamage);
					dos.writeShort(savedRoles[i].skills[j].critBonus);
					dos.writeByte(savedRoles[i].skills[j].cooldown);
				}
			}

			// 装备信息
			n = savedRoles[i].equips != null ? savedRoles[i].equips.length : 0;
			dos.writeShort(n);
			if (n > 0) {
				for (int j = 0; j < savedRoles[i].equips.length; j++) {
					// Empty equipment slots are written as id 0 so slot positions survive the
					// round trip.
					short itemId = savedRoles[i].equips[j] != null ? savedRoles[i].equips[j].id : (short) 0;
					dos.writeShort(itemId);

					if (itemId > 0) {
						dos.writeByte(savedRoles[i].equips[j].quality);
						dos.writeByte(savedRoles[i].equips[j].rank);
						dos.writeByte(savedRoles[i].equips[j].slot);
						dos.writeShort(savedRoles[i].equips[j].hp);
						dos.writeShort(savedRoles[i].equips[j].mp);
						dos.writeShort(savedRoles[i].equips[j].attack);
						dos.writeShort(savedRoles[i].equips[j].defense);
						dos.writeShort(savedRoles[i].equips[j].magicAttack);
						dos.writeShort(savedRoles[i].equips[j].magicDefense);
						dos.writeShort(savedRoles[i].equips[j].speed);
						dos.writeShort(savedRoles[i].equips[j].hit);
						dos.writeShort(savedRoles[i].equips[j].dodge);
						dos.writeShort(savedRoles[i].equips[j].critical);
						dos.writeShort(savedRoles[i].equips[j].strength);
						dos.writeShort(savedRoles[i].equips[j].agility);
						dos.writeShort(savedRoles[i].equips[j].intellect);
						dos.writeShort(savedRoles[i].equips[j].stamina);
						dos.writeShort(savedRoles[i].equips[j].spirit);
						dos.writeShort(savedRoles[i].equips[j].luck);
						dos.writeShort(savedRoles[i].equips[j].fireResist);
						dos.writeShort(savedRoles[i].equips[j].iceResist);
						dos.writeShort(savedRoles[i].equips[j].thunderResist);
						dos.writeShort(savedRoles[i].equips[j].poisonResist);
						dos.writeShort(savedRoles[i].equips[j].durability);
						dos.writeBoolean(savedRoles[i].equips[j].identified);
					}
				}
			}

			// 如果是主角，记录其最新的位置
			if (savedRoles[i].roleId == roles[leaderIndex].delay) {
				// The leader's live position overwrites its saved entry before writing, so the
				// save records where the leader stands now.
				savedRoles[i].originX = roles[leaderIndex].x;
				savedRoles[i].originY = roles[leaderIndex].y;
				savedRoles[i].direction = roles[leaderIndex].direction;
			}

			dos.writeShort(savedRoles[i].originX);
			dos.writeShort(savedRoles[i].originY);
			dos.writeByte(savedRoles[i].direction);
		}

		dos.writeShort(liveBackScene);
		dos.writeByte(liveBackPos);

		dos.writeBoolean(encounterFlag);

		// 当前主角名字
		dos.writeUTF(roleNames[0]);

		// Last field of the data; readGameData reads it after the hero name.
		dos.writeBoolean(flying);

		return baos.toByteArray();
	}

	private static void readGameData(byte[] data) {
		// Reads in writeGameData's order after skipping the three header strings. A list stored
		// with count 0 is not cleared here, so it keeps whatever it held; resetGameState is what
		// sets those fields to null.
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			// 跳过存档描述信息
			dis.readUTF();
			dis.readUTF();
			dis.readUTF();

			gameMode = dis.readByte();

			currentScene = dis.readByte();

			Config.playMusic = dis.readByte() == 1;

			short n = dis.readShort();
			if (n > 0) {
				openedBoxes = new short[n];
				for (int i = 0; i < n; i++) {
					openedBoxes[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				openedDoors = new short[n];
				for (int i = 0; i < n; i++) {
					openedDoors[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				clearedHurdles = new short[n];
				for (int i = 0; i < n; i++) {
					clearedHurdles[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				openedGates = new short[n];
				for (int i = 0; i < n; i++) {
					openedGates[i] = dis.readShort();
				}
			}

			// 已结束的事件
			n = dis.readShort();
			if (n > 0) {
				finishedEvents = new short[n];
				for (int i = 0; i < n; i++) {
					finishedEvents[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				strongEnemies = new short[n];
				for (int i = 0; i < n; i++) {
					strongEnemies[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				clearedRoles = new short[n];
				for (int i = 0; i < n; i++) {
					clearedRoles[i] = dis.readShort();
				}
			}

			n = dis.readShort();
			if (n > 0) {
				tasks = new short[n];
				for (int i = 0; i < n; i++) {
					tasks[i] = dis.readShort();
				}
			}

			// 当前队员
			byte teamCount = dis.readByte();
			// teamIds is replaced only when the stored count is positive.
			if (teamCount > 0) {
				teamIds = new byte[teamCount];
				for (int i = 0; i < teamIds.length; i++) {
					teamIds[i] = dis.readByte();
				}
			}

			// 道具
			n = dis.readShort();
			if (n > 0) {
				items = new short[n][2];
				for (int i = 0; i < items.length; i++) {
					items[i][0] = dis.readShort();
					items[i][1] = dis.readShort();
				}
			}

			// 材料
			byte kindCount = dis.readByte();
			// Materials are replaced only when at least one category was stored.
			if (kindCount > 0) {
				stuffs = new short[kindCount][][];

				for (int i = 0; i < kindCount; i++) {
					byte m = dis.readByte();
					if (m > 0) {
						stuffs[i] = new short[m][2];

						for (int j = 0; j < m; j++) {
							// Material ids were written as single bytes and are widened back to
							// short.
							stuffs[i][j][0] = (short) dis.readByte();
							stuffs[i][j][1] = dis.readShort();
						}
					}
				}
			}

			// 背包装备
			bag = new EquipData[8][];
			// The bag is always replaced with eight columns, and entries stored with id 0 or below
			// stay null.
			for (int i = 0; i < 8; i++) {
				short eSize = dis.readShort();
				if (eSize > 0) {
					bag[i] = new EquipData[eSize];
					for (int j = 0; j < eSize; j++) {
						short code = dis.readShort();
						if (code > 0) {
							bag[i][j] = new EquipData(code);

							bag[i][j].quality = dis.readByte();
							bag[i][j].rank = dis.readByte();
							bag[i][j].slot = dis.readByte();
							bag[i][j].hp = dis.readShort();
							bag[i][j].mp = dis.readShort();
							bag[i][j].attack = dis.readShort();
							bag[i][j].defense = dis.readShort();
							bag[i][j].magicAttack = dis.readShort();
							bag[i][j].magicDefense = dis.readShort();
							bag[i][j].speed = dis.readShort();
							bag[i][j].hit = dis.readShort();
							bag[i][j].dodge = dis.readShort();
							bag[i][j].critical = dis.readShort();
							bag[i][j].strength = dis.readShort();
							bag[i][j].agility = dis.readShort();
							bag[i][j].intellect = dis.readShort();
							bag[i][j].stamina = dis.readShort();
							bag[i][j].spirit = dis.readShort();
							bag[i][j].luck = dis.readShort();
							bag[i][j].fireResist = dis.readShort();
							bag[i][j].iceResist = dis.readShort();
							bag[i][j].thunderResist = dis.readShort();
							bag[i][j].poisonResist = dis.readShort();
							bag[i][j].durability = dis.readShort();
							bag[i][j].identified = dis.readBoolean();
						}
					}
				}
			}

			// 金钱
			gold = dis.readInt();
			// Negative gold loaded from data becomes 99999, mirroring writeGameData.
			if (gold < 0) {
				gold = 99999;
			}

			// 角色数据
			byte roleCount = dis.readByte();
			// The role id was written as one byte and is widened to short for roleId.
			if (roleCount > 0) {
				savedRoles = new AnimationData[roleCount];
				for (int i = 0; savedRoles != null && i < savedRoles.length; i++) {
					savedRoles[i] = new AnimationData();

					savedRoles[i].roleId = (short) dis.readByte();

					byte arrLen = dis.readByte();
					if (arrLen > 0) {
						savedRoles[i].stats = new int[arrLen];

						for (int j = 0; j < arrLen; j++) {
							savedRoles[i].stats[j] = dis.readInt();
						}
					}

					savedRoles[i].potentialPoints = dis.readShort();
					savedRoles[i].skillPoints = dis.readShort();

					// 技能
					byte skillCount = dis.readByte();
					if (skillCount > 0) {
						savedRoles[i].skills = new Skill[skillCount];

						for (int j = 0; j < savedRoles[i].skills.length; j++) {
							byte code = dis.readByte();

							// Skill is built from the id alone and every saved field is then
							// overwritten from the stream.
							savedRoles[i].skills[j] = new Skill(code);

							savedRoles[i].skills[j].level = dis.readByte();
							savedRoles[i].skills[j].series = dis.readByte();
							savedRoles[i].skills[j].range = dis.readByte();
							savedRoles[i].skills[j].strengthBonus = dis.readShort();
							savedRoles[i].skills[j].mpBonus = dis.readShort();
							savedRoles[i].skills[j].evasionBonus = dis.readShort();
							savedRoles[i].skills[j].aptitudeBonus = dis.readShort();
							savedRoles[i].skills[j].hpBonus = dis.readShort();
							savedRoles[i].skills[j].damageBonus = dis.readShort();
							savedRoles[i].skills[j].attackBonus = dis.readShort();
							savedRoles[i].skills[j].strengthGain = dis.readShort();
							savedRoles[i].skills[j].mpGain = dis.readShort();
							savedRoles[i].skills[j].evasionGain = dis.readShort();
							savedRoles[i].skills[j].aptitudeGain = dis.readShort();
							savedRoles[i].skills[j].hpGain = dis.readShort();
							savedRoles[i].skills[j].extraDamage = dis.readShort();
							savedRoles[i].skills[j].critBonus = dis.readShort();
							savedRoles[i].skills[j].cooldown = dis.readByte();
						}
					}

					// 装备信息
					short eSize = dis.readShort();
					if (eSize > 0) {
						savedRoles[i].equips = new EquipData[eSize];

						for (int j = 0; j < savedRoles[i].equips.length; j++) {
							short code = dis.readShort();
							if (code > 0) {
								savedRoles[i].equips[j] = new EquipData(code);

								savedRoles[i].equips[j].quality = dis.readByte();
								savedRoles[i].equips[j].rank = dis.readByte();
								savedRoles[i].equips[j].slot = dis.readByte();
								savedRoles[i].equips[j].hp = dis.readShort();
								savedRoles[i].equips[j].mp = dis.readShort();
								savedRoles[i].equips[j].attack = dis.readShort();
								savedRoles[i].equips[j].defense = dis.readShort();
								savedRoles[i].equips[j].magicAttack = dis.readShort();
								savedRoles[i].equips[j].magicDefense = dis.readShort();
								savedRoles[i].equips[j].speed = dis.readShort();
								savedRoles[i].equips[j].hit = dis.readShort();
								savedRoles[i].equips[j].dodge = dis.readShort();
								savedRoles[i].equips[j].critical = dis.readShort();
								savedRoles[i].equips[j].strength = dis.readShort();
								savedRoles[i].equips[j].agility = dis.readShort();
								savedRoles[i].equips[j].intellect = dis.readShort();
								savedRoles[i].equips[j].stamina = dis.readShort();
								savedRoles[i].equips[j].spirit = dis.readShort();
								savedRoles[i].equips[j].luck = dis.readShort();
								savedRoles[i].equips[j].fireResist = dis.readShort();
								savedRoles[i].equips[j].iceResist = dis.readShort();
								savedRoles[i].equips[j].thunderResist = dis.readShort();
								savedRoles[i].equips[j].poisonResist = dis.readShort();
								savedRoles[i].equips[j].durability = dis.readShort();
								savedRoles[i].equips[j].identified = dis.readBoolean();
							}
						}
					}

					// Position and direction close each role record, as written by writeGameData.
					savedRoles[i].originX = dis.readShort();
					savedRoles[i].originY = dis.readShort();
					savedRoles[i].direction = dis.readByte();
				}
			}

			// The fields after the role records follow writeGameData's tail order: scene,
			// position, encounter flag, hero name, flying.
			liveBackScene = dis.readShort();
			liveBackPos = dis.readByte();

			encounterFlag = dis.readBoolean();

			// 当前主角名字
			roleNames[0] = dis.readUTF();

			flying = dis.readBoolean();
		} catch (Exception e) {
			// A read error is printed and the fields read so far keep their new values; the rest
			// keep their old ones.
			e.printStackTrace();
		}

		// Set even when reading failed part-way.
		dataLoaded = true;
	}

	/**
	 * 创建影片记录表
	 */
	public static void createMovieStore() {
		try {
			// Opening with create set makes the store if absent; it is closed at once, leaving an
			// empty store.
			RecordStore rs = RecordStore.openRecordStore(movieStoreName, true);
			rs.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public static boolean hasMovieStore() {
		// Compares the names from RecordStore.listRecordStores, which is null when the MIDlet has
		// no stores.
		String s[] = RecordStore.listRecordStores();

		for (int i = 0; s != null && i < s.length; i++) {
			if (s[i].equals(movieStoreName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 删除旧记录表后写入数据
	 */
	public static void writeRecordStore(String filename, byte[] temp) {
		// Opens the store, creating it if needed, closes and deletes it, then creates it again, so
		// afterwards it holds just the one record added below.
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(filename, true);

			rs.closeRecordStore();
			RecordStore.deleteRecordStore(filename);
			rs = RecordStore.openRecordStore(filename, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		try {
			rs.addRecord(temp, 0, temp.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The store was already closed after addRecord, so this second close raises
				// RecordStoreNotOpenException, which is ignored.
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	public static byte[] readRecordStore(String filename) {
		// Returns the first enumerated record's bytes, or null when the store is missing, empty or
		// fails to open.
		RecordStore rs = null;

		byte[] temp = null;

		try {
			rs = RecordStore.openRecordStore(filename, false);

			if (rs != null) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					temp = rs.getRecord(re.nextRecordId());
				}
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();

			return null;
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();

			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();

			return null;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		if (temp != null) {
			return temp;
		}

		return null;
	}

	/**
	 * 标题滚动。width=滚动宽度，cor=颜色，isShadow=0时不显示阴影，c2=阴影颜色
	 */
	public static void drawHint(Graphics g, String s, int x, int y, int width, int cor, int isShadow,
			int c2) {
		// The caller's clip is saved here and restored at the end, so clipping to the hint area
		// does not leak out.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setClip(x, y, width, y + AssetUtils.fontHeight);

		if (isShadow == 0) {
			g.setColor(cor);

			// scrollOffset and scrollDelay are static, so every text drawn through drawHint shares
			// one scroll position and pause counter.
			g.drawString(s, x + scrollOffset, y, Graphics.LEFT | Graphics.TOP);
		} else {
			AssetUtils.drawStringShadow(g, s, x + scrollOffset, y, cor, c2, Graphics.LEFT | Graphics.TOP);
		}

		// 文字超出宽度时停顿后向左滚动
		if (scrollOffset + AssetUtils.defaultFont.stringWidth(s) > width) {
			// Wider text first pauses until scrollDelay reaches 10, then moves left one pixel per
			// call; with a text width of 120 in a width of 100 it moves 20 pixels, and scrollDelay
			// then resets to 0 for another pause.
			if (scrollDelay < 10) {
				scrollDelay++;
			} else {
				scrollOffset--;

				// 已经全部滚动过去了，则恢复停顿计数
				if (scrollOffset + AssetUtils.defaultFont.stringWidth(s) <= width) {
					scrollDelay = 0;
				}
			}
		} else if (scrollDelay < 10) {
			// Once the text fits, a further pause ends with a negative offset jumping back to 0
			// and the pause restarting, which makes the scrolling loop.
			scrollDelay++;
		} else if (scrollOffset < 0) {
			scrollOffset = 0;
			scrollDelay = 0;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * 绘制标题栏
	 * 
	 * @param graphics
	 * @param text
	 * @param x
	 * @param y
	 * @param w
	 * @param color
	 */
	public static void drawTitleBar(Graphics graphics, String text, int x, int y, int w, int color) {
		// Outside the five listed Config.model values the three bar images are reloaded on each
		// call; on those models they keep their previous values, and null msgLeft selects the
		// rounded-rectangle bar.
		Graphics g = graphics;
		if (!Config.model.equals("E398") && !Config.model.equals("L7") && !Config.model.equals("K1")
				&& !Config.model.equals("L6") && !Config.model.equals("N6230i")) {
			msgLeft = ImageLoader.load("/battle/msg1.gf", 1);

			msgMiddle = ImageLoader.load("/battle/msg2.gf", 1);

			// The right end is msgLeft mirrored, drawn anchored at its right edge at x + w.
			msgRight = Image.createImage(msgLeft, 0, 0, msgLeft.getWidth(), msgLeft.getHeight(),
					Sprite.TRANS_MIRROR);
		}

		int dy = y + 1;

		if (msgLeft != null) {
			// Text is centred vertically in the image: a 20-pixel image and a 14-pixel font move
			// it down 3 more pixels.
			dy = dy + ((msgLeft.getHeight() - AssetUtils.fontHeight) / 2);
		}

		if (msgLeft != null) {
			// 绘制中间部分
			int middleCount = (w - 10) / msgMiddle.getWidth();
			// Middle tiles start at x+5 and number (w-10) divided by the tile width, so w 100 with
			// 8-pixel tiles gives 11.
			for (int i = 0; i < middleCount; i++) {
				g.drawImage(msgMiddle, x + 5 + (msgMiddle.getWidth() * i), y, Graphics.LEFT | Graphics.TOP);
			}

			// 绘制左右边缘
			g.drawImage(msgLeft, x, y, Graphics.LEFT | Graphics.TOP);
			g.drawImage(msgRight, x + w, y, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.setColor(0xdcd17f);
			g.fillRoundRect(x, y, w, AssetUtils.fontHeight + 2, 4, 4);
			g.setColor(0x000000);
			g.drawRoundRect(x, y, w, AssetUtils.fontHeight + 2, 4, 4);
		}

		// 绘制文字
		int temp_x = x;
		int temp_w = w;

		if (msgLeft != null) {
			// With images, 20 pixels are kept clear on each side for the end pieces.
			temp_x += 20;
			temp_w -= 40;
		}

		// Text at least as wide as the space goes to drawHint to scroll; narrower text is centred.
		if (AssetUtils.defaultFont.stringWidth(text) >= temp_w) {
			drawHint(g, text, temp_x, dy, temp_w, color, 0, 0);
			return;
		}

		g.setColor(color);
		// HCENTER anchors the text at the midpoint of the inset area.
		g.drawString(text, temp_x + temp_w / 2, dy, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * 绘制载入画面
	 * 
	 * @return 载入动画是否播放完成
	 */
	public static boolean drawLoading(Graphics g) {
		try {
			// tips初始化
			if (tips != null && tipLines == null) {
				// A random tip is chosen once per loading screen, since tipLines stays set until
				// loading ends.
				int index = Math.abs(GameCanvas.random.nextInt()) % tips.length;
				String s = tips[index];

				tipLines = AssetUtils.wrapText(s, GameCanvas.instance.width - 20);
			}

			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);

			if (!Config.model.equals("E398") && !Config.model.equals("L7") && !Config.model.equals("K1")
					&& !Config.model.equals("L6") && !Config.model.equals("N6230i")) {
				// Each image loads on the first frame it is missing and is drawn from the
				// following frame on.
				if (swordImage == null) {
					swordImage = AssetUtils.loadImage("/gf/sword.gf");
				} else {
					// 底层剑影
					g.drawImage(swordImage, GameCanvas.instance.width / 2, GameCanvas.instance.height / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				}

				// 按进度绘制红色剑影
				if (swordRedImage == null) {
					swordRedImage = AssetUtils.loadImage("/gf/swordred.gf");
				} else {
					// The clip width is loadProgress percent of the red image's width, so 60 on a
					// 100-pixel image reveals its left 60 pixels.
					g.setClip(GameCanvas.instance.width / 2 - (swordRedImage.getWidth() / 2),
							GameCanvas.instance.height / 2 - (swordRedImage.getHeight() / 2),
							swordRedImage.getWidth() * loadProgress / 100, swordRedImage.getHeight());
					g.drawImage(swordRedImage, GameCanvas.instance.width / 2, GameCanvas.instance.height / 2,
							Graphics.HCENTER | Graphics.VCENTER);
					g.setClip(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
				}
			} else {
				// The fallback progress line is the screen width minus 40, centred 20 pixels above
				// the bottom.
				short barWidth = (short) (GameCanvas.instance.width - 40);
				g.setColor(0xffffff);

				g.drawString("读取中...", GameCanvas.instance.width, GameCanvas.instance.height,
						Graphics.RIGHT | Graphics.BOTTOM);

				// 进度条底线
				g.setColor(0xffff00);
				g.drawLine((GameCanvas.instance.width - barWidth) / 2, GameCanvas.instance.height - 20,
						(GameCanvas.instance.width + barWidth) / 2, GameCanvas.instance.height - 20);

				// 按百分比绘制进度
				g.setColor(0xff0000);
				g.drawLine((GameCanvas.instance.width - barWidth) / 2, GameCanvas.instance.height - 20,
						(GameCanvas.instance.width - barWidth) / 2 + barWidth * loadProgress / 100,
						GameCanvas.instance.height - 20);
			}

			// 绘制tips
			if (tipLines != null) {
				// Tip lines sit just above the progress line with a 10-pixel gap, their height
				// depending on the line count.
				int ty = GameCanvas.instance.height - 20 - tipLines.length * AssetUtils.fontHeight - 10;
				g.setColor(0xfff000);

				for (int i = 0; i < tipLines.length; i++) {
					g.drawString(tipLines[i], GameCanvas.instance.width / 2, ty + i * AssetUtils.fontHeight,
							Graphics.TOP | Graphics.HCENTER);
				}
			}

			// The animation moves 3 per frame but never passes progressTarget, so loading code
			// raises progressTarget to move it; with a target of 50 it stops at 50.
			if (loadProgress < 100) {
				loadProgress += 3;
			}

			if (loadProgress > progressTarget) {
				loadProgress = progressTarget;
			}

			// Finishes only when both values reach 100, then resets counters, images and tip lines
			// so the next loading screen starts fresh.
			if (loadProgress < 100 || progressTarget < 100) {
				return false;
			}

			progressTarget = 0;
			loadProgress = 0;

			swordRedImage = null;
			swordImage = null;

			tipLines = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 按行数和显示高度计算分页
	 * 
	 * @param lineCount
	 * @param height
	 */
	public static void computePaging(int lineCount, int height) {
		// linesPerPage is (height-6)/fontHeight and pageTotal rounds lineCount/linesPerPage up:
		// height 90 and a 14-pixel font give 6 lines, and 20 lines then make 4 pages.
		pageTotal = 0;

		currentPage = 0;

		linesPerPage = (short) (byte) ((height - 6) / AssetUtils.fontHeight);

		pageTotal = lineCount / linesPerPage;

		if (lineCount % linesPerPage != 0) {
			pageTotal++;
		}
	}

	public static void drawPagedText(Graphics graphics, String[] titles, int x, int y, int cor) {
		// Draws lines currentPage*linesPerPage up to just before (currentPage+1)*linesPerPage,
		// then a centred paging hint at the bottom.
		Graphics g = graphics;

		if (titles != null) {
			g.setColor(cor);
			for (int i = currentPage * linesPerPage; i < titles.length
					&& i < currentPage * linesPerPage + linesPerPage; i++) {
				g.drawString(titles[i], x + 3, y + 3 + (i - currentPage * linesPerPage) * AssetUtils.fontHeight,
						Graphics.TOP | Graphics.LEFT);
			}

			StringBuffer buffer = new StringBuffer();

			// The first page shows only the next-page text, the last only the previous-page text,
			// and middle pages both, separated by a slash.
			if (currentPage > 0) {
				buffer.append("上页");
			}

			if (currentPage > 0 && currentPage < pageTotal - 1) {
				buffer.append(" / ");
			}

			if (currentPage < pageTotal - 1) {
				buffer.append("下页");
			}

			if (currentPage > 0) {
				// The left cursor is the same image rotated 180 degrees, moved outward by
				// blinkPhase so it pulses away from the text.
				Image cursor = ImageLoader.load("/gf/cursor.gf", 1);

				int tempX = GameCanvas.instance.width / 2 - AssetUtils.defaultFont.stringWidth(buffer.toString()) / 2;

				g.drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), Sprite.TRANS_ROT180,
						tempX - GameCanvas.instance.blinkPhase, GameCanvas.instance.height - 6,
						Graphics.RIGHT | Graphics.BOTTOM);
			}

			g.setColor(0xff0000);
			g.drawString(buffer.toString(), GameCanvas.instance.width / 2, GameCanvas.instance.height - 6,
					Graphics.HCENTER | Graphics.BOTTOM);

			// The right cursor appears only while a later page exists, on the other side of the
			// hint.
			if (currentPage < pageTotal - 1) {
				g.drawImage(ImageLoader.load("/gf/cursor.gf", 1),
						GameCanvas.instance.width / 2 + (AssetUtils.defaultFont.stringWidth(buffer.toString()) / 2)
								+ GameCanvas.instance.blinkPhase,
						GameCanvas.instance.height - 6, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * 绘制滚动条
	 * @param g
	 * @param x  左端x
	 * @param y  顶端y
	 * @param height  滚动条总高度
	 * @param cor  底色
	 * @param barCor  滑块颜色
	 * @param lenScale  滑块长度百分比(1-100)
	 * @param posScale  滑块位置百分比(0-100)
	 * @param mode  模式(1-绘制，其他值不绘制)
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int height, int cor, int barCor, int lenScale,
			int posScale, int mode) {
		// Only lenScale from 1 to 100 is accepted; other values print an error and draw nothing,
		// and a mode other than 1 draws nothing either.
		if (lenScale > 0 && lenScale <= 100) {
			if (mode == 1) {
				g.setColor(cor);
				// The track is 5 pixels wide, with small arrow marks near both ends.
				g.fillRect(x, y, 5, height);

				g.setColor(barCor);
				g.drawLine(x + 1, y + 2, x + 3, y + 2);
				g.drawLine(x + 2, y + 1, x + 2, y + 1);

				g.drawLine(x + 1, y + height - 3, x + 3, y + height - 3);
				g.drawLine(x + 2, y + height - 2, x + 2, y + height - 2);

				// 滑块可移动的长度
				short lenWidth = (short) (height - 8);

				// The thumb is lenScale percent of height-8, at least 1 pixel, and moves through
				// the rest by posScale percent: height 108, lenScale 25 and posScale 50 give a
				// 25-pixel thumb starting 37 pixels below y+4.
				short barheight = (short) (lenWidth * lenScale / 100);

				if (barheight == 0)
					barheight = 1;

				short rHeight = (short) (lenWidth - barheight);

				g.fillRect(x + 1, y + 4 + (short) (rHeight * posScale / 100), 3, barheight);
			}

			return;
		}

		System.out.println("drawScrollBar parameter err");
	}

}
