/*
 * Runs a floating browser as a foreground service that draws over other apps through a single
 * WindowManager overlay window. onStartCommand dispatches intent actions, and the first spawn
 * calls init to add the overlay, wire touch listeners and start the foreground notification before
 * a tab is opened. The shared mState field and the handle position mX/mY drive every transition.
 * Dragging the handle can close the browser or dock it to an edge, and toggleHandleAndTabs
 * animates between the collapsed handle and the tab browser. Along the way the overlay is resized
 * between a full-screen window that takes all touches and a small pass-through one, while each
 * PopupTab owns a WebView page and a start screen with URL bar, suggestions and bookmarks.
 */
package com.lanrarex.floatbrowser;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * PopupAppService - Service to hold the contents for Breaking Bad Floating Browser.
 */
public class PopupAppService extends Service {

    public static final String TAG = "PopupAppService";

    // INTENT ACTIONS FOR LAUNCHING SERVICE
    // Spawns the service with a single new tab.
    public static final String SPAWN_NEW_TAB_ACTION =
            "com.lanrarex.breakingbadhabits.SPAWN_NEW_TAB";
    // Spawns the service; handled the same way as SPAWN_NEW_TAB_ACTION.
    public static final String SPAWN_POPUP_APPS_ACTION =
            "com.lanrarex.breakingbadhabits.SPAWN_POPUP_APPS";
    // Changes the url on the activated tab.
    public static final String CHANGE_TAB_ACTION =
            "com.lanrarex.breakingbadhabits.CHANGE_TAB";
    // Close all tabs and end the floating browser.
    public static final String CLOSE_ALL_TABS_ACTION =
            "com.lanrarex.breakingbadhabits.CLOSE_ALL_TABS_ACTION";
    // Updates the bookmark recycler view across all active tabs
    public static final String BOOKMARKS_CHANGED_ACTION =
            "com.lanrarex.breakingbadhabits.BOOKMARKS_CHANGED_ACTION";
    // Maximize from tap on the foreground notification
    private static final String MAXIMIZE_ACTION =
            "com.lanrarex.breakingbadhabits.MAXIMIZE_ACTION";

    // INTENT EXTRAS USED
    // Defines the tab url for both SPAWN_NEW_TAB and CHANGE_TAB. Can be missing for SPAWN_NEW_TAB.
    public static final String SPAWN_TAB_URL_STRING_EXTRA =
            "com.lanrarex.breakingbadhabits.TAB_URL";
    /**
     * Holds the same key string as SPAWN_TAB_URL_STRING_EXTRA, so a sender may use either constant
     * and the URL lands in the same extra.
     */
    public static final String CHANGE_TAB_URL_STRING_EXTRA =
            "com.lanrarex.breakingbadhabits.TAB_URL";

    // INTENT REQUEST CODES
    private static final int MAXIMIZE_REQUEST_CODE = 652;
    public static final int CLOSE_ALL_REQUEST_CODE = 651;

    // NOTIFICATION ID
    public static final int NOTIFICATION_ID = 3001;

    // STATES
    private enum PopupState {
        DEAD, // Not running
        MINIMIZED, // Collapsed to the floating handle
        EXPANDED, // Tabs and content shown
        DOCKED_LEFT, // Docked to the left edge of the screen
        DOCKED_RIGHT, // Docked to the right edge of the screen
        ANIMATING // Animating between states
    }

    // CURRENT STATE
    private PopupState mState;
    // ROOT VIEW, LAYOUT: popup_app_service.xml
    private RelativeLayoutWithBack mRootView;
    // CONTENT CONTAINER, A FRAME LAYOUT HOLDING COLLECTIVE CONTENT OF ALL TABS.
    private FrameLayout mContentContainer;
    // TAB CONTAINER, LINEARLAYOUT HOLDING ALL THE ACTIVE/INACTIVE TABS.
    private LinearLayout mTabContainer;
    // TABS HOLDER, THE UPPER HALF WITH THE TAB VIEW AND THE ADD/MINIMIZE BUTTONS.
    private View mTabsHolder;
    // CLOSE ZONE OVERLAY, LAYOUT: popup_app_service.xml
    // ONLY SHOWN WHILE DRAGGING THE HANDLE.
    private View mDeathZone;
    // LEFT DOCK ZONE OVERLAY, LAYOUT: popup_app_service.xml
    // ONLY SHOWN WHILE DRAGGING THE HANDLE.
    private View mLeftDockZone;
    // RIGHT DOCK ZONE OVERLAY, LAYOUT: popup_app_service.xml
    // ONLY SHOWN WHILE DRAGGING THE HANDLE.
    private View mRightDockZone;
    // ADD TAB BUTTON, LAYOUT: popup_app_service.xml
    private View mAddTab;
    // MINIMIZE BUTTON, LAYOUT: popup_app_service.xml
    private View mMinimize;
    // WINDOW MANAGER TO MANAGE THE ENTIRE VIEW
    WindowManager mWindowManager;
    // FLOATING HANDLE HOLDER, LAYOUT: popup_app_service.xml
    private FrameLayout mHandle;
    // FLOATING HANDLE COMPONENT WITH TAB IMAGE, LAYOUT: popup_app_service.xml
    private CircleImageView mHandleFree;
    private CircleImageView mAltHandleFree;
    private FrameLayout mAltHandle;
    // FLOATING HANDLE COMPONENT WITH TAB IMAGE, DISPLAYED WHEN HANDLE IS PARKED AT A SCREEN EDGE,
    // LAYOUT: popup_app_service.xml
    private ImageView mHandleDocked, mAltHandleDocked;
    // FLOATING HANDLE COMPONENT WITH SHADOW, DISPLAYED WHEN HANDLE IS PARKED AT A SCREEN EDGE,
    // LAYOUT: popup_app_service.xml
    private View mHandleDockedFrame;
    // DOCK SWIPE PANEL COMPONENT; A TOUCH ON IT EXPANDS A DOCKED HANDLE
    private View mDockSwipeReader;

    // FRACTION OF THE HANDLE PUSHED OFF SCREEN WHEN PARKED AT A SCREEN EDGE
    private static final float DOCK_SIZE_SCALAR = 0.65f;

    // SHARED PREFERENCES TO STORE SERVICE DATA
    private SharedPreferences prefs;

    // LIST OF OPEN TABS
    private List<PopupTab> mTabs = new ArrayList<>();

    // TIMESTAMPS
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm aa, MMMM dd", Locale.US);

    // DIMENSIONS
    private float closeZoneHorizontalLeeway;
    private float closeZoneVerticalLeeway;
    private float handleWidth;
    private float swipeZoneWidth;

    /**
     * Top-left translation of the handle in root-view pixels. updateHandlePosition writes it
     * during drags, changeToHandleWindow reads it to place the small window and rewrites it when
     * docked, and toggleHandleAndTabs uses it as the scaling pivot.
     */
    private int mX, mY;

