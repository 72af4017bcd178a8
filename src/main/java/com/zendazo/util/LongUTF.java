package com.zendazo.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Implementation of Long UTF strings. Used for strings over 64K in length.
 * Strings are encoded with a length, and a length of the UTF encoded string.
 */
public class LongUTF {
    
   /**
    * Encode the given string as UTF.
    * @param str The string to encode
    * @param out The stream to write the string to.
    * @return Returns the number of bytes written.
    * @exception IOException Thrown by I/O errors.
    */
   public static int encodeLongUTF8(String str, DataOutput out)
      throws IOException
   {
      // The output is two ints, char count then byte count, followed by the bytes. The return
      // value adds 8 for the two ints.
      int strlen = str.length();
      int encodedlen = 0;
      char chars[] = new char[strlen];

      str.getChars(0, strlen, chars, 0);
      
      // The first pass sizes the buffer exactly, so the second pass can fill it without bounds
      // checks.
      for( int i = 0 ; i < strlen; i++ ) {
         int c = chars[i];
         // Char 0 falls outside 1..0x7F and so takes the two-byte form 0xC0 0x80, never a zero
         // byte. Surrogate halves are each written as three bytes.
         if( c >= 0x0001 && c <= 0x007F ) {
            encodedlen++;
         }
         else if( c > 0x07FF ) {
            encodedlen += 3;
         }
         else {
            encodedlen += 2;
         }
      }

      byte buf[] = new byte[encodedlen];
      for( int i = 0, bufi = 0 ; i < strlen; i++ ) {
         int c = chars[i];
         if( c >= 0x0001 && c <= 0x007F ) {
            buf[bufi++] = (byte)c;
         }
         else if( c > 0x07FF ) {
            buf[bufi++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
            buf[bufi++] = (byte)(0x80 | ((c >>  6) & 0x3F));
            buf[bufi++] = (byte)(0x80 | ((c >>  0) & 0x3F));
         }
         else {
            // Example: 'é' (0xE9) becomes 0xC3 0xA9.
            buf[bufi++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
            buf[bufi++] = (byte)(0x80 | ((c >>  0) & 0x3F));
         }
      }

      out.writeInt(strlen);
      out.writeInt(encodedlen);
      out.write(buf);
      return encodedlen + 8;
   }
   
   /**
    * ...expects properties of returned value of encode.
    * Notes on encoding:
    * <pre>
    * U-00000000 - U-0000007F: 0xxxxxxx
    * U-00000080 - U-000007FF: 110xxxxx 10xxxxxx
    * U-00000800 - U-0000D7FF: 1110xxxx 10xxxxxx 10xxxxxx
    * U-0000E000 - U-0000FFFF: 1110xxxx 10xxxxxx 10xxxxxx
    * U-00010000 - U-0010FFFF: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
    * U-00110000 - U-03FFFFFF: 111110xx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
    * U-04000000 - U-7FFFFFFF: 1111110x 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx 10xxxxxx
    * 1111 1110:       unused
    * 1111 1111:       unused
    * </pre>
    * @param in The data input stream to read an encoded string.
    * @return Returns the decoded string.
    * @exception IOException Thrown by I/O errors.
    * @exception UTFDataFormatException Thrown if the encoded data is malformed.
    */
   public static String decodeLongUTF8(DataInput in)
      throws IOException
   {
      int i=0;
      int strlen = in.readInt();
      int encodedlen = in.readInt();
      // Each char takes 1 to 3 bytes, so the byte count must lie between strlen and 3*strlen. The
      // product is taken as a long to avoid overflow, and the check bounds the allocation before
      // any reading.
      if ( strlen < 0 || encodedlen < strlen || 
           (long)encodedlen > 3L * strlen ) {
         throw new UTFDataFormatException();
      }
      byte[] buf = readBytes(in, encodedlen);
      char[] out = new char[strlen];
      int j = 0;
      
      while( i < encodedlen ) {
         int c = buf[i] & 0xff;

         // Rejects data that decodes to more chars than the header declares.
         if ( j >= strlen ) throw new UTFDataFormatException();

         // Dispatches on the lead byte's top nibble: 0-7 is one byte, C-D two bytes, E three
         // bytes. 8-B (a stray continuation byte) and F (four-byte or longer forms) are rejected.
         switch( c >> 4 ) {
         case 0x00: case 0x01: case 0x02: case 0x03:
         case 0x04: case 0x05: case 0x06: case 0x07: {
            i++;
            out[j++] = (char)c;
            break;
         }
         case 0x0C: case 0x0D: {
            // 2 bytes
            int c2;

            i += 2;
            if ( i > encodedlen ) throw new UTFDataFormatException();

            // c2 is a sign-extended byte, but the 0xC0 and 0x3F masks give the same result as for
            // the unsigned value.
            c2 = buf[i-1];

            if ( (c2 & 0xC0) != 0x80 ) throw new UTFDataFormatException();

            out[j++] = (char)((c & 0x1F) << 6 | c2 & 0x3F);
            break;
         }
         case 0x0E: {
            // 3 bytes
            int c2, c3;

            i += 3;
            if ( i > encodedlen ) throw new UTFDataFormatException();

            c2 = buf[i-2];
            c3 = buf[i-1];

            if ( ( (c2 & 0xC0) != 0x80) || ( (c3 & 0xC0) != 0x80) ) {
               throw new UTFDataFormatException();
            }

            out[j++] = (char)(((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0));
            break;
         }
         default: 
            throw new UTFDataFormatException();
         }
      }
      return new String(out);
  }

   /**
    * Grows the buffer from at most 8192 bytes, doubling and capping at len, so a large declared
    * length is allocated only as data arrives. Example: len 20000 goes 8192, 16384, 20000.
    * readFully throws if the stream ends early; len 0 returns an empty array.
    */
   private static byte[] readBytes(DataInput in, int len)
      throws IOException
   {
      byte[] buf = new byte[Math.min(len, 8192)];
      int n = 0;
      while ( n < len ) {
         if ( n == buf.length ) {
            byte[] grown = new byte[(int)Math.min((long)len, 2L * buf.length)];
            System.arraycopy(buf, 0, grown, 0, n);
            buf = grown;
         }
         in.readFully(buf, n, buf.length - n);
         n = buf.length;
      }
      return buf;
   }
}
