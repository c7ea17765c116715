package bankstub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the bank server stand-in (see BankServer): the bank's state, loaded from the data file,
 * and the work of each operation of the README's "Bank server stand-in" protocol.
 */
final class Bank {
    static final String OK = "CONFIRM_OK";
    static final Set<String> OPS = Set.of("PAIRING", "ACK_PAIRING", "RESET_PAIRING", "SERVICE", "VERSION",
            "REGISTER_SIGN_KEY", "SKIP_SIGN_KEY", "GET_SIGNABLE", "GET_LOGICAL_PAYMENTS", "GET_TRANSACTIONS",
            "MARK_FOR_SIGNING", "DEMARK_FOR_SIGNING", "SEND_SIGNATURE", "SEND_ORDER", "GET_ORDERS", "VEU_START",
            "VEU_LOADING_STATUS", "VEU_GET_ORDERS", "VEU_GET_LOGICAL_PAYMENTS", "VEU_SIGN_ORDER", "VEU_CANCEL_ORDER",
            "GET_ACCOUNTS", "GET_ACCOUNT_STATEMENTS", "GET_ACCOUNT_STATEMENT_TRANSACTIONS",
            "SEARCH_IN_ACCOUNT_STATEMENTS", "GET_BALANCES", "GET_ORDER_COUNTS");
    static final List<String> PROFILE = List.of("appMode", "permPaymentsSign", "permPaymentsTransmit",
            "permPaymentsSignatureFiles", "permPaymentsSent", "permFinancialStatus", "supportMail", "supportPhone",
            "pwdNumbersOnly", "pwdMinLength", "pwdMaxLength", "pwdMinUpcase", "pwdMinLowcase", "pwdMinNumbers",
            "pwdMinSpecsign");
    static final int PAGE = 32;
    static final long VEU_LOADING_MILLIS = 2000;

    static final class Device {
        String id;
        String user;
        PublicKey key;
        PublicKey signKey;
        String keyHash;
        boolean confirmed;
        boolean skippedSignKey;
        Rec service;
    }

    private final Rec data;
    private final byte[] serverKey;
    private final List<Rec> orders;
    final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private long veuStartedAt;
    private Device dev;
    private Rec user;

    Bank(Rec data, PublicKey serverKey) throws GeneralSecurityException {
        this.data = data;
        this.serverKey = serverKey.getEncoded();
        orders = data.kids("order");
        data.kids.removeAll(orders);
        for (Rec o : orders) {
            o.set("signData", signData("ORDER " + o.get("fileId"), o, "fileIdentifier", "orderType", "amount",
                    "currency", "creationTime", "bank"));
        }
        for (Rec s : data.kids) {
            if (s.kind.equals("pub") || s.kind.equals("spr") || s.kind.equals("hca")) {
                s.set("signData", signData(s.kind.toUpperCase(Locale.ROOT) + " " + s.get("id"), s));
            }
        }
        for (Rec a : data.kids("account")) {
            for (Rec st : a.kids("statement")) {
                for (Rec t : st.kids("statementTransaction")) {
                    t.set("statementId", st.get("statementId")).set("interim", st.get("interim"));
                    if (!st.get("statementNumber").isEmpty()) {  // an interim statement may have none
                        t.set("accountStatementNumber", st.get("statementNumber"));
                    }
                }
            }
        }
    }

    /** Answers one request; throws IllegalArgumentException when its body is malformed. */
    synchronized Rec handle(String op, byte[] body, String signature) {
        Rec req = Rec.parse(body);
        Rec res = new Rec("");
        String result;
        try {
            result = check(op, req, body, signature);
            result = result != null ? result : run(op, req, res);
        } catch (NumberFormatException e) {
            result = "CONFIRM_ERROR";
        }
        Rec out = new Rec("").add("result", result).add("nonce", req.get("nonce"));
        if (result.equals(OK)) {
            out.fields.addAll(res.fields);
            out.kids.addAll(res.kids);
        }
        return out;
    }

    /** The bank side confirms the pairing of the user's devices; returns how many it confirmed. */
    synchronized int confirm(String userId) {
        int n = 0;
        for (Device d : devices.values()) {
            if (d.user.equals(userId) && !d.confirmed) {
                d.confirmed = true;
                n++;
            }
        }
        return n;
    }

    /** The bank side marks a signable for mobile signing (as a desktop client does); false if unknown. */
    synchronized boolean mark(String kind, String id) {
        Rec s = signable(kind, id);
        if (s != null) {
            unmarkAll();
            s.set("marked", true);
        }
        return s != null;
    }

