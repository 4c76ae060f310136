import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceReader {

    public final byte[] read(String filename) {

        byte[] data = null, buff = null;
        InputStream is = null;
        int len = 0, i = 0;

        buff = new byte[ 1024  ];

        try {

            // นับขนาดไฟล์ก่อน แล้วจึงอ่านใหม่ทั้งหมดในครั้งเดียว
            is = this.getClass().getResourceAsStream(filename);
            if (is == null) {
                throw new IOException(" not found");
            }

            while ((len = is.read(buff)) > 0) {

                i += len;

            }

            is.close();

            // Exact-size array from the first pass. An empty resource gives a zero-length array.
            data = new byte[i];
            is = this.getClass().getResourceAsStream(filename);
            // One read may give fewer bytes than asked for, so read until the array is full.
            new DataInputStream(is).readFully(data);
            is.close();
            is = null;
            i = 0;

        } catch (IOException e) {

            System.out.println("Error Nofile" + filename + e.getMessage());
        }

        buff = null;

        // Returns null if the resource is missing or reading fails before the array is allocated.
        return data;

    }
}
