/*
 * Tracks the selected row of an AdapterView. On each selection it gathers the direct TextView
 * children of the previous row, then those of the new row, into the shared textviews list. It then
 * records the new row as lastRow and gives it focus.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public class listChangeRowColourOnSelection implements AdapterView.OnItemSelectedListener {
	/**
	 * Stays null until the first selection, so the previous-row step is skipped then.
	 */
	View lastRow = null;
	ArrayList<TextView> textviews = new ArrayList<TextView>();
	Context context;
	listChangeRowColourOnSelection( Context ctx ){
		context = ctx;
	}
	@Override
	public void onItemSelected( AdapterView<?> parent, View view, int position,
			long id ) {
		if ( lastRow != null ) {
			getPreviousRow();
			for ( int i = 0; i < textviews.size(); i ++ ) {

			}
		}
		getSelectedRow( view );
		for ( int i = 0; i < textviews.size(); i ++ ) {
		
		}
		lastRow = view;
		view.requestFocus();
		
	}
	
	@Override
	public void onNothingSelected( AdapterView<?> parent ) {
		if ( lastRow != null ) {
			getPreviousRow();
		}
		for ( int i = 0; i < textviews.size(); i ++ ) {
			
		}
		
	}
	
	public void getSelectedRow( View view ) {
		textviews.clear();
		for ( int i = 0; i < ( (ViewGroup) view ).getChildCount(); i ++ ) {
			View nextChild = ( (ViewGroup) view ).getChildAt( i );
			// The exact class match skips TextView subclasses, and only direct children are
			// searched, not nested views.
			if ( nextChild.getClass() == TextView.class ) {
				textviews.add( (TextView) nextChild );
			}
		}
	}

	public void getPreviousRow() {
		textviews.clear();
		for ( int i = 0; i < ( (ViewGroup) lastRow ).getChildCount(); i ++ ) {
			View nextChild = ( (ViewGroup) lastRow ).getChildAt( i );
			if ( nextChild.getClass() == TextView.class ) {
				textviews.add( (TextView) nextChild );
			}
		}
	}
	

}
