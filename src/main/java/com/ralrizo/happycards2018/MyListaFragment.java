/*
 * Shows the cards held in MainActivity.listacartepossedute as a list, one row per card with its
 * date, short text, and an icon and colors chosen by category. Tapping a row opens that card
 * through MainActivity.onCartaReceived, and a long press flips its preferita flag. fillData is the
 * single refresh path. It rebuilds a FancyAdapter from a copy of the shared list, then sets the
 * explanation text according to whether the list is empty and whether
 * MainActivity.isTuttoCompletato is set. It runs from onViewCreated, onActivityCreated and
 * onActivityResult, and after every long press. Rows read the shared list by position, so its size
 * and order must match the adapter built by the latest fillData.
 */
package com.ralrizo.happycards2018;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralrizo.happycards2018.BusinessObjects.Card;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyListaFragment extends ListFragment {
    public static final int ACTIVITY_READ = 0;
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "2";
    /**
     * Replaced by a new adapter on every fillData call rather than updated in place.
     */
    private FancyAdapter mFancyAdapter;
    /**
     * Set in onCreateView and used by FancyAdapter to inflate rows, so rows can only be built
     * after onCreateView has run.
     */
    private LayoutInflater myinflater = null;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     *
     * @param sectionNumber The fragment number
     * @return MyListaFragment
     */
    public static MyListaFragment newInstance(int sectionNumber) {
        // The section number is stored in the arguments Bundle under the key ARG_SECTION_NUMBER,
        // so it survives the fragment being recreated.
        MyListaFragment fragment = new MyListaFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the list a second time, after onViewCreated, now that the activity has finished
        // its own creation.
        fillData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes the long press, so the same touch does not also reach
        // onListItemClick.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemLongClick((ListView) parent, view, position, id);
                return true;
            }
        });
        fillData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.activity_lista, container, false);
        myinflater = inflater;
        // The banner is only loaded when the app-wide flag is on; otherwise the ad view stays in
        // the layout without a request.
        if (MainActivity.ARE_ADS_ENABLED) {
            // AdMob
            AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        }
        return rootView;
    }

    public void fillData() {
        // A failure while building the adapter is only printed, and the explanation text below is
        // still updated.
        try {
            // Build the item list from the owned cards

            mFancyAdapter = new FancyAdapter(getDataFromLista());
            setListAdapter(mFancyAdapter);
            mFancyAdapter.notifyDataSetChanged();
            getListView().invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This lookup and the lines after it sit outside the try, so an error here reaches the
        // caller. With an empty list the text is nomissiontext_compl when everything is completed
        // and nomissiontext otherwise; a non-empty list shows listaspiegotext.
        TextView spiegoText = (TextView) getActivity().findViewById(R.id.listaSpiegoText);
        spiegoText.setTypeface(MainActivity.fontFighettoBold);
        if (MainActivity.listacartepossedute.isEmpty()) {
            if (MainActivity.isTuttoCompletato) {
                spiegoText.setText(R.string.nomissiontext_compl);
            } else {
                spiegoText.setText(R.string.nomissiontext);
            }
        } else
            spiegoText.setText(R.string.listaspiegotext);
        // Forces the surrounding container to redraw after the text and adapter change.
        getActivity().findViewById(R.id.contenitorelista).invalidate();
    }

    /**
     * Flips the preferita flag of the entry at this position in listacartepossedute, then rebuilds the
     * list so the change is shown.
     */
    public void onListItemLongClick(ListView l, View v, int position, long id) {
        // position indexes the shared list directly; this works because getDataFromLista builds
        // the rows in list order. A card with preferita false becomes true, and one with true
        // becomes false.
        if (!MainActivity.listacartepossedute.get(position).isPreferita())
            MainActivity.listacartepossedute.get(position).setPreferita(true);
        else
            MainActivity.listacartepossedute.get(position).setPreferita(false);
        // Rebuilds the adapter so the rows reflect the new flag.
        fillData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Passes the card at the tapped position to the host activity, which must be a
        // MainActivity or the cast fails.
        super.onListItemClick(l, v, position, id);

        // VISUALIZZO IL DETTAGLIO DELLA CARTA

        Card carta = MainActivity.listacartepossedute.get(position);
        ((MainActivity) getActivity()).onCartaReceived("", carta);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result refreshes the list, whatever its requestCode or resultCode.
        fillData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one map per card, in list order, with the keys data, testo and preferita; preferita
     * holds "true" or "false". The adapter takes its row count from this list, while getView reads
     * card fields from the shared list.
     */
    private ArrayList<HashMap<String, String>> getDataFromLista() {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();


        for (Card carta : MainActivity.listacartepossedute) {

            HashMap<String, String> map = new HashMap<String, String>();

            map.put("data", carta.getData());
            map.put("testo", carta.getShortText());
            map.put("preferita", String.valueOf(carta.isPreferita()));

            mylist.add(map);
        }


        return mylist;
    }

    /**
     * Holds the child views of one row and is stored as that row view's tag, so a recycled row
     * skips findViewById.
     */
    private class RigaDellaLista {
        public TextView datatext;
        public RelativeLayout rigainteralayout;
        public ImageView iconariga;
        public TextView testobrevetext;

    }

    private class FancyAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> mData;

        public FancyAdapter(ArrayList<HashMap<String, String>> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // The count comes from the copy taken at the last fillData, not from the live shared
            // list.
            return mData.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids change when the list is rebuilt in a different
            // order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            final RigaDellaLista layoutRiga;


            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {

                // Passing parent gives the row correct layout parameters, and false leaves adding
                // the row to the ListView.
                convertView = myinflater.inflate(R.layout.riga_di_lista, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                layoutRiga = new RigaDellaLista();
                layoutRiga.datatext = (TextView) convertView.findViewById(R.id.lista_data);
                layoutRiga.rigainteralayout = (RelativeLayout) convertView.findViewById(R.id.rigainteralayout);
                layoutRiga.iconariga = (ImageView) convertView.findViewById(R.id.iconariga);

                layoutRiga.testobrevetext = (TextView) convertView.findViewById(R.id.lista_testobreve);

                convertView.setTag(layoutRiga);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                layoutRiga = (RigaDellaLista) convertView.getTag();
            }

            // Keeps only the first 10 characters of the card's date; for example, a 16-character
            // value is cut to its first 10. A value shorter than 10 characters makes substring
            // throw.
            String datacompletamentotxt = MainActivity.listacartepossedute.get(position).getData().substring(0, 10);
            int cat = MainActivity.listacartepossedute.get(position).getCategoria();
            // This gioca icon is the default for any category outside 0–5. In that case the
            // background and text colors are not set, so a recycled row keeps the colors of its
            // earlier use.
            Drawable iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.gioca);

            // For each category from 0 to 5, picks the matching icon, a light row background and a
            // darker text color from resources with the same base name.
            switch (cat) {
                case 0:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.gioca);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gioca_light));

                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.gioca));
                    break;
                case 1:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.sport);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sport_light));

                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.sport));
                    break;
                case 2:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.pensa);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pensa_light));
                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.pensa));
                    break;
                case 3:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.casa);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.casa_light));

                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.casa));
                    break;
                case 4:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.bellezza);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bellezza_light));

                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.bellezza));
                    break;
                case 5:
                    iconacategoria = ContextCompat.getDrawable(getContext(), R.drawable.crea);

                    layoutRiga.rigainteralayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.crea_light));

                    layoutRiga.testobrevetext.setTextColor(ContextCompat.getColor(getContext(), R.color.crea));
                    break;
            }

            layoutRiga.iconariga.setImageDrawable(iconacategoria);


            layoutRiga.testobrevetext.setMarqueeRepeatLimit(15);
            layoutRiga.testobrevetext.setEllipsize(TextUtils.TruncateAt.END);
            // Size and typeface are set on every bind so recycled rows look the same as newly
            // inflated ones.
            layoutRiga.testobrevetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            layoutRiga.testobrevetext.setTypeface(MainActivity.fontFighettoBold);

            // Puts the date and the short text on two lines, separated by CRLF.
            layoutRiga.testobrevetext.setText(datacompletamentotxt + "\r\n" + MainActivity.listacartepossedute.get(position).getShortText());

            // Gives the text view the same light color as the row background for categories 0–5;
            // other categories leave the earlier color.
            switch (MainActivity.listacartepossedute.get(position).getCategoria()) {
                case 0:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.gioca_light));
                    break;
                case 1:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.sport_light));
                    break;
                case 2:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.pensa_light));
                    break;
                case 3:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.casa_light));
                    break;
                case 4:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.bellezza_light));
                    break;
                case 5:
                    layoutRiga.testobrevetext.setBackgroundColor(getResources().getColor(R.color.crea_light));
                    break;
            }


            // Asks the text view to redraw with its new text and colors.
            layoutRiga.testobrevetext.invalidate();


            return convertView;
        }


    }
}
