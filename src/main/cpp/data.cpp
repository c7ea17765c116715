// The data objects (TbOrder, TbPayment, TbLogicalPayment, TbAccount, ...) and the model's lists.
// A Java data object has no handle: its uniqueId keys the registry entry of the native record,
// and releaseNative (finalizer) only drops that entry. Several Java objects may share a record.
#include "tlib.h"
#include <algorithm>

namespace {
std::map<std::string, RecP> registry;  // "<family>:<uniqueId>"

struct Kind {
    const char *kind, *cls, *family, *parentField, *parentCls, *count;
};
const Kind KINDS[] = {
    {"payment", "TbPayment", "TbSignable", "veuBank", "TbVeuBank", "logicalPayments"},
    {"document", "TbDocument", "TbSignable", "veuBank", "TbVeuBank", ""},
    {"pub", "TbPubData", "TbSignable", "", "", ""},
    {"spr", "TbSprData", "TbSignable", "", "", ""},
    {"hca", "TbHcaData", "TbSignable", "", "", ""},
    {"logicalPayment", "TbLogicalPayment", "TbLogicalPayment", "payment", "TbPayment", "transactions"},
    {"transaction", "TbTransaction", "TbTransaction", "logicalPayment", "TbLogicalPayment", ""},
    {"veuBank", "TbVeuBank", "TbVeuBank", "", "", "orders"},
    {"account", "TbAccount", "TbAccount", "", "", "statements"},
    {"statement", "TbAccountStatement", "TbAccountStatement", "account", "TbAccount", "transactions"},
    {"statementTransaction", "TbAccountStatementTransaction", "TbAccountStatementTransaction",
     "accountStatement", "TbAccountStatement", ""},
    {"balance", "TbBalance", "TbBalance", "", "", ""},
    {"money", "TbMoney", "TbMoney", "", "", ""},
};

// An order's kind is "payment" or "document" (its `kind` field).
const Kind* kindOf(const Rec& r) {
    std::string k = r.kind == "order" ? (r.s("kind") == "document" ? "document" : "payment") : r.kind;
    for (const Kind& kd : KINDS)
        if (k == kd.kind) return &kd;
    return nullptr;
}

std::string familyOf(JNIEnv* e, jobject o) {
    jclass c = e->GetObjectClass(o);
    jclass signable = e->FindClass(PKG "TbSignable");
    if (e->IsInstanceOf(o, signable)) return "TbSignable";
    std::string name = str(e, (jstring)e->CallObjectMethod(
                                  c, e->GetMethodID(e->FindClass("java/lang/Class"), "getSimpleName", "()Ljava/lang/String;")));
    return name;
}

std::string keyOf(JNIEnv* e, jobject o) {
    jfieldID f = e->GetFieldID(e->GetObjectClass(o), "uniqueId", "J");
    return familyOf(e, o) + ":" + std::to_string(e->GetLongField(o, f));
}

jobjectArray selectedOrders(JNIEnv* e, const Paged& p, const std::vector<int>& sel) {
    std::vector<RecP> v;
    for (int row : sel)
        if (p.at(row)) v.push_back(p.at(row));
    jobjectArray a = e->NewObjectArray(v.size(), e->FindClass(PKG "TbOrder"), nullptr);
    for (size_t i = 0; i < v.size(); i++) e->SetObjectArrayElement(a, i, wrap(e, v[i]));
    return a;
}

void toggle(std::vector<int>& sel, int row, bool on) {
    auto it = std::find(sel.begin(), sel.end(), row);
    if (on && it == sel.end()) sel.insert(std::upper_bound(sel.begin(), sel.end(), row), row);
    if (!on && it != sel.end()) sel.erase(it);
}

bool has(const std::vector<int>& sel, int row) { return std::find(sel.begin(), sel.end(), row) != sel.end(); }
}  // namespace

