package cn.valmevex.mydoctor.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.valmevex.mydoctor.R;

/**
 * A small pop-up menu with a save entry (the view R.id.pop_save in the given layout). A tap on
 * save runs the save listener and closes the pop-up.
 */
public class PopListener {

    private final Context context;
    private final PopupWindow popupWindow;
    private View.OnClickListener saveOnclickListener;

    public PopListener(Context context, int layoutId) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        view.findViewById(R.id.pop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveOnclickListener != null) {
                    saveOnclickListener.onClick(v);
                }
                popupWindow.dismiss();
            }
        });
    }

    public void setSaveOnclickListener(View.OnClickListener listener) {
        saveOnclickListener = listener;
    }

    /**
     * Shows the pop-up under the anchor with the given gravity, moved by the two dimension
     * resources.
     */
    public void showPopupWindow(View anchor, int gravity, int offsetXRes, int offsetYRes) {
        popupWindow.showAsDropDown(anchor, context.getResources().getDimensionPixelOffset(offsetXRes),
                context.getResources().getDimensionPixelOffset(offsetYRes), gravity);
    }
}
