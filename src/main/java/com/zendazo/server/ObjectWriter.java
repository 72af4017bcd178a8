/*
 * Serializes values and object references into a binary stream for an inter-process session,
 * choosing a per-class encoder from a shared static table. encodeObject is the entry point: null
 * becomes a single NULL byte, a String that the session maps to a proxy is sent as that proxy, and
 * everything else goes to the encoder found by getObjectEncoder, with a generic encoder as the
 * fallback that sends only ids and an array length. Most encodings start with a type code byte
 * that has a padding count ORed into it, followed by that many filler bytes, so that the
 * fixed-width fields after the header start on a 4- or 8-byte boundary. The session supplies
 * object and class ids, and also the limits that decide whether large strings and primitive arrays
 * are sent with their contents.
 */
package com.zendazo.server;

import com.zendazo.server.proxy.Proxy;
import com.zendazo.util.LongUTF;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Inherits the DataOutputStream counter written, which every padding calculation reads. It counts
 * the bytes written through this writer since construction, so alignment is measured from the
 * start of this writer's output, not from the start of the underlying stream.
 */
public class ObjectWriter extends DataOutputStream implements ObjectStreamConstants
{
  /**
   * Supplies object ids, class ids, string proxies and the size limits the encoders read; each
   * encoder call receives it as an argument.
   */
  InterProcessSession session;
  /**
   * Fallback for any class that has no exact entry in the table; it exports the object by id
   * (PROXY_EXPORT) instead of sending its contents.
   */
  static ObjectEncoder DEFAULT_ENCODER =
      new ObjectEncoder(Object.class);
  /**
   * Shared by all writers and keyed by the exact Class each encoder handles;
   * registerObjectEncoders fills it once and it is only read afterwards.
   */
  static HashMap objectEncoders = null;
  /**
   * Zero-filled filler for alignment; computePadding never asks for more than 7 bytes, so these 8
   * are enough.
   */
  static final byte[] ALIGNMENT_BYTES = new byte[8];

  /**
   * Makes sure the shared encoder table exists before any encode call can look in it.
   */
  public ObjectWriter(InterProcessSession session, OutputStream out)
  {
    super(out);
    this.session = session;
    registerObjectEncoders();
  }

  private static synchronized void registerObjectEncoders()
  {
    // Checked under the lock so that writers constructed concurrently build the map only once,
    // and none reads it before it is complete.
    if (objectEncoders == null)
    {
      // Each of these 20 registrations uses a distinct class, so none replaces another. The
      // ProxyEncoder is built through its Class constructor with the same Proxy.class that its
      // no-argument constructor would use.
      objectEncoders = new HashMap();
      registerObjectEncoder(new ProxyEncoder(Proxy.class));
      registerObjectEncoder(new StringEncoder());
      registerObjectEncoder(new BooleanWrapperEncoder());
      registerObjectEncoder(new ByteWrapperEncoder());
      registerObjectEncoder(new CharWrapperEncoder());
      registerObjectEncoder(new ShortWrapperEncoder());
      registerObjectEncoder(new IntegerWrapperEncoder());
      registerObjectEncoder(new LongWrapperEncoder());
      registerObjectEncoder(new FloatWrapperEncoder());
      registerObjectEncoder(new DoubleWrapperEncoder());
      registerObjectEncoder(new BooleanArrayEncoder());
      registerObjectEncoder(new ByteArrayEncoder());
      registerObjectEncoder(new CharArrayEncoder());
      registerObjectEncoder(new DoubleArrayEncoder());
      registerObjectEncoder(new FloatArrayEncoder());
      registerObjectEncoder(new IntArrayEncoder());
      registerObjectEncoder(new LongArrayEncoder());
      registerObjectEncoder(new ShortArrayEncoder());
      registerObjectEncoder(new ThrowableEncoder());
      registerObjectEncoder(new DateEncoder());
    }
  }