jobject wrap(JNIEnv* e, const RecP& r) {
    const Kind* k = r ? kindOf(*r) : nullptr;
    if (!k) return nullptr;
    jclass c = e->FindClass((std::string(PKG) + k->cls).c_str());
    jobject o = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
    registry[keyOf(e, o)] = r;
    RecP parent = r->parent.lock();
    if (*k->parentField && parent && kindOf(*parent) && std::string(kindOf(*parent)->cls) == k->parentCls) {
        std::string sig = std::string("L" PKG) + k->parentCls + ";";
        e->SetObjectField(o, e->GetFieldID(c, k->parentField, sig.c_str()), wrap(e, parent));
    }
    return o;
}

RecP recOf(JNIEnv* e, jobject o) {
    if (!o) return nullptr;
    auto it = registry.find(keyOf(e, o));
    return it == registry.end() ? nullptr : it->second;
}

static RecP rec(JNIEnv* e, jobject o) {
    RecP r = recOf(e, o);
    return r ? r : std::make_shared<Rec>();
}

#define REC_STR(cls, name, key) \
    JNI(jstring, cls, name)(JNIEnv * e, jobject o) { LOCK; return jstr(e, rec(e, o)->s(key)); }
#define REC_LONG(cls, name, key) \
    JNI(jlong, cls, name)(JNIEnv * e, jobject o) { LOCK; return rec(e, o)->n(key); }
#define REC_BOOL(cls, name, key) \
    JNI(jboolean, cls, name)(JNIEnv * e, jobject o) { LOCK; return rec(e, o)->s(key) == "1"; }
#define REC_COUNT(cls, name) \
    JNI(jint, cls, name)(JNIEnv * e, jobject o) { LOCK; return rec(e, o)->kids.total; }
#define REC_KID(cls, ret, name) \
    JNI(ret, cls, name)(JNIEnv * e, jobject o, jint n) { LOCK; return (ret)wrap(e, rec(e, o)->kids.at(n)); }
#define RELEASE(cls) \
    JNI(void, cls, releaseNative)(JNIEnv * e, jobject o) { LOCK; registry.erase(keyOf(e, o)); }
#define INFO_STR(name, list, key) \
    JNI(jstring, TbPayment, name)(JNIEnv * e, jobject o, jint n) { \
        LOCK; RecP r = rec(e, o); \
        return jstr(e, n >= 0 && n < (int)r->list.size() ? r->list[n][key] : ""); }
#define INFO_LONG(name, list, key) \
    JNI(jlong, TbPayment, name)(JNIEnv * e, jobject o, jint n) { \
        LOCK; RecP r = rec(e, o); \
        return n >= 0 && n < (int)r->list.size() ? atoll(r->list[n][key].c_str()) : 0; }

RELEASE(TbSignable)
RELEASE(TbLogicalPayment)
RELEASE(TbTransaction)
RELEASE(TbVeuBank)
RELEASE(TbAccount)
RELEASE(TbAccountStatement)
RELEASE(TbAccountStatementTransaction)
RELEASE(TbBalance)
RELEASE(TbMoney)

REC_STR(TbOrder, getFileIdentifier, "fileIdentifier")
REC_LONG(TbOrder, getFileId, "fileId")
REC_BOOL(TbOrder, isVeu, "veu")
REC_STR(TbOrder, getOrderType, "orderType")
REC_BOOL(TbOrder, isSignAllowed, "signAllowed")
REC_BOOL(TbOrder, isSendAllowed, "sendAllowed")
REC_BOOL(TbOrder, isMarked, "marked")
REC_BOOL(TbOrder, isCanceled, "canceled")
REC_LONG(TbOrder, getCreationTime, "creationTime")
JNI(jstring, TbOrder, getLocalizedOrderType)(JNIEnv* e, jobject o, jstring) {
    LOCK;
    RecP r = rec(e, o);
    return jstr(e, r->s("orderTypeText").empty() ? r->s("orderType") : r->s("orderTypeText"));
}

