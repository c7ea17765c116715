// JNI and string helpers.
#include "tlib.h"

std::string str(JNIEnv* e, jstring s) {
    if (!s) return "";
    const char* c = e->GetStringUTFChars(s, nullptr);
    std::string r(c);
    e->ReleaseStringUTFChars(s, c);
    return r;
}

jstring jstr(JNIEnv* e, const std::string& s) { return e->NewStringUTF(s.c_str()); }

jobject enumValue(JNIEnv* e, const char* cls, const std::string& name) {
    jclass c = e->FindClass(cls);
    std::string sig = std::string("L") + cls + ";";
    jfieldID f = e->GetStaticFieldID(c, name.c_str(), sig.c_str());
    if (!f) e->ExceptionClear();
    if (!f) return nullptr;
    return e->GetStaticObjectField(c, f);
}

std::string enumName(JNIEnv* e, jobject value) {
    if (!value) return "";
    jclass c = e->FindClass("java/lang/Enum");
    return str(e, (jstring)e->CallObjectMethod(value, e->GetMethodID(c, "name", "()Ljava/lang/String;")));
}

jobjectArray jstrArray(JNIEnv* e, const std::vector<std::string>& v) {
    jobjectArray a = e->NewObjectArray(v.size(), e->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; i < v.size(); i++) e->SetObjectArrayElement(a, i, jstr(e, v[i]));
    return a;
}

std::vector<std::string> split(const std::string& s, char sep) {
    std::vector<std::string> v;
    size_t start = 0, end;
    while (!s.empty() && (end = s.find(sep, start)) != std::string::npos) {
        v.push_back(s.substr(start, end - start));
        start = end + 1;
    }
    if (start < s.size()) v.push_back(s.substr(start));
    return v;
}

std::string join(const std::vector<std::string>& v, char sep) {
    std::string s;
    for (size_t i = 0; i < v.size(); i++) s += (i ? std::string(1, sep) : "") + v[i];
    return s;
}
