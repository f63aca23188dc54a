/*
 * Base activity of the app's screens. onCreate makes root, the vertical content view on
 * Brand.PAPER, and the helpers build buttons, texts and layouts in the brand's colours, and hand
 * text to toasts, the share sheet and the clipboard.
 */
package cn.az369.ymstudio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

abstract class Notes extends Activity {
    LinearLayout root;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = column();
        root.setBackgroundColor(Brand.PAPER);
        setContentView(root);
    }

    LinearLayout row() {
        return new LinearLayout(this);
    }

    LinearLayout column() {
        LinearLayout column = row();
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Primary buttons are light text on ACCENT, plain ones INK on PALE. The colour tints the
     * default background, so the pressed state still shows.
     */
    Button btn(String label, boolean primary, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(primary ? Brand.PAPER : Brand.INK);
        b.setBackgroundTintList(ColorStateList.valueOf(primary ? Brand.ACCENT : Brand.PALE));
        b.setOnClickListener(click);
        return b;
    }

    TextView text(String text, float size, int colour) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(colour);
        return view;
    }

    LinearLayout.LayoutParams grow() {
        return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    }

    LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
    }

    int dp(int n) {
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    void tell(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, null));
    }

    void copy(String text) {
        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(Brand.NAME, text));
    }
}