REC_LONG(TbPayment, getNumberOfTransactionsFetched, "transactionsFetched")
REC_STR(TbPayment, getCurrency, "currency")
REC_STR(TbPayment, getAmount, "amount")
REC_BOOL(TbPayment, isDebit, "debit")
REC_COUNT(TbPayment, getNumberOfLogicalPayments)
REC_KID(TbPayment, jobject, getLogicalPayment)
REC_BOOL(TbPayment, isAzv, "azv")
REC_STR(TbPayment, getPaymentState, "paymentState")
REC_LONG(TbPayment, getTotalNumberOfTransactions, "totalTransactions")
REC_BOOL(TbPayment, isNotAllTransactionsFetched, "notAllFetched")
REC_BOOL(TbPayment, isConfidential, "confidential")
JNI(jint, TbPayment, getNumberOfAuditInfos)(JNIEnv* e, jobject o) { LOCK; return rec(e, o)->audits.size(); }
JNI(jint, TbPayment, getNumberOfSignatureInfos)(JNIEnv* e, jobject o) { LOCK; return rec(e, o)->infos.size(); }
INFO_STR(getEventOfAuditInfo, audits, "event")
INFO_STR(getUserOfAuditInfo, audits, "user")
INFO_LONG(getTimeOfAuditInfo, audits, "time")
INFO_STR(getStatusOfAuditInfo, audits, "status")
INFO_LONG(getTimestampOfSignatureInfo, infos, "timestamp")
INFO_STR(getSignatureTypeOfSignatureInfo, infos, "signatureType")
INFO_STR(getSignatoryOfSignatureInfo, infos, "signatory")
INFO_STR(getAuthorisationLevelOfSignatureInfo, infos, "authorisationLevel")

REC_STR(TbPubData, getOldDeviceName, "oldDeviceName")
REC_STR(TbPubData, getOldDeviceType, "oldDeviceType")
REC_STR(TbPubData, getNewDeviceName, "newDeviceName")
REC_STR(TbPubData, getNewDeviceType, "newDeviceType")
REC_STR(TbSprData, getEbicsHostId, "ebicsHostId")
REC_STR(TbSprData, getEbicsHostUserId, "ebicsHostUserId")
REC_STR(TbSprData, getEbicsCustomerId, "ebicsCustomerId")
REC_STR(TbSprData, getBankParameterName, "bankParameterName")

REC_COUNT(TbLogicalPayment, getNumberOfTransactions)
REC_KID(TbLogicalPayment, jobject, getTransaction)
REC_LONG(TbLogicalPayment, getLogicalPaymentId, "logicalPaymentId")
REC_STR(TbLogicalPayment, getOriginatorAccountIdentifier, "originatorAccountIdentifier")
REC_LONG(TbLogicalPayment, getDueTime, "dueTime")
REC_STR(TbLogicalPayment, getCurrency, "currency")
REC_STR(TbLogicalPayment, getAmount, "amount")
REC_BOOL(TbLogicalPayment, isDisplayTime, "displayTime")

REC_LONG(TbTransaction, getTransactionId, "transactionId")
REC_STR(TbTransaction, getAmount, "amount")
REC_STR(TbTransaction, getCurrency, "currency")
REC_STR(TbTransaction, getBeneficiary, "beneficiary")
REC_STR(TbTransaction, getBeneficiaryAccountId, "beneficiaryAccountId")
REC_STR(TbTransaction, getBankName, "bankName")
REC_STR(TbTransaction, getBeneficiaryBankId, "beneficiaryBankId")
REC_STR(TbTransaction, getReference, "reference")
REC_STR(TbTransaction, getPurpose, "purpose")

