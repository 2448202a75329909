/*
 * Base for the app's fragments: the subclass passes a layout id to the constructor, and
 * onCreateView inflates it, stores the host activity and then calls the subclass's viewDidLoad.
 * findViewById and every helper built on it look inside rootView, so they only work from
 * viewDidLoad onward. The rest are shared helpers: dp and pixel conversion, margin reads from
 * RelativeLayout params, single-side padding and size setters, visibility and enabled toggles,
 * tagged logging, and a progress dialog of which at most one is held at a time through
 * mProgressDialog.
 */
package cn.valmevex.mydoctor.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;

public abstract class BaseFragment extends Fragment
{

    protected LayoutInflater inflater;

    protected View rootView;
    protected int rootLayoutID;

    protected ProgressDialog mProgressDialog;

    /**
     * Private, so every subclass must go through the constructor that takes a layout id.
     */
    private BaseFragment()
    {

    }

    public BaseFragment(int rootLayoutID)
    {
        this.rootLayoutID = rootLayoutID;
    }

    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel; for example 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    protected abstract void viewDidLoad();

    /**
     * Searches only inside the inflated layout, so calling it before onCreateView has set rootView
     * fails.
     */
    protected View findViewById(int viewId)
    {
        return rootView.findViewById(viewId);
    }

    protected String getText(EditText editText)
    {
        // Returns null, not an empty string, when the view or its text is missing.
        String str = null;
        if (editText != null && editText.getText() != null)
        {
            str = editText.getText().toString();
        }
        return str;
    }

    protected String getText(TextView textView)
    {
        String str = null;
        if (textView != null && textView.getText() != null)
        {
            str = textView.getText().toString();
        }
        return str;
    }

    public void hideProgressDialog()
    {
        // Only a dialog that is showing is dismissed and dropped; one that is not showing stays
        // referenced.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void hideView(int viewId)
    {
        hideView(findViewById(viewId));
    }

    protected void hideView(View view)
    {
        view.setVisibility(View.GONE);
    }

    public void initMActivity()
    {
        // Keeps an activity that is already stored; onCreateView also sets it, so this matters
        // mainly for calls made before the view exists.
        if (mActivity == null)
        {
            mActivity = getActivity();
        }
    }

    public void log(String msg)
    {
        logd(msg);
    }

    public void logd(String msg)
    {
        // Every tag is the fixed prefix plus the runtime class's simple name, so subclasses log
        // under their own names.
        Log.d("Valmevex_" + this.getClass().getSimpleName(), msg);
    }

    public void loge(String msg)
    {
        Log.e("Valmevex_" + this.getClass().getSimpleName(), msg);
    }

    public void logi(String msg)
    {
        Log.i("Valmevex_" + this.getClass().getSimpleName(), msg);
    }

    public void logw(String msg)
    {
        Log.w("Valmevex_" + this.getClass().getSimpleName(), msg);
    }

    protected int marginBottom(View view)
    {
        // Reports 0 when the view has no layout params or they are not RelativeLayout params.
        int bottomMargin = 0;
        LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams)
        {
            bottomMargin = ((RelativeLayout.LayoutParams) lp).bottomMargin;
        }
        return bottomMargin;
    }

    protected int marginLeft(View view)
    {
        int leftMargin = 0;
        LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams)
        {
            leftMargin = ((RelativeLayout.LayoutParams) lp).leftMargin;
        }
        return leftMargin;
    }

    protected int marginRight(View view)
    {
        int rightMargin = 0;
        LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams)
        {
            rightMargin = ((RelativeLayout.LayoutParams) lp).rightMargin;
        }
        return rightMargin;
    }

    protected int marginTop(View view)
    {
        int topMargin = 0;
        LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams)
        {
            topMargin = ((RelativeLayout.LayoutParams) lp).topMargin;
        }
        return topMargin;
    }

    protected Activity mActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(rootLayoutID, container, false);
        mActivity = getActivity();
        // Runs after rootView and mActivity are set, so subclasses can look up views and use the
        // activity from here.
        viewDidLoad();
        return rootView;
    }

    public void onSelectCurrent()
    {

    }

    public int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The division is done in floating point before rounding; for example 5 px at density 1.5
        // gives 3.33 + 0.5, which truncates to 3 dp.
        int dp = (int) ((px / displayMetrics.density) + 0.5f);
        return dp;
    }

    protected void setPaddingBottom(View view, int paddingBottom)
    {
        // Only the bottom side changes; the other three keep their current values.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), paddingBottom);
    }

    protected void setPaddingLeft(View view, int paddingLeft)
    {
        view.setPadding(paddingLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    protected void setPaddingRight(View view, int paddingRight)
    {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), paddingRight, view.getPaddingBottom());
    }

    protected void setPaddingTop(View view, int paddingTop)
    {
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
    }

    public void setViewHeight(View view, int height)
    {
        LayoutParams lp = view.getLayoutParams();
        if (lp != null)
        {
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    public void setViewSize(View view, int width, int height)
    {
        LayoutParams lp = view.getLayoutParams();
        if (lp != null)
        {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    public void setViewWidth(View view, int width)
    {
        LayoutParams lp = view.getLayoutParams();
        if (lp != null)
        {
            lp.width = width;
        }
        view.setLayoutParams(lp);
    }

    public void showProgressDialog()
    {
        initMActivity();
        // Any earlier dialog is dismissed before the field is replaced, so a lost reference cannot
        // leave one on screen.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources()
                .getString(R.string.progress_msg_please_wait), true);
        // Indeterminate and not cancelable, so only hideProgressDialog or another show call
        // removes it.
        mProgressDialog.setCancelable(false);
    }

    public void showProgressDialog(int msgId)
    {
        initMActivity();
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(msgId));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void showProgressDialog(OnCancelListener onCancelListener)
    {
        initMActivity();
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setMessage(mActivity.getResources().getString(R.string.progress_msg_please_wait));
        // The only variant that can be cancelled by the user, and it reports that through the
        // given listener.
        mProgressDialog.setOnCancelListener(onCancelListener);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    public void showProgressDialog(boolean cancel)
    {
        initMActivity();
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        mProgressDialog = ProgressDialog.show(mActivity, null, mActivity.getResources()
                .getString(R.string.progress_msg_please_wait), true);
        // The caller decides here whether back or an outside touch can dismiss the dialog.
        mProgressDialog.setCancelable(cancel);
    }

    protected void showView(int viewId)
    {
        showView(findViewById(viewId));
    }

    protected void showView(View view)
    {
        view.setVisibility(View.VISIBLE);
    }

    protected void toggleEnable(int viewId)
    {
        View view = findViewById(viewId);
        if (view != null)
        {
            // Inverts the current enabled state; an id with no matching view is ignored.
            boolean enable = false;
            if (!view.isEnabled())
            {
                enable = true;
            }
            view.setEnabled(enable);
        }
    }

    protected void toggleVisible(int viewId)
    {
        toggleVisible(viewId, false);
    }

    protected void toggleVisible(int viewId, boolean saveSpace)
    {
        View view = findViewById(viewId);
        if (view != null)
        {
            if (view.getVisibility() == View.VISIBLE)
            {
                // INVISIBLE keeps the view's space in the layout while GONE frees it; a view that
                // is INVISIBLE or GONE always turns VISIBLE.
                if (saveSpace)
                {
                    view.setVisibility(View.INVISIBLE);
                }
                else
                {
                    view.setVisibility(View.GONE);
                }
            }
            else
            {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

}
