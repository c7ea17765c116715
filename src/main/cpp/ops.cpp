// TembankingComm's operation factories and WebserviceOperation: request bodies, signatures and the
// evaluation of the bank server's answers into the model (protocol: README, "Bank server stand-in").
#include "tlib.h"
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <cstring>
#include <ctime>
#include <functional>

namespace {
typedef std::vector<std::pair<std::string, std::string>> Fields;

struct Op {
    std::string type;
    Fields req;  // the operation's own request fields
    ModelP model;
    RecP order, lp, bank, account, statement;
    int listIndex = 0, offset = 0;
    std::string url, user, deviceKey, nonce, result = "CONFIRM_UNKNOWN";
    std::string key() const {
        std::string k = type;
        for (auto& f : req) k += "|" + f.first + "=" + f.second;
        return k;
    }
};
std::map<jlong, std::shared_ptr<Op>> ops;

const char* NUMERIC[] = {"total", "offset", "fileId", "id", "creationTime", "time", "timestamp", "dueTime",
                         "logicalPayments", "transactions", "totalTransactions", "transactionsFetched", "orders",
                         "statements", "endBalanceDate", "bookingDate", "valueDate", "statementId",
                         "statementNumber", "accountId", "logicalPaymentId", "transactionId", "accountStatementNumber",
                         "countSignAllowed", "countSendAllowed", "pwdMinLength", "pwdMaxLength", "pwdMinUpcase",
                         "pwdMinLowcase", "pwdMinNumbers", "pwdMinSpecsign"};
// A child record belongs to the last record of its parent kind.
const char* PARENT[][2] = {{"audit", "order"}, {"signatureInfo", "order"}, {"logicalPayment", "order"},
                           {"transaction", "logicalPayment"}};

std::string escape(const std::string& v) {
    std::string out;
    for (char c : v) out += c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : std::string(1, c);
    return out;
}

EVP_PKEY* privateKey(const std::string& pem) {
    BIO* bio = BIO_new_mem_buf(pem.data(), pem.size());
    EVP_PKEY* k = PEM_read_bio_PrivateKey(bio, nullptr, nullptr, nullptr);
    BIO_free(bio);
    return k;
}

std::string publicDer(EVP_PKEY* k) {
    unsigned char* der = nullptr;
    int n = i2d_PUBKEY(k, &der);
    std::string out(n > 0 ? (char*)der : "", n > 0 ? n : 0);
    OPENSSL_free(der);
    return out;
}

std::string sign(const std::string& pem, const std::string& data) {
    EVP_PKEY* k = privateKey(pem);
    EVP_MD_CTX* c = EVP_MD_CTX_new();
    size_t len = k ? EVP_PKEY_get_size(k) : 0;
    std::string sig(len, '\0');
    if (!k || !EVP_DigestSignInit(c, nullptr, EVP_sha256(), nullptr, k) ||
        !EVP_DigestSign(c, (unsigned char*)&sig[0], &len, (const unsigned char*)data.data(), data.size()))
        len = 0;
    sig.resize(len);
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return sig;
}

bool verify(const std::string& derB64, const std::string& data, const std::string& sigB64) {
    std::string der = unb64(derB64), sig = unb64(sigB64);
    const unsigned char* p = (const unsigned char*)der.data();
    EVP_PKEY* k = d2i_PUBKEY(nullptr, &p, der.size());
    EVP_MD_CTX* c = EVP_MD_CTX_new();
    bool ok = k && !sig.empty() && EVP_DigestVerifyInit(c, nullptr, EVP_sha256(), nullptr, k) &&
              EVP_DigestVerify(c, (const unsigned char*)sig.data(), sig.size(), (const unsigned char*)data.data(),
                               data.size()) == 1;
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(k);
    return ok;
}

// SHA-256 of (server key DER | device key DER): the first 10 bytes in groups of 4 hex digits.
std::string keyHash(const std::string& serverDer, const std::string& deviceDer) {
    std::string hex = sha256Hex(serverDer + deviceDer), out;
    for (int i = 0; i < 20; i += 4) out += (i ? " " : "") + hex.substr(i, 4);
    return out;
}

// The body: lines of key=value; [kind] starts a record. Children are attached to their parent.
struct Body {
    std::multimap<std::string, std::string> top;
    std::vector<RecP> recs;  // top-level records
    std::string get(const std::string& k) const {
        auto it = top.find(k);
        return it == top.end() ? "" : it->second;
    }
};

bool numeric(const std::string& v) {
    size_t i = !v.empty() && v[0] == '-';
    return i < v.size() && v.find_first_not_of("0123456789", i) == std::string::npos;
}

bool parse(const std::string& text, Body& b) {
    if (text.empty() || text.back() != '\n') return false;
    RecP cur;
    std::map<std::string, RecP> last;
    for (const std::string& line : split(text.substr(0, text.size() - 1), '\n')) {
        if (line.size() > 2 && line[0] == '[' && line.back() == ']') {
            cur = std::make_shared<Rec>();
            cur->kind = line.substr(1, line.size() - 2);
            last[cur->kind] = cur;
            b.recs.push_back(cur);
            for (auto& pk : PARENT)
                if (cur->kind == pk[0] && last.count(pk[1])) {
                    b.recs.pop_back();
                    last[pk[1]]->got.push_back(cur);
                    cur->parent = last[pk[1]];
                }
            continue;
        }
        size_t eq = line.find('=');
        if (eq == std::string::npos || eq == 0) return false;
        std::string k = line.substr(0, eq), v;
        for (char c : k)
            if (!isalnum((unsigned char)c)) return false;
        for (size_t i = eq + 1; i < line.size(); i++) {
            if (line[i] != '\\') {
                v += line[i];
                continue;
            }
            char n = ++i < line.size() ? line[i] : 0;
            if (n != '\\' && n != 'n' && n != 'r') return false;
            v += n == 'n' ? '\n' : n == 'r' ? '\r' : '\\';
        }
        for (const char* nk : NUMERIC)
            if (k == nk && !numeric(v)) return false;
        if (cur)
            cur->f.emplace(k, v);
        else
            b.top.emplace(k, v);
    }
    return b.top.count("result") > 0;
}

void countKids(const RecP& r) {
    static const std::map<std::string, std::string> COUNT = {{"order", "logicalPayments"}, {"logicalPayment", "transactions"},
        {"veuBank", "orders"}, {"account", "statements"}, {"statement", "transactions"}};
    auto it = COUNT.find(r->kind);
    if (it != COUNT.end()) r->kids.setTotal(r->n(it->second));
    for (auto& kid : r->got) {
        if (kid->kind == "audit") r->audits.push_back(kid->f);
        if (kid->kind == "signatureInfo") r->infos.push_back(kid->f);
        countKids(kid);
    }
}

// Puts a page of records at [offset, offset + n) of a list whose total the server gives. A page at
// offset 0 is the list as the server now holds it: the rows behind it are fetched again when shown.
void fillPage(Paged& p, long long total, long long offset, const std::vector<RecP>& rows, const RecP& parent) {
    if (offset == 0) p.rows.clear();
    p.setTotal(total);
    for (size_t i = 0; i < rows.size() && offset + (long long)i < total; i++) {
        if (parent) rows[i]->parent = parent;
        p.rows[offset + i] = rows[i];
    }
}

std::vector<RecP> kids(const std::vector<RecP>& recs, const char* kind) {
    std::vector<RecP> v;
    for (auto& r : recs)
        if (r->kind == kind) v.push_back(r);
    return v;
}

// Takes over the fields of an updated record; loaded children stay.
void merge(const RecP& dst, const RecP& src) {
    if (!dst || !src) return;
    dst->f = src->f;
    dst->audits = src->audits;
    dst->infos = src->infos;
    int total = src->kids.total;
    dst->kids.setTotal(total);
}

void apply(Op& op, const Body& b) {
    Model& m = *op.model;
    long long total = atoll(b.get("total").c_str()), offset = atoll(b.get("offset").c_str());
    const std::string& t = op.type;
    RecP first = b.recs.empty() ? nullptr : b.recs[0];
    if (t == "ACK_PAIRING") {
        Map p = {{"pairing", "PAIRED_WITHOUT_SIGN_KEY"}, {"mode", b.get("appMode")}, {"mail", b.get("supportMail")},
                 {"phone", b.get("supportPhone")}};
        for (const char* k : {"permPaymentsSign", "permPaymentsTransmit", "permPaymentsSignatureFiles", "permPaymentsSent",
                              "permFinancialStatus", "pwdNumbersOnly", "pwdMinLength", "pwdMaxLength", "pwdMinUpcase",
                              "pwdMinLowcase", "pwdMinNumbers", "pwdMinSpecsign"})
            if (b.top.count(k)) p[k] = b.get(k);
        m.setAll(p);
    } else if (t == "REGISTER_SIGN_KEY") {
        m.set("pairing", "PAIRED_WITH_SIGN_KEY");
    } else if (t == "SKIP_SIGN_KEY") {
        m.set("pairing", "PAIRED_SKIPPED_SIGN_KEY");
    } else if (t == "VERSION") {
        std::vector<std::string> lists[3];
        const char* keys[3] = {"serverVersion", "supportedAppVersion", "deprecatedAppVersion"};
        for (int i = 0; i < 3; i++)
            for (auto r = b.top.equal_range(keys[i]); r.first != r.second; ++r.first) lists[i].push_back(r.first->second);
        m.setAll({{"serverVersions", join(lists[0], '\n')}, {"supportedVersions", join(lists[1], '\n')},
                  {"deprecatedVersions", join(lists[2], '\n')}});
    } else if (t == "GET_SIGNABLE") {
        // A later page of the signable already marked goes into that record's logical payments.
        bool same = offset > 0 && first && m.marked && m.marked->kind == first->kind && m.marked->s("fileId") == first->s("fileId");
        if (!same) m.marked = first;
        if (first && first->kind == "order")
            fillPage(m.marked->kids, first->n("logicalPayments"), offset, kids(first->got, "logicalPayment"), m.marked);
        if (same) return;
        if (first && !first->s("bank").empty()) {  // a VEU order: its bank, known or made of the name
            RecP bank;
            for (auto& k : m.banks)
                if (k->s("bankParameterName") == first->s("bank")) bank = k;
            if (!bank) {
                bank = std::make_shared<Rec>();
                bank->kind = "veuBank";
                bank->f["bankParameterName"] = first->s("bank");
            }
            first->parent = bank;
        }
    } else if (t == "GET_LOGICAL_PAYMENTS" || t == "VEU_GET_LOGICAL_PAYMENTS") {
        if (op.order) fillPage(op.order->kids, total, offset, kids(b.recs, "logicalPayment"), op.order);
    } else if (t == "GET_TRANSACTIONS") {
        if (op.lp) fillPage(op.lp->kids, total, offset, kids(b.recs, "transaction"), op.lp);
    } else if (t == "GET_ORDERS") {
        fillPage(m.orders[op.listIndex], total, offset, kids(b.recs, "order"), nullptr);
    } else if (t == "VEU_GET_ORDERS") {
        if (op.bank) fillPage(op.bank->kids, total, offset, kids(b.recs, "order"), op.bank);
    } else if (t == "MARK_FOR_SIGNING" || t == "SEND_SIGNATURE" || t == "SEND_ORDER") {
        if (op.order && first && first->kind == "order") merge(op.order, first);
    } else if (t == "DEMARK_FOR_SIGNING") {
        if (op.order) op.order->f["marked"] = "0";
    } else if (t == "GET_ORDER_COUNTS") {
        m.countSign = atoi(b.get("countSignAllowed").c_str());
        m.countSend = atoi(b.get("countSendAllowed").c_str());
    } else if (t == "VEU_START" || t == "VEU_LOADING_STATUS") {
        for (auto& r : kids(b.recs, "veuBank")) {
            RecP known;
            for (auto& k : m.banks)
                if (k->s("bankParameterName") == r->s("bankParameterName")) known = k;
            known ? merge(known, r) : m.banks.push_back(r);
        }
    } else if (t == "GET_ACCOUNTS") {
        fillPage(m.accounts, total, offset, kids(b.recs, "account"), nullptr);
    } else if (t == "GET_ACCOUNT_STATEMENTS") {
        if (op.account) fillPage(op.account->kids, total, offset, kids(b.recs, "statement"), op.account);
    } else if (t == "GET_ACCOUNT_STATEMENT_TRANSACTIONS") {
        if (op.statement) fillPage(op.statement->kids, total, offset, kids(b.recs, "statementTransaction"), op.statement);
    } else if (t == "SEARCH_IN_ACCOUNT_STATEMENTS") {
        std::vector<RecP> hits = kids(b.recs, "statementTransaction");
        fillPage(m.search, total, offset, hits, nullptr);
        for (auto& h : hits) {  // the parent statement: a loaded one, else one made of the hit's fields
            RecP st;
            for (auto& s : op.account ? op.account->kids.rows : std::vector<RecP>())
                if (s && s->s("statementId") == h->s("statementId")) st = s;
            if (!st) {
                st = std::make_shared<Rec>();
                st->kind = "statement";
                st->f = {{"statementId", h->s("statementId")}, {"interim", h->s("interim")}};
            }
            h->parent = st;
        }
    } else if (t == "GET_BALANCES") {
        fillPage(m.balances, total, offset, kids(b.recs, "balance"), nullptr);
    }
}

std::shared_ptr<Op> opOf(JNIEnv* e, jobject o) {
    if (!o || !e->IsInstanceOf(o, e->FindClass(PKG "WebserviceOperation"))) return nullptr;
    auto it = ops.find(e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "uniqueId", "J")));
    return it == ops.end() ? nullptr : it->second;
}

