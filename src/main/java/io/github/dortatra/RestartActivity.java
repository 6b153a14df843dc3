package io.github.dortatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * "Kill + relaunch" trampoline: kills the pid passed as an extra, launches
 * the package's launcher Intent and finishes.
 */
public class RestartActivity extends Activity {

    public static final String EXTRA_PID = "io.github.dortatra.pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // The pid must be positive, since -1 means the extra was missing. It must also differ from
        // our own, or we would kill ourselves before relaunching.
        if (pid > 0 && pid != android.os.Process.myPid())
            android.os.Process.killProcess(pid);

        Intent launch = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // start in a fresh, cleared task
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        // The exit follows startActivity, so the launch is already requested.
        finish();
        // end the trampoline's own process as well
        Runtime.getRuntime().exit(0);
    }
}
