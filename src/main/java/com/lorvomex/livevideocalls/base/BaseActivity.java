/*
 * Gives activities a common base whose one helper turns the window full screen, with no title bar.
 */
package com.lorvomex.livevideocalls.base;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity {

    /**
     * Hides the title bar and the status bar. Call it before setContentView, as window features
     * can't be requested once the content is set.
     */
    protected void hideStatusBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passing the flag as both value and mask sets FLAG_FULLSCREEN alone and leaves the
        // window's other flags as they were.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