Op& op(JNIEnv* e, jobject o) {
    static Op none;
    auto p = opOf(e, o);
    if (p) return *p;
    none = Op();
    none.model = std::make_shared<Model>();
    return none;
}

std::string fileId(const RecP& r) { return r ? r->s("fileId") : ""; }

// Makes the Java operation; `fill` sets the request fields and references.
jobject create(JNIEnv* e, jobject comm, const char* type, std::function<void(Op&)> fill) {
    LOCK;
    auto p = std::make_shared<Op>();
    p->type = type;
    jclass cc = e->GetObjectClass(comm);
    p->model = modelOf(e, e->GetObjectField(comm, e->GetFieldID(cc, "model", "L" PKG "Tembanking;")));
    if (!p->model) p->model = std::make_shared<Model>();
    p->user = p->model->get("user");
    fill(*p);
    jclass c = e->FindClass(PKG "WebserviceOperation");
    jobject o = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
    ops[e->GetLongField(o, e->GetFieldID(c, "uniqueId", "J"))] = p;
    return o;
}

void page(Op& op, int count, int offset) {
    op.offset = offset;
    op.req.push_back({"offset", std::to_string(offset)});
    op.req.push_back({"count", std::to_string(count)});
}
}  // namespace

#define FACTORY(name, ...) JNI(jobject, TembankingComm, name)(JNIEnv * e, jobject comm, ##__VA_ARGS__)

