/**
 * Models one learnable skill: per-instance level, range and bonus fields sit on top of static
 * lookup tables that loadTables fills once from a text asset and that every instance indexes by
 * skillId - 1. The constructors copy name, max level, series and range out of those tables, and
 * the walker-aware one also sets passive bonuses. cast spends skill points, raises the level and,
 * chosen by matching the skill's name, adds damage to the walker's equipment of one series or
 * grows this skill's own gain fields, then calls GameData.syncRoleState. describe builds a
 * semicolon-separated text for the current and next level from the same tables, while
 * computeMpCost, computeDamage and computeHeal each evaluate a linear per-level formula scaled by
 * one of the walker's sums.
 */
public final class Skill
{

	/**
	 * skillId is 1-based: every table lookup uses skillId - 1, so id 1 reads row 0 and id 0 would
	 * index -1. level starts at 0 and maxLevel comes from levelMax, or is 3 through the no-arg
	 * constructor.
	 */
	public byte skillId, level, maxLevel, series, cooldown;

	/**
	 * The *Bonus fields are assigned by applyPassive and the *Gain fields grow with each cast.
	 * damageBonus, critBonus, attackBonus and extraDamage are added on top of every computeDamage
	 * result.
	 */
	public short critChance, strengthBonus, mpBonus, hpBonus, aptitudeBonus,
			attackBonus, damageBonus, evasionBonus, defenseBonus, strengthGain,
			mpGain, hpGain, aptitudeGain, extraDamage, critBonus,
			evasionGain;

	/**
	 * Static tables are shared by all instances, filled once by loadTables, and indexed by skillId
	 * - 1.
	 */
	public static String[] skillNames, skillNotes;

	public static String[][] skillIconPaths;
	public static byte[][] skillIcons;

	public static byte skillSeries[], levelMax[];

	/**
	 * Columns 0 to 3 of a damageTable row feed the damage and heal formulas, and describe also
	 * reads columns 4 and 5 as a base plus a per-level step. An mpTable row has the same
	 * four-column shape for MP cost.
	 */
	public static short damageTable[][], mpTable[][];

	public static byte skillFiles[], skillTypes[], battleSkills[],
			skillRanges[], skillDirections[];

	/**
	 * Per-instance copies taken at construction, so cast can set range to 2 without changing the
	 * shared skillRanges table.
	 */
	public String skillName;
	public byte range;

	/**
	 * Loads no tables and leaves skillId at 0 and skillName null. Any method that indexes tables
	 * with skillId - 1 needs skillId set to at least 1 first.
	 */
	public Skill()
	{
		level = 0;
		maxLevel = 3;
	}

	/**
	 * The id is narrowed to a byte, and the tables are loaded before the first index so this works
	 * even as the first Skill ever created.
	 */
	public Skill(final int id)
	{
		skillId = (byte) id;
		level = 0;
		loadTables();
		skillName = skillNames[skillId - 1];
		maxLevel = levelMax[skillId - 1];
		series = skillSeries[skillId - 1];
		range = skillRanges[skillId - 1];
	}

	/**
	 * Same setup as the id-only constructor, plus passive bonuses computed from the walker's sums
	 * at construction time.
	 */
	public Skill(final int id, final Walker walker)
	{
		skillId = (byte) id;
		level = 0;
		loadTables();
		skillName = skillNames[skillId - 1];
		maxLevel = levelMax[skillId - 1];
		series = skillSeries[skillId - 1];
		range = skillRanges[skillId - 1];
		// Runs last because it needs skillId and the loaded tables.
		applyPassive(walker);
	}

	/**
	 * Sets the level-independent bonus for the four names it recognises, and does nothing for any
	 * other name.
	 */
	private void applyPassive(final Walker walker)
	{
		// Does nothing when the tables are already loaded, which is always the case when called
		// from the constructor.
		loadTables();
		final String name = skillNames[skillId - 1];
		// Each branch assigns rather than adds, so calling it again recomputes the bonus instead
		// of stacking it. For example, with column 0 equal to 8 and sumSkill 250, evasionBonus = 8
		// * 250 / 100 = 20.
		if (name.equals("\u68af\u4e91\u7eb5"))
		{
			strengthBonus = 10;
			evasionBonus = (short) (damageTable[skillId - 1][0] * walker
					.sumSkill() / 100);
		}
		else if (name.equals("\u795e\u6d41\u6c14\u8f6c"))
			mpBonus = (short) (5 * walker.sumCharisma() / 100);
		else if (name.equals("\u7d2b\u971e\u795e\u529f"))
			hpBonus = (short) (10 * walker.sumMagic() / 100);
		else if (name.equals("\u72ec\u5b64\u4e5d\u5251"))
			aptitudeBonus = 20;
	}

