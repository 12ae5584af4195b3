/*
 * Robolectric tests of MainActivity against the server answers. avvia builds the activity and
 * waits for the first load to end. pesca and completa tap a button and wait until the card text or
 * the shared card list changes. The tests then check toasts, views and started intents. The tests
 * rely on state that outlives one activity: MainActivity's statics, the kept guid and what the
 * server has stored. Several tests therefore build a second activity to see what carried over.
 */
package com.ralrizo.happycards2018;

import static com.ralrizo.happycards2018.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralrizo.happycards2018.BusinessObjects.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // isTuttoCompletato is static and some tests set it to true, so it is put back to false
        // before each test.
        StandIn.start();
        MainActivity.isTuttoCompletato = false;
    }

    /**
     * Counts views added directly under the content frame, which is where the animations put their
     * particles. Each avvia resets it to 0.
     */
    private static int particelle;

    private MainActivity avvia() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        particelle = 0;
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        particelle++;
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // These two conditions mark the end of the first load: the stats answer has filled the
        // text, and the card list answer has dismissed the spinner, removing its fragment.
        waitFor(() -> testo(activity, R.id.statistiche).length() > 0
                && activity.getSupportFragmentManager().findFragmentByTag("displayProgressSpinner") == null);
        return activity;
    }

    private static String testo(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View categoria(MainActivity activity, int cat) {
        return activity.findViewById(R.id.categorie).findViewWithTag(String.valueOf(cat));
    }

    private static int completate() {
        int count = 0;
        for (Card carta : MainActivity.listacartepossedute) if (carta.getStatus() == Card.STATUS_COMPLETED) count++;
        return count;
    }

    /**
     * This relies on the new card's text differing from the one already shown. Drawing the same
     * text again would leave the wait unsatisfied.
     */
    private static void pesca(MainActivity activity, int cat) throws Exception {
        final String prima = testo(activity, R.id.testocarta);
        categoria(activity, cat).performClick();
        waitFor(() -> !testo(activity, R.id.testocarta).equals(prima));
    }

    /**
     * Waits until the reloaded shared list holds one more completed card than before. That happens
     * because onMissioneCompletata reruns caricaDati.
     */
    private static void completa(MainActivity activity) throws Exception {
        final int prima = completate();
        activity.findViewById(R.id.completa).performClick();
        waitFor(() -> completate() > prima);
    }

    /** Draws a card of the category, completes it and hides the shown card, so that the list lays out its row. */
    private static ListView unaCartaInLista(MainActivity activity, int cat) throws Exception {
        pesca(activity, cat);
        completa(activity);
        activity.findViewById(R.id.pannellocarta).setVisibility(View.GONE);
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Taps the button without the permission and checks that it is asked for; then grants it and taps again. */
    private static void toccaConPermesso(MainActivity activity, int button, String permission) {
        activity.findViewById(button).performClick();
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.findViewById(button).performClick();
    }

    @Test
    public void firstStartRegistersTheUserAndKeepsTheGuid() throws Exception {
        MainActivity activity = avvia();
        String guid = activity.getPreferences(Context.MODE_PRIVATE).getString("guid", null);
        assertNotNull(guid);
        assertTrue(ShadowToast.showedToast("utente creato"));

        ServerManager.callCreateUser(activity, "");
        waitFor(() -> "guid missing".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(guid, avvia().getPreferences(Context.MODE_PRIVATE).getString("guid", null));
    }

    @Test
    public void categoryStatusDisablesTheCategoryWithAnOpenCardAndShowsItsDate() throws Exception {
        pesca(avvia(), 2);
        final MainActivity second = avvia();
        waitFor(() -> !categoria(second, 2).isEnabled());
        String date = ((TextView) categoria(second, 2)).getText().toString();
        assertTrue(date, date.matches("Think \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(categoria(second, 0).isEnabled());
        assertEquals("Play", ((TextView) categoria(second, 0)).getText().toString());
    }

    @Test
    public void unreachableServerIsShown() throws Exception {
        avvia();
        StandIn.stop();
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> activity.getString(R.string.errore_connessione).equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("displayProgressSpinner") == null);

            // a first start, with no guid kept yet
            activity.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
            ShadowToast.reset();
            final MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> first.getString(R.string.errore_connessione).equals(ShadowToast.getTextOfLatestToast())
                    && first.getSupportFragmentManager().findFragmentByTag("displayProgressSpinner") == null);
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void tappingACategoryDrawsAMissionAndShowsIt() throws Exception {
        MainActivity activity = avvia();
        pesca(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pannellocarta).getVisibility());
        String[] righe = testo(activity, R.id.testocarta).split("\n");
        assertEquals("Sport", righe[0]);
        assertEquals("Go for a thirty minute walk every day this week", righe[1]);
        assertTrue(righe[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The 10 views come from emettiBrillantiniLeggeri on the category tap, the same count
        // PartsTest checks.
        assertEquals(10, particelle);

        // A second draw in a category whose card is still open must be refused with the server's
        // toast.
        categoria(activity, 1).performClick();
        waitFor(() -> "non puoi ancora accedere a questo contenuto".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void completingEveryMissionReachesOneHundredPercent() throws Exception {
        final MainActivity activity = avvia();
        for (int cat = 0; cat < 6; cat++) {
            for (int i = 0; i < 3; i++) {
                pesca(activity, cat);
                completa(activity);
            }
        }
        ((TextView) activity.findViewById(R.id.statistiche)).setText("");
        // The stats text was emptied just before, so the wait can only pass on the fresh answer
        // and not on the old text.
        activity.findViewById(R.id.progressi).performClick();
        waitFor(() -> testo(activity, R.id.statistiche).endsWith("Total 100%"));
        assertTrue(MainActivity.isTuttoCompletato);
        categoria(activity, 0).performClick();
        waitFor(() -> "hai completato le missioni di questo colore!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myCardsListShowsRowsAndTheExplanatoryTexts() throws Exception {
        final MainActivity activity = avvia();
        assertTrue(MainActivity.listacartepossedute.isEmpty());
        assertEquals(activity.getString(R.string.nomissiontext), testo(activity, R.id.listaSpiegoText));

        pesca(activity, 3);
        completa(activity);
        waitFor(() -> testo(activity, R.id.listaSpiegoText).equals(activity.getString(R.string.listaspiegotext)));
        ListView lista = (ListView) activity.findViewById(android.R.id.list);
        View riga = lista.getAdapter().getView(0, null, lista);
        // The first ten characters are the date part of a value shaped like "yyyy-MM-dd HH:mm:ss".
        String data = MainActivity.listacartepossedute.get(0).getData().substring(0, 10);
        assertEquals(data + "\r\n" + "Clear out one drawer you have been avoiding".substring(0, 30),
                ((TextView) riga.findViewById(R.id.lista_testobreve)).getText().toString());
        assertEquals(activity.getColor(R.color.casa_light),
                ((ColorDrawable) riga.findViewById(R.id.rigainteralayout).getBackground()).getColor());
        assertNotNull(((android.widget.ImageView) riga.findViewById(R.id.iconariga)).getDrawable());

        MainActivity.listacartepossedute.clear();
        MainActivity.isTuttoCompletato = true;
        ((MyListaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contenitorelista)).fillData();
        assertEquals(activity.getString(R.string.nomissiontext_compl), testo(activity, R.id.listaSpiegoText));

        // the loading spinner stays until it is dismissed
        MySpinnerDialog spinner = new MySpinnerDialog();
        spinner.show(activity.getSupportFragmentManager(), "displayProgressSpinner");
        activity.getSupportFragmentManager().executePendingTransactions();
        // A back press on the dialog must not close the loading spinner.
        spinner.getDialog().onBackPressed();
        assertTrue(spinner.getDialog().isShowing());
    }

    @Test
    public void aRowOfTheListOpensItsCard() throws Exception {
        MainActivity activity = avvia();
        ListView lista = unaCartaInLista(activity, 4);
        // Clicking position 0 must open that card in the panel, with the category name and mission
        // as its first lines.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pannellocarta).getVisibility());
        assertTrue(testo(activity, R.id.testocarta).startsWith("Beauty\nGive yourself an hour of pampering"));
    }

    @Test
    public void aLongPressOnARowFlipsTheFavourite() throws Exception {
        MainActivity activity = avvia();
        final ListView lista = unaCartaInLista(activity, 5);
        // Waits for the one row to be laid out before long-pressing it. The first press sets the
        // favourite, and after the list redraws, a second press clears it.
        waitFor(() -> lista.getChildCount() == 1);
        assertTrue(lista.getChildAt(0).performLongClick());
        assertTrue(MainActivity.listacartepossedute.get(0).isPreferita());
        waitFor(() -> lista.getChildCount() == 1);
        lista.getChildAt(0).performLongClick();
        assertFalse(MainActivity.listacartepossedute.get(0).isPreferita());
    }

    @Test
    public void completingAMissionFiresFireworksAndReloadsListAndStats() throws Exception {
        final MainActivity activity = avvia();
        pesca(activity, 0);
        completa(activity);
        // 10 views come from the category tap and 40 from the fireworks that onMissioneCompletata
        // fires.
        assertEquals(10 + 40, particelle);
        assertTrue(ShadowToast.showedToast("missione salvata"));
        // One of three cards in category 0 gives 33%. One of 18 overall gives 1/18 = 0.0556, which
        // rounds to 6%.
        waitFor(() -> testo(activity, R.id.statistiche).startsWith("Play 33%"));
        assertTrue(testo(activity, R.id.statistiche).endsWith("Total 6%"));

        // Completing a card for an unknown user must bring the server's "card not found" toast.
        ServerManager.setCardCompleted(activity, "no-such-user", 1, Card.STATUS_COMPLETED);
        waitFor(() -> "card not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The calendar provider's highest event id. */
    public static class Calendario extends ContentProvider {
        /**
         * Any query to this provider, whatever its uri or selection, returns one row holding
         * maxId.
         */
        static long maxId = 41;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"max_id"});
            cursor.addRow(new Object[]{maxId});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void theCalendarButtonSchedulesTheMission() throws Exception {
        MainActivity activity = avvia();
        pesca(activity, 2);
        // Registered under the calendar provider's authority, so the activity's calendar queries
        // reach this class.
        Robolectric.setupContentProvider(Calendario.class, "com.android.calendar");
        toccaConPermesso(activity, R.id.calendario, Manifest.permission.READ_CALENDAR);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Read a chapter of a book you h", insert.getStringExtra("title"));
        // The highest id before the insert is 41, and the recorded event id must be one more: 42.
        assertEquals(42, activity.mEventID);

        // Raising the highest id to 42 makes the check in onActivityResult match. The card is then
        // sent as scheduled and shows up with that status in the reloaded list.
        Calendario.maxId = 42;
        shadowOf(activity).receiveResult(insert, 0, null);
        waitFor(() -> !MainActivity.listacartepossedute.isEmpty()
                && MainActivity.listacartepossedute.get(0).getStatus() == Card.STATUS_SCHEDULED);
    }

    @Test
    public void resetClearsTheCards() throws Exception {
        final MainActivity activity = avvia();
        pesca(activity, 1);
        completa(activity);
        activity.findViewById(R.id.reset_partita).performClick();
        waitFor(() -> MainActivity.listacartepossedute.isEmpty()
                && testo(activity, R.id.listaSpiegoText).equals(activity.getString(R.string.nomissiontext))
                && testo(activity, R.id.statistiche).endsWith("Total 0%"));
        assertTrue(ShadowToast.showedToast("partita resettata correttamente"));

        ServerManager.callTotalReset(activity, "no-such-user");
        waitFor(() -> "user not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareSavesTheCardAsJpegAndOpensTheChooser() throws Exception {
        MainActivity activity = avvia();
        pesca(activity, 0);
        toccaConPermesso(activity, R.id.condividi, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        File jpeg = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(jpeg.getName().startsWith("happycard") && jpeg.length() > 0);
    }

    @Test
    public void theOtherShareCallsWork() throws Exception {
        MainActivity activity = avvia();
        pesca(activity, 0);
        ShareUtils.sendMail(activity, null, "testo");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("testo", mail.getStringExtra(Intent.EXTRA_TEXT));
        ShareUtils.saveScreenshot(activity, R.id.pannellocarta, "HappyCards");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        Bitmap bitmap = ShareUtils.getScrShotBitmap(activity, R.id.pannellocarta);
        File png = new File(activity.getCacheDir(), "carta.png");
        ShareUtils.savePng(png.getPath(), bitmap);
        assertTrue(png.length() > 0);
    }

    @Test
    public void theDailyAlarmPostsTheReminderThatOpensTheApp() throws Exception {
        Context context = avvia();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        MainActivity.isTuttoCompletato = true;
        // Fires the scheduled alarm's PendingIntent by hand, and idle() then runs the broadcast.
        // With the flag set, the reminder carries the game-over text and opens MainActivity.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notification_text_gameover), shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theListHoldsTheAdView() throws Exception {
        MainActivity activity = avvia();
        // Ads are enabled by default, and the list layout must contain an AdView.
        assertTrue(MainActivity.ARE_ADS_ENABLED);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }
}
