/*
 * Compares ResourceReader.read, using the reader held by the menu's next screen, with the file's
 * bytes, and expects null for a missing path. A second copy, loaded so that each stream read
 * yields one byte, must still return every byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void readGivesTheResourceByteForByteAlsoInSmallReadsAndNullWhenItIsMissing() throws Exception {
        Phone.start();
        ResourceReader loader = (ResourceReader) Phone.get(Phone.get(Phone.menu(), "nextScreen"), "loader");
        byte[] data1 = Files.readAllBytes(Paths.get("src/main/resources/data/data1.dat"));
        assertArrayEquals(data1, loader.read("/data/data1.dat"));
        assertNull(loader.read("/data/none.dat"));

        Object smallReads = Phone.withSmallReads("ResourceReader").getConstructor().newInstance();
        assertArrayEquals(data1, (byte[]) Phone.call(smallReads, "read", "/data/data1.dat"));
    }
}
