import javax.microedition.lcdui.Graphics;

/**
 * Enemy driven by script parameters. stats[48] picks a trigger, and once it fires prepareStep
 * starts an optional marker animation, its own animation and a route.
 */
public abstract class ScriptedSprite extends Enemy {

	private static final byte STATUS_WAIT = 3;//待命

	private int waitTimer = -1; //等待计时器
	public boolean finished = false;
	private boolean needsPath = false;
	private boolean pathActive = false;
	private Path pathHandle = null;
	/**
	 * Bit 1 marks the marker animation as done or skipped, and bit 2 marks the own animation. With
	 * both set the value is 3, the wait state.
	 */
	private int phase = 0; //阶段,值为3时进入待命状态
	private boolean eventFired = false;
	private short[] routeData;

	public void init() {
		super.init();
        // 读入脚本参数
		stats[48] = params[16];
		stats[49] = params[17];
		stats[50] = params[18];
		stats[51] = params[19];
		stats[52] = params[20];
		stats[53] = params[21];
		stats[54] = params[22];
		stats[55] = params[23];
		stats[56] = params[24];
	}

	public Path render(Graphics g, int x, int y) {
		Path path = super.render(g, x, y);
		if (needsPath) {
			tryFinishMove();
		}
		return path;
	}

	public final void update() {
		// In the wait state nothing else runs, and once finished is set no trigger is checked
		// again.
		if (handleWaitState())
			return;
		if (finished)
			return;
		// 等待阶段
		if (waitTimer > 0) {
			// waitTimer starts at -1, so no countdown runs until case 1 or case 4 sets it. A value
			// of n sets finished and starts the follow-up steps after n ticks.
			waitTimer--;
			if (waitTimer <= 0) {
				finished = true;
				prepareStep();
			}
			return;
		}
		Unit hero;
		switch (stats[48]) {
		case 0:
			finished = true;
			break;

		case 1:
			if ((hero = Game.findUnit(stats[51])) != null
				&& Game.groupTypes[hero.params[0]] == 98
				&& hero.params[3] == 3) {
				// stats[51] names the watched unit. A stats[50] above 0 delays finishing by that
				// many ticks.
				if (stats[50] > 0) {
					waitTimer = stats[50];
				} else {
					finished = true;
				}
			}
			break;

		case 2:
			if (TextRenderer.intersects(Camera.bounds, getBounds())) {
				finished = true;
			}
			break;

		case 3:
			if ((hero = Game.findUnit(stats[51])) != null) {
				if (hero.hasFlag(Unit.FLAG_DONE))
					finished = true;
			}
			break;

		case 4: // 等待特定时间
			// A value of 0 or less starts no countdown, so this case runs again every tick.
			waitTimer = stats[50];
			break;

		case 5:
			if (Stage.states[stats[50]] >= 0)
				finished = true;
			break;

		// This trigger never fires here; only stop can set finished.
		case 6:
			finished = false;
			break;
		}
		// The follow-up steps start in the same tick the trigger fires.
		if (finished) {
			prepareStep();
		}
	}

	private boolean handleWaitState() {
		if (phase == STATUS_WAIT) {
			if (stats[49] == 1 && !hasFlag(Unit.FLAG_BLOCK)) {
				setFlag(Unit.FLAG_INTERACT); // 激活交互
				setFlag(Unit.FLAG_BLOCK);
				setState((short) 0);
			}
			return true;
		}
		return false;
	}

	public void prepareStep() {
		// The marker step needs both stats[54] and stats[55]. Without them bit 1 is set at once, so
		// it cannot hold off the wait state.
		pathActive = stats[54] > -1 && stats[55] > -1 && (phase & 1) == 0;
		if (!pathActive) {
			phase |= 1;
		}
		// Same rule for the own animation in stats[53] and bit 2.
		needsPath = stats[53] > -1 && (phase & 2) == 0;
		if (needsPath) {
			setAnimation((short) stats[53]);
			setFlag(Unit.FLAG_INTERACT);
		} else {
			phase |= 2;
		}
		// The route starts at most once per instance; handleEvent calls stepRoute while params[3]
		// is 9.
		if (!eventFired && stats[56] > -1) {
			startRoute(stats[56]);
			setState((short) 9);
			eventFired = true;
		}
	}

	public final void postUpdate() {
		super.postUpdate();
		updatePath();
	}

	public final void updatePath() {
		if (!pathActive)
			return;
		if (marker == null)
			marker = new ActionPanel();
		marker.animGroup = stats[54];
		marker.frame = stats[55];
		// pathHandle comes from the previous advance, so at least one frame is advanced before a
		// match. On a match bit 1 is set and the wait state is checked at once.
		if (pathHandle != null && pathHandle.matches(stats[55], marker.getFrameIndex())) {
			setFlag(Unit.FLAG_INTERACT); // 激活交互
			pathActive = false;
			phase |= 1;
			handleWaitState();
			return;
		}
		marker.setScreenPos(params[8] - Camera.getX(), params[9] - Camera.getY());
		pathHandle = marker.advance();
	}

	private void tryFinishMove() {
		Path foot;
		// Parsed as (path set and on frame stats[53]) or no path, so having no current path counts
		// as done.
		if ((foot = currentPath) != null && foot.matches(stats[53], pathFrame) || foot == null) {
			needsPath = false;
			phase |= 2;
			handleWaitState();
		}
	}

