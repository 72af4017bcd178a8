/*
 * Converts between raw bytes and Base64 text using the standard 64-character alphabet with '='
 * padding, and combines this with Java object serialization. A single shared instance from
 * getInstance holds two lookup tables built once in the constructor: encodingTable maps a 6-bit
 * value to its character, and decodingTable maps a byte value back to its 6-bit value.
 * serializeAndEncode writes an object with ObjectOutputStream and passes the bytes to
 * encodeByteArray. The decodeAndDeserialize overloads run the reverse path through decodeByteArray
 * and ObjectInputStream. encodeData and decodeData wrap the byte-array methods for Strings, and
 * isValidBase64String checks text before it is decoded.
 */
package com.zendazo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * A Singleton class that translates an object into a Base64 format and
 * back from Base64 format into an object.
 */

public class Base64Translator
{
    // -------------------------------------------------------------
    // static data members

    private static Base64Translator singleton = null;
    /**
     * Used as a mask to test the top bit of a byte; the byte is promoted to int, so the AND is
     * non-zero exactly when the byte is negative.
     */
    private static final int SIGN_BIT = -128;
    private static final byte PAD = (byte) '=';

    // -------------------------------------------------------------
    // instance data members

    private byte[] encodingTable = new byte[64];
    /**
     * Indexed by an unsigned byte value 0-255; every entry outside the alphabet holds -1, which
     * marks that character as invalid.
     */
    private byte[] decodingTable = new byte[256];

    // -------------------------------------------------------------
    // interface

    public synchronized static Base64Translator
    getInstance()
    {
        // Creates the instance on first use; the method is synchronized, so concurrent first calls
        // still share one instance, and the tables are never changed after construction.
        if (singleton == null) singleton = new Base64Translator();

        return singleton;
    }

    // -------------------------------------------------------------
    // Constructor (private)

    private
    Base64Translator()
    {
        int index;
	int byteIndex = 0;

	// initialize byte arrays for encoding and decoding process

	// set encoding byte array from A-Z (uppercase, 65-90 or 0-25)
	for (index=0; index < 26; index++) {
	    encodingTable[byteIndex] = (byte) (65 + index);
	    byteIndex++;
	}

	// set encoding byte array from a-z (lowercase, 97-122 or 26-51)
	for (index=0; index < 26; index++) {
	    encodingTable[byteIndex] = (byte) (97 + index);
	    byteIndex++;
	}

	// set encoding byte array from 0-9 (numbers, 48-57 or 52-61)
	for (index=0; index <= 9; index++) {
	    encodingTable[byteIndex] = (byte) (48 + index);
	    byteIndex++;
	}

	// Indexes 62 and 63 complete the alphabet, so every 6-bit value 0-63 has a character.
	encodingTable[byteIndex] = (byte) 43; // '+'
	byteIndex++;
	encodingTable[byteIndex] = (byte) 47; // '/'
	byteIndex++;


	// set all decoding bytes to -1, marking them as invalid
	for (index=0; index < 256; index++) decodingTable[index] = -1;

	// will map all bytes that are A-Z to _base64 values
	// (('A' - 65) === _base64)
	for (index=65; index <= 90; index++)
	{
	    decodingTable[index] = (byte) (index - 65);
	}

	// will map all bytes that are a-z to _base64 values (but
	// offset by 26, so (('a' - 97) + 26) === _base64)
	for (index=97; index <= 122; index++)
	{
	    decodingTable[index] = (byte) ((index - 97) + 26);
	}
	
	// will map all bytes that are 0-9 to _base64 values (but
	// offset by 52, so (('0' - 48) + 52) === _base64)
	for (index=48; index <= 57; index++)
	{
	    decodingTable[index] = (byte) ((index - 48) + 52);
	}

	// '+' and '/' decode to 62 and 63, matching the last two entries of encodingTable.
	decodingTable[43] = 62;
	decodingTable[47] = 63;
    }

    // -------------------------------------------------------------
    // public functions

    public byte[]
    serializeAndEncode(Object object)
	throws IOException
    {
	// Purpose : Takes an Object, and base64-encodes it 

	ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	ObjectOutputStream    oos  = new ObjectOutputStream(baos);

	oos.writeObject(object);

	// The whole serialized stream, including its header, is encoded; decodeAndDeserialize expects
	// exactly this form.
	return encodeByteArray(baos.toByteArray());
    }

