/*
 * Base activity that blocks screenshots and recents thumbnails and locks the Session on idle or
 * background. A static count of started activities shows when the app has left the foreground, and
 * the last onStop schedules BACKGROUND_LOCK, which waits out the Session grace period before
 * locking. While an activity is resumed, idleCheck polls every five seconds against the auto-lock
 * setting, and each user interaction resets the idle clock. Subclasses that must open while locked
 * override allowLocked.
 */
package fr.ixtedor.coffre;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

public abstract class SecureActivity extends Activity {
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static int started;

    // Locks the session once no activity is visible and the grace period has run out.
    private static final Runnable BACKGROUND_LOCK = new Runnable() {
        @Override
        public void run() {
            if (started != 0 || !Session.unlocked()) return;
            long grace = Session.graceLeft();
            if (grace > 0) {
                // Runs again 50 ms after the grace period ends instead of locking now, so a return
                // to the app before then cancels it in onStart.
                H.postDelayed(this, grace + 50);
            } else {
                Session.lock();
            }
        }
    };

    private final Runnable idleCheck = new Runnable() {
        @Override public void run() {
            // autoLock is in seconds, so a setting of 60 locks once more than 60000 ms pass
            // without a touch.
            if (Session.unlocked() && Session.idleMs() > new Prefs(SecureActivity.this).autoLock() * 1000L) {
                lockNow();
            } else {
                H.postDelayed(this, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        started++;
        H.removeCallbacks(BACKGROUND_LOCK);
        if (!allowLocked() && Session.unlocked()) {
            // Sets the grace period to zero once a protected activity starts while the session is
            // unlocked.
            Session.grace(0);
        }
    }
    @Override protected void onStop() {
        super.onStop();
        // Returns while other activities are still started or during a configuration change such
        // as rotation. Resetting to zero keeps the count from going negative, and the 700 ms delay
        // lets the next activity's onStart cancel the lock.
        if (--started > 0 || isChangingConfigurations()) return;
        started = 0;
        H.postDelayed(BACKGROUND_LOCK, 700L);
    }
    @Override 
    protected void onResume() { 
        super.onResume(); 
        if (!allowLocked() && !Session.unlocked()) {
            toLock();
            return;
        }
        Session.touch(); 
        H.removeCallbacks(idleCheck); 
        H.postDelayed(idleCheck, 5000); 
    }
    @Override protected void onPause() { super.onPause(); H.removeCallbacks(idleCheck); }
    @Override public void onUserInteraction() { super.onUserInteraction(); Session.touch(); }

    protected boolean allowLocked() { return false; }

    protected void lockNow() { Session.lock(); toLock(); }

    private void toLock() {
        startActivity(new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Auth.onResult(requestCode, resultCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }
}
