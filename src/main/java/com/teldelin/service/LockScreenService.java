/*
 * Runs a foreground service whose behaviour is chosen by the "LAUNCHER_MODE_KEY" extra of each
 * start intent: show the lock screen (as an overlay, or through LockActivity when overlays are not
 * allowed), show an admin-tamper lock, show or remove the app-block and web-filter overlays, or
 * stop. The notification channel is created once in onCreate and recorded in the "monitor"
 * preferences, and both onCreate and onStartCommand put the service in the foreground with id 99
 * on that channel. Each overlay view is kept in a field and is created only while that field is
 * null, so repeated start commands do not stack windows. onDestroy, reached through stopSelf,
 * removes whatever is still attached.
 */
package com.teldelin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelin.activity.LockActivity;
import com.teldelin.activity.feature.lockscreen.LockScreenView;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.BuildUtil;
import com.teldelin.util.Logger;

/**
 * Foreground service that shows the lock screen and the app and web block overlays.
 */
public class LockScreenService extends Service {

	/**
	 * Key in the "monitor" preferences. It is written as true only after the channel has been
	 * registered, so if NotificationManager is null the channel creation is tried again on the
	 * next onCreate.
	 */
	private static String  NOTIFICATION_CHANNEL_SET_KEY        ="LockServiceNotificationChannelSet";

	/** The lock screen view. */
	private LockScreenView overlayView;
	/**
	 * A non-null value means an app-block view has been inflated, and normally added to the
	 * window. The field is reset to null when addView throws, so a later start command can try
	 * again.
	 */
	private View appBlockView;
	private View webBlockView;
	
	/**
	 * Set only by showNotification and cleared by stopForegroundService. The startForeground(99,
	 * ...) calls in onCreate and onStartCommand do not change it.
	 */
	protected boolean isForeground = false;
	  /**
	   * Current Notification id for StartForeground().
	   */
	  protected int foregroundId = 0;

