/*
 * Main screen of the game, driven by ServerManager calls that answer through the public on...
 * callbacks. At start it either registers a new random guid or loads the data for the guid kept in
 * preferences. Each callback then updates its own part of the screen: the category buttons, the
 * shown card, the card list or the progress text. caricaDati bundles the three requests behind a
 * full refresh and is rerun after registration, completion and reset. The drawn card is kept in
 * cartaMostrata, which the complete, calendar and activity-result handlers read, so a card must
 * have been received before those buttons are used.
 */
package com.ralrizo.happycards2018;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrizo.happycards2018.BusinessObjects.Card;
import com.ralrizo.happycards2018.util.AnimationsManager;
import com.ralrizo.happycards2018.util.CalendarManager;
import com.ralrizo.happycards2018.util.NotificationReceiver;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The start: six category buttons to draw a mission, the drawn card with its complete, calendar
 * and share buttons, the progress and the list of the user's cards.
 */
public class MainActivity extends FragmentActivity {
    public static boolean ARE_ADS_ENABLED = true;
    public static Typeface fontFighettoBold;
    /**
     * Static, so the tests read the same list directly. onCategoryCardsReceived replaces the list
     * object, while onPartitaResettata clears it in place.
     */
    public static ArrayList<Card> listacartepossedute = new ArrayList<Card>();
    /**
     * Set only by onUserStatsReceived. The tests show that it changes the empty-list text and the
     * text of the daily reminder.
     */
    public static boolean isTuttoCompletato = false;
    /**
     * Compared in onActivityResult with the calendar's newest event id, to tell whether the insert
     * for the shown card took place.
     */
    public long mEventID;

    /**
     * Both arrays are indexed by category number 0 to 5. The same number is each category button's
     * tag and the value returned by Card.getCategoria, so the order must match.
     */
    private static final int[] NOMI_CATEGORIE = {R.string.gioca, R.string.sport, R.string.pensa,
            R.string.casa, R.string.bellezza, R.string.crea};
    private static final int[] COLORI_CATEGORIE = {R.color.gioca, R.color.sport, R.color.pensa,
            R.color.casa, R.color.bellezza, R.color.crea};

    private String guid;
    private Card cartaMostrata;
    private MyListaFragment listaFragment;
    private MySpinnerDialog spinner;
    private CalendarManager calendarManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fontFighettoBold = Typeface.createFromAsset(getAssets(), "fonts/DejaVuSans-Bold.ttf");
        calendarManager = new CalendarManager(this);

        // The spinner covers the first load. It is dismissed when the card list answer arrives, or
        // when registration or the status load fails.
        listaFragment = MyListaFragment.newInstance(1);
        getSupportFragmentManager().beginTransaction().add(R.id.contenitorelista, listaFragment).commit();
        spinner = new MySpinnerDialog();
        spinner.show(getSupportFragmentManager(), "displayProgressSpinner");

        // the guid is kept only once the server has accepted it, see onUtenteCreated
        guid = getPreferences(MODE_PRIVATE).getString("guid", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            ServerManager.callCreateUser(this, guid);
        } else caricaDati();

