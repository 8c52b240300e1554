/*
 * Loads the equipment tables from /bin/equip.bin once into static arrays and builds single pieces
 * of equipment from them. The constructors and most methods call loadTables first, so the tables
 * are filled on first use. A piece stores its id, quality, upgrade rank and stat values, and looks
 * up name, class and required level at index id - 1. Quality scales the base stats when a piece is
 * made, updateRates reshuffles the random quality rates, and upgrade rolls randomInt against a
 * chance built from material qualities.
 */
import java.util.Random;

/**
 * 装备: 静态的装备表,以及背包/角色身上的一件装备.
 *
 * 装备表读自 /bin/equip.bin (调试时可用 equip.txt), 与 item.bin 相同的文本格式,
 * 行以\r\n分隔, 每段以 end 结束, 行的顺序即装备编号(从1开始):
 *   equipName:      名称                        1=青铜剑
 *   equipNote:      说明                        1=寻常铁匠打造的剑
 *   equipType:      装备部位 1武器 2衣服 3帽子 4鞋子 5项链 6戒指 7护手 8腰带
 *   equipPrice:     买价                        1=100
 *   equipSellPrice: 卖价(精致品质的价格,普通减半,天赐加半)
 *   equipIconPath:  图标图片 路径,单元宽,单元高   1=/gf/equipicon.png,16,16
 *   equipIcon:      图标 图片序号,列(从1开始)     1=1,3
 *   equipClass:     类别,每次升级加成,需要等级   1=1,5,0
 *                   类别1时升级加成计入攻击,2时计入防御,0不加; 需要等级>0时装备受能力限制
 *   equipStat:      普通品质的属性,按存档顺序,最多21个,缺省为0:
 *                   hp,mp,attack,defense,magicAttack,magicDefense,speed,hit,dodge,critical,
 *                   strength,agility,intellect,stamina,spirit,luck,
 *                   fireResist,iceResist,thunderResist,poisonResist,durability
 * 以及单行的键值:
 *   qualityColor=0x0000FF,0x008000,0xFF00FF   品质1-3(普通,精致,天赐)的文字颜色
 *   qualityRate=34,33,33                       随机品质的百分比
 *   qualityBonus=100,120,150                   品质1-3的属性百分比
 *   upgradeRate=20,30,40                       升级时每个品质1-3材料的成功率(百分比),每升一级减10
 *   maxUpgrade=5                               最多升级次数
 *
 * 属性的用途: hp生命上限, mp内力上限, attack攻击, defense防御, speed速度, dodge闪避,
 * strength/agility/stamina/intellect 四项基本属性; 其余属性只保存.
 */
public class EquipData {
	public static String[] equipNames;     //名称
	public static String[] equipNotes;     //说明
	public static byte[] equipTypes;       //装备部位1-8
	public static short[] prices;          //买价
	public static short[] basePrices;      //卖价
	public static String[][] iconPaths;    //图标图片{路径,单元宽,单元高}
	public static byte[][] iconRefs;       //图标{图片序号,列}
	public static short[][] equipTable;  //{类别,每次升级加成,需要等级}
	private static short[][] baseStats;    //普通品质的属性
	public static int[] qualityColors;     //品质颜色
	public static int[] qualityRates;      //随机品质的百分比,短信购买后会改变
	private static int[] defaultRates;
	private static int[] qualityBonus;
	private static int[] upgradeRates;
	public static int maxUpgrades;         //最多升级次数
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Counter behind nextSerial, shared by all instances in this run.
	 */
	private static short lastSerial;

	public short id;             //装备编号,从1开始
	public short slotId;         //唯一编号,不保存,每次创建时生成
	public byte quality;         //品质1普通 2精致 3天赐
	public byte rank;            //已升级次数
	public byte slot;            //装备部位1-8
	public short hp;
	public short mp;
	public short attack;
	public short defense;
	public short magicAttack;
	public short magicDefense;
	public short speed;
	public short hit;
	public short dodge;
	public short critical;
	public short strength;
	public short agility;
	public short intellect;
	public short stamina;
	public short spirit;
	public short luck;
	public short fireResist;
	public short iceResist;
	public short thunderResist;
	public short poisonResist;
	public short durability;
	public boolean identified;   //有能力限制,需满足需要等级才能装备

	public EquipData() {
	}

	/**
	 * 读档时使用,属性随后由存档设置
	 */
	public EquipData(int id) {
		loadTables();
		this.id = (short) id;
		this.slotId = nextSerial();
	}

