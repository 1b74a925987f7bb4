/* Stand-in for the app's packed native library A3AEECD8, which can't be had: an empty shared
 * library that System.loadLibrary("A3AEECD8") can load. */
