/*
 * Immutable pair of a locale string and a text string with value equality. serialize() writes the
 * form LocalizedText{text=..., locale=...} through Guava's toStringHelper, and parse() reads that
 * form back; toString() uses a different layout that parse() does not read. NULL_VALUE holds two
 * nulls, while the no-argument constructor holds two empty strings, and equals treats these two as
 * different.
 */
package de.selnenia.ewms.core.datasource.opcua.datatypes;

import com.google.common.base.MoreObjects;

import java.util.Locale;

public final class LocalizedText {

    public static final LocalizedText NULL_VALUE = new LocalizedText(null, null);

    private final String locale;
    private final String text;
    
    public LocalizedText() {
    	locale = "";
    	text = "";
    }
    
    public LocalizedText(String locale, String text) {
        this.locale = locale;
        this.text = text;
    }

    public String getLocale() {
        return locale;
    }

    public String getText() {
        return text;
    }

    public static LocalizedText english(String text) {
        return new LocalizedText(Locale.ENGLISH.getLanguage(), text);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalizedText that = (LocalizedText) o;

        // A null field equals only a null field, which matches hashCode counting a null field as
        // 0.
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
   
        return true;
    }

    @Override
    public int hashCode() {
        int result = locale != null ? locale.hashCode() : 0;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return String.format("text = %s, locale = %s", text, locale);
    }
    
    public String serialize() {
    	String txt = MoreObjects.toStringHelper(this)
    	        .add("text", text)
    	        .add("locale", locale)
    	        .toString();
    	
    	return txt;
    }
    
    public static LocalizedText parse(String s) {
    	String locale = "";
    	String namePart1 = "";
    	String text = "";
    	
    	// A null input skips parsing and yields empty text and an empty locale.
    	if (s != null) {
   		
	    	try {
	    		
	    		// For LocalizedText{text=hello, world, locale=en}, the part after the brace minus
	    		// its last character is text=hello, world, locale=en. The split at the last comma
	    		// gives text=hello, world and locale=en, so text becomes hello, world and locale
	    		// becomes en.
	    		int idx = s.indexOf('{') + 1;
	    		if ( idx >= 0 && idx <= s.length() ) {
		    		namePart1 = s.substring(idx, s.length()-1);
		    		
		    		// Splitting on the last comma only, and on the first '=' of each part, keeps
		    		// commas and '=' inside the text intact.
		    		String[] parts1 = namePart1.split(",(?=[^,]*$)");
		    		String[] parts2 = parts1[0].split("=", 2);
		    		if (parts2.length > 1) {
		    			if ((parts2[1] != null) && (!parts2[1].isEmpty())) {
		            		text = parts2[1];
		    			} else {
		    				text = "";
		    			}
		    		} else {
		    			text = "";
		    		}
		    		parts2 = parts1[1].split("=", 2);
		    		if (parts2.length > 1) {
		    			if ((parts2[1] != null) && (!parts2[1].isEmpty())) {
		            		locale = parts2[1];
		    			} else {
		    				locale = "";
		    			}
		    		} else {
		    			locale = "";
		
		    		}
	    		} else {
	    			return new LocalizedText();
	    		}
	    	} catch (Exception exc) {
	    		exc.printStackTrace();
	    		System.out.println(s);
	    	}
    	}
    	
        return new LocalizedText(locale, text);
    	
    }
    
    
}
