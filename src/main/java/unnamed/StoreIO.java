/*
 * Builds a binary header from GameState and the arguments, POSTs it with the body to the service
 * path on state.server, and returns the reply parsed as a Message; a non-200 status or a reply of
 * another type throws IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the score server over HTTP: a header (byte 1 = header length / 2, byte 4 =
 * type) with GameState's values, then the body.
 */
public final class StoreIO {

	public static final Message transact(GameState state, byte type, String service, int user,
			int session, String ticket, byte[] body, byte expectedType) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		os.writeByte(state.version);
		// Placeholder for the header length, filled in once the header is complete.
		os.writeByte(0);
		os.writeByte(state.carrier);
		os.writeByte(state.platform);
		os.writeByte(type);
		os.writeByte(state.channel);
		os.writeByte(state.language);
		os.writeByte(0);
		os.writeInt(state.game);
		os.writeInt(state.device);
		os.writeInt(user);
		os.writeInt(session);
		os.writeUTF(state.client);
		os.writeUTF(ticket == null ? "" : ticket);
		// Pads to an even length so the half-length is exact: a 41-byte header gets one zero and
		// byte 1 holds 21.
		if (bos.size() % 2 != 0) {
			os.writeByte(0);
		}
		byte[] request = bos.toByteArray();
		request[1] = (byte) (request.length / 2);

		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open("http://" + state.server + "/" + service,
					Connector.READ_WRITE);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = c.openOutputStream();
			out.write(request);
			out.write(body);
			out.close();
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream in = c.openInputStream();
			// The request buffer is reused to gather the reply; finally closes the connection even
			// when the status check throws.
			bos.reset();
			for (int b; (b = in.read()) != -1;) {
				bos.write(b);
			}
			in.close();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Message reply = new Message(bos.toByteArray());
		if (reply.type != expectedType) {
			throw new IOException("reply " + reply.type);
		}
		return reply;
	}
}