	public boolean handleEvent() {
		boolean processed = super.handleEvent();
		if (!processed) {
			switch (params[3]) {
			case 9:
				stepRoute();
				processed = true;
				break;
			}
		}
		return processed;
	}

	public void tick() {
		super.tick();
		update();
	}

	public void stop() {
		super.stop();
		// Moves the script on when the animation ended before the trigger fired. marker is dropped
		// either way.
		if (isReady() && !finished) {
			finished = true;
			Game.scriptTimer = 0L;
			if (ScriptEngine.instance != null)
				ScriptEngine.instance.resume();
		}
		marker = null;
	}

	/**
	 * routeData: [0] segment, [1] segment count, [2] repeats left, [3] point in path, [4] path id,
	 * [5],[6] tile centre, [7],[8] step per tick, [9] done flag, [10] frame at start, [11] segment
	 * animation.
	 */
	public final void startRoute(int routeIndex) {
		if (routeData == null)
			routeData = new short[12];
		planRoute(routeIndex, 0, 1);
		routeData[2] = RouteTable.routes[routeIndex][routeData[0]][1];
		routeData[9] = 0;
		routeData[10] = params[7];
	}

	public final void planRoute(int routeIndex, int step, int offset) {
		routeData[1] = (short) RouteTable.routes[routeIndex].length;
		routeData[0] = (short) step;
		routeData[4] = RouteTable.routes[routeIndex][routeData[0]][0];
		routeData[3] = (short) offset;
		// Snaps to the centre of the current tile; e.g. tile width 16 and x 37 gives 32 + 8 = 40.
		routeData[5] = (short) (params[8] / TileMap.tileWidth() * TileMap.tileWidth() + (TileMap.tileWidth() >> 1));
		routeData[6] = (short) (params[9] / TileMap.tileHeight() * TileMap.tileHeight() + (TileMap.tileHeight() >> 1));
		int nextX = routeData[5] + RouteTable.paths[routeData[4]][routeData[3] << 1];
		int nextY = routeData[6] + RouteTable.paths[routeData[4]][(routeData[3] << 1) + 1];

		short dir;
		// A result of 15 leaves the facing unchanged.
		if ((dir = (short) directionTo(nextX, nextY, 0)) != 15) {
			setDirection(dir);
		}
		nextX = nextX / TileMap.tileWidth() * TileMap.tileWidth() + (TileMap.tileWidth() >> 1);
		nextY = nextY / TileMap.tileHeight() * TileMap.tileHeight() + (TileMap.tileHeight() >> 1);
		// y is negated for the angle and negated back two lines below, so the step stays in screen
		// coordinates. stats[16] is the step length.
		int angle = TextRenderer.angleOf(nextX - params[8], -(nextY - params[9]));
		routeData[7] = (short) TextRenderer.dirX(stats[16], angle);
		routeData[8] = (short) -TextRenderer.dirY(stats[16], angle);
		routeData[11] = RouteTable.routes[stats[56]][routeData[0]][2];
	}

	public final void stepRoute() {
		short[][] points;
		if (routeData == null) {
			return;
		}
		if (params[7] != routeData[11]) {
			setAnimation(routeData[11]);
		}
		points = RouteTable.paths;
		boolean reachedTarget = false;
		int targetX = routeData[5] + points[routeData[4]][routeData[3] << 1];
		int targetY = routeData[6] + points[routeData[4]][(routeData[3] << 1) + 1];
		int targetRow = targetY / TileMap.tileHeight();
		int targetColumn = targetX / TileMap.tileWidth();
		int oldT = TileMap.getLayer((byte) 2, params[8], params[9]);
		short bak_x = params[8];
		short bak_y = params[9];
		// The unit's layer-2 cell value is lifted off and written back at the final position, so
		// it moves with the unit. A blocked step is undone.
		TileMap.setLayer((byte) 2, params[8], params[9], (byte) -1);
		params[8] += routeData[7];
		params[9] += routeData[8];
		if (TileMap.blockAt(params[8], params[9]) != 0) {
			params[8] = bak_x;
			params[9] = bak_y;
		}
		TileMap.setLayer((byte) 2, params[8], params[9], (byte) oldT);
		int column = params[8] / TileMap.tileWidth();
		int row = params[9] / TileMap.tileHeight();
		// The point counts as reached once the unit stands in the target's tile.
		if (column == targetColumn && row == targetRow) {
			reachedTarget = true;
		}
		if (reachedTarget) {
			// Paths store x,y pairs, hence half the length.
			int numPoints = points[routeData[4]].length >> 1;
			if (routeData[3] + 1 < numPoints) {
				planRoute(stats[56], routeData[0], routeData[3] + 1);
			} else if (--routeData[2] <= 0) { //下一条路径
				if (routeData[0] + 1 < routeData[1]) {
					planRoute(stats[56], routeData[0] + 1, 1);
				} else {
					routeData[9] = 1;
				}
			} else {
				planRoute(stats[56], routeData[0], 1);
				// Together with the decrement above, each repeat of a segment lowers the count by
				// two.
				routeData[2]--;
			}
		}
		// After the last segment, the route clears itself only once the current animation has
		// ended.
		if (routeData[9] == 1) {
			if (isReady()) {
				stats[56] = -1;
				setState((short) 0);
			}
		}
	}

}
