/*
 * Fills the name and number fields and one radio button from the intent extras. Done then
 * validates the input and writes the change. All of the view wiring happens inside the null check
 * on the extras, so when there are no extras the fields stay empty and the buttons have no
 * listeners. The original number from the extras is the identifier passed to updateBlacklist and
 * deleteBlacklist.
 */
package com.talleno.IgnoreCallPro;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talleno.IgnoreCallPro.utils.DbUtils;

/**
 * Edits one blacklist entry passed in through the name, number and mode extras, and saves it with
 * DbUtils.updateBlacklist, or replaces it when the number was changed.
 */
public class EditActivity extends Activity {
	private String name;
	private String number;
	private int mode;
	private EditText nameText;
	private EditText numberText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			name = bundle.getString("name");
			number = bundle.getString("number");
			mode = bundle.getInt("mode");
			
			nameText = (EditText) findViewById(R.id.name_edit);
			numberText = (EditText) findViewById(R.id.number_edit);

			nameText.setText(name);
			numberText.setText(number);

			RadioButton radioButton;
			// radio1 stands for BLOCK_MODE_BOTH and radio2 for BLOCK_MODE_CALL, and any other mode
			// value selects radio3.
			if (mode == Constants.BLOCK_MODE_BOTH) {
				radioButton  = (RadioButton)findViewById(R.id.radio1);
			} else if (mode == Constants.BLOCK_MODE_CALL) {
				radioButton  = (RadioButton)findViewById(R.id.radio2);
			} else {
				radioButton  = (RadioButton)findViewById(R.id.radio3);
			}
			radioButton.setChecked(true);

			Button doneButton = (Button)findViewById(R.id.edit_done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addItem();
				}
			});

			Button cancelButton = (Button)findViewById(R.id.edit_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Trims both fields and uses the number as the name when the name is blank. For example, name
	 * "  " and number " 555 " save as "555" and "555". An empty number only shows a toast and
	 * keeps the activity open.
	 */
	private void addItem() {
		String newName = nameText.getText().toString().trim();
		String newNumber = numberText.getText().toString().trim();
		if (newName.length() == 0) {
			newName = newNumber;
		}
	
		if (newNumber.length() == 0) {
			Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_LONG).show();
		} else {
			int newMode = Constants.BLOCK_MODE_BOTH;
			
			// Reverses the mapping from onCreate. If neither radio1 nor radio2 is checked, the
			// mode becomes BLOCK_MODE_SMS.
			RadioButton radioButton1 = (RadioButton)findViewById(R.id.radio1);		
			if (radioButton1.isChecked()) {
				newMode = Constants.BLOCK_MODE_BOTH;
			} else {
				RadioButton radioButton2 = (RadioButton)findViewById(R.id.radio2);
				if (radioButton2.isChecked()) {
					newMode = Constants.BLOCK_MODE_CALL;
				} else {
					newMode = Constants.BLOCK_MODE_SMS;
				}
			}

			// The new number is compared with the original extra. When it is unchanged, the row is
			// updated by that number. When it changed, the old row is deleted and a new row is
			// inserted under the new number.
			if (newNumber.equals(number)) {
				DbUtils.updateBlacklist(this, number, newName, newMode);
			} else {
				DbUtils.deleteBlacklist(this, number);
				DbUtils.insertBlacklist(this, newNumber, newName, newMode);
			}
			finish();
		}
	}
}
