// Stand-in for the APK-expansion zip file library (no registry serves it): TheActivity only
// declares a field of this type.
package com.android.vending.expansion.zipfile;

/**
 * Empty here, unlike the library's class, which reads entries from expansion zip files.
 */
public class ZipResourceFile {
}
