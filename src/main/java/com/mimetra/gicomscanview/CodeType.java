/*
 * Holds a code type ID, 0 by default, and an enable flag that starts true; the name is looked up
 * from ScanSetting by ID on each call.
 */
package com.mimetra.gicomscanview;

public class CodeType {
	private int codeTypeID=0;
	private boolean bEnable=true;
	
	public CodeType()
	{
		this.codeTypeID=0;
	}
	public CodeType(int codeTypeID)
	{
		this.codeTypeID=codeTypeID;
	}
	public boolean isEnable(){
		return bEnable;
	}
	public void  setEnable(boolean enable){
		bEnable=enable;
	}
	public void setCodeTypeID(int codeTypeID)
	{
		this.codeTypeID=codeTypeID;
	}
	public int getCodeTypeID()
	{
		return codeTypeID;
	}
	public String getCodeTypeName()
	{
		return ScanSetting.getCodeTypeName(codeTypeID);
	}
}
