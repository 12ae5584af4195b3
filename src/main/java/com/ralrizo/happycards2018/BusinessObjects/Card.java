/*
 * Holds one card's data: id, text, a numeric category, a date string, favourite and completed
 * flags, and integer codes for status and calendar type. The constructor takes the completed flag
 * as an int and keeps a Context. getCategoriaString later uses that Context to turn category codes
 * 0 to 5 into localized resource strings. getShortText trims the text to at most 30 characters for
 * compact display.
 */
package com.ralrizo.happycards2018.BusinessObjects;

import android.content.Context;

import com.ralrizo.happycards2018.R;

public class Card {
	/**
	 * Used only by getCategoriaString to resolve string resources, so it must be non-null when
	 * that method runs.
	 */
	private Context mycontext;  //serve per poter accedere alle stringhe
    /**
     * Codes meant for the status field; setStatus and the constructor store any int without
     * checking it against these.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_SCHEDULED = 2;
    /**
     * Codes meant for calendarType, which is likewise stored as given.
     */
    public static final int CALENDARTYPE_NONE = 0;
    public static final int CALENDARTYPE_PRECISE = 1;
    public static final int CALENDARTYPE_REPEAT = 2;


	private int id;
    private int status;
    private int calendarType;
	private String testo;
    private int categoria;
    private boolean preferita;
    private String data;
    private boolean completata;
    /**
     * Cut-off for getShortText: a 45-character text returns its first 30 characters, while a text
     * of exactly 30 is returned whole.
     */
    private static final int SHORT_TEXT_LENGHT = 30;

    public Card(Context context, int pid, String ptesto, int pcat, String pdata, int completata, int status, int calendartype) {
        this.mycontext = context;
        this.calendarType = calendartype;
        this.id = pid;
        this.status = status;
        this.testo = ptesto;
        this.categoria = pcat;
        this.data = pdata;
        // Only 1 maps to true; 0, 2 or any other value gives false. preferita is not set here, so
        // it starts false.
        if (completata == 1) this.completata = true;
        else this.completata = false;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getCategoria() {
        return categoria;
    }

    public void setCategoria(int categoria) {
        this.categoria = categoria;
    }

    public boolean isPreferita() {
        return preferita;
    }

    public void setPreferita(boolean preferita) {
        this.preferita = preferita;
    }

    public void setCompletata(boolean completata) {
        this.completata=completata;
    }

    public boolean isCompletata() {
        return completata;
    }

    public String getShortText() {
        // The text must be non-null here, and the comparison is strict, so only texts longer than
        // 30 characters are cut.
        if (testo.length()>SHORT_TEXT_LENGHT) return testo.substring(0,SHORT_TEXT_LENGHT);
        else return testo;
    }

    public String getCategoriaString() {
        String cat;
        switch (categoria) {
            case 0: cat = mycontext.getString(R.string.gioca); break;
            case 1: cat = mycontext.getString(R.string.sport); break;
            case 2: cat = mycontext.getString(R.string.pensa); break;
            case 3: cat = mycontext.getString(R.string.casa); break;
            case 4: cat = mycontext.getString(R.string.bellezza); break;
            case 5: cat = mycontext.getString(R.string.crea); break;
            // Any code outside 0..5 yields this placeholder instead of a resource string.
            default: cat = "???";
        }
        return cat;
    }


    @Override
    public String toString() {
        // id and text are joined with no separator: id 7, text "Run" and category 1 give "7Run
        // cat= 1".
        return getId()+getTesto()+" cat= "+getCategoria();
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
