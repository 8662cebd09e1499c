/*
 * Stand-in for the host's plugin SDK: what the host knows of a loaded plugin.
 */
package meri.pluginsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class IPiInfo implements Parcelable {
    public int id;
    public int version;

    public IPiInfo(int id, int version) {
        this.id = id;
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(version);
    }

    public static final Creator<IPiInfo> CREATOR = new Creator<IPiInfo>() {
        public IPiInfo createFromParcel(Parcel in) {
            return new IPiInfo(in.readInt(), in.readInt());
        }

        public IPiInfo[] newArray(int size) {
            return new IPiInfo[size];
        }
    };
}
