/*
 * Plain holder for a host's name, port and list of IP strings.
 */
package com.mimetra.scannernet.bean;

import java.util.ArrayList;

public class ScannerHost {
    public int Port=0;
    public String HostName="";
    public ArrayList<String> IpList=new ArrayList<String>();
}
