/*
 * Wraps a PopupWindow around a ListView of the given sort methods. An anonymous adapter builds one
 * TextView per row and colours the row whose id equals selectItem's id. The three listener
 * callbacks come from three places: a row click reports the method, an outside touch reports
 * dismiss(true) before the window closes, and the window's dismiss listener calls setDefault on
 * every close. A row click does not close the menu, so the listener calls dismiss when it is done.
 */
package cn.valmevex.mydoctor.view.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.SortMethod;

import java.util.List;

/**
 * A drop-down list of sort methods under an anchor. The selected method is shown in colour; a tap
 * reports the method and leaves closing to the listener. A touch outside or Back closes it.
 */
public class PopMenu {

    private final Context context;
    private final List<SortMethod> methods;
    private final PopupWindow popupWindow;
    private final BaseAdapter adapter;
    /**
     * The method shown as selected. It is compared by id, so an object from another list with the
     * same id still matches.
     */
    private SortMethod selectItem;

    public interface SortMethodClickListener {
        void sortMethodListener(SortMethod sort);

        /** The menu closed, however it was closed. */
        void setDefault();

        /** isTouch: the menu is closing because of a touch outside it. */
        void dismiss(boolean isTouch);
    }

    public PopMenu(Context context, List<SortMethod> methods, final SortMethodClickListener listener) {
        this.context = context;
        this.methods = methods;
        ListView listView = new ListView(context);
        listView.setBackgroundColor(context.getResources().getColor(R.color.white));
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return PopMenu.this.methods.size();
            }

            @Override
            public SortMethod getItem(int position) {
                return PopMenu.this.methods.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one. Padding, text and colour are all
                // set again, so a reused row keeps nothing from its last use.
                TextView text = convertView == null ? new TextView(PopMenu.this.context) : (TextView) convertView;
                int padding = PopMenu.this.context.getResources().getDimensionPixelSize(R.dimen.views_dialog_padding);
                text.setPadding(padding, padding, padding, padding);
                SortMethod method = getItem(position);
                text.setText(method.getName());
                // A null selection or a null id leaves every row unselected.
                boolean selected = selectItem != null && selectItem.getId() != null && selectItem.getId().equals(method.getId());
                text.setTextColor(PopMenu.this.context.getResources().getColor(selected ? R.color.yellow : R.color.text_color_dark));
                return text;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.sortMethodListener(PopMenu.this.methods.get(position));
                }
            }
        });
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background, even a transparent one, lets outside touches and Back close the
        // window.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        // Focusable gives the window key events, so Back reaches it and closes it.
        popupWindow.setFocusable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives because outside touches are enabled. Returning false lets
                // the window go on to close itself.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE && listener != null) {
                    listener.dismiss(true);
                }
                return false;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs after every close, including the one that follows dismiss(true), so callers
                // restore their state here.
                if (listener != null) {
                    listener.setDefault();
                }
            }
        });
    }

    /** null selects nothing. */
    public void setSelectItem(SortMethod selectItem) {
        this.selectItem = selectItem;
        // Rebuilds the rows so the highlight colour moves to the new selection.
        adapter.notifyDataSetChanged();
    }

    public void showAsDropDown(View anchor) {
        popupWindow.showAsDropDown(anchor);
    }

    public boolean isShow() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
