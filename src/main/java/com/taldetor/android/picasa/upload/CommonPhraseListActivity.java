package com.taldetor.android.picasa.upload;

import android.os.Bundle;

import com.taldetor.android.picasa.R;

import java.util.Arrays;

/**
 * Lists common phrases; the one picked is handed back as "text" with RESULT_OK.
 */
public class CommonPhraseListActivity extends TextListActivity {

	/**
	 * The list shows these in this order, and the picked one goes back word for word as "text".
	 */
	private static final String[] PHRASES = { "Look what I coloured!", "Having fun!", "Happy birthday!",
			"Thinking of you.", "Greetings from me!", "Have a nice day!" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_common_phrase);
		setContentView(R.layout.picasa_select_common_phrase);
		// The list is looked up by id, so the layout must already be set.
		showTexts(R.id.phrasesListId, Arrays.asList(PHRASES));
	}
}
