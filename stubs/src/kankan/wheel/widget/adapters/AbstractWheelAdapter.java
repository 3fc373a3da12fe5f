// Stand-in for kankan.wheel.widget.adapters.AbstractWheelAdapter (the android-wheel library, not
// served here).
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/** Gives a WheelView its item count and the view of each item. */
public abstract class AbstractWheelAdapter {
    public abstract int getItemsCount();

    /** The view of item index, filling convertView when it is not null. */
    public abstract View getItem(int index, View convertView, ViewGroup parent);
}
