/*
 * Reads the downloaded corporation XML file from the shared database directory with a SAX parser
 * and stores its records through DB_corporations.insertCorporations. The inner handler adds one
 * CorporationBean to its public list for each Corporation element, copying three of that element's
 * attributes. parse reads that list once parsing has finished. It returns an empty string on
 * success and a message otherwise.
 */
package com.mimetra.drugcodemanager.utils;

import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.database.DB_corporations;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParseCorporationsFile {

    public String parse()
    {
        String strResult="";
        // The path is the database directory followed by the corporations download file name; if
        // the file is missing, a message is returned and no parsing happens.
        File file = new File(FileHelper.database_path+DB_corporations.down_load_filename);
        if (!file.exists()) {
            strResult="往来单位文件不存在";
        } else {
            try{
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                MyHandler myHandler=new MyHandler();
                parser.parse(file,myHandler);
                // A well-formed file with no Corporation elements is reported as empty, and
                // nothing is inserted.
                if(myHandler.corporationBeans.size()==0){
                    strResult="往来单位记录为空";
                }else{
                    strResult=DB_corporations.insertCorporations(myHandler.corporationBeans);
                    // Any non-empty string from insertCorporations counts as failure and is
                    // replaced by one fixed message, so the database's own text is not passed on.
                    // A null or empty result becomes the empty string that means success.
                    if(strResult!=null&&strResult.length()!=0){
                        strResult="向数据库插入往来单位记录错误";
                    }else{
                        strResult="";
                    }
                }
            }
            catch (Exception e)
            {
                // Malformed XML and I/O errors both end up here, and their text is returned after
                // the prefix.
                System.out.println("ParseCorporationsFile.parse error:"+e.toString());
                strResult="解析往来单位文件异常:"+e.toString();
            }
        }
        return strResult;
    }

    class MyHandler extends DefaultHandler {
        public ArrayList<CorporationBean> corporationBeans=new ArrayList<>();
        @Override
        public void startDocument() throws SAXException {
            System.out.println("parse began");
        }

        @Override
        public void endDocument() throws SAXException {
            System.out.println("parse finished");
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            System.out.println("start element qName=" + qName);
            if (qName.equals("Corporation")) {
                CorporationBean corporationBean=new CorporationBean();
                // getValue returns null for an absent attribute, so a Corporation element that
                // lacks one still produces a bean, with that field null.
                corporationBean.corp_name=attributes.getValue("CorpName");
                corporationBean.short_code=attributes.getValue("ShortCode");
                corporationBean.corp_id=attributes.getValue("CorpID");
                corporationBeans.add(corporationBean);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            System.out.println("finish element qName=" + qName);
        }
    };
}
