/*
 * Turns a received packet into an AckFrame or a DataFrame according to its first byte, matching
 * the frames FrameEncoder builds.
 */
package codec;

import java.util.Arrays;

import frame.AckFrame;
import frame.DataFrame;
import frame.Frame;

/*
 * 解析设备发来的包：确认包 [0, seq]，数据包 [1, seq, count, payload...]，其他返回null
 * */
public class FrameParser {
    public static Frame parse(byte[] data) {
        if (data == null || data.length < 2) return null;
        if (data[0] == 0) return new AckFrame(data[1]);
        if (data[0] == 1 && data.length >= FrameEncoder.HEADER) {
            // The seq and count bytes are dropped; only the payload after the three header bytes
            // is kept.
            return new DataFrame(Arrays.copyOfRange(data, FrameEncoder.HEADER, data.length));
        }
        return null;
    }
}
