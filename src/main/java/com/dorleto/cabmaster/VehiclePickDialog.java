/*
 * Shows a dialog where the user picks a vehicle from a wheel of pictures. newInstance packs a
 * title resource id, a passenger count and a starting wheel index into the arguments. onCreateView
 * reads them, keeps only the vehicles from MyApp.getVehicles() that can carry that many
 * passengers, and fills the wheel with their scaled images. The host activity must implement
 * onButtonSelectedListener, which onAttach checks. Tapping an item reports that vehicle's
 * getPosition value to onWheelSelected, while the select button reports the wheel's current index
 * in the filtered list to onVehicleButtonSelected.
 */
package com.dorleto.cabmaster;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class VehiclePickDialog extends DialogFragment implements View.OnClickListener {
	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_NUM_PAX = "passengers";
	private static final String BUNDLE_VEH_TYPE = "vehicleType";
	private View mRoot;
	Vehicle[] vehicles;
	onButtonSelectedListener mListener;
	int num_passengers;
	Map<Integer,Integer> vehiclemap;
	public static VehiclePickDialog newInstance( int title, int passengers, int vehicleType ) {
		VehiclePickDialog frag = new VehiclePickDialog();
        Bundle args = new Bundle();
        args.putInt( BUNDLE_NUM_PAX, passengers );
        args.putInt( BUNDLE_TITLE, title );
        args.putInt( BUNDLE_VEH_TYPE, vehicleType );
        frag.setArguments( args );
        return frag;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		int title = getArguments().getInt( BUNDLE_TITLE );
		int passengers = getArguments().getInt( BUNDLE_NUM_PAX );
		int vehicle_type = getArguments().getInt( BUNDLE_VEH_TYPE );
		// Removes the dialog's own title bar, since the layout supplies its own title view.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRoot = inflater.inflate( R.layout.vehiclepickerdialog, null );
		TextView titleview = (TextView) mRoot.findViewById( R.id.VehiclePickDialogTitle );
		titleview.setText( title );
		vehicles = MyApp.getVehicles();
		ArrayList<Vehicle> filteredItems = new ArrayList<Vehicle>();
		
		// For example, with 5 passengers a vehicle with a maximum of 4 is dropped and one with 5
		// is kept. This is why wheel indices can differ from positions in vehicles.
		for ( Vehicle i : vehicles ) {
			if ( i.getMaxPassengers() >= passengers )
				filteredItems.add( i );
		}
		
		initWheel( R.id.VehiclePickWheel, filteredItems );
		WheelView vehiclePick = (WheelView) mRoot.findViewById( R.id.VehiclePickWheel );
		// Replaces the index 0 set in initWheel, and vehicle_type is used as an index into the
		// filtered list.
		vehiclePick.setCurrentItem( vehicle_type );
		OnWheelClickedListener click = new OnWheelClickedListener() {

  			@Override
        	public void onItemClicked( WheelView wheel, int itemIndex ) {
  	          // The tag set in getItem holds the vehicle's own position, so the listener gets that
  	          // rather than the wheel index.
  	          int position = (Integer) wheel.getItemView( itemIndex ).getTag();
  	          mListener.onWheelSelected( position, R.id.VehiclePickWheel );
        }
  			
    };
      

		vehiclePick.addClickingListener( click );
		Button selectButton = (Button) mRoot.findViewById( R.id.VehiclePickerSelectButton );
		selectButton.setOnClickListener(this);
		
		return mRoot;
		
		
	}
	
	@Override
	public void onAttach( Activity activity ) {
    	super.onAttach( activity );
        try {
            // Casting here makes a host that does not implement the interface fail as soon as it
            // attaches, with a message naming the activity.
            mListener = (onButtonSelectedListener) activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString()
                    + " must implement onButtonSelectedListener" );
        }
    }

	@Override
	public void onClick( View v ) {
		WheelView vehiclePick = (WheelView) mRoot.findViewById( R.id.VehiclePickWheel );
		// getCurrentItem is an index into the filtered list, not a vehicle position.
		mListener.onVehicleButtonSelected( vehiclePick.getCurrentItem());
		
	}
	
    /**
     * Shows three rows at a time. The layout is requested again after the adapter is replaced.
     */
    void initWheel( int id, ArrayList<Vehicle> items ) {
        WheelView wheel = getWheel( id );
        wheel.setVisibleItems( 3 );
        wheel.setViewAdapter( new PictureWheelAdapter( getActivity(), items ) );
        wheel.setCurrentItem( 0 );
        wheel.setEnabled( true );

        mRoot.requestLayout();
    }
    
    private WheelView getWheel( int id ) {
        return (WheelView) mRoot.findViewById( id );
    }
    
    /**
     * Supplies one ImageView per vehicle. Bitmaps are held through soft references, so the garbage
     * collector may drop them and getItem then reloads them.
     */
    private class PictureWheelAdapter extends AbstractWheelAdapter {
        // Image size
        final int IMAGE_WIDTH = 142;
        final int IMAGE_HEIGHT = 152;
    	float itemHeight;
    	float itemWidth;
        /**
         * The same params object is shared by every item view.
         */
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        ArrayList<Vehicle> wheelItems;
        // Drawable ids of the vehicle images
        int[] pic_items;
        private Context context;
        // Cached images
        private List<SoftReference<Bitmap>> images;
        public PictureWheelAdapter( Context context, ArrayList<Vehicle> items ) {
    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);    
    		Display display = wm.getDefaultDisplay(); 
    		int height = display.getHeight();
    		// Each item is square, sized to 73% of the screen height split over three visible
    		// rows. For example, an 800 px height gives 0.73*800/3 ≈ 194.67, which loadImage
    		// truncates to 194.
    		itemHeight = (float) 0.73 * height / 3;
    		itemWidth = itemHeight * 1.0000F;
            Log.i( "x:", Float.toString(itemWidth));
            Log.i( "y:", Float.toString(itemHeight));
        	wheelItems = items;
        	pic_items = new int[wheelItems.size()];
        	for ( int i = 0; i < wheelItems.size(); i ++ ) {
        		// getIdentifier resolves the drawable by name and returns 0 when no such resource
        		// exists. pic_items keeps the same order as wheelItems.
        		pic_items[i] = getResources().getIdentifier( wheelItems.get(i).getDrawableName(), "drawable", MyApp.PACKAGE_NAME );
        	}
        	
        	this.context = context;
        	// Every image is decoded up front, one cache slot per item, in the same order.
        	images = new ArrayList<SoftReference<Bitmap>>( pic_items.length );
        	for (int id : pic_items) {
                images.add( new SoftReference<Bitmap>( loadImage( id ) ) );
            }
        }
        
        private Bitmap loadImage( int id ) {
            // The full-size decode is recycled once scaled, because only the scaled copy is kept.
            Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), id );
            Bitmap scaled = Bitmap.createScaledBitmap( bitmap, (int) itemWidth, (int) itemHeight, true );
            bitmap.recycle();
            return scaled; 
        }
        
        @Override
        public int getItemsCount() {
            return wheelItems.size();
        }
        
        @Override
        public View getItem( int index, View cachedView, ViewGroup parent ) {
            ImageView img;
            // Reuses a view that the wheel has recycled instead of creating a new one.
            if ( cachedView != null )
                img = (ImageView) cachedView;
            else
                img = new ImageView( context );
            img.setLayoutParams( params );
            SoftReference<Bitmap> bitmapRef = images.get( index );
            img.setTag( (Integer) wheelItems.get( index ).getPosition() );
            Bitmap bitmap = bitmapRef.get();
            // The soft reference was cleared, so the image is decoded again and its cache slot
            // replaced.
            if ( bitmap == null ) {
                bitmap = loadImage( pic_items[index] );
                images.set( index, new SoftReference<Bitmap>( bitmap ) ); 
            }
            img.setImageBitmap( bitmap );
            return img;
        }
        
    }

}
