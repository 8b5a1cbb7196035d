/*
 * Formats typed input into fixed-size, uppercase groups of characters from a 32-symbol alphabet,
 * joined by a delimiter and padded with placeholders, and keeps the cursor where typing continues.
 * On every change a TextWatcher rebuilds the text. It drops disallowed characters, regroups with
 * addSlash, moves the cursor with changeSelect and writes the result back. innerText holds the
 * formatted text that was last written, and innerBase32Text holds the bare symbols that
 * getBase32Text returns. The length limit comes from the view's LengthFilter when one is set.
 */
package com.mimetra.ibs.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;

public class Base32EditText extends EditText{

	private String innerText = "";
	private String innerBase32Text = ""; //去掉分隔符和占位符后的Base32文本

	/**
	 * The letters A to Z except O, plus the digits 3 to 9, which makes 32 symbols.
	 */
	private static final String Base32 = "ABCDEFGHIJKLMNPQRSTUVWXYZ3456789";
	/**
	 * Formatted length including delimiters; with groups of 4, a length of 19 holds 16 symbols and
	 * 3 delimiters.
	 */
	private Integer MaxLength = 19;
	private Integer totalLength = 16;
	
	private Integer eachLength = 4;
	private String delimiter = "-";
	
	private String placeHolder = " ";
	
