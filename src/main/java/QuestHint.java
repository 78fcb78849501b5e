import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class QuestHint extends Unit {
    private static final String[] hintTexts = {"\u8ddf\u6211\u6765", "\u56de\u590d\u4efb\u52a1"};
    private boolean hintVisible = false;

    /**
     * stats is allocated with seven slots before super.init() runs. Slots 5 and 6 are then
     * copied from params[16] and params[17].
     */
    public final void init() {
        this.stats = new int[7];
        super.init();
        this.stats[5] = this.params[16]; // quest id
        this.stats[6] = this.params[17];
    }

    public final void refreshTargetFlag() {
        this.hintVisible = false;
        // hintVisible is set only when stats[6] equals GameSettings.questIds for quest stats[5]
        // and that id is held in type0Quests or type1Quests. A negative stats[5] skips the lookup
        // and leaves it false.
        if (this.stats[5] >= 0 && this.stats[6] == GameSettings.questIds[this.stats[5]]) {
            Enumeration enumeration;
            if (TaskManager.type0Quests.size() > 0) {
                enumeration = TaskManager.type0Quests.elements();
                while (enumeration.hasMoreElements()) {
                    if (((int[])enumeration.nextElement())[0] == this.stats[5]) {
                        this.hintVisible = true;
                        break;
                    }
                }
            }
            if (TaskManager.type1Quests.size() > 0) {
                enumeration = TaskManager.type1Quests.elements();
                while (enumeration.hasMoreElements()) {
                    if (((int[])enumeration.nextElement())[0] == this.stats[5]) {
                        this.hintVisible = true;
                        break;
                    }
                }
            }
        }
    }

    public final void drawHint() {
        if (this.hintVisible && !Unit.isHidden(Game.player)) {
            if (Unit.actionPanel == null) {
                Unit.actionPanel = new ActionPanel();
            }

            Unit.actionPanel.animGroup = 83;
            byte dir = Game.player.directionTo(this, 1);
            Unit.actionPanel.frame = this.mapDirection(dir);
            Unit.actionPanel.state = -1;

            int[] position = this.computeHintPosition(dir);
            Unit.actionPanel.setScreenPos(position[0], position[1]);

            short[] parts = Unit.actionPanel.buildParts();
            int anchor = 0;
            short targetX = parts[0];
            short targetY = parts[1];

            // Directions 2 and 3 choose left or right by comparing the hint x with Game.centerX.
            // The chosen corner picks the text origin from the panel parts: x from parts[0] or
            // parts[2], y from parts[1] or parts[3].
            if (dir == 2 && position[0] <= Game.centerX || dir == 0 || dir == 4) {
                anchor = Graphics.LEFT | Graphics.TOP;
            } else if (dir == 3 && position[0] <= Game.centerX || dir == 6) {
                anchor = Graphics.LEFT | Graphics.BOTTOM;
                targetY = parts[3];
            } else if (dir == 2 && position[0] > Game.centerX || dir == 1 || dir == 5) {
                anchor = Graphics.RIGHT | Graphics.TOP;
                targetX = parts[2];
            } else if (dir == 3 && position[0] > Game.centerX || dir == 7) {
                anchor = Graphics.RIGHT | Graphics.BOTTOM;
                targetX = parts[2];
                targetY = parts[3];
            }

            // stats[6] from 2 to 98 draws hintTexts[0], and 99 draws hintTexts[1] in green (65280
            // is 0x00FF00). Other values draw no text.
            if (this.stats[6] >= 2 && this.stats[6] < 99) {
                TextRenderer.drawText(ActionPanel.getGraphics(), hintTexts[0], targetX, targetY, anchor, 15975757, 0);
            } else if (this.stats[6] == 99) {
                TextRenderer.drawText(ActionPanel.getGraphics(), hintTexts[1], targetX, targetY, anchor, 65280, 0);
            }
        }
    }

    /**
     * Screen position is the map coordinate (params[8], params[9]) minus the camera. x is clamped to
     * 0..screenWidth and y to 80..screenHeight-80, so with screenHeight 320, y 300 becomes 240.
     */
    private int[] computeHintPosition(byte dir) {
        int[] position;
        (position = new int[2])[0] = this.params[8] - Camera.getX();
        position[1] = this.params[9] - Camera.getY();

        if (position[0] < 0) {
            position[0] = 0;
        } else if (position[0] > Game.screenWidth) {
            position[0] = Game.screenWidth;
        }

        if (position[1] < 80) {
            position[1] = 80;
        } else if (position[1] > Game.screenHeight - 80) {
            position[1] = Game.screenHeight - 80;
        }

        return position;
    }

    /**
     * Converts a directionTo result to the panel's direction numbering. Values outside 0..7 fall
     * back to 0.
     */
    private int mapDirection(byte dir) {
        switch (dir) {
            case 0: return 0;
            case 1: return 4;
            case 2: return 2;
            case 3: return 6;
            case 4: return 1;
            case 5: return 3;
            case 6: return 7;
            case 7: return 5;
            default: return 0;
        }
    }
}