    private String check(String op, Rec req, byte[] body, String signature) {
        user = find(data.kids("user"), "id", req.get("user"));
        boolean pairing = op.equals("PAIRING");
        if (!op.equals(req.get("op")) || user == null) {
            return pairing ? "CONFIRM_ERROR_REGISTER_DEVICE" : "CONFIRM_ERROR_NOT_ALLOWED";
        }
        PublicKey key;
        if (pairing) {
            dev = null;
            try {
                key = publicKey(req.get("deviceKey"));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return "CONFIRM_ERROR_REGISTER_DEVICE";
            }
        } else {
            dev = devices.get(req.get("device"));
            if (dev == null || !dev.user.equals(user.get("id"))) {
                return "CONFIRM_ERROR_NOT_ALLOWED";
            }
            key = dev.key;
        }
        if (!verify(key, body, signature)) {
            return "CONFIRM_ERROR_NOT_ALLOWED";
        }
        String nonce = req.get("nonce");
        if (nonce.isEmpty() || Math.abs(req.num("time") - now()) > 600 || !nonces.add(nonce)) {
            return "CONFIRM_ERROR_REPLAY_ATTACK";
        }
        if (pairing) {
            dev = new Device();
            byte[] id = new byte[8];
            random.nextBytes(id);
            dev.id = hex(id);
            dev.user = user.get("id");
            dev.key = key;
            dev.keyHash = keyHash(serverKey, key.getEncoded());
        } else if (!dev.confirmed && !op.equals("ACK_PAIRING") && !op.equals("RESET_PAIRING")) {
            return "CONFIRM_ERROR_NOT_ALLOWED";
        }
        return null;
    }

