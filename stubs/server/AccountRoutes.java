// Stand-in for the account part of the app's server: WeChat QR sign-in, account status, password,
// redeem codes, membership plans and orders, invites and rebates, devices and notices. Sign-in and
// billing are plain: an account is no member and an order stays unpaid until a test's own
// markMember or payOrder; only a code from a test's issueCode redeems, once; coupons and notices are
// only those a test's addNotice left. POST /login/qr/scan stands in for the phone that scans and
// confirms a login code.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {
    static final long DAY = 86400000L;
    static final String[][] PLANS = {{"month", "月卡", "1800", "30", ""}, {"year", "年卡", "12800", "365", "最划算"},
            {"life", "永久", "29800", "0", ""}};

    static final class Account {
        final String phone;
        final long uid;
        final String code;
        String password = "";
        int redeemed;
        Account boundTo;
        long boundAt;
        final List<Account> invitees = new ArrayList<>();
        final List<JSONObject> withdrawals = new ArrayList<>();
        final List<String> tokens = new ArrayList<>();

        Account(String phone, long uid) {
            this.phone = phone;
            this.uid = uid;
            this.code = "YC" + (1000 + uid);
        }
    }

    static final class Device {
        final long id;
        final Account account;
        long lastSeen = System.currentTimeMillis();

        Device(long id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    final AppServer server;
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Device> sessions = new ConcurrentHashMap<>();
    // ticket -> [created ms, confirmed token or null]
    final Map<String, Object[]> tickets = new ConcurrentHashMap<>();
    // order id -> [account, plan row]
    final Map<String, Object[]> orders = new ConcurrentHashMap<>();
    long nextId = 1;

    private AccountRoutes(AppServer server) {
        this.server = server;
    }

    static void register(AppServer server) {
        AccountRoutes a = new AccountRoutes(server);
        server.route("POST", "/login/qr", r -> a.newTicket());
        server.route("GET", "/login/qr/status", r -> a.ticketStatus(r.query.get("ticket")));
        server.route("POST", "/login/qr/scan", r -> a.scan(r.body));
        server.route("GET", "/account", r -> a.status(a.device(r).account));
        server.route("POST", "/redeem", r -> a.redeem(a.device(r).account, r.body.optString("code")));
        server.route("POST", "/password", r -> a.password(a.device(r).account, r.body));
        server.route("GET", "/notice", r -> a.notices(a.device(r).account));
        server.route("GET", "/plans", r -> {
            a.device(r);
            return a.plans();
        });
        server.route("POST", "/orders", r -> a.order(a.device(r).account, r.body));
        server.route("GET", "/orders/status", r -> {
            a.device(r);
            return new JSONObject().put("paid", server.paidOrders.contains(r.query.get("id")));
        });
        server.route("GET", "/invite", r -> a.invite(a.device(r).account));
        server.route("POST", "/invite/bind", r -> {
            a.bind(a.device(r).account, r.body.optString("code").trim());
            return new JSONObject();
        });
        server.route("POST", "/invite/withdraw", r -> a.withdraw(a.device(r).account, r.body));
        server.route("GET", "/devices", r -> a.devices(a.device(r)));
        server.route("POST", "/devices/offline", r -> a.offline(a.device(r), r.body.optLong("id")));
    }

    synchronized JSONObject newTicket() throws Exception {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new Object[]{System.currentTimeMillis(), null});
        return new JSONObject().put("ticket", ticket).put("qr_url", server.baseUrl() + "/login/qr/scan?ticket=" + ticket)
                .put("expires_in", 120);
    }

    synchronized JSONObject ticketStatus(String ticket) throws Exception {
        Object[] t = ticket == null ? null : tickets.get(ticket);
        if (t == null || t[1] == null && System.currentTimeMillis() - (Long) t[0] > 120000L) {
            return new JSONObject().put("status", "expired");
        }
        if (t[1] == null) return new JSONObject().put("status", "waiting");
        tickets.remove(ticket);
        Device d = sessions.get((String) t[1]);
        return new JSONObject().put("status", "confirmed").put("token", t[1]).put("account", status(d.account));
    }

    // The phone's side: {ticket, phone?}; the account is made on its first login.
    synchronized JSONObject scan(JSONObject body) throws Exception {
        Object[] t = tickets.get(body.optString("ticket"));
        if (t == null) throw new AppServer.Failure(404, "二维码过期了");
        String phone = body.optString("phone", "13800000000");
        Account account = accounts.computeIfAbsent(phone, p -> new Account(p, nextId++));
        String token = UUID.randomUUID().toString();
        account.tokens.add(token);
        sessions.put(token, new Device(nextId++, account));
        t[1] = token;
        return new JSONObject().put("token", token);
    }

    synchronized Device device(AppServer.Request r) throws AppServer.Failure {
        Device d = r.token == null ? null : sessions.get(r.token);
        if (d == null) throw new AppServer.Failure(401, "登录已失效，请重新登录");
        d.lastSeen = System.currentTimeMillis();
        return d;
    }

    // Membership comes only from markMember on one of the account's tokens, a redeemed code or a paid order.
    JSONObject status(Account a) throws Exception {
        long days = 30L * a.redeemed;
        boolean lifetime = false;
        for (String token : a.tokens) if (server.members.contains(token)) days += 30;
        for (Map.Entry<String, Object[]> o : orders.entrySet()) {
            if (o.getValue()[0] == a && server.paidOrders.contains(o.getKey())) {
                String[] plan = (String[]) o.getValue()[1];
                days += Long.parseLong(plan[3]);
                lifetime |= plan[3].equals("0");
            }
        }
        long now = System.currentTimeMillis();
        return new JSONObject().put("user_id", a.phone).put("uid", a.uid).put("phone", a.phone)
                .put("login_expires_at", now + 10 * DAY).put("member_expires_at", days > 0 ? now + days * DAY : 0L)
                .put("lifetime", lifetime).put("build_status", new JSONObject().put("code", "ok"));
    }

    synchronized JSONObject password(Account a, JSONObject body) throws Exception {
        if (!a.password.equals(body.optString("old"))) throw new AppServer.Failure(400, "原密码不对");
        if (body.optString("new").length() < 6) throw new AppServer.Failure(400, "新密码至少 6 位");
        a.password = body.optString("new");
        return status(a);
    }

    // A code from a test's issueCode is good once, for 30 days as markMember gives.
    synchronized JSONObject redeem(Account a, String code) throws Exception {
        if (!server.codes.remove(code)) throw new AppServer.Failure(400, "兑换码不对或已经用过");
        a.redeemed++;
        return status(a);
    }

    // What a test's addNotice left on one of the account's tokens.
    JSONObject notices(Account a) {
        for (String token : a.tokens) if (server.notices.containsKey(token)) return server.notices.get(token);
        return new JSONObject();
    }

    JSONObject plans() throws Exception {
        JSONArray list = new JSONArray();
        for (String[] p : PLANS) {
            list.put(new JSONObject().put("id", p[0]).put("name", p[1]).put("price_fen", Integer.parseInt(p[2]))
                    .put("days", Integer.parseInt(p[3])).put("tag", p[4]));
        }
        return new JSONObject().put("plans", list);
    }

    synchronized JSONObject order(Account a, JSONObject body) throws Exception {
        String[] plan = null;
        for (String[] p : PLANS) if (p[0].equals(body.optString("plan"))) plan = p;
        if (plan == null) throw new AppServer.Failure(400, "没有这个套餐");
        String code = body.optString("invite_code").trim();
        if (!code.isEmpty() && a.boundTo == null) bind(a, code);
        String id = "o" + nextId++;
        orders.put(id, new Object[]{a, plan});
        return new JSONObject().put("order_id", id).put("pay_url", server.baseUrl() + "/pay?order=" + id);
    }

    boolean paidOnce(Account a) {
        for (Map.Entry<String, Object[]> o : orders.entrySet()) {
            if (o.getValue()[0] == a && server.paidOrders.contains(o.getKey())) return true;
        }
        return false;
    }

    // 10% of what the invitee paid, in fen.
    int rebate(Account buyer) {
        int fen = 0;
        for (Map.Entry<String, Object[]> o : orders.entrySet()) {
            if (o.getValue()[0] == buyer && server.paidOrders.contains(o.getKey())) {
                fen += Integer.parseInt(((String[]) o.getValue()[1])[2]) / 10;
            }
        }
        return fen;
    }

    int earned(Account a) {
        int fen = 0;
        for (Account i : a.invitees) fen += rebate(i);
        return fen;
    }

    synchronized JSONObject invite(Account a) throws Exception {
        // A withdrawal waits until it is marked paid; no payout is made here.
        int pending = 0, withdrawn = 0;
        for (JSONObject w : a.withdrawals) {
            if ("paid".equals(w.optString("status"))) withdrawn += w.optInt("fen");
            else pending += w.optInt("fen");
        }
        int available = earned(a) - pending - withdrawn;
        JSONObject o = new JSONObject().put("code", a.code).put("can_bind", a.boundTo == null && !paidOnce(a))
                .put("available_fen", available).put("earned_fen", earned(a)).put("pending_fen", pending)
                .put("withdrawn_fen", withdrawn).put("can_withdraw", pending == 0 && available >= 2000).put("min_withdraw_fen", 2000);
        if (a.boundTo != null) o.put("bound", new JSONObject().put("who", a.boundTo.phone).put("at", a.boundAt));
        JSONArray invitees = new JSONArray();
        int paid = 0;
        for (Account i : a.invitees) {
            boolean member = paidOnce(i);
            if (member) paid++;
            invitees.put(new JSONObject().put("who", i.phone).put("bound_at", i.boundAt).put("member", member)
                    .put("rebate_fen", rebate(i)));
        }
        JSONArray withdrawals = new JSONArray();
        for (JSONObject w : a.withdrawals) withdrawals.put(w);
        return o.put("invited", a.invitees.size()).put("paid_users", paid).put("invitees", invitees)
                .put("withdrawals", withdrawals);
    }

    synchronized void bind(Account a, String code) throws AppServer.Failure {
        if (code.isEmpty()) throw new AppServer.Failure(400, "先填好友的邀请码");
        if (a.boundTo != null || paidOnce(a)) throw new AppServer.Failure(400, "已经不能再填邀请码了");
        Account owner = null;
        for (Account other : accounts.values()) if (other.code.equalsIgnoreCase(code)) owner = other;
        if (owner == null) throw new AppServer.Failure(400, "没有这个邀请码");
        if (owner == a) throw new AppServer.Failure(400, "不能填自己的邀请码");
        a.boundTo = owner;
        a.boundAt = System.currentTimeMillis();
        owner.invitees.add(a);
    }

    synchronized JSONObject withdraw(Account a, JSONObject body) throws Exception {
        JSONObject info = invite(a);
        if (!info.optBoolean("can_withdraw") || body.optInt("fen") != info.optInt("available_fen")) {
            throw new AppServer.Failure(400, "现在不能提现");
        }
        if (body.optString("alipay_account").isEmpty() || body.optString("name").isEmpty()) {
            throw new AppServer.Failure(400, "支付宝账号和实名都要填");
        }
        a.withdrawals.add(new JSONObject().put("status", "pending").put("at", System.currentTimeMillis())
                .put("fen", body.optInt("fen")));
        return new JSONObject();
    }

    synchronized JSONObject devices(Device current) throws Exception {
        JSONArray list = new JSONArray();
        for (Device d : sessions.values()) {
            if (d.account == current.account) {
                list.put(new JSONObject().put("id", d.id).put("name", "车机 " + d.id).put("last_seen", d.lastSeen)
                        .put("current", d == current));
            }
        }
        return new JSONObject().put("devices", list);
    }

    synchronized JSONObject offline(Device current, long id) throws Exception {
        if (id == current.id) throw new AppServer.Failure(400, "本机不能在这里下线");
        if (!sessions.values().removeIf(d -> d.id == id && d.account == current.account)) {
            throw new AppServer.Failure(404, "没有这台设备");
        }
        return new JSONObject();
    }
}
