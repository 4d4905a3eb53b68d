/*
 * Uploads queued files to an ingestion API in parts and reports the outcomes by local broadcast.
 * onHandleIntent takes the parcelled list of uploads one at a time and sends each contribution or
 * release to its upload method. That method reads the file in parts, asks the API to authorize
 * each part, PUTs the part to the returned URL, and then sends the collected etags back to the
 * API. Each outcome is recorded in uploadTable by one of six recorder methods, which also
 * broadcast UPLOAD_FINISHED, and one UPLOAD_PROGRESS summary follows the whole list. Cancel events
 * from EventBus add submission ids to two sets that the upload methods poll between network steps,
 * and they may cut the calls in flight, while the custom request body shares the byte counters to
 * report progress within a file.
 */
package com.jallabex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.common.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The unchecked warnings come from the raw Map and ArrayList casts used when reading and filling
 * uploadTable.
 */
@SuppressWarnings(value={"unchecked"})
public class AwsUploadIntentService extends IntentService {
    // Passed to the IntentService constructor, which uses it to name the worker thread, and also
    // forms the broadcast action names below.
    public static final String kServiceName = "AwsUploadIntentService";
    // One action carries both the per-file progress updates sent while a part body is written and
    // the single summary sent at the end of onHandleIntent; receivers tell them apart by the
    // kUploadComplete extra, which only the summary sets.
    public static final String UPLOAD_PROGRESS = "com.jallabex." + kServiceName;
    // Sent once for each contribution or release upload that ends, whether it succeeded, failed or
    // was cancelled; it carries only the ids, so the outcome can be read only from the uploadTable
    // in the final summary.
    public static final String UPLOAD_FINISHED = UPLOAD_PROGRESS + ".uploadFinished";
    public static final String kProgressValue = "progressValue";
    public static final String kCurrentUploadNumber = "currentUploadNumber";
    public static final String kCurrentUpload = "currentUpload";
    public static final String kContributionId = "contributionId";
    public static final String kSubmissionId = "submissionId";
    public static final String kUploadTable = "uploadTable";
    public static final String kUploadComplete = "uploadComplete";
    public static final String kCancelledSubmissions = "cancelledSubmissions";
    // Every request built in this class carries this tag, and the cancel handlers cancel each
    // queued or running call whose tag equals it, so all calls on mHttpClient are cut at once, not
    // only those of the cancelled upload.
    public static final String kCancelTag = "cancel";
    public static final String kReleaseId = "releaseId";
    public static final String kFailedIds = "failedIds";
    public static final String kRelease = "release";
    public static final String kToken = "token";
    public static final String kUploads = "uploads";

    public static final String kESPSandboxUrl = "https://api.esp.example:443/esp-sandbox/";
    public static final String kESPSandboxKey = "YOUR_ESP_SANDBOX_API_KEY";
    // Base for every API call; the system property esp.url replaces the default, and since paths
    // such as ingestion/v1/... are appended directly, any value given must end with a slash.
    public static final String kESPProdUrl = System.getProperty("esp.url", "https://api.esp.example:443/esp/");
    // Sent as the Api-Key header on the authorize, replace and completion calls, but not on the
    // part PUTs, which carry only the headers the authorize call returns.
    public static final String kESPProdKey = "YOUR_ESP_PROD_API_KEY";
    ArrayList<String> failedUploadIds;
    // Keyed by submission id; each value is a map whose keys failedUploads, successfulUploads and
    // cancelledUploads are created only when that outcome first happens, each holding a list of
    // small id maps. It goes out whole in the final broadcast and is then replaced with an empty
    // map.
    HashMap<String, Map> uploadTable;
    // Submission ids named by cancel events, one set per upload kind; onHandleIntent checks them
    // before starting each upload and the upload methods check them between network steps. They
    // are emptied at the end of each intent, so a cancel recorded during one intent does not carry
    // over to the next.
    HashSet<String> canceledImageSubmissionIds;
    HashSet<String> canceledReleaseSubmissionIds;
    // Taken from each intent and appended to the Authorization header with String.concat, which
    // throws on null, so a missing token extra makes each started upload throw when its first API
    // request is built, and onHandleIntent records it as failed or cancelled.
    String token;
    boolean fileUploadCancelled;
    // Upper bound on one part: 10 * 1024 * 1024 = 10,485,760 bytes.
    final int MAX_CHUNK_SIZE = 10 * 1024 * 1024;
    // Byte count at the last progress broadcast; reset together with uploadedBytes at the start of
    // each upload method.
    long lastUploadedBytesNotification = 0;
    // Bytes written so far across all parts of the current file, added to by the request body as
    // OkHttp writes it.
    long uploadedBytes;
    // The upload being sent, set at the start of each upload method and read by the request body
    // and the cancel handlers; it keeps its value after that upload ends and is cleared only after
    // the final broadcast.
    Object currentUpload;
    int currentUploadNumber;
    // Size estimate of the current file from InputStream.available(); it sets the part sizes and
    // is the denominator of every progress value.
    int currentUploadSize;
    // One client serves every call, so its dispatcher lists all in-flight calls when a cancel
    // arrives.
    OkHttpClient mHttpClient;

