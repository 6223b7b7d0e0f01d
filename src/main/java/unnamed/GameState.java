/*
 * StoreIO.transact reads every field when it builds a request: the numbers and client go into the
 * header, and server is the host of the URL.
 */
package unnamed;

/**
 * The score service's request header values and the server's name.
 */
public final class GameState {

	/**
	 * Written as a single byte, so only its low eight bits reach the server.
	 */
	public int version;
	public byte channel;
	public byte carrier;
	public byte platform;
	public int game;
	public byte language;
	public int device;
	public String client;
	public String server;

	public GameState(int version, byte channel, byte carrier, byte platform, int game,
			byte language, int device, String client, String server) {
		this.version = version;
		this.channel = channel;
		this.carrier = carrier;
		this.platform = platform;
		this.game = game;
		this.language = language;
		this.device = device;
		this.client = client;
		this.server = server;
	}
}
