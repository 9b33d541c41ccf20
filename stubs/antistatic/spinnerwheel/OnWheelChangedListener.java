package antistatic.spinnerwheel;

/**
 * Replacement for the android-spinnerwheel library: told when the current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
