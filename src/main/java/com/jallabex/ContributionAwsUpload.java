/*
 * Carries one contribution image from the caller to the upload service: the submission and
 * contribution ids, the local file's Uri, and the cancelled and shouldReplace flags. writeToParcel
 * and the Parcel constructor must handle the five fields in the same order, with the booleans sent
 * as ints (1 for true, 0 for false). A field added to one of them must be added to the other at
 * the same position, or every later field is read from the wrong bytes.
 */
package com.jallabex;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contribution image to upload. It travels in the service intent's "uploads" list, so it is
 * parcelled on the way to the service.
 */
public class ContributionAwsUpload implements Parcelable {
    public String submissionId;
    public String contributionId;
    public Uri localUri;
    public boolean cancelled;
    public boolean shouldReplace;

    public ContributionAwsUpload() {
    }

    protected ContributionAwsUpload(Parcel in) {
        submissionId = in.readString();
        contributionId = in.readString();
        localUri = in.readParcelable(Uri.class.getClassLoader());
        cancelled = in.readInt() != 0;
        shouldReplace = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(submissionId);
        dest.writeString(contributionId);
        dest.writeParcelable(localUri, flags);
        dest.writeInt(cancelled ? 1 : 0);
        dest.writeInt(shouldReplace ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContributionAwsUpload> CREATOR = new Creator<ContributionAwsUpload>() {
        @Override
        public ContributionAwsUpload createFromParcel(Parcel in) {
            return new ContributionAwsUpload(in);
        }

        @Override
        public ContributionAwsUpload[] newArray(int size) {
            return new ContributionAwsUpload[size];
        }
    };
}
