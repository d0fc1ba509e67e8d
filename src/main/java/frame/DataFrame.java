package frame;

public class DataFrame extends Frame {
    public int getType() { throw new UnsupportedOperationException("todo"); }
    public byte[] getPayload() { throw new UnsupportedOperationException("todo"); }
}