	public Base32EditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public Base32EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public Base32EditText(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		try {
			// Taken from the view's LengthFilter; 19 is kept when none is set.
			if (getMaxLength() > 0) MaxLength = getMaxLength();
			
			// The number of symbols that fit once delimiters are taken out: 19 - 19/5 = 16.
			totalLength = MaxLength - (MaxLength/(eachLength+1));
			
			IntWrapper Index = new IntWrapper();
			innerText = this.getText().toString().toUpperCase();
			
			innerBase32Text = GetBase32Text(innerText);
			innerText = addSlash(innerBase32Text, Index);
			this.setText(innerText);
			this.setSelection(0, 0);
			// Listeners are attached after the first setText, so the initial formatting does not
			// pass through the watcher.
			this.addTextChangedListener(new DivisionTextWatcher());
			this.setOnFocusChangeListener(new DivisionFocusChangeListener());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getBase32Text() {
		return innerBase32Text;
	}
	
	public Integer getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(Integer totalLength) {
		this.totalLength = totalLength;
	}

	public Integer getEachLength() {
		return eachLength;
	}

	public void setEachLength(Integer eachLength) {
		this.eachLength = eachLength;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}


	public String getPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}
	

	private class DivisionFocusChangeListener implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
		}
	}
	
    private class DivisionTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	String Text = s.toString().toUpperCase();
            // The watcher's own setText fires this method again; because innerText already equals
            // that text, the second call does nothing.
            if(innerText.equals(Text) == false) {
	        	String strText = "";
	        	int iIndex = Base32EditText.this.getSelectionStart();

				for(int i=0;i<Text.length();i++) {
	            	String aStr = Text.substring(i,i+1);
	            	// Each removed character, delimiters included, moves the cursor back by one,
	            	// whatever its position.
	            	if((Base32.indexOf(aStr) < 0) && (! aStr.equals(placeHolder))) {
	            		iIndex--;
	            	} else {
	            		strText += aStr;
	            	}
	            }
				
				IntWrapper Index = new IntWrapper();
				Index.setValue(iIndex);
				innerText = addSlash(strText,Index);
				
				iIndex = Index.getValue();
				iIndex = changeSelect(iIndex);
				
				Base32EditText.this.setText(innerText);
				
				Base32EditText.this.setSelection(iIndex,iIndex);
            }
        }
    }
    
    /**
     * Returns aChar repeated length times; a length of zero or less gives an empty string.
     */
    private String GetLongString(String aChar,int length) {
    	String tmp = "";
		for(int i=0;i<length;i++) {
			tmp += aChar;
		}
		
		return tmp;
    }
    
    /**
     * A mutable int, so addSlash can hand back the adjusted cursor along with the string.
     */
    class IntWrapper {
    	int iValue = 0;
 
    	public IntWrapper() {
    		
    	}
    	
    	public void setValue(int value) {
    		iValue = value;
    	 }
    	
    	public int getValue() {
    		return iValue;
    	 }
    }
    
    /**
     * Pads to the symbol capacity, cuts the text into groups of eachLength each followed by a
     * delimiter, drops the final delimiter, truncates to MaxLength and drops one trailing
     * placeholder. Index grows by the number of groups minus one, whatever the cursor's position:
     * 16 symbols make four groups, so +3. For example, AB becomes AB plus two spaces, then three
     * blocks of a delimiter and four spaces, 19 characters in all, and removing the last space
     * leaves 18.
     */
    private String addSlash(String str,IntWrapper Index) {
    	int iIndex = Index.getValue();
    	//补齐为＊＊＊＊＊＃＊＊＊＊＊＃＊＊＊＊＊＃组成的字符串
    	int iRealLength = MaxLength - (MaxLength/(eachLength+1));
    	
    	if(str.length() < iRealLength) {
			str += GetLongString(placeHolder,iRealLength-str.length());
		}
    	
    	String strTmp = "";
		for(int i=0;i<str.length();i+=eachLength) {
			//添加分隔符
			int iEnd = i + eachLength;
			if(iEnd > str.length()) {
				iEnd = str.length();
			} 
			strTmp += (str.substring(i,iEnd) + delimiter);
			iIndex++;
		}
		str = strTmp;
		if( str.substring(str.length()-1,str.length()).equals(delimiter) ) {
			str = str.substring(0,str.length()-1);
			iIndex--;
		}
		
		// Longer input, such as pasted text, yields more groups and is cut here.
		if(str.length() > MaxLength) {
			str = str.substring(0,MaxLength);
		}

		if( str.substring(str.length()-1,str.length()).equals(placeHolder) ) {
			str = str.substring(0,str.length()-1);
		}
		
		Index.setValue(iIndex);
		
		return str;
    }

    //通过反射读取LengthFilter中设置的最大长度
    public int getMaxLength() {
    	int maxLength = 0;
    	try {
    	    InputFilter[] inputFilters = this.getFilters();
    	    for (InputFilter filter : inputFilters) {
    	        Class<?> c = filter.getClass();
    	        if (c.getName().equals("android.text.InputFilter$LengthFilter")) {
    	            Field[] f = c.getDeclaredFields();
    	            for (Field field : f) {
    	                if (field.getName().equals("mMax")) {
    	                    field.setAccessible(true);
    	                    maxLength = (Integer) field.get(filter);
    	                }
    	            }
    	        }
    	    }
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	
    	return maxLength;
    }
    
    /**
     * Positions that are multiples of eachLength+1 sit just after a delimiter, so the cursor steps
     * back over it when the symbol count did not grow and forward when it did. A cursor just
     * before a delimiter steps past it when the count grows. For example, with groups of 4, typing
     * the fourth symbol of a group leaves the cursor at 4, which becomes 5. This method also
     * refreshes innerBase32Text, so it must run after innerText is rebuilt.
     */
    private int changeSelect(int iStart) {
    	String innerBase32TextNew = GetBase32Text(innerText);
    	int newLength = innerBase32TextNew.length();
    	int oldLength = innerBase32Text.length();
    	innerBase32Text = innerBase32TextNew;
    	
    	if(iStart%(eachLength+1) == 0) {
			if(newLength <= oldLength) {
				iStart--;
			} else {
				iStart++;
			}
		} else if(iStart%(eachLength+1) == eachLength) {
			if(newLength > oldLength) iStart++;
		}
		
		// Clamps the cursor to the text, then moves it back over placeholders so it sits right
		// after the last symbol.
		if(iStart < 0) iStart = 0;
		if(iStart > innerText.length()) iStart = innerText.length();
		while(iStart > 0) {
			if(innerText.substring(iStart-1,iStart).equals(placeHolder)) {
				iStart--;
			} else {
				break;
			}
		}
		
		return iStart;
    }
    
    /**
     * Keeps only alphabet symbols, dropping delimiters, placeholders and anything else.
     */
    private String GetBase32Text(String strText) {
    	String strBase32Text = "";
    	
    	for(int i=0;i<strText.length();i++) {
    		String aStr = strText.substring(i,i+1);
    		if(Base32.indexOf(aStr) >= 0) {
    			strBase32Text += aStr;
    		}
    	}
    	
    	return strBase32Text;
    }
}
