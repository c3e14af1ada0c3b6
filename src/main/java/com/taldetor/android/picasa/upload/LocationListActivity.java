package com.taldetor.android.picasa.upload;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.taldetor.android.picasa.R;
import com.taldetor.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists phrases about the last known place (its town when the geocoder knows it, and its
 * coordinates); the one picked is handed back as "text" with RESULT_OK. Without a known place it
 * shows msg_location_disabled and ends with RESULT_CANCELED.
 */
public class LocationListActivity extends TextListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_location_based_text);
		setContentView(R.layout.picasa_select_location_based_text);
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Takes the first enabled provider that has a last known location, in the order the
		// manager lists them. No new fix is requested, so the place may be old.
		for (String provider : manager.getProviders(true)) {
			if (location == null) {
				location = manager.getLastKnownLocation(provider);
			}
		}
		// No enabled provider, or none of them has a fix yet.
		if (location == null) {
			Utils.showToastShort(this, R.string.msg_location_disabled);
			setResult(RESULT_CANCELED);
			finish();
			// Returning here keeps the list from being built after finish.
			return;
		}
		List<String> texts = new ArrayList<String>();
		try {
			// At most one address is asked for, and each address with a locality adds two phrases.
			for (Address address : new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1)) {
				if (address.getLocality() != null) {
					texts.add("I'm in " + address.getLocality() + ".");
					texts.add("Greetings from " + address.getLocality() + "!");
				}
			}
		} catch (IOException e) {
			// A failed lookup only drops the town phrases. The coordinates are always added, so
			// the list is never empty.
			e.printStackTrace();
		}
		// Decimal degrees, with a minus sign for south and west.
		texts.add("I'm at " + Location.convert(location.getLatitude(), Location.FORMAT_DEGREES) + ", "
				+ Location.convert(location.getLongitude(), Location.FORMAT_DEGREES) + ".");
		showTexts(R.id.locationListId, texts);
	}
}
