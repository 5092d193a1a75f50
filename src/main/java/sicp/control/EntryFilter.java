/*
 * Raw Predicate whose test applies one of several checks picked by the kind fixed at construction:
 * kinds 0 to 2 take a byte array, while kind 3 and any other kind take a Map.Entry whose value is
 * checked for expiry. An argument of the wrong type makes the casts throw ClassCastException.
 */
package sicp.control;

import app.display2.Checkable;
import uk.org.galrivio.log.LogEntry;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

public final class EntryFilter implements Predicate {


         public final int kind; 

 public EntryFilter (int i) {
             kind = i;
                     }

 @Override
  final public boolean test(Object obj) {
                     switch (kind) {
             
                         case 0:
                         return SicpProtocol.isValidResponse((byte[])obj);
                         case 1:
                         {
                         byte[] bytes = (byte[])obj;
                         if (bytes != null) {
                             String text = new String(bytes, StandardCharsets.US_ASCII);
                             int next;
                             // scan 24-character records for one starting with "*SA" followed by "MADR"
                             for (int start = 0; start + 19 <= text.length(); start = next) {
                                 next = start + 24;
                                 String record = text.substring(start, Math.min(next, text.length()));
                                 if (record.charAt(0) == '*' && record.charAt(1) == 'S' && record.charAt(2) == 'A'
                                         && "MADR".equals(record.substring(3, 7))) {
                                     return true;
                                 }
                             }
                             return false;
                         }
                         return false;
                         }
                         case 2:
                         // A null array throws NullPointerException here rather than returning
                         // false.
                         return ((byte[])obj).length > 0;        
                         case 3:
                         java.util.Map.Entry entry = (java.util.Map.Entry)obj ;
                         return ((LogEntry)entry.getValue()).isExpired();
                         default:
                         return ((Checkable)((java.util.Map.Entry)obj).getValue()).isExpired();

             }
         }
     }
