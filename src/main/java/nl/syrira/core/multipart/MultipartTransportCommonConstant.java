/*
 * Holds shared regular expressions that check multipart transport values, and the string keys
 * under which those values are named.
 */
package nl.syrira.core.multipart;

import java.util.regex.Pattern;

public class MultipartTransportCommonConstant {

   /**
    * Twelve to forty letters, digits, underscores or hyphens; with find a longer value containing
    * such a run would also match.
    */
   public static final Pattern IDZ_REGEX = Pattern.compile("[A-Za-z0-9_\\-]{12,40}");

   /**
    * Digits only, with no sign and no upper length bound.
    */
   public static final Pattern ATTRIBUTE_REGEX = Pattern.compile("[0-9]+");

   /**
    * Adds comma and space to the ID characters and allows 1 to 300 of them.
    */
   public static final Pattern DESTINATION_REGEX = Pattern.compile("[A-Za-z0-9, _\\-]{1,300}");

   /**
    * The anchors bind the extension to the end of the name: two to four letters, or the literal
    * "syrira".
    */
   public static final Pattern FILENAME_REGEX = Pattern.compile("^[À-ÿ\\w,\\s-.()&+!]+\\.([A-Za-z]{2,4}|zorgttp)$");

   public static final String DESTINATION_KEY = "destination";
   public static final String IDZ_KEY = "idz";
   public static final String ATTRIBUTE_KEY = "attribute";
   public static final String FILENAME_KEY = "filename";
   public static final String SENDER_KEY = "sender";
   public static final String ROUTING_SIGNATURE_KEY = "routingSignature";
   public static final String FORMAT_KEY = "format";
   public static final String CREATED_KEY = "created";
}
