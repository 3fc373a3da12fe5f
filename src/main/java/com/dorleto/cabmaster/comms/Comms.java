/*
 * Sends one framed request to the booking server over a TCP socket on a background thread and
 * hands the framed reply back to the calling activity through ReceivedDataListener.
 * startLongRunningOperation shows a progress dialog, starts CommsThread and queues a TIMEOUT
 * message 30 seconds ahead, while initComms connects, writes, reads into incomingData and posts
 * SUCCESS or TIMEOUT to mHandler. The thread field t is the shared guard: whichever message first
 * reaches the handler calls stopThread, which clears t so the later message does nothing.
 */
package com.dorleto.cabmaster.comms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.dorleto.cabmaster.CustomExceptionHandler;
import com.dorleto.cabmaster.DialogWrapper;
import com.dorleto.cabmaster.FrontScreen;
import com.dorleto.cabmaster.MyApp;
import com.dorleto.cabmaster.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class Comms implements View.OnClickListener {

	byte[] message;
	byte commsIdentifier;
	byte[] incomingData;
	
	private ProgressDialog myProgressDialog;
	
	/**
	 * Raised by stopThread and by connection failures and never cleared here, so once set,
	 * initComms on this instance skips the send and read.
	 */
	private volatile boolean stopFlag = false;
	
	/**
	 * Non-null only between startThread and stopThread; the handler ignores SUCCESS and TIMEOUT
	 * while it is null.
	 */
	private volatile CommsThread t;
	ReceivedDataListener listener;
	private Handler mHandler;
	private static String CONNECTIONIP = "";
	private static final long TIMEOUT_DELAY = 30000;
	static Activity callingActivity;
	private Context ctx;
	private volatile Socket commsSocket;

	protected static final int SUCCESS = 1;
	protected static final int TIMEOUT = 2;

	/**
	 * The activity must implement ReceivedDataListener or the cast throws ClassCastException; byte
	 * 3 of the request, the header byte addHeaders writes after its three fixed bytes, is kept to
	 * pass back with the reply. The no-argument Handler binds to the calling thread's Looper, so
	 * construct this on such a thread.
	 */
	public Comms(byte[] inputMessage, Activity activity, Context context) {
		ctx = context;
		message = inputMessage;
		commsIdentifier = inputMessage[3];
		callingActivity = activity;
		listener = (ReceivedDataListener) activity;	
		Log.i("Name",callingActivity.getClass().getSimpleName());
		
		createHandler(ctx);
	}

	private void createHandler(final Context ctx) {
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Returns the reply only while t is set and the activity is not finishing;
				// otherwise t stays set and the TIMEOUT queued for 30 seconds later still runs its
				// branch.
				if (msg.what == SUCCESS && t != null) {
					// Dismiss the progress bar
					if (!((Activity)ctx).isFinishing())
					{
						// Stop the loading spinner
						mHandler.postDelayed(new Runnable() { // Provide an 
															   // artificial
															   // delay to
															   // avoid
															   // over-snappy
															   // cutoff
							@Override
							public void run() {
								myProgressDialog.dismiss();
							}
							
						}, 1000);
						
						returnData(incomingData, commsIdentifier);
						stopThread();
						// Update the menu text
						if (callingActivity.getClass().getSimpleName().equalsIgnoreCase("FrontScreen"))
						{
							FrontScreen frontscreen = (FrontScreen)callingActivity;
							frontscreen.updateMainMenu();
						}
					}
				}
				if (msg.what == TIMEOUT) {
					if (t != null) {
						myProgressDialog.dismiss();
						stopThread();
						try {
							if (commsSocket != null) commsSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						DialogWrapper dwrap = new DialogWrapper(ctx, ctx.getString(R.string.poor_connection_dialog_title), ctx.getString(R.string.poor_connection_dialog_message));
						dwrap.createDialog();
						
						// Only when the request's header byte is 0xf1 does the dialog get this
						// object as click listener, so its click reaches onClick.
						if (message[3] == (byte)0xf1)
						{
							dwrap.setOnClickListener(Comms.this);
							
						}

					}
				}
			}
		};
	}
    
	public void startLongRunningOperation() {
        myProgressDialog = ProgressDialog.show(ctx, 
        		"Please wait...", 
        		"Contacting booking server", 
        		true, 
        		true
        );
        startThread();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(TIMEOUT), TIMEOUT_DELAY);
     }
	
	public synchronized void startThread() {
		if (t == null) {
			t = new CommsThread();
			t.start();
		}
	}
	
	/**
	 * Does not interrupt the running thread; it only raises stopFlag and drops the reference so
	 * the handler stops acting on later messages.
	 */
	public synchronized void stopThread() {
		stopFlag = true;
		if (t != null) {
			t = null;
		}
	}
	
	class CommsThread extends Thread
	{
		@Override
		public void run() {
			
			/* Set up default exception handler */
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, MyApp.getExceptionURL()));
			
			initComms();
			
			Runnable stopthread = new Runnable() {
				@Override
	    		public void run() { 
	    			stopThread(); 
	    		}
	    	};
	    	
	    	// Posted only after initComms returns, this clears t a further 30 seconds later if no
	    	// handler message has already done so.
	    	mHandler.postDelayed(stopthread, TIMEOUT_DELAY);
		}
	}
	
	
	
	public void initComms() {

		OutputStream out = null;
		DataInputStream in = null;
		
		try {

			if (CONNECTIONIP.length() == 0)
			{
				// Get server IP address
				InputStream inputStream = callingActivity.getResources().openRawResource(R.raw.appsettings);
				Properties properties = new Properties();
				try {
					properties.loadFromXML(inputStream);
				} catch (InvalidPropertiesFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				CONNECTIONIP = properties.getProperty("connection_ip");
				Log.i("Server add: ", properties.getProperty("connection_ip"));

			}
			// The port is fixed at 10900; both failure branches below raise stopFlag and post
			// TIMEOUT at once, so the exchange after them is skipped.
			commsSocket = new Socket(CONNECTIONIP, 10900);
			out = commsSocket.getOutputStream();
			in = new DataInputStream(commsSocket.getInputStream());

		} catch (UnknownHostException e) {
			System.err.println("Host can't be reached");
			stopFlag = true;
			mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT));
		} catch (IOException e) {
			System.err
					.println("Couldn't get I/O for the connection");
			stopFlag = true;
			mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT));
			try {
				if (commsSocket != null) commsSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		Log.i("stopFlag: ", Boolean.toString(stopFlag));
		if (stopFlag == false) {
			try {
				out.write(message);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT));
			}

			// Send the response to the UI thread
			try {

				StringBuilder str = new StringBuilder();

				// get header details
				byte[] incomingHeader = new byte[8];
				in.readFully(incomingHeader);
				for (byte cha : incomingHeader){
					str.append(byteToText(cha));
				}
				// Calculate what the stream length is
				ByteBuffer bb = ByteBuffer.wrap(new byte[] { incomingHeader[6], incomingHeader[7] });
				short messageLen = bb.getShort();
				Log.i("message length", Short.toString(messageLen));
				// Bytes 6-7 are a big-endian length masked to unsigned, and one more byte is read
				// for the variable count: 00 0A reads 11 body bytes, and FF FF reads 65536 rather
				// than a negative count.
				int messageToLoad = (messageLen & 0xFFFF) + 1;
				
				// Get message contents
				byte[] incomingData = new byte[messageToLoad];
				in.readFully(incomingData);
				
				for (byte cha : incomingData){
					str.append(byteToText(cha));
				}
				
				
				Log.i("received message", str.toString());
				// The listener gets header plus body, since ProcessData checks the checksum from
				// byte 4 and reads the variable count at byte 8.
				this.incomingData = bytesAppend(incomingHeader, incomingData);
				mHandler.sendMessage(mHandler.obtainMessage(SUCCESS));
				
				
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(TIMEOUT));
			}

			
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				commsSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void returnData(byte[] data, byte commsIdentifier)
	{
		// Send data back to calling activity
		listener.returnData(data, commsIdentifier);
	}
	
	/**
	 * Masks to unsigned and pads to two lowercase hex digits: -1 gives ff and 5 gives 05.
	 */
	public static StringBuilder byteToText(byte cha){
		StringBuilder str1 = new StringBuilder();
		str1.append(Integer.toHexString(cha & 0xFF));
		if (str1.length() < 2){
			str1.insert(0, '0');
		}
		return str1;
	}
	
	public static byte[] bytesAppend(byte[] byteArray1, byte[] byteArray2) {

		byte[] appendedByteArray = new byte[byteArray1.length
				+ byteArray2.length];
		System.arraycopy(byteArray1, 0, appendedByteArray, 0,
				byteArray1.length);
		System.arraycopy(byteArray2, 0, appendedByteArray,
				byteArray1.length, byteArray2.length);
		return appendedByteArray;
	}

	/**
	 * Closes the activity that was passed in as context.
	 */
	@Override
	public void onClick(View v) {
		((Activity) ctx).finish();
		
	}



}
