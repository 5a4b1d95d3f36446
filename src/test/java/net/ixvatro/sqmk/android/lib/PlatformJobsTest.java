/*
 * Runs the platform library's network jobs against a local PlatformServer that boot starts for
 * each test, after BootActivity is set up so the library is initialised as the game initialises
 * it. Each job is a RequestHolder wrapped around a request and a DownloadTask or
 * RequestDispatcher. The Download and Result listeners record what the library reports, and await
 * spins the Robolectric main looper until a listener field is set. Tests then read results through
 * static accessors such as getResultCode, and change server fields (status, uuid, files, codes) to
 * reach error codes and a failed reply check.
 */
package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.valvirio.android_googleplay.field.BootActivity;
import it.dorlatro.sdk.events.Event;
import it.dorlatro.sdk.events.EventSender;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;
import net.ixvatro.sqmk.android.lib.api.ApiStatusRequest;
import net.ixvatro.sqmk.android.lib.api.DetailInfo;
import net.ixvatro.sqmk.android.lib.api.DetailListRequest;
import net.ixvatro.sqmk.android.lib.api.ItemInfo;
import net.ixvatro.sqmk.android.lib.api.ItemListRequest;
import net.ixvatro.sqmk.android.lib.api.NamedValue;
import net.ixvatro.sqmk.android.lib.core.DownloadListener;
import net.ixvatro.sqmk.android.lib.core.DownloadResponseHandler;
import net.ixvatro.sqmk.android.lib.core.DownloadTask;
import net.ixvatro.sqmk.android.lib.core.RequestCallback;
import net.ixvatro.sqmk.android.lib.core.RequestDispatcher;
import net.ixvatro.sqmk.android.lib.core.RequestHolder;
import net.ixvatro.sqmk.android.lib.messages.EncodedStrings;
import net.ixvatro.sqmk.android.lib.utils.http.HttpRequester;
import org.apache.http.conn.EofSensorInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.PlatformServer;

