/*
 * Holds a sheet image and a table of parts read from one record of /pck.bin, laid out as a
 * four-byte header followed by five values per part. Each constructor except the empty one sets
 * image and then calls load; the Image constructor reads record 26.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class SpriteSheet2 implements Constants {
    Image image;
    int frameCount;
    int frameWidth;
    int partCount;
    int pitch;
    short[] partData;
    byte[] partTransform;

    SpriteSheet2() {
    }

    SpriteSheet2(String path, int index) {
        try {
            // If the image fails to load, image stays null but the table is still read.
            image = Image.createImage(new StringBuffer().append("/").append(path).append(".png").toString());
        } catch (Exception ex) {
        }
        load(index);
    }

    SpriteSheet2(String path, int palette[], int index) {
        image = GameCanvas2.loadPaletteImage(path, palette);
        load(index);
    }

    SpriteSheet2(Image image, int index) {
        this.image = image;
        load(26);
    }

    private void load(int index) {
        try {
            GameCanvas2.openRecord("/pck.bin", index);
            DataInputStream dataInput = GameCanvas2.recordStream;
            frameCount = dataInput.readUnsignedByte();
            frameWidth = dataInput.readUnsignedByte();
            partCount = dataInput.readUnsignedByte();
            pitch = dataInput.readUnsignedByte();
            // Four shorts per part: part j uses partData[4j] to [4j+3], so part 3 uses 12 to 15.
            // Each part takes 7 bytes in the record.
            partData = new short[partCount << 2];
            partTransform = new byte[partCount];
            for (int j = 0; j < partCount; j++) {
                int i = j << 2;
                // Unsigned values above 32767 turn negative when cast to short, so readers need &
                // 0xffff.
                partData[i] = (short) dataInput.readUnsignedShort();
                partData[i + 1] = (short) dataInput.readUnsignedShort();
                partData[i + 2] = (short) dataInput.readUnsignedByte();
                partData[i + 3] = (short) dataInput.readUnsignedByte();
                partTransform[j] = (byte) dataInput.readUnsignedByte();
            }

            GameCanvas2.closeRecord();
        } catch (Exception e) {
            // On a read error the partly filled arrays are kept and closeRecord is not called.
            System.out.println(e.toString());
        }
    }
}
