package net.pridabex.pagomovilsms;

import app.host.ItemCheckListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Objects;

@SuppressLint("InflateParams")
public class PhoneNumberFragment extends Fragment
{
    private androidx.fragment.app.FragmentActivity activity;   // ACTIVITY THAT CONTAINS THIS FRAGMENT
    private ItemCheckListener listener;       // TO NOTIFY HOST OF CHANGES MADE

    private BeneficiaryStore smsHelper;
    private SharedPreferences prefs;

    private String pageType;
    private int pageMode;
    private int selectedIndex;
    private TextInputEditText phoneInput;
    private ShapeableImageView clearImage;
    private final Button[] actionButtons = new Button[2];
    private final String[] values = new String[9];

    private boolean valid = false;
    private boolean pending = false;

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    // GETS A REFERENCE TO THE HOST THAT LISTENS FOR CHANGES
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof ItemCheckListener)
            listener = (ItemCheckListener)context;
        else
            throw new RuntimeException(getString(R.string.must_implement_runtime, context.toString()));
    }

    // RUNS WHEN THE FRAGMENT IS CREATED FOR THE 1ST TIME
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true); // ENABLE ACTION MENU CALLBACKS

        // CLEAR ALL INPUT VALUES
        Arrays.fill(values, "");

        // EXTRACT THE 'MODE' AND 'TYPE' ARGUMENTS OF THIS FRAGMENT
        if (getArguments() != null)
        {
            pageMode = getArguments().getInt(getString(R.string.bundle_key_mode));
            pageType = getArguments().getString(getString(R.string.bundle_key_type));
        }

        smsHelper = new BeneficiaryStore(activity);
        prefs = activity.getSharedPreferences(getString(R.string.prefs_name_app), Context.MODE_PRIVATE);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(Objects.requireNonNull(prefs.getString(getString(R.string.pref_key_device_id), getString(R.string.catch_id))));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_shared_accounts).setVisible(false);
    }

    // CREATES, INITIALIZES AND INFLATES THE LAYOUT FOR THIS FRAGMENT
    @Override
    public View onCreateView
    (
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    )
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT AND GET A REFERENCE TO THE ROOT VIEW
        View RETURN = inflater.inflate(R.layout.fragment_phone_number, container, false);

        phoneInput = RETURN.findViewById(R.id.tidNumber);
        actionButtons[0] = RETURN.findViewById(R.id.btnMsg1);
        actionButtons[1] = RETURN.findViewById(R.id.btnMsg2);
        clearImage = RETURN.findViewById(R.id.btnRemove);

        // ADD VALIDATION WATCHER TO THE PHONE INPUT
        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {

            } // End of public void afterTextChanged(Editable s)

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            } // End of public void beforeTextChanged(CharSequence s, int start, int count, int after)

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                values[0] = s.toString().trim();
                valid = AppUtils.isNumericOfLength(values[0], 4);

                clearImage.setVisibility(View.VISIBLE);
                updateButtons();
            } // End of public void onTextChanged(CharSequence s, int start, int before, int count)

        });

        phoneInput.setOnLongClickListener(v -> {

            if(AppUtils.validateField(getString(R.string.cfg_key_app_testmode), values[0]))
            {
                showClearDialog();
            }

            return true;
        });

        actionButtons[0].setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.btn_msg_bcv_schedule), Html.FROM_HTML_MODE_LEGACY));
        actionButtons[1].setText(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.btn_msg_pdv_schedule), Html.FROM_HTML_MODE_LEGACY));
        actionButtons[0].setOnClickListener(this::onFirstButtonClick);
        actionButtons[1].setOnClickListener(this::onSecondButtonClick);
        clearImage.setOnClickListener(this::resetInput);

        // RESTORE SAVED PHONE NUMBER
        phoneInput.setText(prefs.getString(getString(R.string.data_key_phone), ""));
        phoneInput.requestFocus();
        clearImage.setVisibility(View.GONE);

        // RETURN THE LAYOUT THAT WE INFLATED
        return RETURN;
    }

    // WRAPPER TO SET UP AND SHOW CONFIRM DIALOG
    private void showConfirmDialog(int stringResourceID)
    {
        selectedIndex = stringResourceID;
        if(!pending)
        {
            pending = true;
            // HIDE SOFT KEYBOARD AND THEN SHOW DIALOG
            AppUtils.hideKeyboard(activity);

            // CHECK FOR CALLING PAGE TYPE TO SHOW APPROPRIATE CONFIRM DIALOG
            if (pageType.contentEquals(getString(R.string.activity_name_calls)))
            {
                final String CONFIRM_STRING = getString(R.string.confirm_save_message, values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.save_sms_account_dialog_title, CONFIRM_STRING)

                        // ADD 'CANCEL' BUTTON THAT JUST DISMISSES THE DIALOG
                        .setNegativeButton(R.string.button_cancel, this::onFirstDialogCancel)

                        // ADD 'SAVE' BUTTON TO SAVE THE MESSAGE TO THE DATABASE AND RETURN DATA
                        .setPositiveButton(R.string.save_caps, this::onConfirmSave).show();
            }
            else
            {
                final String CONFIRM_STRING = getString(R.string.confirm_option_message, values[0]);
                AppUtils.buildConfirmDialogWithMessage(activity, R.string.confirm_dialog_title, CONFIRM_STRING)

                        // ADD 'CANCEL' BUTTON THAT JUST DISMISSES THE DIALOG
                        .setNegativeButton(R.string.button_cancel, this::onSecondDialogCancel)

                        // ADD CONFIRM BUTTON TO FINISH PROCESS AND RETURN DATA
                        .setPositiveButton(R.string.button_accept, this::onConfirmSkip).show();
            }
            // REMEMBER THE ENTERED NUMBER
            prefs.edit().putString(getString(R.string.data_key_phone), values[0]).apply();
        } // END OF if(!pending)
    }

    // NOTIFIES THE LISTENER
    private void notifyListener()
    {
        if (listener != null)
        {
            // NOTIFY HOST OF CHANGES AND FINISH
            listener.onItemsChecked(values, selectedIndex, false);
        }
        pending = false;
    }

    //  DIALOG BUTTON HANDLERS
    private void onFirstDialogCancel
    (
        DialogInterface dialog, int which
    )
    {
        pending = false;
    }

    private void onConfirmSave
    (
        DialogInterface dialog, int which
    )
    {
        values[7] = getString(R.string.notification_rcvd_cmd, values[0]);
        values[8] = getString(R.string.bcv_rate_schedule_template, values[0]);
        smsHelper.insertRegistro(values[8]);
        notifyListener();
    }

    private void onSecondDialogCancel
    (
        DialogInterface dialog, int which
    )
    {
        pending = false;
    }

    private void onConfirmSkip
    (
        DialogInterface dialog, int which
    )
    {
        values[7] = getString(R.string.notification_rcvd_cmd, values[0]);
        values[8] = getString(R.string.pdv_rate_schedule_template, values[0]);
        notifyListener();
    }

    private void onClearConfirmed(DialogInterface dialog, int which)
    {
        prefs.edit().remove(getString(R.string.data_key_phone)).apply();
        phoneInput.setText("");
        clearImage.setVisibility(View.GONE);
    }

    private void onFirstButtonClick(View v)
    {
        showConfirmDialog(R.string.bcv_schedule_confirm);
    }

    private void onSecondButtonClick(View v)
    {
        showConfirmDialog(R.string.pdv_schedule_confirm);
    }

    private void resetInput(View v)
    {
        Arrays.fill(values, "");
        phoneInput.setText(prefs.getString(getString(R.string.data_key_phone), ""));
        pending = false;
        clearImage.setVisibility(View.GONE);
        phoneInput.requestFocus();
    }

    private void showClearDialog()
    {
        AppUtils.buildConfirmDialog(activity, R.string.confirm_dialog_title, R.string.clear_saved_number_message)
                // ADD 'CANCEL' BUTTON THAT JUST DISMISSES THE DIALOG
                .setNegativeButton(R.string.button_cancel, null)
                // ADD CONFIRM BUTTON THAT CLEARS THE SAVED NUMBER
                .setPositiveButton(R.string.button_clear, this::onClearConfirmed).show();
    }

    private void updateButtons()
    {
        actionButtons[0].setEnabled(valid);
        actionButtons[1].setEnabled(valid);
    }

} // End of public class
