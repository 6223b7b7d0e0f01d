/*
 * Stand-in: JSR-135's PlayerListener, as microemu-midp's copy with STOPPED_AT_TIME added.
 * Compiled into target/classes, it comes before the jar's copy on the class path.
 */
package javax.microedition.media;

public interface PlayerListener {

	String STARTED = "started";
	String STOPPED = "stopped";
	String STOPPED_AT_TIME = "stoppedAtTime";
	String END_OF_MEDIA = "endOfMedia";
	String DURATION_UPDATED = "durationUpdated";
	String DEVICE_UNAVAILABLE = "deviceUnavailable";
	String DEVICE_AVAILABLE = "deviceAvailable";
	String VOLUME_CHANGED = "volumeChanged";
	String ERROR = "error";
	String CLOSED = "closed";

	void playerUpdate(Player player, String event, Object eventData);
}
