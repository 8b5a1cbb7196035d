/*
 * Keeps a file-backed queue of outgoing messages and runs a background thread that sends it to the
 * server. add writes each message into a temp directory, then renames it into the work directory.
 * The sender thread peeks the current work file with get() and sends it through a CPackClient over
 * a socket from ClientService.getConnect. It removes the file with poll() only after the server
 * acknowledges it. A server-side error leaves the message queued and appends the text to an
 * errorinfo file; deleteErrMsg can later move that message to the error directory. Init must run
 * before getInstance returns an object, and status lines collect in memory for popInfoList.
 */
package com.mimetra.ibs.client;

import com.mimetra.ibs.pack.CTcpClient;
import com.mimetra.ibs.util.CommonUtil;
import com.mimetra.ibs.util.StringWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientMQ {
	/**
	 * Per-file summary built by getAllMessageInfo: transcode comes from the file extension,
	 * createDateTime from the file's last-modified time in milliseconds, and length from the file
	 * size in bytes.
	 */
	public class MessageInfo{
		public long createDateTime;
		public int transcode;
		public int length;
	}
	
	private static ClientMQ instance = null;

	/**
	 * Name of the last-error file under basePath; the same string object is the monitor that
	 * setCurrentError, getCurrentError and deleteCurrentErrInfo lock on.
	 */
	static String errfile="errorinfo";
	/**
	 * Cursor into fis_messages, a snapshot of the work directory listing. Both are reset to null
	 * and 0 when the cursor passes the end, so the next get or poll2error lists the directory
	 * again and picks up new files.
	 */
	private int msgIndex;
	private File[] fis_messages;
	private String tmpPath;
	private String workPath;
	private String errorPath;
	private String basePath;
	private Thread sender = null;
	private Object runLock = new Object();
	/**
	 * Loop flag of the sender thread, read and written only under runLock.
	 */
	private boolean running = false;
	/**
	 * Timestamped status lines for display, filled by addInfo and drained by popInfoList.
	 */
	private List infoList = new ArrayList();

	private ClientMQ(){}
	
	private boolean getRun()
	{
		synchronized(runLock)
		{
			return running;
		}
	}
	private void setRun(boolean value)
	{
		synchronized(runLock)
		{
			running = value;
		}
	}

	/**
	 * 应用程序开始的时候调用一次
	 * @param basePath 消息队列存储位置
	 */
	public static void Init(String basePath)
	{
		String tmpPath = basePath + "/temp";
		CommonUtil.CreateDir(tmpPath);
		
		String workPath = basePath + "/work";
		CommonUtil.CreateDir(workPath);
		
		String errorPath = basePath + "/error";
		CommonUtil.CreateDir(errorPath);
		
		// The singleton is created once; a repeated Init keeps the same object and only points it
		// at the new directories.
		if ( instance == null ) instance = new ClientMQ(); 
		
		instance.tmpPath = tmpPath;
		instance.workPath = workPath;
		instance.errorPath = errorPath;
		instance.basePath = basePath;
	}
	
	/**
	 * 启动消息发送线程
	 */
	public void startSender(){
		// When a sender already exists, this waits one second and starts a new thread only if the
		// old one was cleared meanwhile, for example by stopSender on another thread; otherwise
		// the running thread is kept.
		if ( sender != null ) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if ( sender == null ) 
			{
				instance.sender = new Thread(new Runnable() {
					@Override
					public void run() {
						instance.sendThreadEntry();
					}
				});
				instance.sender.start();						
			}
		}else{
			instance.sender = new Thread(new Runnable() {
				@Override
				public void run() {
					instance.sendThreadEntry();
				}
			});
			instance.sender.start();			
		}
	}
	
	/**
	 * 停止消息发送线程。
	 */
	public void stopSender(){
		if ( sender != null ){
			// Clearing the flag ends both loops of sendThreadEntry, and the interrupt wakes it
			// from Thread.sleep, whose InterruptedException exits the outer loop.
			setRun(false);
			sender.interrupt();
			try {
				// Waits up to two seconds for the thread to finish, then interrupts again if it is
				// still alive; sender is cleared either way so that startSender can create a new
				// thread.
				sender.join(2000);
				if ( sender.isAlive() ) sender.interrupt();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			sender = null;
		}
	}	
	
	public synchronized ArrayList popInfoList()
	{
		ArrayList al;
		if ( infoList.size() == 0 )
			al = null;
		else
		{
			int count = infoList.size();
			al = new ArrayList( count );
			// Removing index 0 count times moves the entries out in insertion order, oldest first.
			for(int i=0; i < count; i++)
			{
				al.add(infoList.get(0));
				infoList.remove(0);
			}
		}		
		return al;
	}
	
	private synchronized void addInfo(String info)
	{
		// Caps the list: once it holds more than 1000 lines, the oldest 100 are dropped before the
		// new one is added, so it never grows past 1001 entries.
		if ( infoList.size() > 1000 )
		{
			for(int i = 0; i < 100; i++) infoList.remove(0);
		}
		infoList.add(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + info);
	}
	
	/**
	 * Each outer pass sleeps, connects only if a message is waiting, then sends messages one at a
	 * time until the queue is empty or a step fails.
	 */
	private void sendThreadEntry(){
		int interval = 1000;  // 普通的间隔时间
		CTcpClient client = null;
		ClientService service = new ClientService();
		setRun(true);
		while ( getRun() ) {
			try {
				Thread.sleep(interval);

				client = new CTcpClient();
				// Peeking first avoids opening a connection when the work directory is empty; a
				// failed connect backs off to 60 seconds.
				if ( instance.get() != null )
				{
					Socket socket = service.getConnect();
					if ( socket == null )
					{
						addInfo("未能连接服务器");
						interval = 60000; // 很难得到服务器连接发生故障间隔为1分钟
						continue;
					}
					client.SetSocket( socket );
				}
				// After a successful connect, or when there is nothing to send, the pause returns
				// to one second.
				interval = 1000;
																	
				while ( getRun() && !Thread.interrupted() ) {
					// get() returns the current file without removing it, so a message whose send
					// or reply fails is retried on a later pass.
					byte[] buffer = instance.get();
					if ( buffer == null ) 
					{
						break;
					}
					
					CPackClient msgout = new CPackClient(client);
					msgout.ParsePack(buffer);
					
					int iRetCode = 0;
									
					iRetCode = msgout.SendPackClient(true);
					if ( iRetCode < 0 ) {
						addInfo(msgout.strLastError);
						break;
					}

					CPackClient inPack = new CPackClient(client);
					// A missing or failed reply makes the outer loop wait 30 seconds before it
					// reconnects.
					if ( inPack.WaitPackClient() <= 0 ) {
						addInfo(inPack.strLastError);
						interval = 30 * 1000; // 错误等待的时间
						break;
					}
					// A nonzero server error code keeps the message queued. The server's PackError
					// text, or the code's description if that is absent, is logged and appended to
					// the errorinfo file. The same message is then retried after a minute on the
					// same connection.
					if ( inPack.iErrCode != 0 ){
						StringWrapper errmsg = new StringWrapper(); 
						if ( inPack.GetPack("PackError", errmsg) < 0 ) {
							errmsg.setValue("服务器返回:" + inPack.getErrString(inPack.iErrCode));
						}
						else
							errmsg.setValue("服务器返回:" + errmsg); 
						
						addInfo(errmsg.getValue());
						setCurrentError(errmsg.getValue());
						
						Thread.sleep(60 * 1000);
						continue;
					}
					// Only after a good reply is the error file cleared and the message removed
					// with poll(), which also advances the cursor past it.
					addInfo("成功发送一条消息");
					deleteCurrentErrInfo();
					poll();
				}
				// whatSock 2 means the socket came from the adb service and is left open for
				// reuse; other sockets are closed here and again in finally.
				if ( service.whatSock != 2 ) client.Close();
			} catch (InterruptedException ex) {
				break;
			} catch (Exception ex) {
				ex.printStackTrace();
				addInfo("发送线程出现一次异常" + ex.toString());
			} finally {
				try {
					if ( service.whatSock != 2 ) client.Close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		addInfo("发送线程正常停止");
	}


	
	public static ClientMQ getInstance()
	{
		return instance;
	}
	

	/**
	 * Writing to the temp directory and then renaming into work means the sender never reads a
	 * half-written file. The name id.transcode replaces any queued message with the same id and
	 * transcode, and getAllMessageInfo parses the extension back into transcode. Errors are only
	 * printed.
	 */
	public void add(byte[] msg, String id, int transcode)
	{
		try
		{
			String strFullName = tmpPath + "/" + id + "." + transcode;
			FileOutputStream fstream = new FileOutputStream(strFullName,false);
			fstream.write(msg, 0, msg.length);
			fstream.close();
			File file = new File(strFullName);
			String dest = workPath + "/" + id + "." + transcode;
			File newfile = new File(dest);
			if ( newfile.exists() )	newfile.delete();
			file.renameTo(newfile);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 把一条消息转入error目录
	 */
	public synchronized void poll2error(String errmsg)
	{
		try
		{
			// Uses the same cached listing and cursor as get, so it acts on the message the sender
			// is currently retrying; files that are already gone are skipped.
			if ( fis_messages == null ){
				File di = new File(workPath);
				File[] finfos = di.listFiles();
				if ( finfos.length == 0 ) return;
				fis_messages = finfos;
				msgIndex = 0;
			}
	
			do
			{
				File first;
				first = fis_messages[msgIndex++];
				if( msgIndex >= fis_messages.length ){ fis_messages = null; msgIndex = 0; }

				if( first.exists() )
				{
					try
					{
						// The message file moves into the error directory, replacing an older file
						// of the same name, and the error text is written beside it as name.err.
						String dest = errorPath + "/" + first.getName();
						File newFile = new File(dest);
						if( newFile.exists() )
							newFile.delete();
						first.renameTo(newFile);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}

					String errfilename = errorPath + "/" + first.getName()+".err";
					FileOutputStream fstream = new FileOutputStream(errfilename, false); 
					byte[] err = CommonUtil.GetBytes(errmsg);
					fstream.write(err, 0, err.length);
					fstream.close();
					return;
				}
				
				if( msgIndex >= fis_messages.length ) return;
			} while( true );			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shared by get and poll. With bDelete false it peeks: it returns the file at the cursor and
	 * advances only past files that no longer exist. With bDelete true it reads the file at the
	 * cursor, deletes it and advances. Example: with a snapshot of files a and b, poll() returns a
	 * and moves the cursor to b. A further poll() returns b and clears the snapshot, so the next
	 * call lists the directory again. It returns null when the directory is empty or the snapshot
	 * runs out.
	 */
	private synchronized byte[] get(boolean bDelete){
		byte[] bs;
		try
		{
			if ( fis_messages == null ){
				File di = new File(workPath);
				File[] finfos = di.listFiles();
				if ( finfos.length == 0 ) return null;
				fis_messages = finfos;
				msgIndex = 0;
			}
	
			do
			{
				File first;
				if( bDelete )
				{
					first = fis_messages[msgIndex++];
					if( msgIndex >= fis_messages.length ){ fis_messages = null; msgIndex = 0; }
				}else
					first = fis_messages[msgIndex];

				if( first.exists() )
				{
					FileInputStream fstream = new FileInputStream(first);
					// The whole file is read in one call into a buffer sized from its length.
					bs = new byte[(int)first.length()];
					fstream.read(bs, 0, bs.length);
					fstream.close();
					if( bDelete )
						first.delete();
					return bs;
				}				
				if( !bDelete ) msgIndex++;
				if( msgIndex >= fis_messages.length ){
					fis_messages = null;
					msgIndex = 0;
					return null;
				}
			} while( true );			
		}catch(Exception ex)
		{
			ex.printStackTrace();
			addInfo("获取待发送消息异常:" + ex.toString());
			bs = null;
		}
		return bs;
	}
	
	public byte[] poll()
	{
		return get(true);
	}
	public byte[] get()
	{
		return get(false);
	}

	private void setCurrentError(String message){
		synchronized (errfile) {
			try {
				String fullname = basePath + "/" + errfile;
		        // Opens in append mode, so each server error adds a line while getCurrentError
		        // reads only the first.
		        FileOutputStream writer = new FileOutputStream(new File(fullname),true);
		        byte[] buffer = CommonUtil.GetBytes(message + "\r\n");
		        writer.write(buffer, 0, buffer.length);
		        writer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}	    	
	}
	public String getCurrentError(){
		synchronized (errfile) {
			try{
				String fullname = basePath + "/" + errfile;
			    File newFile = new File(fullname);
			    if ( !newFile.exists() ) return null;
			    
			    FileInputStream fileInputStream = new FileInputStream(fullname);
			    // Only the first line is read, decoded as gb2312.
			    InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream,"gb2312");
			    BufferedReader reader = new BufferedReader(inputStreamReader);
			    String s = reader.readLine();
			    reader.close();
			    inputStreamReader.close();
			    fileInputStream.close();
			    
			    return s;
			}catch(Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Gives up on the message the server keeps rejecting: when an error is recorded, the record is
	 * cleared and the current message moves to the error directory with that text.
	 */
	public void deleteErrMsg(){
		String err = getCurrentError();
		if ( err != null ){
			deleteCurrentErrInfo();
			poll2error(err);
		}
	}
	
	private boolean deleteCurrentErrInfo(){
		synchronized (errfile) {
			try {
				String fullname = basePath + "/" + errfile;
				File newFile = new File(fullname);
				if ( !newFile.exists() ) return false;
				newFile.delete();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Locks the instance like get and poll2error do. A file whose extension is not an integer
	 * makes Integer.parseInt throw.
	 */
	public MessageInfo[] getAllMessageInfo(){
		synchronized(this)
		{
			File di = new File(workPath);
			File[] finfos = di.listFiles();
			MessageInfo[] mis = new MessageInfo[finfos.length];
			for(int i = 0; i < finfos.length; i++){
				MessageInfo mi = new MessageInfo();
				
				String ext = CommonUtil.getExtensionName(finfos[i].getName());
				
				mi.transcode = Integer.parseInt(ext);
				mi.createDateTime = finfos[i].lastModified();
				mi.length = (int)finfos[i].length();
				mis[i] = mi;
			}
		
			return mis;	
		}
	}

	/**
	 * Counts files in the work directory without taking the instance lock.
	 */
	public int getMessageCount()
	{
		File di = new File(workPath);
		File[] finfos = di.listFiles();
		return finfos.length;
	}	
}
