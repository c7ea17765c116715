// EncryptedDatabase and TbPreferences: one key/value store in filesDir/tlib.db, encrypted with
// AES-256-GCM under a key derived from the app password and the salt (PBKDF2-HMAC-SHA256). The
// status and the wrong-password counters are kept beside it in filesDir/tlib.state.
#include "tlib.h"
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <sstream>

std::recursive_mutex g_lock;

namespace {
const int ITERATIONS = 20000;
std::string filesDir, cacheDir;
bool unlocked = false;
unsigned char key[32];
Map kv;
std::string status = "";  // persisted APP_LOCK_* marker, else ""
int pwdCount = 0, signPwdCount = 0;

std::string dbPath() { return filesDir + "/tlib.db"; }
std::string statePath() { return filesDir + "/tlib.state"; }

bool readFile(const std::string& path, std::string& out) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::stringstream ss;
    ss << in.rdbuf();
    out = ss.str();
    return true;
}

bool writeFile(const std::string& path, const std::string& data) {
    std::string tmp = path + ".tmp";
    FILE* f = fopen(tmp.c_str(), "wb");
    if (!f) return false;
    bool ok = fwrite(data.data(), 1, data.size(), f) == data.size();
    ok = fclose(f) == 0 && ok;
    return ok && rename(tmp.c_str(), path.c_str()) == 0;
}

void saveState() {
    writeFile(statePath(), status + "\n" + std::to_string(pwdCount) + "\n" + std::to_string(signPwdCount) + "\n");
}

void deriveKey(const std::string& pin, const std::string& salt, unsigned char* out) {
    std::string s = salt;
    while (!s.empty() && isspace((unsigned char)s.back())) s.pop_back();
    PKCS5_PBKDF2_HMAC(pin.data(), pin.size(), (const unsigned char*)s.data(), s.size(), ITERATIONS,
                      EVP_sha256(), 32, out);
}

// File: IV (12) | tag (16) | ciphertext of the map (per entry: length-prefixed key and value).
bool decrypt(const unsigned char* k, Map& out) {
    std::string file;
    if (!readFile(dbPath(), file) || file.size() < 28) return false;
    std::string plain(file.size() - 28, '\0');
    EVP_CIPHER_CTX* c = EVP_CIPHER_CTX_new();
    int n = 0, m = 0;
    bool ok = EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), nullptr, k, (const unsigned char*)file.data()) &&
              EVP_DecryptUpdate(c, (unsigned char*)&plain[0], &n, (const unsigned char*)file.data() + 28,
                                file.size() - 28) &&
              EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, (void*)(file.data() + 12)) &&
              EVP_DecryptFinal_ex(c, (unsigned char*)&plain[0] + n, &m);
    EVP_CIPHER_CTX_free(c);
    if (!ok) return false;
    out.clear();
    size_t i = 0;
    auto next = [&](std::string& s) {
        uint32_t len;
        if (i + 4 > plain.size()) return false;
        memcpy(&len, &plain[i], 4);
        if (i + 4 + len > plain.size()) return false;
        s = plain.substr(i + 4, len);
        i += 4 + len;
        return true;
    };
    std::string a, b;
    while (i < plain.size() && next(a) && next(b)) out[a] = b;
    return true;
}

bool encrypt(const unsigned char* k, const Map& in) {
    std::string plain;
    for (auto& e : in)
        for (const std::string* s : {&e.first, &e.second}) {
            uint32_t len = s->size();
            plain.append((const char*)&len, 4).append(*s);
        }
    std::string file(28 + plain.size(), '\0');
    unsigned char* f = (unsigned char*)&file[0];
    RAND_bytes(f, 12);
    EVP_CIPHER_CTX* c = EVP_CIPHER_CTX_new();
    int n = 0, m = 0;
    bool ok = EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), nullptr, k, f) &&
              EVP_EncryptUpdate(c, f + 28, &n, (const unsigned char*)plain.data(), plain.size()) &&
              EVP_EncryptFinal_ex(c, f + 28 + n, &m) && EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, f + 12);
    EVP_CIPHER_CTX_free(c);
    return ok && writeFile(dbPath(), file);
}

bool exists(const std::string& path) {
    FILE* f = fopen(path.c_str(), "rb");
    if (f) fclose(f);
    return f != nullptr;
}

// Checks an app password against the file; counts a failure or resets the counter.
bool checkKey(const std::string& pin, const std::string& salt, unsigned char* k, Map& m) {
    deriveKey(pin, salt, k);
    bool ok = decrypt(k, m);
    pwdCount = ok ? 0 : pwdCount + 1;
    saveState();
    return ok;
}

void wipe() {
    unlocked = false;
    kv.clear();
    memset(key, 0, sizeof key);
}

EVP_PKEY* readSigKey(const std::string& pin) {
    auto it = kv.find("sig.key");
    if (!unlocked || it == kv.end()) return nullptr;
    BIO* bio = BIO_new_mem_buf(it->second.data(), it->second.size());
    EVP_PKEY* pk = PEM_read_bio_PrivateKey(bio, nullptr, nullptr, (void*)pin.c_str());
    BIO_free(bio);
    return pk;
}

