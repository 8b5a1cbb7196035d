/*
 * Holds one discovered server: its port, host name and the address strings it was reached at.
 */
package com.mimetra.ibs.client;

import java.util.ArrayList;

//可用的IBS主机
public class IbsHost {
    public int Port = 0; //端口
    public String HostName = "";//主机名
    public ArrayList<String> IpList = new ArrayList<String>();//Ip列表
}
