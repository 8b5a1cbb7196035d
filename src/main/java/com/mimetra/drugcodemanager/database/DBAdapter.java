/*
 * Declares an empty class with no fields or methods.
 */
package com.mimetra.drugcodemanager.database;

public class DBAdapter {

}