REC_STR(TbVeuBank, getBankParameterName, "bankParameterName")
REC_STR(TbVeuBank, getBankName, "bankName")
REC_STR(TbVeuBank, getBankParameterClientName, "bankParameterClientName")
REC_STR(TbVeuBank, getContainerIdentifier, "containerIdentifier")
REC_STR(TbVeuBank, getBankCode, "bankCode")
REC_COUNT(TbVeuBank, getNumberOfOrders)
REC_KID(TbVeuBank, jobject, getOrder)
JNI(jobject, TbVeuBank, getLoadingStatus)(JNIEnv* e, jobject o) {
    LOCK;
    std::string s = rec(e, o)->s("loadingStatus");
    jobject v = enumValue(e, PKG "TbVeuBank$Status", s);
    return v ? v : enumValue(e, PKG "TbVeuBank$Status", "PENDING");
}
JNI(void, TbVeuBank, selectOrder)(JNIEnv* e, jobject o, jint row) { LOCK; toggle(rec(e, o)->selected, row, true); }
JNI(void, TbVeuBank, deselectOrder)(JNIEnv* e, jobject o, jint row) { LOCK; toggle(rec(e, o)->selected, row, false); }
JNI(void, TbVeuBank, deselectAllOrders)(JNIEnv* e, jobject o) { LOCK; rec(e, o)->selected.clear(); }
JNI(jboolean, TbVeuBank, isOrderSelected)(JNIEnv* e, jobject o, jint row) { LOCK; return has(rec(e, o)->selected, row); }
JNI(jint, TbVeuBank, getSelectedOrdersCount)(JNIEnv* e, jobject o) { LOCK; return rec(e, o)->selected.size(); }
JNI(jobjectArray, TbVeuBank, getSelectedOrders)(JNIEnv* e, jobject o) {
    LOCK;
    RecP r = rec(e, o);
    return selectedOrders(e, r->kids, r->selected);
}
// Removes the row; later rows and their selection move up by one.
JNI(void, TbVeuBank, deleteOrder)(JNIEnv* e, jobject o, jint row) {
    LOCK;
    RecP r = rec(e, o);
    if (row < 0 || row >= r->kids.total) return;
    r->kids.rows.erase(r->kids.rows.begin() + row);
    r->kids.total--;
    std::vector<int> sel;
    for (int s : r->selected)
        if (s != row) sel.push_back(s > row ? s - 1 : s);
    r->selected = sel;
}

REC_LONG(TbAccount, getAccountId, "accountId")
REC_STR(TbAccount, getAccountNumber, "accountNumber")
REC_STR(TbAccount, getBankName, "bankName")
REC_STR(TbAccount, getBic, "bic")
REC_STR(TbAccount, getIban, "iban")
REC_STR(TbAccount, getAccountName, "accountName")
REC_STR(TbAccount, getCurrency, "currency")
REC_STR(TbAccount, getStartBalance, "startBalance")
REC_STR(TbAccount, getEndBalance, "endBalance")
REC_LONG(TbAccount, getEndBalanceDate, "endBalanceDate")
REC_STR(TbAccount, getValueBalance, "valueBalance")
REC_STR(TbAccount, getInterimStatementTotal, "interimStatementTotal")
REC_COUNT(TbAccount, getNumberOfStatements)
REC_KID(TbAccount, jobject, getStatement)

REC_LONG(TbAccountStatement, getStatementId, "statementId")
REC_LONG(TbAccountStatement, getBookingDate, "bookingDate")
REC_LONG(TbAccountStatement, getStatementNumber, "statementNumber")
REC_STR(TbAccountStatement, getStartBalance, "startBalance")
REC_STR(TbAccountStatement, getEndBalance, "endBalance")
REC_STR(TbAccountStatement, getValueBalance, "valueBalance")
REC_STR(TbAccountStatement, getCurrency, "currency")
REC_STR(TbAccountStatement, getTotalAmount, "totalAmount")
REC_BOOL(TbAccountStatement, isInterimStatement, "interim")
REC_COUNT(TbAccountStatement, getNumberOfTransactions)
REC_KID(TbAccountStatement, jobject, getTransaction)

#define AST_STR(name, key) REC_STR(TbAccountStatementTransaction, name, key)
REC_LONG(TbAccountStatementTransaction, getTransactionId, "transactionId")
REC_LONG(TbAccountStatementTransaction, getBookingDate, "bookingDate")
REC_LONG(TbAccountStatementTransaction, getValueDate, "valueDate")
REC_LONG(TbAccountStatementTransaction, getAccountStatementNumber, "accountStatementNumber")
REC_BOOL(TbAccountStatementTransaction, isInterimStatement, "interim")
AST_STR(getBookingCode, "bookingCode")
AST_STR(getReference, "reference")
AST_STR(getMandateReference, "mandateReference")
AST_STR(getCreditorIdentifier, "creditorIdentifier")
AST_STR(getPrimaNota, "primaNota")
AST_STR(getNumberOfSammler, "numberOfSammler")
AST_STR(getBookingText, "bookingText")
AST_STR(getPurpose, "purpose")
AST_STR(getCounterpartName, "counterpartName")
AST_STR(getCounterpartAccountNumber, "counterpartAccountNumber")
AST_STR(getCounterpartBankName, "counterpartBankName")
AST_STR(getCounterpartBic, "counterpartBic")
AST_STR(getCounterpartIban, "counterpartIban")
AST_STR(getCounterpartUltimate, "counterpartUltimate")
AST_STR(getCounterpartAddress, "counterpartAddress")
AST_STR(getAdditionalInfo, "additionalInfo")
AST_STR(getBankReference, "bankReference")
AST_STR(getGvc, "gvc")
AST_STR(getReturnInfo, "returnInfo")
AST_STR(getCheckNumber, "checkNumber")
AST_STR(getEref, "eref")
AST_STR(getCollectiveTransferReference, "collectiveTransferReference")
AST_STR(getInitiatingParty, "initiatingParty")

