/*
 * Connects the app to the system calendar provider. setEvent predicts the next event id as the
 * largest _ID in the events table plus one and stores it on MainActivity. It then opens the
 * calendar app's insert screen with a private, busy all-day event for today, and the result comes
 * back to MainActivity under REQUEST_CODE_EVENT_INSERTED. getLastEventId runs the same MAX(_ID)
 * query without adding one. checkReadCalendarPermission requests READ_CALENDAR when it is missing.
 * Without calendar permission, both queries show a toast and return 0.
 */
package com.ralrizo.happycards2018.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.ralrizo.happycards2018.MainActivity;
import com.ralrizo.happycards2018.R;

import java.util.GregorianCalendar;

public class CalendarManager {

    /**
     * Typed as MainActivity rather than Context because setEvent writes its mEventID field and
     * starts the activity for a result.
     */
    private MainActivity mContext;
    /**
     * Request code sent with the insert intent, so the returning result can be told apart from
     * other requests.
     */
    public static int REQUEST_CODE_EVENT_INSERTED = 1;

    public CalendarManager(MainActivity context) {
        this.mContext = context;
    }

    public void setEvent(String titolo, String descrizione, String luogo, int colore) {
        // The id is derived from the current highest _ID, so it is a prediction of the id the
        // provider will assign. It is 0 when the query lacks permission.
        long eventID = getNewEventId(mContext.getContentResolver());
        mContext.mEventID=eventID;  //da ripescare in activity
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, titolo);
        intent.putExtra(CalendarContract.Events._ID, eventID);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, luogo);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, descrizione);
        //per impostare inizio e fine evento
        GregorianCalendar calDate = new GregorianCalendar();
        // Begin and end are both the current moment; with ALL_DAY set, the event covers today's
        // date.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calDate.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calDate.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        intent.putExtra(CalendarContract.Events.EVENT_COLOR, colore);
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        //in questa maniera si torna al precedente activityresult
        mContext.startActivityForResult(intent, REQUEST_CODE_EVENT_INSERTED);
    }

    /**
     * Returns whether READ_CALENDAR is already granted. When it is not, this also fires the
     * runtime request with code 113 and returns false at once, so the caller cannot use the answer
     * to that request in the same call.
     */
    public static boolean checkReadCalendarPermission(Activity activity) {
        boolean allowed = false;

        allowed = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED);

        if (!allowed) {
            Log.v("CalendarManager", "L'utente non ha accettato esplicitamente i permessi per leggere il calendar");
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR}, 113);
        } else Log.v("ShareUtils", "L'utente aveva già accettato di leggere il cal");
        return allowed;
    }

    /**
     * Asks the provider for MAX(_ID) under the alias max_id and adds one, so a largest id of 41
     * gives 42.
     */
    private long getNewEventId(ContentResolver cr) {
        long newId = 0;
        try {
            Cursor cursor = null;
            Uri uri = CalendarContract.Events.CONTENT_URI;

// Submit the query
            cursor = cr.query(uri, new String[] { "MAX("+ CalendarContract.Events._ID + ") as max_id" }, null,null, CalendarContract.Events._ID);
            cursor.moveToFirst();
            long max_val = cursor.getLong(cursor.getColumnIndex("max_id"));
            cursor.close();

            newId = max_val + 1;
        } catch (SecurityException s) {
            Toast.makeText(mContext, R.string.please_auth_calend, Toast.LENGTH_LONG).show();
        }
        return newId;
    }

    /**
     * Same MAX(_ID) query as getNewEventId, but it returns the maximum itself, so a largest id of
     * 42 gives 42.
     */
    public long getLastEventId(ContentResolver cr) {
        long newId = 0;
        try {
            Cursor cursor = null;
            Uri uri = CalendarContract.Events.CONTENT_URI;

// Submit the query
            cursor = cr.query(uri, new String[] { "MAX("+ CalendarContract.Events._ID + ") as max_id" }, null,null, CalendarContract.Events._ID);
            cursor.moveToFirst();
            long max_val = cursor.getLong(cursor.getColumnIndex("max_id"));
            cursor.close();

            newId = max_val;
        } catch (SecurityException s) {
            // Here the message is a literal rather than a string resource, and the method again
            // returns 0.
            Toast.makeText(mContext, "read calendar permission needed", Toast.LENGTH_LONG).show();
        }
        return newId;
    }

    // Projection array. Creating indices for this array instead of doing
// dynamic lookups improves performance.
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME          // 2
    };

// The indices for the projection array above.
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;


}
