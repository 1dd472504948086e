package com.lanrarex.floatbrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Overriding the dispatchKeyEvent() callback method to handle "BACK" button
 * 
 */
public class AbsoluteLayoutWithBack extends AbsoluteLayout {
	private boolean isGreedy = false;
	private View mView;

    private static final String TAG = "AbsoluteLayoutWithBack";
    private OnEventListener mListener;

    public AbsoluteLayoutWithBack(Context context) {
        super(context);
    }

    public AbsoluteLayoutWithBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsoluteLayoutWithBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Define the listener interface
    public interface OnEventListener {
        public void onBackPressed();
        public void onResumeFocus();
    }

    /**
     * Register a listener to receive the "onBackPressed" callback
     *
     * @param listener Listener to receive the "onBackPressed" callback.
     */
    public void setOnEventListener(OnEventListener listener){
        mListener = listener;
    }
    
    public void setupResumeWhenViewTapped(View v){
    	mView = v;
    }
    
	public void setGreedy() {
		this.isGreedy = true;
	}
	
	public void setPermissive() { 
		this.isGreedy = false;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Starts true so every BACK event is reported as consumed, even with no listener, and
        // never reaches child views.
        boolean ret = true;

        // If we have received the back button
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // One press delivers a down and an up, and the listener hears only the up.
            if (mListener != null && event.getAction() == KeyEvent.ACTION_UP)
            {
                mListener.onBackPressed();
            }
        } else {	
            // All other keys, and a null event, follow normal dispatch.
            ret = super.dispatchKeyEvent(event);
        }	 
        
        return ret;
    }
}
