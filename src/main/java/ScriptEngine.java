import java.io.DataInputStream;

/**
 * Runs one script at a time from /scripts.bin (short count, then per script a short length and its
 * bytes). Commands: 0 end; 1 message (UTF); 2 add quest (b); 3 remove quest (b); 4 quest step (b
 * quest, s step); 5 event flag (b, s); 6 stage state (b, s); 7 shop (b menuState, b subMode); 8 save
 * screen; 9 start the scripted sprite in slot (b) and wait for it; 10 unless quest (b) is at step
 * (s), skip (s) bytes; 11 skip (s) bytes.
 */
public final class ScriptEngine {
	public static ScriptEngine instance;
	private static byte[][] scripts;

	private final byte[] code;
	private int pc;
	private ScriptedSprite waitingFor;

	private ScriptEngine(byte[] code) {
		this.code = code;
	}

	public static final void load(DataInputStream in) throws Exception {
		scripts = new byte[in.readShort()][];
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = new byte[in.readShort()];
			in.readFully(scripts[i]);
		}
	}

	public static final void start(int id) {
		instance = new ScriptEngine(scripts[id]);
		Game.locked = true;
	}

	/** Runs commands until the script waits or ends. */
	public static final void step() {
		if (instance != null)
			instance.run();
	}

	public final void resume() {
		waitingFor = null;
	}

	private void run() {
		if (waitingFor != null) {
			if (waitingFor.stats[56] == -1 && waitingFor.params[3] == 0)
				waitingFor.stop();
			if (Game.scriptTimer-- > 0)
				return;
			resume();
		}
		while (waitingFor == null) {
			switch (code[pc++]) {
				case 0:
					instance = null;
					Game.locked = false;
					return;
				case 1:
					TaskManager.addMessage(readUTF());
					break;
				case 2:
					TaskManager.add(code[pc++]);
					break;
				case 3:
					TaskManager.remove(code[pc++]);
					break;
				case 4:
					GameSettings.questIds[code[pc++]] = readShort();
					break;
				case 5:
					EventFlags.values[code[pc++]] = readShort();
					break;
				case 6:
					Stage.states[code[pc++]] = readShort();
					break;
				case 7:
					GameMenu.menuState = code[pc++];
					GameMenu.subMode = code[pc++] != 0;
					GameMenu.pushScreen(7);
					break;
				case 8:
					GameMenu.pushScreen(6);
					break;
				case 9:
					waitingFor = (ScriptedSprite) Game.findUnit(code[pc++]);
					waitingFor.prepareStep();
					Game.scriptTimer = 400;
					return;
				case 10: {
					int quest = code[pc++];
					short step = readShort();
					short skip = readShort();
					if (GameSettings.questIds[quest] != step)
						pc += skip;
					break;
				}
				case 11: {
					short skip = readShort();
					pc += skip;
					break;
				}
			}
		}
	}

	private short readShort() {
		pc += 2;
		return (short) ((code[pc - 2] << 8) | (code[pc - 1] & 255));
	}

	private String readUTF() {
		int n = readShort();
		pc += n;
		try {
			return new String(code, pc - n, n, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