    /**
     * Swaps one URLSpan for a ClickableSpan over the same range with the same flags, then removes
     * the original so only the new span reacts to clicks. A URL containing "play.google" goes to
     * an external ACTION_VIEW activity after the browser collapses; any other link loads in the
     * given tab.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder,
                                     final URLSpan span,
                                     final PopupTab toChange) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (!span.getURL().contains("play.google")) {
                    toChange.navigateToUrl(span.getURL());
                } else {
                    PopupAppService.this.minimize();
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(span.getURL()));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // Service context rather than an Activity.
                    PopupAppService.this.startActivity(i);
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, rewrites each link through makeLinkClickable, and installs
     * LinkMovementMethod, without which the TextView would not deliver clicks to the spans.
     */
    protected void setupTextviewWithHtml(TextView text,
                                         String html,
                                         final PopupTab toChange) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // getSpans returns an array, so removing each URLSpan inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span, toChange);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * One-time initialization of data.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Starts as DEAD so the first spawn intent in onStartCommand runs init; no views or
        // windows are created here.
        mState = PopupState.DEAD;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        closeZoneHorizontalLeeway = getResources().getDimension(R.dimen.close_zone_leeway);
        // The close zone may drift half as far vertically as horizontally; with a 40px leeway the
        // vertical limit is 20px.
        closeZoneVerticalLeeway = closeZoneHorizontalLeeway/2.f;