    public Object
    decodeAndDeserialize(byte[] buffer)
	throws IOException,
	       ClassNotFoundException,
	       IllegalStateException
    {
	// Purpose : Converts the buffer from its base64 form back into
	//           the Object that it was prior to its conversion

	return decodeAndDeserialize(buffer, false);
    }
    
    public Object
    decodeAndDeserialize(byte[] buffer, boolean checkEOF)
	throws IOException,
	       ClassNotFoundException,
	       IllegalStateException
    {
	// A null loader here makes resolveClass try the bootstrap loader first.
	return decodeAndDeserialize(buffer, checkEOF, null);
    }

    public Object
    decodeAndDeserialize(byte[] buffer, boolean checkEOF, final ClassLoader loader)
	throws IOException,
	       ClassNotFoundException,
	       IllegalStateException
    {
	// Purpose : Converts the buffer from its base64 form back into
	//           the Object that it was prior to its conversion

	// decode the buffer into a byte array
	byte[] byteArray = decodeByteArray(buffer);
	
	// create stream to read the byte array
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
	
	// create stream to unserialize object, resolving classes through
	// loader first (null: the bootstrap loader), then the default way
        ObjectInputStream ois = new ObjectInputStream(bais) {
            // Class.forName is asked not to initialize the class. A class the given loader finds
            // takes precedence, and any class it cannot find is looked up through the stream's
            // default resolution.
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                try
                {
                    return Class.forName(desc.getName(), false, loader);
                }
                catch (ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }
        };

	// unserialize into an object
        Object object = ois.readObject();
	
	// if there is more data and I want to ensure an EOF,
	// raise IllegalState exception
	if (checkEOF == true && ois.read() != -1)
        {
            // A single read() that returns anything but -1 means bytes remain after the first
            // object, so the buffer held more than one serialized value.
            throw new IllegalStateException("extra data after serialized object");
        }

	return object;
    }

    public String
    encodeData(byte[] buffer)
    {
        // Turns the encoded bytes into a String with the platform default charset; the output
        // holds only ASCII characters.
        return new String(encodeByteArray(buffer));
    }

    public byte[]
    decodeData(String buffer)
    {
        // The String is turned into bytes with the platform default charset and decoded without
        // any check of its characters, so callers can call isValidBase64String first.
        return decodeByteArray(buffer.getBytes());
    }

    public boolean
    isValidBase64String(String buffer)
    {
	// Purpose : Verifies whether a given string is in a valid base64
	//           format

	// set the return value to good
        boolean isOK      = true;
	// set the initial pad state
        boolean isPadData = false;

	// loop through all bytes in the buffer to verify its validity
        byte[] bytes = buffer.getBytes();
        // Each byte is masked with 0xFF so that non-ASCII bytes, which are negative in Java, index
        // the table as 128-255 and are rejected. Once a '=' is seen, only further '=' may follow:
        // "QQ==" passes and "Q=Q=" fails. The length is not checked to be a multiple of four, and
        // an empty string returns true.
        for (int i=0; i < bytes.length; i++)
        {
	    // get the byte
            byte work = bytes[i];

	    // if its not a pad and its not a base64 character, quit
            if (work != PAD && decodingTable[work & 0xFF] == -1)
	    {
		isOK = false;
		break;
	    }


	    // if get PAD, then mark boolean and move on
	    if (work == PAD)
	    {
		isPadData = true;
	    }
	    // check for non-PAD data after PAD data (ie dirty
	    // PADDING)
	    else if (isPadData == true)
	    {
		isOK = false;
		break;
	    }
        }

	// return result
        return isOK;
    }

