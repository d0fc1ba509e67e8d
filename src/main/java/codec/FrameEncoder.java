/*
 * Splits a UTF-8 message into frames of the form [1, seq, count, payload] of at most MAX_FRAME
 * bytes, so each frame carries up to 241 payload bytes.
 */
package codec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 * 将消息拆成数据包 [1, seq, count, payload...]，每包最多 MTU(247) - 3 字节
 * */
public class FrameEncoder {
    public static final int MAX_FRAME = 244;
    public static final int HEADER = 3;

    public static List<byte[]> splitMsgIntoFrames(String msg) {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        int size = MAX_FRAME - HEADER;
        // Ceiling division with a minimum of one: 500 bytes give (500 + 240) / 241 = 3 frames of
        // 241, 241 and 18 bytes, and an empty message still gives one frame with no payload.
        int count = Math.max(1, (data.length + size - 1) / size);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int len = Math.min(size, data.length - i * size);
            byte[] frame = new byte[HEADER + len];
            frame[0] = 1;
            // seq and count are stored as single bytes, so only their low eight bits are kept.
            frame[1] = (byte) i;
            frame[2] = (byte) count;
            System.arraycopy(data, i * size, frame, HEADER, len);
            frames.add(frame);
        }
        return frames;
    }
}
