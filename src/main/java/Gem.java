/**
 * Gems are indexed by type. gemNames, gemStats, stackOffsets, iconIds and descriptions are
 * parallel arrays of 11 entries.
 */
public final class Gem {

    /**
     * Stays -1 until create sets it; it indexes every parallel table, including stackOffsets in
     * applyEffect.
     */
    private short gemId = -1;
    private short[] stats = null;
    private String gemName = null;
    /**
     * Copied from column 0 of the gem's stats row; applyEffect acts only on kinds 0 and 1 and does
     * nothing for any other value.
     */
    public byte kind = -1;

    public static final String[] gemNames = new String[]{
            "血瓶", "蓝瓶", "翡翠", "水晶", "铁矿", "钴矿", "轻皮", "重皮", "煤粉", "细线", "魔石"
    };
    public static final short[][] gemStats = new short[][]{
            {1, 200, 150, 0, 0, 0, 0, 0, 20},
            {0, 100, 0, 100, 0, 0, 0, 0, 10},
            {1, 150, 0, 0, 0, 0, 0, 0, 15},
            {1, 300, 0, 0, 0, 0, 0, 0, 30},
            {1, 120, 0, 0, 0, 0, 0, 0, 12},
            {1, 250, 0, 0, 0, 0, 0, 0, 25},
            {1, 100, 0, 0, 0, 0, 0, 0, 10},
            {1, 200, 0, 0, 0, 0, 0, 0, 20},
            {1, 60, 0, 0, 0, 0, 0, 0, 6},
            {1, 50, 0, 0, 0, 0, 0, 0, 5},
            {0, 0, 0, 0, 0, 0, 0, 40, 0}};
    /**
     * Indexed by the same column numbers as a gemStats row; it has 8 labels against 9 columns, so
     * column 8 never gets a label.
     */
    public static final String[] statLabels = new String[]{
            "类型", "价格", "生命+", "精力+", "物攻+", "物防+", "暴击+", "魔石+"
    };
    public static final short[] iconIds = new short[]{5, 7, 21, 23, 17, 19, 13, 15, 9, 11, 25};
    public static final short[] stackOffsets = new short[]{98, 7, 94, 95, 92, 93, 90, 91, 96, 97, 84};
    public static final String[] descriptions = new String[]{
            "血瓶",
            "蓝瓶",
            "色如蓝天，常伴随着富矿生成，用于强化饰品",
            "普通的水晶，采矿时可以获得，用于强化饰品",
            "常见矿石，用于强化武器",
            "高等铁矿石，用于强化武器",
            "普通的动物的毛皮制成，用于强化装备",
            "用盐将皮革熟化后制成，用于强化装备",
            "炼制武器必备，增强炉火温度",
            "缝制必备",
            "魔石"};

    static {
        short[][][] tiers = new short[][][]{
                {{0, 9}, {1, 9}},
                {{2, 9}, {3, 9}},
                {{4, 9}, {5, 9}},
        };

        short[][][] tierValues = new short[][][]{
                {{50, 3}, {50, 6}, {50, 9}, {50, 14}},
                {{2, 15}, {5, 30}, {10, 50}, {15, 80}},
                {{0, 2}, {0, 3}, {0, 5}, {0, 8}},
                {{0, -2}, {0, -4}, {0, -6}, {0, -11}},
                {{-1, -8}, {-3, -15}, {-6, -30}, {-10, -60}},
                {{0, -1}, {0, -2}, {0, -3}, {0, -6}}
        };

        String[] invDescs = new String[]{
                "降低50%的速度，持续3秒",
                "降低50%的速度，持续6秒",
                "降低50%的速度，持续9秒",
                "降低50%的速度，持续14秒",
                "使主角眩晕2秒",
                "使主角眩晕3秒",
                "使主角眩晕5秒",
                "使主角眩晕8秒",
                "使主角每秒中毒2点血，持续15秒",
                "使主角每秒中毒5点血，持续30秒",
                "使主角每秒中毒10点血，持续50秒",
                "使主角每秒中毒15点血，持续80秒",
                "原效果减2点时间",
                "原效果减4点时间",
                "原效果减6点时间",
                "原效果减11点时间",
                "原效果减1点时间",
                "原效果减2点时间",
                "原效果减3点时间",
                "原效果减6点时间",
                "原效果减1点伤害，6点时间",
                "原效果减3点伤害，15点时间",
                "原效果减6点伤害，30点时间",
                "原效果减10点伤害，60点时间"
        };
    }

    /**
     * Private, so instances come only from create, which fills every field.
     */
    private Gem() {}

    public static final Gem create(int gemTypeIdx) {
        Gem gem = null;
        // Out-of-range indices give null rather than an exception, so callers must check the
        // result.
        if (gemTypeIdx < 0 || gemTypeIdx >= gemStats.length) return null;
        gem = new Gem();
        gem.gemId = (short) gemTypeIdx;
        gem.gemName = gemNames[gem.gemId];
        // A fresh 9-element copy, so changing one gem's stats never alters the shared gemStats
        // table.
        gem.stats = new short[9];
        for (int i = 0; i < gemStats[gem.gemId].length; i++) {
            gem.stats[i] = gemStats[gem.gemId][i];
        }
        gem.kind = (byte) gem.stats[0];
        return gem;
    }

    public final void applyEffect(Hero hero) {
        // Kind 0 adds each positive stat from column 2 to the hero's stack. For example, gem 10
        // adds 40 to stats[84] and shows "魔石+40".
        if (kind == 0) {
            // The loop runs over columns 2 to 7 only, because statLabels limits it; columns 0 and
            // 1 are not effects. Every positive column adds to the same hero slot.
            for (int i = 2; i < 9 && i < statLabels.length; i++) {
                if (stats[i] <= 0) continue;
                hero.showText(0, statLabels[i] + stats[i]);
                if (stackOffsets[gemId] < 0) continue;
                int n = stackOffsets[gemId];
                hero.stats[n] += stats[i];
            }
        } else {
            // Kind 1 ignores the column values. For example, gem 0 has 150 in column 2 but only
            // increments hero.stats[98] by 1; gem 4 increments hero.stats[92].
            if (kind == 1) {
                hero.showText(0, gemName + "+1");
                if (stackOffsets[gemId] >= 0) {
                    int n = stackOffsets[gemId];
                    hero.stats[n]++;
                }
            }
        }
    }

}
