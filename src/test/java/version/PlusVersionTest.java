/*
 * Checks how PlusVersion orders versions by major, minor and build, how it packs them into an int,
 * and how it reads a version from a package file name.
 */
package version;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlusVersionTest {

    @Test
    public void versionsOrderByMajorMinorAndBuild() {
        PlusVersion v = new PlusVersion(7, 11, 5100);
        assertTrue(v.greaterThan(new PlusVersion(7, 10, 9999)));
        assertTrue(v.lessThan(new PlusVersion(8, 0, 0)));
        assertTrue(v.greaterThanOrEqualTo(new PlusVersion(7, 11, 5100)));
        assertFalse(v.greaterThan(new PlusVersion(7, 11, 5100)));
        // A major of 0x81 still ranks above 7.11.5100, even though packing it the asInt way would
        // set the int's sign bit.
        assertTrue(new PlusVersion(0x81, 0, 0).greaterThan(v));
        // 7 in the top byte, 11 in the next, 5100 (0x13EC) in the low 16 bits.
        assertEquals(0x070B13EC, v.asInt());
        assertEquals("0.0.0000", new PlusVersion(0).toString());
    }

    @Test
    public void versionComesFromAPackageName() {
        assertEquals("7.11.5100", PlusVersion.fromFileName("Evolution_APP_7.11.5100.cfm").toString());
        // A name with no version parses to version 0.
        assertEquals(0, PlusVersion.fromFileName("Evolution_APP.cfm").asInt());
    }
}