// "<amount> <currency>" as a TbMoney; an absent field gives null.
static jobject money(JNIEnv* e, jobject o, const char* key) {
    RecP r = rec(e, o);
    if (!r->f.count(key)) return nullptr;
    auto m = std::make_shared<Rec>();
    m->kind = "money";
    std::string v = r->s(key);
    size_t sp = v.find(' ');
    m->f["amount"] = v.substr(0, sp);
    m->f["currency"] = sp == std::string::npos ? "" : v.substr(sp + 1);
    return wrap(e, m);
}
#define MONEY(name, key) \
    JNI(jobject, TbAccountStatementTransaction, name)(JNIEnv * e, jobject o) { LOCK; return money(e, o, key); }
MONEY(getMoney, "money")
MONEY(getInterest, "interest")
MONEY(getCounterValue, "counterValue")
MONEY(getTransactionMoney, "transactionMoney")
MONEY(getOwnCharges, "ownCharges")
MONEY(getForeignCharges, "foreignCharges")

REC_STR(TbBalance, getCurrency, "currency")
REC_LONG(TbBalance, getEndBalanceDate, "endBalanceDate")
REC_STR(TbBalance, getEndBalance, "endBalance")
REC_STR(TbBalance, getValueBalance, "valueBalance")
REC_STR(TbMoney, getAmount, "amount")
REC_STR(TbMoney, getCurrency, "currency")

// Signs the record's signData with the signature key; kept for the next upload.
JNI(jboolean, TbSignable, signWithSignatureKey)(JNIEnv* e, jobject o, jstring pwd) {
    LOCK;
    RecP r = recOf(e, o);
    std::string sig;
    if (!r || !sigSign(str(e, pwd), r->s("signData"), sig)) return false;
    r->signature = sig;
    return true;
}

// The model's lists
static Model& model(JNIEnv* e, jobject o) {
    static Model none;
    ModelP m = modelOf(e, o);
    return m ? *m : (none = Model());
}

