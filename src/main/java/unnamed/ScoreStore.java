/*
 * Writes one score entry and reads back score pools through StoreIO.transact on the shared
 * GameState. Reading parses every pool but keeps only two scores, chosen by fixed names.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves score entries and reads the score tables through {@link StoreIO}.
 */
public final class ScoreStore {

    public int firstScore;
    public int secondScore;
    /** Reference to GameState used for the store requests. */
    private GameState storage;

    public ScoreStore(GameState storage) {
        this.storage = storage;
    }

    public final void saveEntry(String name, int score) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);

        // Record layout: a byte 1, the score as an int, the name, then an empty string; the store
        // reply is not read.
        os.writeByte(1);
        os.writeInt(score);
        os.writeUTF(name);
        os.writeUTF("");
        // Send the entry to the store
        StoreIO.transact(this.storage, (byte) 89, "mp",
                0xFFFFFFFF, 0xFFFFFFFF, null, bos.toByteArray(), (byte) 80);
        bos.close();
        os.close();
    }

    public final void loadScores(int poolId) throws IOException {
        byte[] query = new byte[1];

        // Only the low 8 bits are sent, so pool 300 becomes 44.
        query[0] = (byte) (poolId & 255);

        // Request score data from the store
        Message resp = StoreIO.transact(this.storage,
                (byte) 88, "mp", 0xFFFFFFFF, 0xFFFFFFFF, null, query,
                        (byte) 87);

        ByteArrayInputStream bis = new ByteArrayInputStream(resp.payload);

        // Extract score arrays
        DataInputStream is = new DataInputStream(bis);
        // Reply layout: a pool count, then per pool an id byte, an entry count and that many
        // int-plus-string entries. The arrays stay local; when a name repeats, the later pool's
        // score overwrites the earlier one in the field.
        int poolCount = is.readUnsignedByte();
        byte[] slotIds = new byte[poolCount];
        int[][] scores = new int[poolCount][];
        String[][] names = new String[poolCount][];

        for (int pool = 0; pool < poolCount; pool++) {
            slotIds[pool] = (byte) is.readUnsignedByte();

            int entryCount = is.readUnsignedByte();

            scores[pool] = new int[entryCount];
            names[pool] = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                scores[pool][i] = is.readInt();
                names[pool][i] = is.readUTF();
                if (names[pool][i].equals("Jane")) {
                    firstScore = scores[pool][i];
                } else if (names[pool][i].equals("John")) {
                    secondScore = scores[pool][i];
                }
            }
        }
    }
}
