/*
 * Wraps a native card-reader library for an Android Activity, with two matching sets of Java
 * wrappers over the same native methods: the kk_ methods and the card_ methods that implement
 * DevicesInterface.OnCardListener. The wrappers check their arguments and return -1 before any
 * native call when a check fails. They do not all read native results the same way. The open, ring
 * and password-change wrappers return 0 for a native 0 and 1 otherwise, while the read and write
 * wrappers return 1 only for a positive native result and 0 otherwise. Events passed to OnJniEvent
 * are forwarded to the Activity held in ctx.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.util.Log;

public class kkmifareonecard implements DevicesInterface.OnCardListener {

    static {
        try {
            System.loadLibrary("kkutils");

        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "usb library kkutils not found!");
        }

        try {
            System.loadLibrary("kkmifareonecard"); //Load library
        } catch (UnsatisfiedLinkError e) {
            Log.d("Debug", "kkmifareonecard library not found!");
        }
    }

    Activity ctx = null;

    public kkmifareonecard(Activity _ctx) {
        this.ctx = _ctx;
    }

    //JNI 回调接口
    public void OnJniEvent(int code, String msg) {
        String ret = String.format("%d:%s\r\n", code, msg);
        // The code and message reach the Activity only when ctx is non-null and implements
        // OnBackCall; otherwise the event is dropped without error.
        if (this.ctx != null && this.ctx instanceof OnBackCall) {
            OnBackCall listener = (OnBackCall) this.ctx;
            listener.onBackCallEvent(code, msg);
        }
    }

    public native int Open(String dev_path);

    public native void Close();

    public native int Ring(int ring);

    public native int ChangeSectorsPwd(int mSectorsNO, int nKeyMode, String oldkey, String newkey, int timeout);

    public native int ReadGuid(String cardtype, int timeout);

    public native int ReadCard(String cardtype, int mSectorsNO, int nKeyMode, int timeout);

    public native int WriteCard(String cardtype, int mSectorsNO, byte[] data0, int len0, byte[] data1, int len1, byte[] data2, int len2);

    public native byte[] serial_read(int timeout);

    public native int serial_write(byte[] data, int length);

    public native int serial_select(int sec, int usec);
    
    public native int ReadUser(int timeout);
    
    public native int WriteUser(byte[] data,int len ,int timeout);
    
    public native int ReadId(int timeout);
    
    public native int WriteId(byte[] data,int len ,int timeout);
    
    /**
     * A null path returns -1 with no native call. Otherwise a native 0 gives 0 and any other code
     * gives 1, so a native -5 becomes 1.
     */
    public int kk_open(String dev_path) {
        int rc = 0;
        if (dev_path == null) {
            return -1;
        }
        rc = Open(dev_path);
        if (rc == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Every non-zero Ring result collapses to 1; for example, native 3 and native -1 both return
     * 1.
     */
    public int kk_ring(int ring) {
        int rc = Ring(ring);
        if (rc == 0)
            return 0;
        return 1;
    }

    /**
     * Only empty keys are rejected with -1; a null key passes the equals check and reaches
     * ChangeSectorsPwd. The timeout is not range-checked here, unlike in the read wrappers.
     */
    public int kk_changesectorspwd(int mSectorsNO, int nKeyMode, String oldkey, String newkey, int timeout) {
        if ("".equals(oldkey))
            return -1;
        if ("".equals(newkey))
            return -1;
        int rc = ChangeSectorsPwd(mSectorsNO, nKeyMode, oldkey, newkey, timeout);
        if (rc == 0) {
            return 0;
        }
        return 1;
    }
    
    public void kk_close() {
        Close();
    }
    
    /**
     * An empty card type, or a timeout outside 0 to 30000, returns -1. After the native call,
     * native 4 gives 1, while native 0 and native -2 both give 0.
     */
    public int kk_ReadGuid(String callback, int timeout) {
		int ret;
        if ("".equals(callback))
			return -1;
        if (timeout < 0 || timeout > 30000)
            return -1;
        ret = ReadGuid(callback, timeout);
        if(ret > 0) {
            return 1;
        }
        return 0;
	}

    /**
     * Uses the same checks and mapping as kk_ReadGuid; the sector number and key mode go to
     * ReadCard unchecked.
     */
    public int kk_ReadCard(String cardtype, int mSectorsNO, int nKeyMode, int timeout) {
        int ret;
        if ("".equals(cardtype))
            return -1;
        if (timeout < 0 || timeout > 30000)
            return -1;
        ret = ReadCard(cardtype, mSectorsNO, nKeyMode, timeout);
        if (ret > 0) {
            return 1;
        }
        return 0;
    }
    
    /**
     * The three blocks and their lengths go to WriteCard without checks; only a positive result
     * maps to 1.
     */
    public int kk_WriteCard(String cardtype, int mSectorsNO, byte[] data0, int len0, byte[] data1, int len1, byte[] data2, int len2) {
        int ret;
        ret = WriteCard(cardtype, mSectorsNO, data0, len0, data1, len1, data2, len2);
        if(ret > 0) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Sends the bytes in the platform default charset, so the length passed is a byte count that
     * can exceed the character count for non-ASCII text. Empty input returns -1, and null input
     * throws NullPointerException at length().
     */
    public int serialwritestring(String data){
    	if(data.length()<=0)
			return -1;
		byte[] _byte = data.getBytes();
		int len = _byte.length;
    	return serial_write(_byte,len);
    }
    
	/**
	 * Expects two hex digits per byte, so "0A1B" sends two bytes. Empty or odd-length text returns
	 * -1 before String2Byte is called, because String2Byte would return null for it.
	 */
	public int serialwrite(String data){
		if(data.length()<=0||data.length()%2==1)
			return -1;
		byte[] _byte = String2Byte(data);
		int len = _byte.length;
    	return serial_write(_byte,len);
	}

	public byte[] serialread(int second){
		return serial_read(second);
	}
	public int serialselect(int sec,int usec){
		return serial_select(sec,usec);
	}
	
	/**
	 * Each character pair is parsed with Integer.decode, so "0aff" yields 0x0A and (byte)0xFF;
	 * values above 0x7F wrap to negative through the cast. Odd length returns null, and a non-hex
	 * pair throws NumberFormatException.
	 */
	public static byte[] String2Byte(String hexString) {
		byte[] ret = null;
		
		if (hexString.length() % 2 == 1) 
			return ret; 
		ret = new byte[hexString.length() / 2];

		for (int i = 0; i < hexString.length(); i+= 2) {
			ret[i/2] = (byte)(Integer.decode("0x"+hexString.substring(i, i+2) )).intValue();
		}
		return (ret);
	}
	
	/**
	 * Masking with 0xFF prints negative bytes as unsigned, and single digits get a leading zero:
	 * (byte)-1 gives "ff" and 10 gives "0a". An empty array gives "".
	 */
	public static String byte2HexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
								
		for(int i = 0 ,len=b.length; i < b.length; i++) {
	    	String stmp = Integer.toHexString(b[i]&0xFF); 
	    	if(stmp.length()==1) {    		
	    		sb.append("0"+stmp);    	
	    	}
	    	else {
	    		sb.append(stmp);
	    	}
	    }
	    return (sb.toString());
	}

    @Override
    public int card_find(final String path, final String key, final String langen) {
        return 0;
    }

    /**
     * Behaves like kk_open; card_ring, card_ChangeSectorsPwd, card_readguid, card_readmifarecard
     * and card_writemifarecard likewise repeat their kk_ counterparts' checks and result mapping.
     */
    @Override
    public int card_open(String dev_path) {
        int rc = 0;
        if (dev_path == null) {
            return -1;
        }
        rc = Open(dev_path);
        if (rc == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public void card_close() {
        Close();
    }

    @Override
    public int card_reset(int timeout) {
        return 0;
    }

    @Override
    public int card_readcard(String cardtype, int timeout) {
        return 0;
    }

    @Override
    public int card_ring(int ring) {
        int rc = Ring(ring);
        if (rc == 0)
            return 0;
        return 1;
    }

    @Override
    public int card_ChangeSectorsPwd(int mSectorsNO, int nKeyMode, String oldkey, String newkey, int timeout) {
        if ("".equals(oldkey))
            return -1;
        if ("".equals(newkey))
            return -1;
        int rc = ChangeSectorsPwd(mSectorsNO, nKeyMode, oldkey, newkey, timeout);
        if (rc == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public int card_readguid(String cardtype, int timeout) {
        int ret = 0;
        if ("".equals(cardtype))
            return -1;
        if (timeout < 0 || timeout > 30000)
            return -1;
        ret = ReadGuid(cardtype, timeout);
        if (ret > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int card_readmifarecard(String cardtype, int mSectorsNO, int nKeyMode, int timeout) {
        int ret = 0;
        if ("".equals(cardtype))
            return -1;
        if (timeout < 0 || timeout > 30000)
            return -1;
        ret = ReadCard(cardtype, mSectorsNO, nKeyMode, timeout);
        if (ret > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int card_readnfccard(String cardtype, int second, String CardSN, int mSize) {
        return 0;
    }

    @Override
    public byte[] card_serial_read(int timeout) {
        return serial_read(timeout);
    }

    @Override
    public int card_serial_write(byte[] data, int len) {
        return serial_write(data,len);
    }

    @Override
    public int card_serial_select(int sec, int usec) {
        return serial_select(sec, usec);
    }

    @Override
    public int card_writemifarecard(String cardtype, int mSectorsNO, byte[] data0, int len0, byte[] data1, int len1, byte[] data2, int len2) {
        int ret = 0;
        ret = WriteCard(cardtype, mSectorsNO, data0, len0, data1, len1, data2, len2);
        if (ret > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * The ID and user read/write methods return native codes unchanged, with no range checks or
     * 0/1 mapping.
     */
    @Override
    public int card_readid(int second) {
        return ReadId(second);
    }

    @Override
    public int card_readuser(int second) {
        return ReadUser(second);
    }

    @Override
    public int card_writeid(byte[] data, int len, int second) {
        return WriteId(data,len,second);
    }

    @Override
    public int card_writeuser(byte[] data, int len, int second) {
        return WriteUser(data,len,second);
    }

    @Override
    public int card_readrfm13card(int second, int mSize) {
        return 0;
    }

    @Override
    public int card_writefm13card(int sectorid, byte[] inData, int len, byte[] mCardSN, int pwdMode, byte[] pwd, int seconds) {
        return 0;
    }

    @Override
    public int card_readmf30ard(int second, int mSize) {
        return 0;
    }

    @Override
    public int card_writemf30card(int sectorid, byte[] pwd, int pwdMode) {
        return 0;
    }
}
