package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Replacement for the android-spinnerwheel library's vertical wheel: a drag moves the current
 * item by one item per item height dragged, a fling moves it further, both by whole items.
 * Scrolling listeners hear of the start when a drag begins and of the end when it is let go.
 */
public class WheelVerticalView extends AbstractWheel {
    /** A fling moves as far as its speed would carry it in this many seconds. */
    private static final float FLING_SECONDS = 0.25f;

    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private float lastY;
    private float dragged;
    private boolean scrolling;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int itemHeight = getItemHeight();
        if (itemHeight <= 0) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragged = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged += lastY - event.getY();
                lastY = event.getY();
                if (!scrolling && Math.abs(dragged) > touchSlop) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                if (scrolling) {
                    int items = (int) (dragged / itemHeight);
                    dragged -= items * itemHeight;
                    scrollItems(items);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float distance = dragged - velocityTracker.getYVelocity() * FLING_SECONDS;
                    scrollItems(Math.round(distance / itemHeight));
                    scrolling = false;
                    notifyScrollingFinished();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }
}