        handleWidth = getResources().getDimension(R.dimen.handle_width);
        swipeZoneWidth = getResources().getDimension(R.dimen.swipe_zone_width);
    }

    /**
     * Methods for handling list of tabs
     */
    // Returns tab id
    private String addTab(String url) {
        // The new tab's content is stacked in the FrameLayout with all other tabs and its icon
        // appended to the tab strip. It starts inactive with its content hidden, and callers pass
        // the returned id to switchTab to show it.
        PopupTab newTab = new PopupTab(url);
        mContentContainer.addView(newTab.getContentView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mTabContainer.addView(newTab.getTabContainer(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        newTab.setInactive(false, false);
        mTabs.add(newTab);
        return newTab.getId();
    }

    /**
     * When the closed tab was active, its right neighbour becomes active if it has one, otherwise
     * its left neighbour. Closing the last tab closes the whole floating browser. tabId must
     * belong to an open tab.
     */
    private void closeTab(String tabId) {
        PopupTab toRemove = null;
        PopupTab previousTab = null;
        PopupTab nextTab = null;
        // One pass finds the match and its neighbours: previousTab ends as the last tab before the
        // match and nextTab as the first after it. With tabs A, B, C and B closed, previousTab is
        // A and nextTab is C.
        for (int i = 0; i < mTabs.size(); i++) {
            PopupTab tab = mTabs.get(i);
            if (!tab.getId().equals(tabId)) {
                if (toRemove == null){
                    previousTab = tab;
                } else if (nextTab == null) {
                    nextTab = tab;
                }
            } else {
                toRemove = tab;
            }
        }

        boolean wasActive = toRemove.isActive;
        // The tab is hidden and detached from both containers before its WebView is destroyed, so
        // no destroyed view stays in the layout.
        toRemove.setInactive(false, false);
        mContentContainer.removeView(toRemove.getContentView());
        mTabContainer.removeView(toRemove.getTabContainer());
        mTabs.remove(toRemove);
        toRemove.webView.destroy();

        // Removing an inactive tab leaves the current tab as it is. When the single remaining tab
        // is closed, it was active with no neighbours and the list is now empty, so the whole
        // browser closes.
        if (wasActive && nextTab != null) {
            nextTab.setActive(false, false);
        } else if (wasActive && previousTab != null) {
            previousTab.setActive(false, false);
        } else if (mTabs.isEmpty()) {
            close();
        }
    }

    // Moves the handle to follow a drag, parking it at a screen edge when dragged past it.
    private void updateHandlePosition(int x, int y) {
        // Centres the handle on the raw touch point. The dock-zone tests below already see this
        // new position, since handleInView reads mX/mY.
        mX = x - mHandle.getWidth()/2;
        mY = y - mHandle.getHeight()/2;

        // The handle counts as free while it lies fully within the root width or its centre is
        // within 1.5 times a dock zone's bounds; otherwise it has been dragged past an edge.
        if ((mX >= 0 && mX <= mRootView.getWidth() - mHandle.getWidth())
                || handleInView(mLeftDockZone, 1.5f) || handleInView(mRightDockZone, 1.5f)) {
            // Stay free while on screen or while hovering over a dock zone
            if (mHandleFree.getVisibility() == View.GONE) {
                mHandleDocked.setVisibility(View.GONE);
                mHandleDockedFrame.setVisibility(View.GONE);
                mHandleFree.setVisibility(View.VISIBLE);
            }
        } else {
            // Park at the screen edge
            int width = mRootView.getWidth();
            // Visibility is flipped only on the transition between free and parked, not on every
            // move event.
            if (mHandleDocked.getVisibility() == View.GONE) {
                mHandleDocked.setVisibility(View.VISIBLE);
                mHandleDockedFrame.setVisibility(View.VISIBLE);
                mHandleFree.setVisibility(View.GONE);
            }
            // Clamps so the DOCK_SIZE_SCALAR fraction is off screen. With handleWidth 100 a left
            // park gives mX = -65; on a 1080px root a right park gives 1080 - 35 = 1045, so 35px
            // stay visible either way.
            if (mX < 0) {
                mX = (int) -(handleWidth * DOCK_SIZE_SCALAR);
            } else if (mX > width - handleWidth) {
                mX = (int) (width - handleWidth * (1 - DOCK_SIZE_SCALAR));
            }
        }

        mHandle.setTranslationX(mX);
        mHandle.setTranslationY(mY);
    }

    // Animates transition between handle and tab browser by scaling the views
    private void toggleHandleAndTabs(final boolean showTabs) {
        // A call made while an animation runs is dropped, not queued, so minimize or expand
        // requests during a transition are lost.
        if (mState != PopupState.ANIMATING) {
            // Expanding from a dock first slides the handle toward the screen middle; on animation
            // end it sets MINIMIZED and calls expand again, which now takes the scaling path
            // below. The window is made full screen before the slide so the handle is not clipped
            // by the small docked window.
            if ((mState == PopupState.DOCKED_LEFT || mState == PopupState.DOCKED_RIGHT) && showTabs) {
                changeToBlockingWindow();
                // Uses integer division: on a 1080px-wide display with a 100px handle, dest is 540
                // - 100 = 440.
                final float dest = getResources().getDisplayMetrics().widthPixels/2 - mHandle.getWidth();
                ObjectAnimator translationAnimation =
                        ObjectAnimator.ofFloat(mHandle, "translationX", dest);
                translationAnimation.setInterpolator(new AccelerateInterpolator(2.f));
                translationAnimation.setDuration(750);
                translationAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mState = PopupState.MINIMIZED;
                        // mX is updated so the following scaling animation pivots on the handle's
                        // new spot.
                        mX = (int)dest;
                        expand();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                translationAnimation.start();
                mState = PopupState.ANIMATING;
                return;
            }

            // Start values are applied before the views are made visible, so neither view appears
            // at its end state for a frame.
            mTabsHolder.setAlpha(showTabs ? 0.f : 1.f);
            mTabsHolder.setScaleX(showTabs ? 0.f : 1.f);
            mHandle.setScaleX(showTabs ? 1.f : 0.f);
            mTabsHolder.setScaleY(showTabs ? 0.f : 1.f);
            mHandle.setScaleY(showTabs ? 1.f : 0.f);

            // Pivoting on the handle's centre makes the tabs holder grow out of and shrink back
            // into the handle; with mX 0, mY 900 and a 100px handle the pivot is (50, 950).
            mTabsHolder.setPivotX(mX + mHandle.getWidth() / 2);
            mTabsHolder.setPivotY(mY + mHandle.getHeight() / 2);

            // When expanding, the window grows before the animation so the tabs have room; when
            // collapsing it shrinks only in the end listener below.
            if (showTabs) {
                changeToBlockingWindow();
            }

            mTabsHolder.setVisibility(View.VISIBLE);
            mHandle.setVisibility(View.VISIBLE);

            float[] hideToShow = new float[]{0.f, 1.f};
            float[] showToHide = new float[]{1.f, 0.f};
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.setDuration(500);
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(mTabsHolder, "scaleX", showTabs ? hideToShow : showToHide),
                    ObjectAnimator.ofFloat(mTabsHolder, "scaleY", showTabs ? hideToShow : showToHide),
                    ObjectAnimator.ofFloat(mTabsHolder, "alpha", showTabs ? hideToShow : showToHide));
            animatorSet.start();

            AnimatorSet bounceButton = new AnimatorSet();
            bounceButton.setInterpolator(new BounceInterpolator());
            bounceButton.setDuration(800);
            // Only the longer 800ms bounce animation has an end listener, so final visibility,
            // window size and state are applied once both animations have finished.
            bounceButton.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTabsHolder.setVisibility(showTabs ? View.VISIBLE : View.GONE);
                    mHandle.setVisibility(showTabs ? View.GONE : View.VISIBLE);
                    if (!showTabs) {
                        changeToHandleWindow();
                    }
                    mState = showTabs ? PopupState.EXPANDED : PopupState.MINIMIZED;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            bounceButton.playTogether(
                    ObjectAnimator.ofFloat(mHandle, "scaleX", showTabs ? showToHide : hideToShow),
                    ObjectAnimator.ofFloat(mHandle, "scaleY", showTabs ? showToHide : hideToShow));
            bounceButton.start();

            // ANIMATING blocks handle touches and further toggles until the bounce animation's end
            // listener sets the final state.
            mState = PopupState.ANIMATING;
        }
    }

    // Collapse to handle
    private void minimize() {
        toggleHandleAndTabs(false);
    }

    // Expand to tabs
    private void expand() {
        toggleHandleAndTabs(true);
    }

    // Switch to an already existing active tab specified by tab id.
    private void switchTab(String tabId){
        // Tabs before the match are deactivated with toLeft true and tabs after it with false; the
        // match is activated with fromLeft true unless it is first. If no id matches, every tab
        // ends inactive.
        PopupTab lastTab = null;
        PopupTab foundTab = null;
        for (PopupTab tab : mTabs) {
            if (!tab.getId().equals(tabId)) {
                lastTab = tab;
                lastTab.setInactive(true, foundTab == null);
            } else {
                foundTab = tab;
                tab.setActive(true, lastTab != null);
                // The handle shows the active tab's icon so the collapsed browser reflects the
                // current page.
                mHandleFree.setImageDrawable(tab.tabImage.getDrawable());
                mHandleDocked.setImageDrawable(tab.tabImage.getDrawable());
            }
        }
        if (foundTab != null) {
            // Asks the tab's parent to treat this tab view as its focused child.
            foundTab.getTabContainer().getParent().requestChildFocus(
                    foundTab.getTabContainer(), foundTab.getTabContainer());
        }
    }

    /**
     * Methods for logical view sizes
     */
    // Whether the handle's center lies within a view's bounds scaled by failureTolerance.
    private boolean handleInView(View view, float failureTolerance) {
        float left = view.getX();
        float top = view.getY();
        float right = left + view.getWidth();
        float bottom = top + view.getHeight();
        // Each side is pushed out by half the extra size: a 200px-wide view with tolerance 1.5
        // gains 50px on the left and the right. The test uses the stored handle position, not the
        // live touch point.
        float touchX = mX+mHandle.getWidth()/2;
        float touchY = mY+mHandle.getHeight()/2;
        left -= ((view.getWidth() * failureTolerance) - view.getWidth())/2;
        right += ((view.getWidth() * failureTolerance) - view.getWidth())/2;
        top -= ((view.getHeight() * failureTolerance) - view.getHeight())/2;
        bottom += ((view.getHeight() * failureTolerance) - view.getHeight())/2;

        if (touchX < left || touchX > right || touchY < top || touchY > bottom) {
            return false;
        } else {
            return true;
        }
    }

    // Expand the window to the full screen width so it receives all touches.
    private void changeToBlockingWindow() {
        // The full-screen window starts at the screen's top-left, so placing the handle at mX/mY
        // keeps it at the same screen spot as the window grows.
        mHandle.setTranslationX(mX);
        mHandle.setTranslationY(mY);

        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) mRootView.getLayoutParams();

        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width =  getResources().getDisplayMetrics().widthPixels;
        // Flags 0 make the window focusable and touch-modal, so it takes all touches and key
        // events such as back while expanded or while the handle is dragged.
        params.flags = 0;

        mWindowManager.updateViewLayout(mRootView, params);
    }

    // Shrink the window around the handle, respecting docked state.
    private void changeToHandleWindow() {
        // A docked state must already be stored in mState before this runs, because the branch
        // taken here depends on it.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int height = mRootView.getHeight();

        int x, y, handleX, handleY, w = (int)handleWidth, h = (int)handleWidth;

        // A docked window is a swipeZoneWidth-wide strip on the left edge over the lower third of
        // the root; with root height 1800 it is 600px tall at y 1200. The handle is moved to
        // -swipeZoneWidth, outside the window, and mX/mY are rewritten to match.
        if (mState == PopupState.DOCKED_LEFT) {
            w = (int)swipeZoneWidth;
            h = height/3;
            x = 0;
            y = height-h;
            handleX = (int) -swipeZoneWidth;
            // handleY is a dock zone's top plus half its height, minus half the handle width.
            handleY = (int) (mRightDockZone.getY() + mLeftDockZone.getHeight() -
                    mLeftDockZone.getHeight()/2 - handleWidth / 2);
            mX = handleX;
            mY = handleY;
        } else if (mState == PopupState.DOCKED_RIGHT) {
            w = (int)swipeZoneWidth;
            h = height/3;
            x = (int) (screenWidth - swipeZoneWidth);
            y = height-h;
            handleX = (int) (screenWidth + swipeZoneWidth);
            handleY = (int) (mRightDockZone.getY() + mRightDockZone.getHeight() -
                    mRightDockZone.getHeight()/2 - handleWidth / 2);
            mX = handleX;
            mY = handleY;
        } else {
            // A handle pushed off the left edge keeps a handleWidth-square window at x 0 and
            // shifts the handle by the negative mX inside it, so only its visible part is drawn.
            if (mX < 0) {
                x = 0;
                y = mY;
                handleX = mX;
                handleY = 0;
                w = (int)handleWidth;
            } else if (mX > screenWidth - mHandle.getWidth()) {
                x = mX;
                y = mY;
                handleX = 0;
                handleY = 0;
                w = mRootView.getWidth() - mX;
            } else {
                // An on-screen handle gets a handleWidth-square window at its own position, with
                // the handle at the window's origin.
                handleX = 0;
                handleY = 0;
                x = mX;
                y = mY;
            }
        }

        mHandle.setTranslationX(handleX);
        mHandle.setTranslationY(handleY);

        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) mRootView.getLayoutParams();

        params.x = x;
        params.y = y;
        params.width = w;
        params.height = h;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the small window, and key
        // events, reach the apps underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        mWindowManager.updateViewLayout(mRootView, params);
    }

    // One-time initialization of the window, views, listeners and foreground notification.
    private void init(){
        // Full screen system alert window
        final WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        0,
                        PixelFormat.TRANSLUCENT);
        // TYPE_SYSTEM_ALERT needs the overlay permission that onStartCommand checks before calling
        // init.
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width =  getResources().getDisplayMetrics().widthPixels;
        try {
            // Set hidden private flag 0x40 via reflection; ignored where unavailable
            int currentValue = (int) params.getClass().getField("privateFlags").get(params);
            params.getClass().getField("privateFlags").set(params, currentValue | 0x40);
        } catch (Exception e) {
        }
        // Width and height are set to the display's pixel size after the reflection step; these
        // are the values the window is added with.
        params.width =  getResources().getDisplayMetrics().widthPixels;
        params.height = getResources().getDisplayMetrics().heightPixels;

        // Add root view to the window
        mRootView = (RelativeLayoutWithBack) LayoutInflater.from(this).inflate(R.layout.popup_app_service, null);
        // The window is added once here; from then on only updateViewLayout changes its size,
        // position and flags.
        mWindowManager.addView(mRootView, params);

        // Look up views
        mTabsHolder = mRootView.findViewById(R.id.tabs_holder);
        mDeathZone = mRootView.findViewById(R.id.close_zone);
        mLeftDockZone = mRootView.findViewById(R.id.dock_zone_left);
        mRightDockZone = mRootView.findViewById(R.id.dock_zone_right);
        mAddTab = mRootView.findViewById(R.id.add_tab);
        mMinimize = mRootView.findViewById(R.id.minimize);
        mContentContainer = mRootView.findViewById(R.id.content_container);
        mTabContainer = mRootView.findViewById(R.id.tabs_container);
        mDockSwipeReader = mRootView.findViewById(R.id.dock_swipe_reader);
        mHandle = mRootView.findViewById(R.id.handle);
        mHandleFree = mRootView.findViewById(R.id.handle_free);
        mHandleDocked = mRootView.findViewById(R.id.handle_docked);
        mHandleDockedFrame = mRootView.findViewById(R.id.handle_docked_frame);

        // Expand when the swipe zone of a docked handle is touched
        mDockSwipeReader.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "Got event at " + event.getX() + ", " + event.getY());
                // Touches are consumed only while docked. ACTION_DOWN alone triggers expand, and
                // the rest of the gesture is consumed so it reaches no other view.
                if (mState == PopupState.DOCKED_LEFT || mState == PopupState.DOCKED_RIGHT) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        expand();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Gesture state lives in fields of this listener so it carries across the events of one
        // gesture; ACTION_DOWN resets it.
        mHandle.setOnTouchListener(new View.OnTouchListener() {
            int initialX;
            int initialY;
            float initialTouchX;
            float initialTouchY;
            VelocityTracker velocityTracker;
            float lastXVelocity;
            float lastYVelocity;

            boolean mDeathZoneVisible = false;
            boolean mWillKill = false;
            boolean mWillDockLeft = false;
            boolean mWillDockRight = false;

            Runnable animationRunnable;

            Handler animationHandler = new Handler(Looper.getMainLooper());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are refused while animating; returning false on ACTION_DOWN also keeps
                // the rest of that gesture from arriving here.
                if (mState == PopupState.ANIMATING) {
                    return false;
                }

                WindowManager.LayoutParams params =
                        (WindowManager.LayoutParams) mRootView.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // One VelocityTracker is obtained lazily and cleared at the start of each
                        // gesture.
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        } else {
                            velocityTracker.clear();
                        }
                        velocityTracker.addMovement(event);

                        mDeathZoneVisible = false;
                        mWillKill = false;
                        mWillDockLeft = false;
                        mWillDockRight = false;
                        // The window goes full screen at touch-down so the handle can be dragged
                        // anywhere; that call has just set params.x and params.y to 0.
                        changeToBlockingWindow();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    // Release is resolved in priority order: close zone, left dock, right dock,
                    // then tap or plain drag.
                    case MotionEvent.ACTION_UP:
                        velocityTracker.addMovement(event);
                        mHandleFree.setColorFilter(null);
                        if (mWillKill) {
                            close();
                        } else if (mWillDockLeft) {
                            // Dock for real
                            mHandleFree.setVisibility(View.VISIBLE);
                            mHandleDocked.setVisibility(View.GONE);
                            mHandleDockedFrame.setVisibility(View.GONE);
                            // The state must be set before changeToHandleWindow, which reads it to
                            // build the docked strip window and move the handle out of view.
                            mState = PopupState.DOCKED_LEFT;
                            Toast t = new Toast(PopupAppService.this);
                            t.setView(LayoutInflater.from(PopupAppService.this)
                                    .inflate(R.layout.swipe_left_toast, null));
                            t.setDuration(Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.BOTTOM|Gravity.LEFT, 0,
                                    (int)getResources().getDimension(R.dimen.toast_margin));
                            t.show();
                            changeToHandleWindow();
                        } else if (mWillDockRight) {
                            // Dock for real
                            mHandleFree.setVisibility(View.VISIBLE);
                            mHandleDocked.setVisibility(View.GONE);
                            mHandleDockedFrame.setVisibility(View.GONE);
                            mState = PopupState.DOCKED_RIGHT;
                            Toast t = new Toast(PopupAppService.this);
                            t.setView(LayoutInflater.from(PopupAppService.this)
                                    .inflate(R.layout.swipe_right_toast, null));
                            t.setDuration(Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 0,
                                    (int)getResources().getDimension(R.dimen.toast_margin));
                            t.show();
                            changeToHandleWindow();
                        } else {
                            // A tap is a release within the system touch slop of the down point,
                            // measured as straight-line distance; moving 3px across and 4px down
                            // gives 5px, a tap whenever the slop is larger.
                            float xDiff = Math.abs(initialTouchX - event.getRawX());
                            float yDiff = Math.abs(initialTouchY - event.getRawY());
                            float touchThreshold = ViewConfiguration.get(PopupAppService.this).getScaledTouchSlop();
                            double distanceMoved = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
                            if (touchThreshold > distanceMoved) {
                                // Treated as a tap
                                if (mState == PopupState.MINIMIZED) {
                                    // A tap expands only from MINIMIZED; in other states it leads
                                    // only to the zone cleanup below.
                                    expand();
                                }
                            } else {
                                // After a real drag the window shrinks back around the handle's
                                // new position.
                                changeToHandleWindow();
                            }
                        }
                        // The close and dock zones are hidden on every release path.
                        mDeathZone.setVisibility(View.GONE);
                        mLeftDockZone.setVisibility(View.GONE);
                        mRightDockZone.setVisibility(View.GONE);

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Distance is measured from the down point in raw screen coordinates, so
                        // window resizing does not affect it.
                        float xDiff = Math.abs(initialTouchX - event.getRawX());
                        float yDiff = Math.abs(initialTouchY - event.getRawY());
                        double distanceMoved = Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2));
                        updateHandlePosition((int)event.getRawX(), (int)event.getRawY());

                        // The zones appear once the finger has moved more than 10px; the zone
                        // tests start on the following move event.
                        if (!mDeathZoneVisible) {
                            if (distanceMoved > 10) {
                                mDeathZone.setTranslationX(0.f);
                                mDeathZone.setTranslationY(0.f);
                                mDeathZone.setVisibility(View.VISIBLE);
                                mDeathZoneVisible = true;
                                mDeathZone.requestLayout();

                                mLeftDockZone.setVisibility(View.VISIBLE);
                                mRightDockZone.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // xAmount and yAmount run from about -1 at the left or top to 1 at the
                            // right or bottom. With the handle centre at 810 on a 1080px root,
                            // xAmount is 0.5 and the close zone shifts half of
                            // closeZoneHorizontalLeeway toward the handle.
                            float handleXCenter = mX+handleWidth/2;
                            float xScreenCenter = mRootView.getWidth()/2;
                            float xAmount = (handleXCenter - xScreenCenter)/xScreenCenter;

                            float handleYCenter = mY+handleWidth/2;
                            float yScreenCenter = mRootView.getHeight()/2;
                            float yAmount = (handleYCenter - yScreenCenter)/yScreenCenter;

                            float translateX = closeZoneHorizontalLeeway * xAmount;
                            float translateY = closeZoneVerticalLeeway * yAmount;
                            mDeathZone.setTranslationX(translateX);
                            mDeathZone.setTranslationY(translateY);
                            // Entering the close zone vibrates for 200ms and tints the handle red
                            // once; leaving it clears the flag and the tint.
                            if (handleInView(mDeathZone, 1.2f)) {
                                if (!mWillKill) {
                                    mWillKill = true;
                                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    if (vib.hasVibrator()) {
                                        vib.vibrate(200);
                                    }
                                    mHandleFree.setColorFilter(
                                            getResources().getColor(R.color.kill_red), PorterDuff.Mode.LIGHTEN);
                                }
                            } else if (mWillKill) {
                                mWillKill = false;
                                mHandleFree.setColorFilter(null);
                            }

                            // Dock zones use a looser 1.5 tolerance than the close zone's 1.2; the
                            // flags set here decide the outcome on ACTION_UP.
                            if (handleInView(mLeftDockZone, 1.5f)) {
                                if (!mWillDockLeft) {
                                    mHandleFree.setColorFilter(
                                            getResources().getColor(R.color.dock_blue), PorterDuff.Mode.LIGHTEN);
                                    mWillDockLeft = true;
                                }
                            } else if (mWillDockLeft) {
                                mHandleFree.setColorFilter(null);
                                mWillDockLeft = false;
                            }

                            if (handleInView(mRightDockZone, 1.5f)) {
                                if (!mWillDockRight) {
                                    mHandleFree.setColorFilter(
                                            getResources().getColor(R.color.dock_blue), PorterDuff.Mode.LIGHTEN);
                                    mWillDockRight = true;
                                }
                            } else if (mWillDockRight) {
                                mHandleFree.setColorFilter(null);
                                mWillDockRight = false;
                            }
                        }
                        return true;
                    // A cancelled gesture shrinks the window back and hides the zones; the close
                    // and dock flags stay as they are until the next ACTION_DOWN resets them.
                    case MotionEvent.ACTION_CANCEL:
                        changeToHandleWindow();

                        mDeathZone.setVisibility(View.GONE);
                        mLeftDockZone.setVisibility(View.GONE);
                        mRightDockZone.setVisibility(View.GONE);
                        return true;
                }
                return false;
            }
        });

        mAddTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addTab creates the blank tab hidden and switchTab then shows it.
                switchTab(addTab(null));
            }
        });

        mMinimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minimize();
            }
        });

        // Clicks on the root view itself collapse an expanded browser.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mState == PopupState.EXPANDED){
                    minimize();
                }
            }
        });

        // Back collapses the browser; onResumeFocus restores the full-screen focusable window.
        mRootView.setOnEventListener(new RelativeLayoutWithBack.OnEventListener() {
            @Override
            public void onBackPressed() {
                minimize();
            }

            @Override
            public void onResumeFocus() {
                changeToBlockingWindow();
            }
        });

        mRootView.setupResumeWhenViewTapped(mHandle);

        // Initial handle spot: left edge, half the display height down.
        mX = 0;
        mY = getResources().getDisplayMetrics().heightPixels/2;

        IntentFilter homePressedFilter = new IntentFilter();
        homePressedFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Receivers are registered here rather than in onCreate, so mInited tells onDestroy
        // whether there is anything to unregister.
        registerReceiver(mHomePressedReceiver, homePressedFilter);

        IntentFilter configurationChangedFilter = new IntentFilter();
        configurationChangedFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mConfigurationChangedReceiver, configurationChangedFilter);

        // Tapping the notification re-delivers MAXIMIZE_ACTION to onStartCommand through
        // PendingIntent.getService.
        Intent maximizeIntent = new Intent(this, PopupAppService.class);
        maximizeIntent.setAction(MAXIMIZE_ACTION);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tap_to_view))
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(PendingIntent.getService(this,
                        MAXIMIZE_REQUEST_CODE, maximizeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setSmallIcon(R.drawable.ic_fullscreen_white_24dp)
                .build();

        // Foreground status keeps the service running while the overlay is shown.
        startForeground(NOTIFICATION_ID, notification);
        mInited = true;
    }

    private boolean mInited = false;

    // Minimizes the expanded browser when system dialogs are closed (e.g. home pressed).
    // NOTE: MUST BE UNREGISTERED when the service is destroyed.
    private BroadcastReceiver mHomePressedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when the user presses home, among other
            // system events; only an expanded browser reacts.
            if (mState == PopupState.EXPANDED) {
                minimize();
            }
        }
    };

    // Configuration changed (orientation) handler. Re-aligns view to respect orientation changes
    // NOTE: MUST BE UNREGISTERED when the service is destroyed.
    private BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any configuration change resets the handle to the left edge at mid-height and
            // re-lays the window for the current state; docked and animating states get no new
            // layout here.
            mX = 0;
            mY = getResources().getDisplayMetrics().heightPixels/2;
            if (mState == PopupState.MINIMIZED) {
                changeToHandleWindow();
            } else if (mState == PopupState.EXPANDED){
                changeToBlockingWindow();
            } else if (mState == PopupState.ANIMATING) {

            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips unregistering when init never ran, for example when the service stopped after
        // redirecting to the permission screen.
        if (mInited) {
            unregisterReceiver(mHomePressedReceiver);
            unregisterReceiver(mConfigurationChangedReceiver);
        }
    }

    // Close service, close view, end foreground notification.
    private void close() {
        // The overlay is removed explicitly, because a window added through WindowManager is not
        // taken down when the service stops; onDestroy then unregisters the receivers.
        mWindowManager.removeView(mRootView);
        stopSelf();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or one without an action skips all handling and
        // returns START_STICKY.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case SPAWN_NEW_TAB_ACTION:
                case SPAWN_POPUP_APPS_ACTION:
                    // On Android 6.0 and later without overlay permission, the service sends the
                    // user to PopupPermissionsActivity and stops, since adding the system alert
                    // window would fail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            !Settings.canDrawOverlays(this)) {
                        Intent i = new Intent(this, PopupPermissionsActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    switch (mState) {
                        // First spawn: init builds the overlay, expand starts the grow animation,
                        // and a blank tab is opened, with the URL extra not read. The state is
                        // forced to EXPANDED at once, ahead of the animation's end listener, which
                        // sets the same value.
                        case DEAD:
                            init();
                            expand();
                            switchTab(addTab(null));
                            mState = PopupState.EXPANDED;
                            break;
                        case MINIMIZED:
                            // Expands from the handle; the URL extra is not read here either.
                            expand();
                            mState = PopupState.EXPANDED;
                            break;
                        case EXPANDED:
                            // An expanded browser opens the extra's URL in a new tab and switches
                            // to it; without the extra nothing changes. The case falls through to
                            // default, which only breaks.
                            if (intent.hasExtra(SPAWN_TAB_URL_STRING_EXTRA)) {
                                switchTab(addTab(intent.getStringExtra(SPAWN_TAB_URL_STRING_EXTRA)));
                            }
                        default:
                            break;
                    }
                    break;
                case CHANGE_TAB_ACTION:
                    // Only a minimized browser is expanded here. The URL goes to the first tab
                    // marked active, and nothing happens when there is none.
                    if (mState == PopupState.MINIMIZED){
                        expand();
                    }
                    PopupTab activeTab = null;
                    for (PopupTab tab : mTabs) {
                        if (tab.isActive) {
                            activeTab = tab;
                            break;
                        }
                    }
                    if (activeTab != null) {
                        activeTab.navigateToUrl(
                                intent.getStringExtra(CHANGE_TAB_URL_STRING_EXTRA));
                    }
                    break;
                case CLOSE_ALL_TABS_ACTION:
                    close();
                    // START_NOT_STICKY, also used for unknown actions, tells the system not to
                    // recreate the service if it is killed.
                    return START_NOT_STICKY;
                case BOOKMARKS_CHANGED_ACTION:
                    // Rebuilds the bookmark row of every open tab.
                    for (PopupTab p : mTabs) {
                        p.setBookmarkAdapter();
                    }
                    break;
                case MAXIMIZE_ACTION:
                    if (mState != PopupState.EXPANDED) {
                        expand();
                    }
                    break;
                default:
                    return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * Per-tab state: a tab-strip icon view and a content view holding the start screen and a
     * WebView, both inflated in the constructor and attached by addTab. The tab reads and writes
     * the enclosing service's fields, such as the handle images and prefs, directly.
     */
    private class PopupTab {
        /**
         * switchTab clears this on every other tab when it activates one; CHANGE_TAB_ACTION picks
         * the first tab with it set.
         */
        private boolean isActive = false;
        /**
         * True between onPageFinished and the next onPageStarted; it selects the refresh button's
         * icon and action.
         */
        private boolean loaded = false;
        /**
         * Set once a touch-icon bitmap arrives; while true, later favicons and touch-icon URLs are
         * ignored, until onPageStarted clears it.
         */
        private boolean receivedAppIcon = false;
        // Picasso holds its target weakly, so the tab holds the touch icon's until it arrives.
        private Target touchIconTarget;
        private View tabContainer;
        private View contentContainer;
        private CircleImageView tabImage;
        private View tabContainerActiveView;
        private View tabCloseButton;
        private View startView;
        private EditText urlBar;
        private View backToBrowseButton;
        private View clearButton;
        private View goButton;
        private RecyclerView bookmarkView;
        private ImageView refreshButton;
        private TextView buyView;
        private TextView buyViewEnd;
        private Button appButton;
        private Button wearableButton;
        private Button surveyButton;
        private View browseView;
        private TextView pageTitle;
        private ProgressBar progressBar;
        private View backButton;
        private View forwardButton;
        private View menuButton;
        private ListView suggestionsView;
        private WebView webView;
        /**
         * True while the page is shown rather than the start screen; only showBrowserView and
         * showStartView change it.
         */
        private boolean isBrowsing = false;
        private String title;
        /**
         * Last URL requested or started by the WebView; null until the first navigation of a blank
         * tab.
         */
        private String url;

        /**
         * Random UUID that switchTab and closeTab use to find this tab.
         */
        private String id = UUID.randomUUID().toString();


        /**
         * Builds suggestion rows for one URL-bar query: up to 4 history matches added at once,
         * then up to 3 search suggestions appended when the asynchronous request succeeds, for at
         * most 7 rows. Each keystroke past two characters creates a new adapter, so a late reply
         * updates only the adapter that sent the request.
         */
        private class UrlAdapter extends ArrayAdapter<UrlBarEntry> implements Filterable {
            private List<UrlBarEntry> data = new ArrayList<>();
            public UrlAdapter(Context context, String filter) {
                super(context, android.R.layout.simple_list_item_2 );
                List<HistoryModel> historyEntries =
                        DatabaseEditor.getInstance(PopupAppService.this).fetchHistory(filter);
                // With 10 history matches only the first 4 are kept; with 2, both are.
                for (int i = 0; i < (historyEntries.size() > 4 ? 4 : historyEntries.size()); i++) {
                    data.add(new UrlBarEntry(historyEntries.get(i).getUrl(),
                            historyEntries.get(i).getTitle(), historyEntries.get(i).getUrl()));
                }

                GoogleApiFactory.getInstance().getSearchSuggestions("toolbar", filter, new Callback<SuggestionResult>() {
                    @Override
                    public void success(SuggestionResult suggestionResult, Response response) {
                        for (int i = 0; i < (suggestionResult.getSuggestions().size() > 3 ? 3 : suggestionResult.getSuggestions().size()); i++) {
                            String suggestion = suggestionResult.getSuggestions().get(i);
                            // A suggestion row opens a search URL with the encoded text and shows
                            // the localized suggestion label as subtitle, while history rows show
                            // their URL as subtitle.
                            data.add(new UrlBarEntry("https://www.google.com/search?q="+Uri.encode(suggestion),
                                    suggestion, getString(R.string.suggestion)));
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed request leaves the history rows as they are.
                        Log.e(TAG, "Suggestion search error: ", error);
                    }
                });
            }

            @Override
            public int getCount() {
                // getCount and getItem read this adapter's own list instead of ArrayAdapter's
                // internal storage.
                return data.size();
            }

            @Override
            public UrlBarEntry getItem(int position) {
                return data.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled when convertView is supplied, so both text views are rewritten
                // each time.
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
                }
                UrlBarEntry entry = data.get(position);
                ((TextView) convertView.findViewById(R.id.suggestion_title)).setText(entry.getTitle());
                ((TextView) convertView.findViewById(R.id.suggestion_subtitle)).setText(entry.getSubtitle());
                return convertView;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
            }
        }

        /**
         * Value holder for one suggestion row: the URL to open plus the two lines shown.
         */
        private class UrlBarEntry {
            String url;
            String title;
            String subtitle;

            public UrlBarEntry(String url, String title, String subtitle) {
                this.url = url;
                this.title = title;
                this.subtitle = subtitle;
            }

            public String getUrl() {
                return url;
            }

            public String getTitle() {
                return title;
            }

            public String getSubtitle() {
                return subtitle;
            }
        }

        /**
         * Inflates both views and wires every listener. It ends on the browser view with loading
         * started when initialUrl is given, or on the start screen otherwise.
         */
        public PopupTab(String initialUrl) {
            url = initialUrl;
            title = getString(R.string.loading);
            tabContainer = LayoutInflater.from(PopupAppService.this)
                    .inflate(R.layout.popup_tab_view, null);
            tabImage = tabContainer.findViewById(R.id.tab_image);
            tabContainerActiveView = tabContainer.findViewById(R.id.tab_active_view);
            tabCloseButton = tabContainer.findViewById(R.id.tab_close_button);
            contentContainer = LayoutInflater.from(PopupAppService.this)
                    .inflate(R.layout.tab_content_view, null);
            startView = contentContainer.findViewById(R.id.tab_start_view);
            urlBar = contentContainer.findViewById(R.id.url_bar);
            backToBrowseButton = contentContainer.findViewById(R.id.back_to_browse);
            goButton = contentContainer.findViewById(R.id.go_button);
            bookmarkView = contentContainer.findViewById(R.id.bookmark_view);
            refreshButton = contentContainer.findViewById(R.id.stop_refresh_button);
            buyView = contentContainer.findViewById(R.id.lanrarex_buy);
            buyViewEnd = contentContainer.findViewById(R.id.lanrarex_buy_end);
            appButton = contentContainer.findViewById(R.id.app_button);
            clearButton = contentContainer.findViewById(R.id.clear_button);
            wearableButton = contentContainer.findViewById(R.id.wearable_button);
            browseView = contentContainer.findViewById(R.id.tab_browse_view);
            pageTitle = contentContainer.findViewById(R.id.page_title);
            progressBar = contentContainer.findViewById(R.id.page_progress);
            backButton = contentContainer.findViewById(R.id.back_button);
            forwardButton = contentContainer.findViewById(R.id.forward_button);
            menuButton = contentContainer.findViewById(R.id.menu_button);
            suggestionsView = contentContainer.findViewById(R.id.suggestions_view);
            webView = contentContainer.findViewById(R.id.tab_webview);
            surveyButton = contentContainer.findViewById(R.id.survey);

            urlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // GO from the keyboard navigates only for non-empty text; returning false
                    // otherwise leaves the action to default handling.
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        if (!urlBar.getText().toString().isEmpty()) {
                            navigateToUrl(urlBar.getText().toString());
                            return true;
                        }
                    }
                    return false;
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    urlBar.setText("");
                }
            });

            suggestionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list's adapter is always a UrlAdapter set by the text watcher, so the
                    // cast holds for every row.
                    UrlAdapter adapter = (UrlAdapter)parent.getAdapter();
                    UrlBarEntry entry = adapter.getItem(position);

                    navigateToUrl(entry.getUrl());
                }
            });

            surveyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // commit writes synchronously, so the flag is stored before navigation starts.
                    prefs.edit().putBoolean("survey_bugged", true).commit();
                    navigateToUrl("http://survey.example/floating-browser-survey");
                }
            });

            int numRecords = DatabaseEditor.getInstance(PopupAppService.this).getHistoryRecordsCount();
            // The survey button shows only when the history count is from 51 to 74 inclusive and
            // the survey has not been opened.
            if (numRecords > 50 && numRecords < 75 && !prefs.getBoolean("survey_bugged", false)) {
                surveyButton.setVisibility(View.VISIBLE);
            }

            urlBar.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Suggestions are fetched from three characters on: typing "ab" hides the
                    // list, while "abc" builds a new UrlAdapter that queries history and the
                    // suggestion service.
                    urlBar.setBackgroundColor(getResources().getColor(R.color.white));
                    clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                    if (s.length() > 2) {
                        suggestionsView.setAdapter(new UrlAdapter(
                                PopupAppService.this, s.toString()));
                        suggestionsView.setVisibility(View.VISIBLE);
                    } else {
                        suggestionsView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            backToBrowseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returning to the page needs a known URL and a tab currently on the start
                    // screen.
                    if (url != null && !isBrowsing) {
                        showBrowserView();
                    }
                }
            });

            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!urlBar.getText().toString().isEmpty()) {
                        navigateToUrl(urlBar.getText().toString());
                    }
                }
            });

            // Bookmarks are built now so the start screen is filled before the tab is first shown.
            setBookmarkAdapter();

            // Links in these texts open in this tab, or externally for store links, through
            // makeLinkClickable.
            setupTextviewWithHtml(buyView, getString(R.string.upsell_message),
                    this);
            setupTextviewWithHtml(buyViewEnd, getString(R.string.upsell_end),
                    this);

            appButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The browser collapses before the external store activity opens.
                    minimize();
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.lanrarex.breakingbadhabits"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PopupAppService.this.startActivity(i);
                }
            });

            wearableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToUrl("https://shop.example/?rfsn=REFERRAL_ID");
                }
            });

            pageTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBrowsing) {
                        // Tapping the title while browsing puts the current URL in the bar with
                        // the cursor at its end and shows the start screen for editing.
                        urlBar.setText(url);
                        urlBar.setSelection(url.length());
                        urlBar.getParent().requestChildFocus(urlBar, urlBar);
                        showStartView();
                    }
                }
            });

            // This empty listener is replaced by setBackAndForward on the first onPageStarted.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), menuButton, Gravity.BOTTOM);
                    popupMenu.inflate(R.menu.popup_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.favorite_page:
                                    // Pages still loading or blank cannot be favorited; returning
                                    // false leaves the menu item unhandled.
                                    if (title.equals(getString(R.string.loading)) ||
                                            title.equals("about:blank")) {
                                        Toast.makeText(PopupAppService.this, R.string.cant_favorite,
                                                Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                    String iconPath = BookmarkModel.NO_ICON;
                                    // The tab icon is saved as a JPEG at quality 85 under a random
                                    // name in the cache directory. The path stays NO_ICON when the
                                    // icon is not a bitmap or the write fails.
                                    if (tabImage.getDrawable() instanceof BitmapDrawable) {
                                        BitmapDrawable image = (BitmapDrawable) tabImage.getDrawable();
                                        Bitmap b = image.getBitmap();
                                        try {
                                            String path = PopupAppService.this.getCacheDir().getPath() + "/"
                                                    + UUID.randomUUID().toString() + ".jpg";
                                            FileOutputStream fos = new FileOutputStream(path);
                                            b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                                            fos.close();
                                            iconPath = path;
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Every open tab's bookmark row is rebuilt so the new favorite
                                    // shows everywhere.
                                    DatabaseEditor.getInstance(PopupAppService.this).addBookmark(
                                            new BookmarkModel(title, url, iconPath, System.currentTimeMillis()));
                                    for (PopupTab popup : mTabs) {
                                        popup.setBookmarkAdapter();
                                    }
                                    Toast.makeText(PopupAppService.this, R.string.favorite_added, Toast.LENGTH_SHORT).show();
                                    return true;
                                case R.id.share_page:
                                    if (title.equals(getString(R.string.loading)) ||
                                            title.equals("about:blank")) {
                                        Toast.makeText(PopupAppService.this, R.string.cant_share,
                                                Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                    // Shares the URL as plain text with the title as subject, then
                                    // collapses the browser so the receiving app is not covered.
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                                    sendIntent.setType("text/plain");
                                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(sendIntent);
                                    minimize();
                                    return true;
                                case R.id.clear_history:
                                    Toast.makeText(PopupAppService.this,
                                            R.string.history_cleared, Toast.LENGTH_SHORT).show();
                                    // The toast is shown before the history is cleared; both
                                    // happen in the same click.
                                    DatabaseEditor.getInstance(PopupAppService.this).clearHistory();
                                    return true;
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });

            WebViewClient client = new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A new load resets loaded and receivedAppIcon, records the URL and makes the
                    // page reachable through backToBrowseButton. setBackAndForward then shows the
                    // stop icon, since loaded is false.
                    super.onPageStarted(view, url, favicon);
                    loaded = false;
                    receivedAppIcon = false;
                    PopupTab.this.url = url;
                    backToBrowseButton.setVisibility(View.VISIBLE);
                    title = getString(R.string.loading);
                    pageTitle.setText(title);
                    progressBar.setVisibility(View.VISIBLE);
                    setBackAndForward();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Switches the stop button back to refresh through setBackAndForward and hides
                    // the progress bar.
                    loaded = true;
                    progressBar.setVisibility(View.GONE);
                    setBackAndForward();
                }
            };
            webView.setWebViewClient(client);

            WebChromeClient chromeClient = new WebChromeClient() {
                @Override
                public void onReceivedIcon(WebView view, Bitmap icon) {
                    // Favicons apply only until a touch icon has arrived, and the handle images
                    // change only for the active tab.
                    if (icon != null && !receivedAppIcon) {
                        tabImage.setImageBitmap(icon);
                        if (isActive) {
                            mHandleFree.setImageBitmap(icon);
                            mHandleDocked.setImageBitmap(icon);
                        }
                    }
                }

                @Override
                public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                    if (url != null && !receivedAppIcon) {
                        Picasso.with(PopupAppService.this).load(url).into(touchIconTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                tabImage.setImageBitmap(bitmap);
                                // From here on, favicons and touch-icon URLs for this page are
                                // ignored.
                                receivedAppIcon = true;
                                if (isActive) {
                                    mHandleFree.setImageBitmap(bitmap);
                                    mHandleDocked.setImageBitmap(bitmap);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        });
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    PopupTab.this.title = title;
                    pageTitle.setText(title);
                    // Each received title also adds a history entry with the tab's current URL, so
                    // a page whose title changes is recorded again.
                    DatabaseEditor.getInstance(view.getContext()).addPageToHistory(
                            new HistoryModel(title, PopupTab.this.url));
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                }
            };
            webView.setWebChromeClient(chromeClient);
            // File access is off; JavaScript, an app cache under the files directory and pinch
            // zoom without on-screen buttons are on.
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setAppCachePath(PopupAppService.this.getFilesDir() + "/wv_cache");
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            tabCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTab(id);
                }
            });

            tabImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an inactive tab's icon switches to it; tapping the active one
                    // collapses the browser.
                    if (!isActive) {
                        switchTab(id);
                    } else {
                        minimize();
                    }
                }
            });

            // With a URL the page starts loading at once; otherwise the tab opens on the start
            // screen with no page to return to.
            if (initialUrl != null) {
                webView.loadUrl(initialUrl);
                title = getString(R.string.loading);
                showBrowserView();
            } else {
                title = getString(R.string.no_page_loaded);
                backToBrowseButton.setVisibility(View.GONE);
                showStartView();
            }
        }

        private void navigateToUrl(String newUrl) {
            if (webView.getUrl() != null && newUrl.equals(webView.getUrl())) {
                showBrowserView();
            } else {
                if (newUrl.contains(".")) {
                    if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
                        newUrl = "http://" + newUrl;
                    }
                } else {
                    newUrl = "https://www.google.com/search?q=" + Uri.encode(newUrl);
                }
                // url is set before loadUrl; onPageStarted then overwrites it with the URL the
                // WebView actually starts.
                url = newUrl;
                webView.loadUrl(newUrl);
                showBrowserView();
            }
        }

        private void showStartView() {
            // The suggestion list keeps its visibility; the text watcher controls it while the
            // user edits.
            isBrowsing = false;
            startView.setVisibility(View.VISIBLE);
            browseView.setVisibility(View.GONE);
        }

        private void showBrowserView() {
            isBrowsing = true;
            startView.setVisibility(View.GONE);
            // Suggestions are hidden too, so the list does not stay over the page.
            suggestionsView.setVisibility(View.GONE);
            browseView.setVisibility(View.VISIBLE);
        }

        public void setActive(boolean animation, boolean fromLeft) {
            // The animation arguments are currently ignored.
            tabContainerActiveView.setVisibility(View.VISIBLE);
            tabImage.setAlpha(1.f);

            mHandleFree.setImageDrawable(tabImage.getDrawable());
            mHandleDocked.setImageDrawable(tabImage.getDrawable());

            contentContainer.setVisibility(View.VISIBLE);
            isActive = true;
        }

        private void setBackAndForward() {
            // Buttons are dimmed to half alpha when there is no history in that direction, yet
            // keep their listeners; this runs on every page start and finish.
            backButton.setAlpha(webView.canGoBack() ? 1.f : 0.5f);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        webView.goBack();
                }
            });

            forwardButton.setAlpha(webView.canGoForward() ? 1.f : 0.5f);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.goForward();
                }
            });

            // While loading, the button shows a close icon and stops the load; after
            // onPageFinished it shows refresh and reloads.
            refreshButton.setImageResource(
                    loaded ? R.drawable.ic_refresh_black_48dp : R.drawable.ic_close_black_48dp);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loaded) {
                        webView.reload();
                    } else {
                        webView.stopLoading();
                    }
                }
            });
        }

        public void setInactive(boolean animation, boolean toLeft) {
            // The animation arguments are currently ignored.
            isActive = false;
            contentContainer.setVisibility(View.GONE);
            tabContainerActiveView.setVisibility(View.GONE);
            tabImage.setAlpha(0.7f);
        }

        public String getId() {
            return id;
        }

        public View getTabContainer() {
            return tabContainer;
        }

        public View getContentView() {
            return contentContainer;
        }

        public void setBookmarkAdapter() {
            // Creates a fresh horizontal layout manager and BookmarkRecyclerAdapter on each call;
            // it runs at construction, after a favorite is added, and on BOOKMARKS_CHANGED_ACTION.
            bookmarkView.setLayoutManager(
                    new LinearLayoutManager(PopupAppService.this, LinearLayoutManager.HORIZONTAL, false));
            bookmarkView.setAdapter(new BookmarkRecyclerAdapter(PopupAppService.this));
        }
    }
}
