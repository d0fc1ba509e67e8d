package frame;

public class AckFrame extends Frame {
    public int getType() { throw new UnsupportedOperationException("todo"); }
    public byte getSeq() { throw new UnsupportedOperationException("todo"); }
}