	/**
	 * 新装备
	 * @param id 装备编号
	 * @param quality 品质1-3
	 */
	public EquipData(int id, int quality) {
		loadTables();
		this.id = (short) id;
		this.slotId = nextSerial();
		this.quality = (byte) quality;
		this.slot = equipTypes[id - 1];
		// Items with no equipStat row get all-zero stats.
		short[] s = id - 1 < baseStats.length ? baseStats[id - 1] : null;
		int p = qualityBonus[quality - 1];
		short[] v = new short[21];
		for (int i = 0; s != null && i < s.length && i < 21; i++) {
			// Scale by the quality percent with integer division: base attack 10 at quality 2
			// (120) becomes 12, and base 7 becomes 8.
			v[i] = (short) (s[i] * p / 100);
		}
		this.hp = v[0];
		this.mp = v[1];
		this.attack = v[2];
		this.defense = v[3];
		this.magicAttack = v[4];
		this.magicDefense = v[5];
		this.speed = v[6];
		this.hit = v[7];
		this.dodge = v[8];
		this.critical = v[9];
		this.strength = v[10];
		this.agility = v[11];
		this.intellect = v[12];
		this.stamina = v[13];
		this.spirit = v[14];
		this.luck = v[15];
		this.fireResist = v[16];
		this.iceResist = v[17];
		this.thunderResist = v[18];
		this.poisonResist = v[19];
		this.durability = v[20];
		// Pieces with a required level above 0 are marked as restricted; canEquip checks the level
		// itself.
		this.identified = equipTable[id - 1][2] > 0;
	}

	private static short nextSerial() {
		// Wraps before overflow: after 32767 the counter restarts and the next id is 1, so ids
		// repeat only after 32767 creations.
		if (lastSerial >= Short.MAX_VALUE) {
			lastSerial = 0;
		}
		return ++lastSerial;
	}

	/**
	 * 读取装备表(只读一次)
	 */
	public static void loadTables() {
		// equipNames doubles as the loaded flag, so every table is read together on the first
		// call.
		if (equipNames == null) {
			String s = AssetUtils.readTextFile("/bin/equip.bin");
			equipNames = AssetUtils.readSectionValues(s, "equipName:", "end", "=");
			equipNotes = AssetUtils.readSectionValues(s, "equipNote:", "end", "=");
			equipTypes = AssetUtils.readSectionBytes(s, "equipType:", "end", "=");
			prices = AssetUtils.readSectionShorts(s, "equipPrice:", "end", "=");
			basePrices = AssetUtils.readSectionShorts(s, "equipSellPrice:", "end", "=");
			iconPaths = AssetUtils.readSectionStringRows(s, "equipIconPath:", "end", "=");
			iconRefs = AssetUtils.readSectionByteRows(s, "equipIcon:", "end", "=");
			equipTable = AssetUtils.readSectionShortRows(s, "equipClass:", "end", "=");
			baseStats = AssetUtils.readSectionShortRows(s, "equipStat:", "end", "=");
			// An empty table keeps the id - 1 < length check in the constructor valid.
			if (baseStats == null) {
				baseStats = new short[0][];
			}
			qualityColors = readInts(s, "qualityColor", new int[] { 0x0000FF, 0x008000, 0xFF00FF });
			defaultRates = readInts(s, "qualityRate", new int[] { 34, 33, 33 });
			qualityBonus = readInts(s, "qualityBonus", new int[] { 100, 120, 150 });
			upgradeRates = readInts(s, "upgradeRate", new int[] { 20, 30, 40 });
			maxUpgrades = AssetUtils.getConfigInt(s, "maxUpgrade");
			qualityRates = new int[3];
			// Working copy, so updateRates can always restart from the file's values.
			System.arraycopy(defaultRates, 0, qualityRates, 0, 3);
		}
	}

	private static int[] readInts(String s, String key, int[] def) {
		String[] v = AssetUtils.getConfigStrings(s, key);
		// A missing key or too few values falls back to the whole default array; extra values are
		// ignored.
		if (v == null || v.length < def.length) {
			return def;
		}
		int[] r = new int[def.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = AssetUtils.parseIntSafe(v[i]);
		}
		return r;
	}

	/**
	 * 按已购买"提升天赐概率"的次数重新计算随机品质的概率
	 */
	public static void updateRates() {
		loadTables();
		System.arraycopy(defaultRates, 0, qualityRates, 0, 3);
		// Each purchase moves 10 points from quality 1 to quality 3 while quality 1 has at least
		// 10: defaults 34,33,33 become 24,33,43 after one purchase and 4,33,63 after three.
		for (int n = 0; n < ShopScreen.purchaseCount; n++) {
			if (qualityRates[0] / 10 >= 1) {
				qualityRates[0] -= 10;
				qualityRates[2] += 10;
			} else {
				// Once quality 1 is under 10 it is zeroed, and further purchases take 10 from
				// quality 2 instead, clamped at 0 and 100: the fourth purchase gives 0,23,73.
				qualityRates[0] = 0;
				qualityRates[1] -= 10;
				if (qualityRates[1] < 0) {
					qualityRates[1] = 0;
				}
				qualityRates[2] += 10;
				if (qualityRates[2] > 100) {
					qualityRates[2] = 100;
				}
			}
		}
	}

