/*
 * Checks the sign of VersionCompare.compare on pairs that cover numeric tokens, missing tokens,
 * words, pre-release words and stripped tails.
 */
package io.github.bridetec.modsupdater.util;

import static io.github.bridetec.modsupdater.util.VersionCompare.compare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionCompareTest {
    @Test
    void ranksModVersionsByTheDocumentedRules() {
        // As text, "1.10" sorts below "1.9", but as numbers 10 beats 9.
        assertTrue(compare("1.10", "1.9") > 0, "numeric tokens compare as numbers");
        assertTrue(compare("1.0", "1.0.1") < 0, "a missing token ranks below a number");
        assertTrue(compare("1.0", "1.0a") < 0, "a missing token ranks below a plain word");
        assertTrue(compare("1.0", "1.0-rc1") > 0, "a missing token ranks above a pre-release word");
        assertTrue(compare("1.0.1", "1.0.beta") > 0, "a number ranks above a word in its slot");
        // The chain gives snapshot < alpha < beta < pre, and rc ranks below the plain word z.
        assertTrue(compare("1.0-snapshot", "1.0-alpha") < 0 && compare("1.0-alpha", "1.0-beta") < 0
                && compare("1.0-beta", "1.0-pre") < 0 && compare("1.0-rc", "1.0-z") < 0, "pre-release order");
        assertEquals(0, compare("1.5.0+build.7", "1.5.0"), "+build is stripped");
        assertEquals(0, compare("1.0-fabric-mc1.21", "1.0"), "stacked loader tails are stripped");
        // With the loader words dropped, this compares 1.21.1 against 1.21.0.
        assertTrue(compare("fabric-1.21.1", "forge-1.21.0") > 0, "loader words are dropped");
    }
}
