/*
 * Keeps one shared Hashtable in a public static field that any class can read or replace.
 */
import java.util.Hashtable;

public final class CacheHolder {

	public static Hashtable cache = new Hashtable();

}