	/**
	 * Also true when level is above maxLevel, which happens after the extra level granted in cast
	 * or by levelUp.
	 */
	public final boolean isMaxLevel()
	{
		if (level < maxLevel)
			return false;
		return true;
	}

	/**
	 * Performs one level-up. The points are deducted and the level raised first, so every
	 * isMaxLevel test in the branches below sees the new level.
	 */
	public final void cast(final Walker walker)
	{
		// The cost is the current level plus one, taken before the increment: going from level 2
		// to 3 costs 3 points. No balance check is made here.
		walker.skillPoints -= level + 1;
		level++;
		// Tested after the increment, so reaching maxLevel while goldEquipUnlocked is set gives
		// one more level. With maxLevel 3, level goes from 3 straight to 4.
		if (isMaxLevel() && ShopScreen.goldEquipUnlocked)
			level++;
		final String name = skillNames[skillId - 1];
		if (name.equals("\u7a7f\u4e91\u6c14"))
		{
			int index = 0;
			// The bonus is added on every cast, so it stacks: after three casts, each series-1
			// item has gained 15.
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 1)
					walker.equipment[idx].extraDamage += 5;
		}
		else if (name.equals("\u516d\u8109\u795e\u5251"))
		{
			// Integer division on the walker's weight at cast time: sumWeight 450 gives 4, and any
			// sum below 100 gives 0.
			final short bonus = (short) (1 * walker.sumWeight() / 100);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 1)
					walker.equipment[idx].extraDamage += bonus;
		}
		else if (name.equals("\u65e0\u76f8\u795e\u529f"))
		{
			final short bonus = (short) (2 * walker.sumWeight() / 100);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 1)
					walker.equipment[idx].extraDamage += bonus;
			// At max level this skill's range becomes 2, and describe switches its target label
			// under the same isMaxLevel test.
			if (isMaxLevel())
				range = 2;
		}
		else if (name.equals("\u4eba\u5251\u5408\u4e00"))
		{
			// Adds a flat 10 to the scaled part: sumWeight 450 gives 9 + 10 = 19 per series-1
			// item.
			final short bonus = (short) (2 * walker.sumWeight() / 100 + 10);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 1)
					walker.equipment[idx].extraDamage += bonus;
		}
		else if (name.equals("\u6ca7\u6d77\u660e\u6708"))
		{
			int index = 0;
			// Same as the series-1 branch above, but it only touches equipment whose series is 2.
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 2)
					walker.equipment[idx].extraDamage += 5;
		}
		else if (name.equals("\u7384\u51a5\u795e\u638c"))
		{
			final short bonus = (short) (1 * walker.sumWeight() / 100);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 2)
					walker.equipment[idx].extraDamage += bonus;
		}
		else if (name.equals("\u5438\u661f\u5927\u6cd5"))
		{
			final short bonus = (short) (2 * walker.sumWeight() / 100);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 2)
					walker.equipment[idx].extraDamage += bonus;
			if (isMaxLevel())
				range = 2;
		}
		else if (name.equals("\u4e5d\u9633\u795e\u529f"))
		{
			final short bonus = (short) (2 * walker.sumWeight() / 100 + 10);
			for (int idx = 0; idx < walker.equipment.length; idx++)
				if (walker.equipment[idx].series == 2)
					walker.equipment[idx].extraDamage += bonus;
			if (isMaxLevel())
				range = 2;
		}
		else if (name.equals("\u68af\u4e91\u7eb5"))
		{
			// strengthGain grows by 5 per cast, but evasionGain is overwritten with column 1 times
			// sumSkill / 100, so it tracks the current sum instead of stacking.
			strengthGain += 5;
			evasionGain = (short) (damageTable[skillId - 1][1] * walker
					.sumSkill() / 100);
		}
		else if (name.equals("\u795e\u6d41\u6c14\u8f6c"))
		{
			// Charisma 300 gives 2 * 300 / 100 = 6 added to mpGain per cast.
			final short bonus = (short) (2 * walker.sumCharisma() / 100);
			mpGain += bonus;
			if (isMaxLevel())
				range = 2;
		}
		else if (name.equals("\u7d2b\u971e\u795e\u529f"))
		{
			// Magic 250 gives 3 * 250 / 100 = 7 added to hpGain per cast, because integer division
			// drops the remainder.
			final short bonus = (short) (3 * walker.sumMagic() / 100);
			hpGain += bonus;
		}
		else if (name.equals("\u72ec\u5b64\u4e5d\u5251"))
			aptitudeGain += 10;
		// Runs after whichever branch ran, including when no name matched, so the level change is
		// passed on even for skills with no cast effect.
		GameData.syncRoleState(GameData.roles);
	}

	// 顶级技能再加一级（购买“顶级技能加一级”服务），不消耗技能点，与cast中到顶时多加的一级相同
	public final void levelUp(final Walker walker)
	{
		// Raises level only. Unlike cast, it deducts no points, applies no equipment or gain
		// effects, does not call syncRoleState, and never reads walker.
		level++;
	}

	/**
	 * Lazily fills every static table from one asset text. Each table is read from the section
	 * that opens with its label and closes at "end", with "=" passed as the separator.
	 */
	public static void loadTables()
	{
		// Only skillNames is tested, so the block runs once per process after skillNames has been
		// set.
		if (skillNames == null)
		{
			final String text = AssetUtils
					.readTextFile("/bin/skill.bin");
			skillNames = AssetUtils.readSectionValues(text, "skillName:",
					"end", "=");
			skillNotes = AssetUtils.readSectionValues(text, "skillNote:",
					"end", "=");
			mpTable = AssetUtils.readSectionShortRows(text, "skillMP:",
					"end", "=");
			skillIconPaths = AssetUtils.readSectionStringRows(text,
					"skillIconPath:", "end", "=");
			skillIcons = AssetUtils.readSectionByteRows(text, "skillIcon:",
					"end", "=");
			skillSeries = AssetUtils.readSectionBytes(text, "skillSeries:",
					"end", "=");
			levelMax = AssetUtils.readSectionBytes(text, "skillLevelMax:",
					"end", "=");
			damageTable = AssetUtils.readSectionShortRows(text, "skillDamage:",
					"end", "=");
			skillFiles = AssetUtils.readSectionBytes(text, "skillFile:",
					"end", "=");
			skillTypes = AssetUtils.readSectionBytes(text, "skillType:",
					"end", "=");
			battleSkills = AssetUtils.readSectionBytes(text, "battleSkill:",
					"end", "=");
			skillRanges = AssetUtils.readSectionBytes(text, "skillRange:",
					"end", "=");
			skillDirections = AssetUtils.readSectionBytes(text,
					"skillDirection:", "end", "=");
		}
	}

	/**
	 * Builds one semicolon-separated line for the skill at its current level and, unless it is at
	 * max level, a preview of the next level, followed by the upgrade cost.
	 */
	public final String describe(final Walker walker)
	{
		final StringBuffer buffer = new StringBuffer();
		buffer.append(skillName);
		// The level number is followed by a fixed suffix, and a max-level marker is appended when
		// isMaxLevel holds.
		buffer.append(new StringBuffer().append(level).append("\u7ea7").toString());
		if (isMaxLevel())
			buffer.append(";\u5df2\u8fbe\u9876\u7ea7");
		// There is one branch per recognised name. A name with no branch gets only the header and
		// the upgrade-cost line.
		if (skillName.equals("\u7a7f\u4e91\u6c14"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(5 * level).toString());
			buffer.append(";\u5355\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(5 * (level + 1)).toString());
				// The preview passes level + 1 to the compute methods without changing level
				// itself.
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
		}
		else if (skillName.equals("\u516d\u8109\u795e\u5251"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(1 * level).append("%")
						.toString());
			buffer.append(";\u5168\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(1 * (level + 1)).append(" %")
						.toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
		}
		else if (skillName.equals("\u65e0\u76f8\u795e\u529f"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(2 * level).append(" %")
						.toString());
			// The target label depends on isMaxLevel, matching cast setting range to 2 for this
			// skill at max level.
			if (!isMaxLevel())
				buffer.append(";\u5355\u4f53");
			else
				buffer.append(";\u5168\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			// The chance is column 4 plus column 5 times level: 10 + 2 * 3 = 16 at level 3.
			buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString()).append("%\u51e0\u7387\u4f24\u5bb3\u52a0\u500d");
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(2 * (level + 1)).append(" %")
						.toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString()).append("%\u51e0\u7387\u4f24\u5bb3\u52a0\u500d");
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u9876\u7ea7\u53ef\u653b\u51fb\u5168\u4f53");
		}
		else if (skillName.equals("\u4eba\u5251\u5408\u4e00"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(2 * level).append("%+").append(10
						* level).toString());
			buffer.append(";\u5355\u4f53");
			// Unlike the other attack branches, this one calls computeDamage for neither the
			// current nor the next level and appends only fixed text.
			buffer.append(";\u5bf9\u654c\u4eba\u9020\u6210\u7684\u4f24\u5bb3\u4e3a\uff08\u4eba\u7269\u751f\u547d\u6700\u5927\u503c-\u5f53\u524d\u751f\u547d\uff09*(\u6280\u80fd\u7b49\u7ea7+1)");
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u786c\u4f24\u653b\u51fb").append(2 * (level + 1)).append("%+")
						.append(10 * (level + 1)).toString());
				buffer.append(";\u5bf9\u654c\u4eba\u9020\u6210\u7684\u4f24\u5bb3\u4e3a\uff08\u4eba\u7269\u751f\u547d\u6700\u5927\u503c-\u5f53\u524d\u751f\u547d\uff09*(\u6280\u80fd\u7b49\u7ea7+1)");
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
		}
		else if (skillName.equals("\u6ca7\u6d77\u660e\u6708"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(5 * level).append(" ").toString());
			buffer.append(";\u5355\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString()).append("%\u51e0\u7387\u4f7f\u654c\u4eba\u8be5\u56de\u5408\u65e0\u6cd5\u653b\u51fb");
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(5 * (level + 1)).append(" ")
						.toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString()).append("%\u51e0\u7387\u4f7f\u654c\u4eba\u8be5\u56de\u5408\u65e0\u6cd5\u653b\u51fb");
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u4e24\u56de\u5408\u53ef\u4f7f\u7528\u4e00\u6b21");
		}
		else if (skillName.equals("\u7384\u51a5\u795e\u638c"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(1 * level).append("%")
						.toString());
			buffer.append(";\u5355\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString()).append("%\u51e0\u7387")
					.append(new StringBuffer().append("\u589e\u52a0\u4f24\u5bb3").append(2 * (level + 1)).append("%")
							.toString());
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(1 * (level + 1)).append(" %")
						.toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString()).append("%\u51e0\u7387")
						.append(new StringBuffer().append("\u589e\u52a0\u4f24\u5bb3").append(2 * (level + 2)).append("%")
								.toString());
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
		}
		else if (skillName.equals("\u5438\u661f\u5927\u6cd5"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(2 * level).append("%")
						.toString());
			if (!isMaxLevel())
				buffer.append(";\u5355\u4f53");
			else
				buffer.append(";\u5168\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString())
					.append("%\u51e0\u7387\u4ee5\u4f24\u5bb3\u503c\u6d88\u8017\u654c\u4eba\u540c\u7b49\u7075\u529b")
					.append(new StringBuffer().append(",\u5e76\u8ffd\u52a0\u6d88\u8017\u7075\u529b\u7684").append(2 * (level + 1))
					.append("%\u4e3a\u4f24\u5bb3").toString());
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(2 * (level + 1)).append(" %")
						.toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u5e76\u6709").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString())
						.append("%\u51e0\u7387\u4ee5\u4f24\u5bb3\u503c\u6d88\u8017\u654c\u4eba\u540c\u7b49\u7075\u529b")
						.append(new StringBuffer().append(",\u5e76\u8ffd\u52a0\u6d88\u8017\u7075\u529b\u7684").append(2 * (level + 2))
						.append("%\u4e3a\u4f24\u5bb3").toString());
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u9876\u7ea7\u53ef\u653b\u51fb\u5168\u4f53");
		}
		else if (skillName.equals("\u4e5d\u9633\u795e\u529f"))
		{
			if (level > 0)
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(2 * level).append("%+").append(10
						* level).toString());
			if (!isMaxLevel())
				buffer.append(";\u5355\u4f53");
			else
				buffer.append(";\u5168\u4f53");
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			// The duration is 2 + level / 3 in integer division: levels 0 to 2 give 2, and levels
			// 3 to 5 give 3.
			buffer.append(new StringBuffer().append(";\u53ef\u964d\u4f4e\u654c\u4eba").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString()).append("%\u9632\u5fa1")
					.append(new StringBuffer().append(",\u6301\u7eed").append(2 + level / 3).append("\u56de\u5408")
							.toString());
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u8109\u4f24\u653b\u51fb").append(2 * (level + 1)).append(" %+")
						.append(10 * (level + 1)).toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u53ef\u964d\u4f4e\u654c\u4eba").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString()).append("%\u9632\u5fa1")
						.append(new StringBuffer().append(",\u6301\u7eed").append(2 + (level + 1) / 3).append("\u56de\u5408")
								.toString());
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u9876\u7ea7\u53ef\u653b\u51fb\u5168\u4f53");
		}
		else if (skillName.equals("\u68af\u4e91\u7eb5"))
		{
			buffer.append(";\u8f85\u52a9\u6280\u80fd");
			// 10 + 5 * level mirrors the flat strengthBonus of 10 from applyPassive plus the 5
			// that cast adds to strengthGain each level.
			buffer.append(new StringBuffer().append(";+\u5916\u529f").append(10 + 5 * level).toString());
			buffer.append(new StringBuffer().append(";+").append(damageTable[skillId - 1][0] + damageTable[skillId - 1][1]
					* level).toString()).append("%\u95ea\u907f\u7387");
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u5916\u529f").append(10 + 5 * (level + 1)).toString());
				buffer.append(new StringBuffer().append(";+").append(damageTable[skillId - 1][0]
						+ damageTable[skillId - 1][1] * (level + 1)).toString()).append("%\u95ea\u907f\u7387");
			}
		}
		else if (skillName.equals("\u795e\u6d41\u6c14\u8f6c"))
		{
			if (!isMaxLevel())
				buffer.append(";\u5355\u4f53");
			else
				buffer.append(";\u5168\u4f53");
			buffer.append(new StringBuffer().append(";+MP\u4e0a\u9650").append(5 + 2 * level).append("%").toString());
			// Two figures are shown: a percentage from columns 0 and 1, and a flat amount from
			// columns 2 and 3, both scaled by level.
			buffer.append(";\u56de\u8840").append(new StringBuffer().append(
					damageTable[skillId - 1][0] + damageTable[skillId - 1][1] * level)
					.append("%").toString())
					.append(new StringBuffer().append("+").append(damageTable[skillId - 1][2]
							+ damageTable[skillId - 1][3] * level).toString());
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+MP\u4e0a\u9650").append(5 + 2 * (level + 1)).append("%")
						.toString());
				buffer.append(";\u56de\u8840").append(new StringBuffer().append(
						damageTable[skillId - 1][0] + damageTable[skillId - 1][1] * (level + 1))
						.append("%").toString())
						.append(new StringBuffer().append("+").append(damageTable[skillId - 1][2]
								+ damageTable[skillId - 1][3] * (level + 1)).toString());
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u9876\u7ea7\u53ef\u56de\u590d\u5168\u4f53");
		}
		else if (skillName.equals("\u7d2b\u971e\u795e\u529f"))
		{
			buffer.append(";\u5355\u4f53");
			buffer.append(new StringBuffer().append(";+HP\u4e0a\u9650").append(5 + 2 * level).append("%").toString());
			// This figure subtracts, column 0 minus column 1 times level, so it shrinks as the
			// level rises, while the second figure grows.
			buffer.append(new StringBuffer().append(";\u6d88\u8017\u81ea\u5df1HP\u4e0a\u9650").append(
					damageTable[skillId - 1][0] - damageTable[skillId - 1][1]
							* level).append("%\u6765\u63d0\u5347\u9632\u5fa1").append(
					damageTable[skillId - 1][2] + damageTable[skillId - 1][3]
							* level).append("%").toString())
					.append(new StringBuffer().append(",\u6301\u7eed").append(2 + level / 3).append("\u56de\u5408")
							.toString());
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+HP\u4e0a\u9650").append(5 + 2 * (level + 1)).append("%")
						.toString());
				buffer.append(new StringBuffer().append(";\u6d88\u8017\u81ea\u5df1HP\u4e0a\u9650").append(
						damageTable[skillId - 1][0] - damageTable[skillId - 1][1]
								* (level + 1)).append("%\u6765\u63d0\u5347\u9632\u5fa1").append(
						damageTable[skillId - 1][2] + damageTable[skillId - 1][3]
								* (level + 1)).append("%").toString())
						.append(new StringBuffer().append(",\u6301\u7eed").append(2 + (level + 1) / 3).append("\u56de\u5408")
								.toString());
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
		}
		else if (skillName.equals("\u72ec\u5b64\u4e5d\u5251"))
		{
			buffer.append(";\u5355\u4f53");
			buffer.append(new StringBuffer().append(";+\u8d44\u8d28").append(10 + 5 * level).toString());
			buffer.append(";\u653b\u51fb").append(computeDamage(walker, level));
			buffer.append(new StringBuffer().append(";\u5e76\u5438\u6536\u4f24\u5bb3\u7684").append(damageTable[skillId - 1][4]
					+ damageTable[skillId - 1][5] * level).toString()).append("%\u4e3a\u81ea\u5df1\u7684\u751f\u547d");
			buffer.append(";\u6d88\u8017\u7075\u529b").append(computeMpCost(walker, level));
			if (!isMaxLevel())
			{
				buffer.append(";\u4e0b\u4e00\u7ea7: ");
				buffer.append(new StringBuffer().append(";+\u8d44\u8d28").append(10 + 5 * (level + 1)).toString());
				buffer.append(";\u653b\u51fb").append(
						computeDamage(walker, (byte) (level + 1)));
				buffer.append(new StringBuffer().append(";\u5e76\u5438\u6536\u4f24\u5bb3\u7684").append(damageTable[skillId - 1][4]
						+ damageTable[skillId - 1][5] * (level + 1)).toString()).append("%\u4e3a\u81ea\u5df1\u7684\u751f\u547d");
				buffer.append(";\u6d88\u8017\u7075\u529b").append(
						computeMpCost(walker, (byte) (level + 1)));
			}
			buffer.append(";\u4e24\u56de\u5408\u53ef\u4f7f\u7528\u4e00\u6b21");
		}
		// Shows the same level + 1 points that cast deducts for the next level.
		if (!isMaxLevel())
			buffer.append(new StringBuffer().append(";\u5347\u7ea7\u9700\u6d88\u8017").append(level + 1).append("\u4e2a\u6280\u80fd\u70b9")
					.toString());
		return buffer.toString();
	}

	/**
	 * Returns (column 0 + column 1 * level) * sumCharisma / 100 + column 2 + column 3 * level from
	 * mpTable. Row {10, 2, 5, 1}, level 3 and charisma 200 give 16 * 200 / 100 = 32, then 37, then
	 * 40.
	 */
	public final short computeMpCost(final Walker walker, final byte skillLevel)
	{
		int index = 0;
		short base;
		short step1;
		short total;
		total = (short) ((step1 = (short) ((base = (short) (index + (mpTable[skillId
				- 1][0] + mpTable[skillId - 1][1] * skillLevel)
				* walker.sumCharisma() / 100)) + mpTable[skillId - 1][2])) + mpTable[skillId
				- 1][3]
				* skillLevel);
		return total;
	}

	/**
	 * Same linear formula as computeMpCost but over damageTable and sumWeight, then adds this
	 * instance's damageBonus, critBonus, attackBonus and extraDamage.
	 */
	public final short computeDamage(final Walker walker, final byte skillLevel)
	{
		int index = 0;
		short base;
		short step1;
		short step2;
		short step3;
		short step4;
		short step5;
		short total;
		// Each intermediate result is narrowed to short, so any step above 32767 wraps before the
		// next term is added.
		total = (short) ((step5 = (short) ((step4 = (short) ((step3 = (short) ((step2 = (short) ((step1 = (short) ((base = (short) (index + (damageTable[skillId
				- 1][0] + damageTable[skillId - 1][1] * skillLevel)
				* walker.sumWeight() / 100)) + damageTable[skillId - 1][2])) + damageTable[skillId
				- 1][3]
				* skillLevel))
				+ damageBonus))
				+ critBonus))
				+ attackBonus))
				+ extraDamage);
		return total;
	}

	/**
	 * Unlike the other two methods, this reads the current level field instead of a parameter and
	 * scales by sumMagic. Otherwise it uses the same four damageTable columns as computeDamage,
	 * without the added fields.
	 */
	public final short computeHeal(final Walker walker)
	{
		int index = 0;
		short base;
		short step1;
		short total;
		total = (short) ((step1 = (short) ((base = (short) (index + (damageTable[skillId
				- 1][0] + damageTable[skillId - 1][1] * level)
				* walker.sumMagic() / 100)) + damageTable[skillId - 1][2])) + damageTable[skillId
				- 1][3]
				* level);
		return total;
	}
}
