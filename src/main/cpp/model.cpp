// Tembanking (the model) and TembankingComm: the model's persistent fields live in the store under
// "m.<name>"; TembankingComm and its Tembanking share one handle.
#include "tlib.h"
#include <cstring>

namespace {
std::map<jlong, std::shared_ptr<Model>> models;
jlong nextHandle = 1;

const char* MARKERS[] = {"/fiku/webservice-api/", "/webservice-api/app/"};
}  // namespace

void Model::set(const std::string& k, const std::string& v) { setAll({{k, v}}); }

void Model::setAll(const Map& m) {
    for (auto& kv : m) p[kv.first] = kv.second;
    if (!dbUnlocked()) return;
    for (auto& kv : m) dbMap()["m." + kv.first] = kv.second;
    dbFlush();
}

void modelsWipe() {
    for (auto& m : models) m.second->p.clear();
}

static jlong handleOf(JNIEnv* e, jobject o) {
    return o ? e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "nativeHandle", "J")) : 0;
}

ModelP modelOf(JNIEnv* e, jobject o) {
    auto it = models.find(handleOf(e, o));
    return it == models.end() ? nullptr : it->second;
}

static std::string get(JNIEnv* e, jobject o, const char* key, const char* def) {
    auto m = modelOf(e, o);
    return m ? m->get(key, def) : def;
}

static void set(JNIEnv* e, jobject o, const char* key, const std::string& v) {
    auto m = modelOf(e, o);
    if (m) m->set(key, v);
}

static bool contains(const std::string& list, const std::string& v) {
    for (auto& s : split(list, '\n'))
        if (s == v) return true;
    return false;
}

#define GET_STR(name, key) \
    JNI(jstring, Tembanking, name)(JNIEnv * e, jobject o) { LOCK; return jstr(e, get(e, o, key, "")); }
#define GET_INT(name, key, def) \
    JNI(jint, Tembanking, name)(JNIEnv * e, jobject o) { LOCK; return atoi(get(e, o, key, def).c_str()); }
#define GET_BOOL(name, key) \
    JNI(jboolean, Tembanking, name)(JNIEnv * e, jobject o) { LOCK; return get(e, o, key, "") == "1"; }

GET_STR(getUrl, "url")
GET_STR(getUser, "user")
GET_STR(getUserId, "user")
GET_STR(getSupportMail, "mail")
GET_STR(getSupportPhone, "phone")
GET_STR(getAppState, "appState")
GET_STR(getPairingKeyHash, "keyHash")
GET_BOOL(isSignPwdWasCreatedWithDigitsOnly, "digitsOnly")
GET_BOOL(isPwdNumbersOnly, "pwdNumbersOnly")
GET_INT(getPwdMinLength, "pwdMinLength", "6")
GET_INT(getPwdMaxLength, "pwdMaxLength", "32")
GET_INT(getPwdMinUpcase, "pwdMinUpcase", "0")
GET_INT(getPwdMinLowcase, "pwdMinLowcase", "0")
GET_INT(getPwdMinNumbers, "pwdMinNumbers", "0")
GET_INT(getPwdMinSpecsign, "pwdMinSpecsign", "0")
GET_BOOL(isPermissionPaymentsSign, "permPaymentsSign")
GET_BOOL(isPermissionPaymentsTransmit, "permPaymentsTransmit")
GET_BOOL(isPermissionPaymentsSignatureFiles, "permPaymentsSignatureFiles")
GET_BOOL(isPermissionPaymentsSent, "permPaymentsSent")
GET_BOOL(isPermissionFinancialStatus, "permFinancialStatus")

JNI(jstring, Tembanking, getMobileAppMode)(JNIEnv* e, jobject o) {
    LOCK;
    return jstr(e, get(e, o, "mode", "MOBILE_SIGNATURE_AND_PAYMENT_LIST"));
}

JNI(void, Tembanking, setUrl)(JNIEnv* e, jobject o, jstring url) {
    LOCK;
    set(e, o, "url", str(e, url));
}

// Cuts a redirect target back to the base URL, which ends with the web-service path.
JNI(void, Tembanking, adjustBaseUrl)(JNIEnv* e, jobject o) {
    LOCK;
    std::string url = get(e, o, "url", "");
    for (const char* marker : MARKERS) {
        size_t i = url.find(marker);
        if (i != std::string::npos) return set(e, o, "url", url.substr(0, i + strlen(marker)));
    }
}

