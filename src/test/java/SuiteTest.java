import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The suite as the emulator opens it; each game's own test class starts its MIDlet from this launcher. */
public class SuiteTest {

    @Test
    public void launcherListsEveryGameOfTheManifest() {
        assertEquals(Arrays.asList("Repton", "Pebble", "Estates", "Application", "RagMag", "RoadPizza"), Phone.launcherNames());
    }
}
