/*
 * Declares an empty class that has no members.
 */
package com.lanrarex.floatbrowser;

public class Utilities {
}
