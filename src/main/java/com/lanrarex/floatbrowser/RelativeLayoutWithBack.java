/*
 * Lets a layout react to the Back key through a listener: dispatchKeyEvent swallows every Back key
 * event and, when the key is released, calls the listener set with setOnEventListener. The other
 * setters only store a view and a greedy flag in fields.
 */
package com.lanrarex.floatbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutWithBack extends RelativeLayout {

    private static final String TAG = "RelativeLayoutWithBack";

    public interface OnEventListener {
        public void onBackPressed();
        public void onResumeFocus();
    }

    private OnEventListener mListener;
    private View mView;
    /**
     * Starts false; setGreedy sets it and setPermissive clears it.
     */
    private boolean isGreedy = false;

    public RelativeLayoutWithBack(Context context) {
        super(context);
    }

    public RelativeLayoutWithBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutWithBack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing null is allowed; Back events are then still consumed, but nothing is called.
     */
    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public void setupResumeWhenViewTapped(View v) {
        mView = v;
    }

    public void setGreedy() {
        isGreedy = true;
    }

    public void setPermissive() {
        isGreedy = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every Back event is consumed, even with no listener, so it never reaches the parent.
        // One press delivers a down and an up, and the listener hears only the up.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mListener != null && event.getAction() == KeyEvent.ACTION_UP)
                mListener.onBackPressed();
            return true;
        }
        // Keys other than Back go through normal RelativeLayout dispatch.
        return super.dispatchKeyEvent(event);
    }
}
