// Stand-in for the privacy-policy dialog library (privacy.policy.ui, not served here): shows the
// app's bundled privacy policy with an agree button.
package privacy.policy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

import com.ixtafen.colorbynumber.R;

public class PolicyDialog {

    public interface Listener {
        default void onAgree() {
        }
    }

    public static void show(Activity activity, final Listener listener) {
        WebView webView = new WebView(activity);
        webView.loadUrl("file:///android_asset/html/privacypolicy.html");
        new AlertDialog.Builder(activity)
                .setTitle(R.string.policy_dialog_title)
                .setView(webView)
                .setCancelable(false)
                .setPositiveButton(R.string.policy_agree, (dialog, which) -> listener.onAgree())
                .show();
    }
}
