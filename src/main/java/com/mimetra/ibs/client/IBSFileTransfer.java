package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.ByteArrayWrapper;
import com.mimetra.ibs.util.LongWrapper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 文件传输: moves a file between the device and a server folder in blocks of BLOCK_SIZE bytes,
 * all over one connection (ClientService.SynCall with a CTcpClient kept for the whole file).
 *
 * Download, SystemTrancode.DownloadFile (911017), one request per block:
 *   request  FilePath (string) server folder, FileName (string) remote name,
 *            Offset (long) first byte wanted, BlockSize (int) most bytes wanted
 *   answer   FileSize (long) whole file size, FileData (byte[]) the bytes from Offset, at most
 *            BlockSize of them
 *   The client asks again from Offset + FileData length until it reaches FileSize; an empty
 *   FileData before that is an error. The file is written to localFullPath + ".tmp" and renamed
 *   over localFullPath only when complete.
 * Upload, SystemTrancode.UploadFile (911018), one request per block (one with empty FileData for
 * an empty file):
 *   request  FilePath, FileName, Offset (long) where FileData goes, FileSize (long) whole file
 *            size, FileData (byte[]) the block
 *   answer   no fields; Offset 0 starts the file anew, and a block sent again is written at its
 *            Offset again.
 * then SystemTrancode.UploadFileOk (911019):
 *   request  FilePath, FileName, FileSize (long)
 *   answer   no fields; the server checks it holds FileSize bytes and puts the file in place.
 * Errors come back as the pack's error code with PackError text, as for every call.
 */
public class IBSFileTransfer {
	public static final int BLOCK_SIZE = 8 * 1024;

	private ArrayList<ProcessListener> listeners = new ArrayList<ProcessListener>();

	public void addProcessListener(ProcessListener listener) {
		listeners.add(listener);
	}

	/**
	 * Reports to every listener: mode 1 with the percentage done, or mode -1 with progress -1
	 * and the reason of a failure.
	 */
	private void DispMsg(int mode, int progress, String msg) {
		for (ProcessListener listener : listeners) {
			listener.Process(mode, progress, msg);
		}
	}

	private ResultInfo Fail(String msg) {
		DispMsg(-1, -1, msg);
		return new ResultInfo(false, msg);
	}

	private static int Percent(long done, long total) {
		if (total <= 0)
			return 100;
		return (int) (done * 100 / total);
	}

	/**
	 * 下载文件
	 * @param serverPath 服务器目录
	 * @param localFullPath 本地文件全路径
	 * @param remoteName 服务器文件名，为空时取本地文件名
	 */
	public ResultInfo ClientDownLoadFile(String serverPath, String localFullPath, String remoteName) {
		File localFile = new File(localFullPath);
		if (remoteName == null)
			remoteName = localFile.getName();
		File tmpFile = new File(localFullPath + ".tmp");
		ClientService service = new ClientService();
		CTcpClient client = new CTcpClient();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(tmpFile, "rw");
			raf.setLength(0);
			long offset = 0;
			long fileSize;
			do {
				CPackClient req = new CPackClient(SystemTrancode.DownloadFile);
				req.AddPack("FilePath", serverPath);
				req.AddPack("FileName", remoteName);
				req.AddPack("Offset", offset);
				req.AddPack("BlockSize", BLOCK_SIZE);
				CPackClient rspn = new CPackClient(null);
				if (service.SynCall(client, req, rspn) < 0)
					return Fail("下载文件" + remoteName + "失败:" + service.lastError);

				LongWrapper sizeWrapper = new LongWrapper();
				ByteArrayWrapper dataWrapper = new ByteArrayWrapper();
				if (rspn.GetPack("FileSize", sizeWrapper) < 0
						|| rspn.GetPack("FileData", dataWrapper) < 0)
					return Fail("返回数据解析失败:" + rspn.strLastError);
				fileSize = sizeWrapper.getValue();
				byte[] data = dataWrapper.getValue();
				if (offset + data.length > fileSize
						|| (data.length == 0 && offset < fileSize))
					return Fail("下载文件" + remoteName + "数据不完整");

				raf.seek(offset);
				raf.write(data);
				offset += data.length;
				DispMsg(1, Percent(offset, fileSize), "已下载" + offset + "/" + fileSize + "字节");
			} while (offset < fileSize);
			raf.close();
			raf = null;

			if (localFile.exists() && !localFile.delete())
				return Fail("无法替换本地文件:" + localFullPath);
			if (!tmpFile.renameTo(localFile))
				return Fail("无法保存本地文件:" + localFullPath);
			return new ResultInfo(true, "");
		} catch (Exception e) {
			return Fail("下载文件异常:" + e.toString());
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (Exception e) {}
			tmpFile.delete();
			if (service.whatSock != 2)
				client.Close();
		}
	}

	/**
	 * 上传文件
	 * @param serverPath 服务器目录
	 * @param localFullPath 本地文件全路径
	 * @param remoteName 服务器文件名，为空时取本地文件名
	 */
	public ResultInfo ClientUpLoadFile(String serverPath, String localFullPath, String remoteName) {
		File localFile = new File(localFullPath);
		if (!localFile.isFile())
			return Fail("本地文件不存在:" + localFullPath);
		if (remoteName == null)
			remoteName = localFile.getName();
		ClientService service = new ClientService();
		CTcpClient client = new CTcpClient();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(localFile, "r");
			long fileSize = raf.length();
			long offset = 0;
			do {
				byte[] data = new byte[(int) Math.min(BLOCK_SIZE, fileSize - offset)];
				raf.readFully(data);
				CPackClient req = new CPackClient(SystemTrancode.UploadFile);
				req.AddPack("FilePath", serverPath);
				req.AddPack("FileName", remoteName);
				req.AddPack("Offset", offset);
				req.AddPack("FileSize", fileSize);
				req.AddPack("FileData", data);
				CPackClient rspn = new CPackClient(null);
				if (service.SynCall(client, req, rspn) < 0)
					return Fail("上传文件" + remoteName + "失败:" + service.lastError);
				offset += data.length;
				DispMsg(1, Percent(offset, fileSize), "已上传" + offset + "/" + fileSize + "字节");
			} while (offset < fileSize);

			CPackClient req = new CPackClient(SystemTrancode.UploadFileOk);
			req.AddPack("FilePath", serverPath);
			req.AddPack("FileName", remoteName);
			req.AddPack("FileSize", fileSize);
			CPackClient rspn = new CPackClient(null);
			if (service.SynCall(client, req, rspn) < 0)
				return Fail("上传文件" + remoteName + "确认失败:" + service.lastError);
			return new ResultInfo(true, "");
		} catch (Exception e) {
			return Fail("上传文件异常:" + e.toString());
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (Exception e) {}
			if (service.whatSock != 2)
				client.Close();
		}
	}
}
