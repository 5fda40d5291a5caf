package wm.designer.deployer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a BPMN file to pick up the asset dependencies
 */

public class BPMParser extends DefaultHandler{
    
    /**
     * Counts dependsOn start tags inside the current element; 1 means its text is being read.
     */
    private int run = 0;
    private StringBuffer buffer = new StringBuffer();
    private List<IData> assetReferences;
  
    public BPMParser(){
        assetReferences= new ArrayList<IData>();
    }
	public IData[] getAssetReferences(){
       IData[] results = new IData[assetReferences.size()];
       assetReferences.toArray(results);
       return results;
    }
    public void startElement
    (String namespaceURI,
    String localName,
    String qName,
    Attributes atts)
    throws SAXException{
      // Matches on localName alone, which SAX leaves empty unless the parser is namespace aware.
      if(localName!=null && "dependsOn".equals(localName)){
         run++;   
      }
    }
    
    public void characters(char ch[], int start, int length)
    throws SAXException{
       // SAX may split one text node over several calls; the chunks are joined until the end tag.
       if(run==1){
          for(int lp=start;lp<start+length;lp++){
             buffer.append(ch[lp]);
          }
       }
    }
    
    public void endElement
    (String namespaceURI,
    String sName,
    String qName)
    throws SAXException{
        // Records the value read, and resets the counter so the next dependsOn element is read again.
        if("dependsOn".equals(sName)){
          if(buffer.length() > 0){
            String value = buffer.toString();
            buffer.setLength(0);
            // A value such as "process:42" gives type "process" and id "42". With no colon, data[1]
            // throws ArrayIndexOutOfBoundsException.
            String[] data = value.split(":");
            IData asset = IDataFactory.create();
            IDataCursor cursor = asset.getCursor();
            IDataUtil.put(cursor,"type",data[0]);
            IDataUtil.put(cursor,"id",data[1]);
            IDataUtil.put(cursor,"name",value);
            cursor.destroy();
            assetReferences.add(asset);
          }
          run=0;
        }
    }
 }