bool writeSigKey(EVP_PKEY* pk, const std::string& pin) {
    BIO* bio = BIO_new(BIO_s_mem());
    bool ok = PEM_write_bio_PKCS8PrivateKey(bio, pk, EVP_aes_256_cbc(), nullptr, 0, nullptr, (void*)pin.c_str());
    char* data;
    long len = BIO_get_mem_data(bio, &data);
    if (ok) kv["sig.key"] = std::string(data, len);
    BIO_free(bio);
    unsigned char* der = nullptr;
    int n = i2d_PUBKEY(pk, &der);
    if (ok && n > 0) kv["sig.pub"] = b64(std::string((char*)der, n));
    OPENSSL_free(der);
    return ok && n > 0 && dbFlush();
}
}  // namespace

bool dbUnlocked() { return unlocked; }
Map& dbMap() { return kv; }
bool dbFlush() { return unlocked && encrypt(key, kv); }
std::string dbFilesDir() { return filesDir; }
std::string dbCacheDir() { return cacheDir; }
void sigResetCount() { signPwdCount = 0; saveState(); }
void sigCountFailure() { signPwdCount++; saveState(); }

std::string sigPublicKey() {
    auto it = kv.find("sig.pub");
    return it == kv.end() ? "" : it->second;
}

bool sigSign(const std::string& pin, const std::string& data, std::string& signature) {
    EVP_PKEY* pk = readSigKey(pin);
    if (!pk) {
        sigCountFailure();
        return false;
    }
    EVP_MD_CTX* c = EVP_MD_CTX_new();
    size_t len = EVP_PKEY_get_size(pk);
    signature.assign(len, '\0');
    bool ok = EVP_DigestSignInit(c, nullptr, EVP_sha256(), nullptr, pk) &&
              EVP_DigestSign(c, (unsigned char*)&signature[0], &len, (const unsigned char*)data.data(), data.size());
    signature.resize(len);
    EVP_MD_CTX_free(c);
    EVP_PKEY_free(pk);
    sigResetCount();
    return ok;
}

std::string b64(const std::string& data) {
    std::string out(4 * ((data.size() + 2) / 3) + 1, '\0');
    int n = EVP_EncodeBlock((unsigned char*)&out[0], (const unsigned char*)data.data(), data.size());
    out.resize(n);
    return out;
}

std::string unb64(const std::string& text) {
    std::string t;
    for (char ch : text)
        if (!isspace((unsigned char)ch)) t += ch;
    std::string out(3 * (t.size() / 4) + 3, '\0');
    int n = EVP_DecodeBlock((unsigned char*)&out[0], (const unsigned char*)t.data(), t.size());
    if (n < 0) return "";
    for (size_t i = t.size(); i > 0 && t[i - 1] == '='; i--) n--;
    out.resize(n);
    return out;
}

std::string sha256Hex(const std::string& data) {
    unsigned char md[32];
    unsigned int n = 0;
    EVP_Digest(data.data(), data.size(), md, &n, EVP_sha256(), nullptr);
    static const char* hex = "0123456789ABCDEF";
    std::string out;
    for (unsigned i = 0; i < n; i++) out += hex[md[i] >> 4], out += hex[md[i] & 15];
    return out;
}

JNI(void, EncryptedDatabase, init)(JNIEnv* e, jclass, jstring cache, jstring files) {
    LOCK;
    cacheDir = str(e, cache);
    if (filesDir != str(e, files)) wipe();
    filesDir = str(e, files);
    std::string state;
    readFile(statePath(), state);
    std::vector<std::string> lines = split(state, '\n');
    lines.resize(3);
    status = lines[0];
    pwdCount = atoi(lines[1].c_str());
    signPwdCount = atoi(lines[2].c_str());
    logInit(filesDir);
}

JNI(jobject, EncryptedDatabase, getStatus)(JNIEnv* e, jclass) {
    LOCK;
    std::string s = !status.empty() ? status
                    : unlocked      ? "DB_UNLOCKED"
                    : !filesDir.empty() && exists(dbPath()) ? "DB_LOCKED"
                                                            : "DB_NOT_EXISTING";
    return enumValue(e, PKG "EncryptedDatabase$Status", s);
}

JNI(jboolean, EncryptedDatabase, create)(JNIEnv* e, jclass, jstring pin, jstring salt) {
    LOCK;
    if (filesDir.empty()) return false;
    wipe();
    deriveKey(str(e, pin), str(e, salt), key);
    unlocked = true;
    status = "";
    pwdCount = signPwdCount = 0;
    saveState();
    return dbFlush();
}

JNI(jboolean, EncryptedDatabase, unlock)(JNIEnv* e, jclass, jstring pin, jstring salt) {
    LOCK;
    if (!status.empty()) return false;
    unsigned char k[32];
    Map m;
    if (!checkKey(str(e, pin), str(e, salt), k, m)) return false;
    memcpy(key, k, 32);
    kv = m;
    unlocked = true;
    return true;
}

JNI(jboolean, EncryptedDatabase, lock)(JNIEnv*, jclass) {
    LOCK;
    wipe();
    return true;
}

