/*
 * Hashes a string's default-charset bytes with MD5 and returns the digest as 32 lowercase hex
 * characters; if MD5 is unavailable, the input is returned unchanged.
 */
package com.bratavik.framework.swordfish.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    
    public static String encode(String str){  
        try {  
          MessageDigest md = MessageDigest.getInstance("MD5");  
      
          md.update(str.getBytes());  
      
          byte[] encodeValue = md.digest();  
      
          int t = 0;  
          StringBuffer sb = new StringBuffer("");  
          for (int i = 0; i < encodeValue.length; i++) {  
              t = encodeValue[i];  
              // Bytes are signed, so -1 becomes 255; values below 16 get a leading zero so each
              // byte yields exactly two hex digits.
              if(t < 0)  
                  t += 256;  
      
              if(t < 16)  
                  sb.append("0");  
      
              sb.append(Integer.toHexString(t));  
          }  
      
          str = sb.toString();  
        } catch (NoSuchAlgorithmException e) {  
          e.printStackTrace();  
        }   
        
        return str;  
      }  
}
