package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A language from the backend's list, JSON {"id":int,"name":string}. Two languages are equal when
 * their ids are equal.
 */
public class Language implements DisplayItem {

	private static Language emptyLanguage;
	private int id;
	private String name;

	private Language(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Never returns null. A null or empty array gives an empty list. An element that fails to map
	 * is logged and skipped, so the result can be shorter than the array.
	 */
	public static List<Language> getLanguagesFromJSON(JSONArray json) {
		List<Language> languages = new LinkedList<Language>();
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					Language language = mapJSONObject(jsonObject);
					languages.add(language);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return languages;
	}

	/**
	 * Both id and name are required; a missing one throws JSONException.
	 */
	private static Language mapJSONObject(JSONObject jsonObject) throws JSONException {
		return new Language(jsonObject.getInt("id"), jsonObject.getString("name"));
	}

	/**
	 * Shared placeholder with id -1 and an empty name, created lazily on first call. It stands for
	 * "no language" and is never sent to the backend.
	 */
	public static Language getEmptyLanguage() {
		if (emptyLanguage == null) {
			emptyLanguage = new Language(-1, "");
		}
		return emptyLanguage;
	}

	/**
	 * Compares position by position with equals, so the same languages in another order differ.
	 * Two null lists are equal, and a null list differs from any list.
	 */
	public static boolean listsEqual(List<Language> languages, List<Language> otherLanguages) {
		if (languages == null || otherLanguages == null) {
			return languages == otherLanguages;
		}
		if (languages.size() != otherLanguages.size()) {
			return false;
		}
		for (int i = 0; i < languages.size(); i++) {
			Language language = languages.get(i);
			Language otherLanguage = otherLanguages.get(i);
			if (language == null ? otherLanguage != null : !language.equals(otherLanguage)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins the display names with ", ", for example "English, German". A null list gives "", and
	 * null entries are left out.
	 */
	public static String fromLanguagesToString(List<Language> languages) {
		StringBuilder result = new StringBuilder();
		if (languages != null) {
			for (Language language : languages) {
				if (language != null) {
					if (result.length() > 0) {
						result.append(", ");
					}
					result.append(language.getDisplayName());
				}
			}
		}
		return result.toString();
	}

	public int getId() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	/**
	 * Equal ids make equal languages, so a profile's languages are found in the list loaded
	 * separately.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean same = false;
		if (obj instanceof Language) {
			Language entry = (Language) obj;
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
	 * Spinners show this text, so the empty language shows as "".
	 */
	@Override
	public String toString() {
		return getDisplayName();
	}
}
