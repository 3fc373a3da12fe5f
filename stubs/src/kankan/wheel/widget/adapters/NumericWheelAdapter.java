// Stand-in for kankan.wheel.widget.adapters.NumericWheelAdapter (the android-wheel library, not
// served here).
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The numbers from minValue to maxValue in steps of step, written with format when it is not
 * null. For example 0 to 59 in steps of 5 with "%02d" gives the 12 items "00", "05", ... "55".
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int minValue;
    private final int maxValue;
    private final int step;
    private final String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, 1, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, int step, String format) {
        super(context, NO_RESOURCE, NO_RESOURCE);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        this.format = format;
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = minValue + index * step;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public int getItemsCount() {
        return (maxValue - minValue) / step + 1;
    }
}