JNI(void, Tembanking, setAppState)(JNIEnv* e, jobject o, jstring state) {
    LOCK;
    set(e, o, "appState", str(e, state));
}

JNI(void, Tembanking, setSignPwdWasCreatedWithDigitsOnly)(JNIEnv* e, jobject o, jboolean value) {
    LOCK;
    set(e, o, "digitsOnly", value ? "1" : "0");
}

JNI(jobject, Tembanking, getPairingStatus)(JNIEnv* e, jobject o) {
    LOCK;
    return enumValue(e, PKG "Tembanking$PairingStatus", get(e, o, "pairing", "NOT_PAIRED"));
}

JNI(void, Tembanking, deletePairingKeys)(JNIEnv* e, jobject o) {
    LOCK;
    auto m = modelOf(e, o);
    if (m) m->setAll({{"pairing", "NOT_PAIRED"}, {"keyHash", ""}, {"device", ""}, {"deviceKey", ""}, {"serverKey", ""}});
}

JNI(jboolean, Tembanking, load)(JNIEnv* e, jobject o) {
    LOCK;
    auto m = modelOf(e, o);
    if (!m || !dbUnlocked()) return false;
    m->p.clear();
    for (auto& kv : dbMap())
        if (kv.first.rfind("m.", 0) == 0) m->p[kv.first.substr(2)] = kv.second;
    return true;
}

JNI(jboolean, Tembanking, save)(JNIEnv* e, jobject o) {
    LOCK;
    auto m = modelOf(e, o);
    if (!m || !dbUnlocked()) return false;
    Map& db = dbMap();
    for (auto it = db.begin(); it != db.end();) it = it->first.rfind("m.", 0) == 0 ? db.erase(it) : ++it;
    for (auto& kv : m->p) db["m." + kv.first] = kv.second;
    return dbFlush();
}

JNI(jobjectArray, Tembanking, getServerVersions)(JNIEnv* e, jobject o) {
    LOCK;
    return jstrArray(e, split(get(e, o, "serverVersions", ""), '\n'));
}

JNI(jobjectArray, Tembanking, getSupportedMobileAppVersions)(JNIEnv* e, jobject o) {
    LOCK;
    return jstrArray(e, split(get(e, o, "supportedVersions", ""), '\n'));
}

JNI(jobjectArray, Tembanking, getDeprecatedMobileAppVersions)(JNIEnv* e, jobject o) {
    LOCK;
    return jstrArray(e, split(get(e, o, "deprecatedVersions", ""), '\n'));
}

// An empty list of supported versions means no restriction (a newly paired app).
JNI(jboolean, Tembanking, isMobileVersionSupported)(JNIEnv* e, jobject o, jstring v) {
    LOCK;
    std::string list = get(e, o, "supportedVersions", "");
    return list.empty() || contains(list, str(e, v));
}

JNI(jboolean, Tembanking, isMobileVersionDeprecated)(JNIEnv* e, jobject o, jstring v) {
    LOCK;
    return contains(get(e, o, "deprecatedVersions", ""), str(e, v));
}

JNI(void, Tembanking, setMobileVersionsForNewlyPairedApp)(JNIEnv* e, jobject o) {
    LOCK;
    auto m = modelOf(e, o);
    if (m) m->setAll({{"supportedVersions", ""}, {"deprecatedVersions", ""}});
}

JNI(void, TembankingComm, initializeNative)(JNIEnv* e, jobject comm) {
    LOCK;
    jlong h = nextHandle++;
    models[h] = std::make_shared<Model>();
    jclass c = e->GetObjectClass(comm);
    e->SetLongField(comm, e->GetFieldID(c, "nativeHandle", "J"), h);
    jobject model = e->GetObjectField(comm, e->GetFieldID(c, "model", "L" PKG "Tembanking;"));
    e->SetLongField(model, e->GetFieldID(e->GetObjectClass(model), "nativeHandle", "J"), h);
    Java_com_allevel_tembanking_tlib_Tembanking_load(e, model);
}

JNI(void, TembankingComm, releaseNative)(JNIEnv* e, jobject comm) {
    LOCK;
    jfieldID f = e->GetFieldID(e->GetObjectClass(comm), "nativeHandle", "J");
    models.erase(e->GetLongField(comm, f));
    e->SetLongField(comm, f, 0);
}

