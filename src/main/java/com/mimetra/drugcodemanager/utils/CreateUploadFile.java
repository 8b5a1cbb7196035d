/*
 * Turns stored bills into XML upload files in the temporary upload directory and reports each
 * stage to a shared listener. Bills_File first clears that directory, then loads the requested
 * bills and sends each one to RetailFile or WholesaleFiles according to the enterprise type of its
 * bill type. Both builders assemble the document as a header, a bill or event opening, one Data
 * line per code and a closing block, then write it under a name built from the bill's fields.
 * Processing stops at the first non-empty error string, and an empty string means every bill
 * succeeded.
 */
package com.mimetra.drugcodemanager.utils;

import android.text.TextUtils;

import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.database.DB_bills;
import com.mimetra.drugcodemanager.listener.UploadFileListener;

import java.util.List;

public class CreateUploadFile {
	
	/**
	 * Shared by every call. It is set through setListener and read only by report.
	 */
	private static UploadFileListener listener=null;
	
	/**
	 * Holds the history flag from the most recent Bills_File call.
	 */
	private static boolean isHistory=false;
	
	/**
	 * Replaces the listener for all later calls. Passing null turns progress reporting off.
	 */
	public static void setListener(UploadFileListener listener){
		CreateUploadFile.listener=listener;
	}
	
