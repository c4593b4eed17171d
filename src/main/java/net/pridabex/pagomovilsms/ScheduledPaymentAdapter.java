package net.pridabex.pagomovilsms;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class ScheduledPaymentAdapter extends BaseAdapter {
	private final List payments;
	private final Context context;
	private final LayoutInflater inflater;
	
	//constructor to instantiate payments and context objects
	ScheduledPaymentAdapter(Context context, List payments) {
		this.context = context;
		this.payments = payments;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private String translateFrequency(String userInt) {
		String[] searchArray, matchArray;
		searchArray = context.getResources().getStringArray(R.array.frequency_values);
		matchArray = context.getResources().getStringArray(R.array.frequency_list);
		for (int i = 0; i < searchArray.length; i++) { // look up the label of the selected value
			if (searchArray[i].equals(userInt)) { // compare with enumerated user interval
				return matchArray[i];
			}
		}
		return "Desconocido";
	}
	
	// function to parse the weekday string into a printed phrase
	private String formatWeekdays(String numericWeekdays) {
		String weekDayList = "";
		int remaining = numericWeekdays.length();
		// translate "0" (Sunday)
		if (numericWeekdays.contains("0")) {
			weekDayList += "Do";
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "1" (Monday)
		if (numericWeekdays.contains("1")) {
			weekDayList = String.format("%sLu", weekDayList);
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "2" (Tuesday)
		if (numericWeekdays.contains("2")) {
			weekDayList = String.format("%sMa", weekDayList);
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "3" (Wednesday)
		if (numericWeekdays.contains("3")) {
			weekDayList = String.format("%sMi", weekDayList);
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "4" (Thursday)
		if (numericWeekdays.contains("4")) {
			weekDayList = String.format("%sJu", weekDayList);
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "5" (Friday)
		if (numericWeekdays.contains("5")) {
			weekDayList = String.format("%sVi", weekDayList);
			remaining--; // one fewer entry left
			if (remaining > 0) { // make check if its not last entry for commas
				weekDayList = String.format("%s, ", weekDayList);
			}
		}
		// translate "6" (Saturday)
		if (numericWeekdays.contains("6")) {
			weekDayList = String.format("%sS\u00e1", weekDayList);
		}
		// replace the last comma separator with " y "
		weekDayList = new StringBuilder(
			new StringBuilder(weekDayList).reverse()
				.toString().replaceFirst(" ,",
				" y ")).reverse()
			.toString();
		return weekDayList;
	}
	
	//bind the data to view elements for a particular position
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		RechargeOffer item;
		String adjustDate;
		TextView summary, free, detail, amount, dayLimit, weekDays, time, nextRun;
		view = inflater.inflate(R.layout.list_pagomovil, null); // null root ok to return view
		// get current data item
		item = getItem(i);
		// get the views to bind
		summary = view.findViewById(R.id.freq_text);
		free = view.findViewById(R.id.status_text);
		detail = view.findViewById(R.id.offer_detail);
		amount = view.findViewById(R.id.amount_text);
		dayLimit = view.findViewById(R.id.days_num);
		weekDays = view.findViewById(R.id.else_text);
		time = view.findViewById(R.id.expires_text);
		nextRun = view.findViewById(R.id.giftcard_number);
		summary.setText(translateFrequency(item.getSummary()));
		free.setText(item.isFree()? "Activo" : "No activo");
		if (!item.isFree()) {
			free.setTextColor(Color.parseColor("#f44336"));
		}
		detail.setText(item.getDetail());
		amount.setText((item.getPrice() == 0d)? "Monto de la deuda" : String.format("Bs %s", AppUtils.formatDecimalFr(item.getPrice(), 2, true)));
		if (item.isActive()) {
			dayLimit.setText(context.getString(R.string.date_before, Integer.toString(item.getDayLimit())));
			weekDays.setVisibility(View.GONE);
		}
		else {
			weekDays.setText(context.getString(R.string.switch_dates, formatWeekdays(item.getWeekDays())));
			dayLimit.setVisibility(View.GONE);
		}
		time.setText(context.getString(R.string.title_info, AppUtils.formatTimeStringTo12h(item.getTitle())));
		// get the next recurrence date according to available parameters
		adjustDate = item.isActive()? AppUtils.computeNextDeadline(item.getDayLimit(), item.getTitle()) :
			AppUtils.getNextScheduledDate(item.getWeekDays(), item.getTitle());
		// show the next run only when the item is active
		if (item.isFree()) {
			nextRun.setText(String.format("Pr\u00f3xima ejecuci\u00f3n: %s", adjustDate));
		}
		else {
			nextRun.setVisibility(View.GONE);
		}
		return view; // return the view to be displayed
	}
	
	//return the data item at the specified position
	@Override
	public RechargeOffer getItem(int index) {
		return (RechargeOffer)payments.get(index);
	}
	
	//return the id of the data item at the specified position
	@Override
	public long getItemId(int index) {
		RechargeOffer payment = getItem(index);
		return payment.getId();
	}
	
	//get the count of payments
	@Override
	public int getCount() {
		return payments.size();
	}
}
