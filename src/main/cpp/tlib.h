// Shared parts of libtlibWrapper, the native side of com.allevel.tembanking.tlib.
#pragma once
#include <jni.h>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

#define JNI(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_allevel_tembanking_tlib_##cls##_##name
#define PKG "com/allevel/tembanking/tlib/"

typedef std::map<std::string, std::string> Map;

// One lock for the store, the model and the operations (UI, request and finalizer threads).
extern std::recursive_mutex g_lock;
#define LOCK std::lock_guard<std::recursive_mutex> guard(g_lock)

// JNI helpers
std::string str(JNIEnv* e, jstring s);
jstring jstr(JNIEnv* e, const std::string& s);
jobject enumValue(JNIEnv* e, const char* cls, const std::string& name);
std::string enumName(JNIEnv* e, jobject value);
jobjectArray jstrArray(JNIEnv* e, const std::vector<std::string>& v);
std::vector<std::string> split(const std::string& s, char sep);
std::string join(const std::vector<std::string>& v, char sep);

// The encrypted store (store.cpp): a key/value map, written to disk on every change.
bool dbUnlocked();
Map& dbMap();
bool dbFlush();
std::string dbFilesDir();
std::string dbCacheDir();
void logInit(const std::string& filesDir);  // log.cpp
void sigResetCount();
void sigCountFailure();
// Signs data with the signature key (SHA-256 RSA PKCS#1); false on a wrong password.
bool sigSign(const std::string& pin, const std::string& data, std::string& signature);
std::string sigPublicKey();  // base64 of DER, "" when there is none

// Base64 and hashes (store.cpp)
std::string b64(const std::string& data);
std::string unb64(const std::string& text);
std::string sha256Hex(const std::string& data);

// A data object from the server (data.cpp): an order, logical payment, account, ... with its fields
// (named as in the protocol), its paged children and a back-reference to its parent.
struct Rec;
typedef std::shared_ptr<Rec> RecP;
struct Paged {
    int total = 0;
    std::vector<RecP> rows;  // null until its page arrives
    void setTotal(int t) { total = t < 0 ? 0 : t; rows.resize(total); }
    RecP at(int i) const { return i >= 0 && i < (int)rows.size() ? rows[i] : nullptr; }
};
struct Rec {
    std::string kind;
    Map f;
    std::vector<Map> audits, infos;
    Paged kids;
    std::vector<RecP> got;  // children that came with it in one response
    std::weak_ptr<Rec> parent;
    std::string signature;  // from signWithSignatureKey
    std::vector<int> selected;
    std::string s(const std::string& k) const {
        auto it = f.find(k);
        return it == f.end() ? "" : it->second;
    }
    long long n(const std::string& k) const { return atoll(s(k).c_str()); }
};
jobject wrap(JNIEnv* e, const RecP& r);
RecP recOf(JNIEnv* e, jobject o);

// The model (model.cpp): persistent fields under "m.<name>" in the store; lists in memory.
struct Model {
    Map p;  // persistent fields
    std::string get(const std::string& k, const std::string& def = "") const {
        auto it = p.find(k);
        return it == p.end() ? def : it->second;
    }
    void set(const std::string& k, const std::string& v);  // also persists when unlocked
    void setAll(const Map& m);                            // several fields, one write
    Paged orders[3];                                      // SIGN, SEND, TRANSMITTED
    std::vector<int> selected[2];                         // rows selected in SIGN, SEND
    std::vector<RecP> banks;
    Paged accounts, search, balances;
    RecP marked;
    int countSign = 0, countSend = 0;
};
typedef std::shared_ptr<Model> ModelP;
ModelP modelOf(JNIEnv* e, jobject o);
void modelsWipe();
