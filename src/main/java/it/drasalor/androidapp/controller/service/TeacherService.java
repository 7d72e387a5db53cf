/*
 * Caches the user's teachers both as a list and as a map keyed by each teacher's user profile id,
 * along with a hash string. setTeachers also registers every teacher's profile with
 * UserProfileService. Every method synchronizes on the class.
 */
package it.drasalor.androidapp.controller.service;

import it.drasalor.androidapp.model.Teacher;

import java.util.HashMap;
import java.util.List;

public class TeacherService {

    private static List<Teacher> userTeachers;
    private static HashMap<Integer, Teacher> teachersHashMap =
            new HashMap<Integer, Teacher>();
    /**
     * Starts as an empty string, but resetTeachersHash sets it to null, so readers must allow for
     * both.
     */
    private static String teacherHash = "";

    public static synchronized List<Teacher> getTeachers() {
        return userTeachers;
    }

    public static synchronized void setTeachers(List<Teacher> teachers) {
        TeacherService.userTeachers = teachers;
        for(Teacher teacher : teachers) {
            putInUserTeacherMap(teacher);
            UserProfileService.putInUserProfileMap(teacher.getUserProfile());
        }
    }

    public static synchronized void putInUserTeacherMap(Teacher teacher) {
        // The map is keyed by the user profile id, so getTeacher expects a user profile id.
        teachersHashMap.put(teacher.getUserProfile().getId(), teacher);
    }

    public static synchronized Teacher getTeacher(int id) {
        return teachersHashMap.get(id);
    }

    public static synchronized void resetTeachersHash() {
        TeacherService.teacherHash = null;
    }

    public static synchronized String getTeacherHash() {
        return TeacherService.teacherHash;
    }

    public static synchronized void setTeacherHash(String teacherHash) {
        TeacherService.teacherHash = teacherHash;
    }

}
