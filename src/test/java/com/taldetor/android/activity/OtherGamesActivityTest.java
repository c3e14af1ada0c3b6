/*
 * Opens OtherGamesActivity the way the promo screen does and waits for its list to fill from the
 * server's configuration. It then taps a category and checks the apps-page URL that opens and the
 * click sound that SoundShadow records.
 */
package com.taldetor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;

import com.taldetor.android.R;
import com.taldetor.android.SoundShadow;
import com.taldetor.android.Wait;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundShadow.class)
public class OtherGamesActivityTest {

	@ClassRule
	public static StubServerRule server = new StubServerRule();

	@Test
	public void listsTheConfigurationsCategoriesAndOpensTheAppsPageOfThePickedOne() throws Exception {
		// as PromoActivity.getMore starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherGamesActivity.class).putExtra("useToolbar", false);
		OtherGamesActivity games = Robolectric.buildActivity(OtherGamesActivity.class, intent).setup().get();
		final ListView list = (ListView) games.findViewById(R.id.other_games_list);
		// The adapter is set only once the configuration has arrived from background work, so the
		// test polls instead of idling a single time.
		Wait.until(() -> list.getAdapter() != null);

		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Colouring books", list.getAdapter().getItem(0));
		assertEquals("Puzzles", list.getAdapter().getItem(2));
		// Sounds played during setup are cleared, so the first recorded effect belongs to the item
		// click.
		SoundShadow.PLAYED.clear();
		shadowOf(list).performItemClick(2);
		// Category 2's query value goes into promoQuery, next to the app's short name, type and
		// package.
		assertEquals("http://apps.example/?app_short_name=cartooncoloring&app_type=coloring&app_package=com.bramerel.color.cartoon&promoQuery=puzzles",
				shadowOf(games).getNextStartedActivity().getDataString());
		assertEquals(AudioManager.FX_KEY_CLICK, (int) SoundShadow.PLAYED.get(0));
	}
}
