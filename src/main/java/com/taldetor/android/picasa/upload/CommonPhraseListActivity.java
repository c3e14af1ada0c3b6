package com.taldetor.android.picasa.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.android.picasa.R;

/**
 * Lists common phrases; the one picked is handed back as "text" with RESULT_OK.
 */
public class CommonPhraseListActivity extends Activity {

	private static final String[] PHRASES = { "Look what I coloured!", "Having fun!", "Happy birthday!",
			"Thinking of you.", "Greetings from me!", "Have a nice day!" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_common_phrase);
		setContentView(R.layout.picasa_select_common_phrase);
		ListView list = (ListView) findViewById(R.id.phrasesListId);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, PHRASES));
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
