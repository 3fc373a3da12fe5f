/*
 * Renders each Postcode in the contacts_pick_row layout, with the street in the name field and the
 * postcode in the address field. It also attaches a MyOnTouchListener to every row, carrying that
 * row's position.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class PostcodeAdapter extends ArrayAdapter<Postcode> {

	private List<Postcode> items;
	/**
	 * The ListView given at construction; getView's own parent parameter shadows this field, so
	 * the touch listener receives this one.
	 */
	private ListView parent;
	private Context context;

	public PostcodeAdapter(Context context, int resource, int textViewResourceId, ListView parent, List<Postcode> objects) {
		super(context,resource,textViewResourceId,objects);

		items=objects;
		this.parent = parent;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    View view = convertView;
	    // A recycled row is reused as is; only a null convertView is inflated, with no root, so
	    // the layout's root layout parameters are not applied.
	    if (view == null) {
	        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        view = vi.inflate(R.layout.contacts_pick_row, null);
	    }

	    Postcode postcode = items.get(position);
	    
	    if (postcode != null) {
	    	
	    	TextView t1 = (TextView) view.findViewById(R.id.contact_pick_name);
	    	TextView t2 = (TextView) view.findViewById(R.id.contact_pick_address);
	    	
	        if (t1 != null) {
	              t1.setText(postcode.getStreet());
	        	}
	        if (t2 != null) {
	              t2.setText(postcode.getPostcode());
	        	}
	        }
	    
	    // A new listener is attached on every call, replacing the one a recycled row carried, so
	    // the position stays current.
	    view.setOnTouchListener(new MyOnTouchListener(context,this.parent,position));
	  
		return view;
	}

}