        // daily reminder
        PendingIntent pi = PendingIntent.getBroadcast(this, NotificationReceiver.REQUESTCODE,
                new Intent(this, NotificationReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first reminder fires one day from now and then repeats daily; an inexact alarm lets
        // the system shift the time. The same request code and intent give back the same
        // PendingIntent, so each onCreate replaces the alarm instead of adding a second one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
    }

    private void caricaDati() {
        ServerManager.callGetCatStatus(this, guid);
        ServerManager.callLoadUserCardsByCatService(this, guid, 0);
        ServerManager.callGetUserStats(this, guid);
    }

    private void mostraErrore(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * An empty string means success. On failure the guid is not stored, so the next start
     * generates a new one and tries to register again.
     */
    public void onUtenteCreated(String error) {
        if (error.isEmpty()) {
            getPreferences(MODE_PRIVATE).edit().putString("guid", guid).apply();
            caricaDati();
        } else {
            // ServerManager shows the server's own error; "101": the server can't be reached
            if (error.equals("101")) mostraErrore(getString(R.string.errore_connessione));
            spinner.dismiss();
        }
    }

    /**
     * Position i of statuses and dates belongs to category i. There can be at most six entries,
     * one for each name in NOMI_CATEGORIE. A status of 0 enables the button and any other value
     * disables it. trim() drops the trailing space when the date is empty, so a free category
     * shows just "Play", while one with an open card shows "Think" followed by its date.
     */
    public void onCatStatusReceived(String error, ArrayList<Integer> statuses, ArrayList<String> dates) {
        if (!error.isEmpty()) {
            mostraErrore(error.equals("101") ? getString(R.string.errore_connessione) : error);
            spinner.dismiss();
            return;
        }
        View categorie = findViewById(R.id.categorie);
        for (int i = 0; i < statuses.size(); i++) {
            Button button = (Button) categorie.findViewWithTag(String.valueOf(i));
            button.setEnabled(statuses.get(i) == 0);
            button.setText((getString(NOMI_CATEGORIE[i]) + " " + dates.get(i)).trim());
        }
    }

    public void onCategoriaClick(View view) {
        AnimationsManager.emettiBrillantiniLeggeri(this, view);
        // The tag must be the digit string "0" to "5", which is also the index into the colour and
        // name arrays.
        ServerManager.callLoadCardService(this, guid, Integer.parseInt(view.getTag().toString()));
    }

    /**
     * Unlike the status and registration callbacks, this shows any error text as received and
     * leaves the spinner alone. The card text is three lines (category name, mission, date), and
     * the tests split it on newlines.
     */
    public void onCartaReceived(String error, Card carta) {
        if (!error.isEmpty()) {
            mostraErrore(error);
            return;
        }
        cartaMostrata = carta;
        TextView testo = (TextView) findViewById(R.id.testocarta);
        testo.setTypeface(fontFighettoBold);
        testo.setTextColor(ContextCompat.getColor(this, COLORI_CATEGORIE[carta.getCategoria()]));
        testo.setText(carta.getCategoriaString() + "\n" + carta.getTesto() + "\n" + carta.getData());
        findViewById(R.id.pannellocarta).setVisibility(View.VISIBLE);
    }

    public void onCompletaClick(View view) {
        // cartaMostrata stays null until a card is received, so this button is only usable once
        // the panel is shown.
        ServerManager.setCardCompleted(this, guid, cartaMostrata.getId(), Card.STATUS_COMPLETED);
    }

    public void onMissioneCompletata(String error) {
        if (!error.isEmpty()) return; // ServerManager has shown it
        // The fireworks start from the complete button. caricaDati then refreshes the buttons, the
        // list and the stats, so the progress includes this completion.
        AnimationsManager.sparaFuocoArtificio(this, (Button) findViewById(R.id.completa));
        caricaDati();
    }

    public void onCalendarioClick(View view) {
        if (CalendarManager.checkReadCalendarPermission(this)) {
            calendarManager.setEvent(cartaMostrata.getShortText(), cartaMostrata.getTesto(),
                    cartaMostrata.getCategoriaString(),
                    ContextCompat.getColor(this, COLORI_CATEGORIE[cartaMostrata.getCategoria()]));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card is marked scheduled only if the calendar's newest event id equals mEventID. If
        // the ids differ, nothing is sent and the card keeps its status.
        if (requestCode == CalendarManager.REQUEST_CODE_EVENT_INSERTED
                && calendarManager.getLastEventId(getContentResolver()) == mEventID) {
            ServerManager.setCardCompleted(this, guid, cartaMostrata.getId(), Card.STATUS_SCHEDULED);
        }
    }

    public void onCardUpdated() {
        // Only the list is reloaded after a status change, not the category buttons or the stats.
        ServerManager.callLoadUserCardsByCatService(this, guid, 0);
    }

    public void onCondividiClick(View view) {
        ShareUtils.saveScreenshot(this, R.id.pannellocarta, "HappyCards", "happycard");
    }

    public void onCategoryCardsReceived(String error, ArrayList<Card> cards) {
        if (error.isEmpty()) {
            // The list object is replaced and the fragment is told to redraw. The spinner is
            // dismissed on both success and error.
            listacartepossedute = cards;
            listaFragment.fillData();
        } else mostraErrore(error);
        spinner.dismiss();
    }

    public void onProgressiClick(View view) {
        ServerManager.callGetUserStats(this, guid);
    }

    public void onUserStatsReceived(String error, ArrayList<Integer> progress, float totalCompleted) {
        if (!error.isEmpty()) {
            mostraErrore(error);
            return;
        }
        // Builds the per-category percentages and then the total. For example, progress
        // [33,0,0,0,0,0] with a total of 1/18 = 0.0556 gives "Play 33%  Sport 0%  ..." followed by
        // "Total 6%", because round(5.56) is 6.
        String testo = "";
        for (int i = 0; i < progress.size(); i++) {
            testo += getString(NOMI_CATEGORIE[i]) + " " + progress.get(i) + "%  ";
        }
        testo += "\n" + getString(R.string.totale) + " " + Math.round(100 * totalCompleted) + "%";
        ((TextView) findViewById(R.id.statistiche)).setText(testo);
        // This is an exact float comparison, so only a total of exactly 1.0 sets the flag; 0.999
        // leaves it false.
        isTuttoCompletato = totalCompleted == 1;
    }

    public void onResetClick(View view) {
        ServerManager.callTotalReset(this, guid);
    }

    public void onPartitaResettata(String error) {
        if (!error.isEmpty()) return; // ServerManager has shown it
        // The local list is emptied and the card panel hidden at once, before caricaDati fetches
        // the state after the reset.
        listacartepossedute.clear();
        listaFragment.fillData();
        findViewById(R.id.pannellocarta).setVisibility(View.GONE);
        caricaDati();
    }
}
