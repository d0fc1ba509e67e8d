/*
 * Fixed Bluetooth UUIDs for the network-setup link: one service, plus the characteristics the app
 * writes to and gets notifications from.
 */
package app;

import java.util.UUID;

/*
 * 配网蓝牙服务和读写特征
 * */
public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
}
