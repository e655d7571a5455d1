/*
 * Decodes the battery's hex-text frames that arrive as raw Bluetooth bytes. broadcastUpdate feeds
 * bytes through a three-state parser kept in static fields, so one frame can span several calls,
 * and it returns the frame text once the checksum matches. handleMessage then decodes the fixed
 * fields of that text into a BatteryEntity, and getBatteryInfo decodes the per-cell voltages.
 * Every numeric field is a run of two-char uppercase hex pairs that Asciitochar turns into bytes.
 * Because the parser state is static, all callers share one frame in progress.
 */
package rallatra.topband.lib_ble.utils;

import android.util.Log;

import com.velrivik.lib_ble.R;

import java.util.ArrayList;
import java.util.List;

import rallatra.topband.lib_ble.BleApplication;
import rallatra.topband.lib_ble.entity.BatteryEntity;
import rallatra.topband.lib_ble.entity.BatteryInfoEntity;

public class RallaTraUtil {
    private static final String TAG = "RallaTraUtil";
    //EON电池信号接收信息
    static byte RecvDataType = RallaTraUtil.SOI;
    /**
     * Holds indices 0 to 121; the guard at the top of the loop resets before index 122 would be
     * written.
     */
    static byte RevBuf[] = new byte[122];//EON185接收到的数据
    /**
     * Count of bytes stored for the current frame, which is also the next write index.
     */
    static int Revindex = 0;
    /**
     * Each incoming byte is compared as an unsigned value, so only head and end values from 0 to
     * 255 can ever match.
     */
    static int mProtocolHead = 0x5E;
    static int mProtocolEnd = 0x0;

    //配置协议头和协议尾
    public static void configProtocol( int ProtocolHead, int ProtocolEnd){
        mProtocolHead = ProtocolHead;
        mProtocolEnd = ProtocolEnd;
    }
    //end:接收到的数据长度
    //soc荷电状态
    //Current当前电流
    //Status状态
    static int end = 0, soc = 0, Current = 0, Status = 0, Status_Pre = 0;
    /**
     * Returns the text of the last frame in buf whose checksum matched, or an empty string if none
     * did. Bytes left after the last complete frame remain in the static state for the next call.
     */
    public static String broadcastUpdate(byte[] buf) {
        String action = "";
        if (buf != null && buf.length > 0) {
            //EON185
            for (int i = 0; i < buf.length; i++) {
                // Runs before each byte. A frame that reached 122 bytes without closing is
                // dropped, and the search for a head restarts.
                if (Revindex > 121) {
                    Revindex = 0;
                    end = 0;
                    RecvDataType = SOI;
                }

                switch (RecvDataType) {
                    case SOI: //找到开始标志
                        // Bytes before a head are discarded.
                        if ((buf[i] & 0x000000FF) == mProtocolHead) {
                            RecvDataType = INFO;
                            RevBuf[Revindex++] = buf[i];
                        }
                        break;

                    case INFO: //找到结束标志
                        RevBuf[Revindex++] = buf[i];
                        if ((buf[i] & 0x000000FF) == mProtocolEnd) {
                            // For 66 and 88 frames, end ends up equal to the final length; the 121
                            // case overrides end later.
                            if (end < 110) {
                                end = Revindex;
                            }
                            // An end byte at any other length is kept as data, and collection
                            // continues.
                            if (Revindex == 121 || Revindex == 66 || Revindex == 88) {//长度为66、88或121才是有效信息
                                RecvDataType = EOI;
                            }
                        }
                        break;

                    // EOI is only acted on when the next byte arrives; that byte is then looked at
                    // again as a possible head.
                    case EOI:
                        int chksum = 0;
                        // The checksum is the four chars before the end byte, and the hex pairs
                        // before it are summed; a 121-byte frame has seven more chars after its
                        // checksum, so its window is fixed at 114: pairs at offsets 1 to 107 and
                        // the checksum at offsets 109 to 112.
                        if (Revindex == 121) {
                            end = 114;
                        }

                        // Example for a 66-byte frame: end is 66 and the end byte sits at 65. The
                        // checksum chars are at 61 to 64, and the pairs starting at 1, 3 and so on
                        // up to 59 are summed.
                        for (int j = 1; j < end - 5; j += 2)//去除校验值
                        {
                            chksum += Asciitochar(RevBuf[j], RevBuf[j + 1]);
                        }
                        // Dumps every slot, including bytes left over from longer earlier frames.
                        for (int j = 0; j < RevBuf.length; j++) {
                            LogHelper.i("test", "broadcastUpdate==" + j + ":" + RevBuf[j]);
                        }

                        Log.d(TAG, "broadcastUpdate: Chksum==" + (short) chksum);
                        Log.d(TAG, "broadcastUpdate: " + (((short) Asciitochar(RevBuf[end - 5], RevBuf[end - 4]) << 8) + (short) Asciitochar(RevBuf[end - 3], RevBuf[end - 2])));
                        Log.d(TAG, "broadcastUpdate: end==" + end);
                        //校验数据的有效性
                        if ((chksum & 0xFFFF) == (((short) Asciitochar(RevBuf[end - 5], RevBuf[end - 4]) << 8) + (short) Asciitochar(RevBuf[end - 3], RevBuf[end - 2]))) {
                            // Offset SOI skips the head byte and the length is Revindex. For ASCII
                            // bytes, the text is therefore 66, 88 or 121 chars long, and text
                            // offset k is buffer index k+1, the layout that handleMessage and
                            // getBatteryInfo read.
                            action = new String(RevBuf, SOI, Revindex);
                            // Reads the same fields handleMessage decodes from the text, one index
                            // higher: status at 37–38, soc at 29–32 and current at 9–16.
                            Status = Asciitochar(RevBuf[37], RevBuf[38]);
                            soc = Asciitochar(RevBuf[31], RevBuf[32]);
                            soc <<= 8;
                            soc += Asciitochar(RevBuf[29], RevBuf[30]);
                            Current = Asciitochar(RevBuf[15], RevBuf[16]);
                            Current <<= 8;
                            Current += Asciitochar(RevBuf[13], RevBuf[14]);
                            Current <<= 8;
                            Current += Asciitochar(RevBuf[11], RevBuf[12]);
                            Current <<= 8;
                            Current += Asciitochar(RevBuf[9], RevBuf[10]);
                        }

                        // The reset runs whether or not the checksum matched, so a failed frame is
                        // dropped.
                        Revindex = 0;
                        end = 0;
                        RecvDataType = SOI;//重新开始接收
                        i--;
                        break;
                }
            }
        }
        return action;
    }

