/*
 * Builds Intents for an activity, preferring a class named the same plus "Extended" when that
 * class loads and falling back to the given class when it is not found.
 */
package com.dorleto.cabmaster;

import android.content.Context;
import android.content.Intent;

public class ActivityUtil {
	private static Class getActivityClass(Class clazz) {
		String extClassName = clazz.getName() + "Extended";

		Class c = null;

		try {
			c = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			c = clazz;
		}

		return c;
	}

	public static Intent createIntent(Context context, Class clazz) {
		Class activityClass = getActivityClass(clazz);

		return new Intent(context, activityClass);
	}
}
