// Stand-in for the app's REST backend (which can't be had here): sign-in, two-factor codes, V-Code checks and
// changes, password recovery, sign-up and token refresh, answered as DGARestService and DGADataService expect.
package stubbackend;

import static stubbackend.StubBackend.map;

import stubbackend.StubBackend.Call;
import stubbackend.StubBackend.Reply;
import stubbackend.Store.User;

import java.util.ArrayList;
import java.util.Map;

final class SecurityRoutes {
    static final String EMAIL_SENT = "Email has been successfully sent", SMS_SENT = "Text message has been successfully sent";
    private static final String DIGITS = "0123456789";

    private SecurityRoutes() {}

    static void register(StubBackend b) {
        b.route("POST", "DgaApp/login", false, SecurityRoutes::login);
        b.route("POST", "DgaApp/refreshToken", false, SecurityRoutes::refreshToken);
        b.route("GET", "DgaApp/forgotPassword/*", false, SecurityRoutes::forgotPassword);
        b.route("POST", "DgaApp/forgotPassword/*", false, SecurityRoutes::recoverPassword);
        b.route("POST", "SignUp/signUp/dga", false, SecurityRoutes::signUp);
        b.route("POST", "SignUp/sendTemporaryPassword", false, SecurityRoutes::sendTemporaryPassword);
        b.route("POST", "SignUp/verifyPassword", false, SecurityRoutes::verifyPassword);
        b.route("POST", "SignUp/setPassword", false, SecurityRoutes::setPassword);
        b.route("POST", "DgaApp/requestAuthenticationCode", true, SecurityRoutes::requestAuthCode);
        b.route("POST", "DgaApp/verifyAuthenticationCode", true, SecurityRoutes::verifyAuthCode);
        b.route("POST", "DgaApp/verifyVcode", true, SecurityRoutes::verifyVcode);
        b.route("POST", "DgaApp/vcodeDF", true, SecurityRoutes::vcodeDF);
        b.route("POST", "DgaApp/vcode", true, SecurityRoutes::changeVcode);
    }

    static Map<String, Object> userRes(User u) {
        return map("id", u.id, "username", u.username, "first", u.first, "last", u.last, "email", u.email, "phone", u.phone);
    }

    /** Headers username (or the e-mail or phone used at sign-up) and password; the token goes in a header. */
    private static Object login(Call c) {
        User u = c.b.store.user(c.header("username"));
        String password = c.header("password");
        boolean reset = u != null && password != null && password.equals(u.resetPassword);
        if (u == null || password == null || !(password.equals(u.password) || reset)) {
            throw new Reply(401, map("error", "Invalid username or password"));
        }
        if (reset) {
            u.password = password;
            u.resetPassword = null;
        }
        c.newToken = c.b.issueToken(u);
        return map("accounts", AccountRoutes.briefAccounts(c.b, u), "recent", new ArrayList<>(), "user", userRes(u),
                "methods", map("email", u.email, "phone", u.phone));
    }

    private static Object refreshToken(Call c) {
        String old = c.str("refreshToken");
        StubBackend.Session s = c.b.session(old);
        if (s == null) throw new Reply(401, map("error", "Invalid refresh token"));
        c.b.dropSession(old);
        c.newToken = c.b.issueToken(s.user);
        return map("AccessToken", c.newToken, "RefreshToken", c.newToken);
    }

    /** The address must be one of the user's own; "sms" and "phone" both mean the phone. */
    private static String channelAddress(User u, String address, String method) {
        boolean email = "email".equals(method);
        if (!email && !"sms".equals(method) && !"phone".equals(method)) return null;
        String own = email ? u.email : u.phone;
        if (own == null) return null;
        return address == null || own.equalsIgnoreCase(address) || Store.samePhone(own, address) ? own : null;
    }

    /** Body {"username": address, "method": "email"|"sms", "use": "email"|"sms"|"vcode"}. */
    private static Object requestAuthCode(Call c) {
        String method = c.str("method"), use = c.str("use");
        String to = "phone".equals(method) ? null : channelAddress(c.user, c.str("username"), method);
        if (to == null) return map("result", "error", "error", "No such contact method");
        String code = c.b.newCode(6, DIGITS);
        c.b.pendingCodes.put(c.user.id + ("vcode".equals(use) ? ":vcode" : ":login"), code);
        c.b.send(to, "vcode".equals(use) ? "V-Code change code" : "authentication code", code);
        return map("result", "email".equals(method) ? EMAIL_SENT : SMS_SENT);
    }

    /** Body {"username": address, "use": "email"|"sms", "code"}; answers {"result": user} or {"result": null}. */
    private static Object verifyAuthCode(Call c) {
        String key = c.user.id + ":login", code = c.str("code");
        if (code == null || !code.trim().equals(c.b.pendingCodes.get(key))) return map("result", null);
        c.b.pendingCodes.remove(key);
        return map("result", userRes(c.user));
    }