JNI(jboolean, EncryptedDatabase, checkPwd)(JNIEnv* e, jclass, jstring pin, jstring salt) {
    LOCK;
    unsigned char k[32];
    Map m;
    return status.empty() && checkKey(str(e, pin), str(e, salt), k, m);
}

JNI(jboolean, EncryptedDatabase, changePwd)(JNIEnv* e, jclass, jstring oldPin, jstring newPin, jstring salt) {
    LOCK;
    unsigned char k[32];
    Map m;
    if (!status.empty() || !checkKey(str(e, oldPin), str(e, salt), k, m)) return false;
    deriveKey(str(e, newPin), str(e, salt), k);
    if (!encrypt(k, unlocked ? kv : m)) return false;
    if (unlocked) memcpy(key, k, 32);
    return true;
}

JNI(jint, EncryptedDatabase, getPwdCount)(JNIEnv*, jclass) {
    LOCK;
    return pwdCount;
}

JNI(jboolean, EncryptedDatabase, lockApp)(JNIEnv* e, jclass, jstring name) {
    LOCK;
    std::string s = str(e, name);
    if (s == "DB_NOT_EXISTING" || s.rfind("APP_LOCK_", 0) == 0) {
        wipe();
        modelsWipe();
        remove(dbPath().c_str());
        status = s == "DB_NOT_EXISTING" ? "" : s;
        pwdCount = signPwdCount = 0;
        saveState();
    } else {
        wipe();
    }
    return true;
}

JNI(jboolean, EncryptedDatabase, generateSignatureKey)(JNIEnv* e, jclass, jstring pin) {
    LOCK;
    EVP_PKEY* pk = EVP_RSA_gen(2048);
    bool ok = pk && unlocked && writeSigKey(pk, str(e, pin));
    EVP_PKEY_free(pk);
    if (ok) sigResetCount();
    return ok;
}

JNI(jboolean, EncryptedDatabase, existsSignatureKey)(JNIEnv*, jclass) {
    LOCK;
    return kv.count("sig.key") > 0;
}

JNI(jboolean, EncryptedDatabase, deleteSignatureKey)(JNIEnv*, jclass) {
    LOCK;
    kv.erase("sig.key");
    kv.erase("sig.pub");
    return dbFlush();
}

JNI(jboolean, EncryptedDatabase, checkSignaturePwd)(JNIEnv* e, jclass, jstring pin) {
    LOCK;
    EVP_PKEY* pk = readSigKey(str(e, pin));
    pk ? sigResetCount() : sigCountFailure();
    EVP_PKEY_free(pk);
    return pk != nullptr;
}

JNI(jboolean, EncryptedDatabase, changeSignaturePwd)(JNIEnv* e, jclass, jstring oldPin, jstring newPin) {
    LOCK;
    EVP_PKEY* pk = readSigKey(str(e, oldPin));
    pk ? sigResetCount() : sigCountFailure();
    bool ok = pk && writeSigKey(pk, str(e, newPin));
    EVP_PKEY_free(pk);
    return ok;
}

JNI(jint, EncryptedDatabase, getSignPwdCount)(JNIEnv*, jclass) {
    LOCK;
    return signPwdCount;
}

// TbPreferences: "p.<name>" holds a type letter and the value.
static std::string pref(JNIEnv* e, jstring name, char type) {
    auto it = kv.find("p." + str(e, name));
    return it != kv.end() && !it->second.empty() && it->second[0] == type ? it->second.substr(1) : "";
}

static void setPref(JNIEnv* e, jstring name, char type, const std::string& v) {
    kv["p." + str(e, name)] = type + v;
    dbFlush();
}

JNI(jboolean, TbPreferences, contains)(JNIEnv* e, jclass, jstring name) {
    LOCK;
    return kv.count("p." + str(e, name)) > 0;
}
JNI(void, TbPreferences, setBoolean)(JNIEnv* e, jclass, jboolean b, jstring name) {
    LOCK;
    setPref(e, name, 'b', b ? "1" : "0");
}
JNI(void, TbPreferences, setString)(JNIEnv* e, jclass, jstring s, jstring name) {
    LOCK;
    if (s) setPref(e, name, 's', str(e, s));
}
JNI(void, TbPreferences, setInteger)(JNIEnv* e, jclass, jlong i, jstring name) {
    LOCK;
    setPref(e, name, 'i', std::to_string(i));
}
JNI(jboolean, TbPreferences, booleanForKey)(JNIEnv* e, jclass, jstring name) {
    LOCK;
    return pref(e, name, 'b') == "1";
}
JNI(jstring, TbPreferences, stringForKey)(JNIEnv* e, jclass, jstring name) {
    LOCK;
    return kv.count("p." + str(e, name)) ? jstr(e, pref(e, name, 's')) : nullptr;
}
// A missing integer reads -1.
JNI(jlong, TbPreferences, integerForKey)(JNIEnv* e, jclass, jstring name) {
    LOCK;
    std::string v = pref(e, name, 'i');
    return v.empty() ? -1 : atoll(v.c_str());
}