    public byte[]
    encodeByteArray(byte[] buffer)
    {
	// Purpose : Encode the input buffer into its base64 form.

	int len   = buffer.length;
        int mod   = len % 3;
	int total = len / 3;
	byte input1;
	byte input2;
	byte input3;
	byte work1;
	byte work2;
	byte work3;
	byte work4;
	byte work5;

        byte[] out;
        // Every full three-byte group becomes four characters, and a leftover one or two bytes
        // take one more padded group. For example, 5 input bytes give total 1 and mod 2, so the
        // output has 8 bytes; empty input returns an empty array.
        if (mod == 0) {
	    // if there is no need for PAD data, insure the size in 4/3rds
	    out = new byte[total * 4];
        } else {
	    // if there is a need for PAD data, make room for at least
	    // four more bytes to handle PAD data (pad 4)
	    out = new byte[(total + 1) * 4];
	}

        int base64Idx  = 0;
        int ptrIdx     = 0;
        int tripletIdx = 0;
	
        while (tripletIdx < total)
        {
            input1 = buffer[ptrIdx];
            input2 = buffer[ptrIdx + 1];
            input3 = buffer[ptrIdx + 2];
			
            // Each three-byte group (24 bits) is split into four 6-bit values: work5 is the top 6
            // bits of input1 and work2 its low 2 bits, work4 the top 4 bits of input2 and work3
            // its low 4 bits, and work1 the top 2 bits of input3. For "Man" (77, 97, 110) the four
            // values are 19, 22, 5 and 46, giving "TWFu".
            work3 = (byte) (input2 & 0x0F);
            work2 = (byte) (input1 & 0x03);
			
            // convert negatives back from 2's complement
            if ((input1 & SIGN_BIT) == 0)
            {
                work5 = (byte) (input1 >> 2);
            }
            else
            {
                // Java's >> on a negative byte copies the sign bit into the top bits, and the XOR
                // clears them. For example, input1 = -1 (0xFF) gives -1 >> 2 = -1, and XOR with
                // 0xC0, sign-extended to 0xFFFFFFC0, leaves 63, the same as the unsigned 0xFF >>
                // 2.
                work5 = (byte) ((input1 >> 2) ^ (byte) 0xC0);
            }
			
            if ((input2 & SIGN_BIT) == 0)
            {
                work4 = (byte) (input2 >> 4);
            }
            else
            {
                // Same correction for the top 4 bits: (byte) 0x80 >> 4 is -8 (0xFFFFFFF8), and XOR
                // with the sign-extended 0xF0 leaves 8.
                work4 = (byte) ((input2 >> 4) ^ (byte) 0xF0);
            }
			
            if ((input3 & SIGN_BIT)==0)
            {
                work1 = (byte) (input3 >> 6);
            }
            else
            {
                // Same correction for the top 2 bits, so a negative input3 such as -1 gives 3.
                work1 = (byte) ((input3 >> 6) ^ (byte) 0xFC);
            }
			
            out[base64Idx]     = encodingTable[work5];
            out[base64Idx + 1] = encodingTable[work4 | (work2 << 4)];
            out[base64Idx + 2] = encodingTable[(work3 << 2) | work1];
            // The low 6 bits of input3 need no sign handling because the mask drops everything
            // above them.
            out[base64Idx + 3] = encodingTable[input3 & 0x3F];

            ptrIdx += 3;
            base64Idx += 4;
            tripletIdx++;
        }

        // fill the last group of 4 characters if 1 or 2 input bytes
        // remain
        if (mod == 1) {
	    // one byte left: two data characters and two PAD characters
            input1 = buffer[ptrIdx];
            work2  = (byte) (input1 & 0x03);

            // convert negatives back from 2's complement
            if ((input1 & SIGN_BIT) == 0) {
                work5 = (byte) (input1 >> 2);
            }
            else {
                work5 = (byte) ((input1 >> 2) ^ (byte) 0xC0);
            }

            out[base64Idx]     = encodingTable[work5];
            // One remaining byte gives 8 bits: its top 6 go into the first character, and its low
            // 2 move to the top of the second. For example, 'M' (77) gives 19 and 16, so the group
            // is "TQ==".
            out[base64Idx + 1] = encodingTable[work2 << 4];
            out[base64Idx + 2] = (byte) '=';
            out[base64Idx + 3] = (byte) '=';
        }
        else if (mod == 2) {
	    // two bytes left: three data characters and one PAD
	    // character
            input1 = buffer[ptrIdx];
            input2 = buffer[ptrIdx + 1];
			
            work3 = (byte) (input2 & 0x0F);
            work2 = (byte) (input1 & 0x03);
			
            // convert negatives back from 2's complement
            if ((input1 & SIGN_BIT) == 0) {
                work5 = (byte) (input1 >> 2);
            }
            else {
                work5 = (byte) ((input1 >> 2) ^ (byte) 0xC0);
	    }
			
            if ((input2 & SIGN_BIT) == 0) {
                work4 = (byte) (input2 >> 4);
	    }
            else {
                work4 = (byte) ((input2 >> 4) ^ (byte) 0xF0);
	    }
			
            out[base64Idx]     = encodingTable[work5];
            out[base64Idx + 1] = encodingTable[work4 | (work2 << 4)];
            // Two remaining bytes give 16 bits, and the low 4 bits of input2 are shifted up to
            // fill the third 6-bit value. For example, "Ma" gives 19, 22 and 4, so the group is
            // "TWE=".
            out[base64Idx + 2] = encodingTable[work3 << 2];
            out[base64Idx + 3] = (byte) '=';
        }

        return out;
    }