    public AwsUploadIntentService() {
        super(kServiceName);
        failedUploadIds = new ArrayList<>();
        uploadTable = new HashMap<>();
        canceledReleaseSubmissionIds = new HashSet<>();
        canceledImageSubmissionIds = new HashSet<>();
        fileUploadCancelled = false;
        // Registering here lets cancel events reach the instance as soon as it exists, before any
        // intent is handled.
        EventBus.getDefault().register(this);
        mHttpClient = new OkHttpClient();
    }

    @Override
    public void finalize() {
        // onDestroy normally unregisters first, so the check skips a second unregister.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // EventBus holds the instance, so finalize never runs while it is registered.
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Handles one batch: sends each upload in order, records each outcome in uploadTable, then
    // sends one summary broadcast and clears all per-batch state.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is uploaded and no summary is broadcast for a null intent.
        if (null == intent) return;

        token = intent.getStringExtra(kToken);
        ArrayList<Parcelable> uploads = intent.getParcelableArrayListExtra(kUploads);

        // Restarted per intent and raised just before an upload method runs, so it counts only the
        // uploads actually attempted, not those skipped as cancelled.
        currentUploadNumber = 0;

        // Entries that are neither ContributionAwsUpload nor ReleaseUpload match no branch and are
        // skipped without any record or broadcast.
        for (Parcelable upload : uploads) {
            try {
                if (upload instanceof ContributionAwsUpload) {
                    // This local hides the field of the same name; the field is set only inside
                    // the upload methods, so an upload skipped as cancelled never becomes the
                    // current upload.
                    ContributionAwsUpload currentUpload = (ContributionAwsUpload) upload;
                    // An upload is skipped when its submission was cancelled by an event earlier
                    // in this batch or when it arrived already marked cancelled; both cases are
                    // recorded as cancels, not failures.
                    if (canceledImageSubmissionIds.contains(currentUpload.submissionId) || currentUpload.cancelled) {
                        uploadCancelled(currentUpload);
                    } else {
                        currentUploadNumber++;
                        // The contribution id is passed separately and used for every URL in the
                        // call; here it always equals upload.contributionId.
                        uploadContributionsToAws(currentUpload, currentUpload.contributionId);
                    }
                } else if (upload instanceof ReleaseUpload) {
                    ReleaseUpload currentUpload = (ReleaseUpload) upload;
                    if (canceledReleaseSubmissionIds.contains(currentUpload.submissionId) || currentUpload.cancelled) {
                        releaseUploadCancelled(currentUpload);
                    } else {
                        currentUploadNumber++;
                        uploadReleaseToAws(currentUpload);
                    }
                }
            } catch (Exception e) {
                // A cancel that cuts a running call makes execute() throw, and is still recorded as
                // a cancel.
                if (upload instanceof ContributionAwsUpload) {
                    ContributionAwsUpload contributionUpload = (ContributionAwsUpload) upload;
                    if (canceledImageSubmissionIds.contains(contributionUpload.submissionId)) {
                        uploadCancelled(contributionUpload);
                    } else {
                        uploadFailed(contributionUpload);
                    }
                } else if (upload instanceof ReleaseUpload) {
                    ReleaseUpload releaseUpload = (ReleaseUpload) upload;
                    if (canceledReleaseSubmissionIds.contains(releaseUpload.submissionId)) {
                        releaseUploadCancelled(releaseUpload);
                    } else {
                        releaseUploadFailed(releaseUpload);
                    }
                }
            }
        }

        // Cancelled ids are turned into id-to-id maps under the keys images and releases, so the
        // summary carries one map of maps instead of the two sets.
        HashMap<String, Map> canceledSubmissions = new HashMap<>();
        HashMap<String, String> canceledImageSubmissions = new HashMap<>();
        HashMap<String, String> canceledReleaseSubmissions = new HashMap<>();
        for(String submissionId : canceledImageSubmissionIds) {
            canceledImageSubmissions.put(submissionId, submissionId);
        }
        for (String submissionId: canceledReleaseSubmissionIds) {
            canceledReleaseSubmissions.put(submissionId, submissionId);
        }
        canceledSubmissions.put("images", canceledImageSubmissions);
        canceledSubmissions.put("releases", canceledReleaseSubmissions);
        Intent finishIntent = new Intent(UPLOAD_PROGRESS);
        // The table goes out as a Serializable extra and holds one entry per submission that had
        // any upload end in this batch.
        finishIntent.putExtra(kUploadTable, uploadTable);
        finishIntent.putExtra(kUploadComplete, true);
        finishIntent.putExtra(kCancelledSubmissions, canceledSubmissions);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(finishIntent);

        //remove all data in memory once upload is complete
        currentUpload = null;
        // New objects are assigned rather than cleared, so the next intent starts with no results
        // and no cancelled ids while the map handed to this broadcast is left as it was when sent.
        uploadTable = new HashMap<>();
        canceledReleaseSubmissionIds = new HashSet<>();
        canceledImageSubmissionIds = new HashSet<>();
    }

