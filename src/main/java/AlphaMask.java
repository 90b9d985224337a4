import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A PNG chunk: a 4-byte type header followed by the payload.
 */
final class AlphaMask {
   int type;
   byte[] payload;

   public AlphaMask(byte[] bytes) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(bytes);
         DataInputStream data = new DataInputStream(input);
         this.type = data.readInt();
         // The payload is everything after the header; a read failure leaves the fields partly
         // set.
         this.payload = new byte[bytes.length - 4];
         data.readFully(this.payload);
      } catch (IOException e) {
      }
   }

   public static AlphaMask encodeAlpha(int[] palette) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream data;
      (data = new DataOutputStream(output)).writeInt(1951551059);

      // magenta palette entries become transparent, all others opaque
      for(int i = 0; i < palette.length; ++i) {
         // Only an exact match with 0xFF00FF becomes 0, so an entry carrying alpha bits in its top
         // byte stays opaque.
         data.writeByte(palette[i] != 16711935 ? 255 : 0);
      }

      return new AlphaMask(output.toByteArray());
   }
}
