/*
 * Handles a tap on an address search result: it makes sure the chosen Address has a database row,
 * then either records it as a new Favourite or hands its row ID back to the calling screen, and
 * finishes the Activity in both cases. findExistingID and findCreatedID look up the row by its
 * text fields through the app's ORMLite address DAO, and each returns 0 when nothing matches. The
 * Context must be the Activity showing the list, since it is cast for setResult and finish.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dorleto.cabmaster.models.Address;
import com.dorleto.cabmaster.models.Favourite;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class PostcoderItemClickListener implements AdapterView.OnItemClickListener {
	Context ctx;
	private MyApp app;
	/**
	 * Compared with AddressSearch.FAVOURITES_ADDRESS_SEARCH to choose between saving a favourite
	 * and returning an ID.
	 */
	private int query_source;
	
	public PostcoderItemClickListener(Context ctx,int query_source){
		this.ctx = ctx;
		app = (MyApp)ctx.getApplicationContext();
		this.query_source = query_source;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

		// Get the ListView selected item
		Address selected_address = (Address)(parent.getItemAtPosition(position));
		if(selected_address != null){
			//check that this address isn't already in the db
			int existing_row_id = findExistingID(selected_address);
			
			
			Bundle result = new Bundle();
			// Stays 0, and is returned to the caller as 0, if the address could not be saved or
			// found.
			int row_id = 0;
			Dao<Address, Integer> addressDao = app.db.getAddressDao();
			// save new address to database if it isn't there already
			if (existing_row_id == 0){
				try {
					addressDao.createOrUpdate(selected_address);
					row_id = findCreatedID(selected_address);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				row_id = existing_row_id;
			}
			
			// Favourite branch: reports RESULT_REFRESH with no data rather than an address ID.
			if(query_source == AddressSearch.FAVOURITES_ADDRESS_SEARCH) {
				Favourite favourite = new Favourite();
				try {
					// An address already stored is the one the favourite points to.
					if (existing_row_id != 0){
						// Swaps in the stored row so the favourite references an Address that
						// already has its ID.
						selected_address = addressDao.queryForId(existing_row_id);
					}
					if (selected_address.getID() == 0){
						addressDao.create(selected_address);
					}
					favourite.setAddress(selected_address);
					Dao<Favourite, Integer> favdao = app.db.getFavouriteDao();
					favdao.create(favourite);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				((Activity) ctx).setResult(MyApp.RESULT_REFRESH,null);
				((Activity) ctx).finish();
				
					
			} else { 				
				//set the result and go back to the calling screen
				result.putLong(MyApp.ADDRESS_ID_PARAMETER, row_id);
				((Activity) ctx).setResult(Activity.RESULT_OK,new Intent().putExtras(result));
				((Activity) ctx).finish();
			}
		}
	}
	
	private int findCreatedID(Address a) {
		int ID = 0;
		List<Address> addresslist = null;
		Dao<Address, Integer> addressDao = app.db.getAddressDao();
		QueryBuilder<Address, Integer> queryBuilder = addressDao.queryBuilder();
		Where<Address, Integer> where = queryBuilder.where();
		try {
			where.eq("addressLine1", a.getAddressLine1());
			where.and();
			where.eq("addressLine2", a.getAddressLine2());
			where.and();
			where.eq("postcode", a.getPostcode());
			PreparedQuery<Address> preparedQuery = queryBuilder.prepare();
			addresslist = addressDao.query(preparedQuery);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		if (addresslist.size() > 0){
			ID = addresslist.get(0).getID();
		}
		return ID;
	}

	private int findExistingID(Address a) {
		int ID = 0;
		List<Address> addresslist = null;
		Dao<Address, Integer> addressDao = app.db.getAddressDao();
		QueryBuilder<Address, Integer> queryBuilder = addressDao.queryBuilder();
		Where<Address, Integer> where = queryBuilder.where();
		try {
			where.eq("addressLine1", a.getAddressLine1());
			where.and();
			where.eq("postcode", a.getPostcode());
			PreparedQuery<Address> preparedQuery = queryBuilder.prepare();
			addresslist = addressDao.query(preparedQuery);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
		
		if (addresslist.size() > 0){
			ID = addresslist.get(0).getID();
		}
		return ID;
	}
	
}
