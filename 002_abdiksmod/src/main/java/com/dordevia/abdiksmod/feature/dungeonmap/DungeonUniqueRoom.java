/*
 * Groups the map cells matched to one named room, tracking its member tiles, its top-left tile and
 * where its checkmark goes. The constructor seeds the room with one cell, and addTile folds in
 * more: it replaces any tile already at that cell, moves the top-left tile, adopts room data if
 * none is set yet and recomputes the checkmark cell. updateBounds caches the box size until the
 * next addTile. Every tile added gets its unique field pointed back at this room.
 */
package com.dordevia.abdiksmod.feature.dungeonmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A room that has been matched to a real room: its member tiles and the cell the
 * checkmark should sit on.
 */
public final class DungeonUniqueRoom {

    /**
     * Fixed from the first tile's name; later tiles never change it.
     */
    public final String name;
    public final String[] words;
    /**
     * May start null and is filled by the first later tile that carries data.
     */
    public DungeonRooms.Room data;

    /**
     * Parallel to tiles: index i in cells is the column and row of the tile at index i.
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<DungeonTile> tiles = new ArrayList<>();
    /** The top-left member cell. */
    private int[] topLeft;
    private DungeonTile mainRoom;
    private int[] centre;

    private float boundsWidth;
    private float boundsHeight;
    /**
     * Starts true so the first updateBounds call measures.
     */
    private boolean boundsDirty = true;

    public DungeonUniqueRoom(int column, int row, DungeonTile tile) {
        name = tile.name();
        words = name.split(" ");
        data = tile.data;
        topLeft = new int[]{ column, row };
        centre = new int[]{ column, row };
        mainRoom = tile;
        add(column, row, tile);
    }

    public DungeonTile mainRoom() { return mainRoom; }
    /** Where to draw the checkmark. */
    public int[] checkmarkCell() { return centre; }
    public List<DungeonTile> tiles() { return tiles; }
    public int secrets() { return data == null ? 0 : data.secrets(); }
    public String shape() { return data == null ? null : data.shape(); }

    /** Folds another matched tile into this room. */
    public void addTile(int column, int row, DungeonTile tile) {
        add(column, row, tile);
        boundsDirty = true;
        // Lower column wins, then lower row within the same column. With topLeft at (2,4), adding
        // (2,3) takes over, but (3,0) does not.
        if (column < topLeft[0] || (column == topLeft[0] && row < topLeft[1])) {
            topLeft = new int[]{ column, row };
            mainRoom = tile;
        }
        if (tile.data != null && data == null) data = tile.data;
        recentre();
    }

    private void add(int column, int row, DungeonTile tile) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i)[0] == column && cells.get(i)[1] == row) {
                // Keeps mainRoom pointing at a current member when its cell is overwritten.
                if (tiles.get(i) == mainRoom) mainRoom = tile;
                tiles.set(i, tile);
                tile.unique = this;
                return;
            }
        }
        cells.add(new int[]{ column, row });
        tiles.add(tile);
        tile.unique = this;
    }

    /**
     * Picks the checkmark cell from the most common columns and rows among
     * the non-separator member cells, averaging where counts tie.
     */
    private void recentre() {
        Map<Integer, Integer> byColumn = new HashMap<>();
        Map<Integer, Integer> byRow = new HashMap<>();
        int real = 0;
        for (int i = 0; i < cells.size(); i++) {
            if (tiles.get(i).separator) continue;
            real++;
            byColumn.merge(cells.get(i)[0], 1, Integer::sum);
            byRow.merge(cells.get(i)[1], 1, Integer::sum);
        }
        // If every member is a separator, the previous centre is kept.
        if (real == 0) return;
        List<Map.Entry<Integer, Integer>> columns = sorted(byColumn);
        List<Map.Entry<Integer, Integer>> rows = sorted(byRow);
        // Ties are checked only between the two highest counts. With cells (0,0), (2,0) and (0,2),
        // row 0 has 2 against 1, so there is no tie and the centre is (average of columns 0 and 2,
        // row 0), which gives (1,0).
        if (rows.size() != 1 && rows.get(0).getValue().equals(rows.get(1).getValue())) {
            if (columns.size() != 1 && columns.get(0).getValue().equals(columns.get(1).getValue())) {
                centre = new int[]{
                        (columns.get(0).getKey() + columns.get(1).getKey()) / 2,
                        (rows.get(0).getKey() + rows.get(1).getKey()) / 2 };
            } else {
                centre = new int[]{ columns.get(0).getKey(), average(rows) };
            }
        } else {
            centre = new int[]{ average(columns), rows.get(0).getKey() };
        }
    }

    private static List<Map.Entry<Integer, Integer>> sorted(Map<Integer, Integer> counts) {
        List<Map.Entry<Integer, Integer>> out = new ArrayList<>(counts.entrySet());
        out.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return out;
    }

    /**
     * Averages every distinct key equally, whatever its count, with integer division truncating.
     */
    private static int average(List<Map.Entry<Integer, Integer>> entries) {
        int sum = 0;
        for (Map.Entry<Integer, Integer> e : entries) sum += e.getKey();
        return sum / entries.size();
    }

    /**
     * Sizes the room's box. Known shapes use fixed sizes; anything else is
     * measured from the bounding box of its non-separator cells.
     */
    public void updateBounds(float roomSize, float gapSize) {
        if (!boundsDirty) return;
        boundsDirty = false;

        String shape = shape();
        // L and 2x2 shapes use fixed sizes and ignore where their cells sit.
        if ("L".equals(shape)) {
            boundsWidth = roomSize * 2;
            boundsHeight = roomSize;
            return;
        }
        if ("2x2".equals(shape)) {
            boundsWidth = roomSize * 2 + gapSize;
            boundsHeight = roomSize * 2 + gapSize;
            return;
        }

        int minCol = Integer.MAX_VALUE, maxCol = Integer.MIN_VALUE;
        int minRow = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE;
        for (int i = 0; i < cells.size(); i++) {
            if (tiles.get(i).separator) continue;
            minCol = Math.min(minCol, cells.get(i)[0]);
            maxCol = Math.max(maxCol, cells.get(i)[0]);
            minRow = Math.min(minRow, cells.get(i)[1]);
            maxRow = Math.max(maxRow, cells.get(i)[1]);
        }
        // No non-separator cells leaves min above max, so the box falls back to a single room.
        if (minCol > maxCol) { boundsWidth = roomSize; boundsHeight = roomSize; return; }
        // Counts one room per two cells of span. Columns 0 to 4 give wide = 3, so width = 3 *
        // roomSize + 2 * gapSize.
        int wide = (maxCol - minCol) / 2 + 1;
        int tall = (maxRow - minRow) / 2 + 1;
        boundsWidth = wide * roomSize + Math.max(0, wide - 1) * gapSize;
        boundsHeight = tall * roomSize + Math.max(0, tall - 1) * gapSize;
    }

    public float boundsWidth() { return boundsWidth; }
    public float boundsHeight() { return boundsHeight; }
}
