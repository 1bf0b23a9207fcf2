// Stand-in for the kokosoft in-app browser's DisplayOptions (inappbrowser.kokosoft.com), a Unity
// plug-in library that no registry serves. The game fills the real one from C#; this project only
// passes it through an intent to Helper.OpenInAppBrowser, so the stand-in is an empty Parcelable.
package inappbrowser.kokosoft.com;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayOptions implements Parcelable {
    public DisplayOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<DisplayOptions> CREATOR = new Creator<DisplayOptions>() {
        @Override
        public DisplayOptions createFromParcel(Parcel source) {
            return new DisplayOptions();
        }

        @Override
        public DisplayOptions[] newArray(int size) {
            return new DisplayOptions[size];
        }
    };
}
