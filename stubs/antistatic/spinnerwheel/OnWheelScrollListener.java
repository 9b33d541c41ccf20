package antistatic.spinnerwheel;

/**
 * Replacement for the android-spinnerwheel library: told when a user scroll starts and ends.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
