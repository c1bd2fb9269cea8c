/*
 * Parcelable holder of a loader id and its tracker; only the id is written to the parcel, so an
 * instance read back from a parcel always has a null tracker.
 */
package com.velvovik.adapters.google.core

import android.os.Parcel
import android.os.Parcelable

internal class LoaderExtras(
    val id: Int,
    val tracker: AdTracker?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
    }

    companion object CREATOR : Parcelable.Creator<LoaderExtras> {
        override fun createFromParcel(parcel: Parcel): LoaderExtras {
            return LoaderExtras(parcel.readInt(), null)
        }

        override fun newArray(size: Int): Array<LoaderExtras?> {
            return arrayOfNulls(size)
        }
    }
}
