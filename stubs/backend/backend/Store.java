// Replacement of the app's backend server for this project (not the real backend): the in-memory
// state and its rules. Every public method is synchronized on the store; tests that iterate the
// public collections while the server runs should synchronize on the store as well.
package backend;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class Store {

    // ---- configuration (all times in seconds, as the app's config reply) ----
    public volatile int drasalorAccessibleBeforeTime = 300;
    public volatile int drasalorAccessibleAfterTime = 1800;
    public volatile int suggestionInstantLockAfterTime = 30;
    /** Added to the system clock for every server decision (lets tests move time forward). */
    public volatile long clockOffsetMillis = 0;

    public static final long ONLINE_WINDOW_MS = 60 * 1000L;
    /** A call occupies a user for this long either side of its start. */
    public static final long OVERLAP_MS = 60 * 60 * 1000L;
    /** Slack for push delivery on top of the instant-call lock time. */
    public static final long INSTANT_GRACE_MS = 5 * 1000L;
    public static final String[] SETTING_KEYS = {"message", "suggestion", "drasalor"};

    public static final String[] COUNTRIES = {"Germany", "Italy", "France", "Spain", "United Kingdom",
            "United States", "Brazil", "Japan"};
    public static final String[] LANGUAGES = {"English", "German", "Italian", "French", "Spanish",
            "Portuguese", "Japanese", "Chinese"};
    private static final Set<String> RESERVED_NAMES = new LinkedHashSet<String>(java.util.Arrays.asList(
            "admin", "administrator", "root", "system", "support", "drasalor", "null", "moderator"));

    // ---- state ----
    public static class User {
        public int userId;
        public int profileId;
        public String name = "";
        public String email = "";
        public boolean emailVerified;
        public String profilePic = "default.png";
        public String description = "";
        public int countryId; // 0 = not set
        public Integer yearOfBirth; // null = not set
        public final List<Integer> teach = new ArrayList<Integer>();
        public final List<Integer> learn = new ArrayList<Integer>();
        public int preferredTimeMin = -1;
        public int preferredTimeMax = 0; // min -1, max 0: not set, as the app's "not set" entry
        public int utcDelta; // minutes east of UTC, as the app sends it
        public boolean profileComplete;
        public boolean isTeacher;
        public boolean limitedAccess = true;
        public long createdAt;
        public long lastSeenAt;
        public long lastLoginAt;
        public int loginCount;
        public long quazzelsSeenAt;
        /** deviceId -> GCM registration id. */
        public final Map<String, String> devices = new LinkedHashMap<String, String>();
        public final List<NotificationSetting> settings = new ArrayList<NotificationSetting>();

        public NotificationSetting setting(String key) {
            for (NotificationSetting s : settings) {
                if (s.key.equals(key)) {
                    return s;
                }
            }
            return null;
        }
    }

    public static class NotificationSetting {
        public int id;
        public String key;
        public int state = 1;
    }

    public static class Message {
        public int id;
        public int from;
        public int to;
        public String text;
        public long created;
        public boolean seen;
        /** Stored voice file name for voice messages, else null. */
        public String voiceFile;
    }

    public static class Suggestion {
        public int id;
        public int requester;
        public int requested;
        public boolean isInstant;
        public long created;
        public long suggestedAt;
        /** 0 open, 1 accepted, 2 rejected (unused), 3 canceled. */
        public int state;
        public boolean seenByRequested;
        public int canceledBy;
        public long canceledAt;
    }

    public static class Drasalor {
        public int id;
        public int suggestionId;
        public String mediaReference;
        /** 0 open, 1 cancelled. */
        public int state;
        public long created;
        public int canceledBy;
        public final Map<Integer, Long> joinedAt = new LinkedHashMap<Integer, Long>();
    }

    public static class Block {
        public int blocker;
        public int blocked;
    }

    public static class ErrorReport {
        public Integer userId;
        public String message;
        public String versionCode;
        public long time;
    }

    public static class Mail {
        public int userId;
        public String to;
        public String subject;
        public String body;
        public String token;
        public long time;
    }

    public static class Push {
        public int recipientUserId;
        /** null when the recipient had no registered device. */
        public String registrationId;
        public String type;
        public String title;
        public String message;
        public String userSource;
        public String infoJSON;
        public long time;
        /** true when the recipient's notification setting held it back. */
        public boolean suppressed;

        public Map<String, Object> toJson() {
            return Json.obj("type", type, "title", title, "message", message, "userSource", userSource,
                    "infoJSON", infoJSON);
        }
    }

    public static class StoredFile {
        public byte[] data;
        public String contentType;
        public int ownerUserId;
        public long time;
    }

    /** A refusal: the HTTP status to answer with and a short reason. */
    public static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    public final Map<String, Integer> sessions = new HashMap<String, Integer>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<Suggestion> suggestions = new ArrayList<Suggestion>();
    public final List<Drasalor> drasalors = new ArrayList<Drasalor>();
    public final List<Block> blocks = new ArrayList<Block>();
    public final List<ErrorReport> errors = new ArrayList<ErrorReport>();
    public final List<Mail> mails = new ArrayList<Mail>();
    /** Every push decided, queued or suppressed, in order. */
    public final List<Push> pushLog = new ArrayList<Push>();
    /** Pushes waiting per registration id (taken by /debug/pushes or takePushes). */
    public final Map<String, List<Push>> pushQueues = new HashMap<String, List<Push>>();
    public final Map<String, StoredFile> profileImages = new HashMap<String, StoredFile>();
    public final Map<String, StoredFile> voiceMessages = new HashMap<String, StoredFile>();

    private int nextUserId = 1;
    private int nextSettingId = 1;
    private int nextMessageId = 1;
    private int nextSuggestionId = 1;
    private int nextDrasalorId = 1;
    private final SecureRandom random = new SecureRandom();

    public long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    // ---- users and sessions ----

    public synchronized User addUser(String name, String email) {
        User u = new User();
        u.userId = nextUserId++;
        u.profileId = u.userId + 1000;
        u.name = name == null ? "" : name.trim();
        u.email = email == null ? "" : email.trim();
        u.createdAt = now();
        for (String key : SETTING_KEYS) {
            NotificationSetting s = new NotificationSetting();
            s.id = nextSettingId++;
            s.key = key;
            u.settings.add(s);
        }
        users.put(u.userId, u);
        return u;
    }

    public synchronized String openSession(int userId) {
        String id = token(24);
        sessions.put(id, userId);
        return id;
    }

    public synchronized User user(int userId) {
        return users.get(userId);
    }

    public synchronized User userByProfileId(int profileId) {
        for (User u : users.values()) {
            if (u.profileId == profileId) {
                return u;
            }
        }
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    /** The session's user, marked as seen now; null for an unknown or missing session. */
    public synchronized User touch(String sessionId) {
        Integer id = sessionId == null ? null : sessions.get(sessionId);
        User u = id == null ? null : users.get(id);
        if (u != null) {
            u.lastSeenAt = now();
        }
        return u;
    }

    public synchronized boolean isOnline(User u) {
        return u.lastSeenAt > 0 && now() - u.lastSeenAt <= ONLINE_WINDOW_MS;
    }

    /** Login form: a known address signs in, a new one signs up. Returns the new session id. */
    public synchronized String login(String name, String email) {
        email = email == null ? "" : email.trim();
        name = name == null ? "" : name.trim();
        if (!validEmail(email)) {
            throw new Refusal(200, "Please enter a valid e-mail address.");
        }
        User u = userByEmail(email);
        if (u == null) {
            if (name.isEmpty()) {
                throw new Refusal(200, "Please enter your name to sign up.");
            }
            u = addUser(name, email);
            queueConfirmationMail(u);
        }
        u.lastLoginAt = now();
        return openSession(u.userId);
    }

    public synchronized User verifyEmail(String token) {
        for (Mail m : mails) {
            User u = users.get(m.userId);
            if (m.token != null && m.token.equals(token) && u != null && u.email.equalsIgnoreCase(m.to)) {
                u.emailVerified = true;
                return u;
            }
        }
        return null;
    }

    // ---- bootstrap and misc ----

    public synchronized List<Object> reportError(User me, String message, String versionCode) {
        ErrorReport r = new ErrorReport();
        r.userId = me == null ? null : me.userId;
        r.message = message == null ? "" : message;
        r.versionCode = versionCode;
        r.time = now();
        errors.add(r);
        return one(Json.obj("status", true, "id", errors.size()));
    }

    public synchronized List<Object> setUtcDelta(User me, int minutes) {
        me.utcDelta = minutes;
        return status(true);
    }

    public synchronized List<Object> config() {
        return one(Json.obj("drasalorAccessibleBeforeTime", drasalorAccessibleBeforeTime,
                "drasalorAccessibleAfterTime", drasalorAccessibleAfterTime,
                "suggestionInstantLockAfterTime", suggestionInstantLockAfterTime));
    }

    public synchronized List<Object> onPostLogin(User me) {
        me.loginCount++;
        me.lastLoginAt = now();
        return one(Json.obj("status", true, "loginCount", me.loginCount));
    }

    public synchronized List<Object> setLimitedAccessFalse(User me) {
        me.limitedAccess = false;
        return status(true);
    }

    public synchronized List<Object> setRegistrationId(User me, String registrationId, String deviceId) {
        if (registrationId == null || registrationId.isEmpty() || "null".equals(registrationId)) {
            return status(false);
        }
        String device = deviceId == null || deviceId.isEmpty() ? registrationId : deviceId;
        for (User u : users.values()) {
            Iterator<Map.Entry<String, String>> it = u.devices.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                if (e.getValue().equals(registrationId) || (u == me && e.getKey().equals(device))) {
                    it.remove();
                }
            }
        }
        me.devices.put(device, registrationId);
        return status(true);
    }

    public synchronized List<Object> countries() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 1; i <= COUNTRIES.length; i++) {
            list.add(country(i));
        }
        return list;
    }

    public synchronized List<Object> languages() {
        return languageList(null);
    }

    // ---- profile ----

    public synchronized Map<String, Object> profile(User u, User viewer) {
        boolean own = viewer != null && viewer.userId == u.userId;
        return Json.obj("id", u.profileId, "userId", u.userId, "name", u.name, "email", own ? u.email : "",
                "emailVerified", own && u.emailVerified,
                "profilePic", u.profilePic == null || u.profilePic.isEmpty() ? "default.png" : u.profilePic,
                "description", u.description, "isOnline", isOnline(u),
                "languagesToTeach", languageList(u.teach), "languagesToLearn", languageList(u.learn),
                "preferredTimeMin", u.preferredTimeMin, "preferredTimeMax", u.preferredTimeMax,
                "country", u.countryId > 0 ? country(u.countryId) : null, "yearOfBirth", u.yearOfBirth,
                "utcDelta", u.utcDelta, "isTeacher", u.isTeacher);
    }

    public synchronized List<Object> userProfileById(User me, int profileId) {
        User u = userByProfileId(profileId);
        return u == null ? new ArrayList<Object>() : one(profile(u, me));
    }

    /** 0 saved, 1 too short, 2 taken by another user, 3 not allowed. */
    public synchronized List<Object> updateUsername(User me, String username) {
        String name = username == null ? "" : username.trim();
        int status;
        if (name.length() < 3) {
            status = 1;
        } else if (name.length() > 30 || !name.matches("[\\p{L}\\p{N}_.\\- ]+")
                || RESERVED_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
            status = 3;
        } else {
            status = 0;
            for (User u : users.values()) {
                if (u != me && u.name.equalsIgnoreCase(name)) {
                    status = 2;
                }
            }
            if (status == 0) {
                me.name = name;
            }
        }
        return one(Json.obj("status", status));
    }

    public synchronized List<Object> updateEmail(User me, String email) {
        email = email == null ? "" : email.trim();
        if (!validEmail(email)) {
            return status(false);
        }
        User other = userByEmail(email);
        if (other != null && other != me) {
            return one(Json.obj("status", false, "error", "address in use"));
        }
        if (me.email.equalsIgnoreCase(email)) {
            return one(Json.obj("status", true, "confirmationNeeded", false));
        }
        me.email = email;
        me.emailVerified = false;
        queueConfirmationMail(me);
        return one(Json.obj("status", true, "confirmationNeeded", true));
    }

    public synchronized List<Object> sendConfirmationMail(User me) {
        if (!validEmail(me.email) || me.emailVerified) {
            return status(false);
        }
        queueConfirmationMail(me);
        return status(true);
    }

    public synchronized List<Object> updateCountry(User me, int countryId) {
        if (countryId < 1 || countryId > COUNTRIES.length) {
            return status(false);
        }
        me.countryId = countryId;
        return status(true);
    }

    public synchronized List<Object> updateBirthyear(User me, int year) {
        int max = Calendar.getInstance().get(Calendar.YEAR) - 10;
        if (year < 1900 || year > max) {
            return status(false);
        }
        me.yearOfBirth = year;
        return status(true);
    }

    public synchronized List<Object> updateLanguages(User me, String ids, boolean toLearn) {
        List<Integer> list = new ArrayList<Integer>();
        for (String part : (ids == null ? "" : ids).split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return status(false);
            }
            if (id < 1 || id > LANGUAGES.length) {
                return status(false);
            }
            if (!list.contains(id)) {
                list.add(id);
            }
        }
        if (list.isEmpty() || list.size() > 5) {
            return status(false);
        }
        List<Integer> target = toLearn ? me.learn : me.teach;
        target.clear();
        target.addAll(list);
        return status(true);
    }

    public synchronized List<Object> updatePreferredTime(User me, int min, int max) {
        if (min == -1) {
            me.preferredTimeMin = -1;
            me.preferredTimeMax = 0;
            return status(true);
        }
        if (min < 0 || max > 24 || min >= max) {
            return status(false);
        }
        me.preferredTimeMin = min;
        me.preferredTimeMax = max;
        return status(true);
    }

    public synchronized List<Object> updateDescription(User me, String description) {
        if (description == null) {
            return status(false);
        }
        me.description = description;
        return status(true);
    }

    public synchronized List<Object> notificationSettings(User me) {
        List<Object> list = new ArrayList<Object>();
        for (NotificationSetting s : me.settings) {
            list.add(Json.obj("id", s.id, "key", s.key, "state", s.state));
        }
        return list;
    }

    public synchronized List<Object> updateNotificationSetting(User me, int id, String state) {
        int value;
        if ("1".equals(state)) {
            value = 1;
        } else if ("0".equals(state)) {
            value = 0;
        } else {
            return status(false);
        }
        for (NotificationSetting s : me.settings) {
            if (s.id == id) {
                s.state = value;
                return status(true);
            }
        }
        return status(false);
    }

    public synchronized List<Object> completeSignup(User me) {
        List<Object> missing = new ArrayList<Object>();
        if (me.name.trim().length() < 3) {
            missing.add("username");
        }
        if (!validEmail(me.email)) {
            missing.add("email");
        }
        if (me.countryId <= 0) {
            missing.add("country");
        }
        if (me.yearOfBirth == null) {
            missing.add("yearOfBirth");
        }
        if (me.teach.isEmpty()) {
            missing.add("languagesToTeach");
        }
        if (me.learn.isEmpty()) {
            missing.add("languagesToLearn");
        }
        if (!missing.isEmpty()) {
            return one(Json.obj("status", false, "missing", missing));
        }
        me.profileComplete = true;
        return status(true);
    }

    public synchronized List<Object> becomeTeacher(User me) {
        me.isTeacher = true;
        return one(Json.obj("status", true, "isTeacher", true));
    }

    public synchronized List<Object> uploadImage(User me, String base64) {
        byte[] data = decodeBase64(base64);
        String ext;
        String type;
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            ext = ".png";
            type = "image/png";
        } else if (data.length > 3 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            ext = ".jpg";
            type = "image/jpeg";
        } else {
            throw new Refusal(400, "not a PNG or JPEG image");
        }
        String file = UUID.randomUUID().toString() + ext;
        profileImages.put(file, storedFile(data, type, me));
        me.profilePic = file;
        return one(Json.obj("status", true, "profilePic", file));
    }

    // ---- lists with the hash protocol ----

    public synchronized List<Object> matches(User me) {
        List<User> found = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != me && u.profileComplete && languagesMatch(me, u)) {
                found.add(u);
            }
        }
        Collections.sort(found, new Comparator<User>() {
            public int compare(User a, User b) {
                boolean oa = isOnline(a);
                boolean ob = isOnline(b);
                if (oa != ob) {
                    return oa ? -1 : 1;
                }
                int c = a.name.compareToIgnoreCase(b.name);
                return c != 0 ? c : a.userId - b.userId;
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (User u : found) {
            list.add(profile(u, me));
        }
        return hashed("matchingProfiles", list);
    }

    public synchronized List<Object> teachers(User me) {
        List<Object> list = new ArrayList<Object>();
        for (User u : users.values()) {
            if (u != me && u.isTeacher && u.profileComplete && intersects(u.teach, me.learn)) {
                list.add(Json.obj("userProfile", profile(u, me), "teaches", languageList(u.teach)));
            }
        }
        return hashed("matchingTeachers", list);
    }

    public synchronized List<Object> buddies(User me) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Message m : messages) {
            if (m.from == me.userId) {
                ids.add(m.to);
            } else if (m.to == me.userId) {
                ids.add(m.from);
            }
        }
        for (Suggestion s : suggestions) {
            if (involves(s, me.userId)) {
                ids.add(other(s, me.userId));
            }
        }
        for (Block b : blocks) {
            if (b.blocker == me.userId) {
                ids.add(b.blocked);
            } else if (b.blocked == me.userId) {
                ids.add(b.blocker);
            }
        }
        ids.remove(me.userId);
        final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Integer id : ids) {
            User u = users.get(id);
            if (u != null) {
                found.add(buddy(me, u));
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = Double.compare((Double) b.get("buddyValue"), (Double) a.get("buddyValue"));
                if (c != 0) {
                    return c;
                }
                String na = (String) ((Map<?, ?>) a.get("userProfile")).get("name");
                String nb = (String) ((Map<?, ?>) b.get("userProfile")).get("name");
                return na.compareToIgnoreCase(nb);
            }
        });
        return hashed("buddies", new ArrayList<Object>(found));
    }

    public synchronized Map<String, Object> buddy(User me, User o) {
        long now = now();
        int msgs = 0;
        int sugg = 0;
        int dras = 0;
        boolean unseenMsg = false;
        boolean unseenSugg = false;
        boolean unseenQ = false;
        for (Message m : messages) {
            if ((m.from == me.userId && m.to == o.userId) || (m.from == o.userId && m.to == me.userId)) {
                msgs++;
                unseenMsg |= m.to == me.userId && !m.seen;
            }
        }
        for (Suggestion s : suggestions) {
            if (involves(s, me.userId) && involves(s, o.userId)) {
                sugg++;
                unseenSugg |= s.requested == me.userId && s.state == 0 && !s.isInstant && s.suggestedAt > now
                        && !s.seenByRequested;
            }
        }
        for (Drasalor d : drasalors) {
            Suggestion s = suggestion(d.suggestionId);
            if (involves(s, me.userId) && involves(s, o.userId)) {
                dras++;
                unseenQ |= d.state == 0 && !s.isInstant && s.suggestedAt > now && d.created > me.quazzelsSeenAt;
            }
        }
        return Json.obj("userProfile", profile(o, me), "buddyValue", (double) (msgs + 2 * sugg + 5 * dras),
                "isBlocked", isBlocking(me.userId, o.userId), "didBlock", isBlocking(o.userId, me.userId),
                "hasUnseenMessages", unseenMsg, "hasUnseenSuggestions", unseenSugg, "hasUnseenQuazzels", unseenQ);
    }

    public synchronized List<Object> upcomingSuggestions(User me) {
        long now = now();
        List<Suggestion> found = new ArrayList<Suggestion>();
        for (Suggestion s : suggestions) {
            if (s.state == 0 && !s.isInstant && s.suggestedAt > now && involves(s, me.userId)) {
                found.add(s);
            }
        }
        sortByTime(found, true);
        List<Object> list = new ArrayList<Object>();
        for (Suggestion s : found) {
            list.add(suggestionJson(s, me));
        }
        List<Object> reply = hashed("suggestions", list);
        for (Suggestion s : found) {
            if (s.requested == me.userId) {
                s.seenByRequested = true;
            }
        }
        return reply;
    }

    public synchronized List<Object> upcomingQuazzels(User me) {
        long now = now();
        final List<Drasalor> found = new ArrayList<Drasalor>();
        for (Drasalor d : drasalors) {
            Suggestion s = suggestion(d.suggestionId);
            if (d.state == 0 && !s.isInstant && involves(s, me.userId)
                    && s.suggestedAt + drasalorAccessibleAfterTime * 1000L > now) {
                found.add(d);
            }
        }
        Collections.sort(found, new Comparator<Drasalor>() {
            public int compare(Drasalor a, Drasalor b) {
                return Long.compare(suggestion(a.suggestionId).suggestedAt, suggestion(b.suggestionId).suggestedAt);
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Drasalor d : found) {
            list.add(drasalorJson(d, me));
        }
        me.quazzelsSeenAt = now;
        return hashed("quazzels", list);
    }

    public synchronized List<Object> missedCalls(User me) {
        long now = now();
        long lockMs = suggestionInstantLockAfterTime * 1000L;
        List<Suggestion> found = new ArrayList<Suggestion>();
        for (Suggestion s : suggestions) {
            if (!s.isInstant || s.requested != me.userId || now - s.created > 30L * 24 * 3600 * 1000) {
                continue;
            }
            boolean canceledByCaller = s.state == 3 && s.canceledBy == s.requester;
            // The callee's ring screen also sends cancel when it times out: that is a missed call,
            // a cancel before the lock time is the callee declining.
            boolean rangOut = s.state == 3 && s.canceledBy == s.requested && s.canceledAt - s.created >= lockMs;
            boolean expiredOpen = s.state == 0 && instantExpired(s, now);
            if (canceledByCaller || rangOut || expiredOpen) {
                found.add(s);
            }
        }
        sortByTime(found, false);
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < found.size() && i < 50; i++) {
            list.add(suggestionJson(found.get(i), me));
        }
        return hashed("missedCalls", list);
    }

    // ---- block ----

    public synchronized List<Object> block(User me, int targetUserId, boolean block) {
        User target = users.get(targetUserId);
        if (target == null || target == me) {
            throw new Refusal(409, "unknown user");
        }
        Iterator<Block> it = blocks.iterator();
        while (it.hasNext()) {
            Block b = it.next();
            if (b.blocker == me.userId && b.blocked == target.userId) {
                it.remove();
            }
        }
        if (block) {
            Block b = new Block();
            b.blocker = me.userId;
            b.blocked = target.userId;
            blocks.add(b);
        }
        return one(buddy(me, target));
    }

    // ---- chat ----

    public synchronized List<Object> chatPartners(User me) {
        final Map<Integer, Message> last = new LinkedHashMap<Integer, Message>();
        for (Message m : messages) {
            if (m.from == me.userId || m.to == me.userId) {
                last.put(m.from == me.userId ? m.to : m.from, m);
            }
        }
        List<Integer> ids = new ArrayList<Integer>(last.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return last.get(b).id - last.get(a).id;
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Integer id : ids) {
            User u = users.get(id);
            if (u != null && u != me) {
                list.add(Json.obj("userProfile", profile(u, me), "lastMessage", textMessage(last.get(id))));
            }
        }
        return list;
    }

    public synchronized List<Object> timelineEntries(User me, int partnerUserId, String typeFilter, int fromId) {
        List<Object> list = new ArrayList<Object>();
        if (typeFilter != null && !typeFilter.isEmpty() && !"message".equals(typeFilter)) {
            return list;
        }
        List<Message> shown = new ArrayList<Message>();
        for (Message m : messages) {
            if (m.id > fromId && ((m.from == me.userId && m.to == partnerUserId)
                    || (m.from == partnerUserId && m.to == me.userId))) {
                shown.add(m);
                list.add(Json.obj("id", m.id, "userSource", m.from, "userTarget", m.to, "type", "message",
                        "referenceObject", textMessage(m)));
            }
        }
        for (Message m : shown) {
            if (m.to == me.userId) {
                m.seen = true;
            }
        }
        return list;
    }

    public synchronized List<Object> sendMessage(User me, int targetUserId, String text) {
        User target = users.get(targetUserId);
        if (target == null || target == me) {
            throw new Refusal(409, "unknown user");
        }
        if (text == null || text.trim().isEmpty() || blockedEither(me.userId, target.userId)) {
            return status(false);
        }
        Message m = addMessage(me, target, text, null);
        push(target, "message", false, "message", me.name, text, me.userId, Json.obj());
        return one(Json.obj("status", true, "id", m.id));
    }

    public synchronized List<Object> uploadVoiceMessage(User me, int targetUserId, String duration, String base64) {
        User target = users.get(targetUserId);
        if (target == null || target == me) {
            throw new Refusal(409, "unknown user");
        }
        long ms;
        try {
            ms = Long.parseLong(duration == null ? "" : duration.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "duration must be integer milliseconds");
        }
        byte[] data = decodeBase64(base64);
        if (data.length == 0 || ms < 0) {
            throw new Refusal(400, "empty voice message");
        }
        if (blockedEither(me.userId, target.userId)) {
            return status(false);
        }
        String file = UUID.randomUUID().toString() + ".mp4";
        voiceMessages.put(file, storedFile(data, "audio/mp4", me));
        String body = "[meta-data=" + Json.write(Json.obj("type", "voice-message", "reference", file,
                "duration", String.valueOf(ms))) + "]";
        Message m = addMessage(me, target, body, file);
        push(target, "message", false, "message", me.name, "Voice message", me.userId, Json.obj());
        return one(Json.obj("status", true, "id", m.id, "reference", file));
    }

    public synchronized List<Object> unseenMessages(User me) {
        int n = 0;
        for (Message m : messages) {
            if (m.to == me.userId && !m.seen && !blockedEither(m.from, me.userId)) {
                n++;
            }
        }
        return one(Json.obj("unseenMessages", n));
    }

    // ---- invitations and calls ----

    public synchronized List<Object> dateTimeSelector(User me, int targetUserId) {
        User target = users.get(targetUserId);
        if (target == null || target == me) {
            throw new Refusal(409, "unknown user");
        }
        long now = now();
        long deltaMs = me.utcDelta * 60000L;
        // The requester's local midnight today, as an epoch instant.
        long localNow = now + deltaMs;
        long dayStart = localNow - Math.floorMod(localNow, 24 * 3600 * 1000L) - deltaMs;
        Map<String, Object> days = new LinkedHashMap<String, Object>();
        for (int day = 0; day < 7; day++) {
            List<Object> slots = new ArrayList<Object>();
            long midnight = dayStart + day * 24 * 3600 * 1000L;
            for (int hour = 0; hour < 24; hour++) {
                long t = midnight + hour * 3600 * 1000L;
                int thisQ = quality(me, t, target.userId, now, true);
                int otherQ = quality(target, t, me.userId, now, false);
                slots.add(Json.obj("thisQuality", thisQ, "otherQuality", otherQ,
                        "thisDateTime", Json.obj("date", local(t, me.utcDelta, "yyyy-MM-dd HH:mm")),
                        "otherDateTime", Json.obj("date", local(t, target.utcDelta, "yyyy-MM-dd HH:mm")),
                        "timeInMillis", t));
            }
            days.put(local(midnight, me.utcDelta, "dd MMM yyyy"), slots);
        }
        return one(days);
    }

    private int quality(User u, long t, int partner, long now, boolean thisSide) {
        if (t < now) {
            return 3;
        }
        int busy = occupied(u.userId, t, partner, now);
        if (busy == 4 || (busy == 5 && thisSide)) {
            return busy;
        }
        if (u.preferredTimeMin < 0) {
            return 1;
        }
        int hour = Integer.parseInt(local(t, u.utcDelta, "H"));
        return hour >= u.preferredTimeMin && hour < u.preferredTimeMax ? 0 : 2;
    }

    /** 0 free; 5 an active invitation with partner near t; 4 another call or invitation near t. */
    private int occupied(int userId, long t, int partner, long now) {
        int result = 0;
        for (Drasalor d : drasalors) {
            Suggestion s = suggestion(d.suggestionId);
            if (d.state == 0 && involves(s, userId) && Math.abs(s.suggestedAt - t) < OVERLAP_MS) {
                return 4;
            }
        }
        for (Suggestion s : suggestions) {
            if (involves(s, userId) && active(s, now) && Math.abs(s.suggestedAt - t) < OVERLAP_MS) {
                if (partner > 0 && involves(s, partner)) {
                    result = 5;
                } else {
                    return 4;
                }
            }
        }
        return result;
    }

    /** States: 0 created, 1 overlap, 2 in the past, 3 profile incomplete, 4 blocked, 5 busy, 6 languages. */
    public synchronized List<Object> createSuggestion(User me, int targetUserId, long timeInMillis, boolean instant) {
        User target = users.get(targetUserId);
        if (target == null || target == me) {
            throw new Refusal(409, "unknown user");
        }
        long now = now();
        long t = instant ? now : timeInMillis;
        int state;
        if (!me.profileComplete) {
            state = 3;
        } else if (blockedEither(me.userId, target.userId)) {
            state = 4;
        } else if (!languagesMatch(me, target)) {
            state = 6;
        } else if (!instant && t < now - 60 * 1000L) {
            state = 2;
        } else if (instant && (!isOnline(target) || occupied(target.userId, t, 0, now) != 0)) {
            state = 5;
        } else if (occupied(me.userId, t, 0, now) != 0 || occupied(target.userId, t, 0, now) != 0) {
            state = 1;
        } else {
            state = 0;
        }
        if (state != 0) {
            return one(Json.obj("state", state));
        }
        Suggestion s = new Suggestion();
        s.id = nextSuggestionId++;
        s.requester = me.userId;
        s.requested = target.userId;
        s.isInstant = instant;
        s.created = now;
        s.suggestedAt = t;
        suggestions.add(s);
        push(target, "suggestion", instant, "suggestion", instant ? "Incoming call" : "New invitation",
                instant ? me.name + " is calling you"
                        : me.name + " invites you for a language tandem on " + when(t, target),
                me.userId, Json.obj("isInstant", instant, "suggestionId", s.id, "partnerId", me.profileId,
                        "suggestedTimestamp", t));
        return one(Json.obj("state", 0, "suggestionId", s.id));
    }

    public synchronized List<Object> unseenSuggestions(User me) {
        long now = now();
        int n = 0;
        for (Suggestion s : suggestions) {
            if (s.requested == me.userId && s.state == 0 && !s.isInstant && s.suggestedAt > now && !s.seenByRequested) {
                n++;
            }
        }
        return one(Json.obj("unseenSuggestions", n));
    }

    public synchronized List<Object> acceptSuggestion(User me, int suggestionId) {
        Suggestion s = suggestion(suggestionId);
        long now = now();
        if (s == null || s.requested != me.userId) {
            throw new Refusal(409, "no invitation to you with this id");
        }
        if (s.state != 0) {
            throw new Refusal(409, "the invitation is no longer open");
        }
        if (s.isInstant ? instantExpired(s, now) : s.suggestedAt <= now) {
            throw new Refusal(409, "the invitation has expired");
        }
        if (blockedEither(s.requester, s.requested)) {
            throw new Refusal(409, "blocked");
        }
        for (Drasalor d : drasalors) {
            Suggestion ds = suggestion(d.suggestionId);
            if (d.state == 0 && (involves(ds, s.requester) || involves(ds, s.requested))
                    && Math.abs(ds.suggestedAt - s.suggestedAt) < OVERLAP_MS) {
                throw new Refusal(409, "another call at that time");
            }
        }
        s.state = 1;
        s.seenByRequested = true;
        Drasalor d = new Drasalor();
        d.id = nextDrasalorId++;
        d.suggestionId = s.id;
        d.mediaReference = "room-" + token(16);
        d.created = now;
        drasalors.add(d);
        User requester = users.get(s.requester);
        Map<String, Object> info = Json.obj("isInstant", s.isInstant, "drasalorId", d.id,
                "suggestedTimestamp", s.suggestedAt);
        push(requester, "drasalor", s.isInstant, "drasalor", s.isInstant ? "Call accepted" : "Invitation accepted",
                s.isInstant ? me.name + " accepted your call"
                        : me.name + " accepted your invitation for " + when(s.suggestedAt, requester),
                me.userId, info);
        push(me, "drasalor", s.isInstant, "drasalor", s.isInstant ? "Call starting" : "New appointment",
                s.isInstant ? "Your call with " + requester.name + " is starting"
                        : "Language tandem with " + requester.name + " on " + when(s.suggestedAt, me),
                requester.userId, info);
        return one(Json.obj("status", true, "drasalorId", d.id, "suggestionId", s.id));
    }

    public synchronized List<Object> cancelSuggestion(User me, int suggestionId) {
        Suggestion s = suggestion(suggestionId);
        if (s == null || !involves(s, me.userId)) {
            throw new Refusal(409, "no invitation of yours with this id");
        }
        if (s.state != 0) {
            return one(Json.obj("status", false, "state", s.state));
        }
        s.state = 3;
        s.canceledBy = me.userId;
        s.canceledAt = now();
        User other = users.get(other(s, me.userId));
        push(other, "suggestion", s.isInstant, "suggestion_canceled",
                s.isInstant ? "Call canceled" : "Invitation canceled",
                s.isInstant ? me.name + " canceled the call"
                        : me.name + " canceled the invitation for " + when(s.suggestedAt, other),
                me.userId, Json.obj("isInstant", s.isInstant, "suggestionId", s.id));
        return one(Json.obj("status", true, "state", 3));
    }

    public synchronized List<Object> drasalorById(User me, int drasalorId) {
        Drasalor d = participantDrasalor(me, drasalorId);
        return one(drasalorJson(d, me));
    }

    public synchronized List<Object> joinDrasalor(User me, int drasalorId) {
        Drasalor d = participantDrasalor(me, drasalorId);
        long now = now();
        long start = suggestion(d.suggestionId).suggestedAt;
        if (d.state != 0) {
            throw new Refusal(409, "the call was cancelled");
        }
        if (now < start - drasalorAccessibleBeforeTime * 1000L || now > start + drasalorAccessibleAfterTime * 1000L) {
            throw new Refusal(409, "the call is not open for joining now");
        }
        d.joinedAt.put(me.userId, now);
        return one(Json.obj("drasalor", drasalorJson(d, me)));
    }

    public synchronized List<Object> cancelDrasalor(User me, int drasalorId) {
        Drasalor d = participantDrasalor(me, drasalorId);
        if (d.state != 0) {
            return one(Json.obj("status", false, "state", d.state));
        }
        d.state = 1;
        d.canceledBy = me.userId;
        Suggestion s = suggestion(d.suggestionId);
        User other = users.get(other(s, me.userId));
        push(other, "drasalor", s.isInstant, "drasalor_canceled", "Appointment canceled",
                me.name + " canceled the language tandem on " + when(s.suggestedAt, other), me.userId,
                Json.obj("drasalorId", d.id, "isInstant", s.isInstant));
        return one(Json.obj("status", true, "state", 1));
    }

    // ---- pushes ----

    /** Returns and removes the pushes queued for a registration id. */
    public synchronized List<Push> takePushes(String registrationId) {
        List<Push> queued = pushQueues.remove(registrationId);
        return queued == null ? new ArrayList<Push>() : queued;
    }

    private void push(User to, String settingKey, boolean always, String type, String title, String message,
                      int userSource, Map<String, Object> info) {
        NotificationSetting setting = to.setting(settingKey);
        boolean allowed = always || setting == null || setting.state != 0;
        Set<String> regIds = new LinkedHashSet<String>(to.devices.values());
        if (regIds.isEmpty()) {
            regIds.add(null);
        }
        for (String regId : regIds) {
            Push p = new Push();
            p.recipientUserId = to.userId;
            p.registrationId = regId;
            p.type = type;
            p.title = title;
            p.message = message;
            p.userSource = String.valueOf(userSource);
            p.infoJSON = Json.write(info);
            p.time = now();
            p.suppressed = !allowed;
            pushLog.add(p);
            if (allowed && regId != null) {
                List<Push> q = pushQueues.get(regId);
                if (q == null) {
                    q = new ArrayList<Push>();
                    pushQueues.put(regId, q);
                }
                q.add(p);
            }
        }
    }

    // ---- helpers ----

    public synchronized Suggestion suggestion(int id) {
        for (Suggestion s : suggestions) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    public synchronized Drasalor drasalor(int id) {
        for (Drasalor d : drasalors) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    public synchronized boolean isBlocking(int blocker, int blocked) {
        for (Block b : blocks) {
            if (b.blocker == blocker && b.blocked == blocked) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean blockedEither(int a, int b) {
        return isBlocking(a, b) || isBlocking(b, a);
    }

    private Drasalor participantDrasalor(User me, int drasalorId) {
        Drasalor d = drasalor(drasalorId);
        if (d == null || !involves(suggestion(d.suggestionId), me.userId)) {
            throw new Refusal(409, "no call of yours with this id");
        }
        return d;
    }

    private boolean instantExpired(Suggestion s, long now) {
        return now - s.created > suggestionInstantLockAfterTime * 1000L + INSTANT_GRACE_MS;
    }

    private boolean active(Suggestion s, long now) {
        return s.state == 0 && (!s.isInstant || !instantExpired(s, now));
    }

    private static boolean involves(Suggestion s, int userId) {
        return s != null && (s.requester == userId || s.requested == userId);
    }

    private static int other(Suggestion s, int userId) {
        return s.requester == userId ? s.requested : s.requester;
    }

    private static boolean intersects(List<Integer> a, List<Integer> b) {
        for (Integer x : a) {
            if (b.contains(x)) {
                return true;
            }
        }
        return false;
    }

    private static boolean languagesMatch(User a, User b) {
        return intersects(a.learn, b.teach) || intersects(a.teach, b.learn);
    }

    private Map<String, Object> suggestionJson(Suggestion s, User viewer) {
        return Json.obj("id", s.id, "state", s.state, "requestingUserId", s.requester, "requestedUserId", s.requested,
                "created", s.created, "suggestedDateTime", s.suggestedAt, "isInstant", s.isInstant,
                "seen", s.requested != viewer.userId || s.seenByRequested,
                "otherUser", profile(users.get(other(s, viewer.userId)), viewer));
    }

    private Map<String, Object> drasalorJson(Drasalor d, User viewer) {
        Suggestion s = suggestion(d.suggestionId);
        return Json.obj("id", d.id, "state", d.state, "mediaReference", d.mediaReference, "created", d.created,
                "isInstant", s.isInstant, "suggestion", suggestionJson(s, viewer));
    }

    private static Map<String, Object> textMessage(Message m) {
        return Json.obj("id", m.id, "senderId", m.from, "receiverId", m.to, "message", m.text, "created", m.created,
                "seen", m.seen);
    }

    private Message addMessage(User from, User to, String text, String voiceFile) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.from = from.userId;
        m.to = to.userId;
        m.text = text;
        m.created = now();
        m.voiceFile = voiceFile;
        messages.add(m);
        return m;
    }

    private static Map<String, Object> country(int id) {
        return Json.obj("id", id, "name", COUNTRIES[id - 1]);
    }

    private static List<Object> languageList(List<Integer> ids) {
        List<Object> list = new ArrayList<Object>();
        if (ids == null) {
            for (int i = 1; i <= LANGUAGES.length; i++) {
                list.add(Json.obj("id", i, "name", LANGUAGES[i - 1]));
            }
        } else {
            for (Integer id : ids) {
                list.add(Json.obj("id", id, "name", LANGUAGES[id - 1]));
            }
        }
        return list;
    }

    private void sortByTime(List<Suggestion> list, final boolean ascending) {
        Collections.sort(list, new Comparator<Suggestion>() {
            public int compare(Suggestion a, Suggestion b) {
                int c = Long.compare(a.suggestedAt, b.suggestedAt);
                if (c == 0) {
                    c = a.id - b.id;
                }
                return ascending ? c : -c;
            }
        });
    }

    private void queueConfirmationMail(User u) {
        Mail m = new Mail();
        m.userId = u.userId;
        m.to = u.email;
        m.token = token(20);
        m.subject = "Please confirm your e-mail address";
        m.body = "Hello " + u.name + ",\n\nplease confirm your address by opening /verify-email?token=" + m.token
                + "\n";
        m.time = now();
        mails.add(m);
    }

    private StoredFile storedFile(byte[] data, String type, User owner) {
        StoredFile f = new StoredFile();
        f.data = data;
        f.contentType = type;
        f.ownerUserId = owner.userId;
        f.time = now();
        return f;
    }

    static byte[] decodeBase64(String text) {
        if (text == null) {
            throw new Refusal(400, "missing data");
        }
        try {
            return Base64.getDecoder().decode(text.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "invalid base64");
        }
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private List<Object> hashed(String key, List<Object> list) {
        String hash;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Json.write(list).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            hash = sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return one(Json.obj("hash", hash, key, list));
    }

    private static List<Object> one(Object o) {
        List<Object> list = new ArrayList<Object>();
        list.add(o);
        return list;
    }

    private static List<Object> status(boolean ok) {
        return one(Json.obj("status", ok));
    }

    private String when(long t, User u) {
        return local(t, u.utcDelta, "d MMM yyyy 'at' HH:mm");
    }

    /** Formats an instant in a user's local time (utcDelta minutes east of UTC). */
    static String local(long t, int utcDelta, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t + utcDelta * 60000L));
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
