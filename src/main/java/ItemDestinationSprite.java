/*
 * Trigger unit that, once the player comes near, becomes blocking and interactive. Variant 1 takes
 * a place-name index from its parameters and, while it overlaps the player, draws a centred "go
 * to" banner naming that place over the normal rendering.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDestinationSprite extends TriggerUnit {

	/**
	 * Chosen at construction. Only variant 1 has extra setup in init and extra drawing in render.
	 */
	private byte variant = 0; //变体类型

	public ItemDestinationSprite(byte variant) {
		this.variant = variant;
	}

	public final void init() {
        // stats is allocated before super.init so the parent gets a 16-slot array. stats[5] is set
        // after it so the parent's value is replaced.
        stats = new int[16];
        super.init();
		stats[5] = 10;

		switch (variant) {
        case 1:
            // Variant 1 takes its place-name index from params[16].
            stats[12] = params[17];
            stats[15] = params[16];
            break;
		}
	}

	public final void tick() {
		super.tick();

		// 满足条件时激活交互
		if (!hasFlag(Unit.FLAG_INTERACT)) {
			// The outer FLAG_INTERACT check makes this run until the first time the player is
			// near, and never after.
			if (isPlayerNear()) {
				setFlag(Unit.FLAG_BLOCK);
				setFlag(Unit.FLAG_INTERACT);
			}
		}

	}

    public final Path render(Graphics g, int x, int y) {
        Path path = super.render(g, x, y);
        
        switch (variant) {
        case 1: // 显示目标名称
            int subType = stats[15];
            if (overlaps(Game.player)) {
                // An index outside Game.placeNames draws no banner rather than failing.
                if (subType < 0 || subType >= Game.placeNames.length)
                    break;
                // The full string is measured so that the two parts drawn separately stay centred
                // together. The shift binds after the subtraction, giving (screenWidth - width) /
                // 2.
                String text = new StringBuffer().append("前往“").append(Game.placeNames[subType]).append("”").toString();
                int stringWidth = g.getFont().stringWidth(text);
                int drawX = Game.screenWidth - stringWidth >> 1;
                int drawY = Game.screenHeight / 5;
                TextRenderer.drawText(g, "前往", drawX, drawY, 36, 255, 16777215);
                // The quoted name starts where the prefix ends, so the two draws join into one
                // line.
                drawX += g.getFont().stringWidth("前往");
                TextRenderer.drawText(g, new StringBuffer().append("“").append(Game.placeNames[subType]).append("”").toString(), drawX, drawY, 36, 16711680,
                        16777215);
            }
            break;
        }
        return path;
    }

}
