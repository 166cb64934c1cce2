/*
 * Builds and shows a styled alert dialog from Builder settings. show() inflates a layout each
 * time: two buttons when both confirm and cancel texts are set, otherwise one, or the caller's
 * custom view in place of the body. Button clicks go through DialogConfirmListener and
 * DialogCancelListener, taps on the whole view through DialogTouchListener, and dismissal through
 * DialogDismissListener. All of these read this instance's package-private dialog, listener and
 * cancelable fields. Immersive mode is applied before showing and again on dismiss.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;
import com.cylara.utils.Logger;

public class CloudDialog {
    private static String TAG = "AcsPlayDialog";
    Context context;
    /**
     * Created by buildView and null until show() is first called, which is why dismiss and
     * isShowing check it.
     */
    AlertDialog dialog;
    OnDialogClickListener confirmListener;
    OnDialogClickListener cancelListener;
    private View customView;
    /**
     * Controls back-press and outside-touch cancelling on the AlertDialog, and also whether a tap
     * on the dialog's own view dismisses it.
     */
    boolean cancelable;
    private String title;
    private int iconRes;
    private CharSequence content;
    private String confirmText;
    private String cancelText;

    private CloudDialog(Builder builder) {
        this.title = builder.title;
        this.iconRes = builder.iconRes;
        this.content = builder.content;
        this.confirmText = builder.confirmText;
        this.confirmListener = builder.confirmListener;
        this.cancelText = builder.cancelText;
        this.cancelListener = builder.cancelListener;
        this.context = builder.context;
        this.customView = builder.customView;
        this.cancelable = builder.cancelable;
    }

    private void buildView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context, R.style.AcsDialog);

        int layout = R.layout.view_dialog_tip_single_button;
        // Both texts must be non-empty for the two-button layout. If either is missing, the
        // single-button layout is used.
        if (!TextUtils.isEmpty(this.cancelText) && !TextUtils.isEmpty(this.confirmText)) {
            layout = R.layout.view_dialog_tip_two_button;
        }

        View dialogView = View.inflate(this.context, layout, null);

        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        TextView contentTextView = dialogView.findViewById(R.id.dialog_content);
        TextView confirmButton = dialogView.findViewById(R.id.dialog_confirm);
        TextView cancelButton = dialogView.findViewById(R.id.dialog_cancel);

        ViewGroup parent = dialogView.findViewById(R.id.parent);
        // A tap anywhere on the dialog view counts as a cancel, but only when cancelable is true.
        dialogView.setOnClickListener(new DialogTouchListener(this));

        // A custom view replaces everything inside parent. In this branch no title or content text
        // is set and no button listeners are attached.
        if (this.customView != null) {
            parent.removeAllViews();
            // A view can have only one parent, so it is detached from any earlier container first.
            // Without this, addView throws IllegalStateException.
            ViewGroup tmp = (ViewGroup) this.customView.getParent();
            if (tmp != null) {
                tmp.removeView(this.customView);
            }
            parent.addView(customView);
        } else {
            if (cancelButton != null) {
                cancelButton.setText(this.cancelText);
                cancelButton.setOnClickListener(new DialogCancelListener(this));
            }

            if (confirmButton != null) {
                confirmButton.setText(this.confirmText);
                confirmButton.setOnClickListener(new DialogConfirmListener(this));
            }
            contentTextView.setText(this.content);
            // A null or empty title falls back to the dialog_title string resource.
            titleTextView.setText(TextUtils.isEmpty(this.title) ? context.getResources().getText(R.string.dialog_title) : this.title);
            confirmButton.setText(this.confirmText);
        }

        builder.setView(dialogView);
        builder.setCancelable(cancelable);

        this.dialog = builder.create();
        this.dialog.setCancelable(cancelable);
        // A transparent window background lets the inflated layout's own background define the
        // dialog's look.
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog spans the full screen width and is only as tall as its content.
        this.dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The window is created not focusable. show() clears this flag only after the dialog is
        // visible.
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.dialog.setOnDismissListener(new DialogDismissListener(this));
    }

    public void dismiss() {
        if (this.dialog == null) {
            Logger.error(TAG, "dismiss error, dialog is null");
            return;
        }

        this.dialog.dismiss();
    }

    public boolean isShowing() {
        if (this.dialog == null) {
            return false;
        } else {
            return this.dialog.isShowing();
        }
    }

    public void show() {
        // Every call inflates a fresh view and creates a new AlertDialog, replacing the stored
        // reference.
        buildView();

        if (this.dialog == null) {
            Logger.error(TAG, "createDialog error, dialog is null");
            return;
        }

        Utils.enterImmersiveMode(this.dialog.getWindow());
        Window window = this.dialog.getWindow();
        // Display cutout settings exist from API 28. Short-edges mode lets the dialog draw into
        // the cutout area, and the layout flags lay it out as fullscreen and stable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        this.dialog.show();
        // Focus is restored after showing so the dialog's buttons and back key can receive input.
        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Callback for dialog buttons and cancellation. It receives the underlying AlertDialog, which
     * is already dismissed when the listeners in this package call it.
     */
    public interface OnDialogClickListener {
        void onClick(AlertDialog dialog);
    }

    /**
     * Defaults are cancelable true and the bell icon. Title, content, button texts and listeners
     * stay null unless set.
     */
    public static final class Builder {
        private String title;
        private int iconRes = R.drawable.ic_bell_white;
        private OnDialogClickListener confirmListener;
        private CharSequence content;
        private boolean cancelable = true;
        private Context context;
        private OnDialogClickListener cancelListener;
        private View customView;
        private String confirmText;
        private String cancelText;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Only copies the settings; nothing is inflated or created until show().
         */
        public CloudDialog build() {
            return new CloudDialog(this);
        }

        public CloudDialog.Builder setType(int type) {
            return this;
        }

        /**
         * The dialog follows the window it is shown in, so the orientation changes nothing.
         */
        public CloudDialog.Builder setOrientation(int orientation) {
            return this;
        }

        public CloudDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CloudDialog.Builder setIcon(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public CloudDialog.Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public CloudDialog.Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CloudDialog.Builder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public CloudDialog.Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public CloudDialog.Builder setConfirmListener(CloudDialog.OnDialogClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public CloudDialog.Builder setCancelListener(CloudDialog.OnDialogClickListener listener) {
            this.cancelListener = listener;
            return this;
        }
    }
}
