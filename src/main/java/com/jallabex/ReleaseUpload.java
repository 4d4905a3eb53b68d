package com.jallabex;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One release file to upload, sent with its own MIME type. It travels in the service intent's
 * "uploads" list, so it is parcelled on the way to the service.
 */
public class ReleaseUpload implements Parcelable {
    public String submissionId;
    public String releaseId;
    public Uri localUri;
    public String mimeType;
    public boolean cancelled;

    public ReleaseUpload() {
    }

    protected ReleaseUpload(Parcel in) {
        submissionId = in.readString();
        releaseId = in.readString();
        localUri = in.readParcelable(Uri.class.getClassLoader());
        mimeType = in.readString();
        cancelled = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(submissionId);
        dest.writeString(releaseId);
        dest.writeParcelable(localUri, flags);
        dest.writeString(mimeType);
        dest.writeInt(cancelled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReleaseUpload> CREATOR = new Creator<ReleaseUpload>() {
        @Override
        public ReleaseUpload createFromParcel(Parcel in) {
            return new ReleaseUpload(in);
        }

        @Override
        public ReleaseUpload[] newArray(int size) {
            return new ReleaseUpload[size];
        }
    };
}