	/**
	 * Exceptions thrown by the listener are printed and swallowed, so a failing listener cannot
	 * abort file generation. Every call in this class passes 0 for total.
	 */
	private static void report(int step,String strMsg,BillsBean billsBean,String strXmlFileName,int total)
	{
		if (listener!=null) {
			try {
				listener.Process(step, strMsg, billsBean,strXmlFileName, total);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * A value as attribute text: markup characters escaped; null stays the text null.
	 */
	private static String xml(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * 为指定的单据生成待上传文件，遇到第一个错误即停止
	 * @param  BillsIds 单据ID
	 * @param  isHistory 是否查询历史单据
	 * @return  错误信息，若成功则返回空字串。
	 */
	public synchronized static String Bills_File(String BillsIds,boolean isHistory) {
		// The same flag also decides which bills the database search below returns.
		CreateUploadFile.isHistory=isHistory;
		String strResult="";
		try {
			report(UploadFileListener.Delete_File_Begin, "", null,null, 0);
			// If clearing fails, the run stops before any bill is loaded, so no new file is
			// written.
			if (!FileHelper.delAllFile(FileHelper.temp_file_path)) {
				strResult="清空待上传文件目录错误";
				report(UploadFileListener.Delete_File_Error, strResult, null,null, 0);
				return strResult;
			}
			report(UploadFileListener.Delete_File_Success, "", null, null,0);

			report(UploadFileListener.Load_Bill_Begin, "", null, null,0);
			List<BillsBean> billsBeanList = DB_bills.searchBillsBeanByBillsIds(BillsIds,isHistory);
			// A null or empty result ends the run with an error, but no listener event is sent for
			// it.
			if (billsBeanList==null || billsBeanList.size()==0) {
				return "读取待上传数据错误";
			}
			report(UploadFileListener.Load_Bill_Success, "", null, null,0);
			for (BillsBean billsBean : billsBeanList) {
				// The bill-type map is keyed by business_id. The builders repeat this lookup
				// without a null check, because they rely on this check having already passed.
				BillsTypeBean billsTypeBean=ApplicationSetting.getBillsTypeInit().get(billsBean.business_id);
				if (billsTypeBean==null) {
					return "未知的单据类型:"+billsBean.business_id;
				}	else if (billsTypeBean.enterprise_type.equals("零售")) {
					strResult=RetailFile(billsBean);
				} else if (billsTypeBean.enterprise_type.equals("批发")) {
					strResult=WholesaleFiles(billsBean);
				}else {
					strResult="未知的企业类型:"+billsTypeBean.enterprise_type;
					report(UploadFileListener.Exception_Msg, strResult, null, null,0);
				}
				// Files already written for earlier bills stay on disk. For example, with three
				// bills where the second fails, the first file exists and the third is never
				// built.
				if (strResult!=null && strResult.length()!=0) {
					return strResult;
				}
			}
			return "";
		} catch (Exception e) {
			// e.toString() includes the exception class name, so the caller gets both the type and
			// the detail.
			strResult="生成上传文件异常:"+e.toString();
			report(UploadFileListener.Exception_Msg, strResult, null,null, 0);
		}
		return strResult;
	}
	
	/**
	 * 根据所传递的交易数据构造零售格式业务报文
	 * @param billsBean  单据对象
	 * @return 错误信息，若成功则返回空字串。
	 */
	private static String  RetailFile(BillsBean billsBean) {
		String strXmlFileName = "";
		String strEnd = "";
		String strResult="";
		String strHead = "";
		String strBill = "";
		String strData = "";
		String strRe;
		
		// SN comes from the application settings, so every retail file in a run carries the same
		// value.
		strHead =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			"<Document xmlns:xsi=\"http://www1.drugadmin.com\" SN=\""+ApplicationSetting.getSn()+"\" Version=\"3.0\" License=\"LICENSE_PLACEHOLDER\" >\r\n";
		// Closes DataField, Bill, Event and Document in that order. Every branch below must
		// therefore open exactly those elements in strBill.
		strEnd =
			"\t\t\t</DataField>\r\n" +
			"\t\t</Bill>\r\n" +
			"\t</Event>\r\n" +
			"</Document>";
		
		report(UploadFileListener.Parse_Begin, "", billsBean,null, 0);

		// A bill with no codes returns success after Parse_Begin, but without Parse_Success and
		// without writing a file. Bills_File then moves on to the next bill.
		if (billsBean.codeBeanMap.size()==0) {
			return "";
		} else {
			BillsTypeBean billsTypeBean=ApplicationSetting.getBillsTypeInit().get(billsBean.business_id);
			// The element layout is chosen by stock type and then by the type's name. The Bill
			// Name attribute, however, is written from business_id.
			if (billsTypeBean.stock_type.equals("入库")) {
				strBill = "\t<Event ID=\"StockIn\">\r\n";
				
				if (billsTypeBean.name.equals("102") || billsTypeBean.name.equals("103")) {
					
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" " +
					"BillID=\"" + xml(billsBean.bills_number) + "\"  " +
					"CorpOrderID=\"" + xml(billsBean.bills_number) + "\"  " +
					"Actor=\"" + xml(billsBean.actor) + "\" " +
					"ActDate=\"" + billsBean.actor_date + "\"  " +
					"FromCorpID=\"" + xml(billsBean.company_id) + "\" " +
					"Comment=\"备注\" >\r\n"+
					"\t\t\t<DataField> \r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						// Null code fields become empty attributes. Bill-level fields such as
						// actor are only escaped, so a null shows as the text null.
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\"  UpperCorpOrderID =\"" + (codeBean.upper_corp_order_number == null ? "" : codeBean.upper_corp_order_number) + "\"/>\r\n";
					}
				} else if (billsTypeBean.name.equals("1103")) {
					// 1103 is written as bill 103 with return fields and an empty FromCorpID. The
					// file name below uses the same 103 prefix.
					strBill += "\t\t<Bill Name=\"103\" " +
					"BillID=\"" + xml(billsBean.bills_number) + "\"  " +
					"CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
					"Actor=\"" + xml(billsBean.actor) + "\" " +
					"ActDate=\"" + billsBean.actor_date + "\"  " +
					"FromCorpID=\"\" " +
					"ReturnCase=\"" + xml(billsBean.reason_desc) + "\" " +
					"ReturnType=\"" + xml(billsBean.reason_id) + "\"  " +
					"Comment=\"备注\">\r\n"+
					"\t\t\t<DataField>\r\n";
					
					// CustomerID and CustomerIDType come from the bill, not the code, so every
					// Data line repeats the same customer values.
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\" " +
								"CustomerID=\"" + xml(billsBean.credentials_number == null ? "" : billsBean.credentials_number) + "\" " +
								" CustomerIDType=\"" + xml(billsBean.credentials_id == null ? "" : billsBean.credentials_id) + "\"/>\r\n";
					}
					
				}	else {
					// An unknown type name reports Parse_Error and returns before any file name is
					// built.
					strResult="未知的单据类型:" + billsBean.business_id;
					report(UploadFileListener.Parse_Error, strResult, billsBean,null, 0);
					return strResult;
				}
			} else if (billsTypeBean.stock_type.equals("出库")){
				strBill = "\t<Event ID=\"StockOut\">\r\n";
				
				if (billsTypeBean.name.equals("202")) {
					
					// Only 202 among the outbound types carries ReturnType and ReturnCase on the
					// Bill element.
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" BillID=\"" + xml(billsBean.bills_number) + "\"  CorpOrderID=\"" + xml(billsBean.bills_number) + "\"  Actor=\"" + 
						xml(billsBean.actor) + "\" ActDate=\"" + billsBean.actor_date + "\"  ToCorpID=\"" + xml(billsBean.company_id) + "\" " +
								"ReturnType=\"" + xml(billsBean.reason_id) + "\" ReturnCase=\"" + xml(billsBean.reason_desc) + "\" Comment=\"备注\" >\r\n"+
							"\t\t\t<DataField>\r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\"/>\r\n";
					}
				} else if (billsTypeBean.name.equals("209") || billsTypeBean.name.equals("206")) {
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" BillID=\"" + xml(billsBean.bills_number) + "\"  CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
								" Actor=\"" + xml(billsBean.actor) + "\" ActDate=\"" + billsBean.actor_date + "\"  ToCorpID=\"" + xml(billsBean.company_id) + "\" " +
								"Comment=\"备注\" >\r\n"+
							"\t\t\t<DataField>\r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\"/>\r\n";
					}
				} else if (billsTypeBean.name.equals("205")) {
					// Destruction bills carry reason, executor and supervisor names with their ID
					// numbers, and all of them are escaped.
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" BillID=\"" + xml(billsBean.bills_number) + "\"  CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
								"DestoryType=\"" + xml(billsBean.reason_id) + "\" DestoryCase=\"" + xml(billsBean.reason_desc) + "\" Actor=\"" +
								xml(billsBean.actor) + "\" DestructionExecutor=\"" + xml(billsBean.performer_name) + "\" " +
							"DestrExecutorCID=\"" + xml(billsBean.performer_number) + "\" DestructionSupervisor=\"" + 
							xml(billsBean.supervisor_name) + "\" DestrSupervisorCID=\"" + xml(billsBean.supervisor_number) + "\" " +
							"ActDate=\"" + billsBean.actor_date + "\" Comment=\"备注\">\r\n"+
							"\t\t\t<DataField>\r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\"/>\r\n";
					}
				} else if (billsTypeBean.name.equals("321") || billsTypeBean.name.equals("323")) {
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" BillID=\"" + xml(billsBean.bills_number) + "\" " +
							"CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
							"Actor=\"" + xml(billsBean.actor) + "\" ActDate=\"" + billsBean.actor_date + "\" Comment=\"备注\">\r\n" +
							"\t\t\t<DataField>\r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\" " +
								"CustomerID=\"" + xml(billsBean.credentials_number == null ? "" : billsBean.credentials_number) + "\" " +
								" CustomerIDType=\"" + xml(billsBean.credentials_id == null ? "" : billsBean.credentials_id) + "\"/>\r\n";
					}
					
				} else if (billsTypeBean.name.equals("322")) {
					// The DrugPhysicName value is a marker that the loop below replaces with a
					// real drug name.
					strBill += "\t\t<Bill Name=\"" + billsBean.business_id + "\" BillID=\"" + xml(billsBean.bills_number) + "\" " +
							"CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
							"DrugPhysicName=\"要被替换的药品通用名\" " +
							"Actor=\"" + xml(billsBean.actor) + "\" ActDate=\"" + billsBean.actor_date + "\" Comment=\"备注\">\r\n" +
							"\t\t\t<DataField>\r\n";
					
					for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
						strData += "\t\t\t\t<Data Code=\"" + (codeBean.drug_number == null ? "" : codeBean.drug_number) + "\" " +
								"CustomerID=\"" + xml(billsBean.credentials_number == null ? "" : billsBean.credentials_number) + "\" " +
								" CustomerIDType=\"" + xml(billsBean.credentials_id == null ? "" : billsBean.credentials_id) + "\"/>\r\n";
						// Only the first pass finds the marker, so the attribute holds the first
						// code's drug name. For example, with codes named X and then Y, the result
						// is DrugPhysicName="X". The order follows the map's iteration order.
						strBill = strBill.replace("要被替换的药品通用名", TextUtils.htmlEncode(codeBean.drug_name));
					}
				} else {
					strResult="未知的单据类型:" + billsBean.business_id;
					report(UploadFileListener.Parse_Error, strResult, billsBean,null, 0);
					return strResult;
				}
			} else {
				strResult="未知的出入库类型:" + billsTypeBean.stock_type;
				report(UploadFileListener.Parse_Error, strResult, billsBean,null, 0);
				return strResult;
			}
			report(UploadFileListener.Parse_Success, "", billsBean,null, 0);
			// Concatenation order matters: strBill opens the elements that strEnd closes, and
			// strData sits between them.
			String strReportCode=strHead + strBill + strData + strEnd;
			// A 1103 bill gets the 103 prefix, matching its Bill Name. For example, business_id
			// 1103, bills_number A1 and bills_id 7 give 103_A1_7.xml.
			strXmlFileName=("1103".equals(billsBean.business_id) ? "103" : billsBean.business_id)+"_" +billsBean.bills_number+"_"+billsBean.bills_id+".xml";
			report(UploadFileListener.Create_File_Begin, "", billsBean, strXmlFileName,0);
			// writeContentToFile returns an error text. Null or empty means the file was written.
			strRe=FileHelper.writeContentToFile(FileHelper.temp_file_path, strXmlFileName, strReportCode,"utf_8");
			if (strRe==null || strRe.length()==0) {
				report(UploadFileListener.Create_File_Success, "", billsBean, strXmlFileName,0);
				strResult="";
			} else {
				report(UploadFileListener.Create_File_Error, strRe, billsBean, strXmlFileName,0);
				return strRe;
			}
			
		}
		return strResult;
	}
	
	/**
	 *根据所传递的交易数据构造批发格式业务报文
	 *@param billsBean 单据对象
	 *@return 错误信息，若成功则返回空字串。
	 */	
	private static String WholesaleFiles(BillsBean billsBean) {
		String strHead = "";
		String strEnd = "";
		String strBill = "";
		String strData = "";
		String strResult="";
		String strXmlFileName = "";
		String strRe;
		
		// Unlike the retail header, this one opens an Events wrapper and has no SN attribute. Each
		// bill becomes one Event with no Bill element.
		strHead =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
			"<Document xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\r\n" +
			"\t<Events>\r\n";
		// Closes DataField, Event, Events and Document, matching what strBill and strHead open.
		strEnd =
			"\t\t\t</DataField>\r\n" +
			"\t\t</Event>\r\n" +

			"\t</Events>\r\n" +
			"</Document>";
		
		report(UploadFileListener.Parse_Begin, "", billsBean,null, 0);
		
		// As in RetailFile, an empty code map returns success without writing a file.
		if (billsBean.codeBeanMap.size()==0) {
			return "";
		} else {
			BillsTypeBean billsTypeBean=ApplicationSetting.getBillsTypeInit().get(billsBean.business_id);
			if (billsTypeBean.stock_type.equals("入库")) {
				// The event is named by the bill type's name rather than by business_id.
				// MainAction marks the direction.
				strBill = "\t\t<Event Name=\"" + billsTypeBean.name + 
					"\" MainAction=\"WareHouseIn\">\r\n"+
					"\t\t\t<DataField>\r\n";
				
				for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
					// Every Data line repeats the bill's actor, date, order number and company.
					// drug_number is not guarded here, so a null is written as the text null.
					strData += "\t\t\t\t<Data Code=\"" + codeBean.drug_number + "\" " +
							"Actor=\"" + xml(billsBean.actor) + "\" " +
							"ActDate=\"" + billsBean.actor_date + "\" " +
							"CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
							"FromCorpID=\"" + xml(billsBean.company_id) + "\" " +
							"/>\r\n";
				}
				
			} else if (billsTypeBean.stock_type.equals("出库")){
				strBill = "\t\t<Event Name=\"" + billsTypeBean.name + "\" " +
					"MainAction=\"WareHouseOut\">\r\n"+
					"\t\t\t<DataField>\r\n";
				
				for (CodeBean codeBean : billsBean.codeBeanMap.values()) {
					strData += 
							"\t\t\t\t<Data Code=\"" + codeBean.drug_number + "\" " +
							"Actor=\"" + xml(billsBean.actor) + "\" ActDate=\"" + billsBean.actor_date + "\" " +
							"CorpOrderID=\"" + xml(billsBean.bills_number) + "\" " +
							"ToCorpID=\"" + xml(billsBean.company_id) + "\" " +
							"/>\r\n";
				}
				
			} else {
				// Any stock type other than inbound or outbound reports Parse_Error and stops this
				// bill.
				strResult="未知的出入库类型:"+billsTypeBean.stock_type;
				report(UploadFileListener.Parse_Error, strResult, billsBean,null, 0);
				return strResult;
			}
			report(UploadFileListener.Parse_Success, "", billsBean,null, 0);
			String strReportCode=strHead + strBill + strData + strEnd;
			// No 1103 mapping applies here, so the name always starts with business_id itself.
			strXmlFileName=billsBean.business_id+"_"+billsBean.bills_number+"_"+billsBean.bills_id+".xml";
			report(UploadFileListener.Create_File_Begin, "", billsBean, strXmlFileName,0);
			// Same success rule as in RetailFile: a null or empty return means the file was
			// written.
			strRe=FileHelper.writeContentToFile(FileHelper.temp_file_path, strXmlFileName, strReportCode,"utf_8");
			if (strRe==null || strRe.length()==0) {
				report(UploadFileListener.Create_File_Success, "", billsBean, strXmlFileName,0);
				return "";
			} else {
				report(UploadFileListener.Create_File_Error, strRe, billsBean, strXmlFileName,0);
				return strRe;
			}
		}
	}
	
}
