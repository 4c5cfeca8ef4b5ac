/*
 * Turns server date strings into Date objects: getDate reads the "/Date(millis±hhmm)/" form and
 * formatDate reads "month/day/year" with an optional "hour:minute:second" part. Both return null
 * for an empty string.
 */
package com.nordenia.leaplibrary.commons.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * The Class JsonDateDecoder.
 */
public class JsonDateDecoder {

	/**
	 * Obtiene una fecha del JSON en base al patron establecido por los servidores.
	 * 
	 * @param pattern
	 * @return
	 */
	public static Date getDate(String pattern) {
		
		Date date = null;

		if (!pattern.equals("")) {

			String initPattern = "/Date(";
			int init = pattern.indexOf(initPattern) + initPattern.length();
			int end = pattern.indexOf(")/");
			
			String value = pattern.substring(init, end);

			// The offset begins at the last '-' or '+'; a '-' at index 0 is the sign of negative
			// millis, so lastIndex 0 falls through to the plain parse below.
			int lastIndex = value.lastIndexOf('-');			
			int lastIndexPlus = value.lastIndexOf('+');

			if (lastIndex < lastIndexPlus) {
				lastIndex = lastIndexPlus;
			}

			if (lastIndex != -1 && lastIndex != 0) {

				String millis = value.substring(0, lastIndex);
				long intMillis = Long.parseLong(millis);

				String time = value.substring(lastIndex, value.length());

				// Only a sign followed by exactly four digits is applied; any other suffix leaves
				// the date at the bare millis.
				if (time.length() == 5) {
					
					String hourS = time.substring(0, 3);
					
					// For "+0100" hourS becomes "01"; for "-0130" it stays "-01" and parses as -1.
					if (hourS.indexOf("+") == 0) {
						hourS = time.substring(1, 3);
					}
					
					String minutesS = time.substring(3, 5);

					long hour = Long.parseLong(hourS);
					int minutes = Integer.parseInt(minutesS);

					long hourMinutes = hour * 60;

					// Minutes take the sign of the hour: "-0130" gives -60 - 30 = -90 minutes,
					// that is -5,400,000 ms.
					if (hourMinutes > 0) {
						hourMinutes += minutes;
					}
					else {
						hourMinutes -= minutes;
					}

					long milliseconds = hourMinutes * 60 * 1000; 

					intMillis += milliseconds;
				}

				date = new Date(intMillis);
			}
			else {
				date = new Date(Long.parseLong(value));
			}
			
		}
		
		return date;
	}
	
	
	/**
	 * Metodo `format date`
	 *
	 * @param text
	 * @return
	 */
	public static Date formatDate(String text) {
		
        Date date;
        
        if (text.equals("")) {        	
            date = null;
        }
        else {
	        Calendar cal = Calendar.getInstance();
	        
	        text = text.trim();	        
	        // The date part ends at the first space, or at the end of the text when there is no
	        // time.
	        int space = text.indexOf(' ');
	        
	        if (space == -1) {
	        	space = text.length();
	        }
	        
	        // Month comes before day: "3/7/2012 14:05:09" gives month 3, day 7, year 2012 and
	        // 14:05:09.
	        int idx = text.indexOf('/', 0);
	        String month = text.substring(0, idx);
	        
	        int idx2 = text.indexOf('/', idx+1);       
	        String day = text.substring(idx+1, idx2);
	        
	        String year = text.substring(idx2+1, space);
	        
	        // Calendar months count from zero, so month 3 is stored as 2.
	        cal.set(Calendar.MONTH, Integer.parseInt(month)-1);
	        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
	        cal.set(Calendar.YEAR, Integer.parseInt(year));
	        
	        if (space < text.length()) {         
		        String hour_m_s = text.substring(space+1, text.length());
		        
		        idx = hour_m_s.indexOf(':', 0);
		        String hour = hour_m_s.substring(0, idx);
		
		        idx2 = hour_m_s.indexOf(':', idx+1);       
		        String minutes = hour_m_s.substring(idx+1, idx2);
		        
		        String seconds = hour_m_s.substring(idx2+1, hour_m_s.length());
		        
		        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
		        cal.set(Calendar.MINUTE, Integer.parseInt(minutes));
		        cal.set(Calendar.SECOND, Integer.parseInt(seconds));
	        }
	        else {
	        	// With no time part the result is midnight in the default time zone.
	        	cal.set(Calendar.HOUR_OF_DAY, 0);
	        	cal.set(Calendar.MINUTE, 0);
	        	cal.set(Calendar.SECOND, 0);
	        }
	        
	        // Milliseconds are cleared because Calendar.getInstance starts from the current
	        // moment.
	        cal.set(Calendar.MILLISECOND, 0);
	        date = cal.getTime();
        }
        
        return date;
    }
}
