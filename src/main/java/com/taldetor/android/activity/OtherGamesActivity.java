/*
 * In onCreate the screen registers with SinContext as a configuration listener, and if a
 * configuration is already cached it applies that at once. Each configuration replaces both the
 * categories array and the list adapter. The position of a tapped row indexes that same array to
 * build the apps page URL.
 */
package com.taldetor.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldetor.android.BaseActivity;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.NetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the categories of the app's configuration; a pick opens the apps page with that
 * category's marketQuery. The list fills when the configuration arrives.
 */
public class OtherGamesActivity extends BaseActivity {

	private ListView list;
	/**
	 * This starts empty, matching the empty list, and every configuration replaces it together
	 * with the adapter, so row positions always index it.
	 */
	private JSONArray categories = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.si_common_othergames_title);
		setContentView(R.layout.si_common_othergames_layout);

		list = (ListView) findViewById(R.id.other_games_list);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				soundClickPositive();
				// The query carries appId and appType from BaseActivity plus the package name.
				// promoQuery is appended exactly as the configuration gives it.
				String url = SinContext.appsUrl + "?app_short_name=" + appId + "&app_type=" + appType + "&app_package=" + getPackageName();
				url += "&promoQuery=" + categories.optJSONObject(position).optString("marketQuery");
				NetUtils.openUrl(self, url);
			}
		});

		// Registering before the cached check means a later fetch still reaches this screen. A
		// configuration that is already fetched is applied directly, because listeners are called
		// only when a fetch completes.
		SinContext.getContext().addListener(this);
		if (SinContext.getContext().getJsonConfig() != null) {
			onSinConfigurationChange(SinContext.getContext().getJsonConfig());
		}
	}

	@Override
	public void onSinConfigurationChange(JSONObject jsonConfig) {
		super.onSinConfigurationChange(jsonConfig);
		// A configuration without "categories" empties the list rather than keeping the old rows.
		JSONArray array = jsonConfig.optJSONArray("categories");
		categories = (array == null) ? new JSONArray() : array;
		String[] names = new String[categories.length()];
		for (int i = 0; i < names.length; i++) {
			// Row text comes from "categoryName", while a click uses the "marketQuery" at the same
			// index.
			names[i] = categories.optJSONObject(i).optString("categoryName");
		}
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.si_common_othergames_row_layout, R.id.si_app_category_text_id, names));
	}
}
