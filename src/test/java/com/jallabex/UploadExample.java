/*
 * Turns the uploads and cancel system properties into ContributionAwsUpload and ReleaseUpload
 * objects and cancel events, prints every progress and finished broadcast, and hands all of them
 * to start. start, which the service test also calls, sends the intent through a Parcel so the
 * service gets uploads rebuilt by their CREATORs. It then creates the service and posts the cancel
 * events on the default EventBus before the intent is handled, so they reach only subscribers
 * present after create. Finally it handles the intent and destroys the service.
 */
package com.jallabex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: does the host's and the caller's part for one batch and prints every broadcast. With
 * the ESP API stand-in running (java stubs/esp/EspServer.java 8080):
 * mvn -q test -Dtest=UploadExample -Desp.url=http://127.0.0.1:8080/esp/ -Dtoken=TOKEN
 *   -Duploads=contribution:S1:C1:photo.jpg:replace,release:S2:R1:track.mp3:audio/mpeg
 *   [-Dcancel=images:S1,releases:S2]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    @Test
    public void run() {
        ArrayList<Parcelable> uploads = new ArrayList<>();
        // An unset property gives "", which splits to one empty item that matches neither kind and
        // is skipped. For "contribution:S1:C1:photo.jpg:replace", f holds five fields and
        // shouldReplace is set; for a release the fifth field is the MIME type and must be
        // present, or f[4] throws ArrayIndexOutOfBoundsException.
        for (String item : System.getProperty("uploads", "").split(",")) {
            String[] f = item.split(":");
            if (f[0].equals("contribution")) {
                ContributionAwsUpload upload = new ContributionAwsUpload();
                upload.submissionId = f[1];
                upload.contributionId = f[2];
                upload.localUri = Uri.fromFile(new File(f[3]));
                upload.shouldReplace = f.length > 4 && f[4].equals("replace");
                uploads.add(upload);
            } else if (f[0].equals("release")) {
                ReleaseUpload upload = new ReleaseUpload();
                upload.submissionId = f[1];
                upload.releaseId = f[2];
                upload.localUri = Uri.fromFile(new File(f[3]));
                upload.mimeType = f[4];
                uploads.add(upload);
            }
        }
        List<Object> cancels = new ArrayList<>();
        // "images:S1" gives a CancelImageUploadsEvent for S1 and "releases:S2" a
        // CancelReleaseUploadsEvent; as above, an unset property yields one empty item that is
        // skipped.
        for (String cancel : System.getProperty("cancel", "").split(",")) {
            String[] f = cancel.split(":");
            if (f[0].equals("images")) {
                cancels.add(new CancelImageUploadsEvent(Collections.singletonMap("submissionId", f[1])));
            } else if (f[0].equals("releases")) {
                cancels.add(new CancelReleaseUploadsEvent(Collections.singletonMap("submissionId", f[1])));
            }
        }
        IntentFilter filter = new IntentFilter(AwsUploadIntentService.UPLOAD_PROGRESS);
        filter.addAction(AwsUploadIntentService.UPLOAD_FINISHED);
        // Registered before start so the broadcasts sent while the intent is handled are printed
        // with all their extras.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, filter);
        start(System.getProperty("token", ""), uploads, cancels.toArray());
    }

    /**
     * Hands the intent through a Parcel as Android does for a service, posts the cancel events, runs
     * it, then stops it as Android does once its one intent is handled.
     */
    static void start(String token, ArrayList<Parcelable> uploads, Object... cancelEvents) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AwsUploadIntentService.class);
        intent.putExtra(AwsUploadIntentService.kToken, token);
        intent.putParcelableArrayListExtra(AwsUploadIntentService.kUploads, uploads);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must begin where writing began; without the rewind, createFromParcel would read
        // from the end of the written data.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The copy in delivered is already built, so the parcel can go back to the pool.
        parcel.recycle();
        IntentServiceController<AwsUploadIntentService> service =
                Robolectric.buildIntentService(AwsUploadIntentService.class, delivered).create();
        for (Object event : cancelEvents) {
            EventBus.getDefault().post(event);
        }
        // handleIntent passes delivered to the service on this thread, so start returns only after
        // the whole batch; destroy then ends the service.
        service.handleIntent().destroy();
    }
}
