/*
 * Drives the upload service end to end under Robolectric against an in-process EspServer. Each
 * test builds upload objects over random temporary files, runs one batch through
 * UploadExample.start, then checks what the server stored and logged and what the service
 * broadcast. A receiver registered before each test gathers the progress and finished broadcasts
 * into broadcasts, and the helpers treat the last one gathered as the batch summary holding the
 * upload table and the cancelled-submission maps. The server lives for the whole class, so its
 * stored uploads carry over between tests, and each test uses its own submission and upload ids.
 */
package com.jallabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esp.EspServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Covers the casts in outcomes and cancelledSubmissions, which read the serializable extras as raw
 * nested maps.
 */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class AwsUploadIntentServiceTest {
    /**
     * Just over 10 MiB: 10 × 1024 × 1024 = 10,485,760, plus 1001 gives 10,486,761 bytes, used for
     * the uploads that are checked for arriving in parts and for progress reported more than
     * twice.
     */
    private static final int OVER_10_MIB = 10 * 1024 * 1024 + 1001;
    private static EspServer esp;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every progress and finished broadcast of the current test, in the order sent; batch() reads
     * the last one and finished() scans them all.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void startEsp() throws IOException {
        // Port 0 lets the system pick a free port, and port() reads back the one that was bound so
        // the URL in esp.url points at it.
        esp = new EspServer(0);
        System.setProperty("esp.url", "http://127.0.0.1:" + esp.port() + "/esp/");
    }

    @AfterClass
    public static void stopEsp() {
        esp.stop();
    }

    @Before
    public void listen() {
        // One filter covers both actions, so their relative order is kept in the one list.
        IntentFilter filter = new IntentFilter(AwsUploadIntentService.UPLOAD_PROGRESS);
        filter.addAction(AwsUploadIntentService.UPLOAD_FINISHED);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void uploadsContributionsInPartsAndAfterReplace() throws IOException {
        File big = file(OVER_10_MIB);
        File small = file(5000);
        ContributionAwsUpload replaced = contribution("S1", "C2", small);
        replaced.shouldReplace = true;

        // One S1 batch: C1 is over 10 MiB, C2 is a small file sent after a replace, and C3 is a
        // zero-byte file.
        run("token", contribution("S1", "C1", big), replaced, contribution("S1", "C3", file(0)));

        assertStored(big, "contributions", "C1", "image/jpeg");
        assertStored(small, "contributions", "C2", "image/jpeg");
        // The server writes this line only when a replace request for C2 reached it.
        assertTrue(esp.log().contains("replaced contributions/C2"));
        assertEquals(Arrays.asList("C1", "C2"), ids(outcomes("S1", "successfulUploads"), AwsUploadIntentService.kContributionId));
        // An empty file has no part to send, and the server refuses to finalize none.
        assertEquals(Collections.singletonList("C3"), ids(outcomes("S1", "failedUploads"), AwsUploadIntentService.kContributionId));
        // A finished broadcast is expected for each upload, failed C3 included, in the order of
        // the batch.
        assertEquals(Arrays.asList("C1", "C2", "C3"), finished(AwsUploadIntentService.kContributionId));
    }

    @Test
    public void uploadsReleasesWithTheirMimeType() throws IOException {
        File track = file(3000);

        // R2 is empty, so, like C3 in the contribution test, it must end in failedUploads while R1
        // is stored.
        run("token", release("S2", "R1", track, "audio/mpeg"), release("S2", "R2", file(0), "audio/mpeg"));

        // A release is stored with the MIME type it was given, whereas contributions are checked
        // against image/jpeg.
        assertStored(track, "releases", "R1", "audio/mpeg");
        assertEquals(Collections.singletonList("R1"), ids(outcomes("S2", "successfulUploads"), AwsUploadIntentService.kReleaseId));
        assertEquals(Collections.singletonList("R2"), ids(outcomes("S2", "failedUploads"), AwsUploadIntentService.kReleaseId));
        assertEquals(Arrays.asList("R1", "R2"), finished(AwsUploadIntentService.kReleaseId));
    }

    @Test
    public void reportsProgressOverTheWholeFileThenTheBatch() throws IOException {
        run("token", release("S3", "R3", file(OVER_10_MIB), "application/zip"));

        float last = 0;
        int count = 0;
        // Only progress intents carry kProgressValue; each must name S3 and R3 and must not drop
        // below the value before it, so 0.4 followed by 0.3 fails.
        for (Intent progress : broadcasts) {
            if (progress.hasExtra(AwsUploadIntentService.kProgressValue)) {
                float value = progress.getFloatExtra(AwsUploadIntentService.kProgressValue, -1);
                assertTrue(value + " after " + last, value >= last);
                assertEquals("S3", progress.getStringExtra(AwsUploadIntentService.kSubmissionId));
                assertEquals("R3", progress.getStringExtra(AwsUploadIntentService.kReleaseId));
                last = value;
                count++;
            }
        }
        // The last value must be exactly 1.0, and with more than two reports the progress can't be
        // just one start value and one end value.
        assertEquals(1.0f, last, 0f);
        assertTrue(count > 2);
        Intent batch = batch();
        // The summary broadcast must report the batch as complete.
        assertTrue(batch.getBooleanExtra(AwsUploadIntentService.kUploadComplete, false));
        assertEquals(1, outcomes("S3", "successfulUploads").size());
        // With no cancel events, both groups must still be present in the summary as empty maps,
        // not null.
        assertEquals(Collections.emptyMap(), cancelledSubmissions("images"));
        assertEquals(Collections.emptyMap(), cancelledSubmissions("releases"));
    }

    @Test
    public void cancelsASubmissionsImageUploads() throws IOException {
        File photo = file(2000);
        ContributionAwsUpload flagged = contribution("S5", "C5", photo);
        flagged.cancelled = true;

        // The image cancel for S4 is posted before the batch is handled. It must stop contribution
        // C4 but not release R4 of the same submission, while C5 is stopped by its own flag.
        run("token", new Object[] {new CancelImageUploadsEvent(Collections.singletonMap("submissionId", "S4"))},
                contribution("S4", "C4", photo), flagged, release("S4", "R4", photo, "image/png"));

        assertCancelled("contributions", AwsUploadIntentService.kContributionId, "S4", "C4");
        assertCancelled("contributions", AwsUploadIntentService.kContributionId, "S5", "C5");
        assertStored(photo, "releases", "R4", "image/png");
        // Cancelled contributions still get one finished broadcast each, in batch order.
        assertEquals(Arrays.asList("C4", "C5"), finished(AwsUploadIntentService.kContributionId));
        // The images group maps each cancelled submission id to itself, and C5's flag adds no S5
        // entry.
        assertEquals(Collections.singletonMap("S4", "S4"), cancelledSubmissions("images"));
        assertEquals(Collections.emptyMap(), cancelledSubmissions("releases"));

        // A cancel that cuts the part being sent counts as cancelled; one for an image submission
        // that isn't running leaves the release being sent alone.
        broadcasts.clear();
        // C10's cancel is posted from its first progress broadcast, mid-upload. The S12 cancel
        // fires while R11 is sending and names a submission with no uploads in this batch.
        cancelOnProgress("C10", new CancelImageUploadsEvent(Collections.singletonMap("submissionId", "S10")));
        cancelOnProgress("R11", new CancelImageUploadsEvent(Collections.singletonMap("submissionId", "S12")));
        run("token", contribution("S10", "C10", photo), release("S11", "R11", photo, "image/png"));

        assertCancelled("contributions", AwsUploadIntentService.kContributionId, "S10", "C10");
        assertStored(photo, "releases", "R11", "image/png");
        // Each service stopped so far has left the event bus.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(CancelImageUploadsEvent.class));
    }

    @Test
    public void cancelsASubmissionsReleaseUploads() throws IOException {
        File track = file(2000);
        ReleaseUpload flagged = release("S7", "R7", track, "audio/mpeg");
        flagged.cancelled = true;

        // This mirrors the image case: the release cancel for S6 stops R6 but not contribution C6,
        // and R7 is stopped by its flag.
        run("token", new Object[] {new CancelReleaseUploadsEvent(Collections.singletonMap("submissionId", "S6"))},
                release("S6", "R6", track, "audio/mpeg"), flagged, contribution("S6", "C6", track));

        assertCancelled("releases", AwsUploadIntentService.kReleaseId, "S6", "R6");
        assertCancelled("releases", AwsUploadIntentService.kReleaseId, "S7", "R7");
        // C6 is stored as image/jpeg although its bytes come from the same track file as the
        // releases.
        assertStored(track, "contributions", "C6", "image/jpeg");
        assertEquals(Collections.singletonMap("S6", "S6"), cancelledSubmissions("releases"));
        assertEquals(Collections.emptyMap(), cancelledSubmissions("images"));

        broadcasts.clear();
        // R13 is cut by a cancel of its own submission during its first progress; the S15 cancel
        // arrives while C14 uploads and must leave it alone.
        cancelOnProgress("R13", new CancelReleaseUploadsEvent(Collections.singletonMap("submissionId", "S13")));
        cancelOnProgress("C14", new CancelReleaseUploadsEvent(Collections.singletonMap("submissionId", "S15")));
        run("token", release("S13", "R13", track, "audio/mpeg"), contribution("S14", "C14", track));

        assertCancelled("releases", AwsUploadIntentService.kReleaseId, "S13", "R13");
        assertStored(track, "contributions", "C14", "image/jpeg");
    }

    @Test
    public void recordsFailuresAndGoesOn() throws IOException {
        File photo = file(2000);

        // C8's Uri names a file that doesn't exist. It must fail and still get a finished
        // broadcast, and the release after it in the batch must still be stored.
        run("token", contribution("S8", "C8", new File(folder.getRoot(), "missing.jpg")), release("S8", "R8", photo, "image/jpeg"));

        assertEquals(Collections.singletonList("C8"), ids(outcomes("S8", "failedUploads"), AwsUploadIntentService.kContributionId));
        assertEquals(Collections.singletonList("C8"), finished(AwsUploadIntentService.kContributionId));
        assertStored(photo, "releases", "R8", "image/jpeg");

        // Cleared so that batch() and finished() see only the second run's broadcasts.
        broadcasts.clear();
        ContributionAwsUpload replaced = contribution("S9", "C9", photo);
        replaced.shouldReplace = true;
        // With an empty token, both uploads must land in failedUploads, C9's replace must not
        // reach the server's log, and nothing may be stored for R9.
        run("", replaced, release("S9", "R9", photo, "image/jpeg"));

        assertEquals(Collections.singletonList("C9"), ids(outcomes("S9", "failedUploads"), AwsUploadIntentService.kContributionId));
        assertEquals(Collections.singletonList("R9"), ids(outcomes("S9", "failedUploads"), AwsUploadIntentService.kReleaseId));
        assertFalse(esp.log().contains("replaced contributions/C9"));
        assertNull(esp.stored("releases", "R9"));
    }

    private void run(String token, Parcelable... uploads) {
        run(token, new Object[0], uploads);
    }

    private void run(String token, Object[] cancelEvents, Parcelable... uploads) {
        // The varargs are copied into an ArrayList because start passes the list to
        // putParcelableArrayListExtra, which takes ArrayList.
        UploadExample.start(token, new ArrayList<>(Arrays.asList(uploads)), cancelEvents);
    }

    // Posts the event from the first progress broadcast for this id, while its part's request is
    // still open.
    private void cancelOnProgress(String id, Object event) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            // Per receiver, so the event is posted once, on the first matching progress broadcast,
            // and not again on later ones for the same id.
            boolean posted;

            @Override
            public void onReceive(Context context, Intent intent) {
                // Either id extra can match, so one helper serves contribution and release
                // uploads.
                if (!posted && (id.equals(intent.getStringExtra(AwsUploadIntentService.kContributionId))
                        || id.equals(intent.getStringExtra(AwsUploadIntentService.kReleaseId)))) {
                    posted = true;
                    EventBus.getDefault().post(event);
                }
            }
        }, new IntentFilter(AwsUploadIntentService.UPLOAD_PROGRESS));
    }

    private File file(int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives the same bytes for a given size on every run; a size
        // of 0 gives an empty file.
        new Random(size).nextBytes(bytes);
        // Each call makes a new uniquely named file under the rule's folder, which is removed
        // after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private ContributionAwsUpload contribution(String submissionId, String contributionId, File file) {
        ContributionAwsUpload upload = new ContributionAwsUpload();
        upload.submissionId = submissionId;
        upload.contributionId = contributionId;
        upload.localUri = Uri.fromFile(file);
        return upload;
    }

    private ReleaseUpload release(String submissionId, String releaseId, File file, String mimeType) {
        ReleaseUpload upload = new ReleaseUpload();
        upload.submissionId = submissionId;
        upload.releaseId = releaseId;
        upload.localUri = Uri.fromFile(file);
        upload.mimeType = mimeType;
        return upload;
    }

    private void assertStored(File file, String kind, String id, String contentType) throws IOException {
        EspServer.Upload stored = esp.stored(kind, id);
        // A null from stored, meaning nothing was joined for that id, makes this line throw
        // NullPointerException and fail the test.
        assertArrayEquals(Files.readAllBytes(file.toPath()), stored.bytes());
        assertEquals(contentType, stored.contentType());
    }

    // Recorded as cancelled under its submission, and none of its bytes reached the server.
    private void assertCancelled(String kind, String idKey, String submissionId, String id) {
        // Only entries carrying idKey count, and the list must be exactly this one id, so any
        // other upload of the same kind cancelled under the submission fails the check.
        assertEquals(Collections.singletonList(id), ids(outcomes(submissionId, "cancelledUploads"), idKey));
        assertNull(esp.stored(kind, id));
    }

    // The batch's last broadcast, the one that carries the upload table.
    private Intent batch() {
        // With no broadcast at all, this throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private List<Map<String, String>> outcomes(String submissionId, String outcome) {
        // The table maps submission id to a map from outcome name (successfulUploads,
        // failedUploads or cancelledUploads) to a list of per-upload maps; a submission missing
        // from the table gives NullPointerException.
        Map<String, Map> table = (Map<String, Map>) batch().getSerializableExtra(AwsUploadIntentService.kUploadTable);
        return (List<Map<String, String>>) table.get(submissionId).get(outcome);
    }

    private Map<String, String> cancelledSubmissions(String group) {
        // group is "images" or "releases", and each maps the cancelled submission ids to
        // themselves.
        return ((Map<String, Map>) batch().getSerializableExtra(AwsUploadIntentService.kCancelledSubmissions)).get(group);
    }

    /**
     * Keeps, in list order, the value under key from each entry that has it, so release entries
     * drop out of a contribution query and the other way round.
     */
    private static List<String> ids(List<Map<String, String>> entries, String key) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> entry : entries) {
            if (entry.containsKey(key)) {
                ids.add(entry.get(key));
            }
        }
        return ids;
    }

    /**
     * Ids from UPLOAD_FINISHED intents that carry key, in broadcast order, so the expected lists
     * also fix the order in which uploads finished.
     */
    private List<String> finished(String key) {
        List<String> ids = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(AwsUploadIntentService.UPLOAD_FINISHED) && intent.hasExtra(key)) {
                ids.add(intent.getStringExtra(key));
            }
        }
        return ids;
    }
}
