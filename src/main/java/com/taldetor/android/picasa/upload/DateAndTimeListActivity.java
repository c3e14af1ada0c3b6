package com.taldetor.android.picasa.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.android.picasa.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lists the present date and time written a few ways; the one picked is handed back as "text"
 * with RESULT_OK.
 */
public class DateAndTimeListActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_date_text);
		setContentView(R.layout.picasa_select_date_text);
		Date now = new Date();
		String[] texts = { DateFormat.getDateInstance(DateFormat.LONG).format(now),
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(now),
				DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
				new SimpleDateFormat("EEEE").format(now) };
		ListView list = (ListView) findViewById(R.id.dateListId);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("text", (String) parent.getItemAtPosition(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
