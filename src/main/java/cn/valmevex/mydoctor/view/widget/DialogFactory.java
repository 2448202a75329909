/*
 * Builds and shows the app's modal dialogs from static methods: confirm prompts, single-choice
 * lists, star-rating forms, a city list, a month calendar and two wheel-based date pickers. Most
 * methods inflate a layout, create a Dialog or AlertDialog, show it, then set the content view and
 * window size. Click handlers report to a caller-supplied listener and then dismiss. Button
 * results travel as OnWhichListener ints, while ratings, dates and cities use their own callback
 * interfaces declared here. The two wheel pickers keep their year, month and day spans in small
 * arrays shared by their change listeners, so moving one wheel rebuilds the next wheel's adapter.
 * The class has no static fields, so no state survives from one call to the next.
 */
package cn.valmevex.mydoctor.view.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.model.YGCity;
import cn.valmevex.mydoctor.model.YGUser;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.DisplayUtils;
import cn.valmevex.mydoctor.view.time.ArrayWheelAdapter;
import cn.valmevex.mydoctor.view.time.NumericWheelAdapter;
import cn.valmevex.mydoctor.view.time.OnWheelChangedListener;
import cn.valmevex.mydoctor.view.time.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DialogFactory {

    /**
     * The int passed to onConfirmClick is one of the two constants only for the button dialogs.
     * showChooseListItem passes a raw list position and showChooseImageView passes 1 or 2, so an
     * implementation must not assume only two values arrive.
     */
    public interface OnWhichListener {

        /**
         * Reported by every left or cancel button; numerically it also equals list position 0 in
         * showChooseListItem.
         */
        public static final int CHOOSE_CANCEL = 0;
        /**
         * Reported by right or confirm buttons and, numerically, by list position 1 in
         * showChooseListItem and by the first row of showChooseImageView.
         */
        public static final int CHOOSE_SUBMIT = 1;

        public abstract void onConfirmClick(int which);
    }

    /** An OnWhichListener told only of the right (submit) button. */
    public static abstract class OnDialogButtonClickListener implements OnWhichListener {
        /**
         * Called once per submit click, before the dialog dismisses itself, so the dialog is still
         * on screen while it runs.
         */
        public abstract void dialogDone();

        @Override
        public void onConfirmClick(int which) {
            // Every other value, including CHOOSE_CANCEL, a list position or showChooseImageView's
            // 2, is dropped without any call.
            if (which == CHOOSE_SUBMIT) {
                dialogDone();
            }
        }
    }

    /** An OnWhichListener with one method per button. */
    public static abstract class OnCommDialogClickListener implements OnWhichListener {
        /**
         * Runs for CHOOSE_CANCEL and also for every value that is not CHOOSE_SUBMIT.
         */
        public abstract void leftDialogBtnClick();

        public abstract void rightDialogBtnClick();

        @Override
        public void onConfirmClick(int which) {
            // Only 1 reaches the right-hand method; 0, 2 or any list position all go to the left
            // one, so showChooseImageView's second row (2) would arrive as a left click.
            if (which == CHOOSE_SUBMIT) {
                rightDialogBtnClick();
            } else {
                leftDialogBtnClick();
            }
        }
    }

    /** Told the list position of the city picked in showChooseCity. */
    public interface ChooseCityInvoke {
        /**
         * position indexes the data list that was passed to showChooseCity, counted from 0 in
         * display order.
         */
        void invoke(int position);
    }

    /**
     * Shows a message with an optional title and two text buttons. A null or empty cancel or
     * submit text keeps the layout's own button text, and an empty title hides the title row.
     * listener may be null, in which case both buttons only dismiss.
     */
    public static void showCommDialog(Context context, String title, String msg, String cancel, String submit,
            boolean canceledOnTouchOutside, final OnWhichListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);

        // A plain Dialog with the centerInDialog style; the window attributes further down are
        // read and written only after show(), once the window exists.
        final Dialog dialog = new Dialog(context, R.style.centerInDialog);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        TextView tv_cancel = (TextView) view.findViewById(R.id.b_left);
        TextView tv_submit = (TextView) view.findViewById(R.id.b_right);

        if (!TextUtils.isEmpty(cancel)) {
            tv_cancel.setText(cancel);
        }

        if (!TextUtils.isEmpty(submit)) {
            tv_submit.setText(submit);
        }

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        // The title is set visible explicitly when present, so a layout that hides it by default
        // still shows it here.
        if (TextUtils.isEmpty(title)) {
            tv_title.setVisibility(View.GONE);
        } else {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        }
        TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
        tv_content.setText(msg);

        // Each button calls the listener before dismissing, so the callback runs while the dialog
        // is still showing and can open another dialog on top.
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL);
                }
                dialog.dismiss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                }
                dialog.dismiss();
            }
        });
        // Width is the screen width less the pixel value DisplayUtils.dp2px(50) returns; for
        // example a 1080-pixel screen and a returned 150 give 930 pixels. Height wraps the
        // content. Most dialogs below repeat this sizing.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Same shape as showCommDialog, but with Button widgets keeping the layout's fixed text.
     * listener is called without a null check in both handlers, so callers must pass one.
     */
    public static void showNormalDialog(Context context, String title, String msg, boolean canceledOnTouchOutside,
            final OnWhichListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);

        final Dialog dialog = new Dialog(context, R.style.centerInDialog);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        Button b_left = (Button) view.findViewById(R.id.b_left);
        Button b_right = (Button) view.findViewById(R.id.b_right);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_hint = (TextView) view.findViewById(R.id.tv_hint);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        tv_hint.setText(msg);
        // As in showCommDialog the listener runs first and the dismiss follows, whichever button
        // is pressed.
        b_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL);
                dialog.dismiss();
            }
        });
        b_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Uses a stock AlertDialog with the app's OK and Cancel strings. Only OK reaches the listener,
     * with CHOOSE_SUBMIT; Cancel, the back key or an outside touch close it without any callback,
     * and listener may be null.
     */
    public static void showDeleteDialog(Context context, String title, String msg, final OnWhichListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows two rows with the current value highlighted in yellow and a check image. listener is
     * required, since both row handlers call it unchecked.
     */
    public static void showGenderView(Context context, Boolean sex, final OnWhichListener listener) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_choose, null);

        // The AlertDialog builds its own layout when first shown, so the custom view is set after
        // show() to replace it; setting it earlier would be overwritten by that first show.
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // Centred vertically with the activity dimmed behind; the same window setup is repeated in
        // the list, image-choice and city dialogs.
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        View ll_choose1 = view.findViewById(R.id.ll_choose1);
        View ll_choose2 = view.findViewById(R.id.ll_choose2);
        TextView tv_choose1 = (TextView) view.findViewById(R.id.tv_choose1);
        TextView tv_choose2 = (TextView) view.findViewById(R.id.tv_choose2);
        ImageView iv_choose1 = (ImageView) view.findViewById(R.id.iv_choose1);
        ImageView iv_choose2 = (ImageView) view.findViewById(R.id.iv_choose2);
        // null highlights neither row, false (female) the first and true (male) the second, as
        // callers store CHOOSE_SUBMIT as true. Tapping the first row reports CHOOSE_CANCEL and the
        // second reports CHOOSE_SUBMIT, whatever the current value is.
        if (sex == null) {
            tv_choose1.setTextColor(context.getResources().getColor(R.color.black_gray));
            iv_choose1.setVisibility(View.GONE);
            tv_choose2.setTextColor(context.getResources().getColor(R.color.black_gray));
            iv_choose2.setVisibility(View.GONE);
        } else if (!sex) {
            tv_choose1.setTextColor(context.getResources().getColor(R.color.yellow));
            iv_choose1.setVisibility(View.VISIBLE);
            tv_choose2.setTextColor(context.getResources().getColor(R.color.black_gray));
            iv_choose2.setVisibility(View.GONE);
        } else {
            tv_choose1.setTextColor(context.getResources().getColor(R.color.black_gray));
            iv_choose1.setVisibility(View.GONE);
            tv_choose2.setTextColor(context.getResources().getColor(R.color.yellow));
            iv_choose2.setVisibility(View.VISIBLE);
        }

        // Rows report by position, not by change: tapping the row that is already highlighted
        // still reports it and dismisses.
        ll_choose1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL);
                dialog.dismiss();
            }
        });
        ll_choose2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows an adapter's rows with two buttons. Rows get no click handler, so tapping a row
     * neither reports nor dismisses; only the buttons report CHOOSE_CANCEL or CHOOSE_SUBMIT. A
     * null adapter leaves the list empty, and leftTxt or rightTxt left empty keep the layout's
     * button text.
     */
    public static void showCommonListDialog(Context context, String title, String leftTxt, String rightTxt, BaseAdapter adapter,
            final OnWhichListener onChooseCategoryListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_common_list, null);

        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        ListView ls_common = (ListView) view.findViewById(R.id.ls_common);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        if (adapter != null) {
            ls_common.setAdapter(adapter);
        }

        TextView tv_cancel = (TextView) view.findViewById(R.id.b_left);
        TextView tv_submit = (TextView) view.findViewById(R.id.b_right);
        if (!TextUtils.isEmpty(leftTxt)) {
            tv_cancel.setText(leftTxt);
        }
        if (!TextUtils.isEmpty(rightTxt)) {
            tv_submit.setText(rightTxt);
        }
        // onChooseCategoryListener may be null; both buttons dismiss either way.
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onChooseCategoryListener != null) {
                    onChooseCategoryListener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL);
                }
                dialog.dismiss();
            }
        });

        tv_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onChooseCategoryListener != null) {
                    onChooseCategoryListener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                }
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows a list without buttons: a row tap reports the tapped position as the which value and
     * dismisses. Otherwise the dialog closes only by an outside touch or the back key, with no
     * callback.
     */
    public static void showChooseListItem(Context context, String title, BaseAdapter adapter,
            final OnWhichListener onChooseCategoryListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_choose_list, null);

        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        ListView ls_common = (ListView) view.findViewById(R.id.ls_common);
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        // With a null adapter no item listener is set either, so the listener can never be called.
        if (adapter != null) {
            ls_common.setAdapter(adapter);
            ls_common.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (onChooseCategoryListener != null) {
                        // position is passed raw. With OnDialogButtonClickListener only position 1
                        // fires dialogDone; with OnCommDialogClickListener position 1 goes right
                        // and every other position, 0 included, goes left.
                        onChooseCategoryListener.onConfirmClick(position);
                    }
                    dialog.dismiss();
                }
            });
        }

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opens a BigImgDialog over the given image URLs; title, titen and showBottom are passed
     * through as they stand, and the index it starts on is left to BigImgDialog.
     */
    public static void showBigImage(Context context, List<String> imgUrls, String title, String titen, boolean showBottom) {
        new BigImgDialog(context, imgUrls, title, titen, showBottom).show();
    }

    /**
     * imgUrls must be non-null here because its size is read. An index at or past the end falls
     * back to 0, so with 3 URLs an index of 3 or 5 opens the first image, while 2 opens the last.
     */
    public static void showBigImage(Context context, List<String> imgUrls, String title, String titen, boolean showBottom, int chooseIndex) {
        chooseIndex = chooseIndex >= imgUrls.size() ? 0 : chooseIndex;
        new BigImgDialog(context, imgUrls, title, titen, showBottom, chooseIndex).show();
    }

    /**
     * Shows a fixed-text confirm dialog that outside touches cannot close. listener is optional
     * and is told CHOOSE_CANCEL or CHOOSE_SUBMIT before the dismiss.
     */
    public static void showInsureAttachDialog(Context context, final OnWhichListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_insure_attach, null);

        final Dialog dialog = new Dialog(context, R.style.centerInDialog);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        TextView tv_cancel = (TextView) view.findViewById(R.id.dia_tv_cancel);
        TextView tv_submit = (TextView) view.findViewById(R.id.dia_tv_submit);
        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL);
                }
                dialog.dismiss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT);
                }
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * The first row reports 1 and the second 2, as the callers switch on. Both dismiss the dialog.
     */
    public static void showChooseImageView(Context context, String title, String fName, String sname,
            final OnWhichListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_image, null);

        // Same AlertDialog setup as showGenderView: content view set after show(), centred,
        // background dimmed, outside touches close it without a callback.
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_fg = (TextView) view.findViewById(R.id.tv_fg);
        TextView tv_sg = (TextView) view.findViewById(R.id.tv_sg);

        // An empty title hides the title row; fName and sname fill the two rows exactly as given.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        tv_fg.setText(fName);
        tv_sg.setText(sname);
        View ll_fg = view.findViewById(R.id.ll_fg);
        View ll_sg = view.findViewById(R.id.ll_sg);
        ll_fg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(1);
                }
                dialog.dismiss();
            }
        });
        ll_sg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick(2);
                }
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(50);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Collects a star rating plus contact and remark text. The contact field starts with the phone
     * number of the application's current user when one is stored. Submit reports CHOOSE_SUBMIT
     * with the rating cut to an int; cancel reports CHOOSE_CANCEL with a count of 0 but still
     * passes both text fields.
     */
    public static void showCommentStarDialog(final Context context, String title, final OnChooseStarListener onChooseStarListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_comment_appointment_star, null);

        final Dialog dialog = new Dialog(context, R.style.centerInDialog);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        Button b_left = (Button) view.findViewById(R.id.b_left);
        final Button b_right = (Button) view.findViewById(R.id.b_right);

        TextView tv_doctor_name = (TextView) view.findViewById(R.id.tv_title);
        tv_doctor_name.setText(title);

        final RatingBar comment_starbar = (RatingBar) view.findViewById(R.id.comment_starbar);
        final LinearLayout ll_reserve_contact = (LinearLayout) view.findViewById(R.id.ll_reserve_contact);
        final LinearLayout ll_reserve_remark = (LinearLayout) view.findViewById(R.id.ll_reserve_remark);
        final View line1 = view.findViewById(R.id.line1);
        final View line2 = view.findViewById(R.id.line2);
        final EditText et_reserve_contact = (EditText) view.findViewById(R.id.et_reserve_contact);
        final EditText et_reserve_remark = (EditText) view.findViewById(R.id.et_reserve_remark);
        // getYgUser may give null when no user is stored, and the contact field is then left as
        // the layout defines it.
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        if (user != null) {
            et_reserve_contact.setText(user.phoneNumber);
        }

        // Submit starts disabled and greyed; only a rating above zero in the listener below
        // enables it and turns its text white.
        b_right.setEnabled(false);
        b_right.setTextColor(context.getResources().getColor(R.color.yellow_grey_btn));

        comment_starbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ratings of 3 or less, including 0 after clearing, reveal the contact and remark
                // rows and their dividers; 3.5 or more hides them. Hidden fields keep their text
                // and it is still sent on either button.
                if (rating <= 3) {
                    ll_reserve_contact.setVisibility(View.VISIBLE);
                    ll_reserve_remark.setVisibility(View.VISIBLE);
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);
                } else {
                    ll_reserve_contact.setVisibility(View.GONE);
                    ll_reserve_remark.setVisibility(View.GONE);
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                }
                b_right.setEnabled(rating > 0f);
                if (rating > 0f) {
                    b_right.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    b_right.setTextColor(context.getResources().getColor(R.color.yellow_grey_btn));
                }

            }
        });

        b_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onChooseStarListener != null) {
                    onChooseStarListener.onConfirmClick(OnWhichListener.CHOOSE_CANCEL, 0, et_reserve_contact.getText().toString(),
                            et_reserve_remark.getText().toString());
                }
                dialog.dismiss();
            }
        });
        b_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onChooseStarListener != null) {
                    // The int cast drops a half star: a 4.5 rating is reported as 4.
                    onChooseStarListener.onConfirmClick(OnWhichListener.CHOOSE_SUBMIT, (int) comment_starbar.getRating(),
                            et_reserve_contact.getText().toString(), et_reserve_remark.getText().toString());
                }
                dialog.dismiss();
            }
        });

        // Width is the larger of the usual screen-minus-50dp width and five star drawables plus
        // DisplayUtils.dp2px(70), the latter capped at the screen width. With a 1080-pixel screen,
        // 150 for 50dp, 210 for 70dp and 96-pixel stars, 5×96+210=690 loses to 930; with 200-pixel
        // stars 1210 is capped to 1080 and wins.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int width = screenWidth - DisplayUtils.dp2px(50);
        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_star_selected);
        if (drawable != null) {
            int startWidth = drawable.getIntrinsicWidth() * 5 + DisplayUtils.dp2px(70);
            if (startWidth > screenWidth) {
                startWidth = screenWidth;
            }
            width = Math.max(startWidth, width);
        }
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Two rating bars must both be above zero before submit is enabled. Submit passes both ratings
     * cut to int, first bar then second, with the contact and remark text; cancel only dismisses
     * and never calls the listener. The contact field is prefilled from the current user as in
     * showCommentStarDialog.
     */
    public static void showCommentDoctorAndHospitalStarDialog(final Context context, String title, final OnAppointmentCommentsListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_comment_appointment, null);

        final Dialog dialog = new Dialog(context, R.style.centerInDialog);
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);

        Button b_left = (Button) view.findViewById(R.id.b_left);
        final Button b_right = (Button) view.findViewById(R.id.b_right);

        TextView tv_doctor_name = (TextView) view.findViewById(R.id.tv_title);
        tv_doctor_name.setText(title);

        final RatingBar comment_starbar1 = (RatingBar) view.findViewById(R.id.comment_starbar1);
        final RatingBar comment_starbar2 = (RatingBar) view.findViewById(R.id.comment_starbar2);
        final ScrollView sv_show_et = (ScrollView) view.findViewById(R.id.sv_show_et);
        final EditText et_reserve_contact = (EditText) view.findViewById(R.id.et_reserve_contact);
        final EditText et_reserve_remark = (EditText) view.findViewById(R.id.et_reserve_remark);
        YGUser user = ValmevexApplication.getApplication().getYgUser();
        if (user != null) {
            et_reserve_contact.setText(user.phoneNumber);
        }
        // keeps the scroll view from stealing touches while the remark field is being scrolled
        View.OnTouchListener touch = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event first blocks interception and ACTION_UP releases it again; masking
                // with ACTION_MASK removes the pointer index bits so the comparison still matches
                // on multi-touch events.
                sv_show_et.requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_UP:
                    sv_show_et.requestDisallowInterceptTouchEvent(false);
                    break;
                }
                // Returning false leaves the event unconsumed, so the EditText still handles it
                // for cursor placement and its own scrolling.
                return false;
            }
            
        };
        et_reserve_remark.setOnTouchListener(touch);

        b_right.setEnabled(false);
        b_right.setTextColor(context.getResources().getColor(R.color.yellow_grey_btn));

        comment_starbar1.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Each bar's listener checks its new rating against the other bar's current one,
                // so the button state is right whichever bar was changed last.
                b_right.setEnabled(rating > 0f && comment_starbar2.getRating() > 0f);
                if (rating > 0f && comment_starbar2.getRating() > 0f) {
                    b_right.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    b_right.setTextColor(context.getResources().getColor(R.color.yellow_grey_btn));
                }
                // The form scrolls back to the top after every rating change on either bar.
                sv_show_et.scrollTo(0, 0);
            }
        });

        comment_starbar2.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                b_right.setEnabled(rating > 0f && comment_starbar1.getRating() > 0f);
                if (rating > 0f && comment_starbar1.getRating() > 0f) {
                    b_right.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    b_right.setTextColor(context.getResources().getColor(R.color.yellow_grey_btn));
                }
                sv_show_et.scrollTo(0, 0);
            }
        });

        b_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        b_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick((int) comment_starbar1.getRating(), (int) comment_starbar2.getRating(), et_reserve_contact.getText()
                            .toString(), et_reserve_remark.getText().toString());
                }
                dialog.dismiss();
            }
        });

        // Same star-based width rule as showCommentStarDialog, with the same caps.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int width = screenWidth - DisplayUtils.dp2px(50);
        Drawable drawable = context.getResources().getDrawable(R.drawable.btn_star_selected);
        if (drawable != null) {
            int startWidth = drawable.getIntrinsicWidth() * 5 + DisplayUtils.dp2px(70);
            if (startWidth > screenWidth) {
                startWidth = screenWidth;
            }
            width = Math.max(startWidth, width);
        }
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * currentCity and oldCity must be non-null, because CityAdapter reads their names for every
     * row. A row click reports its position in data.
     */
    public static void showChooseCity(Context context, YGCity oldCity, YGCity currentCity, List<YGCity> data,
            final ChooseCityInvoke listener) {

        View view = LayoutInflater.from(context).inflate(R.layout.layout_choose_city, null);

        // Unlike most dialogs here, no width is set, so the AlertDialog window keeps its default
        // size.
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ListView lv_city = (ListView) view.findViewById(R.id.lv_city);
        // The constructor takes the current city before the old one; getView gives the current
        // city precedence when a name matches both.
        lv_city.setAdapter(new CityAdapter(context, data, currentCity, oldCity));
        lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listener may be null; the dialog dismisses either way after the tap.
                if (listener != null) {
                    listener.invoke(position);
                }
                dialog.dismiss();
            }
        });

    }

    /**
     * Shows a month calendar sliding up from the bottom at full screen width; tapping a day passes
     * the calendar's date text to chooseCallBack and dismisses. enableArray goes to the calendar
     * as given. choosedStr, if not null, is a hyphen-separated year-month-day string that picks
     * the first month shown and tints that day.
     */
    public static void showChooseCalendarDialog(final Context context, final int[] enableArray, String choosedStr, final TimeCallBackListener listener) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_choose_calendar, null);

        // The content starts with a zoom-in animation and, below, the inner llbg layout with a
        // bottom-in slide, both on top of the window's own popup animation style.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        view.startAnimation(anim);

        final Dialog dialog = new AlertDialog.Builder(context).create();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view, layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context);

        window.setAttributes(lp);

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.popupAnimationBottom);

        LinearLayout llbg = (LinearLayout) view.findViewById(R.id.llbg);
        llbg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_in));

        // Touches that reach the root view animate it: DOWN starts the zoom-out animation and UP
        // the zoom-in one. The listener never consumes an event.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.startAnimation(AnimationUtils.loadAnimation(v.getContext(),
                                R.anim.zoom_out));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        view.startAnimation(AnimationUtils.loadAnimation(v.getContext(),
                                R.anim.zoom_in));
                        break;
                }
                return false;
            }
        });

        // This fires on every dismiss, including the one after a day tap, so a caller sees
        // chooseCallBack followed by cancel(); the back key or an outside touch give cancel()
        // alone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.cancel();
                }
            }
        });

        final TextView tv_caltitle = (TextView) view.findViewById(R.id.tv_caltitle);
        final KCalendar kc_calendar = (KCalendar) view.findViewById(R.id.kc_calendar);
        // With no enableArray the calendar receives 1024 ones in its place.
        if (enableArray == null) {
            int enableArray1[] = new int[1024];
            for (int i = 0; i < enableArray1.length; i++) {
                enableArray1[i] = 1;
            }
            kc_calendar.setEnableArray(enableArray1);
        } else {
            kc_calendar.setEnableArray(enableArray);
        }
        // The title starts as the calendar's own year and month joined with the year and month
        // strings, and is replaced below when choosedStr is given.
        tv_caltitle.setText(kc_calendar.getCalendarYear()
                + context.getResources().getString(R.string.Calendar_year)
                + kc_calendar.getCalendarMonth() + context.getResources().getString(R.string.month));

        // The year is the text before the first hyphen and the month the text between the first
        // and last hyphens, so the string needs two hyphens with numbers around them or parsing
        // throws. For a Y-M-D string with month 7 the calendar opens on month 7 of year Y, and the
        // whole string goes to setCalendarDayBgColor to tint that day.
        if (choosedStr != null) {
            int toaday_y = Integer.parseInt(choosedStr.substring(0, choosedStr.indexOf("-")));
            int today_m = Integer.parseInt(choosedStr.substring(choosedStr.indexOf("-") + 1,
                    choosedStr.lastIndexOf("-")));
            tv_caltitle.setText(toaday_y + context.getResources().getString(R.string.Calendar_year)
                    + today_m + context.getResources().getString(R.string.month));

            kc_calendar.showCalendar(toaday_y, today_m);
            kc_calendar.setCalendarDayBgColor(choosedStr, R.drawable.bgc_yellow_r4);
        }

        List<String> list = new ArrayList<String>();
        list.add("2014-04-01");
        list.add("2014-04-02");
        kc_calendar.addMarks(list, 0);

        // The calendar's dateFormat reaches chooseCallBack unchanged before the dismiss; the
        // overload below splits it into three numeric parts.
        kc_calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {
                if (listener != null) {
                    listener.chooseCallBack(dateFormat);
                }
                dialog.dismiss();
            }
        });

        // Rewrites the title whenever the calendar reports a new year and month, in the same
        // year-then-month form.
        kc_calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

            @Override
            public void onCalendarDateChanged(int year, int month) {
                tv_caltitle.setText(year + context.getResources().getString(R.string.Calendar_year)
                        + month + context.getResources().getString(R.string.month));
            }
        });

        // The arrows only call nextMonth and prevMonth; the title is updated only through the
        // date-changed listener above.
        RelativeLayout tv_pub_calendar_next = (RelativeLayout)view.findViewById(R.id.tv_pub_calendar_next);
        tv_pub_calendar_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    kc_calendar.nextMonth();    
            }
        });
        RelativeLayout tv_pub_calendar_prev = (RelativeLayout)view.findViewById(R.id.tv_pub_calendar_prev);
        tv_pub_calendar_prev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    kc_calendar.prevMonth();    
            }
        });

    }

    /**
     * The same calendar for a DateTimePicker listener: the day comes as year, zero-based month and
     * day, with a null picker.
     */
    public static void showChooseCalendarDialog(Context context, int[] enableArray, String choosedStr,
            final DateTimePicker.OnDateTimeChangeListener listener) {
        showChooseCalendarDialog(context, enableArray, choosedStr, new TimeCallBackListener() {

            @Override
            public void chooseCallBack(String time) {
                // The time text must hold three hyphen-separated numbers. The middle one is
                // lowered by 1, so a month part of 7 arrives as 6. listener must be non-null,
                // since both callbacks use it unchecked.
                String[] ymd = time.split("-");
                listener.onTimeChange(null, Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            }

            @Override
            public void cancel() {
                // Because every dismiss calls cancel(), doCancel also follows each successful
                // pick.
                listener.doCancel();
            }
        });
    }

    /**
     * chooseCallBack gets the calendar's date text for a tapped day; cancel runs on every dismiss
     * of the calendar dialog, picks included.
     */
    public static interface TimeCallBackListener {
        public void chooseCallBack(String time);

        public void cancel();
    }

    /**
     * Takes the chosen city object itself, whereas ChooseCityInvoke takes only a list position.
     */
    public interface OnChooseCityListener {
        void chooseCity(YGCity newCity);
    }

    /**
     * Receives the first and second bar's ratings cut to whole stars, then the contact and remark
     * text; only the submit button calls it.
     */
    public interface OnAppointmentCommentsListener {
        /**
         * @param tservice
         *            医生
         */
        void onConfirmClick(int tservice, int hservice, String contact, String content);
    }

    /**
     * whichClick is CHOOSE_CANCEL or CHOOSE_SUBMIT; starCount is 0 on cancel and the cut rating on
     * submit.
     */
    public interface OnChooseStarListener {
        void onConfirmClick(int whichClick, int starCount, String contact, String content);
    }

    /**
     * Receives the picked day carrying the hour, minute and second of the moment confirm was
     * pressed.
     */
    public interface OnChooseDateListener {
        void chooseDate(Date date);
    }

    /**
     * section is the entry of the appointment_time string array selected on the section wheel.
     */
    public interface OnChooseAppointmentDateListener {
        void chooseDate(Date date, String section);
    }

    /**
     * Shows year, month, day and section wheels at the bottom of the screen, limited to the range
     * minDate..maxDate, and on confirm passes the built date and the chosen section text. Null
     * bounds default to the first day of the year ten years before and the last day of the year
     * ten years after the starting year. A max before min collapses the range to the min day. The
     * starting day is chooseDate, or now when it is null. The listener is optional.
     */
    public static void showChooseAppointmentDateDialog(final Context context, final Date minDate, final Date maxDate, final Date chooseDate,
            final OnChooseAppointmentDateListener onChooseDateListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_appointment_date, null);

        final TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
        Date date = new Date();
        // The header starts on today and is overwritten with chooseDate just below when one is
        // given; it shows chooseDate as given even when the wheels are clamped into the range,
        // until a wheel moves.
        tv_date.setText(DateUtils.dateFormatYZMZDZ(date) + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(date)));
        final Dialog dialog = new AlertDialog.Builder(context).create();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view, layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context);

        window.setAttributes(lp);

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.popupAnimationBottom);

        // All three calendars start at now; only current is moved to chooseDate, and the bounds
        // are then set from minDate, maxDate or the defaults.
        Calendar current = new GregorianCalendar();
        Calendar minCalendar = new GregorianCalendar();
        Calendar maxCalendar = new GregorianCalendar();

        if (chooseDate != null) {
            current.setTime(chooseDate);
            tv_date.setText(DateUtils.dateFormatYZMZDZ(chooseDate) + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(chooseDate)));
        }

        // Months here are zero-based as in Calendar.MONTH; the month wheel shows them plus 1.
        int curYear = current.get(Calendar.YEAR);
        int curMonth = current.get(Calendar.MONTH);

        int curDay = current.get(Calendar.DAY_OF_MONTH);

        if (minDate != null) {
            minCalendar.setTime(minDate);
        } else {
            // set(year, month, day) keeps the present time of day, so the default bounds carry the
            // clock time of the call; only their year, month and day are read below.
            minCalendar.set(curYear - 10, 0, 1);
        }
        if (maxDate != null) {
            maxCalendar.setTime(maxDate);
        } else {

            maxCalendar.set(curYear + 10, 11, 31);
        }
        if (maxCalendar.getTimeInMillis() < minCalendar.getTimeInMillis()) {
            // maxCalendar then points to the same object as minCalendar, so both bounds read the
            // same year, month and day and the wheels offer only that one day.
            maxCalendar = minCalendar;
        }

        int minYear = minCalendar.get(Calendar.YEAR);
        int minMonth = minCalendar.get(Calendar.MONTH);
        int minDay = minCalendar.get(Calendar.DATE);

        int maxYear = maxCalendar.get(Calendar.YEAR);
        int maxMonth = maxCalendar.get(Calendar.MONTH);
        int maxDay = maxCalendar.get(Calendar.DATE);

        // Only the year is clamped here; an in-range year with a month or day outside the range is
        // corrected by the month and day branches below.
        if (curYear < minYear) { // 如果小于最小年份

            curYear = minYear;
            curMonth = minMonth;
            curDay = minDay;
        } else if (curYear > maxYear) { // 如果大于最大年份

            curYear = maxYear;
            curMonth = maxMonth;
            curDay = maxDay;
        }
        // Holds {minYear, maxYear}; the year wheel shows minYear..maxYear, so wheel item i stands
        // for year minYear + i.
        int[] state_end = new int[] { minYear, maxYear };
        int[] month_start_end;
        int[] day_start_end;
        final WheelView year = (WheelView) view.findViewById(R.id.year);
        // 设置“年”的显示数据
        year.setCyclic(false);

        year.setAdapter(new NumericWheelAdapter(minYear, maxYear));// 设置"年"的显示数据
        year.setCurrentItem(curYear - minYear);// 初始化时显示的数据

        final WheelView month = (WheelView) view.findViewById(R.id.month);
        month.setCyclic(false);

        int month_start = 1;
        int month_end = 12;
        int monthIndex = 0;
        // The month wheel spans minMonth+1..maxMonth+1 when the range lies in one year, starts at
        // minMonth+1 in its first year, ends at maxMonth+1 in its last, and is 1..12 otherwise.
        // monthIndex is the position in that span: in the first year with minMonth 3 the wheel
        // shows 4..12 and curMonth 5 gives index 2, which displays 6.
        if (curYear == minYear && curYear == maxYear) {
            month_start = minMonth + 1;
            month_end = maxMonth + 1;
            if (curMonth >= minMonth && curMonth <= maxMonth) {
                monthIndex = curMonth - minMonth;
            } else if (curMonth < minMonth) {
                monthIndex = 0;
                curMonth = minMonth;
                curDay = minDay;
            } else {
                monthIndex = maxMonth - minMonth;
                curMonth = maxMonth;
                curDay = maxDay;
            }

        } else if (curYear == minYear) {
            month_start = minMonth + 1;
            // A month before minMonth is moved up to minMonth with index 0 while curDay is kept;
            // the day branch then starts that month's wheel at minDay.
            if (curMonth >= minMonth) {
                monthIndex = curMonth - minMonth;
            } else {
                curMonth = minMonth;
            }
        } else if (curYear == maxYear) {
            month_end = maxMonth + 1;
            // In the last year the wheel starts at 1, so the zero-based curMonth is itself the
            // index; a later month snaps to maxMonth.
            if (curMonth <= maxMonth) {
                monthIndex = curMonth;
            } else {
                monthIndex = maxMonth;
                curMonth = maxMonth;
            }
        } else {
            monthIndex = curMonth;
        }
        month.setAdapter(new NumericWheelAdapter(month_start, month_end));
        month.setCurrentItem(monthIndex);
        month_start_end = new int[] { month_start, month_end };

        final WheelView day = (WheelView) view.findViewById(R.id.day);
        day.setCyclic(false);
        int day_start = 1;
        int day_end;
        int dayIndex = 0;
        // The day wheel starts at minDay only in the range's first month and ends at maxDay only
        // in its last month; other months run from 1 to the length getDayEnd gives. When min and
        // max share a month the span is minDay..maxDay and the index is clamped: minDay 10, maxDay
        // 20 and curDay 25 give min(25,20)-10 = 10, showing 20.
        if (curYear == minYear && curYear == maxYear) {
            if (minMonth == maxMonth) {
                day_start = minDay;
                day_end = maxDay;
                if (curDay <= minDay) {
                    dayIndex = 0;
                } else {
                    dayIndex = Math.min(curDay, maxDay) - day_start;

                }

            } else if (curMonth == minMonth) {
                day_start = minDay;
                if (curDay >= minDay) {
                    dayIndex = curDay - minDay;
                }
                day_end = getDayEnd(minYear, minMonth);
            } else if (curMonth == maxMonth) {
                // day_end is the smaller of maxDay and the month's length; a curDay past it is
                // moved to the last item.
                int maxDayEnd = getDayEnd(maxYear, maxMonth);
                day_end = maxDayEnd >= maxDay ? maxDay : maxDayEnd;
                if (curDay <= day_end) {
                    dayIndex = curDay - day_start;
                } else {
                    dayIndex = day_end - day_start;
                }
            } else {
                // A month strictly between the first and last of a one-year range offers the whole
                // month, and the index is curDay - 1.
                dayIndex = curDay - day_start;
                day_end = getDayEnd(curYear, curMonth);
            }
        } else if (curYear == minYear && curMonth == minMonth) {
            day_start = minDay;
            if (curDay >= minDay) {
                dayIndex = curDay - minDay;
            }
            day_end = getDayEnd(minYear, minMonth);
        } else if (curYear == maxYear && curMonth == maxMonth) {
            int maxDayEnd = getDayEnd(maxYear, maxMonth);
            day_end = maxDayEnd >= maxDay ? maxDay : maxDayEnd;
            if (curDay <= day_end) {
                dayIndex = curDay - day_start;
            } else {
                dayIndex = day_end - day_start;
            }
        } else {
            // Every other month offers 1 to its length, for example 1..30 for zero-based month 3.
            dayIndex = curDay - day_start;
            day_end = getDayEnd(curYear, curMonth);
        }
        day.setAdapter(new NumericWheelAdapter(day_start, day_end));
        day.setCurrentItem(dayIndex);
        day_start_end = new int[] { day_start, day_end };

        // The section wheel lists this string array in order and starts on its first entry; the
        // index selected on confirm picks the text passed to the listener.
        final String[] list = context.getResources().getStringArray(R.array.appointment_time);

        final WheelView wv_section = (WheelView) view.findViewById(R.id.wv_section);
        wv_section.setCyclic(false);
        wv_section.setCurrentItem(0);
        wv_section.setAdapter(new ArrayWheelAdapter<String>(list, list.length));
        // The spans are copied into final references so the anonymous listeners can read them. The
        // arrays stay mutable, and the year and month listeners rewrite month_start_end1 and
        // day_start_end1 so later wheel events use the current spans.
        final int[] state_end1 = state_end;
        final int[] month_start_end1 = month_start_end;
        final int[] day_start_end1 = day_start_end;
        final int min_month = minMonth;
        final int min_day = minDay;
        final int max_month = maxMonth;
        final int max_day = maxDay;
        // Moving the year rebuilds the month wheel for that year's span, then the day wheel for
        // the month now under it, then rewrites the header. The order matters: the day span
        // depends on the month adapter just installed and the month index it keeps selected.
        OnWheelChangedListener yearListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int year_num = newValue + state_end1[0];
                int month_start = 1;
                int month_end = 12;
                int month_num = 0;
                int day_start = 1;
                int day_end = 31;
                int day_num = 0;
                if (year_num == state_end1[0] && year_num == state_end1[1]) {
                    // 如果是一年，month的范围在最小到最大之间
                    month_start = min_month + 1;
                    month_end = max_month + 1;
                } else if (year_num == state_end1[0]) {
                    month_start = min_month + 1;
                    day_start_end1[0] = min_day;
                    day_start = min_day;
                    day_end = getDayEnd(state_end1[0], min_month);
                } else if (year_num == state_end1[1]) {// 到了最大年
                    month_end = max_month + 1;
                }
                // 先判断month的最大值，初始化month
                month.setAdapter(new NumericWheelAdapter(month_start, month_end));
                int month_num1 = month.getCurrentItem();
                // Days start at min_day only for month index 0 in the first year, where index 0
                // stands for min_month+1.
                day_start = year_num == state_end1[0] && month_num1 == 0 ? min_day : 1;

                // When the selected month is the wheel's last and the year is the last one, that
                // month is max_month+1 and the days end at max_day; any other month ends at its
                // length, so month 2 of a leap year ends at 29.
                if (month_num1 == month.getAdapter().getItemsCount() - 1) {
                    month_num = (int) month.getAdapter().getItem(month_num1);
                    if (year_num == state_end1[1] && month_num == max_month + 1) {
                        day_end = max_day;
                    } else {
                        day_end = getDayEnd(year_num, month_num - 1);
                    }

                } else {
                    month_num = (int) month.getAdapter().getItem(month_num1);
                    day_end = getDayEnd(year_num, month_num - 1);
                }
                // 重置month的值
                month_num = month_start + month_num1;
                month_start_end1[0] = month_start;
                month_start_end1[1] = month_end;
                day_start_end1[0] = day_start;
                day_start_end1[1] = day_end;
                // The new day adapter replaces the old one; the header day is read from the
                // adapter at whatever index the day wheel kept.
                day.setAdapter(new NumericWheelAdapter(day_start, day_end));
                int day_num1 = day.getCurrentItem();
                if (day_num1 == day.getAdapter().getItemsCount() - 1) {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                } else {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                }
                // The header joins the year, month and day numbers with the app's year, month and
                // day strings and appends the weekday DateUtils derives for that date.
                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        // Moving the month recomputes the day span and rebuilds the day wheel. A month wheel of
        // one item means the range's only month, giving min_day..max_day; the first month of the
        // first year starts at min_day; the last month of the last year ends at max_day; any other
        // month runs 1 to its length.
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The month number is the index plus the wheel's current first month; a start of 4
                // and index 2 give 6.
                int month_num = newValue + month_start_end1[0];
                int day_start = 1;
                int day_end = 31;
                int day_num = 0;
                int year_num = state_end1[0] + year.getCurrentItem();
                if (month_num == month_start_end1[0]
                        && month_num == month_start_end1[1]) {
                    day_start = min_day;
                    day_end = max_day;

                } else if (month_num == month_start_end1[0] && year_num == state_end1[0]) {
                    day_start = min_day;

                    day_end = getDayEnd(year_num, month_num - 1);

                } else if (month_num == month_start_end1[1] && year_num == state_end1[1]) {
                    day_end = max_day;
                } else {
                    day_end = getDayEnd(year_num, month_num - 1);

                }

                // 根据判断的Month的value，修改Day的Adapter
                day.setAdapter(new NumericWheelAdapter(day_start, day_end));
                day_start_end1[0] = day_start;
                day_start_end1[1] = day_end;
                int day_num1 = day.getCurrentItem();
                if (day_num1 == day.getAdapter().getItemsCount() - 1) {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                } else {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                }
                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        // Only rewrites the header: the day number is the index plus the current first day from
        // day_start_end1, and the month number is read from the month adapter.
        OnWheelChangedListener dayListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int day_num = newValue + day_start_end1[0];
                int year_num = state_end1[0] + year.getCurrentItem();
                int month_num = (int) month.getAdapter().getItem(month.getCurrentItem());
                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        // The listeners are added after the initial setCurrentItem calls, so the starting
        // positions set above trigger none of them.
        year.addChangingListener(yearListener);
        month.addChangingListener(monthListener);
        day.addChangingListener(dayListener);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        // Builds the result from adapter values rather than indices. If the last day item is
        // selected its value is clamped to the month's real length, so a wheel ending at 31 under
        // month 2 gives 28 or 29. set(year, month - 1, day) turns the shown month back into
        // Calendar's zero-based one and leaves the time of day at the moment of the click.
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.YEAR, state_end1[0] + year.getCurrentItem());
                int curMonth = 0;
                int curDay = 0;
                int year_num = state_end1[0] + year.getCurrentItem();
                curMonth = (int) month.getAdapter().getItem(month.getCurrentItem());
                if (day.getCurrentItem() == day.getAdapter().getItemsCount() - 1) {
                    curDay = (int) day.getAdapter().getItem(day.getCurrentItem());
                    int endDay = getDayEnd(year_num, curMonth - 1);
                    if (endDay < curDay) {
                        curDay = endDay;
                    }
                } else {
                    curDay = (int) day.getAdapter().getItem(day.getCurrentItem());
                }
                // The section index picks the entry of list passed to the listener alongside the
                // date.
                int section = wv_section.getCurrentItem();
                calendar.set(state_end1[0] + year.getCurrentItem(), curMonth - 1, curDay);
                if (onChooseDateListener != null) {
                    onChooseDateListener.chooseDate(calendar.getTime(), list[section]);
                }
                dialog.dismiss();
            }
        });

        // Cancel only dismisses; no listener is told, unlike the calendar dialog's dismiss
        // callback.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the number of days in a month. The 1-based month number is looked up as text in the
     * 31-day and 30-day lists; anything else is treated as February. For example month_start 3
     * becomes "4" and gives 30, and any value outside 0..11 also falls through to the February
     * branch.
     */
    private static int getDayEnd(int year_num, int month_start) {
        List<String> big = Arrays.asList("1", "3", "5", "7", "8", "10", "12");
        List<String> little = Arrays.asList("4", "6", "9", "11");
        int day_end;
        // month_start is zero-based, as in Calendar.MONTH
        if (big.contains(String.valueOf(month_start + 1))) {
            day_end = 31;
        } else if (little.contains(String.valueOf(month_start + 1))) {
            day_end = 30;
        } else {
            // Gregorian leap rule: divisible by 4 but not by 100, or divisible by 400; a year
            // divisible by 100 but not by 400 gets 28.
            if ((year_num % 4 == 0 && year_num % 100 != 0) || year_num % 400 == 0) {
                day_end = 29;
            } else {
                day_end = 28;
            }

        }
        return day_end;
    }

    /**
     * Same wheel logic as showChooseAppointmentDateDialog without the section wheel, centred at
     * the screen width less DisplayUtils.dp2px(100) and with no slide animation; confirm passes
     * only the date. The header shows the layout's own text until chooseDate is given or a wheel
     * moves.
     */
    public static void showChooseDateDialog(final Context context, final Date minDate, final Date maxDate, final Date chooseDate,
            final OnChooseDateListener onChooseDateListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_choose_date, null);
        final TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
        final Dialog dialog = new AlertDialog.Builder(context).create();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view, layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER_VERTICAL);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = DisplayUtils.getScreenWidth(context) - DisplayUtils.dp2px(100);

        window.setAttributes(lp);

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Calendar current = new GregorianCalendar();
        Calendar minCalendar = new GregorianCalendar();
        Calendar maxCalendar = new GregorianCalendar();

        if (chooseDate != null) {
            current.setTime(chooseDate);
            tv_date.setText(DateUtils.dateFormatYZMZDZ(chooseDate) + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(chooseDate)));
        }

        int curYear = current.get(Calendar.YEAR);
        int curMonth = current.get(Calendar.MONTH);
        int curDay = current.get(Calendar.DAY_OF_MONTH);

        if (minDate != null) {
            minCalendar.setTime(minDate);
        } else {
            minCalendar.set(curYear - 10, 0, 1);
        }
        if (maxDate != null) {
            maxCalendar.setTime(maxDate);
        } else {

            maxCalendar.set(curYear + 10, 11, 31);
        }
        // As above, a max before min makes maxCalendar the same object, leaving the min day as the
        // only choice.
        if (maxCalendar.getTimeInMillis() < minCalendar.getTimeInMillis()) {
            maxCalendar = minCalendar;
        }

        int minYear = minCalendar.get(Calendar.YEAR);
        int minMonth = minCalendar.get(Calendar.MONTH);
        int minDay = minCalendar.get(Calendar.DATE);

        int maxYear = maxCalendar.get(Calendar.YEAR);
        int maxMonth = maxCalendar.get(Calendar.MONTH);
        int maxDay = maxCalendar.get(Calendar.DATE);

        // Only the year is clamped here; months and days are brought into range by the branches
        // below.
        if (curYear < minYear) { // 如果小于最小年份

            curYear = minYear;
            curMonth = minMonth;
            curDay = minDay;
        } else if (curYear > maxYear) { // 如果大于最大年份

            curYear = maxYear;
            curMonth = maxMonth;
            curDay = maxDay;
        }
        int[] state_end = new int[] { minYear, maxYear };
        int[] month_start_end;
        int[] day_start_end;
        final WheelView year = (WheelView) view.findViewById(R.id.year);
        // 设置“年”的显示数据
        year.setCyclic(false);

        year.setAdapter(new NumericWheelAdapter(minYear, maxYear));// 设置"年"的显示数据
        year.setCurrentItem(curYear - minYear);// 初始化时显示的数据

        final WheelView month = (WheelView) view.findViewById(R.id.month);
        month.setCyclic(false);

        int month_start = 1;
        int month_end = 12;
        int monthIndex = 0;
        // Month span and index follow the same four cases as the appointment picker: one-year
        // range, first year, last year, or a full 1..12 year.
        if (curYear == minYear && curYear == maxYear) {
            month_start = minMonth + 1;
            month_end = maxMonth + 1;
            if (curMonth >= minMonth && curMonth <= maxMonth) {
                monthIndex = curMonth - minMonth;
            } else if (curMonth < minMonth) {
                monthIndex = 0;
                curMonth = minMonth;
                curDay = minDay;
            } else {
                monthIndex = maxMonth - minMonth;
                curMonth = maxMonth;
                curDay = maxDay;
            }

        } else if (curYear == minYear) {
            month_start = minMonth + 1;
            if (curMonth >= minMonth) {
                monthIndex = curMonth - minMonth;
            } else {
                curMonth = minMonth;
            }
        } else if (curYear == maxYear) {
            month_end = maxMonth + 1;
            if (curMonth <= maxMonth) {
                monthIndex = curMonth;
            } else {
                monthIndex = maxMonth;
                curMonth = maxMonth;
            }
        } else {
            monthIndex = curMonth;
        }
        month.setAdapter(new NumericWheelAdapter(month_start, month_end));
        month.setCurrentItem(monthIndex);
        month_start_end = new int[] { month_start, month_end };

        final WheelView day = (WheelView) view.findViewById(R.id.day);
        day.setCyclic(false);
        int day_start = 1;
        int day_end;
        int dayIndex = 0;
        // Day span and index follow the same cases as the appointment picker, starting at minDay
        // only in the first month and ending at maxDay only in the last.
        if (curYear == minYear && curYear == maxYear) {
            if (minMonth == maxMonth) {
                day_start = minDay;
                day_end = maxDay;
                if (curDay <= minDay) {
                    dayIndex = 0;
                } else {
                    dayIndex = Math.min(curDay, maxDay) - day_start;

                }

            } else if (curMonth == minMonth) {
                day_start = minDay;
                if (curDay >= minDay) {
                    dayIndex = curDay - minDay;
                }
                day_end = getDayEnd(minYear, minMonth);
            } else if (curMonth == maxMonth) {
                int maxDayEnd = getDayEnd(maxYear, maxMonth);
                day_end = maxDayEnd >= maxDay ? maxDay : maxDayEnd;
                if (curDay <= day_end) {
                    dayIndex = curDay - day_start;
                } else {
                    dayIndex = day_end - day_start;
                }
            } else {
                dayIndex = curDay - day_start;
                day_end = getDayEnd(curYear, curMonth);
            }
        } else if (curYear == minYear && curMonth == minMonth) {
            day_start = minDay;
            if (curDay >= minDay) {
                dayIndex = curDay - minDay;
            }
            day_end = getDayEnd(minYear, minMonth);
        } else if (curYear == maxYear && curMonth == maxMonth) {
            int maxDayEnd = getDayEnd(maxYear, maxMonth);
            day_end = maxDayEnd >= maxDay ? maxDay : maxDayEnd;
            if (curDay <= day_end) {
                dayIndex = curDay - day_start;
            } else {
                dayIndex = day_end - day_start;
            }
        } else {
            dayIndex = curDay - day_start;
            day_end = getDayEnd(curYear, curMonth);
        }
        day.setAdapter(new NumericWheelAdapter(day_start, day_end));
        day.setCurrentItem(dayIndex);
        day_start_end = new int[] { day_start, day_end };

        // The listeners share and rewrite these arrays so each wheel event reads the spans the
        // previous event left.
        final int[] state_end1 = state_end;
        final int[] month_start_end1 = month_start_end;
        final int[] day_start_end1 = day_start_end;
        final int min_month = minMonth;
        final int min_day = minDay;
        final int max_month = maxMonth;
        final int max_day = maxDay;
        // Rebuilds the month wheel for the new year, then the day wheel for the month it keeps
        // selected, then the header, in that order.
        OnWheelChangedListener yearListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int year_num = newValue + state_end1[0];
                int month_start = 1;
                int month_end = 12;
                int month_num = 0;
                int day_start = 1;
                int day_end = 31;
                int day_num = 0;
                if (year_num == state_end1[0] && year_num == state_end1[1]) {
                    // 如果是一年，month的范围在最小到最大之间
                    month_start = min_month + 1;
                    month_end = max_month + 1;
                } else if (year_num == state_end1[0]) {
                    month_start = min_month + 1;
                    day_start_end1[0] = min_day;
                    day_start = min_day;
                    day_end = getDayEnd(state_end1[0], min_month);
                } else if (year_num == state_end1[1]) {// 到了最大年
                    month_end = max_month + 1;
                }
                // 先判断month的最大值，初始化month
                month.setAdapter(new NumericWheelAdapter(month_start, month_end));
                int month_num1 = month.getCurrentItem();
                // Only month index 0 of the first year starts at min_day.
                day_start = year_num == state_end1[0] && month_num1 == 0 ? min_day : 1;

                if (month_num1 == month.getAdapter().getItemsCount() - 1) {
                    month_num = (int) month.getAdapter().getItem(month_num1);
                    if (year_num == state_end1[1] && month_num == max_month + 1) {
                        day_end = max_day;
                    } else {
                        day_end = getDayEnd(year_num, month_num - 1);
                    }

                } else {
                    month_num = (int) month.getAdapter().getItem(month_num1);
                    day_end = getDayEnd(year_num, month_num - 1);
                }
                // 重置month的值
                month_num = month_start + month_num1;
                month_start_end1[0] = month_start;
                month_start_end1[1] = month_end;
                day_start_end1[0] = day_start;
                day_start_end1[1] = day_end;
                day.setAdapter(new NumericWheelAdapter(day_start, day_end));
                int day_num1 = day.getCurrentItem();
                if (day_num1 == day.getAdapter().getItemsCount() - 1) {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                } else {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                }
                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        // Recomputes the day span for the newly shown month and rebuilds the day wheel before
        // rewriting the header.
        OnWheelChangedListener monthListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int month_num = newValue + month_start_end1[0];
                int day_start = 1;
                int day_end = 31;
                int day_num = 0;
                int year_num = state_end1[0] + year.getCurrentItem();
                if (month_num == month_start_end1[0]
                        && month_num == month_start_end1[1]) {
                    day_start = min_day;
                    day_end = max_day;

                } else if (month_num == month_start_end1[0] && year_num == state_end1[0]) {
                    day_start = min_day;

                    day_end = getDayEnd(year_num, month_num - 1);

                } else if (month_num == month_start_end1[1] && year_num == state_end1[1]) {
                    day_end = max_day;
                } else {
                    day_end = getDayEnd(year_num, month_num - 1);

                }

                // 根据判断的Month的value，修改Day的Adapter
                day.setAdapter(new NumericWheelAdapter(day_start, day_end));
                day_start_end1[0] = day_start;
                day_start_end1[1] = day_end;
                int day_num1 = day.getCurrentItem();
                if (day_num1 == day.getAdapter().getItemsCount() - 1) {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                } else {
                    day_num = (int) day.getAdapter().getItem(day_num1);
                }
                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        // Only rewrites the header from the current year, month and day positions.
        OnWheelChangedListener dayListener = new OnWheelChangedListener() {

            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int day_num = newValue + day_start_end1[0];
                int year_num = state_end1[0] + year.getCurrentItem();
                int month_num = (int) month.getAdapter().getItem(month.getCurrentItem());

                tv_date.setText(year_num + context.getResources().getString(R.string.Calendar_year)
                        + month_num + context.getResources().getString(R.string.month) + day_num
                        + context.getResources().getString(R.string.day)
                        + DateUtils.getWeekFormat(DateUtils.getDayOfWeek(DateUtils.getDate(year_num, month_num, day_num))));
            }
        };
        year.addChangingListener(yearListener);
        month.addChangingListener(monthListener);
        day.addChangingListener(dayListener);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        // Reads year, month and day from the adapters, clamps a last-item day to the month's
        // length, and keeps the current time of day in the result.
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = new GregorianCalendar();
                calendar.set(Calendar.YEAR, state_end1[0] + year.getCurrentItem());
                int curMonth = 0;
                int curDay = 0;
                int year_num = state_end1[0] + year.getCurrentItem();
                curMonth = (int) month.getAdapter().getItem(month.getCurrentItem());
                if (day.getCurrentItem() == day.getAdapter().getItemsCount() - 1) {
                    curDay = (int) day.getAdapter().getItem(day.getCurrentItem());
                    int endDay = getDayEnd(year_num, curMonth - 1);
                    if (endDay < curDay) {
                        curDay = endDay;
                    }
                } else {
                    curDay = (int) day.getAdapter().getItem(day.getCurrentItem());
                }
                calendar.set(state_end1[0] + year.getCurrentItem(), curMonth - 1, curDay);
                if (onChooseDateListener != null) {
                    onChooseDateListener.chooseDate(calendar.getTime());
                }
                dialog.dismiss();
            }
        });

        // Cancel only dismisses; the listener is not called.
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Lists the cities in data, marking the row whose name matches currentCity with a location
     * label and the row matching oldCity with a category header and divider in place of its name.
     * Names are compared with equals after a null or empty name becomes the empty string, so both
     * cities must be non-null.
     */
    public static class CityAdapter extends BaseAdapter {
        private YGCity currentCity;
        private List<YGCity> data;
        private YGCity oldCity;
        private LayoutInflater inflater;

        public CityAdapter(Context context, List<YGCity> data, YGCity currentCity, YGCity oldCity) {

            this.currentCity = currentCity;
            this.oldCity = oldCity;
            this.data = data;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // data must be non-null; its size is the row count, and an empty list shows no rows.
            return data.size();
        }

        @Override
        public YGCity getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, matching what showChooseCity reports on a tap.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and reused; the ViewHolder tag saves the four findViewById
            // lookups on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_personal_choose_city, null);
                holder.tv_update_city = (TextView) convertView.findViewById(R.id.tv_update_city);
                holder.tv_location = (TextView) convertView.findViewById(R.id.tv_location);
                holder.v_line = convertView.findViewById(R.id.v_line);
                holder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String name = getItem(position).name;
            // A null or empty name becomes the empty string, so equals is never called on null and
            // such a row matches a city whose own name is the empty string.
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            // currentCity is checked first, so a row matching both cities shows as the current
            // one. Every branch sets the visibility of all four views, so a recycled row never
            // keeps the previous row's state.
            if (name.equals(currentCity.name)) {
                holder.tv_category.setVisibility(View.GONE);

                holder.v_line.setVisibility(View.GONE);
                holder.tv_update_city.setVisibility(View.VISIBLE);
                holder.tv_update_city.setText(name);
                holder.tv_location.setVisibility(View.VISIBLE);
            } else if (name.equals(oldCity.name)) {
                holder.tv_update_city.setVisibility(View.GONE);
                holder.tv_location.setVisibility(View.GONE);
                // This fixed label is shown in place of the city name, which is hidden on this
                // row.
                holder.tv_category.setText("历史访问");
                holder.tv_category.setVisibility(View.VISIBLE);

                holder.v_line.setVisibility(View.VISIBLE);
            } else {
                holder.v_line.setVisibility(View.GONE);
                holder.tv_location.setVisibility(View.GONE);
                holder.tv_category.setVisibility(View.GONE);
                holder.tv_update_city.setVisibility(View.VISIBLE);
                holder.tv_update_city.setText(name);
            }

            return convertView;
        }

        /**
         * Holds the four views of one row so reused rows skip the lookups.
         */
        private class ViewHolder {
            TextView tv_update_city;
            TextView tv_location;
            TextView tv_category;
            View v_line;
        }
    }

}
