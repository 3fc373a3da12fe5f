// Stand-in for kankan.wheel.widget.OnWheelClickedListener (the android-wheel library, not served
// here).
package kankan.wheel.widget;

/** Told when a shown item of a wheel is tapped. */
public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