  private static void registerObjectEncoder(ObjectEncoder encoder)
  {
    // A second encoder for the same class would replace the first without notice, because
    // HashMap.put overwrites the existing entry.
    objectEncoders.put(encoder.handledClass, encoder);
  }

  /**
   * Lookup is by exact class, with two subtype cases normalised first: any Proxy subtype uses the
   * Proxy entry and any Throwable subtype uses the Throwable entry. Proxy is checked first, so a
   * class that is both is encoded as a proxy. Other subclasses, such as a subclass of Date, miss
   * the table and get DEFAULT_ENCODER.
   */
  ObjectEncoder getObjectEncoder(Class clazz)
  {
    if (Proxy.class.isAssignableFrom(clazz))
      clazz = Proxy.class;
    else if (Throwable.class.isAssignableFrom(clazz))
      clazz = Throwable.class;

    ObjectEncoder encoder = (ObjectEncoder) objectEncoders.get(clazz);
    return encoder != null ? encoder : DEFAULT_ENCODER;
  }

  /**
   * Exposes the inherited written counter to the static nested encoders, which compute their
   * padding from it.
   */
  final int getBytesWritten()
  {
    return written;
  }

  /**
   * Delegates to LongUTF.encodeLongUTF8, the same encoding that StringEncoder uses for strings
   * over its 20000-character threshold.
   */
  public final void writeLongUTF(String str) throws IOException
  {
    LongUTF.encodeLongUTF8(str, this);
  }

  /**
   * <p>Equivalent to calling <code>encodeObject(obj, true)</code>.</p>
   *
   * @param obj an object (or <code>null</code> to write a null reference)
   */
  public void encodeObject(Object obj) throws IOException
  {
    encodeObject(obj, true);
  }

  /**
   * <p>Encode an object to this stream.</p>
   *
   * @param obj an object (or <code>null</code> to write a null reference)
   * @param allowCompression if true, large strings and primitive arrays may be sent without their contents
   */
  public void encodeObject(Object obj, boolean allowCompression) throws IOException
  {
    if (obj == null)
      writeByte(NULL); // null reference
    else
    {
      Class objClass = obj.getClass();
      // Only an exact String is checked for a session string proxy. When one exists, the proxy is
      // encoded instead by recursing with the same compression flag, and StringEncoder is never
      // reached.
      if (objClass == String.class)
      {
        Proxy stub = session.getStringProxy((String) obj);
        if (stub != null)
        {
          encodeObject(stub, allowCompression);
          return;
        }
      }
      ObjectEncoder encoder = getObjectEncoder(objClass);
      encoder.encode(obj, allowCompression, session, this);
    }
  }

  /**
   * Encode a String to this stream.
   *
   * @param s a string
   * @param charsetCode index into <code>CHARSET_NAMES</code> selecting the character encoding (0 to 5)
   */
  public void encodeString(String s, int charsetCode) throws IOException
  {
    // The code is checked before anything is looked up or written, so a bad code leaves the stream
    // unchanged.
    if (charsetCode < 0 || charsetCode > MAX_CHARSET_CODE)
      throw new IllegalArgumentException("unknown charset code: " + charsetCode);
    int objId = session.getObjectId(s);
    int classId = session.getClassId(String.class);
    // The bytes are produced before the header is written. String.getBytes throws
    // UnsupportedEncodingException, an IOException, for an unknown charset name, and at that point
    // nothing has reached the stream yet.
    byte[] bytes = s.getBytes(CHARSET_NAMES[charsetCode]);
    // written + 1 is the offset just after the type byte. With 6 bytes written, 7 % 4 = 3 gives
    // padding 1, so the four ints begin at offset 8.
    int padding = computePadding(written + 1, 4);
    writeByte(ENCODED_STRING | padding);
    if (padding > 0)
      write(ALIGNMENT_BYTES, 0, padding);
    writeInt(objId);
    writeInt(classId);
    writeInt(charsetCode);
    // This is the encoded byte count, which can differ from s.length() when characters need
    // several bytes.
    writeInt(bytes.length);
    write(bytes, 0, bytes.length);
  }

