import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A 4-byte header followed by one alpha byte per pixel.
 */
final class AlphaMask {
   int magic;
   byte[] payload;

   public AlphaMask(byte[] bytes) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         DataInputStream data = new DataInputStream(input);
         this.magic = data.readInt();
         // The payload is everything after the header; a read failure leaves the fields partly
         // set.
         this.payload = new byte[bytes.length - 4];
         data.readFully(this.payload);
      } catch (IOException e) {
      }
   }

   public static AlphaMask encode(int[] pixels) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream data;
      (data = new DataOutputStream(output)).writeInt(1951551059);

      // magenta pixels become transparent, all others opaque
      for(int i = 0; i < pixels.length; ++i) {
         // Only an exact match with 0xFF00FF becomes 0, so a pixel carrying alpha bits in its top
         // byte stays opaque.
         data.writeByte(pixels[i] != 16711935 ? 255 : 0);
      }

      return new AlphaMask(output.toByteArray());
   }
}
