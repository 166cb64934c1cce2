/*
 * Builds and shows a styled AlertDialog from settings collected by the nested Builder. Each show
 * call inflates a fresh layout in createDialog, picks a one- or two-button layout unless a layout
 * id was given, wires the buttons and dismiss handling, then shows the window with navigation
 * hidden and cutout-aware layout. Button and background taps dismiss the dialog first and then
 * call the matching DialogListener with it. setCountdown and autoClickConfirm act on views created
 * by the last show, so they do nothing before the first one.
 */
package com.sq.sdk.zennorio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.Utils;

public class CloudPlayerDialog {

    private static String TAG = "AcsPlayDialog";
    private Context context;
    private String title;
    private int icon;
    private CharSequence content;
    private String confirm;
    private DialogListener confirmListener;
    private String cancel;
    private DialogListener cancelListener;
    private View mCustomView;
    private AlertDialog mDialog;
    /**
     * When false, neither the back key, AlertDialog's own cancel handling nor a tap on the layout
     * background closes the dialog.
     */
    private boolean mCancelable = false;
    private TextView mDialogCountdown;
    private TextView mDialogConfirm;
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Zero means no override; createDialog then picks the layout from the button texts.
     */
    private int mDialogLayoutId;

    private CloudPlayerDialog(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.content = builder.content;
        this.confirm = builder.confirm;
        this.confirmListener = builder.confirmListener;
        this.cancel = builder.cancel;
        this.cancelListener = builder.cancelListener;
        this.context = builder.context;
        this.mCustomView = builder.mCustomView;
        this.mCancelable = builder.mCancelable;
        this.mDismissListener = builder.mDismissListener;
        this.mDialogLayoutId = builder.mDialogLayoutId;

    }

    public void show() {
        // A new AlertDialog is built on every call and replaces the mDialog reference.
        createDialog();
        if (mDialog == null) {
            Log.e(TAG, "createDialog error, dialog is null");
            return;
        }

        // Showing on a finishing Activity is skipped; the dialog is built but isShowing stays
        // false.
        if (context != null && context instanceof Activity){
            if (((Activity)context).isFinishing()){
                return;
            }
        }
        mDialog.show();
        // Navigation is hidden while the window still carries FLAG_NOT_FOCUSABLE from
        // createDialog, before it takes focus.
        Utils.hideNavigation(mDialog.getWindow());

        // 适配新机型顶部状态栏
        Window win = mDialog.getWindow();
        // API 28 is the first level with layoutInDisplayCutoutMode, so older devices skip the
        // cutout settings.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            win.setAttributes(lp);
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // Clearing the flag after show lets the dialog take key focus, such as the back key when
        // cancelable.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Returns with a log when show was never called.
     */
    public void dismiss() {
        if (mDialog == null) {
            Log.e(TAG, "dismiss error, dialog is null");
            return;
        }
        mDialog.dismiss();
    }

    public boolean isShowing() {
        if (mDialog == null) {
            return false;
        }
        return mDialog.isShowing();
    }

    private void createDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AcsDialog);

        // The single-button layout is the default; it becomes two-button only when both cancel and
        // confirm texts are non-empty, e.g. confirm "OK" with no cancel stays single. A non-zero
        // mDialogLayoutId overrides both choices.
        int layoutId = R.layout.custom_view_dialog_tip_single_button;

        if (!TextUtils.isEmpty(cancel) && !TextUtils.isEmpty(confirm)) {
            layoutId = R.layout.custom_view_dialog_tip_two_button;
        }

        // 动态传入了布局
        if (mDialogLayoutId != 0) {
            layoutId = mDialogLayoutId;
        }

        final View layout = View.inflate(context, layoutId, null);

