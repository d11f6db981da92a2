/* Stand-in for the vendor's AvUniversalJNI: the system certificate stores ROOT, CA and MY, read from folders. */
/*
 * The setting by.peltelin.universal.stores (a system property) names a folder with one sub-folder per store:
 *   ROOT/<alias>            root certificates (DER or PEM; a file may hold a chain);
 *   CA/<name>, CA/<name>.crl  CA certificates, and CRLs in the files ending in ".crl";
 *   MY/<type>/<alias>       personal certificates whose private key is on a device of provider type <type>
 *                           (0: an AvToken container, 1: an AvBign device), the alias naming the key there.
 * The files are handed, in name order, to the Java methods that exist for this library.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SETTING "by.peltelin.universal.stores"
#define KEY_STORE_EXCEPTION "java/security/KeyStoreException"
#define CERT_STORE_EXCEPTION "java/security/cert/CertStoreException"
#define GENERATE "([BLjava/util/Collection;)V"

/* What to do with each file of a store folder. */
typedef struct {
  jobject self;
  jmethodID generate;  /* generateCertificate or generateCRL(byte[], Collection) */
  jobject collection;  /* where the certificates or CRLs go; NULL: a new list per file, then handed to chain */
  jmethodID chain;     /* generateCertificateChain(String, Collection) or ...AndKey(String, Collection, int) */
  int type;            /* the provider type for ...AndKey, or -1 */
  int crls;            /* 1: only the files ending in ".crl"; 0: all the others */
  const char *exception;
} Store;

static void fail(JNIEnv *env, const char *exception, const char *message, const char *path) {
  char text[4200];
  snprintf(text, sizeof text, "%s%s", message, path);
  (*env)->ThrowNew(env, (*env)->FindClass(env, exception), text);
}

/* The folder of a store: the setting's folder and the store's name; 0 (and an exception) if the setting is unset. */
static int store_folder(JNIEnv *env, const char *store, char *folder, size_t size, const char *exception) {
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, SETTING));
  if ((*env)->ExceptionCheck(env)) {
    return 0;
  } else if (value == NULL) {
    fail(env, exception, "the system certificate stores' folder is not set: ", SETTING);
    return 0;
  }
  const char *base = (*env)->GetStringUTFChars(env, value, NULL);
  snprintf(folder, size, "%s/%s", base, store);
  (*env)->ReleaseStringUTFChars(env, value, base);
  return 1;
}

/* A file's contents as a Java byte array; NULL if it can't be read. */
static jbyteArray read_file(JNIEnv *env, const char *path) {
  FILE *file = fopen(path, "rb");
  if (file == NULL) {
    return NULL;
  }
  jbyteArray result = NULL;
  long size = fseek(file, 0, SEEK_END) == 0 ? ftell(file) : -1;
  char *data = size >= 0 ? malloc(size + 1) : NULL;
  if (data != NULL && fseek(file, 0, SEEK_SET) == 0 && fread(data, 1, size, file) == (size_t) size) {
    result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) data);
  }
  free(data);
  fclose(file);
  return result;
}

static int ends_with(const char *name, const char *suffix) {
  size_t n = strlen(name), s = strlen(suffix);
  return n >= s && strcmp(name + n - s, suffix) == 0;
}

