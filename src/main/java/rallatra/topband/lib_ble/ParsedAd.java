/*
 * Holds the values BLEManager.parseData decodes from an advertisement and lets them travel between
 * components in a Parcel.
 */
package rallatra.topband.lib_ble;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class ParsedAd implements Parcelable {
    public UUID uuids;
    public String localName;
    public short manufacturer;
    public byte flags;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This method and the Parcel constructor must handle the same fields in the same order:
        // UUID as Serializable, name, manufacturer widened to int, then flags.
        dest.writeSerializable(this.uuids);
        dest.writeString(this.localName);
        dest.writeInt(this.manufacturer);
        dest.writeByte(this.flags);
    }

    public ParsedAd() {
    }

    protected ParsedAd(Parcel in) {
        this.uuids = (UUID) in.readSerializable();
        this.localName = in.readString();
        // The int written from a short is narrowed back, so the original value survives the round
        // trip.
        this.manufacturer = (short) in.readInt();
        this.flags = in.readByte();
    }

    public static final Parcelable.Creator<ParsedAd> CREATOR = new Parcelable.Creator<ParsedAd>() {
        @Override
        public ParsedAd createFromParcel(Parcel source) {
            return new ParsedAd(source);
        }

        @Override
        public ParsedAd[] newArray(int size) {
            return new ParsedAd[size];
        }
    };
}
