package codec;

import java.util.List;

public class FrameEncoder {
    public static List<byte[]> splitMsgIntoFrames(String msg) { throw new UnsupportedOperationException("todo"); }
}
