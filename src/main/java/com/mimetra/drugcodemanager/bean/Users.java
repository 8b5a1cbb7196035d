/*
 * An empty class with no fields or methods.
 */
package com.mimetra.drugcodemanager.bean;

public class Users {
}
