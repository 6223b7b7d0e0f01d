package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

/**
 * Static helpers over the MIDP record store, and the game's random numbers.
 */
public final class RecordStore {

	private static final Random random = new Random();

	/** Returns the record's bytes, or null when the store or the record is missing. */
	public static final byte[] readRecord(String name, int id) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore
					.openRecordStore(name, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static final DataInputStream readRecordStream(String name, int id) {
		byte[] data = readRecord(name, id);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Writes record id, adding empty records before it until it exists. */
	public static final boolean writeRecord(String name, int id, byte[] data) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore
					.openRecordStore(name, true);
			try {
				while (rs.getNextRecordID() <= id) {
					rs.addRecord(null, 0, 0);
				}
				rs.setRecord(id, data, 0, data.length);
				return true;
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Replaces the store with a fresh, empty one. */
	public static final void initStore(String name) {
		try {
			javax.microedition.rms.RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		try {
			javax.microedition.rms.RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final int sizeAvailable(String name) {
		try {
			javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore
					.openRecordStore(name, true);
			int size = rs.getSizeAvailable();
			rs.closeRecordStore();
			return size;
		} catch (Exception e) {
			return 0;
		}
	}

	/** A random number from 0 to n - 1. */
	public static final int nextRandom(int n) {
		return random.nextInt(n);
	}

	public static final int randomIndex(int n) {
		return nextRandom(n);
	}
}
