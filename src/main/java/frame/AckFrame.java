/*
 * Parsed acknowledgement packet [0, seq], holding its sequence byte.
 */
package frame;

public class AckFrame extends Frame {
    public byte seq;

    public AckFrame(byte seq) {
        this.seq = seq;
    }

    public int getType() {
        return 0;
    }

    public byte getSeq() {
        return seq;
    }
}
