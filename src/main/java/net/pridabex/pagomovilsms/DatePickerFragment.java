package net.pridabex.pagomovilsms;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Calendar;

/**
 * Date picker dialog that starts on today's date and reports the chosen date to the listener given
 * to newInstance.
 */
public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener dateListener;
    private FragmentActivity hostActivity;

    static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener mydate) {
        final DatePickerFragment result = new DatePickerFragment();
        result.setDateListener(mydate);
        return result;
    }

    private void setDateListener(DatePickerDialog.OnDateSetListener mydate) {
        //set listener from other activity
        dateListener = mydate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        hostActivity = getActivity(); //get the parent activity
        //use current date to initialize the date picker
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, which is what DatePickerDialog expects, so no +1 is
        // applied.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        //set the date picker responder Activity, the current year, month and day of month
        return new DatePickerDialog(hostActivity, dateListener, year, month, day);
    }
}
