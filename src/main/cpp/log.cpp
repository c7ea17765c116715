// TbLog: timestamped lines appended to filesDir/logfile0.txt. Lines logged before
// EncryptedDatabase.init are kept and written once the directory is known.
#include "tlib.h"
#include <sys/time.h>
#include <zlib.h>
#include <cstdio>
#include <ctime>

namespace {
std::mutex logLock;
std::string dir, pending;
int level = 0;  // 0: everything, else the highest level written (1 error ... 5 verbose)

std::string path() { return dir + "/logfile0.txt"; }

void append(const std::string& text) {
    FILE* f = fopen(path().c_str(), "a");
    if (!f) return;
    fputs(text.c_str(), f);
    fclose(f);
}

void log(JNIEnv* e, int lv, const char* name, jstring tag, jstring msg) {
    if (level && lv > level) return;
    struct timeval tv;
    gettimeofday(&tv, nullptr);
    struct tm t;
    localtime_r(&tv.tv_sec, &t);
    char stamp[40];
    size_t n = strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", &t);
    snprintf(stamp + n, sizeof stamp - n, ".%03d %s ", (int)(tv.tv_usec / 1000), name);
    std::string line = stamp + str(e, tag) + ": " + str(e, msg) + "\n";
    std::lock_guard<std::mutex> g(logLock);
    if (dir.empty()) {
        if (pending.size() < 65536) pending += line;
    } else {
        append(line);
    }
}
}  // namespace

void logInit(const std::string& filesDir) {
    std::lock_guard<std::mutex> g(logLock);
    dir = filesDir;
    append(pending);
    pending.clear();
}

JNI(void, TbLog, error)(JNIEnv* e, jclass, jstring tag, jstring msg) { log(e, 1, "E", tag, msg); }
JNI(void, TbLog, warn)(JNIEnv* e, jclass, jstring tag, jstring msg) { log(e, 2, "W", tag, msg); }
JNI(void, TbLog, info)(JNIEnv* e, jclass, jstring tag, jstring msg) { log(e, 3, "I", tag, msg); }
JNI(void, TbLog, debug)(JNIEnv* e, jclass, jstring tag, jstring msg) { log(e, 4, "D", tag, msg); }
JNI(void, TbLog, verbose)(JNIEnv* e, jclass, jstring tag, jstring msg) { log(e, 5, "V", tag, msg); }

JNI(void, TbLog, setLogLevel)(JNIEnv*, jclass, jint lv) { level = lv; }

JNI(jboolean, TbLog, deleteLogFile)(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> g(logLock);
    pending.clear();
    if (!dir.empty()) remove(path().c_str());
    return true;
}

// Writes a gzip copy of the log into the cache directory (filesDir without init) and returns its path.
JNI(jstring, TbLog, compressLogFile2GzipFile)(JNIEnv* e, jclass) {
    std::lock_guard<std::mutex> g(logLock);
    std::string cache = dbCacheDir().empty() ? dir : dbCacheDir();
    std::string gz = cache + "/logfile0.txt.gz";
    gzFile out = gzopen(gz.c_str(), "wb");
    if (out) {
        FILE* in = fopen(path().c_str(), "rb");
        char buf[8192];
        size_t n;
        while (in && (n = fread(buf, 1, sizeof buf, in)) > 0) gzwrite(out, buf, n);
        if (in) fclose(in);
        gzclose(out);
    }
    return jstr(e, gz);
}
