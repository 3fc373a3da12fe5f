package com.dorleto.cabmaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Address;

import java.util.List;

public class PostcoderAddressAdapter extends ArrayAdapter<Address> {

	private List<Address> items;
	private ListView list;
	private Context context;

	public PostcoderAddressAdapter(Context context, ListView list, int resource, int textViewResourceId, List<Address> objects) {
		super(context,resource,textViewResourceId,objects);

		items=objects;
		this.list = list;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    View view = convertView;
	    // Inflates only when no recycled row is offered.
	    if (view == null) {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = vi.inflate(R.layout.contacts_pick_row, null);
	    }

	    Address address = items.get(position);
	    
	    if (address != null) {
	    	
	    	TextView t1 = (TextView) view.findViewById(R.id.contact_pick_name);
	    	TextView t2 = (TextView) view.findViewById(R.id.contact_pick_address);
	    	
	        if (t1 != null) {
	              t1.setText(address.getAddressLine1());
	        	}
	        if (t2 != null) {
	              t2.setText(address.getAddressLine2()+" "+address.getPostcode());
	        	}
	        }
	    // Set on every call so a recycled row reports its new position.
	    view.setOnTouchListener(new MyOnTouchListener(context, list ,position));
	    return view;
	}
}
