/**
 * routes[route][segment] = {path, repeats, animation}; paths[path] = x, y steps from the tile where
 * each point is planned, the first pair unused.
 */
public final class RouteTable {
	public static final short[][][] routes = {{{0, 1, 1}}};
	public static final short[][] paths = {{0, 0, 48, 0, 0, 32, -48, 0, 0, -32}};
}