#define SELECTION(Name, Names, i)                                                                                 \
    JNI(void, Tembanking, select##Name)(JNIEnv * e, jobject o, jint row) { LOCK; toggle(model(e, o).selected[i], row, true); } \
    JNI(void, Tembanking, deselect##Name)(JNIEnv * e, jobject o, jint row) { LOCK; toggle(model(e, o).selected[i], row, false); } \
    JNI(void, Tembanking, deselectAll##Names)(JNIEnv * e, jobject o) { LOCK; model(e, o).selected[i].clear(); } \
    JNI(jboolean, Tembanking, is##Name##Selected)(JNIEnv * e, jobject o, jint row) { LOCK; return has(model(e, o).selected[i], row); } \
    JNI(jint, Tembanking, getSelected##Names##Count)(JNIEnv * e, jobject o) { LOCK; return model(e, o).selected[i].size(); } \
    JNI(jobjectArray, Tembanking, getSelected##Names)(JNIEnv * e, jobject o) {                         \
        LOCK; Model& m = model(e, o); return selectedOrders(e, m.orders[i], m.selected[i]); }

JNI(jint, Tembanking, getNumberOfOrdersToBeSigned)(JNIEnv* e, jobject o) { LOCK; return model(e, o).orders[0].total; }
JNI(jint, Tembanking, getNumberOfOrdersToBeSent)(JNIEnv* e, jobject o) { LOCK; return model(e, o).orders[1].total; }
JNI(jint, Tembanking, getNumberOfOrdersTransmitted)(JNIEnv* e, jobject o) { LOCK; return model(e, o).orders[2].total; }
JNI(jobject, Tembanking, getOrderToBeSigned)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).orders[0].at(row)); }
JNI(jobject, Tembanking, getOrderToBeSent)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).orders[1].at(row)); }
JNI(jobject, Tembanking, getOrderTransmitted)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).orders[2].at(row)); }
SELECTION(OrderToBeSigned, OrdersToBeSigned, 0)
SELECTION(OrderToBeSent, OrdersToBeSent, 1)
JNI(void, Tembanking, clearOrdersToBeSigned)(JNIEnv* e, jobject o) { LOCK; Model& m = model(e, o); m.orders[0] = Paged(); m.selected[0].clear(); }
JNI(void, Tembanking, clearOrdersToBeSent)(JNIEnv* e, jobject o) { LOCK; Model& m = model(e, o); m.orders[1] = Paged(); m.selected[1].clear(); }
JNI(void, Tembanking, clearOrdersTransmitted)(JNIEnv* e, jobject o) { LOCK; model(e, o).orders[2] = Paged(); }

JNI(jobject, Tembanking, getMarkedSignable)(JNIEnv* e, jobject o) { LOCK; return wrap(e, model(e, o).marked); }
JNI(void, Tembanking, clearMarkedSignable)(JNIEnv* e, jobject o) { LOCK; model(e, o).marked = nullptr; }
JNI(jint, Tembanking, getCountSignAllowed)(JNIEnv* e, jobject o) { LOCK; return model(e, o).countSign; }
JNI(jint, Tembanking, getCountSendAllowed)(JNIEnv* e, jobject o) { LOCK; return model(e, o).countSend; }

JNI(jint, Tembanking, getNumberOfVeuBanks)(JNIEnv* e, jobject o) { LOCK; return model(e, o).banks.size(); }
JNI(jobject, Tembanking, getVeuBank)(JNIEnv* e, jobject o, jint row) {
    LOCK;
    Model& m = model(e, o);
    return row >= 0 && row < (int)m.banks.size() ? wrap(e, m.banks[row]) : nullptr;
}
JNI(void, Tembanking, clearVeuBanks)(JNIEnv* e, jobject o) { LOCK; model(e, o).banks.clear(); }

JNI(jint, Tembanking, getNumberOfAccounts)(JNIEnv* e, jobject o) { LOCK; return model(e, o).accounts.total; }
JNI(jobject, Tembanking, getAccount)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).accounts.at(row)); }
JNI(void, Tembanking, clearAccounts)(JNIEnv* e, jobject o) { LOCK; model(e, o).accounts = Paged(); }
JNI(jint, Tembanking, getNumberOfSearchResultTransactions)(JNIEnv* e, jobject o) { LOCK; return model(e, o).search.total; }
JNI(jobject, Tembanking, getSearchResultTransaction)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).search.at(row)); }
JNI(void, Tembanking, clearSearchResultTransactions)(JNIEnv* e, jobject o) { LOCK; model(e, o).search = Paged(); }
JNI(jint, Tembanking, getNumberOfBalances)(JNIEnv* e, jobject o) { LOCK; return model(e, o).balances.total; }
JNI(jobject, Tembanking, getBalance)(JNIEnv* e, jobject o, jint row) { LOCK; return wrap(e, model(e, o).balances.at(row)); }
JNI(void, Tembanking, clearBalances)(JNIEnv* e, jobject o) { LOCK; model(e, o).balances = Paged(); }

// Drops loaded rows (they are fetched again by page); totals and selections stay.
JNI(void, Tembanking, trimCaches)(JNIEnv* e, jobject o) {
    LOCK;
    Model& m = model(e, o);
    for (Paged* p : {&m.orders[0], &m.orders[1], &m.orders[2], &m.accounts, &m.search, &m.balances})
        p->rows.assign(p->total, nullptr);
}
