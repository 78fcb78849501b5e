/*
 * Keeps quest templates read from a data stream and the player's active quests as {id, type} int
 * pairs. Each active pair sits in allQuests and, by the same array object, in type0Quests or
 * type1Quests when its type is 0 or 1. add, remove, clear and restore keep the three vectors in
 * step, and save writes a form that restore reads back after clearing. A separate queue shows
 * short messages one at a time on a frame counter.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskManager {
    public static Vector allQuests = new Vector();
    public static Vector type0Quests = new Vector();
    public static Vector type1Quests = new Vector();
    private static Vector messages = new Vector();
    private static int messageTimer = 0;
    /**
     * Slots are indexed directly by the quest id from load, so ids run 0..126, and add and
     * getTemplate need that slot to have been filled by load.
     */
    private static EquipInfo[] questTemplates = new EquipInfo[127];

    /**
     * Starts at 0 as a static int; getCurrentTemplate treats any negative value as no current
     * quest.
     */
    private static int currentQuestId;

    private TaskManager() {
    }

    /**
     * Reads a short count, then per record: id and type bytes, name, description, two skipped
     * strings, two skipped bytes, and four optional blocks each led by a flag byte of 1. The reads
     * must stay in this order, since the stream has no markers.
     */
    public static final void load(DataInputStream dis) throws Exception {
        int count = dis.readShort();
        for (int i = 0; i < count; i++) {
            byte id = dis.readByte();
            byte type = dis.readByte();
            EquipInfo info = questTemplates[id] = new EquipInfo();
            info.type = type;
            info.name = dis.readUTF();
            info.description = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readByte();
            dis.readByte();
            if (dis.readByte() == 1) {
                info.paramA = dis.readShort();
                dis.readByte();
                info.paramB = dis.readShort();
            }
            if (dis.readByte() == 1) {
                info.paramC = dis.readShort();
                dis.readByte();
                info.paramD = dis.readShort();
            }
            if (dis.readByte() == 1) {
                dis.readShort();
                dis.readShort();
            }
            if (dis.readByte() == 1) {
                info.paramE = dis.readShort();
                dis.readShort();
            }
        }
    }

    public static final boolean contains(int id) {
        Enumeration enumeration = allQuests.elements();
        while (enumeration.hasMoreElements()) {
            int[] data = (int[]) enumeration.nextElement();
            if (data[0] == id) {
                return true;
            }
        }
        return false;
    }

    public static final void add(int id) {
        if (contains(id)) {
            return;
        }
        // The type is taken from the loaded template, so load must have run for this id first.
        int[] data = new int[]{id, questTemplates[id].type};
        allQuests.addElement(data);
        // A type other than 0 or 1 leaves the pair only in allQuests.
        if (data[1] == 0) {
            type0Quests.addElement(data);
        } else if (data[1] == 1) {
            type1Quests.addElement(data);
        }
    }

    public static final void remove(int id) {
        // Each loop removes only the first match, which is enough because add's contains check
        // keeps ids unique.
        for (int i = 0; i < allQuests.size(); i++) {
            int[] data = (int[]) allQuests.elementAt(i);
            if (data[0] == id) {
                allQuests.removeElementAt(i);
                break;
            }
        }

        for (int i = 0; i < type0Quests.size(); i++) {
            int[] data = (int[]) type0Quests.elementAt(i);
            if (data[0] == id) {
                type0Quests.removeElementAt(i);
                break;
            }
        }

        for (int i = 0; i < type1Quests.size(); i++) {
            int[] data = (int[]) type1Quests.elementAt(i);
            if (data[0] == id) {
                type1Quests.removeElementAt(i);
                return;
            }
        }
    }

    public static final void clear() {
        allQuests.removeAllElements();
        type0Quests.removeAllElements();
        type1Quests.removeAllElements();
    }

    public static final void addMessage(String message) {
        messages.addElement(message);
    }

    public static final void drawMessage(Graphics g) {
        if (messages.size() > 0) {
            // With the post-increment, a message is drawn while the timer reads 0 to 15, so 16
            // calls, and the 17th call removes it without drawing and resets the timer.
            if (messageTimer++ > 15) {
                messages.removeElementAt(0);
                messageTimer = 0;
            } else {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP (1 | 16), centring the text
                // horizontally.
                TextRenderer.drawText(g, (String) messages.elementAt(0), Game.centerX, Game.centerY - 10, 17, 15975757, 3289650);
            }
        }
    }

    public static final void save(DataOutputStream dos) throws Exception {
        // An empty list writes -1 rather than 0; restore skips the loop for any negative count.
        if (allQuests.size() > 0) {
            dos.writeInt(allQuests.size());
            Enumeration enumeration = allQuests.elements();
            while (enumeration.hasMoreElements()) {
                int[] data = (int[]) enumeration.nextElement();
                dos.writeInt(data[0]);
                dos.writeInt(data[1]);
            }
        } else {
            dos.writeInt(-1);
        }
    }

    public static final void restore(DataInputStream dis) throws Exception {
        clear();
        int count = dis.readInt();
        if (count >= 0) {
            for (int i = 0; i < count; i++) {
                // Reads id then type, the order save writes them, and rebuilds the shared pair in
                // the typed vectors.
                int[] data = new int[]{dis.readInt(), dis.readInt()};
                allQuests.addElement(data);
                if (data[1] == 0) {
                    type0Quests.addElement(data);
                } else if (data[1] == 1) {
                    type1Quests.addElement(data);
                }
            }
        }
    }

    public static final EquipInfo getTemplate(int id) {
        return questTemplates[id];
    }

    public static final void setCurrentQuestId(int id) {
        currentQuestId = id;
    }

    public static final int getCurrentQuestId() {
        return currentQuestId;
    }

    public static final EquipInfo getCurrentTemplate() {
        if (currentQuestId < 0) {
            return null;
        }
        return questTemplates[currentQuestId];
    }

}
