import java.util.StringTokenizer;

/** The base class for a value checker */
public abstract class ValueChecker
{
  private static final boolean DEBUG = false;
  
  /** value checker
   * @param value the data to check
   * @return true if data is ok, false otherwise
   */
  public abstract boolean checkValue(String value);
  
  /** try to fix the value. If value was modified in method result differs from value */
  public  String fixValue(String value)
  {
    return value;
  }
  
  /** create a value checker from a given type struct
   */
  public static ValueChecker getValueChecker(String type)
    throws IllegalArgumentException
  {
    // check for vector type
    int vpos = type.indexOf('[');
    // Vector types are checked first so that "DECIMAL[3]" is not taken as a plain DECIMAL. The
    // text between the first '[' and the last character is the length, so "INTEGER+[3]" gives
    // three INTEGER+ elements. A bad length throws NumberFormatException, which is an
    // IllegalArgumentException.
    if (vpos != -1 ) {
      int len = Integer.parseInt(type.substring(vpos+1, type.length()-1));
      return new VectorType(getValueChecker(type.substring(0,vpos)), len);
    }
    // check for decimal type
    if (type.startsWith("DECIMAL")) return new DecimalType(type);
    // check for integer type
    if (type.startsWith("INTEGER")) return new IntegerType(type);
    // check for string type
    if (type.equals("STRING")) return new StringType(type);
    // check for enum type
    if (type.startsWith("ENUMERATION")) return new StringType("STRING");
    // check for bitmask type
    if (type.startsWith("BITMASK")) return new BitMaskType(type);
    
    // This is reached only for names matching none of the prefixes above. A known prefix followed
    // by extra text, such as "INTEGERX", fails in that checker's constructor instead.
    throw new IllegalArgumentException("unknown type: " + type);
  }

  
  public static String[] splitVector(String in, int maxSize)
  {
    // '(', ';' and ')' are all delimiters and empty tokens are skipped, so "(1;;2)" with maxSize 3
    // gives "1", "2", "0". Elements beyond maxSize are dropped.
    StringTokenizer st = new StringTokenizer(in, "(;)");
    String[] val = new String[maxSize];
    int i = 0;
    while (i < val.length && st.hasMoreTokens()) {
      val[i++] = st.nextToken(); 
    }
    // pad with zero
    while (i < val.length) val[i++] = "0";
    return val;
  }

  public static String makeVector(String[] vector)
  {
    StringBuffer sb = new StringBuffer(50);
    sb.append('(');
    // The array must hold at least one element. {"1","2"} gives "(1;2)".
    sb.append(vector[0]);
    for (int i = 1; i < vector.length; i++) {
      sb.append(';');
      sb.append(vector[i]);
    }
    sb.append(')');
    return sb.toString();
  }

  /** internal helper class for bitmask type */
  private static class BitMaskType extends ValueChecker
  {
    private int _len;
        
    public BitMaskType(String type)
    {
      if (!type.startsWith("BITMASK"))
        throw new IllegalArgumentException("type desc invalid");
      type = type.substring("BITMASK".length());
      if (!type.startsWith("{") || !type.endsWith("}"))
        throw new IllegalArgumentException(
            "type desc invalid missing {} around len specification");
      // "BITMASK{4}" gives length 4, so "0101" passes while "01" and "0102" fail.
      _len = Integer.parseInt(type.substring(1,type.length()-1));
    }

    public boolean checkValue(String data)
    {
      if (data == null || data.length() != _len) return false;
      for (int pos = 0; pos < _len; pos++) {
        if (data.charAt(pos) != '0' && data.charAt(pos) != '1') return false;		
      }
      return true;
    }    
  }
  
  /** internal helper class for string type */
  private static class StringType extends ValueChecker
  {
    public StringType(String type)
    {
      if (!type.equals("STRING"))
        throw new IllegalArgumentException("type desc invalid");
    }
    
    public boolean checkValue(String data)
    { return data != null; }
  }

  /** internal helper class for integer type */
  private static class IntegerType extends ValueChecker
  {
    boolean _allowNegative; 
    
    public IntegerType(String type)
    {
      if (!type.equals("INTEGER") && !type.equals("INTEGER+"))
          throw new IllegalArgumentException("unknown type " + type);
      // "INTEGER+" forbids negative values, while plain "INTEGER" allows them.
      _allowNegative = !type.endsWith("+");
    }
    
    public boolean checkValue(String data)
    {
      try {
        long val = Long.parseLong(data);
        if (!_allowNegative && val < 0) return false;
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    }

    public String fixValue(String data)
    {
      // checkValue rejects surrounding spaces because Long.parseLong does.
      return data.trim();
    }    
  }
  
  /** internal helper class for decimal type */
  private static class DecimalType extends ValueChecker
  {
    boolean _allowNegative; 
    
    public DecimalType(String type)
    {
      if (!type.equals("DECIMAL") && !type.equals("DECIMAL+"))
          throw new IllegalArgumentException("unknown type " + type);
      _allowNegative = !type.endsWith("+");
    }
    
    public boolean checkValue(String data)
    {
      try {
        // check decimal place
        int cpos = data.indexOf('.');
        if (cpos != -1) {
          // check decimal place  
          if (cpos+1 < data.length()) {
            long v = Long.parseLong(data.substring(cpos+1));
            if (v < 0) return false;

            // check integral part only if exist
            data = data.substring(0, cpos);
            if (data.length() == 0) return true;
          } else {
            data = data.substring(0, cpos);
          }
        }

        long val = Long.parseLong(data);
        // the sign is checked as written, since "-0" of "-0.5" parses to 0
        if (!_allowNegative && (val < 0 || data.startsWith("-"))) return false;
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    }
    
    public String fixValue(String data)
    {
      // A comma is accepted as the decimal separator. "3" becomes "3.0" and "1,5" becomes "1.5".
      data = data.trim();
      data = data.replace(',', '.');
      if (data.length() > 0 ) {
        int comma = data.indexOf('.');
        if (comma == -1) {
          // integer value append ".0"
          data = data + ".0";
        } else {
          // "1." -> "1.0", ".1" -> "0.1"
          if (comma == data.length()-1) data = data + "0";
          if (comma == 0) data = "0" + data;
        }
      }
      return data;
    }
  }
  
  private static class VectorType extends ValueChecker
  {
    private int _len;
    private ValueChecker _baseType;
    
    public VectorType(ValueChecker baseType, int len)
    {
      if (len <= 0) throw new IllegalArgumentException("len must be greater than zero");
      _len = len;
      _baseType = baseType;
    }
    
    public boolean checkValue(String data)
    {
      // Missing elements are padded with "0", so a short vector is checked as if the rest were
      // zeros.
      String[] val = splitVector(data, _len);
      for (int i = 0; i < _len; i++) {
        if (!_baseType.checkValue(val[i])) return false;
      }
      return true;
    }
    
    public String fixValue(String data)
    {
      String[] val = splitVector(data, _len);
      for (int i = 0; i < _len; i++) {
        val[i] = _baseType.fixValue(val[i]);
      }
      // The result always has exactly _len elements.
      return makeVector(val);
    }
  }
}
