package com.ralrizo.happycards2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * This {@link android.support.v4.app.DialogFragment} shows a simple {@link android.app.ProgressDialog} spinner while a
 * long-running process is taking place, like a long query or calculation.
 *
 * To use:
 *
 *  - Add a progress spinner Dialog fragment to your Activity or Fragment layout file:
 *        <fragment android:name="com.ralrizo.happycards2018.MySpinnerDialog"
 *                   android:id="@+id/spinner"
 *                   android:layout_width="fill_parent"
 *                   android:layout_height="fill_parent" />
 *
 * - Set a reference to it as a member variable in your Activity/Fragment onCreateView:
 *        _spinner = (MySpinnerDialog) getFragmentManager.findFragmentById(R.id.spinner);
 *
 * - Show the spinner before starting a long-running task, e.g., from a Button click:
 *        _spinner.show(getFragmentManager(), "displayProgressSpinner");
 *
 * - Hide the spinner after your long-running task completes:
 *        _spinner.dismiss();
 *
 */
public class MySpinnerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog _dialog = new ProgressDialog(getActivity());
        // Requests a title-less style, reusing the current theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        _dialog.setMessage("Loading..");
        // Back press and outside touches cannot close this dialog. It stays visible until
        // dismiss() is called, so every path that finishes the long task has to dismiss it.
        setCancelable(false);

        return _dialog;
    }

}
