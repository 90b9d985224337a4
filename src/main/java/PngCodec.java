/*
 * Builds a recoloured Image from a PNG resource. The private constructor reads the resource into a
 * list of chunks. encodeImage then swaps in a palette chunk built from the caller's colours, plus
 * the chunk made by AlphaMask.encodeAlpha. toBytes writes the signature and every chunk back out
 * with freshly computed CRCs, so Image.createImage can decode the result. AlphaMask serves as the
 * chunk record, holding a type and a payload.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PngCodec
{
    // PngCodec fields
    private Vector chunks;

    private static final byte[] pngSignature;

    static {
        pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    }

    private PngCodec(final String path)
    {
        chunks = new Vector();
        // If reading throws, the exception is dropped and chunks keeps only the chunks read so
        // far; encodeImage then works on that partial list.
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.readFully(new byte[pngSignature.length]);
            AlphaMask chunk;
            // read chunks up to and including IEND
            do {
                final int length = dataInputStream.readInt();
                // The buffer holds the 4-byte type plus length data bytes. The CRC stored after it
                // is read and thrown away, because toBytes computes a new one.
                final byte[] b = new byte[length + 4];
                dataInputStream.readFully(b);
                dataInputStream.readInt();
                chunk = new AlphaMask(b);
                chunks.addElement(chunk);
            }
            while (chunk.type != 1229278788);
            dataInputStream.close();
        }
        catch (IOException ex) {
        }
    }

    public static Image encodeImage(final String path, final int[] palette)
    {
        try {
            final PngCodec pngCodec = new PngCodec(path);
            final ByteArrayOutputStream paletteBytes = new ByteArrayOutputStream(palette.length * 3);
            final DataOutputStream paletteOut = new DataOutputStream(paletteBytes);
            // PLTE chunk type followed by the RGB triples
            paletteOut.writeInt(1347179589);
            // Only the low 24 bits of each colour are written, so 0xFF336699 becomes the bytes
            // 0x33, 0x66, 0x99 and its top byte is dropped.
            for (int i = 0; i < palette.length; i++) {
                final int color = palette[i];
                paletteOut.writeByte((byte) (color >> 16));
                paletteOut.writeByte((byte) (color >> 8));
                paletteOut.writeByte((byte) color);
            }
            // replaceChunk only overwrites the first chunk of the same type and returns false
            // otherwise. A chunk type the source file lacks is therefore never added.
            pngCodec.replaceChunk(new AlphaMask(paletteBytes.toByteArray()));
            pngCodec.replaceChunk(AlphaMask.encodeAlpha(palette));
            final byte[] bytes = pngCodec.toBytes();
            return Image.createImage(bytes, 0, bytes.length);
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static int[] crcTable = new int[256];

    static {
        // Fills the standard reflected CRC-32 lookup table used by PNG, one entry per byte value.
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (byte b = 8; b > 0; --b) {
                if ((n & 0x1) == 0x1) {
                    n = (n >>> 1 ^ 0xEDB88320);
                }
                else {
                    n >>>= 1;
                }
            }
            crcTable[i] = n;
        }
    }

    static int crc32(byte[] data, int offset, int length) {
        // Starts from all ones and returns the register without the final inversion, which toBytes
        // applies with ~. The CRC covers the type and payload bytes, not the length field written
        // before them.
        int n = -1;
        while (length-- != 0) {
            n = (crcTable[(n ^ data[offset++]) & 0xFF] ^ n >>> 8);
        }
        return n;
    }

    private boolean replaceChunk(final AlphaMask chunk)
    {
        for (int i = 0; i < chunks.size(); ++i) {
            if (((AlphaMask) chunks.elementAt(i)).type == chunk.type) {
                chunks.setElementAt(chunk, i);
                return true;
            }
        }
        return false;
    }

    private byte[] toBytes() throws IOException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.write(pngSignature);
        for (int i = 0; i < chunks.size(); ++i) {
            final AlphaMask chunk;
            dataOutputStream.writeInt((chunk = (AlphaMask) chunks.elementAt(i)).payload.length);
            final ByteArrayOutputStream chunkBuffer = new ByteArrayOutputStream(chunk.payload.length + 4);
            final DataOutputStream chunkOut = new DataOutputStream(chunkBuffer);
            chunkOut.writeInt(chunk.type);
            chunkOut.write(chunk.payload);
            final byte[] chunkBytes = chunkBuffer.toByteArray();
            final int crc = ~crc32(chunkBytes, 0, chunkBytes.length);
            dataOutputStream.write(chunkBytes);
            dataOutputStream.writeInt(crc);
        }
        return byteArrayOutputStream.toByteArray();
    }

}
