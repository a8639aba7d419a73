// Stand-in for the support library's AppCompatActivity (appcompat-v7): a plain android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AppCompatActivity extends Activity {

    /**
     * The sign-in and saved-login stand-ins (Google sign-in, Facebook login, Smart Lock) have no
     * activity of their own. They put their answer in the intent they hand to
     * startActivityForResult, under this extra (the result code) and the extras they read back.
     * Such an intent is not started: it comes back at once to this activity's onActivityResult
     * with the same request code, posted on the main Looper, as if the user had answered.
     */
    public static final String EXTRA_STUB_RESULT_CODE = "stubs.resultCode";

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, Bundle options) {
        if (!intent.hasExtra(EXTRA_STUB_RESULT_CODE)) {
            super.startActivityForResult(intent, requestCode, options);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onActivityResult(requestCode, intent.getIntExtra(EXTRA_STUB_RESULT_CODE, RESULT_CANCELED), intent);
            }
        });
    }
}