  /**
   * Returns how many bytes bring pos up to the next multiple of n, or 0 when pos is already
   * aligned. For example, pos 5 and n 4 give 5 % 4 = 1 and a result of 3, while pos 8 gives 0.
   * Results range from 0 to n - 1.
   */
  final static int computePadding(int pos, int n)
  {
    int mod = pos % n;
    return mod != 0 ? n - mod : 0;
  }

  public void encodeBoolean(boolean val) throws IOException
  {
    // A one-byte payload needs no alignment, so no padding is computed and the type code is
    // written as it is.
    writeByte(BOOLEAN);
    writeByte(val ? 1 : 0);
  }

  public void encodeByte(byte val) throws IOException
  {
    // As with encodeBoolean, the single payload byte follows the type byte directly.
    writeByte(BYTE);
    writeByte(val);
  }

  public void encodeChar(char val) throws IOException
  {
    // With 2-byte alignment the padding is 0 or 1. With 4 bytes written, 5 % 2 = 1 gives 1: the
    // header goes at offset 4, filler at 5 and the char at 6.
    int padding = computePadding(written + 1, 2);
    writeByte(CHAR | padding);
    if (padding == 1)
      writeByte(PADDING); // implicit padding
    writeShort(val);
  }

  public void encodeShort(short val) throws IOException
  {
    int padding = computePadding(written + 1, 2);
    // writeByte keeps only the low 8 bits, so the sign-extended SHORT | padding writes
    // 0x98 | padding. The same holds for the other negative type codes passed to writeByte.
    writeByte(SHORT | padding);
    if (padding == 1)
      writeByte(PADDING); // implicit padding
    writeShort(val);
  }

  public void encodeInt(int val) throws IOException
  {
    // Zero gets the short form; any other value, including a negative one, takes the padded 4-byte
    // form.
    if (val == 0)
      writeByte(INT_ZERO); // zero needs no payload
    else
    {
      int padding = computePadding(written + 1, 4);
      writeByte(INT | padding);
      if (padding > 0)
        write(ALIGNMENT_BYTES, 0, padding);
      writeInt(val);
    }
  }

  public void encodeLong(long val) throws IOException
  {
    // Longs align to 8. With 3 bytes written, 4 % 8 = 4 gives padding 4: the header goes at offset
    // 3, filler at 4 to 7 and the value at 8.
    int padding = computePadding(written + 1, 8);
    writeByte(LONG | padding);
    if (padding > 0)
      write(ALIGNMENT_BYTES, 0, padding);
    writeLong(val);
  }

  public void encodeFloat(float val) throws IOException
  {
    int padding = computePadding(written + 1, 4);
    writeByte(FLOAT | padding);
    if (padding > 0)
      write(ALIGNMENT_BYTES, 0, padding);
    writeFloat(val);
  }

  public void encodeDouble(double val) throws IOException
  {
    // Uses the same 8-byte alignment as encodeLong, applied to the bit pattern that writeDouble
    // produces.
    int padding = computePadding(written + 1, 8);
    writeByte(DOUBLE | padding);
    if (padding > 0)
      write(ALIGNMENT_BYTES, 0, padding);
    writeDouble(val);
  }

  /**
   * Sends a throwable and its whole cause chain as class names, messages and stack-trace text
   * rather than as a reference. getObjectEncoder routes every Throwable subtype that is not a
   * Proxy here.
   */
  protected static class ThrowableEncoder extends ObjectEncoder
  {
    protected ThrowableEncoder()
    {
      super(Throwable.class);
    }

