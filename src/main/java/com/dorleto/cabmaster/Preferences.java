package com.dorleto.cabmaster;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Opened by any item of FrontScreen's options menu. Nothing in the app says what it holds, so it
 * is an empty screen.
 */
public class Preferences extends SherlockActivity {
}
