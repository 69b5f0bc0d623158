/*
 * Holds one process-wide mutable flag, false until code sets it.
 */
package es.com.brarivex.photolapse.clases;

public class SharedFlags {

  public static boolean enabled = false;

}
