import static org.junit.Assert.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void readGivesTheResourceByteForByte() throws Exception {
        Phone.start();
        ResourceReader loader = (ResourceReader) Phone.get(Phone.get(Phone.menu(), "nextScreen"), "loader");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/data/data1.dat")),
                loader.read("/data/data1.dat"));
    }
}
