/*
 * Floating horizontal control bar: it inflates a layout holding a menu icon and a collapsible menu
 * container with the float_* entries, and runs the menu's expand and collapse animations and an
 * auto-hide timer. showMenu and hideMenu flip the shared isExpanded flag and hand the width
 * animation to ShowMenuRunnable or HideMenuRunnable, which they post on the container. hideHandler
 * carries the timer messages. setProfile feeds a JSON latency reading into the latency label and
 * recolours the label by band. The profile drop-down is built on the first request and reused
 * after that.
 */
package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * @description: 横向控制器
 */
public class HorizontalControlLayout extends FrameLayout {

    /**
     * Latency bands produced by rttFromLatency; rttColor maps each band to one label colour.
     */
    private enum RTT{
        NICE, SLOW, BAD;
    }

    View rootView;
    ViewGroup menuContainer;
    ImageView menuIcon;
    PopupWindow profilePopup;
    View selectedProfileView;
    AtomicBoolean isAnimating = new AtomicBoolean(false);
    /**
     * Set by showMenu and cleared by hideMenu; each of them returns early unless the flag is in
     * the opposite state, so repeated calls are ignored, and scheduleHide posts no timer while the
     * flag is set.
     */
    AtomicBoolean isExpanded = new AtomicBoolean(false);
    /**
     * Carries the auto-hide timer messages; it is set to null on detach.
     */
    Handler hideHandler = new HideHandler(this);

    private TextView quitButton;
    private TextView rttText;
    TextView profileButton;
    private TextView shareButton;


    /**
     * Natural width of the menu container, cached by ShowMenuRunnable the first time it is
     * measured; -1 means it has not been measured yet.
     */
    int menuWidth = -1;
    /**
     * Last band applied to the latency label; it is null until the first setProfile call, so the
     * first reading always recolours the label.
     */
    private RTT currentRtt;

    /**
     * One listener shared by all four profile entries in the drop-down.
     */
    private OnClickListener profileClickListener = new ProfileItemClickListener(this);

    public HorizontalControlLayout(Context context) {
        this(context, null);
    }

    public HorizontalControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void performRootClick(){
        rootView.callOnClick();
    }

    public boolean isMenuExpanded(){
        return isExpanded.get();
    }

    public HorizontalControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as parent attaches the children to this layout and returns the
        // layout itself, so rootView is this view.
        rootView = View.inflate(context, R.layout.view_horizontain_control,this);
        menuContainer = rootView.findViewById(R.id.float_menu_container);
        menuIcon = rootView.findViewById(R.id.float_menu);
        quitButton = rootView.findViewById(R.id.float_quit);
        rttText = rootView.findViewById(R.id.float_rtt);
        profileButton = rootView.findViewById(R.id.float_profile);
        shareButton = rootView.findViewById(R.id.float_share);

        profileButton.setOnClickListener(new ProfileButtonClickListener(this));

