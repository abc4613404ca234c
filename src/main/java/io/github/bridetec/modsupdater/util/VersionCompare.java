package io.github.bridetec.modsupdater.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mod-style version comparison. Plain semver assumes dot-separated numeric
 * triplets; mods in the wild use a much wider grammar that naive comparators
 * misrank (e.g. {@code 1.0} vs {@code 1.0.1}, or anything ending in a letter).
 *
 * <p>Conventions implemented:
 * <ul>
 *   <li>Strip {@code +<build>} (semver build metadata), then strip trailing
 *       platform tags like {@code -fabric} / {@code -mc1.21} so loader names
 *       don't pollute precedence.</li>
 *   <li>Split into runs of digits and runs of letters. Numeric tokens compare
 *       numerically; alphabetic tokens compare against pre-release words first,
 *       then lexically.</li>
 *   <li>A missing token ranks above a pre-release word and below anything
 *       else — so {@code 1.0} is older than {@code 1.0.1} and {@code 1.0a},
 *       but newer than {@code 1.0-alpha}.</li>
 * </ul>
 */
public final class VersionCompare {

    private VersionCompare() {}

    private static final Pattern TOKEN = Pattern.compile("(\\d+)|([A-Za-z]+)");
    // Trailing platform/loader markers glued on a version, e.g. "1.0.0-fabric"
    // or "1.0.0-mc1.21".
    private static final Pattern PLATFORM_TAIL =
            Pattern.compile("[+\\-_.](?:fabric|forge|neoforge|quilt|mc\\d.*)$", Pattern.CASE_INSENSITIVE);
    // Loader names anywhere in a version, e.g. "Forge-1.21.1"; without this
    // filter the loader word would be compared instead of the numeric build.
    private static final Set<String> LOADER_WORDS = Set.of("fabric", "forge", "neoforge", "quilt");

    /**
     * @return a negative value if a &lt; b, 0 if equal, a positive value if a &gt; b.
     */
    public static int compare(String a, String b) {
        List<String> tokensA = tokenize(normalize(a));
        List<String> tokensB = tokenize(normalize(b));
        int len = Math.max(tokensA.size(), tokensB.size());
        for (int i = 0; i < len; i++) {
            String ta = i < tokensA.size() ? tokensA.get(i) : null;
            String tb = i < tokensB.size() ? tokensB.get(i) : null;
            int cmp = compareToken(ta, tb);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    private static String normalize(String v) {
        // Everything after the first '+' is dropped, so versions differing only in build metadata
        // compare equal.
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        // Strip trailing platform tag so "1.5.0+fabric" sorts like "1.5.0",
        // and "1.13-forge" sorts like "1.13".
        String prev;
        // Loops until nothing changes, so stacked tails like "1.0-fabric-mc1.21" lose both tags,
        // the outer one first.
        do {
            prev = v;
            v = PLATFORM_TAIL.matcher(v).replaceFirst("");
        } while (!v.equals(prev));
        return v;
    }

    private static List<String> tokenize(String s) {
        Matcher m = TOKEN.matcher(s);
        List<String> out = new ArrayList<>();
        while (m.find()) {
            // Lowercasing makes "Beta" and "RC" hit the pre-release ranks and makes lexical ties
            // case-insensitive.
            String t = m.group().toLowerCase();
            // Drop loader words so a forge/fabric prefix can't flip precedence;
            // the underlying numeric token still drives the comparison.
            if (LOADER_WORDS.contains(t)) continue;
            out.add(t);
        }
        return out;
    }

    private static int compareToken(String a, String b) {
        if (a == null) {
            // Missing token: newer than a pre-release word, older than anything else.
            return preReleaseRank(b) < 0 ? 1 : -1;
        }
        if (b == null) {
            // Mirror of the null-a case with signs swapped, keeping compare antisymmetric.
            return preReleaseRank(a) < 0 ? -1 : 1;
        }
        boolean aNum = isNumeric(a);
        boolean bNum = isNumeric(b);
        if (aNum && bNum) return Long.compare(parseLong(a), parseLong(b));
        // A number beats any word in the same slot, so 1.0.1 is newer than 1.0.beta.
        if (aNum) return 1;        // numeric newer than alphabetic
        if (bNum) return -1;
        // Both alphabetic: known prerelease labels rank before release; otherwise lexical.
        int ra = preReleaseRank(a);
        int rb = preReleaseRank(b);
        // Known labels order by rank; an unknown word has rank 0, the same as release, so it only
        // falls to lexical order against another unknown word.
        if (ra != rb) return Integer.compare(ra, rb);
        return a.compareTo(b);
    }

    /** snapshot &lt; alpha &lt; beta &lt; rc/pre &lt; release (== 0). Unknown alphabetic tokens = 0. */
    private static int preReleaseRank(String t) {
        return switch (t) {
            case "alpha" -> -3;
            case "beta" -> -2;
            case "rc", "pre" -> -1;
            case "snapshot" -> -4;
            default -> 0;
        };
    }

    private static boolean isNumeric(String s) {
        if (s.isEmpty()) return false;
        // Character.isDigit also accepts non-ASCII digits, which the TOKEN pattern does not
        // produce but parseLong may reject.
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    private static long parseLong(String s) {
        // Digit runs too long for a long become 0, so such a token ties with "0".
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0L; }
    }
}
