/*
 * Wraps each server call of the card game in a static method that fills the request parameters,
 * starts an HttpPostThread against the shared base URL and handles the reply in a Handler. For
 * msg.what 1 the Handler treats msg.obj as the JSON response text, parses it, shows Toasts for
 * result codes and passes the parsed data to a callback on the Activity, which every method except
 * saveToServer casts to MainActivity. Each Handler is built with the no-argument constructor, so
 * it binds to the calling thread's Looper: these methods must be called from a thread that has
 * one, normally the UI thread, and the callbacks then run there. Parameters always go into a
 * String map for the thread, and in most calls also into a list of Pair.
 */
package com.ralrizo.happycards2018;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.ralrizo.happycards2018.BusinessObjects.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

    /**
     * Base address read from a system property, with a fixed fallback when the property is not
     * set; every endpoint path and query string below is appended to it, so it must end with a
     * slash.
     */
    private static String SERVER_URL = System.getProperty("happycards.server", "http://www.server.example/happycards/");

    /**
     * Asks the server to register the given guid and reports the outcome through
     * MainActivity.onUtenteCreated, whose argument is an empty string on success and error text
     * otherwise.
     */
    public static void callCreateUser( final Activity outputActivity, String guid) {

        // Built on the calling thread, so handleMessage runs there even though the HTTP work
        // happens in HttpPostThread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // For msg.what 0, msg.obj is passed to the callback directly as the message
                    // string, without any JSON parsing.
                    case 0: {
                        ((MainActivity)outputActivity).onUtenteCreated((String) msg.obj);
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        // A null body produces no callback at all, so the activity must not block
                        // waiting for one.
                        if (answer != null) {
                            try {
                                String errormessage = "";
                                JSONObject jsonObj = new JSONObject(answer);
                                // The code field is read as a string and parsed, so a non-numeric
                                // value throws NumberFormatException, which the JSONException
                                // handler below does not catch.
                                Integer resultcode = new Integer(jsonObj.getString("code"));
                                if (resultcode.intValue() == 0) {
                                    Toast.makeText(outputActivity.getBaseContext(), "utente creato", Toast.LENGTH_LONG).show();
                                } else {
                                    // Only on a non-zero code is the error field read;
                                    // errormessage stays empty on success, and that empty string
                                    // is what the activity receives as its success signal.
                                    errormessage = jsonObj.getString("error");
                                    Toast.makeText(outputActivity.getBaseContext(), errormessage, Toast.LENGTH_LONG).show();
                                }
                                ((MainActivity)outputActivity).onUtenteCreated(errormessage);
                            } catch (JSONException e) {
                                // On malformed JSON the exception text becomes the error string
                                // passed to onUtenteCreated, so the activity is still notified.
                                e.printStackTrace();
                                String errore = e.getMessage();
                                ((MainActivity)outputActivity).onUtenteCreated(errore);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("guid", guid));

        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("guid", guid);
        // The method is selected through the query string, while the guid travels as a POST
        // parameter in the pair list and the map.
        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=add_user", pairs,parmap,handler);

        thread.start();
    }

    /**
     * Returns "it" for an Italian default locale and "en" for every other language, for example
     * "fr" gives "en"; the result picks the text_it or text_en field of card JSON and is sent as
     * the lang parameter.
     */
    private static String getLanguage(){
        String lang;
        lang = Locale.getDefault().getLanguage();
        if (!lang.equals("it"))
                lang="en";
        return lang;
    }

    /**
     * Asks the server to draw a new card of category cat for this user; only a code 0 reply
     * reaches MainActivity.onCartaReceived, while the other codes just show a Toast.
     */
    public static void callLoadCardService( final Activity outputActivity, String guid , int cat) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String errors="";

                // msg.what 0 is ignored here, so only replies delivered with msg.what 1 have any
                // effect.
                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        if (answer != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(answer);
                                int messagecode = jsonObj.getInt("code");
                                if (messagecode == 0) {
                                    // The card sits in the carta object, and its text is taken
                                    // from the language-specific key, for example text_en when the
                                    // device language is not Italian.
                                    JSONObject jcarta = jsonObj.getJSONObject("carta");
                                    int calendartype =  jcarta.getInt("calendartype");
                                    // A freshly drawn card is built with completion value 0 and
                                    // status STATUS_PENDING, since the user has not acted on it
                                    // yet; errors is still empty here.
                                    Card cartatofill = new Card( outputActivity.getBaseContext(),
                                            jcarta.getInt("id"),
                                            jcarta.getString("text_" + getLanguage()),
                                            jcarta.getInt("cat"),
                                            jcarta.getString("data"),
                                            0,
                                            Card.STATUS_PENDING,
                                            calendartype
                                    );
                                    ((MainActivity) outputActivity).onCartaReceived(errors, cartatofill);
                                } else if (messagecode == -1001) {
                                    // Codes -1001 and -1002 only show a fixed Toast;
                                    // onCartaReceived is not called for them, so the activity gets
                                    // no card and no error string.
                                    Toast.makeText(outputActivity.getBaseContext(), "hai completato le missioni di questo colore!", Toast.LENGTH_LONG).show();
                                } else if (messagecode == -1002) {
                                    Toast.makeText(outputActivity.getBaseContext(), "non puoi ancora accedere a questo contenuto", Toast.LENGTH_LONG).show();
                                } else {
                                    // Any other non-zero code is shown raw, for example " errore
                                    // -5", and again no callback is made.
                                    Toast.makeText(outputActivity.getBaseContext(), " errore " + messagecode, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A parse failure, such as a missing carta field on code 0, is
                                // reported through onCartaReceived with the exception text and a
                                // null card.
                                String errore = e.getMessage();
                                ((MainActivity) outputActivity).onCartaReceived(errore, null);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("guid", guid));
        pairs.add(new Pair("cat", Integer.valueOf(cat).toString() ));


        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("guid", guid);
        parmap.put("cat", Integer.valueOf(cat).toString() );
        // lang is added only to the map, not to the pair list, so the two parameter sets differ
        // for this call.
        parmap.put("lang", getLanguage());

        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=pesca", pairs,parmap,handler);

        thread.start();
    }


    /**
     * Fetches the user's cards and delivers them as a list of Card to
     * MainActivity.onCategoryCardsReceived, with an empty error string on success.
     */
    public static void callLoadUserCardsByCatService( final Activity outputActivity,
                                                      String guid, int cat ) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String errors="";

                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        if (answer != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(answer);
                                // Expects a cards array at the top level; if it is missing, the
                                // JSONException branch reports the error with a null list.
                                JSONArray cardarray =  jsonObj.getJSONArray("cards");
                                ArrayList<Card> cardarraytofill =  new ArrayList<Card>();
                                // Cards keep the order of the array; an empty array yields an
                                // empty list, not null.
                                for (int j = 0; j < cardarray.length();j++) {
                                    JSONObject jcarta = cardarray.getJSONObject(j);

                                    // Field names differ from the draw reply (id_card and
                                    // id_category instead of id and cat), and the completata value
                                    // fills both the completion and status arguments of Card.
                                    cardarraytofill.add(new Card( outputActivity.getBaseContext(),
                                            jcarta.getInt("id_card"),
                                            jcarta.getString("text_" + getLanguage()),
                                            jcarta.getInt("id_category"),
                                            jcarta.getString("data"),
                                            jcarta.getInt("completata"),
                                            jcarta.getInt("completata"),
                                            jcarta.getInt("calendartype")
                                    ));
                                }
                                ((MainActivity)outputActivity).onCategoryCardsReceived(errors,cardarraytofill);

                            } catch (JSONException e) {
                                // Any missing field in any card aborts the whole list, so the
                                // activity receives either all cards or the error text with null.
                                e.printStackTrace();
                                String errore = e.getMessage();
                                ((MainActivity)outputActivity).onCategoryCardsReceived(errore, null);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("guid", guid));
        // carichiamo le carte completate
        pairs.add(new Pair("completed", "true" ));


        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("guid", guid);
        parmap.put("lang", getLanguage());
        // completed=true asks the server for the cards already done, as the Italian comment above
        // says; lang is sent only in the map.
        parmap.put("completed", "true");


        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=get_user_cards", pairs,parmap,handler);

        thread.start();
    }

    /**
     * Requests the status of every category for this user and passes two parallel lists to
     * MainActivity.onCatStatusReceived.
     */
    public static void callGetCatStatus( final Activity outputActivity,
                                         String guid ) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String errors="";
                // A reply equal to "101" is reported as error "101" with null lists; the switch
                // below still runs afterwards and may call the callback a second time.
                if ( ((String)msg.obj).equals("101")) {
                    errors="101";
                    ((MainActivity)outputActivity).onCatStatusReceived(errors, null, null);
                }

                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        if (answer != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(answer);
                                // Each element of categorie contributes one status integer and one
                                // data string at the same index, so position j in both lists
                                // refers to the same category.
                                JSONArray receivedCatArray =  jsonObj.getJSONArray("categorie");
                                ArrayList<Integer> catStatusArray=new ArrayList<>();
                                ArrayList<String> catRemainingTimeArray=new ArrayList<>();
                                for (int j = 0; j < receivedCatArray.length();j++) {
                                    JSONObject jcat =  receivedCatArray.getJSONObject(j);
                                    catStatusArray.add(jcat.getInt("status"));
                                    catRemainingTimeArray.add(jcat.getString("data"));
                                }
                                ((MainActivity)outputActivity).onCatStatusReceived(errors,catStatusArray, catRemainingTimeArray);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                String errore = e.getMessage();
                                ((MainActivity)outputActivity).onCatStatusReceived(errore, null, null);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("guid", guid));


        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("guid", guid);

        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=get_cat_status", pairs,parmap,handler);

        thread.start();
    }


    /**
     * Fetches per-category counts of completed and total cards and turns them into percentages for
     * MainActivity.onUserStatsReceived.
     */
    public static void callGetUserStats( final Activity outputActivity,
                                         String guid ) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String errors="";

                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        // The raw reply is written both to standard output here and, once parsed,
                        // to the verbose log.
                        System.out.println(answer);
                        if (answer != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(answer);
                                Log.v("happycards", "* *  *  *   * "+jsonObj.toString());

                                // completed and total are parallel arrays indexed by category; the
                                // loop runs over completed, so a shorter total array makes getInt
                                // throw and the error branch is taken.
                                JSONArray completedCatArray =  jsonObj.getJSONArray("completed");
                                JSONArray totalCatArray =  jsonObj.getJSONArray("total");
                                ArrayList<Integer> catProgressArray=new ArrayList<>();
                                // Floats are used so that the divisions below are not integer
                                // divisions, which would round every partial progress down to 0.
                                float totalCardsNumber=0;
                                float totalCompletedCards=0;
                                for (int j = 0; j < completedCatArray.length();j++) {
                                    float totalcat = totalCatArray.getInt(j);
                                    float completedcat = completedCatArray.getInt(j);
                                    // Per-category progress as a whole percentage, for example 3
                                    // completed of 4 gives round(75.0) = 75; a total of 0 gives
                                    // NaN or Infinity, which Math.round turns into 0 or
                                    // Integer.MAX_VALUE.
                                    catProgressArray.add(Math.round(100*completedcat/totalcat));
                                    totalCardsNumber+=totalcat;
                                    totalCompletedCards+=completedcat;
                                }
                                // The overall figure is a fraction from 0 to 1, not a percentage:
                                // categories 3 of 4 and 1 of 6 give 4 / 10 = 0.4. With no
                                // categories it is 0/0, which is NaN.
                                float totalCompletedPercentage=totalCompletedCards/totalCardsNumber;
                                ((MainActivity)outputActivity).onUserStatsReceived(errors,catProgressArray,totalCompletedPercentage);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String errore = e.getMessage();
                                ((MainActivity)outputActivity).onUserStatsReceived(errore, null, 0);
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("guid", guid));

        HashMap<String,String> parmap = new HashMap<>();
        parmap.put("guid", guid);

        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=get_user_stats", pairs,parmap,handler);

        thread.start();
    }

    /**
     * Asks the server to reset this user's cards and reports the outcome through
     * MainActivity.onPartitaResettata, with an empty string on success.
     */
    public static void callTotalReset( final Activity outputActivity, String guid) {

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        if (answer != null) {
                            try {
                                String errormessage = "";
                                JSONObject jsonObj = new JSONObject(answer);
                                // Same code and error handling as in callCreateUser: a non-zero
                                // code shows the server's error text and passes it to the
                                // callback.
                                Integer resultcode = new Integer(jsonObj.getString("code"));
                                if (resultcode.intValue() == 0) {
                                    Toast.makeText(outputActivity.getBaseContext(), "partita resettata correttamente", Toast.LENGTH_LONG).show();
                                } else {
                                    errormessage = jsonObj.getString("error");
                                    Toast.makeText(outputActivity.getBaseContext(), errormessage, Toast.LENGTH_LONG).show();
                                }
                                ((MainActivity)outputActivity).onPartitaResettata(errormessage);
                            } catch (JSONException e) {
                                // Here a parse failure is only printed, so the activity is not
                                // told about it.
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<>();

        // The pair list stays empty; the guid is carried only in the map.
        HashMap<String,String> parmap = new HashMap<>();
        parmap.put("guid", guid);
        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=reset_user_cards", pairs,parmap,handler);

        thread.start();
    }



    /**
     * Sends a new status for one card and, once the server replies, calls onMissioneCompletata
     * when status equals Card.STATUS_COMPLETED and onCardUpdated for any other status.
     */
    public static void setCardCompleted( final Activity outputActivity, String guid, int cardId, final int status ) {

        // status is final because the anonymous Handler reads it later to choose the callback.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        String answer = (String) msg.obj;
                        if (answer != null) {
                            try {
                                String errormessage = "";
                                JSONObject jsonObj = new JSONObject(answer);
                                Integer resultcode = new Integer(jsonObj.getString("code"));
                                if (resultcode.intValue() == 0) {
                                    Toast.makeText(outputActivity.getBaseContext(), "missione salvata", Toast.LENGTH_LONG).show();
                                } else {
                                    errormessage = jsonObj.getString("error");
                                    Toast.makeText(outputActivity.getBaseContext(), errormessage, Toast.LENGTH_LONG).show();
                                }
                                // The callback is chosen from the status that was requested, not
                                // from anything in the reply, so it runs even when the server
                                // returned an error code.
                                if (status == Card.STATUS_COMPLETED){
                                    ((MainActivity)outputActivity).onMissioneCompletata(errormessage);
                                }else {
                                    ((MainActivity)outputActivity).onCardUpdated();
                                }

                            } catch (JSONException e) {
                                // Malformed JSON is only printed, and neither callback is made.
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();

        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("guid", guid);
        // status and id_card are sent as decimal strings, for example 7 becomes "7".
        parmap.put("status", new Integer(status).toString() );
        parmap.put("id_card", ( new Integer(cardId).toString() ) );

        HttpPostThread thread = new HttpPostThread(SERVER_URL + "happyService.php?method=set_card_completed", pairs,parmap,handler);

        thread.start();
    }

    /**
     * Sends latitude and longitude to a different script on the same base URL; there is no
     * Activity, so the reply reaches no callback.
     */
    public static void saveToServer( Double lat, Double lon )
    {

        // Still built on the calling thread, so this method also needs a Looper on that thread.
        Handler handler = new Handler() {
            // Holds the last reply text: the msg.what value as a string for code 0, or the
            // re-serialised JSON array for code 1.
            public String testo="";

            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0: {
                        testo=""+msg.what;
                        break;
                    }
                    case 1: {
                        String answer = (String)msg.obj;
                        if (answer!=null) {
                            try {
                                // This endpoint is expected to return a top-level JSON array,
                                // unlike the service calls above, which return an object.
                                JSONArray jsonarray = new JSONArray(answer);
                                testo = jsonarray.toString();
                                for (int j = 0; j < jsonarray.length();j++) {
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        };

        // network access MUST be in a separate thread from the UI
        ArrayList<Pair> pairs = new ArrayList<Pair>();
        pairs.add(new Pair("id_utente", "19" ));
        // lat and lon are Double objects, so a null argument throws NullPointerException here
        // before any thread starts.
        pairs.add(new Pair("lat", lat.toString() ));
        pairs.add(new Pair("lon", lon.toString() ));

        HashMap<String,String> parmap = new HashMap<String,String>();
        parmap.put("id_utente", "19" );
        parmap.put("lat", lat.toString() );
        parmap.put("lon", lon.toString() );

        // The method is chosen in the query string, as in the other calls, but on getData.php
        // instead of happyService.php.
        HttpPostThread thread = new HttpPostThread(SERVER_URL + "getData.php?method=set_location", pairs,parmap,handler);

        thread.start();
    }
}
