/*
 * Stand-in for SDL's Java activity. SDL and the native game it runs are not part of this
 * project; this keeps only what the project calls, so that its code builds and runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    private static Context sContext;

    /** The running activity, null when there is none. */
    public static Context getContext() {
        return sContext;
    }

    /** The game's arguments: none by default. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SDL's onCreate also loads native libraries and builds the game surface; this stub skips
        // both.
        super.onCreate(savedInstanceState);
        sContext = this;
        // the game's main would take these; as no game runs here, they are logged
        String[] args = getArguments();
        Log.i(TAG, args.length + " arguments: " + Arrays.toString(args));
    }

    @Override
    protected void onDestroy() {
        sContext = null;
        super.onDestroy();
    }
}