    /**
     * Decodes little-endian hex fields from a frame string into the entity; returns false for
     * null, empty or fewer than 42 bytes.
     */
    public static boolean handleMessage(String input, BatteryEntity batteryEntity) {
        if (batteryEntity != null && input != null && !"".equals(input)) {
            LogHelper.i("test", "handleMessage==" + input);
            byte[] bytes = input.getBytes();
            // 42 bytes cover the last field read, the AFE pair at 40 and 41; bytes 38 and 39 are
            // not read.
            if (bytes.length >= 42) {
                // Four-byte fields are little-endian pairs built from the highest offset down. For
                // example, the text '10270000' gives the pairs 10, 27, 00, 00 and the value
                // 0x00002710 = 10000. A top pair of 80 or more makes the int negative.
                int mVoltage = Asciitochar(bytes[6], bytes[7]);
                mVoltage <<= 8;
                mVoltage += Asciitochar(bytes[4], bytes[5]);
                mVoltage <<= 8;
                mVoltage += Asciitochar(bytes[2], bytes[3]);
                mVoltage <<= 8;
                mVoltage += Asciitochar(bytes[0], bytes[1]);

                int mCurrent = Asciitochar(bytes[14], bytes[15]);
                mCurrent <<= 8;
                mCurrent += Asciitochar(bytes[12], bytes[13]);
                mCurrent <<= 8;
                mCurrent += Asciitochar(bytes[10], bytes[11]);
                mCurrent <<= 8;
                mCurrent += Asciitochar(bytes[8], bytes[9]);

                int mCapacity = Asciitochar(bytes[22], bytes[23]);
                mCapacity <<= 8;
                mCapacity += Asciitochar(bytes[20], bytes[21]);
                mCapacity <<= 8;
                mCapacity += Asciitochar(bytes[18], bytes[19]);
                mCapacity <<= 8;
                mCapacity += Asciitochar(bytes[16], bytes[17]);

                // Cycles, soc and temperature are two-pair fields, so each ranges from 0 to 65535.
                int mCycles = Asciitochar(bytes[26], bytes[27]);
                mCycles <<= 8;
                mCycles += Asciitochar(bytes[24], bytes[25]);

                int mSoc = Asciitochar(bytes[30], bytes[31]);
                mSoc <<= 8;
                mSoc += Asciitochar(bytes[28], bytes[29]);
                int mTemperature = Asciitochar(bytes[34], bytes[35]);
                mTemperature <<= 8;
                mTemperature += Asciitochar(bytes[32], bytes[33]);

                int mStatus = Asciitochar(bytes[36], bytes[37]);

                Log.e(TAG, "status: " + mStatus);
                batteryEntity.setAfeStatus(Asciitochar(bytes[40], bytes[41]));
                batteryEntity.setmVoltage(mVoltage);
                batteryEntity.setmCurrent(mCurrent);
                batteryEntity.setmSoc(mSoc);

                // 容量与前两次记录相差过大时视为无效
                if (batteryEntity.getmCapacityOld1() > 0) {
                    if (Math.abs(mCapacity - batteryEntity.getmCapacityOld1()) < 10000 && (batteryEntity.getmCapacityOld2() <= 0 || Math.abs(mCapacity - batteryEntity.getmCapacityOld2()) < 10000)) {
                        batteryEntity.setmCapacity(mCapacity);
                    }
                } else {
                    batteryEntity.setmCapacity(mCapacity);
                }

                batteryEntity.setmCycles(mCycles);
                batteryEntity.setmStatus(mStatus);
                batteryEntity.setmTemperature(mTemperature);
                batteryEntity.setmBatteryType(input.length());
                batteryEntity.setMsg(input);

                LogHelper.i("test", "voltage==" + mVoltage + "==current==" + mCurrent + "==soc==" + mSoc + "==capacity==" + mCapacity
                        + "==cycles==" + mCycles + "==status==" + mStatus + "==temperature==" + mTemperature + "==str.length()==" + input.length());
                return true;
            }
        }
        return false;
    }

