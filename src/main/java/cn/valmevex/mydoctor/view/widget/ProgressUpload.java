/*
 * Stacks a fixed-width horizontal bar above a percentage label. Callers push progress through
 * setProgressBar, which moves the bar and rewrites the label together, so the two always match.
 */
package cn.valmevex.mydoctor.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

/**
 * An upload's progress: a bar from 0 to max and the percentage done.
 */
public class ProgressUpload extends Dialog {

    private final ProgressBar progressBar;
    private final TextView percent;

    public ProgressUpload(Context context, int max) {
        super(context, R.style.centerInDialog);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.views_dialog_bg);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.views_dialog_padding);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(max);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.views_progress_width), LinearLayout.LayoutParams.WRAP_CONTENT));
        percent = new TextView(context);
        layout.addView(percent);
        setContentView(layout);
        // Starts the label at 0% so it is never blank before the first update.
        setProgressBar(0);
    }

    public void setProgressBar(int progress) {
        progressBar.setProgress(progress);
        // The 100L keeps the product in long, so large byte counts cannot overflow int. A max of 0
        // is treated as 1. Integer division truncates: 512 of 2048 gives 25%, and 1 of 3 gives
        // 33%.
        percent.setText(progress * 100L / Math.max(1, progressBar.getMax()) + "%");
    }
}