    /**
     * After the padded header come the object id, the class id and the chain length n. Next come n
     * class-hierarchy depths, then n stack-trace lengths, and only then, for each throwable in
     * chain order, its class names, its message and its frames. All counts are written before any
     * string.
     */
    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      Throwable throwable = (Throwable) obj;
      int objId = session.getObjectId(obj);
      int classId = session.getClassId(obj.getClass());

      ArrayList throwables = new ArrayList();
      // The chain starts with the throwable itself and follows getCause until it returns null; a
      // throwable with no cause gives n = 1.
      for (Throwable cur = throwable; cur != null;)
      {
        throwables.add(cur);
        cur = cur.getCause();
      }
      int n = throwables.size();
      int padding = computePadding(writer.getBytesWritten() + 1, 4);
      writer.writeByte(THROWABLE | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeInt(objId);
      writer.writeInt(classId);
      writer.writeInt(n);
      // The names for each throwable are gathered once here and written again in the last loop, so
      // the depths written now match the number of names written later.
      ArrayList[] superclassNames = new ArrayList[n];
      for (int i = 0; i < n; i++)
      {
        Throwable t = (Throwable) throwables.get(i);
        superclassNames[i] = new ArrayList();
        // Walks from the concrete class up to Object but not including it. For an IOException the
        // names are java.io.IOException, java.lang.Exception and java.lang.Throwable, so the depth
        // written is 3.
        for (Class c = t.getClass();
             c != Object.class;
             c = c.getSuperclass())
          superclassNames[i].add(c.getName());

        writer.writeInt(superclassNames[i].size());
      }
      StackTraceElement[][] elements = new StackTraceElement[n][];
      // getStackTrace is called once per throwable and the arrays are kept, so the lengths written
      // here equal the number of frames written below.
      for (int i = 0; i < n; i++)
      {
        Throwable t = (Throwable) throwables.get(i);
        elements[i] = t.getStackTrace();
        writer.writeInt(elements[i].length);
      }
      for (int i = 0; i < n; i++)
      {
        int x = superclassNames[i].size();
        for (int a = 0; a < x; a++)
        {
          String name = (String) superclassNames[i].get(a);
          writer.writeUTF(name);
        }

        // A null message is sent as an empty string, so null and empty messages look the same on
        // the wire.
        String msg = ((Throwable) throwables.get(i)).getMessage();
        if (msg == null)
          msg = "";
        writer.writeUTF(msg);

        StackTraceElement[] curElements = elements[i];
        for (int j = 0; j < curElements.length; j++)
        {
          // Each frame is sent as its toString text. writeUTF throws UTFDataFormatException when a
          // string's modified UTF-8 form exceeds 65535 bytes, and this applies to the names and
          // message above as well.
          String str = curElements[j].toString();
          writer.writeUTF(str);
        }
      }
    }
  }