        rootView.setOnTouchListener(new RootTouchListener(this,true));
        rootView.setOnClickListener(new RootClickListener(this));
    }

    /**
     * Clears every pending timer message, sends message 0 at once, then queues the delayed message
     * 1 through scheduleHide; the clear keeps at most one delayed message pending however often
     * this is called.
     */
    final void resetHideTimer(){
        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.sendEmptyMessage(0);
        scheduleHide();
    }

    /**
     * Posts message 1 after 3000 ms unless isExpanded is set, so no timer runs while the menu is
     * expanded.
     */
    final void scheduleHide() {
        if(isExpanded.get())
            return;
        hideHandler.sendEmptyMessageDelayed(1, 3000);
    }
    final void showProfileList() {
        // Built only once; later calls show the same popup again and keep the selection made
        // earlier.
        if(profilePopup == null){
            View inflate = inflate(getContext(), R.layout.layout_profile_list, null);
            TextView profileAuto = inflate.findViewById(R.id.profile_auto);
            TextView profileSpeed = inflate.findViewById(R.id.profile_speed);
            TextView profileNormal = inflate.findViewById(R.id.profile_normal);
            TextView profileHigh = inflate.findViewById(R.id.profile_high);

            profilePopup = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable, even a transparent one, lets the outside-touchable setting
            // dismiss the popup on touches outside it.
            profilePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            profilePopup.setOutsideTouchable(true);
            profilePopup.setTouchable(true);
            profilePopup.setFocusable(true);

            profileAuto.setOnClickListener(profileClickListener);
            profileSpeed.setOnClickListener(profileClickListener);
            profileNormal.setOnClickListener(profileClickListener);
            profileHigh.setOnClickListener(profileClickListener);

            // The auto entry starts as the selected one, and selectedProfileView holds the current
            // selection.
            profileAuto.setSelected(true);
            selectedProfileView = profileAuto;
        }

        // Shifts the drop-down left by half of (80dp minus the button width) so that an 80dp-wide
        // list sits centred under the button; e.g. 80dp = 240 px and a 60 px button give an x
        // offset of -90.
        profilePopup.showAsDropDown(profileButton,- (Utils.dpToPx(getContext(), 80) - profileButton.getWidth())/2,0);
    }

    /**
     * Below 100 ms is NICE, 100 to 200 ms inclusive is SLOW, and anything above is BAD; e.g. 150
     * gives SLOW and 1000 gives BAD.
     */
    private RTT rttFromLatency(long rttMS) {
        if (rttMS < 100) {
            return RTT.NICE;
        } else if (rttMS >= 100 && rttMS <= 200){
            return RTT.SLOW;
        }else {
            return RTT.BAD;
        }
    }

    private int rttColor(RTT rtt) {
        if (RTT.NICE == rtt) {
            return Color.parseColor("#2691FF");
        }
        else if (RTT.SLOW == rtt) {
            return Color.parseColor("#F09536");
        }else{
            return Color.parseColor("#F50000");
        }
    }

    /**
     * Expands the menu and cross-fades the icon: it fades out for 300 ms, CloseIconListener swaps
     * the image, and it fades back in for 300 ms. ShowMenuRunnable is posted to run later on the
     * UI thread, where it reads and animates the container width.
     */
    final void showMenu() {
        if(isExpanded.get())
            return;

        // INVISIBLE, unlike GONE, keeps the container in layout, so it still has a width for
        // ShowMenuRunnable to measure.
        menuContainer.setVisibility(INVISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(menuIcon, "alpha",  1f, 0f);
        hideAnimator.addListener(new CloseIconListener(this));
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(menuIcon, "alpha",  0f, 1f);
        animatorSet.play(hideAnimator).before(showAnimator);
        animatorSet.setDuration(300);
        animatorSet.start();

        menuContainer.post(new ShowMenuRunnable(this));

        // Marks the menu expanded and drops pending timer messages, so an open menu is not
        // auto-hidden.
        isExpanded.set(true);
        hideHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Acts only while expanded: it posts HideMenuRunnable for the collapse, clears the flag and
     * restarts the hide timer.
     */
    final void hideMenu() {
        if(!isExpanded.get())
            return;
        menuContainer.post(new HideMenuRunnable(this));
        // Must be cleared before resetHideTimer, whose scheduleHide posts nothing while the flag
        // is set.
        isExpanded.set(false);
        resetHideTimer();
    }
    /**
     * Parses the rtt string of a JSON object, such as "150ms" or "2s", into milliseconds. It
     * always shows the raw string but recolours the label only when the latency band changes.
     */
    public void setProfile(String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            String rtt = jsonObject.optString("rtt");
            // Stays 0 when rtt is missing or has neither suffix, and 0 falls in the NICE band.
            long rttMS = 0;
            // The ms suffix is checked first because a value such as "150ms" also contains s and
            // would otherwise be stripped wrongly.
            if(rtt.contains("ms")){
                rttMS = Long.valueOf(rtt.replace("ms", ""));
            }else if(rtt.contains("s")){
                // e.g. "2s" gives 2000. A fractional value like "1.5s" makes Long.valueOf throw,
                // and the catch below leaves the label text unchanged.
                rttMS = Long.valueOf(rtt.replace("s", ""))*1000;
            }

            Log.i("HorizontalControlLayout", "=====rttMS====="+ rttMS);

            rttText.setText(rtt);
            RTT currentRtt = rttFromLatency(rttMS);
            // Same band as last time: the new text is shown but the colour is left as it is.
            if(currentRtt == this.currentRtt)
                return;

            this.currentRtt = currentRtt;
            int color = rttColor(currentRtt);
            rttText.setTextColor(color);

            // TextView can tint compound drawables from API 23; on older versions the drawable at
            // index 1, the top one, is tinted directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                rttText.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            } else {
                DrawableCompat.setTintList(rttText.getCompoundDrawables()[1], ColorStateList.valueOf(color));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued timer messages so none arrive after detach; the null check makes a second
        // detach do nothing.
        if(hideHandler != null){
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler = null;
        }
    }
}