// The caller passes (user id, server URL, device model, manufacturer).
FACTORY(createPairingOperation, jstring user, jstring url, jstring model, jstring manufacturer) {
    std::string u = str(e, url);
    if (!u.empty() && u.back() == '/') u.pop_back();
    const std::string path = "/fiku/webservice-api";
    if (u.size() >= path.size() && u.compare(u.size() - path.size(), path.size(), path) == 0) u.resize(u.size() - path.size());
    u += path + "/";
    return create(e, comm, "PAIRING", [&](Op& op) {
        op.user = str(e, user);
        op.url = u;
        op.req = {{"url", u}, {"deviceModel", str(e, model)}, {"deviceManufacturer", str(e, manufacturer)}};
    });
}
FACTORY(createAcknowledgePairingOperation) { return create(e, comm, "ACK_PAIRING", [](Op&) {}); }
FACTORY(createResetPairingOperation) { return create(e, comm, "RESET_PAIRING", [](Op&) {}); }
FACTORY(createServiceOperation, jstring token, jstring tokenType, jstring model, jstring manufacturer, jstring version) {
    return create(e, comm, "SERVICE", [&](Op& op) {
        op.req = {{"pushToken", str(e, token)}, {"tokenType", str(e, tokenType)}, {"deviceModel", str(e, model)},
                  {"deviceManufacturer", str(e, manufacturer)}, {"appVersion", str(e, version)}};
    });
}
FACTORY(createVersionOperation, jstring client) {
    return create(e, comm, "VERSION", [&](Op& op) { op.req = {{"client", str(e, client)}}; });
}
FACTORY(createRegisterSignatureKeyOperation) { return create(e, comm, "REGISTER_SIGN_KEY", [](Op&) {}); }
FACTORY(createSkipRegisterSignatureKeyOperation) { return create(e, comm, "SKIP_SIGN_KEY", [](Op&) {}); }
// Paged factories receive (count, offset).
FACTORY(createGetSignableOperation, jint count, jint offset) {
    return create(e, comm, "GET_SIGNABLE", [&](Op& op) { page(op, count, offset); });
}
FACTORY(createGetLogicalPaymentsOperation, jobject payment, jint count, jint offset) {
    return create(e, comm, "GET_LOGICAL_PAYMENTS", [&](Op& op) {
        op.order = recOf(e, payment);
        op.req = {{"order", fileId(op.order)}};
        page(op, count, offset);
    });
}
FACTORY(createGetTransactionsOperation, jobject lp, jobject payment, jobject bank, jint count, jint offset) {
    return create(e, comm, "GET_TRANSACTIONS", [&](Op& op) {
        op.lp = recOf(e, lp);
        op.order = recOf(e, payment);
        op.bank = recOf(e, bank);
        op.req = {{"order", fileId(op.order)}, {"logicalPayment", op.lp ? op.lp->s("logicalPaymentId") : ""}};
        if (op.bank) op.req.push_back({"bank", op.bank->s("bankParameterName")});
        page(op, count, offset);
    });
}
FACTORY(createMarkForSigningOperation, jobject order) {
    return create(e, comm, "MARK_FOR_SIGNING", [&](Op& op) {
        op.order = recOf(e, order);
        op.req = {{"order", fileId(op.order)}};
    });
}
static Fields signable(const RecP& r) {
    if (!r) return {{"kind", ""}, {"id", ""}};
    return r->kind == "order" ? Fields{{"kind", "order"}, {"id", r->s("fileId")}} : Fields{{"kind", r->kind}, {"id", r->s("id")}};
}
FACTORY(createDemarkForSigningOperation, jobject marked) {
    return create(e, comm, "DEMARK_FOR_SIGNING", [&](Op& op) {
        op.order = recOf(e, marked);
        op.req = signable(op.order);
    });
}
// The flag means "send the order after signing".
FACTORY(createSendSignatureOperation, jobject marked, jboolean send) {
    return create(e, comm, "SEND_SIGNATURE", [&](Op& op) {
        op.order = recOf(e, marked);
        op.req = signable(op.order);
        op.req.push_back({"signature", op.order ? b64(op.order->signature) : ""});
        op.req.push_back({"send", send ? "1" : "0"});
    });
}
FACTORY(createSendOrderOperation, jobject order) {
    return create(e, comm, "SEND_ORDER", [&](Op& op) {
        op.order = recOf(e, order);
        op.req = {{"order", fileId(op.order)}};
    });
}
FACTORY(createGetOrdersOperation, jobject list, jint count, jint offset, jboolean) {
    return create(e, comm, "GET_ORDERS", [&](Op& op) {
        std::string name = enumName(e, list);
        op.listIndex = name == "SEND" ? 1 : name == "TRANSMITTED" ? 2 : 0;
        op.req = {{"list", name}};
        page(op, count, offset);
    });
}
FACTORY(createVeuStartOperation) { return create(e, comm, "VEU_START", [](Op&) {}); }
FACTORY(createVeuLoadingStatusOperation) { return create(e, comm, "VEU_LOADING_STATUS", [](Op&) {}); }
FACTORY(createVeuGetOrdersOperation, jobject bank, jint count, jint offset) {
    return create(e, comm, "VEU_GET_ORDERS", [&](Op& op) {
        op.bank = recOf(e, bank);
        op.req = {{"bank", op.bank ? op.bank->s("bankParameterName") : ""}};
        page(op, count, offset);
    });
}
FACTORY(createVeuGetLogicalPaymentsOperation, jobject payment, jobject bank, jint count, jint offset) {
    return create(e, comm, "VEU_GET_LOGICAL_PAYMENTS", [&](Op& op) {
        op.order = recOf(e, payment);
        op.bank = recOf(e, bank);
        op.req = {{"bank", op.bank ? op.bank->s("bankParameterName") : ""}, {"order", fileId(op.order)}};
        page(op, count, offset);
    });
}
static jobject veuSign(JNIEnv* e, jobject comm, const char* type, jobject order, jobject bank) {
    return create(e, comm, type, [&](Op& op) {
        op.order = recOf(e, order);
        op.bank = recOf(e, bank);
        op.req = {{"bank", op.bank ? op.bank->s("bankParameterName") : ""}, {"order", fileId(op.order)},
                  {"signature", op.order ? b64(op.order->signature) : ""}};
    });
}
FACTORY(createVeuSignOrderOperation, jobject order, jobject bank) { return veuSign(e, comm, "VEU_SIGN_ORDER", order, bank); }
FACTORY(createVeuCancelOrderOperation, jobject order, jobject bank) { return veuSign(e, comm, "VEU_CANCEL_ORDER", order, bank); }
FACTORY(createGetAccountsOperation, jint count, jint offset) {
    return create(e, comm, "GET_ACCOUNTS", [&](Op& op) { page(op, count, offset); });
}
// The flag the callers pass is "the server supports search".
FACTORY(createGetAccountStatementsOperation, jobject account, jint count, jint offset, jboolean search) {
    return create(e, comm, "GET_ACCOUNT_STATEMENTS", [&](Op& op) {
        op.account = recOf(e, account);
        op.req = {{"account", op.account ? op.account->s("accountId") : ""}};
        page(op, count, offset);
        op.req.push_back({"searchSupport", search ? "1" : "0"});
    });
}
FACTORY(createGetAccountStatementTransactionsOperation, jobject statement, jint count, jint offset) {
    return create(e, comm, "GET_ACCOUNT_STATEMENT_TRANSACTIONS", [&](Op& op) {
        op.statement = recOf(e, statement);
        RecP account = op.statement ? op.statement->parent.lock() : nullptr;
        op.req = {{"account", account ? account->s("accountId") : ""},
                  {"statement", op.statement ? op.statement->s("statementId") : ""}};
        page(op, count, offset);
    });
}
FACTORY(createSearchInAccountStatementsOperation, jobject account, jstring term, jint count, jint offset) {
    return create(e, comm, "SEARCH_IN_ACCOUNT_STATEMENTS", [&](Op& op) {
        op.account = recOf(e, account);
        op.req = {{"account", op.account ? op.account->s("accountId") : ""}, {"term", str(e, term)}};
        page(op, count, offset);
    });
}
// Receives ("currency", 32, page index).
FACTORY(createGetBalancesOperation, jstring group, jint count, jint pageIndex) {
    return create(e, comm, "GET_BALANCES", [&](Op& op) {
        op.req = {{"group", str(e, group)}};
        page(op, count, pageIndex * 32);
    });
}
FACTORY(createGetOrderCountsOperation, jboolean, jboolean) { return create(e, comm, "GET_ORDER_COUNTS", [](Op&) {}); }