        TextView tvTitle = layout.findViewById(R.id.dialog_title);
        TextView tvContent = layout.findViewById(R.id.dialog_content);
        TextView tvConfirm = layout.findViewById(R.id.dialog_confirm);
        // A layout without a count_down view leaves this null, which turns setCountdown into a
        // no-op.
        mDialogCountdown = layout.findViewById(R.id.dialog_count_down);
        mDialogConfirm = tvConfirm;
        TextView tvCancel = layout.findViewById(R.id.dialog_cancel);
        ViewGroup parent = layout.findViewById(R.id.parent);
        // Taps on the root layout act as an outside tap: ignored unless cancelable, otherwise
        // dismiss and then cancelListener.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCancelable){
                    return;
                }
                mDialog.dismiss();
                if (cancelListener == null)
                    return;
                cancelListener.onClick(mDialog);
            }
        });
        if (mCustomView != null) {
            // A custom view replaces everything inside R.id.parent, so title, content and buttons
            // are neither filled nor wired in this branch.
            parent.removeAllViews();
            // A View can have only one parent; detaching it first lets the same custom view be
            // reused across repeated show calls without addView throwing.
            ViewGroup viewParent = (ViewGroup) mCustomView.getParent();
            if (viewParent != null) {
                viewParent.removeView(mCustomView);
            }
            parent.addView(mCustomView);
        } else {
            // Null checks allow layouts that lack a cancel or confirm view.
            if (tvCancel != null) {
                tvCancel.setText(cancel);
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        if (cancelListener == null)
                            return;
                        cancelListener.onClick(mDialog);
                    }
                });
            }
            if (mDialogConfirm != null) {
                mDialogConfirm.setText(confirm);
                mDialogConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        if (confirmListener == null)
                            return;
                        confirmListener.onClick(mDialog);
                    }
                });
            }

            tvContent.setText(content);
            // An empty or null title falls back to the R.string.dialog_title resource.
            tvTitle.setText(TextUtils.isEmpty(title) ? context.getResources().getText(R.string.dialog_title) : title);
            if (mDialogConfirm != null)
                mDialogConfirm.setText(confirm);
        }

        builder.setView(layout);
        // Set on both the builder and the created dialog so back-key and outside-touch
        // cancellation follow mCancelable.
        builder.setCancelable(mCancelable);

        mDialog = builder.create();
        mDialog.setCancelable(mCancelable);
        // A transparent window background leaves only the inflated layout visible, and the next
        // line stretches the width to the screen.
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window starts not focusable; show clears this flag after hiding navigation.
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The caller's dismiss listener runs first; navigation is then hidden again on the
                // Activity window, or on the dialog's own window when the context is not an
                // Activity.
                if (mDismissListener != null){
                    mDismissListener.onDismiss(dialog);
                }

                Utils.hideNavigation(context != null && context instanceof Activity ? ((Activity)context).getWindow() : mDialog.getWindow());
            }
        });
    }

    public void setCountdown(int countdown){
        if (mDialogCountdown != null){
            mDialogCountdown.setVisibility(View.VISIBLE);
            // Writes the number as text, e.g. 5 becomes "5", and makes the view visible; nothing
            // here decrements it.
            mDialogCountdown.setText(""+countdown);
        }
    }

    public void autoClickConfirm(){
        if (mDialogConfirm != null){
            // performClick runs the confirm handler, so the dialog is dismissed and
            // confirmListener called as if tapped.
            mDialogConfirm.performClick();
        }
    }

    /**
     * Collects settings for a CloudPlayerDialog; build copies them into the dialog, so later
     * Builder changes do not reach an already built one.
     */
    public static final class Builder {

        private Context context;
        private String title;
        private int icon = R.drawable.ic_bell_white;
        private CharSequence content;
        private String confirm;
        private DialogListener confirmListener;
        private String cancel;
        private DialogListener cancelListener;
        private View mCustomView;
        private boolean mCancelable = false;
        private DialogInterface.OnDismissListener mDismissListener;
        private int mDialogLayoutId;

        public Builder(Context context) {
            this.context = context;
        }

        public CloudPlayerDialog build() {
            return new CloudPlayerDialog(this);
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder icon(int iconId) {
            this.icon = iconId;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder confirm(String text) {
            this.confirm = text;
            return this;
        }

        public Builder confirmListener(DialogListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder cancel(String text) {
            this.cancel = text;
            return this;
        }

        public Builder cancelListener(DialogListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder customView(View customView) {
            this.mCustomView = customView;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.mCancelable = cancelable;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        /**
         * Zero keeps the automatic one- or two-button layout choice.
         */
        public Builder setDialogLayout(int layoutId) {
            mDialogLayoutId = layoutId;
            return this;
        }

        public Builder orientation(int orientation) {
             return this;
        }
    }

    /**
     * Called with the dialog after the button or background tap has already dismissed it.
     */
    public interface DialogListener {
        void onClick(AlertDialog dialog);
    }

}
