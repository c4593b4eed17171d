/*
 * Shows a grid of providers parsed from a JSON array passed in the fragment arguments, and reports
 * the user's choices to the hosting activity through PagoCallback. onCreate reads the arguments,
 * the shared preferences and the night-mode flag. onCreateView then finds the grid and calls
 * loadBanks, so nightMode and prefs must already be set when the grid is filled. Each JSON entry
 * becomes an SmsRecord2 whose icon comes from bankNameToResId, and tapping an item either forwards
 * its name to the host or shows a toast. The instructions, profile and support buttons start
 * activities through the registered ActivityLauncher, and a profile result reloads the grid before
 * it notifies the host.
 */
package net.pridabex.pagomovilsms;

import app.host.PagoCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class BankGridFragment extends Fragment {

    /**
     * Created as a field initializer, so registration happens when the fragment is constructed,
     * before any lifecycle callback runs.
     */
    private final ActivityLauncher launcher = ActivityLauncher.register(this);
    private FragmentActivity activity;
    private GridView gridView;
    private ProviderAdapter adapter;
    /**
     * Read from the arguments; its negation is sent as the same extra to every activity this
     * fragment launches.
     */
    private boolean firstRun;
    private SharedPreferences prefs;
    /**
     * Set in onAttach and cleared in onDetach; every use checks for null, so clicks or results
     * that arrive after detach do nothing.
     */
    private PagoCallback callbacks;
    /**
     * Stays null when the fragment has no arguments, and loadBanks then shows an empty grid.
     */
    private String banksJson;
    private boolean nightMode;

    private void onSkipClick(View view) {
        if (callbacks != null) {
            callbacks.onToggle(false);
        }
    }

    /**
     * Several names of one provider share one icon, and some providers pick between a pair of ids
     * by nightMode: "patria" returns the first id of its pair when nightMode is true and the
     * second otherwise. The name comes from JSONObject.getString, which throws on a missing key
     * instead of returning null, so the switch is never given null.
     */
    private int bankNameToResId(String bankName) {
        switch (bankName) {
            case "digitel":
            case "digitelPospago":
            case "digitelFijo":
            case "digitelFijoPospago":
                return 2131689507;

            case "patria":
                return nightMode ? 2131689501 : 2131689500;

            case "cantvHablaYa":
            case "cantvPospago":
            case "cantvSatelital":
                return 2131689505;

            case "billeteraMovil":
                return 2131689504;

            case "movistar":
            case "movistarPospago":
            case "movistarFijoPospago":
            case "movistarFijo":
                return 2131689524;

            case "movilnet":
            case "movilnetPospago":
                return 2131689523;

            case "inter":
            case "interPospago":
                return 2131689522;

            case "netuno":
                return 2131689526;

            case "movistarTv":
            case "movistarTvPospago":
                return 2131689525;

            case "simpleTv":
                return 2131689528;

            case "tuRifa":
                return 2131689529;

            case "hidrocapital":
                return 2131689511;

            case "hidroamazonas":
                return nightMode ? 2131689509 : 2131689508;

            case "hidroandes":
                return 2131689510;

            case "hidrocaribe":
                return nightMode ? 2131689513 : 2131689512;

            case "hidrocentro":
                return nightMode ? 2131689515 : 2131689514;

            case "hidrofalcon":
                return 2131689516;

            case "hidrolago":
                return 2131689517;

            case "hidrollanos":
                return 2131689518;

            case "hidrosuroeste":
                return nightMode ? 2131689521 : 2131689520;

            case "hidropaez":
                return 2131689519;

            case "corpoelec":
                return 2131689506;

            case "aguasdeyaracuy":
                return 2131689503;

            case "aguasdemonagas":
                return 2131689502;
        }

        // Any name not listed above falls through to this id, which onBankItemClick treats as a
        // provider without a known logo.
        return 2131689527;
    }

    /**
     * Rebuilds the adapter from banksJson on every call, so the reload in handleProfileResult
     * reparses the same arguments. A JSONException ends parsing early, but the grid still shows
     * the entries added before the failure.
     */
    private void loadBanks() {
        final List<SmsRecord2> list = new ArrayList<>();
        int nc;
        if (banksJson != null) {
            try {
                JSONArray sa = new JSONArray(banksJson);
                // The column count chosen by the user, defaulting to 2, decides which JSON field
                // supplies each item's label: one key is used when there is more than one column,
                // another for a single column.
                nc = prefs.getInt(getString(2131887528), 2);
                int k = 0;
                for (int i = 0; i < sa.length(); i++) {
                    JSONObject jo = sa.getJSONObject(i);
                    // k always equals i, so each record's index matches its position in the array.
                    // The name is read twice: once as the record's name and once to look up its
                    // icon. The last argument is true only when the integer field is exactly 1, so
                    // 0 or 2 both give false.
                    list.add(new SmsRecord2(k++, jo.getString(getString(2131887728)),
                            bankNameToResId(jo.getString(getString(2131887728))),
                            jo.getString(getString(nc > 1 ? 2131887487 : 2131887601)),
                            jo.getInt(getString(2131887375)) == 1));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter = new ProviderAdapter(activity, list);
        // Read again outside the try block so the column count is still applied when banksJson is
        // null or parsing fails.
        nc = prefs.getInt(getString(2131887528), 2);
        gridView.setNumColumns(nc);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) ->
                onBankItemClick(parent, view, position, id));
    }

    /**
     * Unlike the other two launchers, this one routes the returned result to handleProfileResult.
     */
    private void openProfile() {
        Intent intent = new Intent(activity, PdsPerfilActivity.class);
        intent.putExtra(getString(2131887385), !firstRun);
        launcher.launch(intent, result ->
                handleProfileResult(result));
    }

    private void openSupport() {
        Intent intent = new Intent(activity, AtencionAlUsuarioActivity.class);
        intent.putExtra(getString(2131887385), !firstRun);
        launcher.launch(intent);
    }

    /**
     * Passes resource ids as int extras for the started activity to resolve, plus one boolean
     * preference that defaults to true.
     */
    private void openInstructions() {
        Intent intent = new Intent(activity, InstruccionesActivity.class);
        intent.putExtra(getString(2131887385), !firstRun);
        intent.putExtra(getString(2131887548),
                2131886999);
        intent.putExtra(getString(2131887736),
                2131951690);
        intent.putExtra(getString(2131887473),
                2131099747);
        intent.putExtra(getString(2131887738),
                2131887774);
        intent.putExtra(getString(2131887776), prefs.getBoolean(getString(2131887774),
                true));
        launcher.launch(intent);
    }

    private void onInstructionsClick(View view) {
        openInstructions();
    }

    private void onProfileClick(View view) {
        openProfile();
    }

    private void onSupportClick(View view) {
        openSupport();
    }

    private void onBankSelected(String bankName) {
        if (callbacks != null) {
            callbacks.onError(bankName);
        }
    }

    /**
     * The icon id stored in the record, read through getAttempts, is compared with the fallback id
     * from bankNameToResId. A known provider that is not marked sent shows one toast, and a
     * provider without a logo shows another. Only a known provider that is marked sent passes its
     * recipient name to onBankSelected.
     */
    private void onBankItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // the default icon marks a provider without a known logo
        if (adapter.getItem(pos).getAttempts() != 2131689527) {
            if (adapter.getItem(pos).isSent()) {
                onBankSelected(adapter.getItem(pos).getRecipient());
            } else {
                Toast.makeText(activity, 2131888017, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, 2131887906, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleProfileResult(ActivityResult result) {
        // The grid is reloaded before the host is checked, so it refreshes even when no callback
        // is attached.
        loadBanks();
        if (callbacks != null) {
            // Cancelled results and results without data only reload the grid. An OK result whose
            // boolean extra is true hands two string extras to onResult, and any other OK result
            // asks the host to log out.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                if (result.getData().getBooleanExtra(getString(2131887377), false)) {
                    callbacks.onResult(result.getData().getStringExtra(getString(2131887601)),
                            result.getData().getStringExtra(getString(R.string.phone_key_intent)));
                } else {
                    callbacks.onLogoutRequested();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails at once when the host does not implement PagoCallback, rather than failing later
        // on the first callback.
        if (!(context instanceof PagoCallback))
            throw new RuntimeException(getString(2131886777, context.toString()));

        this.callbacks = (PagoCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        setHasOptionsMenu(true);

        prefs = activity.getSharedPreferences(getString(2131888068), Context.MODE_PRIVATE);

        if (getArguments() != null) {
            firstRun = getArguments().getBoolean(getString(2131887585));
            banksJson = getArguments().getString(getString(2131887551));
        }

        // The Crashlytics user id comes from preferences, with a string resource as the fallback
        // when nothing is stored.
        FirebaseCrashlytics.getInstance().setUserId(
                prefs.getString(getString(2131887459),
                        getString(2131886238)));

        // Only the night bits of uiMode are kept, and nightMode is true only for
        // UI_MODE_NIGHT_YES. It is read once here for bankNameToResId to use.
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        nightMode = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(2131493060, container, false);

        gridView = view.findViewById(R.id.gridView);

        view.findViewById(R.id.instructionsButton).setOnClickListener(this::onInstructionsClick);
        view.findViewById(R.id.profileButton).setOnClickListener(this::onProfileClick);
        view.findViewById(R.id.assistanceButton).setOnClickListener(this::onSupportClick);
        view.findViewById(R.id.skipButton).setOnClickListener(this::onSkipClick);

        // Runs after gridView is found, because loadBanks sets the grid's columns, adapter and
        // click listener.
        loadBanks();
        return view;
    }
}
