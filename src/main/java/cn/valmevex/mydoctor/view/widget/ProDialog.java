/*
 * Lays an indeterminate spinner and the message side by side, centered vertically, inside the
 * padded dialog background. The message text is indented from the spinner by the same padding.
 */
package cn.valmevex.mydoctor.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

/**
 * A spinner with a message, for work that blocks the screen; outside touches do not close it.
 */
public class ProDialog extends Dialog {

    public ProDialog(Context context, String message) {
        super(context, R.style.centerInDialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(R.drawable.views_dialog_bg);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.views_dialog_padding);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        // The back key can still cancel it, because the dialog stays cancelable.
        setCanceledOnTouchOutside(false);
    }
}
