/*
 * Assembles request URLs for the app's API: buildUri joins path segments with pathSeparator, puts
 * them under a settable authority and the given scheme, and appends query parameters, while
 * joinPath joins two segments with segmentSeparator. Every string constant, the authority
 * included, is produced by NativeBridge.transformString when the class is initialized, so first
 * use of UrlBuilder also loads NativeBridge's native library. setAuthority replaces the authority
 * for every later buildUri call.
 */
package net.ixvatro.sqmk.android.lib.messages;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixvatro.sqmk.android.lib.utils.NativeBridge;

public final class UrlBuilder {
  /**
   * Not final: setAuthority swaps it, and buildUri reads the current value on each call, so URLs
   * built before a swap keep the old host.
   */
  private static String authority = NativeBridge.transformString(
      "6e6a2ad32bc87282d43dd53fd62dd771d83cd930da71db13dc10dd07de1bdf09"
      + "e04be108e202e31c872b5fcbd5ecd26629d37c87db7da42bc24588cb2905f60"
      + "14cbdd36a00000048");

  /**
   * URI schemes that buildUri is given: API_CC for the list and code requests, API_CC_APPERR for
   * the status request. Not final, so the app sets them from its setting before
   * ApiRequest.init; until then "https".
   */
  public static String API_CC = "https";
  public static String API_CC_APPERR = "https";

  /**
   * buildUri compares this with only the last character of a segment and of the joined path, so it
   * counts as a separator there only when it is one character long.
   */
  public static final String pathSeparator = NativeBridge.transformString(
      "8cdeafd4b30ba2577c2b8d12d18c0534750d10532cddb773fca4c48c6f2aef65"
      + "0630ddd50000002e");

  /**
   * Used by joinPath, which deletes just the first character of its result, so only one character
   * of this separator is removed from the front.
   */
  public static final String segmentSeparator = NativeBridge.transformString(
      "51eea77c30c8bda8cf93b963fba8a8b4a547160d551f1b5ab8020c0e678a66b3"
      + "0e4cdc4736a30000004c");

  /**
   * Like every constant here, each encodedValue is computed once by the native transform when
   * UrlBuilder is first loaded, so a failure in any of these calls leaves the whole class
   * unusable.
   */
  public static final String encodedValue01 = NativeBridge.transformString(
      "a9012ec0d9345ff46ec47ed48ea0e0eb1059697e15e05ae95e91c40b00000030");

  public static final String encodedValue02 = NativeBridge.transformString(
      "1415084fd88e7f582492fd10b5fe6f31c7fb0f6535ea9e060c1793dc33e8f3f9"
      + "c409d419a4298e19d4844a1b0000004a");

  public static final String encodedValue03 = NativeBridge.transformString(
      "46eec7c05737a5adbf7259042f7da6edb6fdc72dd4bb66b4042f0000002c");

  public static final String encodedValue04 = NativeBridge.transformString(
      "c4c7f3c8be7a05e3f941fa1bfb41fc15fd12fe00ff04001101060208030e0419"
      + "054206100715084f09110aea0bf40ce00db15700ff93261c2d7c0aaccd5b7b"
      + "e8f72623ad808400000086");

  public static final String encodedValue05 = NativeBridge.transformString(
      "d9d8cb1ff29ce91f663a4ba2363ee7b8c9c6ca99cb9bfe2d9602ecdac30a993c"
      + "002e12db0000003e");

  public static final String encodedValue06 = NativeBridge.transformString(
      "43a1626a5f966fa67e168e669a118f6dcd1ac8d043cb1c0aaab63f755555608570c5852"
      + "591f5a0f5bf05cae5dd05ee65ff760c961ef62f4633ff6ca600000066");

  public static final String encodedValue07 = NativeBridge.transformString(
      "f53e4ec443765bd8a1dd6b2185cb79487a3e7b617c637d3b7e747f66806781378258836a"
      + "846b855f867c8773886f89418a488b458c4d8d0b8e568f57904a91439206bbe0fb2d4231"
      + "7ea33b2dcdb6753908dd22738074000000a6");

  public static final String encodedValue08 = NativeBridge.transformString(
      "0ab1bfe053bf1cc00ec10fc2afc3c0c4f2c5f3c6c7c7e4c8ebc9f7cacccbe0ccf9cdffcecf"
      + "cfe9d0a1d1fcd2e1d3fcd4f9d5bca07bfc7e0185800209c279d134fc78da05f4269843e0"
      + "76bf44a15dbfbb56bc9079abfd0000005a");

  public static final String encodedValue09 = NativeBridge.transformString(
      "f7b3b7d0fcb0fdaefe96ff8e0087018d02cc03970494058b068c07c7913c4328159f87e4"
      + "bd00ba2c1002a483effff0a2f1a2f2fcf3b5f4a5f5a6f6f8f799f8a9f9aacf8a99f8000"
      + "0004a");

  public static final String encodedValue10 = NativeBridge.transformString(
      "09c7e576cc88ab370d18e02e7badadf6c452c46774775482949664a784b794c254d4c4e6"
      + "94f79504a516e52645374543d556056655778587d59386946a6a570fcd04574b8daac4a"
      + "433c77ecc0000007e");

