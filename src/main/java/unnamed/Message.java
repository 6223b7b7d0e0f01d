package unnamed;

/**
 * Message representation. Holds message type and payload,
 * and tracks read offset for decoding.
 */
public final class Message {

    public byte[] payload;
    public int position;
    public byte type;

    public Message(int pos) {
        this.payload = null;
        this.type = -1;
        this.position = pos;
    }

    public Message(byte[] response) {
        // Byte 4 is the type. The header length is twice byte 1, e.g. 4 gives 8 bytes, and the
        // rest is the payload.
        this.type = response[4];
        int headerLen = response[1] << 1;
        int payloadLen = response.length - headerLen;

        this.payload = new byte[payloadLen];
        System.arraycopy(response, headerLen, payload, 0, payloadLen);
        this.position = 0;
    }
}
