/*
 * Stand-in for the game's score server (the real one is not rebuilt): listens on 127.0.0.1 at
 * the port given, keeps the entries it is sent (per pool and name, the scores summed) and sends
 * them back in the layout ScoreStore.loadScores reads.
 * Run: java -cp target/classes ScoreServer 8765
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ScoreServer implements HttpHandler {

	/** Pool, then name, then the summed score. */
	private final Map<Integer, Map<String, Integer>> pools = new LinkedHashMap<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		byte[] header = new byte[2];
		in.readFully(header);
		byte[] rest = new byte[header[1] * 2 - 2];
		in.readFully(rest);
		int type = rest[2];
		int poolId = in.readUnsignedByte();
		Map<String, Integer> pool = pools.computeIfAbsent(poolId, k -> new LinkedHashMap<>());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Reply header: byte 1 = header length / 2, byte 4 = type.
		out.write(new byte[] { 1, 4, 0, 0, (byte) (type == 89 ? 80 : 87), 0, 0, 0 });
		if (type == 89) {
			int score = in.readInt();
			pool.merge(in.readUTF(), score, Integer::sum);
		} else if (type == 88) {
			out.writeByte(1);
			out.writeByte(poolId);
			out.writeByte(pool.size());
			for (Map.Entry<String, Integer> e : pool.entrySet()) {
				out.writeInt(e.getValue());
				out.writeUTF(e.getKey());
			}
		} else {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, bos.size());
		exchange.getResponseBody().write(bos.toByteArray());
		exchange.close();
	}
}
