/*
 * Checks BaseUtil's hex helpers in both directions and that a name survives the trip from bytes to
 * hex and back.
 */
package rallatra.topband.lib_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {

    @Test
    public void hexConversions() {
        // Input may be lower case and space-separated; the output here is upper case, with single
        // spaces or with none.
        assertArrayEquals(new byte[]{0x0A, 0x1B, (byte) 0xFF}, BaseUtil.getHexData("0A 1b FF"));
        assertEquals("0A 1B FF", BaseUtil.bytes2HexString(new byte[]{0x0A, 0x1B, (byte) 0xFF}));
        assertEquals("0A1BFF", BaseUtil.bytes2HexString2(new byte[]{0x0A, 0x1B, (byte) 0xFF}));
        // As BleListAdapter shows a name: bytes -> hex -> text again.
        assertEquals("PACK-A 1", BaseUtil.decode(BaseUtil.bytes2HexString2("PACK-A 1".getBytes())));
    }
}
