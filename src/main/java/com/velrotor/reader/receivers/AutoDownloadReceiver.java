/*
 * Schedules a recurring wake-up alarm in the early-morning hours and, when it fires, tries to
 * start downloading the catalog of the first default provisional. Calling the constructor with a
 * context schedules the first alarm if the auto-download preference is on. Each received broadcast
 * then holds a CPU wake lock and a Wi-Fi lock and checks the network and the publishing deadline
 * on a background task. When that task finishes, the receiver starts the download service,
 * schedules the next alarm and releases both locks. Every alarm uses one broadcast PendingIntent,
 * so scheduling replaces the pending alarm and cancelAlarm removes it.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AutoDownloadReceiver extends WakefulBroadcastReceiver
{
	private final static String logTag = AutoDownloadReceiver.class.getSimpleName();

	/**
	 * Candidate alarm hours of the day; computeNextAlarmTime picks the first entry greater than
	 * the current hour, so entries must stay ascending, and the first entry is also the hour used
	 * when the alarm moves to the following day.
	 */
	final public static int[] autoDownloadHours =
	{
		0, 1, 2, 3, 4, 5, 6
	};

	/**
	 * Public no-argument constructor the system uses to create the receiver for each broadcast; it
	 * schedules nothing.
	 */
	public AutoDownloadReceiver()
	{
	}

	/**
	 * Schedules the next auto download alarm if auto download is enabled.
	 * 
	 * @param context
	 */
	public AutoDownloadReceiver( Context context )
	{
		// Check if auto download has been enabled
		Resources resources = Application.getAppResources();
		// The resource value is only the default; a stored preference under the key below
		// overrides it.
		boolean autoDwnload = resources.getBoolean( R.bool.auto_download_default_value );

		autoDwnload = ReaderPreferenceUtilities.getBoolean( "com.velrotor.reader.use_auto_download",
				autoDwnload );

		if( autoDwnload )
		{
			// false asks for the next free slot counted from the current hour instead of forcing
			// tomorrow.
			scheduleAlarm( context, false );
		}
	}

	/**
	 * A partial wake lock keeps the CPU running while the screen may be off; the caller must
	 * acquire and release it.
	 */
	public static PowerManager.WakeLock createWakeLock( Context context )
	{
		PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		return pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, logTag );
	}

	/**
	 * RTC_WAKEUP wakes the device at the wall-clock time, and set replaces any alarm already
	 * registered with the same PendingIntent.
	 */
	private void scheduleAlarm( Context context, boolean nextDay )
	{
		AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

		// Calculate alarm time
		long alarmTime = computeNextAlarmTime( context, nextDay );

		// Launch alarm
		am.set( AlarmManager.RTC_WAKEUP, alarmTime, createAlarmIntent( context ) );
	}

	/**
	 * Authenticates the provisional, then asks DownloadManager to save its catalog. Returns true
	 * only when authentication gives a response without an error and saveCatalog reports success.
	 * Any other outcome returns false, including an IOException, which is logged.
	 */
	private boolean downloadProvisional( Provisional provisional )
	{
		try
		{
			AuthenticateResponse authenticateResponse = Authenticate.authenticate( provisional );

			if( authenticateResponse != null && authenticateResponse.getError() == null )
			{
				if( !(new DownloadManager().saveCatalog( provisional, authenticateResponse, true, true )) )
				{
					L.error( logTag, "Could not start auto download of provisional " + provisional.toString() );
				}
				else
				{
					return true;
				}
			}
			else
			{
				L.error(
						logTag,
						"Could not start auto download: "
								+ (authenticateResponse != null ? authenticateResponse.getError() : "null") );
			}
		}
		catch( IOException e )
		{
			L.error( logTag, e.getMessage(), e );
		}
		return false;
	}

	/**
	 * With hours 0 to 6, at 03:40 the first later hour is 4, giving 04:00 today. At 14:10 no hour
	 * is later, so matchingHour stays 0 and the alarm goes to 00:00 tomorrow. With nextDay true,
	 * 03:40 also becomes 00:00 tomorrow. Fields are set in the Copenhagen zone, so these are
	 * Copenhagen wall-clock hours whatever the device zone is.
	 */
	private long computeNextAlarmTime( Context context, boolean nextDay )
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone( TimeZone.getTimeZone( "Europe/Copenhagen" ) );
		cal.setTimeInMillis( System.currentTimeMillis() );

		if( !DebugPrefsUtil.isAutoDownloadFrenzy() )
		{
			// Determine the alarm hour; falls back to the first hour when none is later
			int alarmHour = cal.get( Calendar.HOUR_OF_DAY );
			int matchingHour = autoDownloadHours[0];
			for( int h : autoDownloadHours )
			{
				if( alarmHour < h )
				{
					matchingHour = h;
					break;
				}
			}

			// Determine next alarm date
			cal.set( Calendar.HOUR_OF_DAY, matchingHour );
			cal.set( Calendar.MINUTE, 0 );
			cal.set( Calendar.SECOND, 0 );

			// With the current table, matchingHour equals the first entry only through the
			// fallback, meaning every slot for today has passed.
			if( matchingHour == autoDownloadHours[0] || nextDay )
			{
				// Move alarm to next day
				cal.set( Calendar.HOUR_OF_DAY, autoDownloadHours[0] );
				// A calendar day, so the alarm keeps its hour across a daylight saving change.
				cal.add( Calendar.DAY_OF_MONTH, 1 ); // Add one day
			}
		}
		else
		{
			// Add two minutes to the alarm in frenzy mode
			cal.add( Calendar.MINUTE, 2 );
		}

		// The R.string.datetime pattern only formats the debug log line and does not affect the
		// returned time.
		SimpleDateFormat dateFormat = new SimpleDateFormat( Application.getAppResources().getString( R.string.datetime ),
				Locale.getDefault() );

		L.debug( logTag,
				context.getString( R.string.log_debug_auto_download_alarm_time, dateFormat.format( cal.getTime() ) ) );

		return cal.getTimeInMillis();
	}

	public static WifiManager.WifiLock createWifiLock( Context context )
	{
		WifiManager wm = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );

		WifiManager.WifiLock wifiLock = null;
		// WIFI_MODE_FULL_HIGH_PERF exists only from API level 12, so older devices get
		// WIFI_MODE_FULL.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 )
		{
			wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, logTag );
		}
		else
		{
			wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag );
		}

		return wifiLock;
	}

	/**
	 * True while the current instant is before 23:01:00 on the provisional's published date, in
	 * the time zone of the calendar DateHelper returns. Calendar.before compares instants, so the
	 * Copenhagen zone set on the second calendar does not change the result.
	 */
	private boolean isBeforeDeadline( Provisional provisional )
	{
		Calendar startDownloadTime = DateHelper.parseCalendar( provisional.getPublished() );

		startDownloadTime.set( Calendar.HOUR_OF_DAY, 23 );
		startDownloadTime.set( Calendar.MINUTE, 1 );
		startDownloadTime.set( Calendar.SECOND, 0 );
		startDownloadTime.set( Calendar.MILLISECOND, 0 );

		Calendar currentCet = Calendar.getInstance();
		currentCet.setTimeZone( TimeZone.getTimeZone( "Europe/Copenhagen" ) );
		currentCet.setTimeInMillis( System.currentTimeMillis() );

		return currentCet.before( startDownloadTime );
	}

	public static void cancelAlarm( Context context )
	{
		AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		am.cancel( createAlarmIntent( context ) );
	}

	/**
	 * The target, action and request code 0 never change, so every call yields a PendingIntent
	 * matching the one already registered; this lets set replace it and cancel remove it.
	 */
	private static PendingIntent createAlarmIntent( Context context )
	{
		Intent intent = new Intent( context, AutoDownloadReceiver.class );
		intent.setAction( "com.velrotor.reader.AUTO_DOWNLOAD" );
		return PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
	}

	@Override
	public void onReceive( final Context context, Intent message )
	{
		// Application context used by the background task below
		final Context appContext = context.getApplicationContext();

		L.debug( logTag, "onReceive with intent " + message.toString() );

		final WakeLock wakeLock = createWakeLock( context );
		// The one-hour timeout drops the CPU lock even if onResult never runs.
		wakeLock.acquire( TimeUnit.HOURS.toMillis( 1 ) );

		final WifiLock wifiLock = createWifiLock( context );
		wifiLock.acquire();

		// Runs on a background thread; its outcome does not affect the download decision.
		if( Application.getAppResources().getBoolean( R.bool.auto_delete_enable ) )
		{
			AsyncTask.execute( new AutoDelete() );
		}

		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground( Void... voids )
			{
				boolean doDownloadProvisional = false;
				boolean isConnected = NetworksUtility.isNetworkConnected();
				int networkType = NetworksUtility.getActiveNetworkType();

				// Ethernet is accepted alongside Wi-Fi as a good connection. Otherwise the task
				// waits up to five seconds for Wi-Fi before forcing a connection.
				if( !isConnected || (networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_ETHERNET) )
				{
					if( !NetworksUtility.isWifiConnected() )
					{
						L.debug( logTag, "Waiting for WiFi." );
						if( !NetworksUtility.waitForWifi( 5000 ) )
						{
							// Only request full wake lock if we have no connection
							L.debug( logTag, "No WiFi connection, trying with full wake lock!" );
							NetworksUtility.ensureWifiConnection( appContext );
						}
					}
				}

				// Re-read after the wait because the active network may have changed. Any
				// connected type other than mobile passes, and mobile passes only when
				// download_on_mobile_network is enabled.
				networkType = NetworksUtility.getActiveNetworkType();
				if( !NetworksUtility.isNetworkConnected()
						|| (networkType == ConnectivityManager.TYPE_MOBILE
								&& !ReaderPreferenceUtilities.getBoolean( "download_on_mobile_network" )) )
				{
					L.debug( logTag, "Not network for auto download, connection type = " + networkType );
				}
				else
				{
					try
					{
						// Only the first default provisional is considered; with none there is
						// nothing to download.
						List<Provisional> provisionals = Provisional.loadDefaultProvisionals();
						Provisional provisional = provisionals.isEmpty() ? null : provisionals.get( 0 );
						if( provisional != null && isBeforeDeadline( provisional ) )
						{
							Catalog catalog = DatabaseHelper.getInstance().findCatalog( provisional.getCustomer(),
									provisional.getCatalog() );
							// A catalog that is already fully downloaded is skipped, which leaves
							// doDownloadProvisional false.
							if( catalog == null || !catalog.isDownloadComplete() )
							{
								L.debug( logTag, "Starting auto download of provisional " + provisional );
								doDownloadProvisional = downloadProvisional( provisional );
							}
						}
					}
					catch( IOException e )
					{
						L.error( logTag, e.getMessage(), e );
					}
				}
				return doDownloadProvisional;
			}

			@Override
			protected void onPostExecute( Boolean doDownload )
			{
				// onPostExecute runs on the main thread after doInBackground returns.
				onResult( doDownload );
			}

			protected void onResult( Boolean doDownload )
			{
				// Start download service
				Intent intent = new Intent( Application.getAppContext(), DownloadService.class );
				// The service is started whether or not a download was queued. A true result then
				// pushes the next alarm to tomorrow's first hour, while false keeps the next slot
				// of the current night.
				WakefulBroadcastReceiver.startWakefulService( appContext, intent );

				// Schedule next task
				scheduleAlarm( appContext, doDownload );

				if( wakeLock != null )
				{
					// The wake lock may already have been released by its one-hour timeout, and
					// release on a lock that is no longer held would throw, hence the isHeld
					// checks.
					if( wakeLock.isHeld() )
					{
						wakeLock.release();
					}
				}

				if( wifiLock != null )
				{
					if( wifiLock.isHeld() )
					{
						wifiLock.release();
					}
				}
			}

		}.execute();
	}
}
