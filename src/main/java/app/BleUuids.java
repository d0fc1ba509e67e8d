package app;

import java.util.UUID;

public class BleUuids {
    public static final UUID SERVICE_UUID = null;
    public static final UUID WRITE_UUID = null;
    public static final UUID NOTIFY_UUID = null;
}