	/**
	 * 随机整数,包含lo和hi
	 */
	public static int randomInt(int lo, int hi) {
		// The remainder lies between -(hi-lo) and hi-lo, so its absolute value is 0..hi-lo;
		// randomInt(1, 100) yields 1 to 100.
		return lo + Math.abs(random.nextInt() % (hi - lo + 1));
	}

	/**
	 * 是否满足装备的能力限制(需要等级)
	 */
	public static boolean canEquip(Walker hero, EquipData equip) {
		loadTables();
		return hero.statValues[0] >= equipTable[equip.id - 1][2];
	}

	/**
	 * 升级带来的攻击或防御加成
	 */
	public int upgradeBonus() {
		// Rank times the per-upgrade amount from column 1: rank 2 with 5 per upgrade adds 10.
		return this.rank * equipTable[this.id - 1][1];
	}

	/** 对生命上限的加成(体质每点5生命) */
	public int healthBonus() {
		return this.hp + this.stamina * 5;
	}

	/** 对内力上限的加成(悟性每点5内力) */
	public int mpBonus() {
		return this.mp + this.intellect * 5;
	}

	/** 对攻击的加成 */
	public int attackBonus() {
		loadTables();
		int b = this.attack + this.strength;
		// The upgrade bonus counts toward attack only for class 1 items; class 2 items add it in
		// defenseBonus instead, and class 0 items add it nowhere.
		if (equipTable[this.id - 1][0] == 1) {
			b += upgradeBonus();
		}
		return b;
	}

	/** 对防御的加成(敏捷每点2防御) */
	public int defenseBonus() {
		loadTables();
		// Agility counts double here: defense 4 with agility 3 gives 10 before any upgrade bonus.
		int b = this.defense + this.agility * 2;
		if (equipTable[this.id - 1][0] == 2) {
			b += upgradeBonus();
		}
		return b;
	}

	public String getName() {
		loadTables();
		if (this.rank > 0) {
			return equipNames[this.id - 1] + "+" + this.rank;
		}
		return equipNames[this.id - 1];
	}

	public String getDescription() {
		loadTables();
		StringBuffer sb = new StringBuffer();
		sb.append(getName());
		if (this.quality == 1) {
			sb.append("(普通)");
		} else if (this.quality == 2) {
			sb.append("(精致)");
		} else if (this.quality == 3) {
			sb.append("(天赐)");
		}
		appendStat(sb, "生命", this.hp);
		appendStat(sb, "内力", this.mp);
		appendStat(sb, "攻击", this.attack);
		appendStat(sb, "防御", this.defense);
		appendStat(sb, "速度", this.speed);
		appendStat(sb, "闪避", this.dodge);
		appendStat(sb, "力量", this.strength);
		appendStat(sb, "敏捷", this.agility);
		appendStat(sb, "体质", this.stamina);
		appendStat(sb, "悟性", this.intellect);
		// The upgrade line appears only for upgraded class 1 or 2 items, matching where
		// attackBonus and defenseBonus add it.
		if (this.rank > 0) {
			if (equipTable[this.id - 1][0] == 1) {
				appendStat(sb, "升级攻击", upgradeBonus());
			} else if (equipTable[this.id - 1][0] == 2) {
				appendStat(sb, "升级防御", upgradeBonus());
			}
		}
		if (this.identified) {
			sb.append("，需要等级").append(equipTable[this.id - 1][2]);
		}
		if (equipNotes != null && this.id - 1 < equipNotes.length) {
			sb.append("，").append(equipNotes[this.id - 1]);
		}
		return sb.toString();
	}

	private static void appendStat(StringBuffer sb, String label, int value) {
		if (value != 0) {
			sb.append("，").append(label);
			if (value > 0) {
				sb.append("+");
			}
			sb.append(value);
		}
	}

	/**
	 * 用三个材料升级装备
	 * @param materials 材料编号(种类*10+品质)
	 * @return 是否成功
	 */
	public boolean upgrade(short[] materials) {
		loadTables();
		int chance = -this.rank * 10;
		for (int i = 0; materials != null && i < materials.length; i++) {
			// Material codes are type*10+quality, so the last digit picks the rate; codes of 0 or
			// below, or with a digit outside 1-3, add nothing.
			int q = materials[i] % 10;
			if (materials[i] > 0 && q >= 1 && q <= 3) {
				chance += upgradeRates[q - 1];
			}
		}
		// Succeeds when the roll is at most the chance, and each earlier upgrade costs 10 points:
		// rank 1 with three quality 2 materials under the default rates gives -10 + 90 = 80, an
		// 80% chance; a chance of 0 or less always fails.
		if (randomInt(1, 100) > chance) {
			return false;
		}
		this.rank++;
		return true;
	}
}
