/*
 * Parcelable with no state: writeToParcel writes nothing and CREATOR reads nothing, returning a
 * fresh empty instance. The private constructor leaves CREATOR as the only way to get one from
 * outside.
 */
package com.eldevan.quotes.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

public final class AudioItem implements Parcelable {
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator() {
    @Override public final Object createFromParcel(Parcel source) {
      return new AudioItem();
    }

    @Override public final Object[] newArray(int size) {
      return new AudioItem[size];
    }
  };

  private AudioItem() { }

  @Override public final int describeContents() {
    return 0;
  }

  @Override public final void writeToParcel(Parcel dest, int flags) { }
}
