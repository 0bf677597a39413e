/*
 * Support form with a category spinner, an email field and a content field. A submit tap runs
 * validation, which gathers one message per missing field and shows them together in one alert.
 * Only when nothing is missing does doSubmit build a Ticket and send it through the platform
 * connection, with the indicator running until the callback. On success the form is cleared; on
 * failure the entries stay and an error dialog is shown.
 */
package com.fenvimex.platform.core.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvimex.platform.FenvimexPlatform;
import com.fenvimex.platform.R;
import com.fenvimex.platform.api.NPConnection;
import com.fenvimex.platform.api.Ticket;
import com.fenvimex.platform.config.NPConst;
import com.fenvimex.platform.core.IndicatorAdapter;
import com.fenvimex.platform.core.dialog.NPDialog;

import java.util.LinkedList;
import java.util.List;

public class DashboardSupportView extends DashboardContentView {
	public DashboardSupportView(DashboardActivity dashboard, IndicatorAdapter indicatorAdapter) {
		// Content id 2 is the id the root menu reports for its support button.
		super(dashboard, 2, indicatorAdapter);
		initialize();
	}
	
	private void initialize() {
		setupLayout();
		
		// set view
		Button btn = (Button)this.findViewById(R.id.nbpf_btn_submit);
		btn.setOnClickListener(mOnClickListener);
		
		// Spinner
		Spinner spinner = (Spinner)this.findViewById(R.id.nbpf_spn_category);
		// The spinner shows the entries array, while doSubmit uses the selected position to index
		// the values array. The two arrays must stay the same length and in the same order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.nbpf_str_support_category_entries, R.layout.nbpf_spinner_item);
		adapter.setDropDownViewResource(R.layout.nbpf_spinner_drop_down_item);
		spinner.setAdapter(adapter);
	}
	
	private void setupLayout() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.nbpf_dashboard_support, null);
		this.addContentView(view, null, null, true, false);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// View action
			if (id == R.id.nbpf_btn_submit) {
				if (validation()) {
					doSubmit();
				}
			}
		}
	};

	private boolean validation() {
		boolean result = false;
		
		// Category
		Spinner spinner = (Spinner)this.findViewById(R.id.nbpf_spn_category);
		int category = spinner.getSelectedItemPosition();
		
		// Email
		EditText emailEdit = (EditText)this.findViewById(R.id.nbpf_edt_email);
		String email = emailEdit.getText().toString();
		
		// Content
		EditText contentEdit = (EditText)this.findViewById(R.id.nbpf_edt_content);
		String description = contentEdit.getText().toString();
		
		Context context = this.getContext();
		List<String> errorMessages = new LinkedList<String>();

		// Position 0 counts as no category chosen, so the first entry is a placeholder and is
		// never submitted.
		if (category == 0) {
			errorMessages.add(context.getString(R.string.nbpf_str_support_input_error, context.getString(R.string.nbpf_str_support_category)));
		}
		
		// Only emptiness is checked; any non-empty text passes.
		if (email == null || email.isEmpty()) {
			errorMessages.add(context.getString(R.string.nbpf_str_support_input_error, context.getString(R.string.nbpf_str_support_email)));
		}
		
		if (description == null || description.isEmpty()) {
			errorMessages.add(context.getString(R.string.nbpf_str_support_input_error, context.getString(R.string.nbpf_str_support_content)));
		}
		
		// Messages are joined with newlines. A missing category and a missing email, for example,
		// give a two-line message in one dialog.
		if (errorMessages.size() > 0) {
			String message = null;
			for (String msg : errorMessages) {
				if (message == null) {
					message = msg;
				} else {
					message = message + "\n" + msg;
				}
			}
			showErrorDialog(message);
		} else {
			result = true;
		}
		
		return result;
	}
	
	private void showErrorDialog(String message) {
		Context context = this.getContext();
		String title = context.getString(R.string.nbpf_str_error_title);
		NPDialog.showAlertDialog(context, title, message, null);
	}
	
	private void doSubmit() {
		// The indicator is stopped first thing in the callback, whatever the result.
		mIndicatorAdapter.startIndicator();
		Ticket ticket = new Ticket();
		
		// Category
		Spinner spinner = (Spinner)this.findViewById(R.id.nbpf_spn_category);
		String[] values = this.getResources().getStringArray(R.array.nbpf_str_support_category_values);
		// Maps the spinner position to the matching submission value.
		ticket.category = values[spinner.getSelectedItemPosition()];
		
		// Email
		EditText emailEdit = (EditText)this.findViewById(R.id.nbpf_edt_email);
		ticket.email = emailEdit.getText().toString();
		
		// Content
		EditText contentEdit = (EditText)this.findViewById(R.id.nbpf_edt_content);
		ticket.description = contentEdit.getText().toString();

		// Send Support Ticket 
		NPConnection connection = FenvimexPlatform.getConnection();
		connection.sendSupportTicket(ticket, new NPConnection.OnSendRequestListener() {
			@Override
			public void onRequestCompleted(NPConnection.ConnectionResult result) {
				mIndicatorAdapter.stopIndicator();
				
				Context context = getContext();
					
				if (result.resultCode == NPConst.RESULT_OK) {
					String title = context.getString(R.string.nbpf_str_support_title);
					String message = context.getString(R.string.nbpf_str_support_success);
					NPDialog.showAlertDialog(context, title, message, null);
					
					Spinner spinner = (Spinner)findViewById(R.id.nbpf_spn_category);
					// Back to the placeholder category, so a second submit must choose one again.
					spinner.setSelection(0);
										
					EditText emailEdit = (EditText)findViewById(R.id.nbpf_edt_email);
					emailEdit.setText("");

					EditText contentEdit = (EditText)findViewById(R.id.nbpf_edt_content);
					contentEdit.setText("");
				} else {
					// On failure the fields keep their contents so the user can resend.
					String message = context.getString(R.string.nbpf_str_support_failure);
					showErrorDialog(message);
				}
			}
		});
	}
}
