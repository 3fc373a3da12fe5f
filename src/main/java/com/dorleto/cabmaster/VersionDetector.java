package com.dorleto.cabmaster;

import android.os.Build;
import android.widget.TabWidget;

/**
 * The widget is static, so creating any instance replaces the widget used by every existing
 * instance.
 */
public abstract class VersionDetector {

	// Used to set the line from the indicators up
	protected static TabWidget widget;

	/**
	 * newInstance 	- 	Constructs an instance of the version detector correct to the Android
	 * 					version on the device
	 * 
	 * Arguments	-	<TabWidget> <w> 	- 	The widget on which all the selectors are 
	 * 											displayed
	 * 
	 * Return 		-	Version <object>	-	The correct version of the class needed
	 */
	
	public static VersionDetector newInstance( TabWidget w ) {
		
		VersionDetector object;
		// Build.VERSION.SDK is a string. The subclass is picked at runtime so the tab strip
		// methods are only called on Froyo or later.
		int version = Integer.parseInt( Build.VERSION.SDK );
		
		if ( version >= Build.VERSION_CODES.FROYO ) {
			object = new FroyoDetector(w);
		} else {
			object = new OtherDetector( w );
		}
		
		return object;
		
	}
	
	// Used on Android 2.2 or later
	private static class FroyoDetector extends VersionDetector {
			
		// constructor used to initialise the interface
		public FroyoDetector( TabWidget w ) {
			
			// Overwrites the shared static widget.
			widget = w;
			
		}
		

			 @Override
			 public void addTabStrip() {
		
			widget.setStripEnabled( true );
			widget.setRightStripDrawable( R.drawable.tab_bottom );
			widget.setLeftStripDrawable( R.drawable.tab_bottom );
			widget.requestLayout();
		}

		
	}
	// Used on Android versions before 2.2, which don't support the tab strip
	// method calls
	private static class OtherDetector extends VersionDetector {
	
		// constructor used to initialise the TabWidget object
		public OtherDetector( TabWidget w ) {
			
			widget = w;
			
		}

		// empty so doesn't throw an error
			 @Override
			 public void addTabStrip() {
			
		}
		
	}
	
	// Adds the TabStrip onto the sliding indicator
	// relevant to the OS version. 
	abstract void addTabStrip();
	


}