    // Sends one release file in parts and then completes it; each return goes through exactly one
    // of the release recorder methods, while exceptions propagate to onHandleIntent, which records
    // them.
    public void uploadReleaseToAws(ReleaseUpload upload) throws Exception {
        currentUpload = upload;
        // openInputStream throws if the URI cannot be opened, which reaches onHandleIntent; the
        // null check covers a provider that returns no stream.
        InputStream inputStream = getContentResolver().openInputStream(upload.localUri);
        if (null == inputStream) {
            releaseUploadFailed(upload);
            return;
        }

        boolean chunkedUpload = false;
        // available() is taken as the file size; the part count, buffer size and progress fraction
        // all follow from it, while the loop itself reads until the stream gives no more bytes.
        currentUploadSize = inputStream.available();
        // For example, 26,214,400 bytes divided by the 10,485,760-byte limit is 2.5, which rounds
        // up to 3 parts; a file of 10 MiB or less gives 1, and an empty one gives 0.
        int chunkCount = (int) Math.ceil(currentUploadSize / (double) MAX_CHUNK_SIZE);
        if (chunkCount > 1) {
            chunkedUpload = true;
        }

        byte[] buffer;
        if (chunkedUpload) {
            // Spreading the size evenly keeps the parts near equal: 26,214,400 / 3 rounds up to
            // 8,738,134 bytes per buffer, never more than MAX_CHUNK_SIZE.
            int chunkSize = (int) Math.ceil(currentUploadSize / (double) chunkCount);
            buffer = new byte[chunkSize];
        } else {
            // With one part the buffer fits the whole estimated file, so a single read usually
            // sends it all; a shorter read still sends a part and the loop reads again, so the
            // real part count follows the reads, not chunkCount.
            buffer = new byte[currentUploadSize];
        }

        // MediaType.parse gives null for a string it cannot parse; the part PUT also sets
        // content-type from mimeType directly.
        MediaType contentType = MediaType.parse(upload.mimeType);
        // One digest object serves every part; reset clears it before each part is hashed.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Response response;
        Request request;
        String partNumberStr;
        String encryptedPayloadStr;
        // Etags are kept in part order, so the etag of part n sits at index n - 1 in the
        // completion body.
        ArrayList<String> etags = new ArrayList<>();
        int partNumber = 0;
        int readCount;
        // Both counters restart per file, so progress from an earlier upload in the batch does not
        // leak into this one.
        uploadedBytes = 0;
        lastUploadedBytesNotification = 0;
        // An empty file gives an empty buffer, and reading into it returns 0, not -1.
        while ((readCount = inputStream.read(buffer)) > 0) {
            // a short read leaves stale bytes at the end of the buffer
            byte[] chunk = readCount < buffer.length ? Arrays.copyOf(buffer, readCount) : buffer;
            digest.reset();
            digest.update(chunk);
            // The part's SHA-256, in hex, goes to the authorize call as encrypted_payload.
            encryptedPayloadStr = Hex.encodeHex(digest.digest(), false);
            // Part numbers start at 1 and rise by one per read.
            partNumberStr = String.valueOf(++partNumber);
            // A cancel is honoured before any request for the part goes out.
            if (canceledReleaseSubmissionIds.contains(upload.submissionId)) {
                releaseUploadCancelled(upload);
                return;
            }

            // The authorize call returns the headers and upload_url needed to PUT this part.
            request = new Request.Builder()
                    .url(kESPProdUrl
                            .concat("ingestion/v1/releases/")
                            .concat(upload.releaseId)
                            .concat("/authorize_chunk?part_number=")
                            .concat(partNumberStr)
                            .concat("&encrypted_payload=")
                            .concat(encryptedPayloadStr)
                    )
                    .tag(kCancelTag)
                    .get()
                    .addHeader("Api-Key", kESPProdKey)
                    .addHeader("Authorization", "Token token=".concat(token))
                    .build();

            // execute() blocks the worker thread; when a cancel event cuts the call it throws
            // instead of returning.
            response = mHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                releaseUploadFailed(upload);
                return;
            }

            // Checked again after each network step, so a cancel that lands between calls, without
            // cutting one, still stops the upload.
            if (canceledReleaseSubmissionIds.contains(upload.submissionId)) {
                releaseUploadCancelled(upload);
                return;
            }

            // The body is read fully as a string; text that is not a JSON object is recorded as a
            // failure here.
            String jsonString = response.body().string();
            JSONObject jsonResponseObject = null;
            try {
                jsonResponseObject = new JSONObject(jsonString);
            } catch (Exception e) {
                releaseUploadFailed(upload);
                return;
            }

            // A response without headers, or later without upload_url, throws JSONException, which
            // onHandleIntent records as a failure, or as a cancel if one arrived meanwhile.
            JSONObject headers = jsonResponseObject.getJSONObject("headers");

            RequestBody fileBody = createCustomRequestBodyForAwsUpload(contentType, chunk);

            // Each of the three headers is looked up in its capitalised spelling first, then all
            // lower case. If both are missing the name stays empty, and OkHttp rejects an empty
            // header name with an exception when the request is built.
            String authorization = "";
            String authorizationHeaderKey = "";
            String sha256Key = "";
            String sha256Value = "";
            String dateHeaderKey = "";
            String dateHeaderKeyValue = "";
            if (headers.has("X-Amz-Content-Sha256")) {
                sha256Key = "X-Amz-Content-Sha256";
                sha256Value = headers.getString(sha256Key);
            }
            else if(headers.has("x-amz-content-sha256")) {
                sha256Key = "x-amz-content-sha256";
                sha256Value = headers.getString(sha256Key);
            }

            if (headers.has("X-Amz-Date")) {
                dateHeaderKey = "X-Amz-Date";
                dateHeaderKeyValue = headers.getString(dateHeaderKey);
            }
            else if(headers.has("x-amz-date")) {
                dateHeaderKey = "x-amz-date";
                dateHeaderKeyValue = headers.getString(dateHeaderKey);
            }

            if (headers.has("Authorization")) {
                authorizationHeaderKey = "Authorization";
                authorization = headers.getString(authorizationHeaderKey);
            }
            else if (headers.has("authorization")) {
                authorizationHeaderKey = "authorization";
                authorization = headers.getString(authorizationHeaderKey);
            }

            // The part PUT goes straight to upload_url and carries only the returned headers and
            // content-type, not the API key or token.
            request = new Request.Builder()
                    .url(jsonResponseObject.getString("upload_url"))
                    .tag(kCancelTag)
                    .put(fileBody)
                    .addHeader(sha256Key, sha256Value)
                    .addHeader(dateHeaderKey, dateHeaderKeyValue)
                    .addHeader(authorizationHeaderKey, authorization)
                    .addHeader("content-type", upload.mimeType)
                    .build();

            response = mHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                releaseUploadFailed(upload);
                return;
            }

