package codec;

import frame.Frame;

public class FrameParser {
    public static Frame parse(byte[] data) { throw new UnsupportedOperationException("todo"); }
}
