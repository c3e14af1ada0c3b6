package com.taldetor.android.picasa.upload;

import android.os.Bundle;

import com.taldetor.android.picasa.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Lists the present date and time written a few ways; the one picked is handed back as "text"
 * with RESULT_OK.
 */
public class DateAndTimeListActivity extends TextListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_date_text);
		setContentView(R.layout.picasa_select_date_text);
		// One Date serves all four texts, so they describe the same instant.
		Date now = new Date();
		// The first three follow the device locale. "EEEE" is the full weekday name in the default
		// locale, such as "Monday" in English.
		String[] texts = { DateFormat.getDateInstance(DateFormat.LONG).format(now),
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now),
				DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
				new SimpleDateFormat("EEEE").format(now) };
		showTexts(R.id.dateListId, Arrays.asList(texts));
	}
}
