/*
 * Parsed data packet of type 1, holding only the payload that follows the header.
 */
package frame;

public class DataFrame extends Frame {
    public byte[] payload;

    public DataFrame(byte[] payload) {
        this.payload = payload;
    }

    public int getType() {
        return 1;
    }

    public byte[] getPayload() {
        return payload;
    }
}
