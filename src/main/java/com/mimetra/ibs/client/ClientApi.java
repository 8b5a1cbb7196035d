/*
 * Manages device registration for numbered applications by combining a server exchange with a
 * local license file. Codes for several apps travel as one "|"-joined string in which the position
 * is the app number. The private helpers shift a single code into its slot by prefixing
 * separators, then split the server's app names and validity dates back out by the same index.
 * CheckRegister asks the server through GetRegisterFromServer and records the outcome in
 * IbsClientCert.lic through SaveRegister. RegisterLocalAll works the other way: it joins every
 * locally stored code, registers them in one call and saves each one back. Status comes back as 0
 * or a negative value, and results and error text are passed out through the wrapper arguments.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CIni;
import com.mimetra.ibs.util.BoolWrapper;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.IntWrapper;
import com.mimetra.ibs.util.StringArrayWrapper;
import com.mimetra.ibs.util.StringTwoArrayWrapper;
import com.mimetra.ibs.util.StringWrapper;

public class ClientApi {
	// 注册的后台服务（指定应用序号）
	private static int DeviceRegister(StringWrapper strRegister, int iAppNumber, StringWrapper AppName, StringWrapper ValidityDate, StringWrapper strLastError) {
		int iRet;
		String[] ValidityDateArray;

		// Each prefixed separator moves the code one slot to the right. For example, "ABC" with
		// app number 2 becomes "||ABC", which splits into ["", "", "ABC"], so the server sees the
		// code at index 2.
		for (int i = 0; i < iAppNumber; i++)
			strRegister.setValue("|" + strRegister.getValue());
		StringWrapper ValidityDateTmp = new StringWrapper();
		StringArrayWrapper AppNames = new StringArrayWrapper();
		iRet = DeviceRegister(strRegister, AppNames, ValidityDateTmp, strLastError);
		if (iRet == 0) {
			// The reply lists validity dates for all apps, joined by "|". Only the entry at this
			// app's index is returned, and it is empty when the list is shorter than that.
			ValidityDateArray = ValidityDateTmp.getValue().split("\\|");
			if (ValidityDateArray.length > iAppNumber)
				ValidityDate.setValue(ValidityDateArray[iAppNumber]);
			else
				ValidityDate.setValue("");
			if (AppNames.getValue().length > iAppNumber)
				AppName.setValue(AppNames.getValue()[iAppNumber]);
			else
				AppName.setValue("");
		}
		return iRet;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 注册的后台服务
	private static int DeviceRegister(StringWrapper strRegister, StringArrayWrapper AppNames, StringWrapper ValidityDate, StringWrapper strLastError) {
		int ret, iRet;
		// Slashes are removed before the code is sent; callers add them back with addSlash when
		// they store or return a code.
		strRegister.setValue(CommonUtil.delSlash(strRegister.getValue()));
		AppNames.setValue(new String[0]);
		if (strRegister.getValue().length() == 0) {
			strLastError.setValue("注册码信息为空");
			iRet = -1;
		} else {
			// 设备信息添加到服务器
			ret = DeviceAdd(strRegister, strLastError);
			String DeviceID = CDeviceID.GetStrDeviceIDNoSlash();
			ClientService mngSvc = new ClientService();
			CPackClient rspn = new CPackClient(null);
			CPackClient req = new CPackClient(911005);

			req.AddPack("DeviceID", DeviceID);
			req.AddPack("RegCode", strRegister.getValue());
			// AsynCallBlock waits for the reply. A nonzero value means the call failed, and the
			// service's lastError becomes the error text.
			ret = mngSvc.AsynCallBlock(req, rspn);
			if (ret != 0) {
				strLastError.setValue(mngSvc.lastError);
				iRet = -1;
			}

			else {
				// Missing reply fields are tolerated: an unreadable ValidityDate or AppNames
				// becomes an empty value instead of an error.
				ret = rspn.GetPack("ValidityDate", ValidityDate);
				if (ret != 0)
					ValidityDate.setValue("");
				ret = rspn.GetPack("AppNames", AppNames);
				if (ret != 0)
					AppNames.setValue(new String[0]);
				strLastError.setValue("");
				iRet = 0;
			}
		}
		return iRet;
	}

	// 设备信息添加到服务器（指定应用序号）
	private static int DeviceAdd(StringWrapper strRegister, int iAppNumber, StringWrapper strLastError) {
		int iRet;

		// This uses the same slot padding as the indexed DeviceRegister, so the code reaches the
		// server at index iAppNumber.
		for (int i = 0; i < iAppNumber; i++)
			strRegister.setValue("|" + strRegister.getValue());
		iRet = DeviceAdd(strRegister, strLastError);
		return iRet;
	}

	private static int DeviceAdd(StringWrapper strRegister, StringWrapper strLastError) {
		strRegister.setValue(CommonUtil.delSlash(strRegister.getValue()));
		String DeviceID = CDeviceID.GetStrDeviceIDNoSlash();
		// The device record has eight fields; only the device ID at index 1 and the final field
		// are filled.
		String[] DeviceInfo = { "", DeviceID, "", "", "", "", "", "0" };
		int ret, iRet;

		ClientService mngSvc = new ClientService();
		CPackClient rspn = new CPackClient(null);
		CPackClient req = new CPackClient(911002);
		req.AddPack("PackDevice", DeviceInfo);

		ret = mngSvc.AsynCallBlock(req, rspn);
		if (ret != 0) {
			strLastError.setValue(mngSvc.lastError);
			iRet = -1;
		}

		else {

			iRet = 0;
		}
		return iRet;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 服务器上获取对应机器码的注册信息
	private static int GetRegisterFromServer(StringWrapper strRegister, IntWrapper iAppNumber, StringWrapper AppName, StringWrapper ValidityDate, StringWrapper strLastError) {
		int iRet, ret;
		String[] ValidityDateArray;
		try {
			// An app is identified either by number or by name, and is rejected only when both are
			// missing: a negative number together with a blank name.
			if (iAppNumber.getValue() < 0 && (AppName.getValue().trim().length() == 0)) {
				strLastError.setValue("设备注册参数异常");
				iRet = -1;
			} else {
				strRegister.setValue(CommonUtil.delSlash(strRegister.getValue()));
				String strDeviceID = CDeviceID.GetStrDeviceIDNoSlash();
				ClientService service = new ClientService();
				CPackClient req = new CPackClient(911004);
				StringTwoArrayWrapper DeviceInfo = new StringTwoArrayWrapper();
				StringArrayWrapper AppNames = new StringArrayWrapper();
				// Each AddPack is checked in turn. A negative result stops building the request,
				// copies req.strLastError, and leaves that negative value as the return value.
				iRet = req.AddPack("DeviceID", strDeviceID);
				if (iRet < 0) {
					strLastError.setValue(req.strLastError);
				} else {
					iRet = req.AddPack("BeginRow", 0);
					if (iRet < 0) {
						strLastError.setValue(req.strLastError);
					} else {
						iRet = req.AddPack("RowCount", 0);
						if (iRet < 0) {
							strLastError.setValue(req.strLastError);
						} else {
							CPackClient rspn = new CPackClient(null);
							ret = service.AsynCallBlock(req, rspn);
							ret = rspn.GetPack("PackDevice", DeviceInfo);
							// The placeholder row keeps the read of column 6 below valid. An empty
							// code splits into [""], whose only entry cannot be 16 characters, so
							// the stored-code fallback cannot match.
							if (ret < 0 || DeviceInfo.getValue().length == 0) { // 未得到返回注册信息时用空值填充
								DeviceInfo.setValue(new String[1][]);
								DeviceInfo.getValue()[0] = new String[8];
								DeviceInfo.getValue()[0][0] = "";
								DeviceInfo.getValue()[0][1] = "";
								DeviceInfo.getValue()[0][2] = "";
								DeviceInfo.getValue()[0][3] = "";
								DeviceInfo.getValue()[0][4] = "";
								DeviceInfo.getValue()[0][5] = "";
								DeviceInfo.getValue()[0][6] = "";
								DeviceInfo.getValue()[0][7] = "";
							}

							ret = rspn.GetPack("AppNames", AppNames);
							if (ret < 0)
								AppNames.setValue(new String[0]);
							ret = rspn.GetPack("ValidityDate", ValidityDate);
							if (ret < 0)
								ValidityDate.setValue("");
							// Column 6 of the first device row holds the server's "|"-joined codes
							// for this device, indexed by app number.
							String RegCode = DeviceInfo.getValue()[0][6];
							String[] strRegisters = RegCode.split("\\|");
							ValidityDateArray = ValidityDate.getValue().split("\\|");
							// A name is resolved to a number by taking the first equal entry in
							// AppNames. With AppNames ["A","B"] and AppName "B", the number
							// becomes 1. If no entry matches, the method returns -1 at once.
							if (iAppNumber.getValue() < 0) {
								for (int i = 0; i < AppNames.getValue().length; i++) {
									if (AppNames.getValue()[i].equals(AppName.getValue())) {
										iAppNumber.setValue(i);
										break;
									}
								}
								if (iAppNumber.getValue() < 0) {
									strLastError.setValue("服务器上没有部署[" + AppName.getValue() + "]");
									return -1;
								}
							} // 在线注册
							// The caller's code is registered online first. On success it is
							// returned with slashes added, and the name comes from the AppNames
							// list fetched here.
							if (DeviceRegister(strRegister, iAppNumber.getValue(), AppName, ValidityDate, strLastError) >= 0) {
								strRegister.setValue(CommonUtil.addSlash(strRegister.getValue()));
								if (AppNames.getValue().length > iAppNumber.getValue())
									AppName.setValue(AppNames.getValue()[iAppNumber.getValue()]);
								else
									AppName.setValue("");
								iRet = 0;
							}
							// 该设备已经在服务器上注册，使用服务器上的注册码
							else if (strRegisters.length > iAppNumber.getValue() && strRegisters[iAppNumber.getValue()].length() == 16) {
								strRegister.setValue(CommonUtil.addSlash(strRegisters[iAppNumber.getValue()]));
								if (AppNames.getValue().length > iAppNumber.getValue())
									AppName.setValue(AppNames.getValue()[iAppNumber.getValue()]);
								else
									AppName.setValue("");
								if (ValidityDateArray.length > iAppNumber.getValue())
									ValidityDate.setValue(ValidityDateArray[iAppNumber.getValue()]);
								else
									ValidityDate.setValue("");
								strLastError.setValue("");
								iRet = 0;
							} else {
								// The error text left by DeviceRegister is kept as the reason.
								iRet = -1;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strLastError.setValue("在服务器上检查客户端注册异常:" + ex.toString());
			iRet = -1;
		}
		return iRet;
	}

	// 注册所有的后台服务
	public static int RegisterLocalAll(StringWrapper strLastError) {
		int ret;
		int iRet = -1;
		// An empty joined string means no local codes were found, and the result stays -1.
		String RegCode = AllLocalRegister(strLastError);
		if (!RegCode.equals("")) {
			StringWrapper strRegister = new StringWrapper();
			strRegister.setValue(RegCode);
			StringArrayWrapper AppNames = new StringArrayWrapper();
			StringWrapper ValidityDate = new StringWrapper();
			ret = DeviceRegister(strRegister, AppNames, ValidityDate, strLastError);
			if (ret == 0) {
				// The codes are split again by position. Each non-empty slot i is saved to section
				// App<i> with the name and date at the same index and the server flag set to true.
				// Save results are not checked, so the method returns 0 once the server call
				// succeeds.
				String[] RegCodeArray = RegCode.split("\\|");
				String[] ValidityDateArray = ValidityDate.getValue().split("\\|");
				for (int i = 0; i < RegCodeArray.length; i++) {
					if (!RegCodeArray[i].equals("")) {
						String strValidityDate;
						if (ValidityDateArray.length > i)
							strValidityDate = ValidityDateArray[i];
						else
							strValidityDate = "";
						String strAppName;
						if (AppNames.getValue().length > i)
							strAppName = AppNames.getValue()[i];
						else
							strAppName = "";
						SaveRegister(RegCodeArray[i], i, strAppName, true, strValidityDate, strLastError);
					}
				}
				iRet = 0;
			}
		}
		return iRet;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////

	// 检查本地注册信息
	public static int CheckRegister(int iAppNumber, StringWrapper ValidityDate, StringWrapper strLastError) {
		StringWrapper strRegisterLocal = new StringWrapper();
		BoolWrapper HaveCheckOnServer = new BoolWrapper();
		StringWrapper AppName = new StringWrapper();
		int iRet;

		// This check uses only the local file: -1 if the file cannot be read for this app, -2 if
		// its stored flag shows no server check, and 0 otherwise.
		iRet = GetRegisterOnLocal(strRegisterLocal, iAppNumber, AppName, HaveCheckOnServer, ValidityDate, strLastError);
		if (iRet < 0)
			iRet = -1;

		else if (!HaveCheckOnServer.getValue()) {
			strLastError.setValue("未在服务器注册");
			iRet = -2;
		} else {
			iRet = 0;
		}
		return iRet;
	}

	public static int CheckRegister(StringWrapper strRegister, int iAppNumber, StringWrapper AppName, BoolWrapper HaveCheckOnServer, StringWrapper ValidityDate, StringWrapper strLastError) {
		int iRet;
		// AppName is cleared, so a negative iAppNumber cannot be resolved by name and the server
		// lookup rejects it. The wrapper is needed because the private overload may overwrite the
		// number.
		AppName.setValue("");
		IntWrapper iAppNumberWrapper = new IntWrapper();
		iAppNumberWrapper.setValue(iAppNumber);
		iRet = CheckRegister(strRegister, iAppNumberWrapper, AppName, HaveCheckOnServer, ValidityDate, strLastError);
		return iRet;
	}

	// 在线检查注册信息
	private static int CheckRegister(StringWrapper strRegister, IntWrapper iAppNumber, StringWrapper AppName, BoolWrapper HaveCheckOnServer, StringWrapper ValidityDate, StringWrapper strLastError) {
		int iRetSave, iRet;
		StringWrapper strLastErrorSave;

		strRegister.setValue(CommonUtil.delSlash(strRegister.getValue()));
		HaveCheckOnServer.setValue(false);
		// HaveCheckOnServer records whether the server step succeeded, and that flag is saved into
		// the file below.
		iRet = GetRegisterFromServer(strRegister, iAppNumber, AppName, ValidityDate, strLastError);
		if (iRet < 0) {
			// 服务器返回错误
			iRet = -1;
			HaveCheckOnServer.setValue(false);
		} else
			// 服务器返回正常
			HaveCheckOnServer.setValue(true);

		// The outcome is saved locally even when the server check fails, with the flag stored as
		// false. A failed save, or an app number that is still negative, turns the result into -2.
		// Otherwise the result is 0 on server success and -1 on server failure.
		if (iAppNumber.getValue() >= 0) {
			strLastErrorSave = new StringWrapper();
			strRegister.setValue(CommonUtil.addSlash(strRegister.getValue()));
			iRetSave = SaveRegister(strRegister.getValue(), iAppNumber.getValue(), AppName.getValue(), HaveCheckOnServer.getValue(), ValidityDate.getValue(), strLastErrorSave);
			if (iRetSave < 0) {
				strLastError.setValue(strLastErrorSave.getValue());
				iRet = -2;
			}
		} else
			iRet = -2;
		return iRet;

	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// 获取本地的所有注册信息，用"|"连接（用于整体注册）
	private static String AllLocalRegister(StringWrapper strLastError) {
		String allRegistrer = "";
		StringWrapper strRegister = new StringWrapper();
		StringWrapper AppName = new StringWrapper();
		BoolWrapper HaveCheckOnServer = new BoolWrapper();
		StringWrapper ValidityDate = new StringWrapper();
		int iRet;
		int iMax = -1;
		// Codes are joined from the highest slot down. With codes stored for apps 0 and 2 only:
		// i=2 gives "|C2", i=1 adds "|" to give "||C2", and i=0 gives "C0||C2". Empty slots above
		// the highest stored app add nothing because iMax is still -1.
		for (int i = 10; i >= 0; i--) { // 从10往0取值，从后往前拼接各应用的注册码
			iRet = GetRegisterOnLocal(strRegister, i, AppName, HaveCheckOnServer, ValidityDate, strLastError);
			if (iRet < 0) {
				if (iMax > 0 && i > 0) // 后面已有注册码时，为空位置保留分隔符“|”
					allRegistrer = "|" + allRegistrer;
			} else {
				if (i > 0)
					allRegistrer = "|" + strRegister.getValue() + allRegistrer;
				else
					allRegistrer = strRegister.getValue() + allRegistrer;
				iMax = i;
			}
		}
		if (allRegistrer.equals(""))
			strLastError.setValue("本地没有注册信息");
		// The same error text is overwritten by each failed lookup in the loop, so only the
		// empty-result message here is meaningful to callers.
		return CommonUtil.delSlash(allRegistrer);
	}

	// 获取本地注册信息(指定应用)
	public static int GetRegisterOnLocal(StringWrapper strRegister, int iAppNumber, StringWrapper AppName, BoolWrapper HaveCheckOnServer, StringWrapper ValidityDate, StringWrapper strLastError) {
		strLastError.setValue("");
		int iRet;
		try {
			String DeviceID = CDeviceID.GetStrDeviceID();
			StringWrapper readDeviceID = new StringWrapper();
			CIni ini = new CIni();
			// The license file is read from the current directory. Any missing section or item
			// makes the whole lookup fail with -1.
			iRet = ini.Load(CommonUtil.GetFilePathAtCurrentDirectory("IbsClientCert.lic"));
			if (iRet < 0) {
				strLastError.setValue(ini.strLastError);
				iRet = -1;
			} else {
				iRet = ini.GetIniItem("CopyRight", "DeviceID", readDeviceID);
				if (iRet < 0) {
					strLastError.setValue(ini.strLastError);
					iRet = -1;
				} else {
					// The file must carry this machine's device ID, so a file written on another
					// device is rejected.
					if (!readDeviceID.getValue().equals(DeviceID)) {
						strLastError.setValue("注册文件机器码错误");
						iRet = -1;
					} else {
						iRet = ini.GetIniItem("App" + Integer.toString(iAppNumber), "AppName", AppName);
						if (iRet < 0) {
							strLastError.setValue(ini.strLastError);
							iRet = -1;
						} else {
							iRet = ini.GetIniItem("App" + Integer.toString(iAppNumber), "AppSerial", strRegister);
							if (iRet < 0) {
								strLastError.setValue(ini.strLastError);
								iRet = -1;
							} else {
								iRet = ini.GetIniItem("App" + Integer.toString(iAppNumber), "HaveCheckOnServer", HaveCheckOnServer);
								if (iRet < 0) {
									strLastError.setValue(ini.strLastError);
									iRet = -1;
								} else {
									// ValidityDate is optional: when missing it becomes empty, and
									// the lookup still succeeds.
									iRet = ini.GetIniItem("App" + Integer.toString(iAppNumber), "ValidityDate", ValidityDate);
									if (iRet < 0) {
										ValidityDate.setValue("");
									}
									iRet = 0;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strLastError.setValue("读取<IbsClientCert.lic>出现异常:" + ex.toString());
			iRet = -1;
		}
		return iRet;
	}

	// 保存数据
	public static int SaveRegister(String strRegister, int iAppNumber, String AppName, boolean HaveCheckOnServer, String ValidityDate, StringWrapper strLastError) {
		int iRet;
		strLastError.setValue("");
		try {
			String DeviceID = CDeviceID.GetStrDeviceID();
			CIni ini = new CIni();
			// If the file cannot be loaded, an empty CIni is used instead, so the pushed file then
			// holds only the values set below.
			iRet = ini.Load(CommonUtil.GetFilePathAtCurrentDirectory("IbsClientCert.lic"));
			if (iRet < 0)
				ini = new CIni();
			// The device ID is written on every save; GetRegisterOnLocal later compares against
			// it.
			iRet = ini.SetIniItem("CopyRight", "DeviceID", DeviceID);
			if (iRet < 0) {
				strLastError.setValue(ini.strLastError);
				iRet = -1;
			} else {
				iRet = ini.SetIniItem("App" + Integer.toString(iAppNumber), "AppName", AppName);
				if (iRet < 0) {
					strLastError.setValue(ini.strLastError);
					iRet = -1;
				} else {
					// The code is stored with slashes added.
					iRet = ini.SetIniItem("App" + Integer.toString(iAppNumber), "AppSerial", CommonUtil.addSlash(strRegister));
					if (iRet < 0) {
						strLastError.setValue(ini.strLastError);
						iRet = -1;
					} else {
						iRet = ini.SetIniItem("App" + Integer.toString(iAppNumber), "HaveCheckOnServer", HaveCheckOnServer);
						if (iRet < 0) {
							strLastError.setValue(ini.strLastError);
							iRet = -1;
						} else {
							iRet = ini.SetIniItem("App" + Integer.toString(iAppNumber), "ValidityDate", ValidityDate);
							if (iRet < 0) {
								strLastError.setValue(ini.strLastError);
								iRet = -1;
							} else {
								// Push runs only after all five items have been set. It writes the
								// file, and any earlier failure skips it.
								iRet = ini.Push(CommonUtil.GetFilePathAtCurrentDirectory("IbsClientCert.lic"));
								if (iRet < 0) {
									strLastError.setValue(ini.strLastError);
									iRet = -1;
								} else
									iRet = 0;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			strLastError.setValue("保存<IbsClientCert.lic>出现异常:" + ex.toString());
			iRet = -1;
		}
		return iRet;
	}

}
