/* Stand-in for the vendor's native libraries (PKCS#11 modules, wrapper, avc): an empty shared library that System.load accepts. */
int peltelin_placeholder_library(void) { return 0; }
