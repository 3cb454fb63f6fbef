/*
 * Reads caller-sized runs of bytes from streams into images and audio clips through one shared
 * buffer. The buffer grows to the largest length asked for and is reused, so the load methods are
 * synchronized. readFully waits for exactly the given count or throws on early end of stream.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {

    protected byte[] buffer;

    public ResourceLoader() {
        buffer = new byte[4096];
    }

    public ResourceLoader(int size) {
        buffer = new byte[size];
    }

    public synchronized AudioClip loadAudio(InputStream in, int length)
            throws IOException {
        if (buffer.length < length) buffer = new byte[length];
        new DataInputStream(in).readFully(buffer, 0, length);
        return new AudioClip(1, buffer, 0, length);
    }

    public synchronized Image loadImage(InputStream in, int length)
            throws IOException {
        if (buffer.length < length) buffer = new byte[length];
        new DataInputStream(in).readFully(buffer, 0, length);
        return Image.createImage(buffer, 0, length);
    }

    /**
     * Reads images back to back from one stream, lengths[i] bytes for target[i]. target must be at
     * least as long as lengths.
     */
    public synchronized void loadImages(InputStream in, int[] lengths,
                                        Image[] target) throws IOException {
        for (int i = 0; i < lengths.length; i++) {
            if (buffer.length < lengths[i]) buffer = new byte[lengths[i]];
            new DataInputStream(in).readFully(buffer, 0, lengths[i]);
            target[i] = Image.createImage(buffer, 0, lengths[i]);
        }
    }

    /**
     * Call only when no more loads will follow, since the load methods read buffer.length.
     */
    public void releaseBuffer() {
        buffer = null;
        System.gc();
    }
}
