/*
 * Reads resources from the root of the jar by putting a slash before the given name, and turns
 * each failure into a RuntimeException that names the resource. loadImage decodes through
 * Image.createImage, and loadBytes copies the stream into a byte array in 1 KB reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw bytes from the root of the MIDlet jar.
 */
public final class ResourceLoader {

    public Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new RuntimeException(name + ": not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop ends at end of stream (-1) and also on a read of 0 bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }
}