/* Hands each regular file of the folder to the store's methods; 0 (and an exception) on failure. */
static int read_store(JNIEnv *env, const char *folder, Store *store) {
  struct dirent **names;
  int count = scandir(folder, &names, NULL, alphasort);
  if (count < 0) {
    fail(env, store->exception, "cannot open the certificate store folder ", folder);
    return 0;
  }
  jclass list = (*env)->FindClass(env, "java/util/ArrayList");
  jmethodID newList = (*env)->GetMethodID(env, list, "<init>", "()V");
  int i;
  for (i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
    char path[4096];
    struct stat status;
    const char *name = names[i]->d_name;
    snprintf(path, sizeof path, "%s/%s", folder, name);
    if (stat(path, &status) != 0 || !S_ISREG(status.st_mode) || ends_with(name, ".crl") != store->crls) {
      continue;
    }
    jbyteArray data = read_file(env, path);
    if (data == NULL) {
      fail(env, store->exception, "cannot read ", path);
      continue;
    }
    jobject target = store->collection != NULL ? store->collection : (*env)->NewObject(env, list, newList);
    (*env)->CallVoidMethod(env, store->self, store->generate, data, target);
    if (store->chain != NULL) {
      jstring alias = (*env)->NewStringUTF(env, name);
      if (store->type < 0) {
        (*env)->CallVoidMethod(env, store->self, store->chain, alias, target);
      } else {
        (*env)->CallVoidMethod(env, store->self, store->chain, alias, target, (jint) store->type);
      }
      (*env)->DeleteLocalRef(env, alias);
      (*env)->DeleteLocalRef(env, target);
    }
    (*env)->DeleteLocalRef(env, data);
  }
  for (i = 0; i < count; i++) {
    free(names[i]);
  }
  free(names);
  return !(*env)->ExceptionCheck(env);
}

/* Reads a store folder into the collection given, or into one chain per file (collection NULL). */
static void load(JNIEnv *env, jobject self, const char *name, const char *generate, jobject collection,
    const char *chain, int crls, const char *exception) {
  jclass type = (*env)->GetObjectClass(env, self);
  Store store = {self, (*env)->GetMethodID(env, type, generate, GENERATE), collection,
      chain == NULL ? NULL : (*env)->GetMethodID(env, type, chain, "(Ljava/lang/String;Ljava/util/Collection;)V"),
      -1, crls, exception};
  char folder[4096];
  if (store_folder(env, name, folder, sizeof folder, exception)) {
    read_store(env, folder, &store);
  }
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_pkcs11_provider_universal_AvRootKeyStore_loadMSCertificates(
    JNIEnv *env, jobject self) {
  load(env, self, "ROOT", "generateCertificate", NULL, "generateCertificateChain", 0, KEY_STORE_EXCEPTION);
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_pkcs11_provider_universal_AvCACertStore_loadMSCertificates(
    JNIEnv *env, jobject self, jobject result) {
  load(env, self, "CA", "generateCertificate", result, NULL, 0, CERT_STORE_EXCEPTION);
}

JNIEXPORT void JNICALL Java_by_peltelin_crypto_pkcs11_provider_universal_AvCACertStore_loadMSCRLs(
    JNIEnv *env, jobject self, jobject result) {
  load(env, self, "CA", "generateCRL", result, NULL, 1, CERT_STORE_EXCEPTION);
}

/* MY: one sub-folder per provider type, named by its number. */
JNIEXPORT void JNICALL Java_by_peltelin_crypto_pkcs11_provider_universal_AvPersonalKeyStore_loadMSCertificates(
    JNIEnv *env, jobject self) {
  jclass type = (*env)->GetObjectClass(env, self);
  Store store = {self, (*env)->GetMethodID(env, type, "generateCertificate", GENERATE), NULL,
      (*env)->GetMethodID(env, type, "generateCertificateChainAndKey", "(Ljava/lang/String;Ljava/util/Collection;I)V"),
      -1, 0, KEY_STORE_EXCEPTION};
  char my[4096];
  if (!store_folder(env, "MY", my, sizeof my, KEY_STORE_EXCEPTION)) {
    return;
  }
  DIR *folder = opendir(my);
  if (folder == NULL) {
    fail(env, KEY_STORE_EXCEPTION, "cannot open the certificate store folder ", my);
    return;
  }
  struct dirent *entry;
  while ((entry = readdir(folder)) != NULL && !(*env)->ExceptionCheck(env)) {
    char path[4096];
    struct stat status;
    snprintf(path, sizeof path, "%s/%s", my, entry->d_name);
    if (entry->d_name[0] != '\0' && strspn(entry->d_name, "0123456789") == strlen(entry->d_name)
        && stat(path, &status) == 0 && S_ISDIR(status.st_mode)) {
      store.type = atoi(entry->d_name);
      read_store(env, path, &store);
    }
  }
  closedir(folder);
}
