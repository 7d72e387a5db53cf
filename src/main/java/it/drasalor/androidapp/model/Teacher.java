package it.drasalor.androidapp.model;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teacher listing, JSON {"userProfile":{...}}: the teacher's user profile.
 */
public class Teacher {

	private UserProfile userProfile;

	/**
	 * Never returns null. A null or empty array gives an empty list. An entry that fails to map is
	 * logged and skipped, so the result can be shorter than the array.
	 */
	public static List<Teacher> getTeachersFromJSON(JSONArray json) {
		List<Teacher> teachers = new LinkedList<Teacher>();
		if (json != null && json.length() > 0) {
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					Teacher teacher = mapJSONObject(jsonObject);
					teachers.add(teacher);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return teachers;
	}

	/**
	 * userProfile is required, so a mapped teacher always has a profile.
	 */
	private static Teacher mapJSONObject(JSONObject jsonObject) throws JSONException {
		Teacher teacher = new Teacher();
		JSONObject profileObject = jsonObject.getJSONObject("userProfile");
		teacher.userProfile = UserProfile.mapJSONObject(profileObject);
		return teacher;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}
}
