/*
 * Holds an id and a name, both null until assigned.
 */
package com.mimetra.drugcodemanager.bean;

public class JsonBean {
    public String id;
    public String name;
}
