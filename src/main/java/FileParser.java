/*
 * Reads an INI-style file into memory in one pass, then answers lookups of a key under a bracketed
 * section heading. open must return 0 before get is called, because get tokenizes the stored
 * bytes.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

public class FileParser {
  FileInputStream fin;
  byte [] fileContent;
  int open(String pFileName)
  {
    int retVar = 1;
    try {
      File file = new File(pFileName);
      fin = new FileInputStream(file);
      fileContent = new byte[(int)file.length()];
      fin.read( fileContent );
      retVar = 0;
    }
    catch (Exception e) {
      System.err.println(e);
    }
    return retVar;
  }
  /**
   * Scans the lines for the heading, ignoring case, then returns the token after the key up to any
   * further '='. It stops at the next heading and throws when the section or key is absent; for
   * example, get("Config","LocalPort") on the line "LocalPort=5000" gives "5000".
   */
  String get(String pHead, String pToken) throws Exception
  {
    boolean flag = false;
    String header = "[" + pHead + "]";
    StringTokenizer st = new StringTokenizer(new String(fileContent), "\n");
    while (st.hasMoreTokens())
    {
      if (header.equalsIgnoreCase((String)st.nextElement()) == true)
      {
        flag = true;
        break;
      }
    }
    if (flag == false)
    {
      String error = "header[" + header + "] not found";
      throw new Exception(error);
    }
    while( st.hasMoreTokens())
    {
      StringTokenizer st1 = new StringTokenizer((String)st.nextElement(), "=");
      if (st1.countTokens() > 0)
      {
        String token = (String)st1.nextElement();
        if (token.charAt(0) == '[' && token.charAt(token.length() - 1) == ']')
        {
          break;
        }
        else if (token.equalsIgnoreCase(pToken) == true && st1.hasMoreTokens())
        {
          return (String)st1.nextElement();
        }
      }
    }
    String error = "header[" + header + "] token[" + pToken + "] not found";
    throw new Exception(error);
  }
}
