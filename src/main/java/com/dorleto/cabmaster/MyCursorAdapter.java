/*
 * Binds address or favourite-journey cursor rows to list rows, and turns touches on those rows
 * into item clicks or favourite changes. The constructor records where each source column sits in
 * the cursor. For lists other than the favourites and recent lists, it also installs a filter:
 * typed text runs an autocomplete query, and empty text runs the query for the given type. getView
 * inflates each row, tags it with a SelectorWrapper holding the row id, position and favourite
 * value, and makes the adapter the touch listener of both the row and its star. onTouch reads that
 * tag back. A lifted touch on the star creates or deletes a favourite through the DAOs and
 * requeries the cursor. A lifted touch on the row recolours its text and passes the click on to
 * the list's item-click listener.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Favourite;
import com.dorleto.cabmaster.models.FavouriteJourney;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

public class MyCursorAdapter extends SimpleCursorAdapter implements View.OnTouchListener, Filterable {
	Context context;
	/**
	 * Set from cursor column 2 in getView, except for the favourite-journey layout, where it is
	 * never read and so keeps 999 or an earlier row's value.
	 */
	int favourite = 999;
	/**
	 * Becomes true once a favourite-journey row is built and is never reset; onTouch uses it to
	 * pick which DAO deletes.
	 */
	boolean isFavJourney = false;
	ImageView star;
	private MyApp app;
	int rowLayout;
	ListView list;
	private ArrayList<TextView> textviews;
	protected static final int TOUCH_RECT_EXPANSION = 7;
	/**
	 * Cursor index of each `from` column, in the same order; getView reads them by position (0
	 * name, 1 street or from address, 2 favourite id or to address).
	 */
	ArrayList<Integer> columnIndexes;
	
	@SuppressWarnings("unchecked")
	public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, final ListView list, 
			final String querytype) {
		super(context, layout, c, from, to);
		this.context = context;
		rowLayout = layout;
		app = (MyApp) context.getApplicationContext();
		this.list = list;
	
		columnIndexes = new ArrayList<Integer>();
		for (int i = 0; i < from.length; i++) {
			// Indexes come from the starting cursor only, so any cursor the filter returns must
			// keep the same column layout for getView's reads to match.
			columnIndexes.add(c.getColumnIndex(from[i]));
		}
		
		// The favourites and recent lists get no filter provider, so typing does not requery them.
		if (list.getId() != R.id.favouriteslist &&  list.getId() != R.id.recentlist) {
			this.setFilterQueryProvider(new FilterQueryProvider() {
				public Cursor runQuery(CharSequence constraint) {
					Cursor cursor = null;
					// For example, "Hig" runs the autocomplete query on "Hig", while a null or
					// empty constraint clears the list's text filter and reloads the full list for
					// querytype.
					if (constraint != null && constraint.length() != 0) {
						String partialItemName = constraint.toString();
						try {
							cursor = app.db.autocomplete_query(partialItemName);
						} catch (SQLException e) {
							// A SQLException leaves cursor null, and that null is what the filter
							// returns.
							e.printStackTrace();
						}
					} else { 
						list.clearTextFilter();					
						try {
							cursor = app.db.type_query(querytype);
						} catch (SQLException e) {
							e.printStackTrace();
						} 
						
					}
					return cursor;
				}
			});
		}
	}

	// builds a fresh row view for the cursor item and sets its texts and favourite star
	public View getView(int position, View convertView, ViewGroup parent) {
		String nameText;
		String StreetText;
		String fromAddressText = null;
		String toAddressText = null;
		SQLiteCursor cursor = (SQLiteCursor) getItem(position);
		if (columnIndexes.size() == 3) {
			nameText = cursor.getString(columnIndexes.get(0));
			StreetText = cursor.getString(columnIndexes.get(1));
		} else {
			nameText = cursor.getString(columnIndexes.get(0));
			StreetText = cursor.getString(columnIndexes.get(1));
		}
		
		// For journey rows, columns 1 and 2 are the from and to addresses; for other rows, column
		// 2 is the Favourite id, with 0 meaning not a favourite.
		if (rowLayout == R.layout.fav_journey_row) {
			isFavJourney = true;
			fromAddressText = cursor.getString(columnIndexes.get(1));
			toAddressText = cursor.getString(columnIndexes.get(2));
		} else {
			favourite  = cursor.getInt(columnIndexes.get(2));
		}
		
	
		// Column 0 is the row id: the Address id when a favourite is created, or the
		// FavouriteJourney id when one is deleted.
		int id =  cursor.getInt(0);
		LayoutInflater mInflater = LayoutInflater.from(context);
		// A new row is inflated on every call, ignoring convertView, so every row carries its own
		// wrapper tag and listeners.
		View view = mInflater.inflate(rowLayout, null);
		SelectorWrapper wrapper = new SelectorWrapper(view, id, position, favourite);
		view.setTag(wrapper);
		
		star = (ImageView) view.findViewById(R.id.liststar);
		star.setFocusable(false);
		star.setClickable(false);
		star.setVisibility(View.VISIBLE);
		// Any value above zero shows the lit star, including the 999 that journey rows keep.
		if (favourite > 0 ) { 
			star.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_star_big_on));
		} else {
			star.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.btn_star_big_off));
		}
		
		TextView nameView = (TextView) view.findViewById(R.id.name);
		TextView fromTextView = (TextView) view.findViewById(R.id.fromAddress);
		TextView toTextView = (TextView) view.findViewById(R.id.toAddress);
		// Only the journey layout has a name view; address rows use listtext for the name and
		// listtextStreet for the street.
		if (nameView != null) {
			nameView.setText(nameText);
			fromTextView.setText(fromAddressText);
			toTextView.setText(toAddressText);
		} else {
           TextView nameTextView = (TextView) view.findViewById(R.id.listtext);;
		   TextView nameTextViewStreet = (TextView) view.findViewById(R.id.listtextStreet);
		   nameTextView.setText(nameText);
		   nameTextViewStreet.setText(StreetText);
		}
		
		// Column 1 supplies the text used when a row is converted to a string, for example when an
		// autocomplete entry is chosen.
		this.setStringConversionColumn(1);
			
	    // One listener serves both the star and the row; onTouch tells them apart by view id.
	    star.setOnTouchListener(this);
	    view.setOnTouchListener(this);
		
		return view;
	}

	/**
	 * Every event returns true, so the list never handles these touches itself; row clicks reach
	 * the item-click listener only through the explicit calls below.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Collects the row's direct children whose class is exactly TextView, so ACTION_CANCEL can
		// restore their colour; the shared list is replaced on each row touch.
		if (v.getId() == R.id.listlayout || v.getId() == R.id.fav_jny_row_root) {
			textviews = new ArrayList<TextView>();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View nextChild = ((ViewGroup)v).getChildAt(i);
				if (nextChild.getClass() == TextView.class) {
					textviews.add((TextView) nextChild);
				}
			}
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.i("touched", " true");
			Log.i("class",v.getClass().getName());
			if (v.getId() == R.id.liststar) {
				// The wrapper sits on the star's parent, so the star must be a direct child of the
				// tagged row view.
				SelectorWrapper wrapper = (SelectorWrapper) ((View) v.getParent()).getTag();
				star = wrapper.getStar();
				int addressId = (int) wrapper.getId();	
				// A zero favourite value creates a Favourite linked to the Address with this row's
				// id; any other value removes the favourite.
				if (wrapper.getFavourite() == 0) { 
					Favourite favourite = new Favourite();
					try {
						Address address = app.db.getAddressDao().queryForId(addressId);
						favourite.setAddress(address);
						Dao<Favourite, Integer> favdao = app.db.getFavouriteDao();
						favdao.create(favourite);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// Requerying reloads the favourite column, so the redrawn rows show the new
					// star state.
					getCursor().requery();
					notifyDataSetChanged();
				} else {
					
					star.setBackgroundDrawable(context.getResources().getDrawable(android.R.drawable.btn_star_big_off));
					try {
						// Address rows delete by their Favourite id; journey rows delete the
						// FavouriteJourney whose id is the row id.
						if (!isFavJourney) {
						Dao<Favourite, Integer> favdao = app.db.getFavouriteDao();
						Log.i("favourite: ", Integer.toString(wrapper.getFavourite()));
						favdao.deleteById(wrapper.getFavourite());
						} else {
							Dao<FavouriteJourney, Integer> favdao = app.db.getfavJnyDao();
								SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
								int obbId = settings.getInt("obb_ID", -1);
								// If the journey being deleted is the one stored under "obb_ID",
								// that preference is reset to -1 first.
								if (obbId == (int) wrapper.getId()) {
									SharedPreferences.Editor editor = settings.edit();
									editor.putInt("obb_ID", -1);
									editor.commit();									
								}
							Log.i("favourite: ", Integer.toString((int) wrapper.getId()));
							favdao.deleteById((int) wrapper.getId());
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					getCursor().requery();
					notifyDataSetChanged();
				}
			}
			
			// For an address row, the name text takes the selector colour and the background is
			// cleared before the click goes to the list's item-click listener, which must have
			// been set.
			if (v.getId() == R.id.listlayout) {				
				SelectorWrapper wrapper = (SelectorWrapper) v.getTag();
			    TextView tv = (TextView) v.findViewById(R.id.listtext);
				tv.setTextColor(context.getResources().getColor(R.color.selectorColour));
				v.setBackgroundDrawable(null); 
		    
	          
	            AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
			    listener.onItemClick(list, v, wrapper.getPosition(), wrapper.getId());
			}
			
			if (v.getId() == R.id.fav_jny_row_root) {
				SelectorWrapper wrapper = (SelectorWrapper) v.getTag();
			    TextView tv = (TextView) v.findViewById(R.id.name);
				tv.setTextColor(context.getResources().getColor(R.color.selectorColour));
			    tv = (TextView) v.findViewById(R.id.fromAddress);
				tv.setTextColor(context.getResources().getColor(R.color.selectorColour));
				tv = (TextView) v.findViewById(R.id.toAddress);
				tv.setTextColor(context.getResources().getColor(R.color.selectorColour));
				v.setBackgroundDrawable(null); 
	           
	            AdapterView.OnItemClickListener listener = list.getOnItemClickListener();
			    listener.onItemClick(list, v, wrapper.getPosition(), wrapper.getId());
			
			}
		
		}

	if (event.getAction() == MotionEvent.ACTION_DOWN) {
		Log.i("Action Down", " true");
		if (v.getId() == R.id.listlayout || v.getId() == R.id.fav_jny_row_root) {
			for (int j = 0; j < textviews.size(); j++) {
			}
		}

	}

	// Restores the normal colour on the TextViews collected at the top of this call.
	if (event.getAction() == MotionEvent.ACTION_CANCEL) {
		Log.i("Action Cancel", " true");
		if (v.getId() == R.id.listlayout  || v.getId() == R.id.fav_jny_row_root) {
			for (int j = 0; j < textviews.size(); j++) {
		      textviews.get(j).setTextColor(context.getResources().getColor(R.color.POItextColour));
			}
			v.setBackgroundDrawable(null); 
			return true;
		}
	  }
		return true;
	}
	
	
	/**
	 * Per-row tag holding the cursor id, list position and favourite value; the view lookups are
	 * cached on first use.
	 */
	class SelectorWrapper {
		private View row = null;
		private TextView name = null;
		private TextView address = null;
		private int id;
		private int position;
		private ImageView star = null;
		private int favourite = 999;
		
		SelectorWrapper(View row, int id, int position, int favourite) {
			this.row = row;
			this.id = id;
			this.position = position;			
			this.favourite = favourite;
		}
		
		/**
		 * Falls back to contact_pick_name when the row has no listtext view.
		 */
		TextView getName() {
			if (name == null) {
				if (row.findViewById(R.id.listtext) != null) {
					name = (TextView) row.findViewById(R.id.listtext);
				} else {
					name = (TextView) row.findViewById(R.id.contact_pick_name);
				}

			}
			return (name);
		}
		
		long getId() {
			return id;
		}
		
		int getPosition() {
			return position;
		}
		
		TextView getAddress() {
			if (address == null) {
				address = (TextView) row.findViewById(R.id.contact_pick_address);
			}
			return (address);
		}
		
		View getRow() {
			return (row);
		}
		
		ImageView getStar() {
			if (star == null) {
				star = (ImageView) row.findViewById(R.id.liststar);
			}
			return star;
		}
		
		int getFavourite() {
			return favourite;
		}
	}

}