    private String run(String op, Rec req, Rec res) {
        String name = user.get("name");
        if ((op.contains("ACCOUNT") || op.equals("GET_BALANCES")) && !user.is("permFinancialStatus")) {
            return "CONFIRM_ERROR_NOT_ALLOWED";
        }
        switch (op) {
            case "PAIRING":
                devices.put(dev.id, dev);
                System.out.println("Pairing request: user " + dev.user + ", device " + dev.id + ", key hash "
                        + dev.keyHash + " (" + req.get("deviceManufacturer") + " " + req.get("deviceModel")
                        + "). The bank confirms it with: confirm " + dev.user);
                res.add("device", dev.id).add("serverKey", Base64.getEncoder().encodeToString(serverKey))
                        .add("keyHash", dev.keyHash);
                return OK;
            case "ACK_PAIRING":
                if (!dev.confirmed) {
                    return "CONFIRM_ERROR_ACK_PAIRING";
                }
                for (String k : PROFILE) {
                    res.add(k, user.get(k));
                }
                return OK;
            case "RESET_PAIRING":
                devices.remove(dev.id);
                return OK;
            case "SERVICE":
                dev.service = req;
                return OK;
            case "VERSION":
                for (String k : List.of("serverVersion", "supportedAppVersion", "deprecatedAppVersion")) {
                    for (String v : data.all(k)) {
                        res.add(k, v);
                    }
                }
                return OK;
            case "REGISTER_SIGN_KEY":
                try {
                    dev.signKey = publicKey(req.get("signKey"));
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return "CONFIRM_ERROR_REGISTER_SIGNATURE_KEY";
                }
                dev.skippedSignKey = false;
                return OK;
            case "SKIP_SIGN_KEY":
                dev.skippedSignKey = true;
                return OK;
            case "GET_SIGNABLE": {
                Rec m = marked();
                if (m != null && m.kind.equals("order")) {
                    res.kids.add(view(m));
                    page(res, m.kids("logicalPayment"), req);
                } else if (m != null) {
                    res.kids.add(m.copy());
                }
                return OK;
            }
            case "GET_LOGICAL_PAYMENTS":
            case "VEU_GET_LOGICAL_PAYMENTS": {
                Rec o = op.startsWith("VEU") ? veuOrder(req) : order(req.get("order"));
                if (o == null) {
                    return "CONFIRM_ERROR";
                }
                page(res, o.kids("logicalPayment"), req);
                return OK;
            }
            case "GET_TRANSACTIONS": {
                Rec o = req.get("bank").isEmpty() ? order(req.get("order")) : veuOrder(req);
                Rec lp = o == null ? null : find(o.kids("logicalPayment"), "logicalPaymentId", req.get("logicalPayment"));
                if (lp == null) {
                    return "CONFIRM_ERROR";
                }
                page(res, lp.kids("transaction"), req);
                return OK;
            }
            case "GET_ORDERS": {
                String list = req.get("list");
                if (!List.of("SIGN", "SEND", "TRANSMITTED").contains(list)) {
                    return "CONFIRM_ERROR";
                }
                List<Rec> rows = new ArrayList<>();
                for (Rec o : orders) {
                    if (o.get("list").equals(list)) {
                        rows.add(view(o));
                    }
                }
                page(res, rows, req);
                return OK;
            }
            case "GET_ORDER_COUNTS": {
                int sign = 0;
                int send = 0;
                for (Rec o : orders) {
                    Rec v = o.get("list").startsWith("VEU") ? new Rec("") : view(o);
                    sign += v.is("signAllowed") ? 1 : 0;
                    send += o.get("list").equals("SEND") && v.is("sendAllowed") ? 1 : 0;
                }
                res.add("countSignAllowed", sign).add("countSendAllowed", send);
                return OK;
            }
            case "MARK_FOR_SIGNING": {
                Rec o = order(req.get("order"));
                if (o == null || !view(o).is("signAllowed")) {
                    return "CONFIRM_ERROR_MARK_PAYMENT";
                }
                unmarkAll();
                o.set("marked", true);
                res.kids.add(view(o));
                return OK;
            }
            case "DEMARK_FOR_SIGNING": {
                Rec s = signable(req.get("kind"), req.get("id"));
                if (s == null || !s.is("marked")) {
                    return "CONFIRM_ERROR_DEMARK_PAYMENT";
                }
                s.set("marked", false);
                return OK;
            }
            case "SEND_SIGNATURE":
                return sendSignature(req, res, name);
            case "SEND_ORDER": {
                Rec o = order(req.get("order"));
                if (o == null || !o.get("list").equals("SEND") || !view(o).is("sendAllowed")) {
                    return "CONFIRM_ERROR_SEND_PAYMENT";
                }
                transmit(o, name);
                res.kids.add(view(o));
                return OK;
            }
            case "VEU_START":
            case "VEU_LOADING_STATUS":
                if (op.equals("VEU_START")) {
                    veuStartedAt = System.currentTimeMillis();
                }
                for (Rec b : data.kids("veuBank")) {
                    res.kids.add(bankView(b));
                }
                return OK;
            case "VEU_GET_ORDERS": {
                Rec b = find(data.kids("veuBank"), "bankParameterName", req.get("bank"));
                if (b == null) {
                    return "CONFIRM_ERROR";
                }
                page(res, veuOrders(b.get("bankParameterName")), req);
                return OK;
            }
            case "VEU_SIGN_ORDER":
            case "VEU_CANCEL_ORDER": {
                boolean sign = op.equals("VEU_SIGN_ORDER");
                Rec o = veuOrder(req);
                if (o == null) {
                    return "CONFIRM_ERROR";
                }
                if (dev.signKey == null || !view(o).is("signAllowed") || !verify(dev.signKey,
                        o.get("signData").getBytes(StandardCharsets.UTF_8), req.get("signature"))) {
                    return sign ? "CONFIRM_ERROR_SIGN_PAYMENT" : "CONFIRM_ERROR_CANCEL_PAYMENT";
                }
                boolean complete = complete(o);
                if (sign) {
                    addSignature(o, name);
                } else {
                    o.set("canceled", true);
                }
                audit(o, sign ? "SIGNED" : "CANCELED", name, !sign ? "CANCEL" : complete ? "COMPLETE_SIGNED" : "PARTLY_SIGNED");
                if (!sign || complete) {
                    move(o, sign ? "VEU_SIGNED" : "VEU_CANCELED");
                }
                return OK;
            }
            case "GET_ACCOUNTS": {
                List<Rec> rows = new ArrayList<>();
                for (Rec a : data.kids("account")) {
                    rows.add(a.copy().set("statements", a.kids("statement").size()));
                }
                page(res, rows, req);
                return OK;
            }
            case "GET_ACCOUNT_STATEMENTS": {
                Rec a = find(data.kids("account"), "accountId", req.get("account"));
                if (a == null) {
                    return "CONFIRM_ERROR";
                }
                List<Rec> rows = new ArrayList<>();
                for (Rec s : a.kids("statement")) {
                    rows.add(s.copy().set("transactions", s.kids("statementTransaction").size()));
                }
                page(res, rows, req);
                return OK;
            }
            case "GET_ACCOUNT_STATEMENT_TRANSACTIONS": {
                Rec a = find(data.kids("account"), "accountId", req.get("account"));
                Rec s = a == null ? null : find(a.kids("statement"), "statementId", req.get("statement"));
                if (s == null) {
                    return "CONFIRM_ERROR";
                }
                page(res, s.kids("statementTransaction"), req);
                return OK;
            }
            case "SEARCH_IN_ACCOUNT_STATEMENTS": {
                Rec a = find(data.kids("account"), "accountId", req.get("account"));
                if (a == null) {
                    return "CONFIRM_ERROR";
                }
                String term = req.get("term").toLowerCase(Locale.ROOT);
                List<Rec> hits = new ArrayList<>();
                for (Rec s : a.kids("statement")) {
                    for (Rec t : s.kids("statementTransaction")) {
                        for (String k : List.of("counterpartName", "purpose", "reference", "bookingText", "eref", "money")) {
                            if (!term.isEmpty() && t.get(k).toLowerCase(Locale.ROOT).contains(term)) {
                                hits.add(t);
                                break;
                            }
                        }
                    }
                }
                hits.sort(Comparator.comparingLong((Rec t) -> t.num("bookingDate")).reversed());
                page(res, hits, req);
                return OK;
            }
            case "GET_BALANCES":
                page(res, balances(), req);
                return OK;
            default:
                return "CONFIRM_ERROR";
        }
    }

