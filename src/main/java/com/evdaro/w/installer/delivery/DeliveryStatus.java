package com.evdaro.w.installer.delivery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.ContentProvider;
import com.evdaro.w.installer.DeliveryState;
import com.evdaro.w.installer.util.Util;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one row per delivery ID in the delivery table. ReportPostService later sends these rows
 * and deletes them.
 */
public class DeliveryStatus
{
	private static Logger log = Logger.getLogger(DeliveryStatus.class);
	
	// Runs table updates one at a time, in the order they were requested.
	private static final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Deletes any existing rows for the ID before inserting, so only one row per ID remains.
	 */
	private static void createRecord(Context context, String deliveryId)
	{
		ContentResolver cr = context.getContentResolver();
		// remove any rows that already got added
		cr.delete(ContentProvider.URI_DELIVERY, "deliveryId=?",	new String[] { deliveryId });
		
		// add a row for the new delivery
		ContentValues values = new ContentValues();
		values.put("deliveryId", deliveryId);
		values.put("status", DeliveryState.NEW_RECORD.getCode());
		values.put("timeUpdated", new Date().getTime());
		values.put("flagSend", 0);
		
		// Latitude and longitude are stored as strings, and only when a location is available.
		// Otherwise those columns are left unset.
		Location location = Util.getCdmaBaseStationLocation();		
		if (location != null)
		{
			values.put("latitude", "" + location.getLatitude());
			values.put("longitude", "" + location.getLongitude());
		}
		
		cr.insert(ContentProvider.URI_DELIVERY, values);
	}
	
	/**
	 * 
	 * @param markToSend true if this completed and ready to send to the server
	 */
	public static void updateRecord(Context context, String deliveryId, DeliveryState statusIn, String errMsg, boolean markToSend)
	{
		updateRecord(context, deliveryId, statusIn, errMsg, null, null, null, null, markToSend);
	}
		
	/**
	 * The table work runs on a background thread, so this returns before the row is written. A null ID is
	 * logged and skipped, but the alarm below is still set when markToSend is false.
	 */
	public static void updateRecord(final Context context, final String deliveryId, final DeliveryState statusIn, final String errMsg, final String packID,
				final String packAuthor, final String packVersion, final String packVersionCode, final boolean markToSend)
	{
		// update record on the background thread
		updateExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if ( deliveryId != null)
				{	
					// Updating alone would match no rows for a new ID, so the row is created
					// first.
					if (!isDeliveryIdAround(context, deliveryId)) 
					{	
						createRecord(context, deliveryId);
					}
					
					ContentResolver cr = context.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("status", statusIn.getCode());
					values.put("timeUpdated", new Date().getTime());
					values.put("errMsg", errMsg);
					values.put("packId", packID);
					values.put("author", packAuthor);
					values.put("verName", packVersion);
					values.put("verCode", packVersionCode);
					// A value of 1 makes ReportPostService send the row regardless of its age.
					values.put("flagSend", markToSend ? 1 : 0);
					cr.update(ContentProvider.URI_DELIVERY, values, "deliveryId=?", new String[] { deliveryId });
					
					// if this installation finished, send the report right away
					if (markToSend)
					{
						Intent reportIntent = new Intent(context, ReportPostService.class);
						context.startService(reportIntent);
					}
	
				}
				else
				{
					log.e("DeliveryStatus.updateRecord: ID was null so skip update.");
				}
			}
		});
		
		// Schedule the report service in 15 minutes to catch any reports to send
		if (markToSend == false)
		{
			Intent reportIntent = new Intent(context, ReportPostService.class);
			// The same intent and request code 0 yield the same PendingIntent. Each call therefore
			// replaces the earlier alarm, and the run moves to 900000 ms (15 minutes) after the
			// latest call.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, reportIntent, 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 900000, pendingIntent);
		}
	}
	
	/**
	 * True if at least one row has this delivery ID. The cursor is closed before returning.
	 */
	private static boolean isDeliveryIdAround(Context context, String deliveryId)
	{
		boolean	deliveryFound;
		String [] projection = new String [] {"deliveryId"};
		Cursor cur = context.getContentResolver().query(ContentProvider.URI_DELIVERY, projection,
				"deliveryId=?", new String[] { deliveryId }, null);

		if (cur.moveToFirst())
			deliveryFound = true;
		else
			deliveryFound = false;
		cur.close();
		return deliveryFound;
	}

}