  /**
   * Sends a Date as its ids plus its millisecond time. Because the table lookup is by exact class,
   * only exact Date instances reach this encoder.
   */
  protected static class DateEncoder extends ObjectEncoder
  {
    protected DateEncoder()
    {
      super(Date.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      int objId = session.getObjectId(obj);
      int classId = session.getClassId(obj.getClass());
      Date date = (Date) obj;

      // Aligns to 8 so that the long lands on an 8-byte boundary after the two 4-byte ids. With 2
      // bytes written, 3 % 8 = 3 gives padding 5: the header goes at offset 2, filler at 3 to 7,
      // the ids at 8 and 12 and the time at 16.
      int padding = computePadding(writer.getBytesWritten() + 1, 8);
      writer.writeByte(DATE | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeInt(objId);
      writer.writeInt(classId);
      writer.writeLong(date.getTime());
    }
  }


  /**
   * All the primitive-array encoders share one layout: PRIMARRAY, the element type code with the
   * padding count, filler, object id, class id, payload byte length, element count, and then the
   * elements in big-endian order.
   */
  protected static class ShortArrayEncoder extends ObjectEncoder
  {
    protected ShortArrayEncoder()
    {
      super(short[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      short[] a = (short[]) obj;
      int n = a.length;

      // The array is sent whole when compression is off or its length is within
      // session.maxPrimArrayEncodeLength; otherwise the generic encoder exports it by id with only
      // its length.
      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        // Array encodings have two header bytes (PRIMARRAY and the element type code), so
        // alignment is measured from written + 2. The four ints that follow are then 4-byte aligned.
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(SHORT | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        // The byte length is the count times the element size, so 3 shorts give 6.
        writer.writeInt(n * 2);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeShort(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }

  /**
   * Uses the same layout as ShortArrayEncoder with 8-byte elements; the header padding is computed
   * to 4, as for the other arrays.
   */
  protected static class LongArrayEncoder extends ObjectEncoder
  {
    protected LongArrayEncoder()
    {
      super(long[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      long[] a = (long[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(LONG | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        // For example, 2 longs give 16.
        writer.writeInt(n * 8);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeLong(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Uses the shared array layout with 4-byte elements, so 5 ints give a byte length of 20.
   */
  protected static class IntArrayEncoder extends ObjectEncoder
  {
    protected IntArrayEncoder()
    {
      super(int[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      int[] a = (int[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(INT | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n * 4);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeInt(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Elements go out through writeFloat, that is, as their 4-byte int bit patterns.
   */
  protected static class FloatArrayEncoder extends ObjectEncoder
  {
    protected FloatArrayEncoder()
    {
      super(float[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      float[] a = (float[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(FLOAT | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n * 4);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeFloat(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Elements go out through writeDouble as 8-byte bit patterns.
   */
  protected static class DoubleArrayEncoder extends ObjectEncoder
  {
    protected DoubleArrayEncoder()
    {
      super(double[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      double[] a = (double[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(DOUBLE | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n * 8);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeDouble(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Chars are sent as 2-byte values through writeShort, which writes the char's 16-bit code unit.
   */
  protected static class CharArrayEncoder extends ObjectEncoder
  {
    protected CharArrayEncoder()
    {
      super(char[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      char[] a = (char[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(CHAR | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n * 2);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeShort(a[i]);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Both the byte length and the count equal n, and the contents are copied in a single write
   * call.
   */
  protected static class ByteArrayEncoder extends ObjectEncoder
  {
    protected ByteArrayEncoder()
    {
      super(byte[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      byte[] a = (byte[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(BYTE | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n);
        writer.writeInt(n);
        writer.write(a, 0, n);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Each element takes one byte, 1 for true and 0 for false, so the byte length and the count are
   * both n.
   */
  protected static class BooleanArrayEncoder extends ObjectEncoder
  {
    protected BooleanArrayEncoder()
    {
      super(boolean[].class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      boolean[] a = (boolean[]) obj;
      int n = a.length;

      if (!allowCompression || n <= session.maxPrimArrayEncodeLength)
      {
        int objId = session.getObjectId(obj);
        int classId = session.getClassId(obj.getClass());
        int padding = computePadding(writer.getBytesWritten() + 2, 4);
        writer.writeByte(PRIMARRAY);
        writer.writeByte(BOOLEAN | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        writer.writeInt(objId);
        writer.writeInt(classId);
        writer.writeInt(n);
        writer.writeInt(n);
        for (int i = 0; i < n; i++)
          writer.writeByte(a[i] ? 1 : 0);
      }
      else // large array, let superclass handle it
        super.encode(obj, allowCompression, session, writer);
    }
  }


  /**
   * Wrapper encodings carry no object or class id, only the value, so a wrapper is sent by value
   * every time.
   */
  protected static class DoubleWrapperEncoder extends ObjectEncoder
  {
    protected DoubleWrapperEncoder()
    {
      super(Double.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // Wrapper encodings have two header bytes (WRAPPER and the value type code), so alignment is
      // measured from written + 2.
      int padding = computePadding(writer.getBytesWritten() + 2, 8);
      // With 5 bytes written, 7 % 8 = 7 gives padding 1: WRAPPER goes at offset 5, the type at 6,
      // filler at 7 and the double at 8.
      writer.writeByte(WRAPPER);
      writer.writeByte(DOUBLE | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeDouble((Double) obj);
    }
  }


  protected static class FloatWrapperEncoder extends ObjectEncoder
  {
    protected FloatWrapperEncoder()
    {
      super(Float.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // With 0 bytes written, 2 % 4 = 2 gives padding 2, so the float starts at offset 4.
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(FLOAT | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeFloat((Float) obj);
    }
  }


  protected static class LongWrapperEncoder extends ObjectEncoder
  {
    protected LongWrapperEncoder()
    {
      super(Long.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // Aligns to 8, like the Double wrapper, because the payload is 8 bytes.
      int padding = computePadding(writer.getBytesWritten() + 2, 8);
      writer.writeByte(WRAPPER);
      writer.writeByte(LONG | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeLong((Long) obj);
    }
  }


  protected static class IntegerWrapperEncoder extends ObjectEncoder
  {
    protected IntegerWrapperEncoder()
    {
      super(Integer.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // Unlike encodeInt, there is no short form for zero here; every Integer takes the padded
      // 4-byte form.
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(INT | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeInt((Integer) obj);
    }
  }


  protected static class ShortWrapperEncoder extends ObjectEncoder
  {
    protected ShortWrapperEncoder()
    {
      super(Short.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // Padding for the 2-byte value is computed to 4, as for the Character, Byte and Boolean
      // wrappers.
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(SHORT | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeShort(((Short) obj).shortValue());
    }
  }


  protected static class CharWrapperEncoder extends ObjectEncoder
  {
    protected CharWrapperEncoder()
    {
      super(Character.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(CHAR | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeShort(((Character) obj).charValue());
    }
  }


  protected static class ByteWrapperEncoder extends ObjectEncoder
  {
    protected ByteWrapperEncoder()
    {
      super(Byte.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      // Even this one-byte value follows header padding to 4, whereas encodeByte writes no
      // padding.
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(BYTE | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeByte(((Byte) obj).byteValue());
    }
  }


  protected static class BooleanWrapperEncoder extends ObjectEncoder
  {
    protected BooleanWrapperEncoder()
    {
      super(Boolean.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      int padding = computePadding(writer.getBytesWritten() + 2, 4);
      writer.writeByte(WRAPPER);
      writer.writeByte(BOOLEAN | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      // The value goes out as 1 or 0 after the padded header.
      writer.writeByte(((Boolean) obj).booleanValue() ? 1 : 0);
    }
  }


  /**
   * Chooses among four string forms by length and by the session's limits. The object and class
   * ids are sent in every form.
   */
  protected static class StringEncoder extends ObjectEncoder
  {
    /**
     * Strings longer than this go through LongUTF. At or below it writeUTF cannot hit its
     * 65535-byte limit, because 20000 chars at no more than 3 bytes each come to 60000.
     */
    private static final int LONG_STRING_THRESHOLD = 20000;
    private static final String SHARED_EMPTY_STRING = "";

    protected StringEncoder()
    {
      super(String.class);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      String str = (String) obj;
      int len = str.length();

      // Every empty string is swapped for this one literal before the id lookup, so all empty
      // strings are looked up in the session as the same object.
      if (len == 0)
        obj = SHARED_EMPTY_STRING;

      // Large strings may be sent without their contents (NOVALUE_STRING), carrying only the ids.
      boolean sendStringValue =
          allowCompression && len > session.getMaxStringEncodeLength();
      // The ids come from obj, which may have been replaced above, while the contents below come
      // from str.
      int objId = session.getObjectId(obj);
      int classId = session.getClassId(obj.getClass());
      // Padding can be computed before the form is chosen because every form has the same one-byte
      // header.
      int padding = computePadding(writer.getBytesWritten() + 1, 4);
      // When sendStringValueOnFirstRef is set and the session reports at most one reference to
      // this id, the contents are sent despite the length limit.
      if (sendStringValue && session.sendStringValueOnFirstRef &&
          session.getObjectIdRefCount(objId) <= 1)
        sendStringValue = false;
      // Type codes: EMPTY_STRING and NOVALUE_STRING carry the ids only, LONG_STRING long-UTF
      // contents, STRING an int length plus writeUTF contents.
      int typeCode = len == 0 ? EMPTY_STRING :
                     sendStringValue ? NOVALUE_STRING :
                     (len > LONG_STRING_THRESHOLD ? LONG_STRING : STRING);
      // For example, a 30000-char string with compression off is LONG_STRING. With compression on
      // and a limit below 30000 it becomes NOVALUE_STRING, unless the first-reference rule above
      // applies.
      writer.writeByte(typeCode | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeInt(objId);
      writer.writeInt(classId);

      // Contents follow only for STRING and LONG_STRING.
      if (len > 0 && !sendStringValue)
      {
        if (len > LONG_STRING_THRESHOLD)
          LongUTF.encodeLongUTF8(str, writer);
        else
        {
          // STRING carries the char count here, and writeUTF then adds its own 2-byte encoded
          // length before the bytes.
          writer.writeInt(len);
          writer.writeUTF(str);
        }
      }
    }
  }


  /**
   * Sends a proxy owned by this same session back as a bare id (PROXY_RETURN). A proxy from
   * another session goes through the generic export path like any other object.
   */
  protected static class ProxyEncoder extends ObjectEncoder
  {
    protected ProxyEncoder()
    {
      super(Proxy.class);
    }

    /**
     * Used by the table registration to pass the handled class explicitly.
     */
    protected ProxyEncoder(Class clazz)
    {
      super(clazz);
    }

    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      Proxy stub = (Proxy) obj;
      InterProcessSession proxySession = stub.getSession();
      if (proxySession != session)
        super.encode(obj, allowCompression, session, writer);
      else
      {
        // The session records the reference, with false as its flag, before the id is written.
        session.addProxyReference(stub, false);
        int objId = stub.getObjectId();
        int padding = computePadding(writer.getBytesWritten() + 1, 4);
        writer.writeByte(PROXY_RETURN | padding);
        if (padding > 0)
          writer.write(ALIGNMENT_BYTES, 0, padding);

        // Only the proxy's own object id follows; this form carries no class id.
        writer.writeInt(objId);
      }
    }
  }


  /**
   * Base of all encoders and, as DEFAULT_ENCODER, the fallback for unregistered classes.
   * Subclasses call super.encode to fall back to the same export form.
   */
  protected static class ObjectEncoder
  {
    /**
     * The key under which registerObjectEncoder stores this encoder.
     */
    protected final Class handledClass;

    protected ObjectEncoder(Class handledClass)
    {
      this.handledClass = handledClass;
    }

    /**
     * Exports the object by reference: a padded PROXY_EXPORT header, the object id, the class id,
     * and then the array length or -1 for a non-array. An empty array therefore sends 0, which is
     * distinct from -1.
     */
    protected void encode(Object obj, boolean allowCompression, InterProcessSession session,
                          ObjectWriter writer) throws IOException
    {
      Class clazz = obj.getClass();
      int objId = session.getObjectId(obj);
      int classId = session.getClassId(clazz);
      int padding = computePadding(writer.getBytesWritten() + 1, 4);
      writer.writeByte(PROXY_EXPORT | padding);
      if (padding > 0)
        writer.write(ALIGNMENT_BYTES, 0, padding);

      writer.writeInt(objId);
      writer.writeInt(classId);
      writer.writeInt(clazz.isArray() ? Array.getLength(obj) : -1);
    }
  }
}
