/*
 * Holds one battery's latest decoded readings together with the Bluetooth device, the parsed
 * advertisement and the signal strength, and can be passed between Android components as a
 * Parcelable. RallaTraUtil.handleMessage fills it from a frame string through its setters. The
 * setters for current, voltage, capacity, cycles, soc and temperature also move earlier values
 * into two history fields. The parcel carries neither those history fields nor mSocOld1/mSocOld2,
 * so a recreated instance starts with all of them at zero.
 */
package rallatra.topband.lib_ble.entity;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import rallatra.topband.lib_ble.ParsedAd;

public class BatteryEntity implements Parcelable {
    private BluetoothDevice bluetoothDevice;
    private ParsedAd mParsedAd;
    private int mCurrent = 0;
    private int mVoltage = 0;
    private int mCapacity = 0;
    private int mCycles = 0;
    private int mStatus = 0;
    private int mSoc = 0;
    /**
     * setmSoc fills these two differently from the other history pairs; see that setter.
     */
    private int mSocOld1;
    private int mSocOld2;
    private int mTemperature = 0;
    private int rssi = 0;
    private int mCurrentOld1 = 0;
    private int mVoltageOld1 = 0;
    private int mCapacityOld1 = 0;
    private int mCyclesOld1 = 0;
    private int mTemperatureOld1 = 0;

    private int mCurrentOld2 = 0;
    private int mVoltageOld2 = 0;
    private int mCapacityOld2 = 0;
    private int mCyclesOld2 = 0;
    private int mTemperatureOld2 = 0;
    /**
     * handleMessage stores the length of the frame string here, not a code read from inside the
     * frame.
     */
    private int mBatteryType;
    /**
     * The whole frame string last given to handleMessage.
     */
    private String msg;
    private int mGetInfoStatus = 1;
    /**
     * Set by handleMessage from the hex pair at offsets 40 and 41 of the frame string.
     */
    private int afeStatus = 0;

    /**
     * Every reading keeps its default until handleMessage runs.
     */
    public BatteryEntity(BluetoothDevice bluetoothDevice, ParsedAd mParsedAd, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.mParsedAd = mParsedAd;
        this.rssi = rssi;
    }

    /**
     * Leaves mParsedAd null, and writeToParcel writes it as a null entry.
     */
    public BatteryEntity(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    /**
     * Must read exactly the order writeToParcel writes. Changing one side without the other shifts
     * every later field onto the wrong value.
     */
    protected BatteryEntity(Parcel in) {
        bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mParsedAd = in.readParcelable(ParsedAd.class.getClassLoader());
        mCurrent = in.readInt();
        mVoltage = in.readInt();
        mCapacity = in.readInt();
        mCycles = in.readInt();
        mStatus = in.readInt();
        mSoc = in.readInt();
        mTemperature = in.readInt();
        rssi = in.readInt();
        mBatteryType = in.readInt();
        msg = in.readString();
        mGetInfoStatus = in.readInt();
        afeStatus = in.readInt();
    }

    public static final Creator<BatteryEntity> CREATOR = new Creator<BatteryEntity>() {
        @Override
        public BatteryEntity createFromParcel(Parcel in) {
            return new BatteryEntity(in);
        }

        @Override
        public BatteryEntity[] newArray(int size) {
            return new BatteryEntity[size];
        }
    };

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public ParsedAd getParsedAd() {
        return mParsedAd;
    }

    public void setParsedAd(ParsedAd mParsedAd) {
        this.mParsedAd = mParsedAd;
    }

    public int getmCurrent() {
        return mCurrent;
    }

    /**
     * After this call mCurrentOld1 equals mCurrent, and mCurrentOld2 holds the previous argument.
     * For example, calls with 5 and then 7 leave current 7, Old1 7 and Old2 5. The voltage,
     * capacity, cycles and temperature setters follow the same pattern.
     */
    public void setmCurrent(int mCurrent) {
        mCurrentOld2 = mCurrentOld1;
        mCurrentOld1 = mCurrent;
        this.mCurrent = mCurrent;
    }

    public int getmVoltage() {
        return mVoltage;
    }

    public void setmVoltage(int mVoltage) {
        mVoltageOld2 = mVoltageOld1;
        mVoltageOld1 = mVoltage;
        this.mVoltage = mVoltage;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getmCapacity() {
        return mCapacity;
    }

    /**
     * handleMessage reads mCapacityOld1 and mCapacityOld2 to reject a capacity far from the last
     * two accepted values. A rejected value never reaches this setter, so the history does not
     * move.
     */
    public void setmCapacity(int mCapacity) {
        mCapacityOld2 = mCapacityOld1;
        mCapacityOld1 = mCapacity;

        this.mCapacity = mCapacity;
    }

    public int getmCycles() {
        return mCycles;
    }

    public void setmCycles(int mCycles) {
        mCyclesOld2 = mCyclesOld1;
        mCyclesOld1 = mCycles;
        this.mCycles = mCycles;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public int getmSoc() {
        return mSoc;
    }

    /**
     * This setter copies the field before overwriting it, so mSocOld1 is the previous soc and
     * mSocOld2 the one before that. Calls with 40, 41 and 42 leave soc 42, Old1 41 and Old2 40.
     */
    public void setmSoc(int mSoc) {
        mSocOld2 = mSocOld1;
        mSocOld1 = this.mSoc;
        this.mSoc = mSoc;
    }

    public int getmTemperature() {
        return mTemperature;
    }

    public void setmTemperature(int mTemperature) {
        mTemperatureOld2 = mTemperatureOld1;
        mTemperatureOld1 = mTemperature;
        this.mTemperature = mTemperature;
    }

    public int getmBatteryType() {
        return mBatteryType;
    }

    public void setmBatteryType(int mBatteryType) {
        this.mBatteryType = mBatteryType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getmGetInfoStatus() {
        return mGetInfoStatus;
    }

    public void setmGetInfoStatus(int mGetInfoStatus) {
        this.mGetInfoStatus = mGetInfoStatus;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeParcelable(mParsedAd, flags);
        dest.writeInt(mCurrent);
        dest.writeInt(mVoltage);
        dest.writeInt(mCapacity);
        dest.writeInt(mCycles);
        dest.writeInt(mStatus);
        dest.writeInt(mSoc);
        dest.writeInt(mTemperature);
        dest.writeInt(rssi);
        dest.writeInt(mBatteryType);
        dest.writeString(msg);
        dest.writeInt(mGetInfoStatus);
        dest.writeInt(afeStatus);
    }

    public int getmCapacityOld1() {
        return mCapacityOld1;
    }

    public int getmCapacityOld2() {
        return mCapacityOld2;
    }

    public int getmCurrentOld1() {
        return mCurrentOld1;
    }

    public int getmCurrentOld2() {
        return mCurrentOld2;
    }

    public int getmCyclesOld1() {
        return mCyclesOld1;
    }

    public int getmCyclesOld2() {
        return mCyclesOld2;
    }

    public int getmSocOld1() {
        return mSocOld1;
    }

    public int getmSocOld2() {
        return mSocOld2;
    }

    public int getmTemperatureOld1() {
        return mTemperatureOld1;
    }

    public int getmTemperatureOld2() {
        return mTemperatureOld2;
    }

    public int getmVoltageOld1() {
        return mVoltageOld1;
    }

    public int getmVoltageOld2() {
        return mVoltageOld2;
    }

    public int getAfeStatus() {
        return afeStatus;
    }

    public void setAfeStatus(int afeStatus) {
        this.afeStatus = afeStatus;
    }
}
