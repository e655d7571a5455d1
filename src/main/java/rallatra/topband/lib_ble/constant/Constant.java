package rallatra.topband.lib_ble.constant;

import java.util.UUID;

/**
 * GATT identifiers of the battery: the service it advertises, the characteristic that streams
 * frames as notifications, and the one that takes a new name.
 */
public class Constant {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_RENAME = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
}