    private String sendSignature(Rec req, Rec res, String name) {
        String kind = req.get("kind");
        Rec s = signable(kind, req.get("id"));
        if (s == null) {
            return "CONFIRM_ERROR";
        }
        if (dev.signKey == null || !verify(dev.signKey, s.get("signData").getBytes(StandardCharsets.UTF_8),
                req.get("signature"))) {
            return "CONFIRM_ERROR_SIGNATURE";
        }
        if (!kind.equals("order")) {
            data.kids.remove(s);
            return OK;
        }
        boolean send = req.is("send");
        Rec v = view(s);
        boolean complete = complete(s);
        if (!v.is("signAllowed")) {
            return send ? "CONFIRM_ERROR_SAVE_AND_SEND" : "CONFIRM_ERROR_SAVE_PAYMENT";
        }
        if (send && !(complete && user.is("permPaymentsTransmit"))) {
            return "CONFIRM_ERROR_SAVE_AND_SEND";
        }
        addSignature(s, name);
        s.set("marked", false);
        audit(s, "SIGNED", name, complete ? "COMPLETE_SIGNED" : "PARTLY_SIGNED");
        if (complete) {
            move(s, "SEND");
        }
        if (send) {
            transmit(s, name);
        }
        res.kids.add(view(s));
        return OK;
    }

    private Rec view(Rec o) {
        Rec v = o.copy("audit", "signatureInfo");
        String list = o.get("list");
        boolean signed = false;
        for (Rec si : o.kids("signatureInfo")) {
            signed |= si.get("signatory").equals(user.get("name"));
        }
        v.set("veu", list.startsWith("VEU"));
        v.set("signAllowed", !signed && (list.equals("VEU") || list.equals("SIGN") && user.is("permPaymentsSign")));
        // A SIGN order may be signed and sent when this user's signature is the last one it needs.
        v.set("sendAllowed", user.is("permPaymentsTransmit") && (list.equals("SEND")
                || list.equals("SIGN") && v.is("signAllowed") && complete(o)));
        v.set("marked", o.is("marked"));
        v.set("canceled", o.is("canceled"));
        Rec type = find(data.kids("orderType"), "code", o.get("orderType"));
        v.set("orderTypeText", type == null ? o.get("orderType") : type.get("text"));
        if (o.get("kind").equals("payment")) {
            List<Rec> lps = o.kids("logicalPayment");
            int total = 0;
            for (Rec lp : lps) {
                total += lp.kids("transaction").size();
            }
            long limit = data.num("veuTransactionLimit");
            int fetched = list.startsWith("VEU") && limit > 0 ? (int) Math.min(total, limit) : total;
            v.set("logicalPayments", lps.size()).set("totalTransactions", total)
                    .set("transactionsFetched", fetched).set("notAllFetched", fetched < total);
        }
        return v;
    }

    private Rec bankView(Rec b) {
        Rec v = b.copy();
        String status = b.get("loadingStatus");
        if (veuStartedAt != 0 && System.currentTimeMillis() - veuStartedAt < VEU_LOADING_MILLIS) {
            status = "PENDING";
        }
        v.set("loadingStatus", status);
        v.set("orders", status.equals("FINISHED") ? veuOrders(b.get("bankParameterName")).size() : 0);
        return v;
    }

    private List<Rec> veuOrders(String bank) {
        List<Rec> rows = new ArrayList<>();
        for (Rec o : orders) {
            if (o.get("list").equals("VEU") && o.get("bank").equals(bank)) {
                rows.add(view(o));
            }
        }
        return rows;
    }

