/*
 * Keeps a table from each key to an English, German and Spanish text and returns the text for the
 * current language. The constructor runs the subclass setup hook to fill the table. It then picks
 * German or Spanish when the microedition.locale property starts with de or es, and English
 * otherwise.
 */
package ui;

import java.util.Hashtable;

public class LocalizedApp {
        protected int language;
        protected Hashtable strings;
	
        private static final class LocalizedStrings{        	
        	private final String english;
        	private final String german;
        	private final String spanish;
        	
        	LocalizedStrings(String english, String german, String spanish){
        		this.english=english;
        		this.german=german;
        		this.spanish=spanish;
        	} 
        		
        	/**
        	 * Any index outside 0 to 2 gives the marker !wI! instead of a text.
        	 */
        	public final String get(int language){
        		switch(language){
	        		case 0: return english;	
	        		case 1: return german;
	        		case 2: return spanish;
	        		default: return new String("!wI!");        		        		
        		}        		
        	}
        	
        }
        
        public LocalizedApp(){
                String locale;
                locale = new String("English");
                language = 0;
                strings=new Hashtable();
                setup();
                locale = System.getProperty("microedition.locale");
                if(locale==null) locale="";
                setLanguage(0);
                if(locale.startsWith("de")){
                        setLanguage(1);
                }
                if(locale.startsWith("es")){
                        setLanguage(2);
                }                
        }
        
        public final void setLanguage(int l){
        	// Out-of-range values wrap by one step: 3 or more becomes 0 and negative becomes 2, so
        	// callers can cycle languages by adding or subtracting 1.
        	if(l>2) l=0;
        	if(l<0) l=2;                           
                language = l;
        }
        
        public final String localize(String in){
                LocalizedStrings entry;
                // A missing key returns !NF: plus the key, so an untranslated key shows up on
                // screen instead of throwing.
                if((entry=(LocalizedStrings)strings.get(in))==null) return (new String("!NF:"+in+"!"));
                else return entry.get(language);
        }
        
        public  final void addStrings(String key, String eng, String ger, String spa){                
                // Adding an existing key replaces its texts.
                strings.put(key, new LocalizedStrings(eng,ger,spa));
        }
        
        public void setup(){}
}