JNI(void, WebserviceOperation, releaseNative)(JNIEnv* e, jobject o) {
    LOCK;
    ops.erase(e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "uniqueId", "J")));
}
JNI(jboolean, WebserviceOperation, isSupportedByServer)(JNIEnv*, jobject) { return true; }
JNI(jobject, WebserviceOperation, getType)(JNIEnv* e, jobject o) {
    LOCK;
    return enumValue(e, PKG "WebserviceOperation$Type", op(e, o).type);
}
JNI(jobject, WebserviceOperation, getEvaluationResult)(JNIEnv* e, jobject o) {
    LOCK;
    return enumValue(e, PKG "TembankingComm$EvaluationResult", op(e, o).result);
}
JNI(jstring, WebserviceOperation, getHttpMethod)(JNIEnv* e, jobject) { return jstr(e, "POST"); }
JNI(jstring, WebserviceOperation, getHttpUrl)(JNIEnv* e, jobject o) {
    LOCK;
    Op& p = op(e, o);
    return jstr(e, (p.type == "PAIRING" ? p.url : p.model ? p.model->get("url") : "") + p.type);
}
JNI(jboolean, WebserviceOperation, equals)(JNIEnv* e, jobject o, jobject other) {
    LOCK;
    auto a = opOf(e, o), b = opOf(e, other);
    return a && b && a->key() == b->key();
}
JNI(jint, WebserviceOperation, hashCode)(JNIEnv* e, jobject o) {
    LOCK;
    return (jint)std::hash<std::string>()(op(e, o).key());
}
JNI(jstring, WebserviceOperation, toString)(JNIEnv* e, jobject o) {
    LOCK;
    return jstr(e, "WebserviceOperation " + op(e, o).key());
}
JNI(void, WebserviceOperation, networkError)(JNIEnv*, jobject, jstring) {}

