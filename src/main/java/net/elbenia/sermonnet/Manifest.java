/*
 * Holds the app-scoped permission string for C2D message delivery.
 */
package net.elbenia.sermonnet;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.app101118.permission.C2D_MESSAGE";
  }
}
