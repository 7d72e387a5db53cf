package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country from the backend's list, JSON {"id":int,"name":string}. Two countries are equal when
 * their ids are equal.
 */
public class Country implements DisplayItem {

	private static Country emptyCountry;
	private int id;
	private String name;

	private Country(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Never returns null. A null or empty array gives an empty list. An element that fails to map
	 * is logged and skipped, so the result can be shorter than the array.
	 */
	public static List<Country> getCountriesFromJSON(JSONArray json) {
		List<Country> countries = new LinkedList<Country>();
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					Country country = mapJSONObject(jsonObject);
					countries.add(country);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return countries;
	}

	/**
	 * Both id and name are required; a missing one throws JSONException.
	 */
	public static Country mapJSONObject(JSONObject jsonObject) throws JSONException {
		return new Country(jsonObject.getInt("id"), jsonObject.getString("name"));
	}

	/**
	 * Shared placeholder with id -1 and an empty name, created lazily on first call. It stands for
	 * "no country" and is never sent to the backend.
	 */
	public static Country getEmptyCountry() {
		if (emptyCountry == null) {
			emptyCountry = new Country(-1, "");
		}
		return emptyCountry;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	/**
	 * Equal ids make equal countries, so a profile's country is found in the list loaded
	 * separately.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean same = false;
		if (obj instanceof Country) {
			Country entry = (Country) obj;
			if (this.id == entry.id) {
				same = true;
			}
		}
		return same;
	}

	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Spinners show this text, so the empty country shows as "".
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
