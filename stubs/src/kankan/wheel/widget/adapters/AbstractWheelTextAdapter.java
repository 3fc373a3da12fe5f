// Stand-in for kankan.wheel.widget.adapters.AbstractWheelTextAdapter (the android-wheel library,
// not served here).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items inflated from a layout resource, with getItemText(index) put into one TextView of it: the
 * view with the item text resource id, or the whole item when that is NO_RESOURCE.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {
    public static final int NO_RESOURCE = 0;

    private final LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        inflater = LayoutInflater.from(context);
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        TextView text = itemTextResourceId == NO_RESOURCE
                ? (TextView) view : (TextView) view.findViewById(itemTextResourceId);
        text.setText(getItemText(index));
        return view;
    }
}
