package com.dordevia.abdiksmod.feature.dungeonmap;

/**
 * One map square: a room, a door, or {@link Kind#UNKNOWN}.
 */
public final class DungeonTile {

    public enum Kind { UNKNOWN, ROOM, DOOR }
    public enum State { GREEN, CLEARED, DISCOVERED, FAILED, UNOPENED, UNDISCOVERED }
    public enum RoomType { BLOOD, FAIRY, RARE, CHAMPION, PUZZLE, TRAP, NORMAL, ENTRANCE }
    public enum DoorType { BLOOD, WITHER, NORMAL, ENTRANCE }

    /* Draw palette */
    public static final int C_UNOPENED = 0xFF414141;
    public static final int C_BLOOD = 0xFFB20000;
    public static final int C_FAIRY = 0xFFE39BE2;
    public static final int C_RARE = 0xFFB2B2B2;
    public static final int C_CHAMPION = 0xFFFFC800;
    public static final int C_PUZZLE = 0xFF7B007B;
    public static final int C_TRAP = 0xFFFF8200;
    public static final int C_NORMAL = 0xFF794600;
    public static final int C_ENTRANCE = 0xFF00FF00;
    /** The wither door renders near-black until opened. */
    public static final int C_WITHER = 0xFF101010;

    public final Kind kind;
    /** World block coordinates of this tile. */
    public final int worldX;
    public final int worldZ;
    /**
     * Every tile starts as UNDISCOVERED.
     */
    public State state = State.UNDISCOVERED;
    public RoomType roomType;
    public DoorType doorType;
    /** Marks a connector cell; left out of room centring and bounds. */
    public boolean separator;
    /** Whether this door has been opened. */
    public boolean opened;
    /** Static identity from {@link DungeonRooms}, or null if this tile's room is unmatched. */
    public DungeonRooms.Room data;
    /**
     * Set by DungeonUniqueRoom when this tile is added to a room.
     */
    public DungeonUniqueRoom unique;

    private DungeonTile(Kind kind, int worldX, int worldZ) {
        this.kind = kind;
        this.worldX = worldX;
        this.worldZ = worldZ;
    }

    public static DungeonTile unknown(int worldX, int worldZ) { return new DungeonTile(Kind.UNKNOWN, worldX, worldZ); }

    public static DungeonTile room(int worldX, int worldZ, RoomType type, DungeonRooms.Room data) {
        DungeonTile t = new DungeonTile(Kind.ROOM, worldX, worldZ);
        t.roomType = type;
        t.data = data;
        return t;
    }

    public static DungeonTile door(int worldX, int worldZ, DoorType type) {
        DungeonTile t = new DungeonTile(Kind.DOOR, worldX, worldZ);
        t.doorType = type;
        return t;
    }

    public boolean isRoom() { return kind == Kind.ROOM; }
    public boolean isDoor() { return kind == Kind.DOOR; }
    public boolean isUnknown() { return kind == Kind.UNKNOWN; }

    /** A room matched against the room list, whatever its state. */
    public boolean namedRoom() { return data != null; }

    public String name() { return data == null ? "Unknown" : data.name(); }

    /**
     * Map colour codes not listed return null. paletteFor(null) then draws the tile as normal.
     */
    public static RoomType roomTypeFromMapColor(int colour) {
        return switch (colour) {
            case 63, 85 -> RoomType.NORMAL;
            case 82 -> RoomType.FAIRY;
            case 62 -> RoomType.TRAP;
            case 18 -> RoomType.BLOOD;
            case 30 -> RoomType.ENTRANCE;
            case 66 -> RoomType.PUZZLE;
            case 74 -> RoomType.CHAMPION;
            case 34 -> RoomType.RARE;
            default -> null;
        };
    }

    public static DoorType doorTypeFromMapColor(int colour) {
        return switch (colour) {
            // Every code read above as a normal, puzzle, champion, trap or fairy room gives a
            // normal door. Code 34 gives null here, and 119 appears only in this method.
            case 63, 85, 66, 74, 62, 82 -> DoorType.NORMAL;
            case 119 -> DoorType.WITHER;
            case 18 -> DoorType.BLOOD;
            case 30 -> DoorType.ENTRANCE;
            default -> null;
        };
    }

    /**
     * Reads a doorway's type from the block standing there rather than from
     * the map colour {@link #doorTypeFromMapColor} uses.
     */
    public static DoorType doorTypeFromBlock(String registryName) {
        // Any name not listed, whatever the block, reads as a normal door.
        return switch (registryName) {
            case "minecraft:red_terracotta" -> DoorType.BLOOD;
            case "minecraft:coal_block" -> DoorType.WITHER;
            case "minecraft:infested_chiseled_stone_bricks" -> DoorType.ENTRANCE;
            default -> DoorType.NORMAL;
        };
    }

    public static int paletteFor(RoomType type) {
        if (type == null) return C_NORMAL;
        return switch (type) {
            case BLOOD -> C_BLOOD;
            case FAIRY -> C_FAIRY;
            case RARE -> C_RARE;
            case CHAMPION -> C_CHAMPION;
            case PUZZLE -> C_PUZZLE;
            case TRAP -> C_TRAP;
            case ENTRANCE -> C_ENTRANCE;
            default -> C_NORMAL;
        };
    }

    /**
     * Draw colour for this cell. Normal doors take the type of whichever
     * neighbouring room is special (so the doorway between a puzzle and a
     * normal room renders as puzzle); blood and entrance doors map directly;
     * a wither door stays dark until it is opened.
     *
     * @param neighbourA first neighbour, may be {@code null}
     * @param neighbourB second neighbour, may be {@code null}
     */
    public int colour(DungeonTile neighbourA, DungeonTile neighbourB) {
        // UNOPENED takes priority over kind and type, for rooms and doors alike.
        if (state == State.UNOPENED) return C_UNOPENED;
        if (kind == Kind.DOOR) {
            // The neighbours are consulted only for normal doors.
            return switch (doorType) {
                case BLOOD -> C_BLOOD;
                // The door turns normal only when it is both opened and no longer UNDISCOVERED.
                // Either condition alone keeps it C_WITHER.
                case WITHER -> (opened && state != State.UNDISCOVERED) ? C_NORMAL : C_WITHER;
                case ENTRANCE -> C_ENTRANCE;
                default -> {
                    DungeonTile special = specialOf(neighbourA, neighbourB);
                    yield special == null ? C_NORMAL : paletteFor(special.roomType);
                }
            };
        }
        // Rooms and unknown tiles with no room type fall back to C_NORMAL.
        return paletteFor(roomType);
    }

    /**
     * Prefers the non-fairy neighbour so a doorway doesn't read as fairy
     * just because one side happened to be one.
     */
    private static DungeonTile specialOf(DungeonTile a, DungeonTile b) {
        DungeonTile first = special(a);
        DungeonTile second = special(b);
        // When both sides are special and the first is fairy, the second is used. If both are
        // fairy, the result is still fairy.
        if (first != null && second != null) return first.roomType == RoomType.FAIRY ? second : first;
        return first != null ? first : second;
    }

    private static DungeonTile special(DungeonTile tile) {
        // Non-room tiles, untyped rooms and NORMAL rooms never count as special.
        return tile != null && tile.isRoom() && tile.roomType != null && tile.roomType != RoomType.NORMAL ? tile : null;
    }
}
