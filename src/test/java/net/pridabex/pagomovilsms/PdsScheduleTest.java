/*
 * Robolectric tests of scheduled payments in the PDS area. Each test registers and logs in a user,
 * opens the list through the action_faq menu item, and drives PdsProgramacionActivity forms.
 * Schedules are created with newSchedule, opened with reopen, edited, and deleted by long press or
 * from the form. The tests check the requests recorded by host.server, the rows the list's adapter
 * builds and the fields a reopened form shows. Robolectric returns no activity results by itself,
 * so each form's result is handed to pds with receiveResult, which makes the list reload.
 */
package net.pridabex.pagomovilsms;

import static net.pridabex.pagomovilsms.MainHost.message;
import static net.pridabex.pagomovilsms.PdsHost.await;
import static net.pridabex.pagomovilsms.PdsHost.click;
import static net.pridabex.pagomovilsms.PdsHost.dialog;
import static net.pridabex.pagomovilsms.PdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scheduled payments (P-7…P-10), from the PDS menu's "Pagos programados". */
@RunWith(RobolectricTestRunner.class)
public class PdsScheduleTest {
    private PdsHost host;
    private PdsActivity pds;

    @Before
    public void setUp() throws Exception {
        host = new PdsHost();
        host.register("12345678", "secreta1");
        pds = host.pds(host.login("12345678", "secreta1"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Opens the list and waits until its adapter holds exactly rows entries. The list fills only
     * after the server answers, so reading it earlier would see no adapter or a stale count.
     */
    private ListView openList(int rows) {
        shadowOf(pds).clickMenuItem(R.id.action_faq);
        idle();
        ListView list = pds.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void theListShowsTheUsersSchedulesAndALongPressDeletesOne() throws Exception {
        // Seeds one schedule on the server before the list is opened, so it arrives in the first
        // load.
        host.schedule("movistar", "04141234567", 10);
        ListView list = openList(1);
        // The list request carries the logged-in user's code as cedula.
        assertEquals("12345678", host.server.last("programaciones").get("cedula"));
        assertEquals(View.GONE, pds.findViewById(R.id.empty).getVisibility());

        // The long-press listener is called directly with a null view; the confirmation dialog
        // that follows must be accepted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> list.getAdapter().getCount() == 0);
        // Exactly one delete request reached the server, and the empty view replaced the list.
        assertEquals(1, host.server.received("eliminarProgramacion").size());
        assertEquals(View.VISIBLE, pds.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void deletingAScheduleAlreadyDeletedShowsTheServersMessage() throws Exception {
        host.schedule("movistar", "04141234567", 10);
        ListView list = openList(1);
        // Both forms load the same schedule before either deletes, so the second holds a schedule
        // that no longer exists on the server.
        PdsProgramacionActivity first = reopen(list, 0), second = reopen(list, 0);
        first.findViewById(R.id.pds_detail_delete).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A successful delete finishes the form.
        await(first::isFinishing);
        second.findViewById(R.id.pds_detail_delete).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The second delete fails on the server, and its message is shown as the dialog text.
        await(() -> "Programación desconocida.".equals(message(dialog())));
    }

    private static void pickInGrid(AlertDialog d, int position) {
        GridView grid = d.findViewById(R.id.grid_content);
        // Uses the position as the item id too, then idles so the click's handler runs.
        grid.performItemClick(null, position, position);
        idle();
    }

    /** A new schedule filled in the form: the type at that position, its days as given, 08:00, Movistar, the second amount. */
    private Map<String, String> newSchedule(int type, java.util.function.Consumer<PdsProgramacionActivity> days, int rows) {
        // The fab opens an empty form for result; its intent is kept for receiveResult below.
        pds.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(pds).getNextStartedActivityForResult().intent;
        PdsProgramacionActivity form = Robolectric.buildActivity(PdsProgramacionActivity.class, intent).setup().get();

        form.findViewById(R.id.pds_detail_type).performClick();
        // Position 0 of the type list is "Una vez al mes" and position 1 is "Recurrente", as the
        // reopen checks show.
        dialog().getListView().performItemClick(null, type, type);
        idle();
        days.accept(form);
        form.findViewById(R.id.pds_detail_date).performClick();
        pickInGrid(dialog(), 1); // 08:00
        form.findViewById(R.id.pds_detail_source).performClick();
        ListView sources = dialog().getListView();
        // Looks Movistar up by its label, so a change in the list's order does not break the test.
        int movistar = -1;
        for (int i = 0; i < sources.getAdapter().getCount(); i++)
            if (sources.getAdapter().getItem(i).toString().equals("Movistar")) movistar = i;
        sources.performItemClick(null, movistar, movistar);
        idle();
        ((TextView) form.findViewById(R.id.pds_detail_description)).setText("04141234567");
        form.findViewById(R.id.pds_detail_amount).performClick();
        // The second amount step is 10,00, as the confirmation message shows.
        dialog().getListView().performItemClick(null, 1, 1); // the second step
        idle();
        // Submit must already be enabled, which shows every required field was filled.
        assertTrue(form.findViewById(R.id.pds_detail_submit).isEnabled());
        form.findViewById(R.id.pds_detail_submit).performClick();
        // The amount uses a decimal comma: 10,00.
        assertEquals("¿Programar el pago de Movistar?\nNúmero de teléfono: 04141234567\nMonto: 10,00", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).contains("Pago programado"));
        Map<String, String> sent = host.server.last("programacion");
        assertEquals("Sí", sent.get("activo"));
        assertEquals("movistar", sent.get("servicio"));
        assertEquals("04141234567", sent.get("observacion"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Returning RESULT_OK makes the PDS area reload, so the wait ends when the list reaches
        // the expected row count.
        shadowOf(pds).receiveResult(intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        ListView list = pds.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == rows);
        return sent;
    }

    /** The form a tap on the list's row opens, loaded with that schedule. */
    private PdsProgramacionActivity reopen(ListView list, int position) {
        // Tapping a row starts the form for result with that schedule. idle lets the form finish
        // loading it before the test reads its fields.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(pds).getNextStartedActivityForResult().intent;
        PdsProgramacionActivity form = Robolectric.buildActivity(PdsProgramacionActivity.class, intent).setup().get();
        idle();
        return form;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aDayCountAndAWeekdayScheduleAreListedAndReopenAsSaved() throws Exception {
        ListView list = openList(0);
        // Grid positions are zero-based, so position 13 is day 14.
        Map<String, String> sent = newSchedule(0, form -> { // once a month, on day n
            form.findViewById(R.id.pds_detail_days).performClick();
            pickInGrid(dialog(), 13); // day 14
        }, 1);
        // A monthly schedule is sent with tipo "Sí" and the day count in dias.
        assertEquals("Sí", sent.get("tipo"));
        assertEquals("14", sent.get("dias"));
        sent = newSchedule(1, form -> { // recurrent, on weekdays
            form.findViewById(R.id.pds_detail_day_1).performClick();
            form.findViewById(R.id.pds_detail_day_3).performClick();
        }, 2);
        // A weekday schedule is sent with tipo "No" and the ticked days in dia_fijo; here day_1
        // and day_3 give "13".
        assertEquals("No", sent.get("tipo"));
        assertEquals("13", sent.get("dia_fijo"));

        // Passing a null convertView makes the adapter build each row fresh.
        View dayCount = list.getAdapter().getView(0, null, list), weekdays = list.getAdapter().getView(1, null, list);
        assertEquals("Hasta el día 14", text(dayCount, R.id.days_num));
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
        date.setLenient(false); // the next run is a real date, December's rolling over into January
        // The prefix "Próxima ejecución: " has 19 characters, and a dd/MM/yyyy date adds 10, so
        // the date ends at index 29.
        Date next = date.parse(text(dayCount, R.id.giftcard_number).substring("Próxima ejecución: ".length(), 29));
        // Formatting today and parsing it back drops the time, so a next run dated today still
        // passes.
        assertFalse(next.before(date.parse(date.format(new Date()))));
        // Monthly rows hide else_text, and weekday rows hide days_num.
        assertEquals(View.GONE, dayCount.findViewById(R.id.else_text).getVisibility());
        assertEquals("Días: Lu y Mi", text(weekdays, R.id.else_text));
        assertEquals(View.GONE, weekdays.findViewById(R.id.days_num).getVisibility());

        PdsProgramacionActivity form = reopen(list, 0);
        assertEquals("Una vez al mes", text(form.getWindow().getDecorView(), R.id.pds_detail_type));
        assertEquals("El día 14 de cada mes", text(form.getWindow().getDecorView(), R.id.pds_detail_days));
        // The weekday toggles are not shown for a monthly schedule.
        assertFalse(form.findViewById(R.id.pds_detail_day_0).isShown());
        form = reopen(list, 1);
        assertEquals("Recurrente", text(form.getWindow().getDecorView(), R.id.pds_detail_type));
        // Of the seven toggles, only day_1 and day_3 are checked, matching "Lu y Mi".
        for (int day = 0; day < 7; day++)
            assertEquals(day == 1 || day == 3, ((android.widget.CheckedTextView) form.findViewById(
                    new int[] {R.id.pds_detail_day_0, R.id.pds_detail_day_1, R.id.pds_detail_day_2, R.id.pds_detail_day_3,
                            R.id.pds_detail_day_4, R.id.pds_detail_day_5, R.id.pds_detail_day_6}[day])).isChecked());
    }

    @Test
    public void editingAScheduleSendsItsIdWithTheNewData() throws Exception {
        host.schedule("movistar", "04141234567", 10);
        ListView list = openList(1);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(pds).getNextStartedActivityForResult().intent;
        PdsProgramacionActivity form = Robolectric.buildActivity(PdsProgramacionActivity.class, intent).setup().get();
        idle();

        // For the seeded 10,00 amount, the helper text shows a total of 10,30.
        assertEquals("Total a pagar: Bs. 10,30", ((com.google.android.material.textfield.TextInputLayout)
                form.findViewById(R.id.pds_detail_amount_card)).getHelperText().toString());
        ((TextView) form.findViewById(R.id.pds_detail_description)).setText("04241112233");
        // Only the description changes; submit then asks before updating.
        form.findViewById(R.id.pds_detail_submit).performClick();
        assertEquals("¿Actualizar el pago programado de Movistar?\nNúmero de teléfono: 04241112233\nMonto: 10,00", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).contains("actualizada"));
        Map<String, String> sent = host.server.last("actualizarProgramacion");
        assertEquals("04241112233", sent.get("observacion"));
        assertEquals("Sí", sent.get("tipo")); // still every 7 days
        assertEquals("7", sent.get("dias"));
        // A non-empty id is what marks this request as an edit of the seeded schedule rather than
        // a new one.
        assertTrue(sent.get("id").length() > 0);
    }
}
