// Stand-in for the data held by the app's REST backend (which can't be had here): the users, accounts,
// systems, contacts, tests, tickets and history the replacement server keeps in memory, loaded from seed.json.
package stubbackend;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The backend's state. Seed times are offsets from the moment the seed is loaded. */
public final class Store {
    public List<User> users = new ArrayList<>();
    public Map<String, Account> accounts = new LinkedHashMap<>();
    public Map<Integer, Contact> contacts = new LinkedHashMap<>();
    public List<ProblemCode> problemCodes = new ArrayList<>();
    int nextContactNo = 100, nextTestNo = 700, nextTicketNo = 5000, nextEventSeq = 1;

    public static class User {
        public String id, username, password, vcode, first, last, email, phone;
        /** Accounts this user may see, by cs_no, with the user's authority there. */
        public Map<String, Access> accounts = new LinkedHashMap<>();
        /** Sign-up temporary password, and the password a reset sent; both made per request. */
        public transient String tempPassword, resetPassword;
    }

    public static class Access {
        public String auth_id = "AIT";
        public boolean contacts;
    }

    public static class Account {
        public String cs_no, name, addr1, addr2, city, state, zip, phone1, location_type, alt_id, timezone_descr;
        public int site_no, timezone;
        public List<Sys> systems = new ArrayList<>();
        /** Contact numbers of the emergency call list, in calling order. */
        public List<Integer> emergency = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
    }

    /** A monitored system (panel) of an account. */
    public static class Sys {
        public String cs_no, system_no, descr, alt_id = "", status = "C";
        public boolean in_service = true, show_warnings = true;
        public int test_limit, extend_limit, oosDays;
        public List<Zone> zones = new ArrayList<>();
        public List<Day> schedule = new ArrayList<>();
        public List<Test> tests = new ArrayList<>();
        public List<Ticket> tickets = new ArrayList<>();
        public transient LocalDateTime oosSince;
    }

    public static class Zone {
        public String zone_id, description;
    }

    /** One day of a system's open/close schedule; times are HHMM, null for none. */
    public static class Day {
        public int day;
        public Integer open, close, open2, close2;
        public String type = "Regular";
        public transient LocalDate date;
    }

    public static class Test {
        public String no;
        public List<String> zones = new ArrayList<>();
        public int startAgo, endIn, extended;
        public transient LocalDateTime start, end;
    }

    public static class Ticket {
        public int number;
        public String problem, status = "O", comments = "", resolution, requestedBy = "";
        public Integer createdAgo, scheduledIn, closedAgo;
        public transient LocalDateTime created, scheduled, closed;
    }

    /** A history row: kind "arm" (opening/closing), "irregular" (late/early/failed) or "alarm". */
    public static class Event {
        public String kind, system, status = "", user = "", area = "1", zone = "", descr = "", servtype = "O/C",
                dispatch, resolution, info = "";
        public boolean dispatched;
        public int ago;
        public transient int seq;
        public transient LocalDateTime time;
    }

    public static class Contact {
        public int contact_no;
        public String first_name, last_name, middle_initial, prefix, suffix, verify = "before", passcode;
        public List<Phone> phones = new ArrayList<>();
        public List<String> emails = new ArrayList<>();
        /** Accounts the contact is on, by cs_no. */
        public Map<String, Link> links = new LinkedHashMap<>();
    }

    public static class Phone {
        public String number, type;
        public Phone(String number, String type) { this.number = number; this.type = type; }
    }

    public static class Link {
        public String relation = "OWN", auth_id = "AIT";
        public int seqno;
    }

    public static class ProblemCode {
        public String Problem_Id, Problem_Code, Description;
    }

    /** Reads the classpath resource /seed.json if present, else the file stubs/backend/seed.json. */
    static Store load(Gson gson) throws IOException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) in = Files.newInputStream(Paths.get("stubs", "backend", "seed.json"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Store s = gson.fromJson(r, Store.class);
            s.settle(LocalDateTime.now());
            return s;
        }
    }

    /** Turns the seed's offsets into dates and numbers the history rows, newest last. */
    private void settle(LocalDateTime now) {
        for (Account a : accounts.values()) {
            for (Sys s : a.systems) {
                if (!s.in_service) s.oosSince = now.minusDays(s.oosDays);
                for (Day d : s.schedule) d.date = now.toLocalDate().plusDays(d.day);
                for (Test t : s.tests) { t.start = now.minusMinutes(t.startAgo); t.end = now.plusMinutes(t.endIn); }
                for (Ticket t : s.tickets) {
                    t.created = now.minusDays(t.createdAgo == null ? 0 : t.createdAgo).withNano(0);
                    if (t.scheduledIn != null) t.scheduled = now.plusDays(t.scheduledIn).withNano(0);
                    if (t.closedAgo != null) t.closed = now.minusDays(t.closedAgo).withNano(0);
                }
            }
            for (Event e : a.events) e.time = now.minusMinutes(e.ago).withNano(0);
            a.events.sort((x, y) -> x.time.compareTo(y.time));
            for (Event e : a.events) e.seq = nextEventSeq++;
        }
        for (Contact c : contacts.values()) nextContactNo = Math.max(nextContactNo, c.contact_no + 1);
    }

    /** Finds a user by username, e-mail or phone (phones compared by digits). */
    public User user(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        for (User u : users) {
            if (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email) || samePhone(name, u.phone)) return u;
        }
        return null;
    }

    public Account account(String csNo) { return accounts.get(csNo); }

    public Contact contact(int no) { return contacts.get(no); }

    static boolean samePhone(String a, String b) {
        if (a == null || b == null) return false;
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return !x.isEmpty() && x.equals(y);
    }
}