            if (canceledReleaseSubmissionIds.contains(upload.submissionId)) {
                releaseUploadCancelled(upload);
                return;
            }

            // OkHttp matches header names case-insensitively, so ETag and etag both match; without
            // an etag the part cannot be listed for completion, so the upload fails.
            String etag = response.header("etag");

            if (etag == null) {
                releaseUploadFailed(upload);
                return;
            }

            etags.add(etag);
        }

        // This check catches a cancel that arrived during the last part's PUT without cutting it;
        // an empty file reaches here with no parts and an empty etag list.
        if (canceledReleaseSubmissionIds.contains(upload.submissionId)) {
            releaseUploadCancelled(upload);
            return;
        }

        // Only the etag list is read back from the EtagsObject; the body is a JSON object with id
        // set to the release id and etags as an array, such as {"id":"r1","etags":["e1","e2"]}.
        EtagsObject etagsObject = new EtagsObject(upload.releaseId, etags);
        HashMap<String, Object> etagsObjectMap = new HashMap<>();
        etagsObjectMap.put("id", upload.releaseId);
        etagsObjectMap.put("etags", etagsObject.etags);
        JSONObject etagsObjectJson = new JSONObject(etagsObjectMap);
        RequestBody etagsRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), etagsObjectJson.toString());

        request = new Request.Builder()
                .url(kESPProdUrl
                        .concat("ingestion/v1/releases/")
                        .concat(upload.releaseId))
                .tag(kCancelTag)
                .put(etagsRequestBody)
                .addHeader("Api-Key", kESPProdKey)
                .addHeader("Authorization", "Token token=".concat(token))
                .build();

        response = mHttpClient.newCall(request).execute();

        // The cancel check comes before the status check, so a cancel during the completion call
        // is recorded as a cancel even if the server answered with success.
        if (canceledReleaseSubmissionIds.contains(upload.submissionId)) {
            releaseUploadCancelled(upload);
            return;
        }

        if(!response.isSuccessful()) {
            releaseUploadFailed(upload);
            return;
        }

        releaseUploadSucceeded(upload);
    }

    // Sends one contribution image the same way as a release, with an optional replace call first,
    // a fixed image/jpeg type and raster_file=false on each authorize call; each return records
    // exactly one outcome through a contribution recorder, while exceptions reach onHandleIntent.
    public void uploadContributionsToAws(ContributionAwsUpload upload, String contributionId) throws Exception {
        currentUpload = upload;

        // When the upload replaces an existing contribution, an empty PUT to its replace endpoint
        // must succeed before the file is opened; a failure there ends the upload with no parts
        // sent.
        if (upload.shouldReplace) {
            Request replaceRequest = new Request.Builder()
                    .url(kESPProdUrl
                            .concat("ingestion/v1/contributions/")
                            .concat(contributionId)
                            .concat("/replace")
                    )
                    .tag(kCancelTag)
                    .put(RequestBody.create(null, new byte[0]))
                    .addHeader("Api-Key", kESPProdKey)
                    .addHeader("Authorization", "Token token=".concat(token))
                    .build();

            Response replaceResponse = mHttpClient.newCall(replaceRequest).execute();

            if (!replaceResponse.isSuccessful()) {
                uploadFailed(upload);
                return;
            }
        }
        // The stream is opened only after the replace call, if any, has succeeded.
        InputStream inputStream = getContentResolver().openInputStream(upload.localUri);

        if (null == inputStream) {
            uploadFailed(upload);
            return;
        }

        boolean chunkedUpload = false;
        // Part sizing matches the release path: a 5,000,000-byte image gives one part with a
        // buffer of that size.
        currentUploadSize = inputStream.available();
        int chunkCount = (int) Math.ceil(currentUploadSize / (double) MAX_CHUNK_SIZE);
        if (chunkCount > 1) {
            chunkedUpload = true;
        }

        byte[] buffer;
        if (chunkedUpload) {
            int chunkSize = (int) Math.ceil(currentUploadSize / (double) chunkCount);
            buffer = new byte[chunkSize];
        } else {
            buffer = new byte[currentUploadSize];
        }

        // Every contribution part is sent as image/jpeg, whatever the file holds.
        MediaType contentType = MediaType.parse("image/jpeg");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Response response;
        Request request;
        String partNumberStr;
        String encryptedPayloadStr;
        ArrayList<String> etags = new ArrayList<>();
        int partNumber = 0;
        int readCount;
        uploadedBytes = 0;
        lastUploadedBytesNotification = 0;
        // An empty file gives an empty buffer, and reading into it returns 0, not -1.
        while ((readCount = inputStream.read(buffer)) > 0) {
            // a short read leaves stale bytes at the end of the buffer
            byte[] chunk = readCount < buffer.length ? Arrays.copyOf(buffer, readCount) : buffer;
            digest.reset();
            digest.update(chunk);
            encryptedPayloadStr = Hex.encodeHex(digest.digest(), false);
            partNumberStr = String.valueOf(++partNumber);

            if (canceledImageSubmissionIds.contains(upload.submissionId)) {
                uploadCancelled(upload);
                return;
            }

            // Same authorize call as for releases, under the contributions path and with
            // raster_file=false added.
            request = new Request.Builder()
                    .url(kESPProdUrl
                            .concat("ingestion/v1/contributions/")
                            .concat(contributionId)
                            .concat("/authorize_chunk?part_number=")
                            .concat(partNumberStr)
                            .concat("&encrypted_payload=")
                            .concat(encryptedPayloadStr)
                            .concat("&raster_file=false")
                    )
                    .tag(kCancelTag)
                    .get()
                    .addHeader("Api-Key", kESPProdKey)
                    .addHeader("Authorization", "Token token=".concat(token))
                    .build();

            response = mHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                uploadFailed(upload);
                return;
            }

            if (canceledImageSubmissionIds.contains(upload.submissionId)) {
                uploadCancelled(upload);
                return;
            }


            String jsonString = response.body().string();
            JSONObject jsonResponseObject = null;
            try {
                jsonResponseObject = new JSONObject(jsonString);
            } catch (Exception e) {
                uploadFailed(upload);
                return;
            }

            JSONObject headers = jsonResponseObject.getJSONObject("headers");

            String authorization = "";
            String authorizationHeaderKey = "";
            String sha256Key = "";
            String sha256Value = "";
            String dateHeaderKey = "";
            String dateHeaderKeyValue = "";
            if (headers.has("X-Amz-Content-Sha256")) {
                sha256Key = "X-Amz-Content-Sha256";
                sha256Value = headers.getString(sha256Key);
            }
            else if(headers.has("x-amz-content-sha256")) {
                sha256Key = "x-amz-content-sha256";
                sha256Value = headers.getString(sha256Key);
            }

            if (headers.has("X-Amz-Date")) {
                dateHeaderKey = "X-Amz-Date";
                dateHeaderKeyValue = headers.getString(dateHeaderKey);
            }
            else if(headers.has("x-amz-date")) {
                dateHeaderKey = "x-amz-date";
                dateHeaderKeyValue = headers.getString(dateHeaderKey);
            }

            if (headers.has("Authorization")) {
                authorizationHeaderKey = "Authorization";
                authorization = headers.getString(authorizationHeaderKey);
            }
            else if (headers.has("authorization")) {
                authorizationHeaderKey = "authorization";
                authorization = headers.getString(authorizationHeaderKey);
            }

            RequestBody fileBody = createCustomRequestBodyForAwsUpload(contentType, chunk);

            request = new Request.Builder()
                    .url(jsonResponseObject.getString("upload_url"))
                    .tag(kCancelTag)
                    .put(fileBody)
                    .addHeader(sha256Key, sha256Value)
                    .addHeader(dateHeaderKey, dateHeaderKeyValue)
                    .addHeader(authorizationHeaderKey, authorization)
                    .addHeader("content-type", "image/jpeg")
                    .build();

            response = mHttpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                uploadFailed(upload);
                return;
            }

            if (canceledImageSubmissionIds.contains(upload.submissionId)) {
                uploadCancelled(upload);
                return;
            }

            String etag = response.header("etag");

            if (etag == null) {
                uploadFailed(upload);
                return;
            }

            etags.add(etag);
        }

        if (canceledImageSubmissionIds.contains(upload.submissionId)) {
            uploadCancelled(upload);
            return;
        }

        // The EtagsObject gets upload.contributionId while the URL and the id field use the
        // parameter; onHandleIntent passes the same value for both.
        EtagsObject etagsObject = new EtagsObject(upload.contributionId, etags);
        HashMap<String, Object> etagsObjectMap = new HashMap<>();
        etagsObjectMap.put("id", contributionId);
        etagsObjectMap.put("etags", etagsObject.etags);
        JSONObject etagsObjectJson = new JSONObject(etagsObjectMap);
        RequestBody etagsRequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), etagsObjectJson.toString());

        request = new Request.Builder()
                .url(kESPProdUrl
                        .concat("ingestion/v1/contributions/")
                        .concat(contributionId))
                .tag(kCancelTag)
                .put(etagsRequestBody)
                .addHeader("Api-Key", kESPProdKey)
                .addHeader("Authorization", "Token token=".concat(token))
                .build();

        response = mHttpClient.newCall(request).execute();

        // As with releases, a cancel during completion wins over the response status.
        if (canceledImageSubmissionIds.contains(upload.submissionId)) {
            uploadCancelled(upload);
            return;
        }

        if(!response.isSuccessful()) {
            uploadFailed(upload);
            return;
        }

        uploadSucceeded(upload);
    }

    // Wraps one part's bytes in a request body that reports progress as OkHttp writes it; it reads
    // currentUpload, uploadedBytes and currentUploadSize from the service at write time, so it
    // must be written while that upload is still current.
    public RequestBody createCustomRequestBodyForAwsUpload(final MediaType contentType, final byte[] bytes) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // An exact length lets OkHttp send a Content-Length header instead of chunked
                // encoding.
                return bytes.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The submission id is looked up when writing starts and stays an empty string if
                // currentUpload is of neither upload type.
                String submissionId = "";
                if (currentUpload instanceof ContributionAwsUpload) {
                    submissionId = ((ContributionAwsUpload) currentUpload).submissionId;
                } else if (currentUpload instanceof ReleaseUpload) {
                    submissionId = ((ReleaseUpload) currentUpload).submissionId;
                }
                Source source = null;
                try {
                    source = Okio.source(new ByteArrayInputStream(bytes));
                    Buffer buf = new Buffer();
                    // Bytes are copied in reads of up to 2048, and each read is written to the
                    // sink at once, so buf is empty again at the top of the loop.
                    for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
                        sink.write(buf, readCount);
                        // uploadedBytes runs across all parts of the file, so the progress
                        // reported is for the whole file, not this part.
                        uploadedBytes += readCount;
                        // A notice goes out only once more than 100 * 3000 = 300,000 bytes have
                        // passed since the last one; if each read returns the full 2048 bytes, the
                        // first comes after 147 reads, at 301,056 bytes.
                        if (uploadedBytes > lastUploadedBytesNotification + (100 * 3000)) {
                            lastUploadedBytesNotification = uploadedBytes;
                            Intent uploadProgress = new Intent(UPLOAD_PROGRESS);
                            // For example, 4,194,304 bytes written of a 26,214,400-byte file gives
                            // 0.16.
                            uploadProgress.putExtra(kProgressValue, uploadedBytes / (float) currentUploadSize);
                            uploadProgress.putExtra(kSubmissionId, submissionId);
                            if (currentUpload instanceof ContributionAwsUpload) {
                                uploadProgress.putExtra(kContributionId, ((ContributionAwsUpload) currentUpload).contributionId);
                            } else if (currentUpload instanceof ReleaseUpload) {
                                uploadProgress.putExtra(kReleaseId, ((ReleaseUpload) currentUpload).releaseId);
                            }
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadProgress);

                        }
                    }
                    // This goes out after each part's body finishes, with the share of the whole
                    // file written so far, which is 1.0 after the last part.
                    Intent uploadProgress = new Intent(UPLOAD_PROGRESS);
                    uploadProgress.putExtra(kProgressValue, uploadedBytes / (float)currentUploadSize);
                    uploadProgress.putExtra(kSubmissionId, submissionId);
                    if (currentUpload instanceof ContributionAwsUpload) {
                        uploadProgress.putExtra(kContributionId, ((ContributionAwsUpload) currentUpload).contributionId);
                    } else if (currentUpload instanceof ReleaseUpload) {
                        uploadProgress.putExtra(kReleaseId, ((ReleaseUpload) currentUpload).releaseId);
                    }
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadProgress);

                } catch (Exception ex) {
                    // Errors while writing are printed and not rethrown, so how the part ended is
                    // decided by execute() and the response checks.
                    ex.printStackTrace();
                }
            }
        };
    }

    // Records a failed contribution under its submission, creating the submission entry and its
    // failedUploads list on first use, then broadcasts UPLOAD_FINISHED with both ids.
    public void uploadFailed(ContributionAwsUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        // The raw cast relies on failedUploads only ever holding the ArrayList created below.
        ArrayList<Map> failedResultContainer = (ArrayList)submissionContainer.get("failedUploads");
        if (null == failedResultContainer) {
            failedResultContainer = new ArrayList<Map>();
            submissionContainer.put("failedUploads", failedResultContainer);
        }

        //record failed upload
        HashMap<String, String> failedUploadDataMap = new HashMap<>();
        failedUploadDataMap.put("submissionId", upload.submissionId);
        failedUploadDataMap.put("contributionId", upload.contributionId);
        failedResultContainer.add(failedUploadDataMap);

        // The finished broadcast does not say the upload failed; that appears only in the table
        // sent at the end of the batch.
        Intent uploadCompleted = new Intent(UPLOAD_FINISHED);
        uploadCompleted.putExtra(kContributionId, upload.contributionId);
        uploadCompleted.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCompleted);
    }

    // Same pattern as uploadFailed, but the entry goes into successfulUploads.
    public void uploadSucceeded(ContributionAwsUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        ArrayList<Map> successfulResultContainer = (ArrayList)submissionContainer.get("successfulUploads");
        if (null == successfulResultContainer) {
            successfulResultContainer = new ArrayList<Map>();
            submissionContainer.put("successfulUploads", successfulResultContainer);
        }
        //record successful upload
        HashMap<String, String> successfulUploadDataMap = new HashMap<>();
        successfulUploadDataMap.put("submissionId", upload.submissionId);
        successfulUploadDataMap.put("contributionId", upload.contributionId);
        successfulResultContainer.add(successfulUploadDataMap);
        Intent uploadCompleted = new Intent(UPLOAD_FINISHED);
        uploadCompleted.putExtra(kContributionId, upload.contributionId);
        uploadCompleted.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCompleted);
    }

    // Release counterpart of uploadFailed; the entry holds releaseId instead of contributionId,
    // and contributions and releases with the same submission id share one submission entry.
    public void releaseUploadFailed(ReleaseUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        ArrayList<Map> failedResultContainer = (ArrayList)submissionContainer.get("failedUploads");
        if (null == failedResultContainer) {
            failedResultContainer = new ArrayList<Map>();
            submissionContainer.put("failedUploads", failedResultContainer);
        }

        //record failed upload
        HashMap<String, String> failedUploadDataMap = new HashMap<>();
        failedUploadDataMap.put("submissionId", upload.submissionId);
        failedUploadDataMap.put("releaseId", upload.releaseId);
        failedResultContainer.add(failedUploadDataMap);

        Intent uploadCompleted = new Intent(UPLOAD_FINISHED);
        uploadCompleted.putExtra(kReleaseId, upload.releaseId);
        uploadCompleted.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCompleted);

    }

    // Records a completed release in successfulUploads and broadcasts its ids.
    public void releaseUploadSucceeded(ReleaseUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        ArrayList<Map> successfulResultContainer = (ArrayList)submissionContainer.get("successfulUploads");
        if (null == successfulResultContainer) {
            successfulResultContainer = new ArrayList<Map>();
            submissionContainer.put("successfulUploads", successfulResultContainer);
        }
        //record successful upload
        HashMap<String, String> successfulUploadDataMap = new HashMap<>();
        successfulUploadDataMap.put("submissionId", upload.submissionId);
        successfulUploadDataMap.put("releaseId", upload.releaseId);
        successfulResultContainer.add(successfulUploadDataMap);

        Intent uploadCompleted = new Intent(UPLOAD_FINISHED);
        uploadCompleted.putExtra(kReleaseId, upload.releaseId);
        uploadCompleted.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCompleted);
    }

    // Records a cancelled contribution in cancelledUploads; it is called both for uploads skipped
    // before starting and for ones stopped partway, and both kinds land in the same list.
    public void uploadCancelled(ContributionAwsUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        ArrayList<Map> cancelledResultContainer = (ArrayList)submissionContainer.get("cancelledUploads");
        if (null == cancelledResultContainer) {
            cancelledResultContainer = new ArrayList<Map>();
            submissionContainer.put("cancelledUploads", cancelledResultContainer);
        }

        //record cancelled upload
        HashMap<String, String> cancelledUploadDataMap = new HashMap<>();
        cancelledUploadDataMap.put("submissionId", upload.submissionId);
        cancelledUploadDataMap.put("contributionId", upload.contributionId);
        cancelledResultContainer.add(cancelledUploadDataMap);

        Intent uploadCancelled = new Intent(UPLOAD_FINISHED);
        uploadCancelled.putExtra(kContributionId, upload.contributionId);
        uploadCancelled.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCancelled);
    }

    // Release counterpart of uploadCancelled, with releaseId in the entry and the broadcast.
    public void releaseUploadCancelled(ReleaseUpload upload) {
        Map submissionContainer = uploadTable.get(upload.submissionId);
        if (null == submissionContainer) {
            submissionContainer = new HashMap<String, Object>();
            uploadTable.put(upload.submissionId, submissionContainer);
        }

        ArrayList<Map> cancelledResultContainer = (ArrayList)submissionContainer.get("cancelledUploads");
        if (null == cancelledResultContainer) {
            cancelledResultContainer = new ArrayList<Map>();
            submissionContainer.put("cancelledUploads", cancelledResultContainer);
        }

        //record cancelled upload
        HashMap<String, String> cancelledUploadDataMap = new HashMap<>();
        cancelledUploadDataMap.put("submissionId", upload.submissionId);
        cancelledUploadDataMap.put("releaseId", upload.releaseId);
        cancelledResultContainer.add(cancelledUploadDataMap);

        Intent uploadCancelled = new Intent(UPLOAD_FINISHED);
        uploadCancelled.putExtra(kReleaseId, upload.releaseId);
        uploadCancelled.putExtra(kSubmissionId, upload.submissionId);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCancelled);
    }

    // Handles a cancel for image submissions: the id is always recorded so later uploads of that
    // submission in the batch are skipped, and network calls are cut only when the current upload
    // is a contribution in that submission.
    @Subscribe
    public void onEvent(CancelImageUploadsEvent cancelImageUploadsEvent) {
        // The id is read from the event's cancelData under the key submissionId.
        String cancelSubmissionId = cancelImageUploadsEvent.cancelData.get("submissionId");

        canceledImageSubmissionIds.add(cancelSubmissionId);

        //break out if we arent uploading the requested submission
        if (!(currentUpload instanceof ContributionAwsUpload)) return;
        // A cancel for an image submission not being sent now, or one arriving while a release is
        // current, stops here and acts only through the recorded id.
        if (!((ContributionAwsUpload) currentUpload).submissionId.equals(cancelSubmissionId)) return;

        //cancel all queued and running calls tagged for cancellation
        if (mHttpClient != null) {
            // Calls waiting in the dispatcher are cancelled before they start.
            for (Call call : mHttpClient.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(kCancelTag)) {
                    call.cancel();
                }
            }
            // runningCalls() includes synchronous calls made with execute(), which is how every
            // request here is sent, so the worker thread's blocked call is cut and execute()
            // throws.
            for (Call call : mHttpClient.dispatcher().runningCalls()) {
                if (call.request().tag().equals(kCancelTag)) {
                    call.cancel();
                }
            }
        }
    }

    // Release counterpart of the image cancel handler: it records the id in the release set and
    // cuts tagged calls only while a release of that submission is current.
    @Subscribe
    public void onEvent(CancelReleaseUploadsEvent cancelReleaseUploadsEvent) {
        String cancelSubmissionId = cancelReleaseUploadsEvent.cancelData.get("submissionId");

        canceledReleaseSubmissionIds.add(cancelSubmissionId);

        //break out if we arent uploading the requested submission
        if (!(currentUpload instanceof ReleaseUpload)) return;
        if (!((ReleaseUpload) currentUpload).submissionId.equals(cancelSubmissionId)) return;

        //cancel all queued and running calls tagged for cancellation
        if (mHttpClient != null) {
            for (Call call : mHttpClient.dispatcher().queuedCalls()) {
                if (call.request().tag().equals(kCancelTag)) {
                    call.cancel();
                }
            }
            for (Call call : mHttpClient.dispatcher().runningCalls()) {
                if (call.request().tag().equals(kCancelTag)) {
                    call.cancel();
                }
            }
        }
    }
}
