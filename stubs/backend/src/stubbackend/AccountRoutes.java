// Stand-in for the app's REST backend (which can't be had here): accounts and their systems, search, schedules,
// system tests, arming/event/alarm history and service tickets, in the JSON shapes the app's models parse.
package stubbackend;

import static stubbackend.StubBackend.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubbackend.StubBackend.Call;
import stubbackend.StubBackend.Reply;
import stubbackend.Store.Account;
import stubbackend.Store.Day;
import stubbackend.Store.Event;
import stubbackend.Store.Sys;
import stubbackend.Store.Test;
import stubbackend.Store.Ticket;
import stubbackend.Store.User;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class AccountRoutes {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TS_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter SCHEDULE_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final int PAGE = 20;

    private AccountRoutes() {}

    static void register(StubBackend b) {
        b.route("GET", "DgaApp/acct", true, c -> map("accounts", briefAccounts(c.b, c.user)));
        b.route("POST", "DgaApp/acct/search", true, AccountRoutes::search);
        b.route("GET", "DgaApp/acct/service/problems", true, c -> c.b.store.problemCodes);
        b.route("POST", "DgaApp/history", true, AccountRoutes::eventHistory);
        b.route("POST", "DgaApp/accthistory", true, AccountRoutes::recentHistory);
        b.route("GET", "DgaApp/acct/*", true, c -> detail(c.account(c.param(0))));
        b.route("GET", "DgaApp/acct/*/schedule", true, c -> {
            Object schedule = currentSchedule(system(c));
            return schedule != null ? schedule : map("additional_schedule", false, "schedule", map());
        });
        b.route("PUT", "DgaApp/acct/*/schedule", true, AccountRoutes::editSchedule);
        b.route("POST", "DgaApp/acct/*/schedule/delay/*", true, AccountRoutes::extendClosing);
        b.route("POST", "DgaApp/acct/*/arm", true, AccountRoutes::arm);
        b.route("GET", "DgaApp/acct/*/test", true, AccountRoutes::testStatus);
        b.route("PUT", "DgaApp/acct/*/test", true, AccountRoutes::placeTest);
        b.route("POST", "DgaApp/acct/*/test/*", true, AccountRoutes::extendTest);
        b.route("DELETE", "DgaApp/acct/*/test/*", true, AccountRoutes::clearTest);
        b.route("POST", "DgaApp/acct/*/history", true, c -> dispatchHistory(c.account(c.param(0)), c.str("dispatch")));
        b.route("POST", "DgaApp/acct/*/history/arm", true, AccountRoutes::armingHistory);
        b.route("GET", "DgaApp/acct/*/service", true, AccountRoutes::tickets);
        b.route("PUT", "DgaApp/acct/*/service", true, AccountRoutes::requestService);
    }

    static String ts(LocalDateTime t) { return t == null ? null : TS.format(t); }

    private static String tsMs(LocalDateTime t) { return t == null ? null : TS_MS.format(t); }

    private static long millis(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); }

    /** The system named by the path: one of the account's systems, or its first when the account's cs_no is given. */
    static Sys system(Call c) {
        Account a = c.account(c.param(0));
        for (Sys s : a.systems) if (s.cs_no.equalsIgnoreCase(c.param(0))) return s;
        if (a.systems.isEmpty()) throw new Reply(404, map("error", "No system"));
        return a.systems.get(0);
    }

    /** Systems meant by a path value: all of the account's for its own cs_no, else the one system. */
    private static List<Sys> systems(Account a, String csNo) {
        if (a.cs_no.equalsIgnoreCase(csNo)) return a.systems;
        List<Sys> one = new ArrayList<>();
        for (Sys s : a.systems) if (s.cs_no.equalsIgnoreCase(csNo)) one.add(s);
        return one;
    }

    private static Event lastEvent(Account a, Sys s) {
        Event last = null;
        for (Event e : a.events) if (s.cs_no.equals(e.system)) last = e;
        return last;
    }

    /** Running tests; the ones past their end are dropped. */
    private static List<Test> tests(Sys s) {
        LocalDateTime now = LocalDateTime.now();
        s.tests.removeIf(t -> !t.end.isAfter(now));
        return s.tests;
    }

    private static List<Object> testStatusModels(Sys s) {
        List<Object> out = new ArrayList<>();
        for (Test t : tests(s)) {
            out.add(map("seqno", Integer.parseInt(t.no), "effective_date", millis(t.start), "expire_date", millis(t.end),
                    "zones", String.join(",", t.zones)));
        }
        return out;
    }

    /** SQL-Server style keys: "Jan  5 2024 12:00:00:000AM" (day padded with a space). */
    private static String scheduleKey(LocalDate d) {
        return String.format(Locale.ENGLISH, "%s %2d %d 12:00:00:000AM",
                d.getMonth().getDisplayName(java.time.format.TextStyle.SHORT, Locale.ENGLISH), d.getDayOfMonth(), d.getYear());
    }

    /** The days from today on, in date order; null when there are none. */
    private static Map<String, Object> scheduleMap(Sys s) {
        LocalDate today = LocalDate.now();
        List<Day> days = new ArrayList<>(s.schedule);
        days.removeIf(d -> d.date.isBefore(today));
        if (days.isEmpty()) return null;
        days.sort(Comparator.comparing(d -> d.date));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Day d : days) {
            Object second = d.open2 == null && d.close2 == null ? null : map("open_time", d.open2, "close_time", d.close2);
            out.put(scheduleKey(d.date), map("schedule_times", map("open_time", d.open, "close_time", d.close),
                    "additional_schedule_times", second, "schedule_type", d.type));
        }
        return out;
    }

    private static Object currentSchedule(Sys s) {
        boolean second = s.schedule.stream().anyMatch(d -> d.open2 != null && d.close2 != null);
        Map<String, Object> days = scheduleMap(s);
        return days == null ? null : map("additional_schedule", second, "schedule", days);
    }

    private static String status(Account a) { return a.systems.isEmpty() ? "N/A" : a.systems.get(0).status; }

    static Map<String, Object> brief(Account a, Store.Access access) {
        Map<String, Object> systems = new LinkedHashMap<>();
        for (Sys s : a.systems) {
            Event last = lastEvent(a, s);
            systems.put(s.cs_no, map("cs_no", s.cs_no, "descr", s.descr, "oos_start_date", ts(s.oosSince), "in_service", s.in_service,
                    "event_date", last == null ? null : ts(last.time), "test_status", testStatusModels(s),
                    "user_name", last == null ? "" : last.user, "open_close_status", s.status, "schedule", scheduleMap(s),
                    "extend_limit", s.extend_limit, "test_limit", s.test_limit, "show_warnings", s.show_warnings));
        }
        return map("active", true, "name", a.name, "addr1", a.addr1, "addr2", a.addr2, "city", a.city, "state", a.state,
                "zip", a.zip, "phone1", a.phone1, "cs_no", a.cs_no, "status", "A", "location_type", a.location_type,
                "alt_id", a.alt_id, "auth_id", access.auth_id, "open_close_status", status(a), "systems", systems,
                "permissions", map(a.cs_no, map("contacts", access.contacts)));
    }

    /** The user's accounts keyed by cs_no, as login and the accounts list answer them. */
    static Map<String, Object> briefAccounts(StubBackend b, User u) {
        Map<String, Object> out = new LinkedHashMap<>();
        u.accounts.forEach((cs, access) -> {
            Account a = b.store.account(cs);
            if (a != null) out.put(cs, brief(a, access));
        });
        return out;
    }

    private static Object detail(Account a) {
        List<Object> systems = new ArrayList<>();
        for (Sys s : a.systems) {
            Event last = lastEvent(a, s);
            List<Object> zones = new ArrayList<>();
            for (Store.Zone z : s.zones) {
                zones.add(map("zone_id", z.zone_id, "description", z.description, "cs_no", s.cs_no, "system_no", Integer.parseInt(s.system_no)));
            }
            systems.add(map("cs_no", s.cs_no, "system_no", s.system_no, "descr", s.descr, "alt_id", s.alt_id,
                    "in_service", s.in_service, "oos_startDate", ts(s.oosSince), "event_date", last == null ? null : ts(last.time),
                    "change_date", last == null ? null : ts(last.time), "ati_late_event_id", "", "alarm_status", s.status,
                    "open_close_status", s.status, "zones", zones, "test_status", testStatusModels(s), "test_zones", new ArrayList<>(),
                    "current_schedule", currentSchedule(s), "extend_limit", s.extend_limit, "test_limit", s.test_limit,
                    "show_warnings", s.show_warnings));
        }
        return map("site_no", a.site_no, "servco_no", 1, "site_name", a.name, "site_addr1", a.addr1, "site_addr2", a.addr2,
                "city_name", a.city, "state_id", a.state, "zip_code", a.zip, "phone1", a.phone1, "timezone", a.timezone,
                "timezone_descr", a.timezone_descr, "location_type", a.location_type, "status", "A",
                "open_close_status", status(a), "alarm_status", status(a), "cs_no", a.cs_no, "systems", systems,
                "agencies", new ArrayList<>(), "site_time", ts(LocalDateTime.now()));
    }

    /** Body {"term"}: the user's accounts and contacts whose name, address, number, phone or e-mail holds it. */
    private static Object search(Call c) {
        String term = c.str("term") == null ? "" : c.str("term").trim().toLowerCase(Locale.ROOT);
        String digits = term.replaceAll("\\D", "");
        Map<String, Object> accounts = new LinkedHashMap<>();
        Map<String, Object> contacts = new LinkedHashMap<>();
        c.user.accounts.forEach((cs, access) -> {
            Account a = c.b.store.account(cs);
            if (a == null || term.isEmpty()) return;
            String text = String.join(" ", a.name, a.addr1, a.city, a.zip, a.cs_no, String.valueOf(a.alt_id)).toLowerCase(Locale.ROOT);
            if (text.contains(term)) accounts.put(cs, brief(a, access));
        });
        for (Store.Contact k : c.b.store.contacts.values()) {
            List<Object> links = new ArrayList<>();
            for (String cs : k.links.keySet()) {
                Account a = c.user.accounts.containsKey(cs) ? c.b.store.account(cs) : null;
                if (a != null) links.add(map("cs_no", a.cs_no, "site_name", a.name));
            }
            if (links.isEmpty() || term.isEmpty()) continue;
            boolean hit = (k.first_name + " " + k.last_name).toLowerCase(Locale.ROOT).contains(term);
            for (Store.Phone p : k.phones) hit |= digits.length() >= 3 && p.number.replaceAll("\\D", "").contains(digits);
            for (String e : k.emails) hit |= e.toLowerCase(Locale.ROOT).contains(term);
            if (hit) contacts.put(String.valueOf(k.contact_no), ContactRoutes.searchContact(k, links));
        }
        return map("sites", map("accounts", accounts), "contacts", contacts);
    }

    private static Map<String, Object> historyRow(Account a, Event e) {
        Sys s = a.systems.get(0);
        for (Sys x : a.systems) if (x.cs_no.equals(e.system)) s = x;
        Map<String, Object> row = map("event_date", ts(e.time), "seqno", e.seq, "system_no", Integer.parseInt(s.system_no),
                "zone_id", e.zone, "event_descr", e.descr, "user_name", e.user, "area", e.area, "additional_info", e.info,
                "servtype_id", e.servtype, "cs_no", s.cs_no, "site_name", a.name, "open_close_status", e.status);
        if ("alarm".equals(e.kind)) {
            row.put("event_description", e.descr);
            row.put("dispatch_type", e.dispatch);
            row.put("resolution", e.resolution);
        }
        return row;
    }

    /** Rows older than "before" (all when it is absent), newest first, one page. */
    private static List<Object> page(Account a, String before, Predicate<Event> which) {
        LocalDateTime limit = LocalDateTime.now().plusYears(1);
        if (before != null && !before.isEmpty()) {
            try {
                String t = before.replace('T', ' ');
                limit = LocalDateTime.parse(t.length() > 19 ? t.substring(0, 19) : t, TS);
            } catch (DateTimeParseException e) {
                throw new Reply(400, map("error", "Invalid before date " + before));
            }
        }
        List<Object> rows = new ArrayList<>();
        for (int i = a.events.size() - 1; i >= 0 && rows.size() < PAGE; i--) {
            Event e = a.events.get(i);
            if (e.time.isBefore(limit) && which.test(e)) rows.add(historyRow(a, e));
        }
        return rows;
    }

    private static Object armingHistory(Call c) {
        return map("arm_history", page(c.account(c.param(0)), c.str("before"), e -> "arm".equals(e.kind)));
    }

    private static Object dispatchHistory(Account a, String dispatch) {
        boolean dispatched = Boolean.parseBoolean(dispatch);
        List<Object> rows = new ArrayList<>();
        for (int i = a.events.size() - 1; i >= 0; i--) {
            Event e = a.events.get(i);
            if ("alarm".equals(e.kind) && e.dispatched == dispatched) rows.add(historyRow(a, e));
        }
        return map("alarm_history", rows);
    }

    /**
     * POST DgaApp/history/: {"service_types", "before", "cs_no"}, where "I O/C" means irregular openings/closings.
     * A body with "dispatch" names no account: it asks for the alarms of the account the session last opened.
     */
    private static Object eventHistory(Call c) {
        if (c.body != null && c.body.has("dispatch")) {
            Account a = c.session.lastCsNo == null ? null : c.b.findAccount(c.user, c.session.lastCsNo);
            if (a == null) a = c.account(c.user.accounts.keySet().iterator().next());
            return dispatchHistory(a, c.str("dispatch"));
        }
        Account a = c.account(c.str("cs_no"));
        List<String> types = new ArrayList<>();
        JsonElement t = c.body == null ? null : c.body.get("service_types");
        if (t != null && t.isJsonArray()) for (JsonElement e : t.getAsJsonArray()) types.add(e.getAsString());
        return map("arm_history", page(a, c.str("before"), e -> types.isEmpty()
                || types.contains("I O/C") && "irregular".equals(e.kind) || types.contains(e.servtype)));
    }

    private static Object recentHistory(Call c) {
        List<Object[]> all = new ArrayList<>();
        for (String cs : c.user.accounts.keySet()) {
            Account a = c.b.store.account(cs);
            if (a != null) for (Event e : a.events) all.add(new Object[]{a, e});
        }
        all.sort((x, y) -> ((Event) y[1]).time.compareTo(((Event) x[1]).time));
        List<Object> rows = new ArrayList<>();
        for (Object[] ae : all.subList(0, Math.min(PAGE, all.size()))) {
            Map<String, Object> row = historyRow((Account) ae[0], (Event) ae[1]);
            row.put("test_seqno", 0);
            rows.add(row);
        }
        return rows;
    }

    /** Body {"temporary_schedule":[{"schedule_date":"yyyy-MM-d","open_time":HHMM|null,"close_time":HHMM|null}]}. */
    private static Object editSchedule(Call c) {
        Sys s = system(c);
        c.requireVcode("Invalid vcode");
        JsonElement list = c.body == null ? null : c.body.get("temporary_schedule");
        if (list == null || !list.isJsonArray()) throw new Reply(400, "Missing temporary_schedule");
        List<Day> edits = new ArrayList<>();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Day d = new Day();
            try {
                d.date = LocalDate.parse(Call.str(o, "schedule_date"), SCHEDULE_DATE);
            } catch (RuntimeException ex) {
                throw new Reply(400, "Invalid schedule_date " + Call.str(o, "schedule_date"));
            }
            d.open = hhmm(o, "open_time");
            d.close = hhmm(o, "close_time");
            if (d.open != null && d.close != null && d.open >= d.close) throw new Reply(400, "Close time must follow the Open time.");
            edits.add(d);
        }
        int created = 0;
        for (Day d : edits) {
            if (d.date.isBefore(LocalDate.now())) continue;
            Day day = s.schedule.stream().filter(x -> x.date.equals(d.date)).findFirst().orElse(null);
            if (day == null) s.schedule.add(day = d);
            day.open = d.open;
            day.close = d.close;
            day.type = "Temporary";
            created++;
        }
        return map("temporary_schedules_created", created);
    }

    private static Integer hhmm(JsonObject o, String key) {
        String v = Call.str(o, key);
        if (v == null) return null;
        try {
            int t = Integer.parseInt(v);
            if (t >= 0 && t < 2400 && t % 100 < 60) return t;
        } catch (NumberFormatException ignored) {
        }
        throw new Reply(400, "Invalid " + key + " " + v);
    }

    /** Moves today's closing later by the minutes in the path; failures are 200 with "@error", as the app reads them. */
    private static Object extendClosing(Call c) {
        Sys s = system(c);
        if (!c.user.vcode.equals(c.header("vcode"))) return closing("Invalid vcode", "");
        Day today = s.schedule.stream().filter(d -> d.date.equals(LocalDate.now())).findFirst().orElse(null);
        if (today == null || today.close == null) return closing("Cannot find schedule Record", "Cannot find schedule Record");
        int minutes;
        try {
            minutes = Integer.parseInt(c.param(1));
        } catch (NumberFormatException e) {
            return closing("Invalid minutes", "");
        }
        int total = today.close / 100 * 60 + today.close % 100 + minutes;
        if (minutes <= 0 || total >= 24 * 60) return closing("Close cannot be extended past midnight", "");
        today.close = total / 60 * 100 + total % 60;
        today.type = "Irregular";
        return map("@err_msg", "ok", "@error", null, "@computed", "", "@new_close", String.valueOf(today.close));
    }

    private static Object closing(String error, String computed) {
        return map("@err_msg", "error", "@error", error, "@computed", computed, "@new_close", "");
    }

    /** Body {"keypad_code"}: arms the account's systems (or the one named) when the code is the user's V-Code. */
    private static Object arm(Call c) {
        Account a = c.account(c.param(0));
        if (!c.user.vcode.equals(c.str("keypad_code"))) throw new Reply(401, map("error", "Invalid vcode"));
        for (Sys s : systems(a, c.param(0))) {
            s.status = "C";
            Event e = new Event();
            e.kind = "arm";
            e.system = s.cs_no;
            e.status = "C";
            e.user = c.user.first + " " + c.user.last;
            e.descr = "Closing";
            e.time = LocalDateTime.now().withNano(0);
            e.seq = c.b.store.nextEventSeq++;
            a.events.add(e);
        }
        return map("result", "ok");
    }

    private static Object testStatus(Call c) {
        Account a = c.account(c.param(0));
        Map<String, Object> out = new LinkedHashMap<>();
        String now = ts(LocalDateTime.now());
        for (Sys s : systems(a, c.param(0))) {
            Map<String, Object> running = new LinkedHashMap<>();
            for (Test t : tests(s)) {
                running.put(t.no, map("cs_no", s.cs_no, "system_no", s.system_no, "seqno", t.no, "effective_date", ts(t.start),
                        "expire_date", ts(t.end), "site_time", now, "service_types", new ArrayList<>(), "zonestate_list", "",
                        "zones", t.zones, "num_extended", t.extended));
            }
            if (!running.isEmpty()) out.put(s.system_no, running);
        }
        return out;
    }

    /** Body {"minutes","comment","types","systems":{"<system cs_no>":[zone_id,...]}}; an empty zone list means all zones. */
    private static Object placeTest(Call c) {
        Account a = c.account(c.param(0));
        c.requireVcode(map("error", "Invalid vcode"));
        JsonElement m = c.body == null ? null : c.body.get("minutes");
        int minutes = m == null || m.isJsonNull() ? 0 : m.getAsInt();
        JsonElement sys = c.body == null ? null : c.body.get("systems");
        if (sys == null || !sys.isJsonObject() || sys.getAsJsonObject().size() == 0) throw new Reply(400, map("error", "No system selected"));
        Map<Sys, List<String>> chosen = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : sys.getAsJsonObject().entrySet()) {
            Sys s = a.systems.stream().filter(x -> x.cs_no.equalsIgnoreCase(e.getKey())).findFirst().orElse(null);
            if (s == null) throw new Reply(400, map("error", "Unknown system " + e.getKey()));
            if (!s.in_service || s.test_limit == 0) throw new Reply(400, map("error", "System " + s.cs_no + " cannot be placed on test"));
            if (minutes <= 0 || minutes > s.test_limit * 60) {
                throw new Reply(400, map("error", "Test cannot be longer than " + s.test_limit + " hours."));
            }
            List<String> zones = new ArrayList<>();
            for (JsonElement z : e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : new JsonArray()) {
                String id = z.getAsString().trim();
                if (s.zones.stream().noneMatch(x -> x.zone_id.trim().equals(id))) throw new Reply(400, map("error", "Unknown zone " + id));
                zones.add(id);
            }
            chosen.put(s, zones);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        chosen.forEach((s, zones) -> {
            Test t = new Test();
            t.no = String.valueOf(c.b.store.nextTestNo++);
            t.zones = zones;
            t.start = now;
            t.end = now.plusMinutes(minutes);
            s.tests.add(t);
        });
        return map("result", "ok");
    }

    private static Test findTest(Call c, Sys[] owner) {
        Account a = c.account(c.param(0));
        for (Sys s : a.systems) {
            for (Test t : tests(s)) {
                if (t.no.equals(c.param(1))) {
                    owner[0] = s;
                    return t;
                }
            }
        }
        return null;
    }

    /** Body {"minutes"}: a test may be extended three times, by up to the system's extend_limit hours each. */
    private static Object extendTest(Call c) {
        Sys[] owner = new Sys[1];
        Test t = findTest(c, owner);
        c.requireVcode(map("error", "Invalid vcode"));
        if (t == null) return map("result", "error", "error", "Test not found");
        JsonElement m = c.body == null ? null : c.body.get("minutes");
        int minutes = m == null || m.isJsonNull() ? 0 : m.getAsInt();
        if (t.extended >= 3) return map("result", "error", "error", "Test has already been extended 3 times");
        if (minutes <= 0 || minutes > owner[0].extend_limit * 60) {
            return map("result", "error", "error", "Test cannot be extended by more than " + owner[0].extend_limit + " hours at a time.");
        }
        t.end = t.end.plusMinutes(minutes);
        t.extended++;
        return map("result", "ok");
    }

    private static Object clearTest(Call c) {
        Sys[] owner = new Sys[1];
        Test t = findTest(c, owner);
        c.requireVcode(map("error", "Invalid vcode"));
        if (t == null) throw new Reply(404, map("error", "Test not found"));
        owner[0].tests.remove(t);
        return map("result", "ok");
    }

    private static Object tickets(Call c) {
        Account a = c.account(c.param(0));
        List<Object[]> all = new ArrayList<>();
        for (Sys s : systems(a, c.param(0))) for (Ticket t : s.tickets) all.add(new Object[]{s, t});
        all.sort((x, y) -> ((Ticket) y[1]).created.compareTo(((Ticket) x[1]).created));
        List<Object> rows = new ArrayList<>();
        for (Object[] st : all) {
            Sys s = (Sys) st[0];
            Ticket t = (Ticket) st[1];
            String digits = s.cs_no.replaceAll("\\D", "");
            rows.add(map("Customer_Id", digits.isEmpty() ? 0 : Integer.parseInt(digits), "Service_Ticket_Id", t.number,
                    "Ticket_Number", t.number, "Creation_Date", tsMs(t.created), "Scheduled_For", tsMs(t.scheduled),
                    "Resolved_Date", tsMs(t.closed), "ClosedDate", "CL".equals(t.status) ? tsMs(t.closed) : null,
                    "Problem", problem(c.b.store, t.problem), "Sub_Problem", "", "Requested_By", t.requestedBy,
                    "Entered_By", "Customer", "CustomerComments", t.comments, "Category", "Service",
                    "Resolution_Code", t.resolution, "Ticket_Status", t.status));
        }
        return map("Ticket_Number", map("service_tickets", rows));
    }

    private static String problem(Store store, String code) {
        for (Store.ProblemCode p : store.problemCodes) if (p.Problem_Code.equals(code)) return p.Description;
        return code;
    }

    /** The path holds the system's cs_no; body {"problem_code","customercomments"}; answers the new ticket number. */
    private static Object requestService(Call c) {
        Account a = c.b.findAccount(c.user, c.param(0));
        if (a == null) return map("Ticket_Number", "No customer with this cs_no exists");
        Sys s = system(c);
        String code = c.str("problem_code");
        if (c.b.store.problemCodes.stream().noneMatch(p -> p.Problem_Code.equals(code))) return map("Ticket_Number", "null");
        Ticket t = new Ticket();
        t.number = c.b.store.nextTicketNo++;
        t.problem = code;
        t.comments = c.str("customercomments") == null ? "" : c.str("customercomments");
        t.requestedBy = c.user.first + " " + c.user.last;
        t.created = LocalDateTime.now().withNano(0);
        s.tickets.add(t);
        return map("Ticket_Number", String.valueOf(t.number));
    }
}