// A new request: envelope, the operation's fields, signed with the device key.
JNI(jobject, WebserviceOperation, buildHttpRequest)(JNIEnv* e, jobject o) {
    LOCK;
    Op& p = op(e, o);
    Fields f = p.req;
    if (p.type == "PAIRING") {
        if (p.deviceKey.empty()) {
            EVP_PKEY* k = EVP_RSA_gen(2048);
            BIO* bio = BIO_new(BIO_s_mem());
            PEM_write_bio_PrivateKey(bio, k, nullptr, nullptr, 0, nullptr, nullptr);
            char* data;
            long len = BIO_get_mem_data(bio, &data);
            p.deviceKey.assign(data, len);
            BIO_free(bio);
            EVP_PKEY_free(k);
        }
        EVP_PKEY* k = privateKey(p.deviceKey);
        f.push_back({"deviceKey", b64(publicDer(k))});
        EVP_PKEY_free(k);
    } else if (p.type == "REGISTER_SIGN_KEY") {
        f.push_back({"signKey", sigPublicKey()});
    }
    unsigned char rnd[16];
    RAND_bytes(rnd, 16);
    p.nonce = sha256Hex(std::string((char*)rnd, 16)).substr(0, 32);
    std::string body = "op=" + p.type + "\nuser=" + escape(p.user) + "\n";
    if (p.type != "PAIRING") body += "device=" + escape(p.model->get("device")) + "\n";
    body += "nonce=" + p.nonce + "\ntime=" + std::to_string(time(nullptr)) + "\n";
    for (auto& kv : f) body += kv.first + "=" + escape(kv.second) + "\n";

    jclass c = e->FindClass(PKG "WebserviceOperation$HttpPart");
    jobject part = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
    jobject headers = e->GetObjectField(part, e->GetFieldID(c, "headers", "Ljava/util/LinkedHashMap;"));
    jmethodID put = e->GetMethodID(e->FindClass("java/util/HashMap"), "put",
                                   "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    std::string sig = b64(sign(p.type == "PAIRING" ? p.deviceKey : p.model->get("deviceKey"), body));
    e->CallObjectMethod(headers, put, jstr(e, "Content-Type"), jstr(e, "text/plain; charset=utf-8"));
    e->CallObjectMethod(headers, put, jstr(e, "X-Tb-Signature"), jstr(e, sig));
    jbyteArray bytes = e->NewByteArray(body.size());
    e->SetByteArrayRegion(bytes, 0, body.size(), (const jbyte*)body.data());
    e->SetObjectField(part, e->GetFieldID(c, "body", "[B"), bytes);
    return part;
}

// Runs for 2xx answers: checks the server's signature, parses, updates the model, sets the result.
JNI(void, WebserviceOperation, evaluateResponse)(JNIEnv* e, jobject o, jint, jobject part) {
    LOCK;
    Op& p = op(e, o);
    jclass c = e->FindClass(PKG "WebserviceOperation$HttpPart");
    jbyteArray bytes = part ? (jbyteArray)e->GetObjectField(part, e->GetFieldID(c, "body", "[B")) : nullptr;
    std::string body(bytes ? e->GetArrayLength(bytes) : 0, '\0');
    if (bytes) e->GetByteArrayRegion(bytes, 0, body.size(), (jbyte*)&body[0]);
    std::string sig;
    jobject headers = part ? e->GetObjectField(part, e->GetFieldID(c, "headers", "Ljava/util/LinkedHashMap;")) : nullptr;
    if (headers) {
        jclass map = e->FindClass("java/util/Map");
        jobject keys = e->CallObjectMethod(headers, e->GetMethodID(map, "keySet", "()Ljava/util/Set;"));
        jobjectArray arr = (jobjectArray)e->CallObjectMethod(
            keys, e->GetMethodID(e->FindClass("java/util/Set"), "toArray", "()[Ljava/lang/Object;"));
        for (jsize i = 0; i < e->GetArrayLength(arr); i++) {
            jobject k = e->GetObjectArrayElement(arr, i);
            std::string name = str(e, (jstring)k);
            for (char& ch : name) ch = tolower(ch);
            if (name == "x-tb-signature")
                sig = str(e, (jstring)e->CallObjectMethod(
                                 headers, e->GetMethodID(map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), k));
        }
    }
    Body b;
    bool pairing = p.type == "PAIRING";
    if (!pairing && !verify(p.model->get("serverKey"), body, sig)) {
        p.result = "AUTH_SIGNATURE_FAILURE";
        return;
    }
    if (!parse(body, b)) {
        p.result = "PARSE_FAILURE";
        return;
    }
    p.result = enumValue(e, PKG "TembankingComm$EvaluationResult", b.get("result")) ? b.get("result") : "CONFIRM_UNKNOWN";
    if (b.get("nonce") != p.nonce) p.result = "CONFIRM_ERROR_REPLAY_ATTACK";
    if (p.result != "CONFIRM_OK") return;
    for (auto& r : b.recs) countKids(r);
    if (pairing) {
        EVP_PKEY* k = privateKey(p.deviceKey);
        std::string hash = keyHash(unb64(b.get("serverKey")), publicDer(k));
        EVP_PKEY_free(k);
        if (!verify(b.get("serverKey"), body, sig) || hash != b.get("keyHash")) {
            p.result = "AUTH_SIGNATURE_FAILURE";
            return;
        }
        p.model->setAll({{"url", p.url}, {"user", p.user}, {"device", b.get("device")}, {"serverKey", b.get("serverKey")},
                         {"deviceKey", p.deviceKey}, {"keyHash", hash}, {"pairing", "PAIRING_KEYS_EXCHANGED"}});
        return;
    }
    apply(p, b);
}