    public byte[]
    decodeByteArray(byte[] buffer)
    {
        if (buffer.length == 0) {
            return new byte[0];
	}

	// Only whole four-character groups are read; any characters beyond a multiple of four are
	// ignored.
	int iterations  = buffer.length / 4;
	int returnIndex = 0;

        // skip trailing PAD data, if any
        int i = buffer.length;
        // Counts down past the '=' characters at the end, so i becomes the number of data
        // characters; input made only of '=' decodes to an empty array.
        while ((buffer[i - 1] == PAD)) {
            i--;
            if (i == 0) {
                return new byte[0];
	    }
        }

        // Each four-character group yields three bytes, so the byte count is data characters minus
        // groups: "TWFu" gives 4 - 1 = 3, "TWE=" gives 3 - 1 = 2, and "TWFuTQ==" gives 6 - 2 = 4.
        byte[] out = new byte[(i - iterations)];

        int base64Idx = 0;
	int ptrIdx    = 0;
	byte step0;
	byte step1;
	byte step2;
	byte step3;

        while (ptrIdx < iterations)
        {
            step2 = buffer[base64Idx + 2];
            step3 = buffer[base64Idx + 3];
            // Characters are masked with 0xFF before the table lookup so that bytes above 127 do
            // not give a negative index; a character outside the alphabet decodes to -1 and is not
            // checked here.
            step0 = decodingTable[buffer[base64Idx] & 0xFF];
            step1 = decodingTable[buffer[base64Idx + 1] & 0xFF];
	
            // The pad test is made on the raw characters in positions 2 and 3, before their table
            // lookup.
            if (step2 != PAD && step3 != PAD) {
                // no pad data, put characters away
                step2 = decodingTable[step2 & 0xFF];
                step3 = decodingTable[step3 & 0xFF];

                // Rebuilds 24 bits from the four 6-bit values. For example, 19, 22, 5 and 46 give
                // (19 << 2 | 22 >> 4) = 77, then ((22 & 0x0F) << 4 | 5 >> 2) = 97, then (5 << 6 |
                // 46) = 366, which the byte cast turns into 110.
                out[returnIndex]     = (byte) (step0 <<  2 | step1 >> 4);
                out[returnIndex + 1] = (byte) ((step1 & 0x0F) << 4 | (step2 >> 2) & 0x0F);
                out[returnIndex + 2] = (byte) (step2 << 6 | step3);
            }
            else if (step2 == PAD) {
                // two PAD characters: only one byte of data
                out[returnIndex]     = (byte) (step0 <<  2 | step1 >> 4);
            }
            else if (step3 == PAD) {
                // one PAD character: two bytes of data
                step2 = decodingTable[step2 & 0xFF];

                out[returnIndex]     = (byte) (step0 <<  2 | step1 >> 4);
                out[returnIndex + 1] = (byte) ((step1 & 0x0F) << 4 | (step2 >> 2) & 0x0F);
            }

            // Always advances by three; in a padded group the unused slots are not written, and
            // out was sized without them.
            returnIndex += 3;
            ptrIdx++;
            base64Idx += 4;
        }
	
        return out;
    }
}
