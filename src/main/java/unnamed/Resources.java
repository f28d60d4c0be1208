package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The text table and stage map read from pack entry -4294967296, and the high-score table and
 * score that a finished session hands to the name entry.
 */
public final class Resources {
    /**
     * One row per stage; column 0 is the stage's group.
     */
    public static int[][] stageMap;
    /**
     * The table a qualifying challenge total is entered into; set by StageScreen.finish.
     */
    public static int scoreTable;
    public static int newScore;

    /**
     * The entry holds the text count and each text as UTF, then the map's row and column counts
     * and its values row by row.
     */
    public static void loadAll() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas2.pack.readBytes(-4294967296L)));
        TextUtil[] table = new TextUtil[in.readInt()];
        for (int i = 0; i < table.length; i++) {
            table[i] = new TextUtil(in.readUTF());
        }
        // The row count is read before the column count, and every row gets the same column count.
        int[][] map = new int[in.readInt()][in.readInt()];
        for (int i = 0; i < map.length; i++) {
            for (int j = 0; j < map[i].length; j++) {
                map[i][j] = in.readInt();
            }
        }
        in.close();
        // Both tables are set only after the whole entry is read, so a failed read leaves the old
        // ones in place.
        StringTable.texts = table;
        stageMap = map;
    }

    public static void resetState() {
        scoreTable = 0;
        newScore = 0;
    }
}