  public static final String encodedValue11 = NativeBridge.transformString(
      "9fbcae7c82a892a996aa8dabc0ac98ad90ae92af8db09aff526de5c05b9b135a13c7d00d"
      + "e859435a4213dd567b5a65a49ca5296d3af60000005a");

  public static final String encodedValue12 = NativeBridge.transformString(
      "8174d10688d889da8ac58bd28c978ddb8ec88fd490cb91ce92db93cd6ba5a69b71aa730"
      + "74bc41ed8b14b933bbea3beef0e15190200db6b187f30dff280c581c382da83ca84de8"
      + "5c5c88608780000008a");

  public static final String encodedValue13 = NativeBridge.transformString(
      "20b02ceee4da49ed71ae995be69446a436b5caf950cd683000"
      + "00001a");

  public static final String encodedValue14 = NativeBridge.transformString(
      "52d8f1e36d5e7c8e887e9ddead3ebafecb2eda7eeecefb6f0a0f1b5f2b3f3a9f"
      + "4bbf5be18021524b4a389a0d5b25d531d239e7ee2dee3d6eb4dcedde000000"
      + "42");

  public static final String encodedValue15 = NativeBridge.transformString(
      "ac5bdccaa6d4a7cfa886a9deaad2abd0acb3ada4aeedafa5b0a5b1a9b2b5b3a2"
      + "d6637c7e69295ff03d01c64e57bc5d23a18da2dfa3d9caa40c9c0000004c");

  public static final String encodedValue16 = NativeBridge.transformString(
      "8c015de991cea15eb02ec01ed1aee1bef1b2280f6ddf25a168d4e8319f0e86ee"
      + "60eeb751af4e0000003a");

  public static final String encodedValue17 = NativeBridge.transformString(
      "26851014422e07a1f8aed48cc7282ca456325bd9562da44db67dc66dd61de62d"
      + "f69c64bff2a69d0d00000032");

  public static final String encodedValue18 = NativeBridge.transformString(
      "bcb34b3dc983d943e9c3f89409c4199429a6455e957af4a0045042ffbcde5d27"
      + "636b35e9d2408bd877acb47386134b03591369037913885398232add7af3000"
      + "00044");

  public static final String encodedValue19 = NativeBridge.transformString(
      "c9d140c95ecf5fdb60ce61af62b563aaa6ff22fd2d1c1df31b1259937105b7ab"
      + "15572b77d42e8038bae1c3d800000050");

  public static final String encodedValue20 = NativeBridge.transformString(
      "c9436a93f4785489ad40e60230924dc19e1b377ec8b1edbe305ce4b53f01e219"
      + "a9498bc69fd2f439f448fb04d50900000050");

  /**
   * Each non-empty segment gets pathSeparator appended unless it already ends with it, empty
   * segments add nothing, and one trailing separator is cut from the joined path. With separator
   * S, segments ["a", "bS", ""] give "aS" + "bS" + "" = "aSbS" and then "aSb". A null list gives
   * an empty path, a null element throws NullPointerException, and every element must be a String.
   */
  public static String buildUri(String scheme, List segments, HashMap values) {
    String builtPath = "";

    if (segments != null) {
      for (int i = 0; i < segments.size(); i++) {
        String appendSeparator = "";
        String currentSegment = (String) segments.get(i);

        int segmentLength = currentSegment.length();
        if (segmentLength > 0) {
          if (!currentSegment.substring(segmentLength - 1).equals(pathSeparator)) {
            appendSeparator = pathSeparator;
          }
        }

        builtPath += currentSegment + appendSeparator;
      }
    }

    // Only one trailing separator is removed, so ["aSS"] becomes "aS", not "a".
    int pathLength = builtPath.length();
    if (pathLength > 0) {
      if (builtPath.substring(pathLength - 1).equals(pathSeparator))
        builtPath = builtPath.substring(0, pathLength - 1);
    }

    Uri.Builder uriBuilder = new Uri.Builder();
    uriBuilder.scheme(scheme);
    // The authority is host[:port] as it stands; authority() would escape the ':' before a port.
    uriBuilder.encodedAuthority(authority);
    uriBuilder.path(builtPath);
    // appendQueryParameter encodes keys and values itself; pairs come out in HashMap iteration
    // order, not insertion order, and both keys and values must be Strings.
    if (values != null) {
      for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
        uriBuilder.appendQueryParameter((String)entry.getKey(), (String)entry.getValue());
      }
    }

    return uriBuilder.toString();
  }

  /**
   * Uses exactly the first two arguments: fewer than two throws ArrayIndexOutOfBoundsException and
   * extras are ignored. Each is preceded by segmentSeparator and the leading character is then
   * deleted, so with a one-character separator S, joinPath("x", "y") builds "SxSy" and returns
   * "xSy"; a null argument appends "null".
   */
  public static String joinPath(String... segments) {
    StringBuilder pathBuilder = new StringBuilder();

    for (int i = 0; i < 2; i++) {
      pathBuilder.append(segmentSeparator);
      pathBuilder.append(segments[i]);
    }

    if (pathBuilder.length() > 0)
      pathBuilder.deleteCharAt(0);

    return pathBuilder.toString();
  }

  /**
   * Takes effect for every buildUri call that follows, and the value goes into encodedAuthority
   * without escaping.
   */
  public static void setAuthority(String newAuthority) {
    authority = newAuthority;
  }
}
