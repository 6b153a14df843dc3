package io.github.dortatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import org.libsdl.app.SDLActivity;

/**
 * The static helpers below use getContext() and answer -1, "" or nothing at all when there is no
 * context, so callers always get a value.
 */
public class DW3Activity extends SDLActivity {

    public static final String EXTRA_ARGS = "args";
    public static final String EXTRA_ARGV = "argv";

    private static final String TAG = "dw3";

    /** Request code for the Storage Access Framework disc picker. */
    private static final int REQUEST_DISC = 3411;

    /**
     * Disc selection, bridging the SAF picker (asynchronous, results in
     * onActivityResult) and the game thread that polls pollDisc().
     * sDiscAnswer is null while waiting, "" if cancelled, the content://
     * URI otherwise; DISC_LOCK protects its handover between the game
     * thread and the UI thread.
     */
    private static final Object DISC_LOCK = new Object();
    private static String sDiscAnswer;

    /**
     * Split a '|'-separated command line.
     * Keeps empty tokens.
     * Returns null when no line was provided.
     */
    static String[] splitArgv(String argv) {
        if (argv == null || argv.isEmpty())
            return null;
        // A limit of -1 keeps trailing empty tokens: "a||b|" gives ["a", "", "b", ""], where plain
        // split would drop the last one.
        return argv.split("\\|", -1);
    }

    @Override
    protected String[] getArguments() {
        Intent intent = getIntent();
        // An "args" array takes precedence over the "argv" line.
        String[] args = intent != null ? intent.getStringArrayExtra(EXTRA_ARGS) : null;
        if (args == null && intent != null)
            args = splitArgv(intent.getStringExtra(EXTRA_ARGV));
        return args != null ? args : super.getArguments();
    }

    /**
     * Start a fresh process and close this one: RestartActivity gets our
     * pid, kills it and relaunches the app.
     */
    public static void restartApp() {
        Context ctx = getContext();
        if (ctx == null)
            return;
        Intent intent = new Intent(ctx, RestartActivity.class);
        intent.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
        // A context that is not an Activity can only start an activity with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Opens the disc file picker. */
    public static void pickDisc() {
        final Context ctx = getContext();
        if (!(ctx instanceof Activity)) {
            // we couldn't ask: answer "no disc" rather than leave the
            // poller waiting.
            synchronized (DISC_LOCK) {
                sDiscAnswer = "";
            }
            return;
        }
        synchronized (DISC_LOCK) {
            // Clear any earlier unread answer, so pollDisc() reports waiting until this pick ends.
            sDiscAnswer = null;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // any MIME type is offered
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // the picker starts in Download on primary storage
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:Download"));
                try {
                    ((Activity) ctx).startActivityForResult(intent, REQUEST_DISC);
                } catch (RuntimeException e) {
                    // no picker could be started: answer "no disc" instead
                    // of leaving the poller waiting.
                    Log.w(TAG, "disc: the picker did not start: " + e);
                    synchronized (DISC_LOCK) {
                        sDiscAnswer = "";
                    }
                }
            }
        });
    }

    /** What the game thread polls. Null while no answer is pending. */
    public static String pollDisc() {
        synchronized (DISC_LOCK) {
            String answer = sDiscAnswer;
            // The answer is consumed, so each pick is delivered once; later polls return null
            // until the next pick.
            if (answer != null)
                sDiscAnswer = null;
            return answer;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to SDLActivity.
        if (requestCode != REQUEST_DISC) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cancel, a non-OK result or a missing URI all become "", so the poller always gets an
        // answer.
        String answer = "";
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uri != null) {
            try {
                // keep read access to the URI beyond this session
                getContentResolver().takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                // the URI is still handed over for this session
                Log.w(TAG, "disc: no persistable permission for " + uri + ": " + e);
            }
            answer = uri.toString();
        }
        synchronized (DISC_LOCK) {
            sDiscAnswer = answer;
        }
    }

    /**
     * Opens a content:// URI read-only.
     * Returns the detached fd, -1 if it does not open.
     */
    public static int openDisc(String uri) {
        Context ctx = getContext();
        if (ctx == null || uri == null)
            return -1;
        try (ParcelFileDescriptor pfd =
                ctx.getContentResolver().openFileDescriptor(Uri.parse(uri), "r")) {
            // detachFd() hands ownership of the fd to the caller, who must close it; closing pfd
            // afterwards leaves the fd open.
            return pfd != null ? pfd.detachFd() : -1;
        } catch (Exception e) {
            Log.w(TAG, "disc: cannot open " + uri + ": " + e);
            return -1;
        }
    }

    /**
     * Display name of the disc document ("" if the provider does not have it).
     */
    public static String discName(String uri) {
        Context ctx = getContext();
        if (ctx == null || uri == null)
            return "";
        try (Cursor c = ctx.getContentResolver().query(
                Uri.parse(uri), new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Only the first row is read; a missing or null name falls through to "".
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
        } catch (Exception e) {
            Log.w(TAG, "disc: no name for " + uri + ": " + e);
        }
        return "";
    }
    
    /**
     * Releases the persistable read grant held for the URI.
     */
    public static void releaseDisc(String uri) {
        Context ctx = getContext();
        if (ctx == null || uri == null)
            return;
        try {
            // A failed release is only logged.
            ctx.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException e) {
            Log.w(TAG, "disc: release failed for " + uri + ": " + e);
        }
    }
}
