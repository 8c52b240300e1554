/**
 * Returns false only when debugging is disallowed and total runtime memory equals exactly 8000000
 * bytes.
 */
public final class MemoryCheck
{
  public static boolean isMemoryOk()
  {
    if (!Config.alowDebug) {
      long l;
      if ((l = Runtime.getRuntime().totalMemory()) == 8000000L) return false;
    }
    return true;
  }
}