    private List<Rec> balances() {
        Map<String, Rec> sums = new LinkedHashMap<>();
        for (Rec a : data.kids("account")) {
            Rec b = sums.computeIfAbsent(a.get("currency"), c -> new Rec("balance").set("currency", c)
                    .set("endBalance", "0.00").set("endBalanceDate", 0).set("valueBalance", "0.00"));
            for (String k : List.of("endBalance", "valueBalance")) {
                b.set(k, new BigDecimal(b.get(k)).add(new BigDecimal(a.get(k).isEmpty() ? "0" : a.get(k))).toPlainString());
            }
            b.set("endBalanceDate", Math.max(b.num("endBalanceDate"), a.num("endBalanceDate")));
        }
        return new ArrayList<>(sums.values());
    }

    private void page(Rec res, List<Rec> rows, Rec req) {
        int offset = (int) Math.max(0, req.num("offset"));
        int count = (int) req.num("count");
        count = count <= 0 || count > PAGE ? PAGE : count;
        res.add("total", rows.size()).add("offset", offset);
        for (int i = offset; i < Math.min(rows.size(), offset + count); i++) {
            res.kids.add(rows.get(i).copy("audit", "signatureInfo"));
        }
    }

    private Rec order(String fileId) {
        for (Rec o : orders) {
            if (o.get("fileId").equals(fileId) && !o.get("list").startsWith("VEU")) {
                return o;
            }
        }
        return null;
    }

    private Rec veuOrder(Rec req) {
        for (Rec o : orders) {
            if (o.get("fileId").equals(req.get("order")) && o.get("list").equals("VEU")
                    && o.get("bank").equals(req.get("bank"))) {
                return o;
            }
        }
        return null;
    }

    private Rec signable(String kind, String id) {
        if (kind.equals("order")) {
            return order(id);
        }
        return List.of("pub", "spr", "hca").contains(kind) ? find(data.kids(kind), "id", id) : null;
    }

    private Rec marked() {
        for (Rec o : orders) {
            if (o.is("marked")) {
                return o;
            }
        }
        for (Rec s : data.kids) {
            if (s.is("marked") && List.of("pub", "spr", "hca").contains(s.kind)) {
                return s;
            }
        }
        return null;
    }

    private void unmarkAll() {
        for (Rec o : orders) {
            o.set("marked", false);
        }
        for (Rec s : data.kids) {
            if (List.of("pub", "spr", "hca").contains(s.kind)) {
                s.set("marked", false);
            }
        }
    }

    private void transmit(Rec o, String name) {
        move(o, "TRANSMITTED");
        if (o.get("kind").equals("payment")) {
            o.set("paymentState", "SEND_SUCCESS");
        }
        audit(o, "SENT", name, "SENDED_SUCCESS");
    }

    /** Moves an order to the end of another list. */
    private void move(Rec o, String list) {
        orders.remove(o);
        o.set("list", list);
        orders.add(o);
    }

    /** True when one more signature is the last one the order needs. */
    private static boolean complete(Rec o) {
        return o.kids("signatureInfo").size() + 1 >= Math.max(1, o.num("signaturesRequired"));
    }

    private void addSignature(Rec o, String name) {
        o.kids.add(new Rec("signatureInfo").add("timestamp", now()).add("signatureType", "MOBILE")
                .add("signatory", name).add("authorisationLevel", user.get("authorisationLevel")));
    }

    private void audit(Rec o, String event, String name, String status) {
        o.kids.add(new Rec("audit").add("event", event).add("user", name).add("time", now()).add("status", status));
    }

    private static Rec find(List<Rec> rows, String key, String value) {
        for (Rec r : rows) {
            if (r.get(key).equals(value)) {
                return r;
            }
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String signData(String head, Rec r, String... keys) throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        for (String[] f : r.fields) {
            if (keys.length == 0 || List.of(keys).contains(f[0])) {
                sb.append(f[0]).append('=').append(f[1]).append('\n');
            }
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        return head + " " + Base64.getEncoder().encodeToString(hash);
    }

    static PublicKey publicKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    static boolean verify(PublicKey key, byte[] data, String base64) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            return base64 != null && s.verify(Base64.getDecoder().decode(base64.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    static String sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** SHA-256 of server key DER and device key DER: the first 10 bytes as 5 groups of 4 hex digits. */
    static String keyHash(byte[] server, byte[] device) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(server);
            String h = hex(md.digest(device)).toUpperCase(Locale.ROOT);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 20; i += 4) {
                sb.append(i == 0 ? "" : " ").append(h, i, i + 4);
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