	public LockScreenService() {

	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		Context context = getApplicationContext();
		// The same "monitor" preferences file holds the channel flag, the permission-alert
		// timestamp read in onStartCommand, and the "regScreen" flag read by the push service.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("monitor", Context.MODE_PRIVATE);

		if(prefs.getBoolean(NOTIFICATION_CHANNEL_SET_KEY, false)){
			Logger.log("lockservice", " START :: onCreate() NOTIFICATION_CHANNEL_SET_KEY is already set");
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library

			String channelId = "mmg_notification_lock";

			String channelName = "My Lock Service";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// The channel id must match the id given to NotificationCompat.Builder in onCreate and
			// onStartCommand, or the foreground notification has no channel on API 26+.
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			channel.setDescription( channelName );

			// Register the channel with the system
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			if(notificationManager != null){
				notificationManager.createNotificationChannel(channel);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(NOTIFICATION_CHANNEL_SET_KEY, true);
				editor.apply();
			}
		}


		// On API 26+ the service enters the foreground here, right after creation. Below API 26
		// nothing is posted here, and the first onStartCommand does it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "mmg_notification_lock";
			Notification notification = new NotificationCompat.Builder( this, channelId )
			.setSmallIcon( R.drawable.ic_dialog_alert_holo_light )
			.setContentTitle( "" )
			.setContentText( "" )
			.build();

			startForeground( 99, notification );
			long notificationId2Show = System.currentTimeMillis();
		}
		Logger.log("lockservice", " Lockservice: onCreate()");
	}

	/**
	 * Removes the lock screen overlay and any attached block overlays.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The lock view removes itself through LockScreenView.removeOverlay. The block views go
		// through removeBlockView, which skips any view that was never attached or was already
		// removed by a stop command.
		if(overlayView != null) {
            overlayView.removeOverlay();
        }
		removeBlockView(appBlockView);
		removeBlockView(webBlockView);
	}

	private void removeBlockView(View view) {
		// Skipping detached views avoids asking WindowManager to remove a view it does not hold.
		// An IllegalArgumentException from removeView is logged and not rethrown, so onDestroy and
		// the stop paths always finish.
		if(view != null && view.isAttachedToWindow()) {
			try {
				( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( view );
			}catch (IllegalArgumentException e){
				Logger.log("permission", " Run time exception on unlock: "+e.getLocalizedMessage() );
			}
		}
	}

	/**
	 * Invoked when the service called startService every time
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command posts the foreground notification again, which covers pre-26 devices
		// where onCreate did not. The fixed id 99 makes the new notification replace the earlier
		// one instead of adding another.
		String channelId = "mmg_notification_lock";
		Notification notification = new NotificationCompat.Builder( this, channelId )
		.setSmallIcon( R.drawable.ic_dialog_alert_holo_light )
		.setContentTitle( "" )
		.setContentText( "" )
		.build();

		startForeground( 99, notification );
		long notificationId2Show = System.currentTimeMillis();

		Logger.log("lockservice", "LockService : onStartCommand():startForeground() is called again!");

		// When the system restarts a START_STICKY service it passes a null intent. Then, or when
		// there are no extras, the key stays null, no branch below runs, and only the foreground
		// notification is refreshed.
		String launcherModeKey = null;

		if(intent != null && intent.getExtras() != null){
			launcherModeKey = intent.getExtras().getString("LAUNCHER_MODE_KEY");
		}

		// The lock is created only if no lock view exists yet, so a repeated START leaves the
		// current overlay in place.
		if(launcherModeKey != null && "LAUNCHER_MODE_START".equals(launcherModeKey)) {
			if(overlayView == null ){
				Logger.log("lockservice", " Lockservice: need to create the lock screen view.");
	            boolean overlayAllowed=false;
	            // Below API 23 overlayAllowed stays false, so on those versions LockActivity is
	            // always launched instead of the overlay view.
	            if(android.os.Build.VERSION.SDK_INT >= 23){
                    overlayAllowed = Settings.canDrawOverlays( getApplicationContext() );
                }

	            //If App has no OVERLAY permission, Run Lock Activity instead of the overlay
	            if( !overlayAllowed ){
                    Intent lockActivityIntent = new Intent(getApplicationContext(), LockActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application
                    // context, which is not an activity.
                    lockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(lockActivityIntent);
                }else{
                    // Draw a Lock1 view
                    overlayView = new LockScreenView(this, R.layout.lock_overlay, 1);
                }

				// The permission is checked a second time to decide whether to report that it is
				// missing, and the report is throttled by the timestamp below.
				if(android.os.Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(getApplicationContext())){
					Logger.log("lockservice", "****SYSTEM_ALERT_WINDOW permission is NOT granted ****");

					SharedPreferences prefs = getApplicationContext().getSharedPreferences( "monitor", Context.MODE_PRIVATE );
					//If the last alert was sent at least 14 days ago, send Revoked Permission Alert to Server
					long lastNoPermissionAlertTime = prefs.getLong("PERMISSION_REVOKED_ALERT_SENT_LAST", 0 );
					// 1209600000 ms is 14 days. With the default of 0 (never sent), the difference
					// is the whole current time, so the first time the permission is found missing
					// an alert always goes out. This method only reads the timestamp and never
					// writes it.
					if((System.currentTimeMillis() - lastNoPermissionAlertTime) >= 1209600000L) {

						String notificationMessage = getApplicationContext().getResources().getString(R.string.permissionRevokedAlertToServer_SystemAlert);
                        MonitorState.sendRevokedPermissionAlert2( getApplicationContext(), "Draw Over Other Apps", notificationMessage );

					}else{
						Logger.log("permission", " Run time exception on LOCK: alert was sent <7 days ago");
					}
				}
			}else{
				Logger.log("lockservice", " Lockservice: lock screen view is already created");

			}
			Logger.log("lockservice", " Lockservice: has started the service");

		}else if (launcherModeKey != null && "LAUNCHER_MODE_STOP".equals(launcherModeKey)) {

			Logger.log("lockservice", " Lockservice: need to stop the service");
			// stopSelf leads to onDestroy, which removes the lock overlay and any attached block
			// overlays.
			stopSelf();

		}else if (launcherModeKey != null && "LAUNCHER_MODE_STOP_OVERLAY_APP_BLOCK".equals(launcherModeKey)) {
			Logger.log("lockservice", " Lockservice: need to stop the service");


			// The app-block overlay is removed before stopSelf. When onDestroy later calls
			// removeBlockView on the same view, the attached check makes it skip.
			if(appBlockView != null && appBlockView.isAttachedToWindow()) {
				try {

					if(android.os.Build.VERSION.SDK_INT < 27) {
						( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( appBlockView );
					}else{ // API Level 27+
						( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( appBlockView );
					}
				}catch (IllegalArgumentException e){
					Logger.log("permission", " Run time exception on unlock: "+e.getLocalizedMessage() );
				}
			}

			stopSelf();
		}else if (launcherModeKey != null && "LAUNCHER_MODE_START_ADMIN_TAMPER".equals(launcherModeKey)) {

			// The tamper layout is used only when no lock view exists. If a normal lock overlay is
			// already showing, it stays and this branch only logs. Unlike START, no
			// overlay-permission check is made here.
			if (overlayView == null) {
				overlayView = new LockScreenView(this, R.layout.admin_tamper_lock_overlay, 1);
			}
			Logger.log("lockservice", " Lockservice: need to start the LAUNCHER_MODE_START_ADMIN_TAMPER");



		}else if (launcherModeKey != null && "LAUNCHER_MODE_START_OVERLAY_APP_BLOCK".equals(launcherModeKey)) {

				showAppBlockOverlay(intent);

		}else if (launcherModeKey != null && "LAUNCHER_MODE_START_OVERLAY_WEB_FILTER_BLOCK".equals(launcherModeKey)) {
			// The intent cannot be null here because the key was read from its extras.
			// CATEGORY_NAME may be missing, and showWebFilterOverlay handles a null name.
			String catName = intent.getExtras().getString("CATEGORY_NAME");
			showWebFilterOverlay(intent, catName);
		}else if (launcherModeKey != null && "LAUNCHER_MODE_STOP_OVERLAY_WEB_FILTER_BLOCK".equals(launcherModeKey)) {
			Logger.log("lockservice", " Lockservice: need to stop the service");

			// This mirrors the app-block stop path: remove only if attached, log
			// IllegalArgumentException, then stop the service.
			if(webBlockView != null && webBlockView.isAttachedToWindow()) {
				try {

					if(android.os.Build.VERSION.SDK_INT < 27) {
						( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( webBlockView );
					}else{ // API Level 27+
						( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( webBlockView );
					}
				}catch (IllegalArgumentException e){
					Logger.log("permission", " Run time exception on unlock: "+e.getLocalizedMessage() );
				}
			}

			stopSelf();
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only talk to the service through start intents.
		return null;
	}


    /**
     * Shows the specified notification as a foreground service, if it is not already.
     * <p/>
     * <p>Otherwise, posts the notification if its id differs from the current one.</p>
     */
    public void showNotification(int notificationId, Notification notification, boolean alertOnlyOnce) {
        // The first call with a non-null notification makes the service foreground. Later calls
        // post a separate notification through notify only when the id is positive and differs
        // from the current one. For example, (5,n) goes foreground with id 5, (7,n) then posts id
        // 7 and stores 7, and a repeated (7,n) or (0,n) does nothing.
        if (!isForeground && notification != null) {
            isForeground = true;
            foregroundId = notificationId;
            super.startForeground(notificationId, notification);
        } else if (foregroundId != notificationId && notificationId > 0 && notification != null) {
            foregroundId = notificationId;
            NotificationManager notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Turns off this service as a foreground service.
     */
    public void stopForegroundService(int notificationId, boolean removeNotification) {
        // Resetting both fields makes the next showNotification call take the startForeground
        // branch again.
        isForeground = false;
        foregroundId = 0;
        super.stopForeground(removeNotification);
    }


	public void showForegroundNotification(int notificationId, boolean alertOnlyOnce)
	{
		Notification notification = buildNotification(notificationId);
		showNotification(notificationId, notification, alertOnlyOnce);
	}

	/**
	 * Builds an ongoing notification for use as a foreground notification.
	 */
	protected Notification buildNotification(int notificationId) {
		Notification notification;
		// Below API 16 a bare Notification gets its flags OR-ed in directly. From API 16 the
		// Builder marks it ongoing and alert-once.
		if (Build.VERSION.SDK_INT < 16)
		{
			notification = new Notification();
			notification.flags = (0x2 | notification.flags);
			notification.flags = (8 | notification.flags);
			return notification;
		}
		Notification.Builder builder = new Notification.Builder(this);
		builder = builder.setOngoing(true);
		builder = builder.setOnlyAlertOnce(true);
		notification = builder.build();
		return notification;
	}

	//-----------Overlays-----------

	private void showAppBlockOverlay(Intent intent) {

		if(appBlockView == null ){

			LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE);

			if(inflater != null){
				// When inflate is given a non-null root, it attaches the layout to that root and
				// returns the root. So the view stored and added to the window is the new
				// LinearLayout wrapping app_block_overlay.
				appBlockView = inflater.inflate(R.layout.app_block_overlay, new LinearLayout(this));
			}

			String packageName = intent.getStringExtra("PACKAGE_NAME");

			int flag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			WindowManager.LayoutParams layoutParams = null;

			// On Oreo and later the overlay must use TYPE_APPLICATION_OVERLAY and gets only
			// FLAG_LAYOUT_IN_SCREEN. The combined flag value above is used only for
			// TYPE_SYSTEM_ERROR on older versions.
			if(BuildUtil.isOreoOrLater()){
				layoutParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE);
			}else{

				layoutParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
						flag, PixelFormat.OPAQUE);

			}

			WindowManager windowService = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			// If addView throws, for example when overlay permission is missing, the field is
			// cleared so that the next LAUNCHER_MODE_START_OVERLAY_APP_BLOCK tries again.
			try {
				if(windowService != null) {
					windowService.addView( appBlockView, layoutParams );
				}
			}catch (Exception e){
				Logger.log("lockservice", " Run time exception on app block overlay: "+e.getLocalizedMessage() );
				appBlockView = null;
			}


		}

	}

	private void showWebFilterOverlay(Intent intent, String categoryName) {

		// Follows the same create-once pattern as the app-block overlay, using the
		// safe_browser_block_fragment layout.
		if(webBlockView == null) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			if (inflater != null) {
				webBlockView = inflater.inflate(R.layout.safe_browser_block_fragment, new LinearLayout(this));
			}

			WindowManager windowService = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

			WindowManager.LayoutParams layoutParams = null;

			if (BuildUtil.isOreoOrLater()) {
				layoutParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.OPAQUE
				);
			} else {

				int flag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

				layoutParams = new WindowManager.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
						flag, PixelFormat.OPAQUE);
			}

			try {
				if (windowService != null) {
					windowService.addView(webBlockView, layoutParams);
				}
			} catch (Exception e) {
				Logger.log("lockservice", " Run time exception on web block overlay: " + e.getLocalizedMessage());
				webBlockView = null;
				// Returning here keeps the text setup below from calling findViewById on the
				// cleared null field.
				return;
			}

			// The category text is filled in after the view is attached. For a null or empty name,
			// such as "", the title label is set to INVISIBLE, which hides it but keeps its layout
			// space.
			TextView categoryTxt = (TextView) webBlockView.findViewById(R.id.browser_block_category_text);
			categoryTxt.setText(categoryName);

			if (categoryName == null || categoryName.length() == 0) {
				TextView catTitleTxt = (TextView) webBlockView.findViewById(R.id.browser_block_category_title);
				catTitleTxt.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Method for admin reset lock
	 *
	 * @param view the view
	 */
	public void adminTamperLock(View view){
		// Launches LockActivity from the application context, so it needs FLAG_ACTIVITY_NEW_TASK,
		// the same as the START fallback.
		Intent lockActivityIntent = new Intent(getApplicationContext(), LockActivity.class);
		lockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(lockActivityIntent);
		Logger.log("lockscreen", " adminTamperLock button is pressed");
	}

	/**
	 * Method for emergency button
	 *
	 * @param view the view
	 */
	public void invokeEmergencyCall(View view){
		Intent emergencyCallInvokeIntent = new Intent(getApplicationContext(), LockActivity.class);
		emergencyCallInvokeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The only difference from invokeLock is that the device-owner flag in MonitorState is set
		// before LockActivity starts.
		MonitorState.setDeviceOwnerFlag(true);
		getApplicationContext().startActivity(emergencyCallInvokeIntent);
		Logger.log("lockscreen", " Emergency button is pressed");
	}

	/**
	 * Method for invoke lock
	 *
	 * @param view the view
	 */
	public void invokeLock(View view){
		Intent lockActivityIntent = new Intent(getApplicationContext(), LockActivity.class);
		lockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(lockActivityIntent);
		Logger.log("lockscreen", " Emergency button is pressed");
	}


	/**
	 * Removes the app block overlay and stops the service.
	 *
	 * @param view the view
	 */
	public void enter(View view){
		// Does the same as the LAUNCHER_MODE_STOP_OVERLAY_APP_BLOCK command: remove the app-block
		// view if attached, then stop, with onDestroy cleaning up anything left.
		Logger.log("lockservice", "ADMIN BUTTON CLICK");


		if( appBlockView != null && appBlockView.isAttachedToWindow()) {
			try {

				if(android.os.Build.VERSION.SDK_INT < 27) {
					( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( appBlockView );
				}else{ // API Level 27+
					( (WindowManager) getSystemService( WINDOW_SERVICE ) ).removeView( appBlockView );
				}
			}catch (IllegalArgumentException e){
				Logger.log("permission", " Run time exception on unlock: "+e.getLocalizedMessage() );
			}
		}

		stopSelf();

	}

}
