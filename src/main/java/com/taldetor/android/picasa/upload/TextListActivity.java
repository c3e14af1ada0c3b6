package com.taldetor.android.picasa.upload;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Base of the phrase pickers: shows their texts in a list; the one picked is handed back as
 * "text" with RESULT_OK.
 */
abstract class TextListActivity extends Activity {

	/**
	 * Call after setContentView, with the id of a ListView in that layout. The texts are shown in
	 * the order given.
	 */
	protected void showTexts(int listId, List<String> texts) {
		ListView list = (ListView) findViewById(listId);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The row's own text goes back, so callers get exactly what was shown. A second
				// tap after finish is not expected.
				intent.putExtra("text", (String) parent.getItemAtPosition(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