    /**
     * The cell count depends on text length: 66 gives 4 cells, 88 gives 8 and 121 gives 16; null
     * or any other length gives an empty list. Each cell is four chars starting at offset 44 + 4 ×
     * cell, low pair first, so cell 0 reads the pairs at 44 and 46.
     */
    public static List<BatteryInfoEntity> getBatteryInfo(String input) {
        List<BatteryInfoEntity> list = new ArrayList<>();
        if (input != null) {
            byte[] bytes = input.getBytes();
            if (input.length() == 66) {
                int[] mVoltage = new int[4];

                for (int i = 0; i < 4; i++) {
                    mVoltage[i] = Asciitochar(bytes[4 * i + 4 + 42], bytes[4 * i + 5 + 42]);
                    mVoltage[i] <<= 8;
                    mVoltage[i] += Asciitochar(bytes[4 * i + 2 + 42], bytes[4 * i + 3 + 42]);

                    BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                    // The label is the cell string resource followed by a 1-based number.
                    batteryInfoEntity.name = BleApplication.context.getString(R.string.cell) + (i + 1);
                    batteryInfoEntity.mv = Integer.toString(mVoltage[i]) + "mV";
                    batteryInfoEntity.progressbar = mVoltage[i];
                    // This branch keeps cells that read 0, because a two-pair value is never
                    // negative; the 88 and 121 branches drop them.
                    if (mVoltage[i] >= 0)
                        list.add(batteryInfoEntity);
                }
            } else if (input.length() == 88) {
                int[] mVoltage = new int[8];

                for (int i = 0; i < 8; i++) {
                    mVoltage[i] = Asciitochar(bytes[4 * i + 4 + 42], bytes[4 * i + 5 + 42]);
                    mVoltage[i] <<= 8;
                    mVoltage[i] += Asciitochar(bytes[4 * i + 2 + 42], bytes[4 * i + 3 + 42]);

                    BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                    batteryInfoEntity.name = BleApplication.context.getString(R.string.cell) + (i + 1);
                    batteryInfoEntity.mv = Integer.toString(mVoltage[i]) + "mV";
                    batteryInfoEntity.progressbar = mVoltage[i];
                    if (mVoltage[i] > 0)
                        list.add(batteryInfoEntity);
                }
            } else if (input.length() == 121) {
                int[] mVoltage = new int[16];
                for (int i = 0; i < 16; i++) {
                    // The 16th cell reads text chars 104 to 107, the last data before the
                    // checksum.
                    mVoltage[i] = Asciitochar(bytes[4 * i + 4 + 42], bytes[4 * i + 5 + 42]);
                    mVoltage[i] <<= 8;
                    mVoltage[i] += Asciitochar(bytes[4 * i + 2 + 42], bytes[4 * i + 3 + 42]);
                    BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                    batteryInfoEntity.name = BleApplication.context.getString(R.string.cell) + (i + 1);
                    batteryInfoEntity.mv = Integer.toString(mVoltage[i]) + "mV";
                    batteryInfoEntity.progressbar = mVoltage[i];
                    if (mVoltage[i] > 0)
                        list.add(batteryInfoEntity);
                }
            }
        }
        return list;
    }

    //0-9, A-F转码, 其他字符按0处理
    public static int Asciitochar(byte high, byte low) {
        int tmp = 0;
        if ((high >= '0') && (high <= '9')) {
            tmp = (high - '0') << 4;
        } else if ((high >= 'A') && (high <= 'F')) {
            tmp = (high - 'A' + 10) << 4;
        } else //如果值不在范围，置成0
        {
            tmp = 0;
        }

        if ((low >= '0') && (low <= '9')) {
            tmp += low - '0';
        } else if ((low >= 'A') && (low <= 'F')) {
            tmp += low - 'A' + 10;
        } else //如果值不在范围，置成0
        {
            tmp += 0;
        }

        return tmp;
    }


    /**
     * SOI is also the offset at which broadcastUpdate starts the frame text, so its value 1
     * matters there.
     */
    private static final byte SOI = 1;
    /**
     * INFO and EOI label parser states; unlike SOI, neither is used as an offset.
     */
    private static final byte INFO = 2;
    private static final byte EOI = 3;
}
