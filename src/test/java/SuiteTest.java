import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SuiteTest {

    @Test
    public void launcherListsEveryGameOfTheManifest() {
        assertEquals(Arrays.asList("Pebble", "RagMag", "RoadPizza"), Phone.launcherNames());
    }

    @Test
    public void pebbleStartsFromTheLauncher() {
        Object midlet = Phone.start("Pebble");
        assertEquals("Pebble", midlet.getClass().getName());
        Phone.sleep(3000);
        Phone.save("pebble-title");
    }
}