    /** Headers username and vcode; a wrong V-Code is a 401 whose body says "Invalid vcode". */
    private static Object verifyVcode(Call c) {
        c.requireVcode(map("error", "Invalid vcode"));
        return map("result", "ok");
    }

    /** Body {"username","code","old_vcode","new_vcode","confirm_vcode"}, the code from requestAuthCode with use "vcode". */
    private static Object vcodeDF(Call c) {
        String key = c.user.id + ":vcode", code = c.str("code"), next = c.str("new_vcode");
        String error = null;
        if (code == null || !code.trim().equals(c.b.pendingCodes.get(key))) error = "Invalid authentication code";
        else if (!c.user.vcode.equals(c.str("old_vcode"))) error = "Invalid vcode";
        else if (next == null || !next.matches("\\d{6,10}")) error = "V-Code must be 6 to 10 digits";
        else if (!next.equals(c.str("confirm_vcode"))) error = "V-Codes do not match";
        if (error != null) return map("result", "error", "error", error);
        c.b.pendingCodes.remove(key);
        c.user.vcode = next;
        return map("result", "ok");
    }

    /** Headers vcode (the new one), username and password. */
    private static Object changeVcode(Call c) {
        String next = c.header("vcode");
        if (!c.user.password.equals(c.header("password"))) return map("result", "error", "error", "Invalid password");
        if (next == null || !next.matches("\\d{6,10}")) return map("result", "error", "error", "V-Code must be 6 to 10 digits");
        c.user.vcode = next;
        return map("result", "ok");
    }

    /** GET with the username: the addresses a reset can go to. */
    private static Object forgotPassword(Call c) {
        User u = c.b.store.user(c.param(0));
        if (u == null) return map("error", "User not found");
        if (u.email == null && u.phone == null) return map("error", "no method available");
        return map("email", u.email, "phone", u.phone, "result", null, "error", null);
    }

    /** POST with the username in the path and {"method"}: sends a temporary password to the user's address for it. */
    private static Object recoverPassword(Call c) {
        User u = c.b.store.user(c.param(0));
        if (u == null) return map("error", "User not found");
        String to = channelAddress(u, null, c.str("method"));
        if (to == null) return map("error", "No such contact method");
        u.resetPassword = "Tmp" + c.b.newCode(6, DIGITS);
        c.b.send(to, "password reset, temporary password", u.resetPassword);
        return map("data", map("methods", map("email", u.email, "phone", u.phone)), "result", "Password reset sent", "error", null);
    }

    /** Body {"id": e-mail or phone, "vcode"}: the customer proves who they are with their V-Code. */
    private static Object signUp(Call c) {
        String id = c.str("id"), vcode = c.str("vcode");
        if (id == null || id.isEmpty() || vcode == null || vcode.isEmpty()) throw new Reply(400, map("error", "Missing id or vcode"));
        User u = c.b.store.user(id);
        if (u == null || !u.vcode.equals(vcode)) throw new Reply(400, map("error", "Invalid id or vcode"));
        String result = u.password != null ? "User already exists" : "User has been successfully created";
        return map("user_id", Integer.parseInt(u.id), "email", u.email, "phone", u.phone, "result", result, "error", null);
    }

    /** Body {"id", "method": "email"|"phone"}: sends a temporary password (the code the user types next). */
    private static Object sendTemporaryPassword(Call c) {
        User u = c.b.store.user(c.str("id"));
        String method = c.str("method");
        String to = u == null ? null : channelAddress(u, null, method);
        if (to == null) return map("result", "error", "error", "No such user or contact method");
        u.tempPassword = c.b.newCode(6, DIGITS);
        c.b.send(to, "temporary password", u.tempPassword);
        return map("result", "email".equals(method) ? EMAIL_SENT : SMS_SENT);
    }

    /** Body {"id", "password": the temporary password typed}. */
    private static Object verifyPassword(Call c) {
        User u = c.b.store.user(c.str("id"));
        String typed = c.str("password");
        if (u == null || u.tempPassword == null || !u.tempPassword.equals(typed == null ? null : typed.trim())) {
            return map("result", "Invalid password", "error", "Invalid password");
        }
        return map("email", u.email, "phone", u.phone, "result", "Valid password", "error", null);
    }

    /** Body {"temporaryPassword","password1","password2","id","vcode"}: sets the password the user signs in with. */
    private static Object setPassword(Call c) {
        User u = c.b.store.user(c.str("id"));
        String p1 = c.str("password1"), temp = c.str("temporaryPassword");
        String error = null;
        if (u == null || u.tempPassword == null || temp == null || !u.tempPassword.equals(temp.trim())) error = "Invalid temporary password";
        else if (!u.vcode.equals(c.str("vcode"))) error = "Invalid vcode";
        else if (p1 == null || p1.length() < 8) error = "Password must be at least 8 characters";
        else if (!p1.equals(c.str("password2"))) error = "Passwords do not match";
        if (error != null) return map("result", "error", "error", error);
        u.password = p1;
        u.tempPassword = null;
        u.resetPassword = null;
        return map("result", "Password has been set successfully");
    }
}
