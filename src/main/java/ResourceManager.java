/*
 * Loads and frees Path and SpriteSheet objects from one packed stream, tracking tile use with
 * long-word bitsets in which bit i lives in word i >> 6. loadResources reads a header and offset
 * tables, reads only the requested paths, then only the tiles those paths mark that are not yet
 * loaded, skipping everything else by byte length. releaseResources undoes this, freeing a tile
 * only when no path still loaded marks it. computeDependencySet reads the shared dependencies
 * table and bitCount, and writes the result to activeIndices.
 */
import java.io.DataInputStream;

public abstract class ResourceManager {

    public static Path[] sprites;
    public static SpriteSheet[] tiles;
    public static int[] activeIndices;

    public static Path[] spriteCache = new Path[20];
    public static SpriteSheet[] tileCache = new SpriteSheet[20];
    /**
     * Each row lists bit indices, with -1 entries skipped as padding; a row number is passed in as
     * required or optional.
     */
    public static short[][] dependencies;
    /**
     * Sets how many bits computeDependencySet scans, and the size of its bitset.
     */
    public static short bitCount;
    public static short columnCount;

    public static final Path[] loadResources(String path,
            int[] offsets, Path[] result, SpriteSheet[] tiles) {
        try {
            DataInputStream input = TextRenderer.openStream(path);
            // bit set of the tiles referenced by the loaded paths
            long[] scratch = new long[(tiles.length >> 6) + 1];
            short path_count = input.readShort();
            short tile_count = input.readShort();
            int[] path_off = new int[path_count + 1];
            for (int i = 0; i < path_off.length; i++) {
                path_off[i] = input.readInt();
            }

            TextRenderer.sort(offsets);
            // offIdx only moves forward, so offsets must be ascending. It is clamped to the last
            // entry, so a later i never reads past the end of offsets.
            int offIdx = 0;
            for (int i = 0; i < result.length; i++) {
                if (offsets.length > 0 && i == offsets[offIdx]) {
                    result[i] = Path.read(input);
                    offIdx++;
                    if (offIdx >= offsets.length - 1) {
                        offIdx = offsets.length - 1;
                    }
                } else if (i < path_count) {
                    // Skipping each unrequested path by its byte length keeps the stream in line
                    // with the next path. For example, with path_off {0, 40, 90}, skipping path 0
                    // moves past 40 bytes. The tile offset table is read only after the whole path
                    // section is passed.
                    input.skipBytes(path_off[i + 1] - path_off[i]);
                }
            }

            int[] tile_off = new int[tile_count + 1];
            for (int i = 0; i < tile_off.length; i++) {
                tile_off[i] = input.readInt();
            }

            for (int i = 0; i < result.length; i++) {
                if (result[i] != null) {
                    result[i].markTiles(scratch);
                }
            }

            for (int i = 0; i < tiles.length && i < tile_off.length - 1; i++) {
                // A tile is read only when some loaded path marks it and the slot is empty. Tiles
                // already present are skipped, so they stay shared across calls.
                if ((scratch[i >> 6] & (1L << (i % 64))) != 0L && tiles[i] == null) {
                    tiles[i] = SpriteSheet.read(input);
                } else {
                    input.skipBytes(tile_off[i + 1] - tile_off[i]);
                }
            }

            input.close();
        } catch (Exception e) {
            // Any read failure is printed and swallowed; result is still returned with whatever
            // paths were read before the failure.
            e.printStackTrace();
        }
        return result;
    }

    public static final void computeDependencySet(int required, int optional) {
        short dep;
        long[] result = null;

        result = new long[(bitCount >> 6) + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = 0L;
        }

        // Bits named by the required row are set first.
        int rowIdx = required;
        for (int j = dependencies[rowIdx].length - 1; j >= 0; j--) {
            if ((dep = dependencies[rowIdx][j]) == -1)
                continue;
            result[dep >> 6] |= (1L << (dep % 64));
        }

        // remove everything the optional row already provides
        if (optional != -1) {
            for (int j = dependencies[optional].length - 1; j >= 0; j--) {
                if ((dep = dependencies[optional][j]) == -1)
                    continue;
                if ((result[dep >> 6] & 1L << (dep % 64)) != 0L) {
                    result[dep >> 6] &= ~(1L << (dep % 64));
                }
            }
        }

        // Two passes, a count and then a fill, size activeIndices exactly and list indices in
        // ascending order. For example, required row {3, 7, -1} and optional row {7} give
        // activeIndices {3}.
        int bitTotal = 0;
        for (int i = 0; i < bitCount; i++) {
            if ((result[i >> 6] & 1L << (i % 64)) == 0L) continue;
            bitTotal++;
        }
        activeIndices = new int[bitTotal];
        int idx = 0;
        for (int i = 0; i < bitCount; i++) {
            if ((result[i >> 6] & 1L << (i % 64)) == 0L) continue;
            activeIndices[idx] = i;
            idx++;
        }
    }

    public static final void releaseResources(int[] pathIndices, Path[] paths, SpriteSheet[] tiles) {
        long[] releaseMask = new long[(tiles.length >> 6) + 1];
        // Null slots are skipped, so an index listed twice is released only once.
        for (int i = 0; i < pathIndices.length; i++) {
            if (paths[pathIndices[i]] == null) {
                continue;
            }
            paths[pathIndices[i]].markTiles(releaseMask);
            paths[pathIndices[i]].release();
            // Nulling here, before keepMask is built, keeps released paths from protecting their
            // own tiles.
            paths[pathIndices[i]] = null;
        }

        // tiles still used by remaining paths must be kept
        long[] keepMask = new long[(tiles.length >> 6) + 1];
        // For example, if paths 0 and 1 both mark tile 4 and only path 0 is released, tile 4's bit
        // is cleared from releaseMask and the tile is kept.
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] == null) continue;
            paths[i].markTiles(keepMask);
        }
        for (int i = 0; i < tiles.length; i++) {
            if ((keepMask[i >> 6] & 1L << (i % 64)) == 0L) continue;
            releaseMask[i >> 6] &= ~(1L << (i % 64));
        }

        for (int i = 0; i < tiles.length; i++) {
            if ((releaseMask[i >> 6] & 1L << (i % 64)) == 0L) continue;
            if (tiles[i] == null) continue;
            tiles[i].release();
            tiles[i] = null;
        }
    }

}