/**
 * The platform library's jobs against the stand-in server, called as the game calls them: the
 * library is set up by BootActivity, and the results arrive through the listeners the game gives.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    /**
     * Created fresh by boot and stopped by stop. Tests set its fields before starting a job,
     * because the job reads them when the request arrives.
     */
    private PlatformServer server;

    /** What a DownloadListener (the game's DownloadCallback) is told. */
    static final class Download implements DownloadListener {
        /**
         * These fields are volatile so that the test thread polling in await sees writes made on
         * whichever thread runs the callbacks.
         */
        volatile RequestHolder holder;
        volatile byte[] key;
        volatile Boolean finished;
        /**
         * A synchronized list, because onProgress can add entries while the test thread later
         * reads and clears the list.
         */
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());

        public void onProgress(int percent) {
            progress.add(percent);
        }

        public void onComplete(RequestHolder holder, byte[] key, Exception ex) {
            // key is written before the volatile holder. So once status sees holder as non-null,
            // key is already visible too.
            this.key = key;
            this.holder = holder;
        }

        public void onFinished(boolean ok, Exception ex) {
            // This stays null until the download ends. The common-data test waits for non-null and
            // only then asserts true.
            finished = ok;
        }
    }

    /** What a RequestCallback (the game's ItemListCallback, EventListCallback) is told. */
    static final class Result implements RequestCallback {
        volatile RequestHolder holder;

        /**
         * Only onError is recorded, yet the tests wait on it even for requests that end with
         * result code 0. Here it serves as the completion signal.
         */
        public void onError(RequestHolder holder, Exception ex) {
            this.holder = holder;
        }
    }

    @Before
    public void boot() throws Exception {
        server = PlatformServer.start(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(BootActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls for at most 10 seconds. Each pass idles the main looper so posted callbacks run, then
     * sleeps 5 ms. The final assertTrue turns a timeout into a test failure instead of a hang.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private Download status(DownloadTask task) throws Exception {
        Download listener = new Download();
        // The listener is attached before execute, so no early callback is lost. The query text
        // holds a space, a plus and a percent sign, which the first test uses to check encoding.
        task.listener = listener;
        new RequestHolder(task, new ApiStatusRequest("dq mw+100%", task), ApiStatusRequest.class).execute();
        await(() -> listener.holder != null);
        return listener;
    }

    private RequestHolder itemList() throws Exception {
        // A new dispatcher and Result for each call, so the repeated calls in the error-status
        // loop never see an earlier call's holder.
        RequestDispatcher dispatcher = new RequestDispatcher();
        Result result = new Result();
        dispatcher.listener = result;
        new RequestHolder(dispatcher, new ItemListRequest(dispatcher), ItemListRequest.class).execute();
        await(() -> result.holder != null);
        return result.holder;
    }

    private RequestHolder itemCode(String code) throws Exception {
        RequestDispatcher dispatcher = new RequestDispatcher();
        Result result = new Result();
        dispatcher.listener = result;
        new RequestHolder(dispatcher, new DetailListRequest("hero", code, dispatcher), DetailListRequest.class).execute();
        await(() -> result.holder != null);
        return result.holder;
    }

    @Test
    public void statusGivesResourceKeyAndFileList() throws Exception {
        server.resourceKey = "00112233445566778899aabbccddeeff";
        server.files.put("common.bin", new byte[] {1, 2, 3});
        Download status = status(new DownloadTask(null));

        assertEquals(0, DownloadTask.getResultCode(status.holder));
        // toHex must give back the same hex the server was given, so the key's bytes arrive
        // unchanged.
        assertEquals("00112233445566778899aabbccddeeff", toHex(status.key));
        // The first list entry pairs the file name with its download URL, which ends in that name.
        NamedValue pair = (NamedValue) DownloadTask.getResultList(status.holder).get(0);
        assertEquals("common.bin", pair.key);
        assertTrue(pair.value.endsWith("/common.bin"));
        // Query values arrive encoded once.
        assertEquals("dq mw+100%", server.statusQuery.get(EncodedStrings.encodedText15));
    }

    @Test
    public void commonDataIsWrittenToTheFileTheGameNamesWithProgress() throws Exception {
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) {
            // i * 31 cast to a byte gives bytes that vary along the file (i = 9 gives 279, stored
            // as 23), so a truncated or misordered write fails the array comparison.
            data[i] = (byte) (i * 31);
        }
        server.files.put("common.bin", data);
        DownloadTask task = new DownloadTask(null);
        Download download = status(task);
        String url = ((NamedValue) DownloadTask.getResultList(download.holder).get(0)).value;
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "common.bin");

        // The file is fetched with HttpRequester, and DownloadResponseHandler writes the body to
        // the path and reports progress to the same listener.
        HttpRequester.get(url, ApiRequest.createBaseParams(), new DownloadResponseHandler(task, file.getPath(), download, url));
        await(() -> download.finished != null);
        assertTrue(download.finished);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(100, (int) download.progress.get(download.progress.size() - 1));

        // A body whose length is not known (-1) still reports 0..100, ending at 100.
        download.progress.clear();
        // Calls downloadTo directly with a 16-byte buffer and length -1, so the path without a
        // known total is taken.
        assertTrue(task.downloadTo(new byte[16], new EofSensorInputStream(new ByteArrayInputStream(data), null),
                new ByteArrayOutputStream(), file.getPath(), -1));
        assertTrue(download.progress.stream().allMatch(p -> p >= 0 && p <= 100));
        assertEquals(100, (int) download.progress.get(download.progress.size() - 1));
    }

    @Test
    public void itemListIsParsedIntoItemInfo() throws Exception {
        ItemInfo item = new ItemInfo(null);
        // The title holds spaces, a plus, brackets and a percent sign, so the reply's parsing must
        // keep them intact.
        item.title = "Potion+1 (50% off)";
        item.count = 3;
        item.label = "CgAAAAQBAgAB";
        item.startDate = new Date(1400000000000L);
        server.items.add(item);

        RequestHolder holder = itemList();
        assertEquals(0, RequestDispatcher.getResultCode(holder));
        ItemInfo got = (ItemInfo) ((ItemListRequest) holder.getRequestAs(ItemListRequest.class)).items.get(0);
        assertEquals("Potion+1 (50% off)", got.title);
        assertEquals(3, got.count);
        assertEquals("CgAAAAQBAgAB", got.label);
        // Dates are compared as Date values, so the millisecond instant must survive the round
        // trip.
        assertEquals(item.startDate, got.startDate);
    }

    @Test
    public void itemCodeIsAcceptedWithTheReplySignedAndRefusedOtherwise() throws Exception {
        DetailInfo gift = new DetailInfo(null);
        gift.title = "Gift";
        gift.category = 2;
        server.codes.put("AB12CD34", Arrays.asList(gift));

        RequestHolder holder = itemCode("AB12CD34");
        assertEquals(0, RequestDispatcher.getResultCode(holder));
        List items = ((DetailListRequest) holder.getRequestAs(DetailListRequest.class)).items;
        assertEquals("Gift", ((DetailInfo) items.get(0)).title);
        assertEquals(2, ((DetailInfo) items.get(0)).category);

        // Replies signed with another second half of the key fail the check: status 9, no items.
        server.uuid = server.uuid.substring(0, 16) + "ffffffffffffffff";
        holder = itemCode("AB12CD34");
        // The same code that was accepted above is now refused only because of the changed key
        // half.
        assertEquals(9, RequestDispatcher.getResultCode(holder));
        assertTrue(((DetailListRequest) holder.getRequestAs(DetailListRequest.class)).items.isEmpty());
    }

    @Test
    public void serverErrorStatusesReachTheCallbackAsTheirCodes() throws Exception {
        server.message = "Closed for maintenance";
        // Each status is checked through both reply paths: the item-list request and the status
        // download. The error message is asserted only for status 6.
        for (int code : new int[] {6, 9, 10}) {
            server.status = code;
            RequestHolder holder = itemList();
            assertEquals(code, RequestDispatcher.getResultCode(holder));
            if (code == 6) {
                assertEquals("Closed for maintenance", RequestDispatcher.getErrorMessage(holder));
            }
            assertEquals(code, DownloadTask.getResultCode(status(new DownloadTask(null)).holder));
        }
    }

    @Test
    public void analyticsEventsReachTheServer() throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("parameters", "{\"level\":5}");
        // The three EventSender constructors give a start event with no arguments, a priced Event,
        // and a named event with parameters.
        for (Thread sender : new Thread[] {new EventSender(), new EventSender(new Event("Potion", 120, "JPY")),
                new EventSender("level_up", parameters)}) {
            sender.start();
            // Each sender is joined before the next starts, so the events reach the server in a
            // fixed order and the index checks below hold.
            sender.join();
        }
        assertEquals(3, server.events.size());
        assertEquals("start_event", server.events.get(0).getString("name"));
        assertEquals("Potion", server.events.get(1).getString("name"));
        assertEquals(120, server.events.get(1).getInt("price"));
        assertEquals("{\"level\":5}", server.events.get(2).getString("parameters"));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes at two digits. For example, (byte) 0xee is
            // -18, which prints as "ee" instead of the sign-extended "ffffffee".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
