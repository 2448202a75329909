/*
 * Base for binders of detail screens: a subclass implements onBind, reads the entity field and
 * fills the view through the bind, showView, hideView and findViewById helpers, which all look up
 * views inside the stored view. Taps reach subclass methods by reflection, so the names of those
 * methods must match what addAction builds from its action string. The rest wraps the context:
 * login checks, starting activities, toasts, progress dialogs on a BaseActivity, request
 * constructors and the comment-star dialog.
 */
package cn.valmevex.mydoctor.framework;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.user.LoginActivity;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import java.util.Map;

/**
 * Binds one entity into a whole detail view. setup keeps the entity and view, then runs onBind;
 * addAction(id, "name") makes a tap on that view call the cell's public onClickName(View).
 */
public abstract class ViewCell<T extends Entity> {

    public interface OnRefreshDataListener {
        void notifyRefreshData();
    }

    /**
     * Takes the rating first, then the comment, then the phone number, an order different from the
     * dialog callback's (contact before content).
     */
    public interface OnCommentStarListener {
        void onCommit(int rateStar, String evaluate, String phoneNumber);
    }

    /**
     * Used for strings and for starting activities; loading dialogs appear only when it is a
     * BaseActivity.
     */
    protected Context context;
    protected T entity;
    protected View view;
    protected OnRefreshDataListener onRefreshDataListener;

    /**
     * Only the context is set here; entity and view stay null until setup, so any view helper
     * called earlier throws a NullPointerException.
     */
    public ViewCell(Context context) {
        this.context = context;
    }

    public abstract void onBind();

    /**
     * Both fields are stored before onBind runs, so the subclass can read them there; calling
     * setup again rebinds to the new entity and view.
     */
    public void setup(T entity, View view) {
        this.entity = entity;
        this.view = view;
        onBind();
    }

    public boolean isBind() {
        return entity != null && view != null;
    }

    /**
     * Searches only inside the bound view and returns null for an id it lacks, which the callers
     * then dereference.
     */
    public View findViewById(int id) {
        return view.findViewById(id);
    }

    protected void addAction(int id, String action) {
        // The action must be non-empty; for example "call" becomes "onClickCall".
        final String name = "onClick" + Character.toUpperCase(action.charAt(0)) + action.substring(1);
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // getMethod sees only public methods, inherited ones included, and the lookup
                    // runs on every tap, so a wrong name fails only when the view is tapped.
                    ViewCell.this.getClass().getMethod(name, View.class).invoke(ViewCell.this, v);
                } catch (Exception e) {
                    // A missing method, an access failure and an exception thrown inside the
                    // handler all surface as one unchecked exception whose message is the method
                    // name.
                    throw new RuntimeException(name, e);
                }
            }
        });
    }

    protected void bind(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void bind(int id, float rating) {
        ((RatingBar) findViewById(id)).setRating(rating);
    }

    /** Shows or hides the view childId inside the view parentId. */
    protected void bind(int parentId, int childId, boolean visible) {
        // The child is searched only inside the parent, so an id used in several places targets
        // the copy under parentId; GONE also frees its layout space.
        findViewById(parentId).findViewById(childId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A doctor without an avatar gets the icon of the gender (true: female). */
    protected void bindDoctorAvatar(int id, String avatar, boolean gender) {
        ImageView imageView = (ImageView) findViewById(id);
        // The literal text "null" counts as no avatar, just as null or an empty string does.
        if (TextUtils.isEmpty(avatar) || "null".equals(avatar)) {
            imageView.setImageResource(gender ? R.drawable.icon_female_avatar : R.drawable.icon_male_avatar);
        } else {
            ImageLoader.INSTANCE.load(avatar, imageView);
        }
    }

    protected void showView(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    protected void hideView(int id) {
        findViewById(id).setVisibility(View.GONE);
    }

    protected boolean checkLogin() {
        // Logged in means the application currently holds a user.
        return ValmevexApplication.getApplication().getYgUser() != null;
    }

    protected void goToLogin() {
        startActivity(new Intent(context, LoginActivity.class));
    }

    protected void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    protected void showToast(String msg) {
        ToastUtils.show(context, msg);
    }

    protected void showLoading() {
        // For any other context no dialog is shown and nothing fails.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).showProgressDialog();
        }
    }

    protected void hideLoading() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).hideProgressDialog();
        }
    }

    protected void getRequest(String path, HTTPRequestParams params, HTTPResponseListener listener) {
        // Each request method constructs the request with the given arguments and keeps no
        // reference to it.
        new GETTRequest(path, params, listener);
    }

    protected void postRequest(String path, HTTPRequestParams params, HTTPResponseListener listener) {
        new POSTRequest(path, params, listener);
    }

    protected void postRequest(String path, HTTPRequestParams params, Map<String, Object> body, HTTPResponseListener listener) {
        new POSTRequest(path, params, body, listener);
    }

    protected void deleteRequest(String path, HTTPRequestParams params, HTTPResponseListener listener) {
        new DELETETRequest(path, params, listener);
    }

    /** The callback gets {star, phone number, comment} as a String[] when the user submits. */
    protected void showCommentStarDialog(final ICallback callback) {
        showCommentStarDialog(new OnCommentStarListener() {
            @Override
            public void onCommit(int rateStar, String evaluate, String phoneNumber) {
                // Reorders the values: a 4-star rating with comment "ok" and phone p arrives as
                // {"4", p, "ok"}, with the phone before the comment.
                callback.callback(new String[] {String.valueOf(rateStar), phoneNumber, evaluate});
            }
        });
    }

    protected void showCommentStarDialog(final OnCommentStarListener listener) {
        DialogFactory.showCommentStarDialog(context, context.getString(R.string.write_comment),
                new DialogFactory.OnChooseStarListener() {
                    @Override
                    public void onConfirmClick(int whichClick, int starCount, String contact, String content) {
                        // Only the submit choice is forwarded; any other button closes without
                        // calling the listener.
                        if (whichClick == DialogFactory.OnWhichListener.CHOOSE_SUBMIT) {
                            // Swaps the dialog's order: content becomes evaluate and contact
                            // becomes phoneNumber.
                            listener.onCommit(starCount, content, contact);
                        }
                    }
                });
    }
}
