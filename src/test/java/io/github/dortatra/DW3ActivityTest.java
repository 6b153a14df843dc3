package io.github.dortatra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DW3ActivityTest.DetachableFd.class)
public class DW3ActivityTest {

    /**
     * Its last segment "game.iso" is the only name Documents.openFile serves, and query returns it
     * as the display name.
     */
    private static final String DOC = "content://disc.test/game.iso";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<DW3Activity> game;

    @Before
    public void setUp() throws Exception {
        // Robolectric builds the provider itself, so the file it serves is handed over through
        // this static field.
        Documents.disc = File.createTempFile("dw3", ".iso");
        Documents.disc.deleteOnExit();
        // These three bytes are what openDiscGivesADetachedFdOfTheDocument expects to read back
        // through the descriptor.
        Files.write(Documents.disc.toPath(), "DW3".getBytes());
        Robolectric.setupContentProvider(Documents.class, "disc.test");
    }

    @After
    public void endGame() {
        // game stays null in tests that never call startGame, such as helpersAnswerWithoutAGame.
        if (game != null)
            game.close();
    }

    @Test
    public void launcherStartsTheGameWithNoArguments() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DW3Activity.class.getName(), launch.getComponent().getClassName());
        // The launcher intent has no extras, so no arguments reach the game.
        assertEquals("0 arguments: []", received(launch));
    }

    @Test
    public void launchArguments() {
        Intent both = new Intent().putExtra("args", new String[]{"x", "y"}).putExtra("argv", "a|b");
        // With both extras present, the "args" array is used and "argv" is ignored.
        assertEquals("2 arguments: [x, y]", received(both));
        // "argv" is split on '|' and empty pieces are kept, even a trailing one: "a||b|" gives a,
        // "", b, "". An empty "argv" gives no arguments at all.
        assertEquals("4 arguments: [a, , b, ]", received(new Intent().putExtra("argv", "a||b|")));
        assertEquals("0 arguments: []", received(new Intent().putExtra("argv", "")));
    }

    @Test
    public void restartKillsTheGameAndRelaunchesIt() {
        // Pid 100 is the game's process, and the later wasKilled(100) shows the trampoline learned
        // it from the restart intent.
        ShadowProcess.setPid(100);
        startGame();
        DW3Activity.restartApp();
        Intent restart = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // the trampoline runs in a process of its own
        ShadowProcess.setPid(200);
        // The trampoline's own pid must differ from 100, because it spares its own pid, as the
        // next test shows.
        RestartActivity trampoline = runTrampoline(restart);
        assertTrue(ShadowProcess.wasKilled(100));
        int freshTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only these two flags are checked, so the intent may carry others.
        assertEquals(freshTask, shadowOf(trampoline).getNextStartedActivity().getFlags() & freshTask);
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void trampolineSparesItsOwnAndAMissingPid() {
        ShadowProcess.setPid(200);
        // The trampoline kills nothing when the pid extra equals its own pid, and nothing when the
        // extra is absent, which would read as -1.
        runTrampoline(new Intent().putExtra(RestartActivity.EXTRA_PID, 200));
        runTrampoline(new Intent());
        assertFalse(ShadowProcess.wasKilled(200));
        assertFalse(ShadowProcess.wasKilled(-1));
    }

    @Test
    public void pickDiscHandsOverTheChosenDocumentOnce() throws Exception {
        startGame();
        // an earlier pick whose answer was never read
        DW3Activity.pickDisc();
        answer(Activity.RESULT_CANCELED, null);
        // pickDisc runs on another thread and returns before any answer arrives. The null from
        // pollDisc shows the unread cancel from the earlier pick was discarded.
        Thread gameThread = new Thread(DW3Activity::pickDisc);
        gameThread.start();
        gameThread.join();
        assertNull(DW3Activity.pollDisc());
        // Lets the main looper run the picker launch that the game thread's pickDisc posted,
        // before the picker is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = answer(Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, picker.getFlags());
        // The picker opens at the Download folder on primary storage.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload",
                picker.getExtras().get("android.provider.extra.INITIAL_URI").toString());
        // The accepted document is handed out once; the second poll finds nothing.
        assertEquals(DOC, DW3Activity.pollDisc());
        assertNull(DW3Activity.pollDisc());
        // Accepting a document also takes a persistable grant on it.
        assertEquals(DOC, grants().get(0).getUri().toString());
    }

    @Test
    public void pickDiscAnswersEmptyWhenNoDocumentComes() {
        DW3Activity activity = startGame();
        int[] results = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        // Three failures: a cancel that still carries a document, OK with no data, and OK with
        // data but no URI. Each one answers "".
        Intent[] data = {new Intent().setData(Uri.parse(DOC)), null, new Intent()};
        for (int k = 0; k < results.length; k++) {
            DW3Activity.pickDisc();
            answer(results[k], data[k]);
            assertEquals("", DW3Activity.pollDisc());
        }
        // another request code is not the picker's
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse(DOC)));
        assertNull(DW3Activity.pollDisc());
        assertTrue(grants().isEmpty());

        // From here, starting an unresolvable intent throws ActivityNotFoundException, so pickDisc
        // cannot show a picker and answers "" at once.
        shadowOf(app).checkActivities(true);
        DW3Activity.pickDisc();
        assertEquals("", DW3Activity.pollDisc());
    }

    @Test
    public void openDiscGivesADetachedFdOfTheDocument() throws Exception {
        startGame();
        int fd = DW3Activity.openDisc(DOC);
        // The descriptor is read through /proc/self/fd after openDisc has closed its wrapper, so
        // this only works on hosts with a /proc file system.
        assertArrayEquals("DW3".getBytes(), Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)));
        // The provider throws FileNotFoundException for any other name, and openDisc turns that
        // into -1.
        assertEquals(-1, DW3Activity.openDisc("content://disc.test/missing.iso"));
        assertEquals(-1, DW3Activity.openDisc(null));
    }

    @Test
    public void discNameGivesTheDisplayNameOrEmpty() {
        startGame();
        assertEquals("game.iso", DW3Activity.discName(DOC));
        // "unnamed" gives a null name and becomes "". The bare authority has no path segment, so
        // query throws, which also becomes "". An unknown authority resolves to no provider and
        // gives "" as well.
        assertEquals("", DW3Activity.discName("content://disc.test/unnamed"));
        assertEquals("", DW3Activity.discName("content://disc.test"));
        assertEquals("", DW3Activity.discName("content://nowhere/game.iso"));
    }

    @Test
    public void releaseDiscDropsTheGrant() {
        startGame();
        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION.
        app.getContentResolver().takePersistableUriPermission(Uri.parse(DOC), 1);
        DW3Activity.releaseDisc(DOC);
        assertTrue(grants().isEmpty());
    }

    @Test
    @Config(shadows = RefusingResolver.class)
    public void releaseDiscOnlyLogsAFailure() {
        startGame();
        DW3Activity.releaseDisc(DOC);
        // The provider's SecurityException is caught, and the failure is only logged under the tag
        // "dw3".
        assertTrue(ShadowLog.getLogsForTag("dw3").get(0).msg.startsWith("disc: release failed"));
    }

    @Test
    public void helpersAnswerWithoutAGame() {
        // With no game activity running, every helper falls back to its empty answer: no launch,
        // "", or -1.
        DW3Activity.restartApp();
        assertNull(shadowOf(app).getNextStartedActivity());
        DW3Activity.pickDisc();
        assertEquals("", DW3Activity.pollDisc());
        assertEquals(-1, DW3Activity.openDisc(DOC));
        assertEquals("", DW3Activity.discName(DOC));
    }

    private DW3Activity startGame() {
        // setup runs create, start and resume, so SDLActivity.getContext returns this activity.
        game = Robolectric.buildActivity(DW3Activity.class).setup();
        return game.get();
    }

    /** Answers the last picker; gives its intent. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the next picker launch off the shadow's queue and delivers the result under that
        // launch's request code.
        Intent picker = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        shadowOf(game.get()).receiveResult(picker, resultCode, data);
        return picker;
    }

    private List<UriPermission> grants() {
        return app.getContentResolver().getPersistedUriPermissions();
    }

    /** What the SDL stand-in received when the intent started the game. */
    private static String received(Intent intent) {
        // Cleared first, so that entry 0 is this launch's line.
        ShadowLog.clear();
        // The activity is closed right away, because only the line logged in onCreate is needed.
        Robolectric.buildActivity(DW3Activity.class, intent).setup().close();
        return ShadowLog.getLogsForTag("SDL").get(0).msg;
    }

    /** Runs the trampoline; its exit is refused, not to end the tests. */
    private static RestartActivity runTrampoline(Intent intent) {
        ActivityController<RestartActivity> c = Robolectric.buildActivity(RestartActivity.class, intent);
        // checkPermission allows everything else, while checkExit throws, so the trampoline's
        // System.exit unwinds as a SecurityException and the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            c.create();
            // Reached only if create returned without trying to exit.
            fail("the trampoline did not end its process");
        } catch (SecurityException exited) {
        } finally {
            // The manager is removed in every case, so later tests run without it.
            System.setSecurityManager(null);
        }
        return c.get();
    }

    /** The device's documents provider: the disc file and its name. */
    public static class Documents extends ContentProvider {
        static File disc;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String name = uri.getLastPathSegment();
            if (name == null)
                throw new IllegalArgumentException("no document: " + uri);
            MatrixCursor c = new MatrixCursor(projection);
            // The row holds one value, which is the display name, so the projection is expected to
            // have one column.
            c.addRow(new Object[]{name.equals("unnamed") ? null : name});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"game.iso".equals(uri.getLastPathSegment()))
                throw new FileNotFoundException(uri.toString());
            // Opened read-only. The DetachableFd shadow governs how this descriptor is detached
            // and closed.
            return ParcelFileDescriptor.open(disc, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** detachFd() as on Android: close() then leaves the fd open. */
    @Implements(ParcelFileDescriptor.class)
    public static class DetachableFd extends ShadowParcelFileDescriptor {
        /**
         * Each descriptor's shadow tracks its own detached state.
         */
        private boolean detached;

        @Implementation
        protected int detachFd() {
            detached = true;
            return getFd();
        }

        @Override
        @Implementation
        protected void close() throws java.io.IOException {
            // Once detached, close leaves the fd open, so the number returned by detachFd stays
            // readable.
            if (!detached)
                super.close();
        }
    }

    /** A resolver that refuses to release grants. */
    @Implements(ContentResolver.class)
    public static class RefusingResolver extends ShadowContentResolver {
        @Implementation
        protected void releasePersistableUriPermission(Uri uri, int flags) {
            // Every release throws, which drives releaseDisc down its logging path.
            throw new SecurityException("no grant for " + uri);
        }
    }
}
