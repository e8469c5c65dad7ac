// Stand-in for the app's REST backend (which can't be had here): an account's contacts, their phones, e-mails and
// links to locations, and the emergency call list, in the JSON shapes the app's contact models parse.
package stubbackend;

import static stubbackend.StubBackend.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubbackend.StubBackend.Call;
import stubbackend.StubBackend.Reply;
import stubbackend.Store.Account;
import stubbackend.Store.Contact;
import stubbackend.Store.Link;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ContactRoutes {
    private ContactRoutes() {}

    static void register(StubBackend b) {
        b.route("GET", "DgaApp/acct/*/contact", true, ContactRoutes::list);
        b.route("PUT", "DgaApp/acct/*/contact", true, ContactRoutes::add);
        b.route("GET", "DgaApp/acct/*/contact/reorder", true, c -> lists(c.account(c.param(0))));
        b.route("POST", "DgaApp/acct/*/contact/reorder", true, ContactRoutes::reorder);
        b.route("GET", "DgaApp/acct/*/contact/*", true, ContactRoutes::one);
        b.route("POST", "DgaApp/acct/*/contact/*", true, ContactRoutes::edit);
        b.route("DELETE", "DgaApp/acct/*/contact/*", true, ContactRoutes::deleteOrUnlink);
        b.route("PUT", "DgaApp/acct/*/contact/*/emergency", true, c -> emergency(c, true));
        b.route("DELETE", "DgaApp/acct/*/contact/*/emergency", true, c -> emergency(c, false));
    }

    private static Object ok() { return map("result", "ok"); }

    private static Object error(String msg) { return map("result", "error", "msg", msg); }

    /** The contact in the path, if it is on the account. */
    private static Contact linked(Call c, Account a) {
        try {
            Contact k = c.b.store.contact(Integer.parseInt(c.param(1)));
            return k != null && k.links.containsKey(a.cs_no) ? k : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One contact as ContactModelRes, with its link to account a and its links to the user's other accounts. */
    private static Map<String, Object> contactRes(Call c, Account a, Contact k) {
        List<Object> phones = new ArrayList<>();
        int seq = 1;
        for (Store.Phone p : k.phones) {
            phones.add(map("contact_no", k.contact_no, "seqno", seq++, "phone_number", p.number, "phonetype_id", p.type,
                    "autonotify_flag", false, "email_address", null));
        }
        for (String e : k.emails) {
            phones.add(map("contact_no", k.contact_no, "seqno", seq++, "phone_number", null, "phonetype_id", "EM",
                    "autonotify_flag", false, "email_address", e));
        }
        Link l = k.links.get(a.cs_no);
        Map<String, Object> links = new LinkedHashMap<>();
        for (String cs : k.links.keySet()) {
            Account other = c.user.accounts.containsKey(cs) ? c.b.store.account(cs) : null;
            if (other != null) {
                links.put(cs, map("site_no", String.valueOf(other.site_no), "site_name", other.name, "alt_id", other.alt_id,
                        "emergency", other.emergency.contains(k.contact_no)));
            }
        }
        return map("contact", map("contact_no", k.contact_no, "first_name", k.first_name, "last_name", k.last_name,
                        "middle_initial", k.middle_initial, "prefix", k.prefix, "suffix", k.suffix, "change_type", null),
                "contact_phones", phones,
                "contact_link", map("contact_no", k.contact_no, "site_no", a.site_no, "cs_seqno", l.seqno,
                        "relation_id", l.relation, "auth_id", l.auth_id, "verify_flag", k.verify),
                "contact_list", map(), "system_user_id", "", "links", links);
    }

    /** A contact as account search returns it (ContactModelJSON). */
    static Map<String, Object> searchContact(Contact k, List<Object> links) {
        List<Object> phones = new ArrayList<>();
        int seq = 1;
        for (Store.Phone p : k.phones) {
            phones.add(map("seqno", seq++, "phone_number", p.number, "email_address", null, "phonetype_id", p.type));
        }
        for (String e : k.emails) {
            phones.add(map("seqno", seq++, "phone_number", null, "email_address", e, "phonetype_id", "EM"));
        }
        return map("id", String.valueOf(k.contact_no), "first_name", k.first_name, "last_name", k.last_name,
                "middle_initial", k.middle_initial, "prefix", k.prefix, "suffix", k.suffix, "contact_phones", phones,
                "contact_links", links);
    }

    private static Object list(Call c) {
        Account a = c.account(c.param(0));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Contact k : c.b.store.contacts.values()) {
            if (k.links.containsKey(a.cs_no)) out.put(String.valueOf(k.contact_no), contactRes(c, a, k));
        }
        return map("result", "ok", "contacts", out);
    }

    private static Object one(Call c) {
        Account a = c.account(c.param(0));
        Contact k = linked(c, a);
        if (k == null) throw new Reply(404, map("error", "Contact not found"));
        return contactRes(c, a, k);
    }

    private static Object lists(Account a) {
        return map("result", "ok", "contact_lists", map("emergency", a.emergency));
    }

    /** Body {"emergency":[contact_no,...]} (or that map under "contact_lists"): the new emergency call list. */
    private static Object reorder(Call c) {
        Account a = c.account(c.param(0));
        JsonObject body = c.body;
        if (body != null && body.has("contact_lists") && body.get("contact_lists").isJsonObject()) body = body.getAsJsonObject("contact_lists");
        JsonElement order = body == null ? null : body.get("emergency");
        if (order == null || !order.isJsonArray()) throw new Reply(400, map("result", "error", "msg", "Missing emergency list"));
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : order.getAsJsonArray()) {
            Contact k = c.b.store.contact(e.getAsInt());
            if (k != null && k.links.containsKey(a.cs_no) && !list.contains(k.contact_no)) list.add(k.contact_no);
        }
        a.emergency.clear();
        a.emergency.addAll(list);
        return lists(a);
    }

    /** The "links" of a CreateContactReq: the user's accounts by cs_no with the emergency flag, or null if one is not theirs. */
    private static Map<String, Boolean> links(Call c, Account a) {
        JsonElement l = c.body.get("links");
        Map<String, Boolean> out = new LinkedHashMap<>();
        if (l == null || !l.isJsonObject() || l.getAsJsonObject().size() == 0) {
            out.put(a.cs_no, false);
            return out;
        }
        for (Map.Entry<String, JsonElement> e : l.getAsJsonObject().entrySet()) {
            if (!c.user.accounts.containsKey(e.getKey()) || c.b.store.account(e.getKey()) == null) return null;
            out.put(e.getKey(), !e.getValue().isJsonNull() && e.getValue().getAsBoolean());
        }
        return out;
    }

    /** Copies names, verify flag, passcode (when sent), phones and e-mails from a CreateContactReq; the lists replace the old ones. */
    private static void fields(Call c, Contact k) {
        if (c.str("first_name") != null) k.first_name = c.str("first_name");
        if (c.str("last_name") != null) k.last_name = c.str("last_name");
        if (c.str("verify_flag") != null) k.verify = c.str("verify_flag");
        if (c.str("passcode") != null) k.passcode = c.str("passcode");
        k.phones.clear();
        k.emails.clear();
        JsonElement phones = c.body.get("phone"), emails = c.body.get("email");
        if (phones != null && phones.isJsonArray()) {
            for (JsonElement p : phones.getAsJsonArray()) {
                String number = Call.str(p.getAsJsonObject(), "phone"), type = Call.str(p.getAsJsonObject(), "type");
                if (number != null && !number.isEmpty()) k.phones.add(new Store.Phone(number, type == null ? "" : type));
            }
        }
        if (emails != null && emails.isJsonArray()) {
            for (JsonElement e : emails.getAsJsonArray()) {
                String email = Call.str(e.getAsJsonObject(), "email");
                if (email != null && !email.isEmpty()) k.emails.add(email);
            }
        }
    }

    /**
     * Puts the contact on exactly the listed accounts among the user's, with their emergency flags; the relationship
     * and authority go to this account's link and to new ones.
     */
    private static void applyLinks(Call c, Account a, Contact k, Map<String, Boolean> links) {
        String relation = c.str("relationship"), auth = c.str("auth_id");
        for (String cs : c.user.accounts.keySet()) {
            Account acct = c.b.store.account(cs);
            if (acct == null) continue;
            if (!links.containsKey(cs)) {
                if (k.links.remove(cs) != null) acct.emergency.remove((Integer) k.contact_no);
                continue;
            }
            Link l = k.links.get(cs);
            boolean created = l == null;
            if (created) {
                l = new Link();
                for (Contact other : c.b.store.contacts.values()) {
                    Link ol = other.links.get(cs);
                    if (ol != null) l.seqno = Math.max(l.seqno, ol.seqno);
                }
                l.seqno++;
                k.links.put(cs, l);
            }
            if (created || cs.equals(a.cs_no)) {
                if (relation != null) l.relation = relation;
                if (auth != null) l.auth_id = auth;
            }
            boolean emergency = links.get(cs);
            if (emergency && !acct.emergency.contains(k.contact_no)) acct.emergency.add(k.contact_no);
            if (!emergency) acct.emergency.remove((Integer) k.contact_no);
        }
    }

    private static Object add(Call c) {
        Account a = c.account(c.param(0));
        if (c.body == null) throw new Reply(400, error("Missing contact"));
        Map<String, Boolean> links = links(c, a);
        if (links == null) return error("Invalid contact_link parameters");
        Contact k = new Contact();
        fields(c, k);
        if (k.first_name == null || k.first_name.trim().isEmpty() || k.last_name == null || k.last_name.trim().isEmpty()) {
            return error("First and last name are required");
        }
        k.contact_no = c.b.store.nextContactNo++;
        c.b.store.contacts.put(k.contact_no, k);
        applyLinks(c, a, k, links);
        return map("result", "ok", "contact_no", k.contact_no);
    }

    private static Object edit(Call c) {
        Account a = c.account(c.param(0));
        Contact k = linked(c, a);
        if (k == null) return error("Contact not found");
        if (c.body == null) throw new Reply(400, error("Missing contact"));
        Map<String, Boolean> links = links(c, a);
        if (links == null) return error("Invalid contact_link parameters");
        fields(c, k);
        applyLinks(c, a, k, links);
        return ok();
    }

    /** With the body {"unlink":true} the contact leaves this account; without a body it is deleted everywhere. */
    private static Object deleteOrUnlink(Call c) {
        Account a = c.account(c.param(0));
        Contact k = linked(c, a);
        if (k == null) return error("Contact not found");
        boolean unlink = c.body != null && "true".equals(c.str("unlink"));
        for (String cs : new ArrayList<>(k.links.keySet())) {
            if (unlink && !cs.equals(a.cs_no)) continue;
            k.links.remove(cs);
            Account acct = c.b.store.account(cs);
            if (acct != null) acct.emergency.remove((Integer) k.contact_no);
        }
        if (k.links.isEmpty()) c.b.store.contacts.remove(k.contact_no);
        return ok();
    }

    private static Object emergency(Call c, boolean on) {
        Account a = c.account(c.param(0));
        Contact k = linked(c, a);
        if (k == null) return error("Contact not found");
        if (on && !a.emergency.contains(k.contact_no)) a.emergency.add(k.contact_no);
        if (!on) a.emergency.remove((Integer) k.contact_no);
        return ok();
    }
}
