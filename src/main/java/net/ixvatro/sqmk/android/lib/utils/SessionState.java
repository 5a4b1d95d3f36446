/*
 * Holds session values in static fields; setUserAgent replaces the stored agent and resets
 * initialized to false on every call.
 */
package net.ixvatro.sqmk.android.lib.utils;

import java.util.ArrayList;
import java.util.List;

public final class SessionState {
  private static String userAgent = "";
  private static boolean initialized = false;
  @SuppressWarnings("rawtypes")
  private static List pendingItems = new ArrayList();

  public static final void setUserAgent(String newUserAgent) {
    userAgent = newUserAgent;
    initialized = false;
  }
}
